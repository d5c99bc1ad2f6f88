package com.evdanor.auxiliummobilesolutions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

/**
 * The voice chat connection shared by MainActivity and VoiceChatFragment: the socket.io
 * connection to the voice server (its address is the "AMS" pref "voice_server"), the room state
 * the server reports, push to talk (AudioRecord to the server, the room's audio to an AudioTrack)
 * and the server events that drive the fragment's dialogs and lists and MainActivity's sounds.
 */
public class VoiceHelper {
    public boolean talking;
    public boolean broadcasting;
    public boolean talkLocked;
    // The broadcast room this user listens to
    public volatile String broadcastRoom;

    private final Context context;
    private final AuthUser authUser;
    private VoiceChatFragment fragment;
    private Socket socket;
    private volatile String currentRoom = "Main Room";
    private String talkingUser;
    private boolean talkRequested;
    // Room name -> "****" for a private room (the server keeps its PIN), "" for a public one;
    // broadcast rooms; from the server's lists
    private final Map<String, String> roomPasswords = new HashMap<>();
    private final Set<String> broadcastRooms = new HashSet<>();

    private AudioRecord recorder;
    private Thread recordThread;
    private volatile boolean recording;
    private volatile AudioTrack player;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public VoiceHelper(Context context, AuthUser authUser) {
        this.context = context;
        this.authUser = authUser;
    }

    public void setFragment(VoiceChatFragment fragment) {
        this.fragment = fragment;
    }

    public Socket getSocket() {
        return socket;
    }

    // Opens the connection to the voice server and listens for its events
    public void connect(VoiceChatFragment fragment) {
        setFragment(fragment);
        if (socket != null) {
            if (!socket.connected()) socket.connect();
            return;
        }
        String url = context.getSharedPreferences("AMS", Context.MODE_PRIVATE)
                .getString("voice_server", "http://127.0.0.1:3000");
        IO.Options options = new IO.Options();
        options.transports = new String[]{WebSocket.NAME};
        try {
            socket = IO.socket(url, options);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Bad voice_server setting: " + url, e);
        }
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
            if (this.fragment != null) this.fragment.connectErrorListener.call(args);
        });
        socket.on(Socket.EVENT_CONNECT, args -> {
            if (this.fragment != null) this.fragment.connectSuccessListener.call(args);
        });
        onMain("userList", this::onUserList);
        onMain("roomList", this::onRoomList);
        onMain("allUsers", this::onAllUsers);
        // The player is opened and closed on the socket's thread, before the audio that follows
        socket.on("talking", args -> {
            JSONObject data = data(args);
            String roomName = data.optString("room");
            if (roomName.equals(currentRoom) || isListening(roomName)) openPlayer(data.optInt("rate", 16000));
            mainHandler.post(() -> onTalking(data));
        });
        socket.on("stoppedTalking", args -> {
            JSONObject data = data(args);
            String roomName = data.optString("room");
            if (roomName.equals(currentRoom) || isListening(roomName)) closePlayer();
            mainHandler.post(() -> onStoppedTalking(data));
        });
        onMain("invitation", this::onInvitation);
        onMain("newRoomInvitation", this::onNewRoomInvitation);
        onMain("moveToRoom", this::onMoveToRoom);
        onMain("joinRequest", this::onJoinRequest);
        onMain("joinRequestHandled", this::onJoinRequestHandled);
        onMain("joinGranted", this::onJoinGranted);
        onMain("joinRejected", this::onJoinRejected);
        socket.on("audio", this::onAudio);
        socket.connect();
    }

    public void disconnect() {
        stopAudio();
        if (socket != null) socket.disconnect();
    }

    public void reset() {
        if (socket != null) socket.off();
        socket = null;
        talking = false;
        broadcasting = false;
        talkLocked = false;
        talkRequested = false;
        talkingUser = null;
        broadcastRoom = null;
        currentRoom = "Main Room";
        closePlayer();
    }

    public String getCurrentRoom() {
        return currentRoom;
    }

    public void setCurrentRoom(String roomName) {
        currentRoom = roomName;
        String password = roomPasswords.get(roomName);
        context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).edit()
                .putString("lastRoom", roomName)
                .putString("lastRoomPassword", password == null ? "" : password).apply();
    }

    public String getRoomPassword(String roomName) {
        return roomPasswords.get(roomName);
    }

    public boolean roomExists(String roomName) {
        return roomPasswords.containsKey(roomName) || broadcastRooms.contains(roomName);
    }

    public boolean isBroadcastRoom(String roomName) {
        return broadcastRooms.contains(roomName);
    }

    public String getTalkingUser() {
        return talkingUser;
    }

    public void setSpeaker(String userName) {
        talkingUser = userName;
    }

    public boolean isOtherUserTalking() {
        return talkingUser != null;
    }

    public void setTalkRequested(boolean requested) {
        talkRequested = requested;
    }

    public boolean isTalkRequested() {
        return talkRequested;
    }

    public boolean isListening(String roomName) {
        return roomName != null && roomName.equals(broadcastRoom);
    }

    public void startListening(String roomName) {
        if (broadcastRoom != null) stopListening(broadcastRoom);
        broadcastRoom = roomName;
        emit("listen", room(roomName));
    }

    public void stopListening(String roomName) {
        if (isListening(roomName)) broadcastRoom = null;
        emit("stopListening", room(roomName));
    }

    public void sendInvite(String userName, String fullRoomName) {
        JSONObject obj = message(fullRoomName);
        put(obj, "to", userName);
        emit("invite", obj);
    }

    public void sendNewRoomInvite(String userName, String fullRoomName, String roomPassword) {
        JSONObject obj = message(fullRoomName);
        put(obj, "to", userName);
        put(obj, "password", roomPassword);
        emit("newRoomInvite", obj);
    }

    public void respondToNewRoomInvite(String invitingUserName, String fullRoomName) {
        JSONObject obj = message(fullRoomName);
        put(obj, "to", invitingUserName);
        emit("newRoomInviteAccepted", obj);
    }

    public void requestRoomAccess(String fullRoomName) {
        emit("joinRequest", message(fullRoomName));
    }

    public void respondToJoinRequest(boolean granted, String userName, String roomName, String roomPassword) {
        JSONObject obj = room(roomName);
        put(obj, "to", userName);
        put(obj, "granted", granted);
        put(obj, "password", roomPassword);
        emit("joinResponse", obj);
    }

    // Starts recording and sending this user's audio to the current room
    public void startAudio(SharedPreferences prefs) {
        if (recording || socket == null) return;
        int rate = prefs.getInt("sampleRate", 16000);
        int size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), rate / 10);
        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size);
        JSONObject obj = message(fullName(currentRoom));
        put(obj, "rate", rate);
        emit("startTalking", obj);
        recording = true;
        recorder.startRecording();
        final AudioRecord source = recorder;
        recordThread = new Thread(() -> record(source, size), "VoiceRecord");
        recordThread.start();
    }

    public void stopAudio() {
        if (!recording) return;
        recording = false;
        try {
            recordThread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recorder.stop();
        recorder.release();
        recorder = null;
        emit("stopTalking", message(fullName(currentRoom)));
    }

    private void record(AudioRecord source, int size) {
        byte[] buffer = new byte[size];
        while (recording) {
            int read = source.read(buffer, 0, buffer.length);
            if (read <= 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
                continue;
            }
            // A broadcast sends only what is louder than the mic threshold
            if (broadcasting && peak(buffer, read) < micThreshold()) continue;
            Socket s = socket;
            if (s != null) s.emit("audio", (Object) Arrays.copyOf(buffer, read));
        }
    }

    private int micThreshold() {
        VoiceChatFragment f = fragment;
        return f != null && f.micThresholdBar != null ? f.micThresholdBar.getProgress() : 0;
    }

    private static int peak(byte[] pcm, int length) {
        int max = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            max = Math.max(max, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        }
        return max;
    }

    // Audio of the room's talker or of a broadcast this user listens to
    private void onAudio(Object... args) {
        AudioTrack track = player;
        if (track != null) {
            byte[] pcm = Base64.decode(data(args).optString("data"), Base64.DEFAULT);
            track.write(pcm, 0, pcm.length);
        }
    }

    private void openPlayer(int rate) {
        closePlayer();
        int size = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        player = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(size, rate), AudioTrack.MODE_STREAM);
        player.play();
    }

    private void closePlayer() {
        AudioTrack track = player;
        player = null;
        if (track != null) {
            track.stop();
            track.release();
        }
    }

    private void onUserList(JSONObject data) throws JSONException {
        readRooms(data);
        if (!data.getString("room").equals(currentRoom)) return;
        List<String> users = strings(data.getJSONArray("users"));
        String left = data.optString("left", "");
        if (left.equals(talkingUser)) onSpeakerGone();
        if (hasView()) {
            fragment.updateUserListUi(users, new HashMap<>(roomPasswords), data.optString("joined", ""), left);
        }
    }

    private void onRoomList(JSONObject data) throws JSONException {
        readRooms(data);
        if (hasView()) {
            fragment.showRoomListUi(strings(data.getJSONArray("rooms")), strings(data.getJSONArray("counts")),
                    new HashMap<>(roomPasswords), new HashSet<>(broadcastRooms));
        }
    }

    private void onAllUsers(JSONObject data) throws JSONException {
        if (hasView()) fragment.showAllUsersUi(strings(data.getJSONArray("users")));
    }

    private void onTalking(JSONObject data) {
        String roomName = data.optString("room");
        String userName = data.optString("username");
        if (roomName.equals(currentRoom)) {
            talkingUser = userName;
            MainActivity host = host();
            if (host != null) {
                host.playBeepSound();
                host.refreshTalkUi();
                host.showTalkMessage(userName + " is talking");
            }
        } else if (isListening(roomName)) {
            MainActivity host = host();
            if (host != null) host.playBroadcastStart();
            if (hasView()) fragment.showBroadcastStatusUi(true, roomName);
        }
    }

    private void onStoppedTalking(JSONObject data) {
        String roomName = data.optString("room");
        if (roomName.equals(currentRoom) && data.optString("username").equals(talkingUser)) {
            onSpeakerGone();
        } else if (isListening(roomName)) {
            MainActivity host = host();
            if (host != null) host.playBroadcastEnd();
            if (hasView()) fragment.showBroadcastStatusUi(false, roomName);
        }
    }

    private void onSpeakerGone() {
        talkingUser = null;
        MainActivity host = host();
        if (host != null) {
            host.refreshTalkUi();
            host.showTalkMessage(null);
        }
    }

    private void onInvitation(JSONObject data) throws JSONException {
        MainActivity host = host();
        if (host != null) host.playChimeSound();
        if (hasView()) fragment.showRoomInvitation(data.getString("room"), strings(data.getJSONArray("members")));
    }

    private void onNewRoomInvitation(JSONObject data) throws JSONException {
        MainActivity host = host();
        if (host != null) host.playChimeSound();
        if (hasView()) {
            fragment.showNewRoomInvite(data.getString("from"), data.getString("room"), data.optString("password", ""));
        }
    }

    private void onMoveToRoom(JSONObject data) throws JSONException {
        if (hasView()) fragment.showMoveRoomPrompt(data.getString("room"));
    }

    private void onJoinRequest(JSONObject data) throws JSONException {
        MainActivity host = host();
        if (host != null) host.playChimeSound();
        if (hasView()) {
            fragment.showJoinRequest(data.getString("from"), data.getString("room"), data.optString("password", ""));
        }
    }

    // Another user of the room answered the request: its dialogs here are no longer needed
    private void onJoinRequestHandled(JSONObject data) {
        if (fragment == null) return;
        for (Object dialog : fragment.pendingJoinDialogs) {
            ((AlertDialog) dialog).dismiss();
        }
        fragment.pendingJoinDialogs.clear();
    }

    private void onJoinGranted(JSONObject data) throws JSONException {
        if (fragment == null) return;
        if (fragment.waitingDialog != null) fragment.waitingDialog.dismiss();
        String roomName = data.getString("room");
        setCurrentRoom(roomName);
        fragment.joinRoom(roomName, data.optString("password", ""), false);
    }

    private void onJoinRejected(JSONObject data) {
        String current = data.optString("current", "");
        if (!current.isEmpty()) setCurrentRoom(current);
        if (fragment == null) return;
        if (fragment.waitingDialog != null) fragment.waitingDialog.dismiss();
        if (hasView()) fragment.showRejection();
    }

    private void readRooms(JSONObject data) throws JSONException {
        JSONObject passwords = data.optJSONObject("passwords");
        if (passwords == null) return;
        roomPasswords.clear();
        for (java.util.Iterator<String> it = passwords.keys(); it.hasNext(); ) {
            String name = it.next();
            roomPasswords.put(name, passwords.getString(name));
        }
        broadcastRooms.clear();
        broadcastRooms.addAll(strings(data.getJSONArray("broadcasting")));
    }

    private interface Handling {
        void handle(JSONObject data) throws JSONException;
    }

    // Runs a server event's handling on the main thread
    private void onMain(String event, Handling handling) {
        socket.on(event, args -> mainHandler.post(() -> {
            try {
                handling.handle(data(args));
            } catch (JSONException e) {
                Log.e("VoiceHelper", "Bad " + event + " event", e);
            }
        }));
    }

    private static JSONObject data(Object... args) {
        return args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
    }

    private boolean hasView() {
        return fragment != null && fragment.activity != null && fragment.getView() != null;
    }

    private MainActivity host() {
        if (context instanceof MainActivity) return (MainActivity) context;
        return fragment != null && fragment.activity instanceof MainActivity ? (MainActivity) fragment.activity : null;
    }

    private String fullName(String roomName) {
        return authUser.getSpoke() + "#" + roomName;
    }

    private JSONObject room(String roomName) {
        return message(fullName(roomName));
    }

    // A message about a room ("spoke#name") from this user
    private JSONObject message(String fullRoomName) {
        JSONObject obj = new JSONObject();
        put(obj, "room", fullRoomName);
        put(obj, "spoke", authUser.getSpoke());
        put(obj, "username", authUser.getFirstName() + " " + authUser.getLastName());
        return obj;
    }

    private static void put(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void emit(String event, JSONObject obj) {
        if (socket != null) socket.emit(event, obj);
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }
}
