package com.evdanor.auxiliummobilesolutions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.ui.TalkOverlayWindow;
import backend.BackendServer;
import io.socket.client.IO;
import io.socket.client.Socket;
import voiceserver.VoiceServer;

/**
 * Voice chat with two users against the voice server stand-in: Anna Berg uses the app
 * (MainActivity with VoiceChatFragment and VoiceHelper), Bruno Costa a plain socket.io client.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceChatTest {
    // What Anna's microphone records: a steady pattern of 16-bit samples of amplitude 1000
    private static final byte[] TONE = {(byte) 0xe8, 0x03, 0x18, (byte) 0xfc};

    private VoiceServer voice;
    private BackendServer backend;
    private Peer bruno;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private VoiceChatFragment fragment;
    private ChatDisconnectionService chatService;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> {
        synchronized (played) {
            played.write(data, 0, data.length);
        }
    };

    @Before
    public void setUp() throws Exception {
        voice = VoiceServer.start(0);
        backend = AppTestSupport.startBackend();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("AMS", Context.MODE_PRIVATE).edit()
                .putString("voice_server", "http://127.0.0.1:" + voice.getPort()).commit();
        AppTestSupport.signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE,
                Manifest.permission.POST_NOTIFICATIONS);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) buffer[offset + i] = TONE[i % TONE.length];
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(player);
        // MainActivity binds the service that disconnects when the task is removed
        chatService = Robolectric.buildService(ChatDisconnectionService.class).create().get();
        bind(app, ChatDisconnectionService.class, chatService.onBind(new Intent()));
        bind(app, LocationUpdatesService.class,
                Robolectric.buildService(LocationUpdatesService.class).create().get().onBind(new Intent()));

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.openVoiceChatFragment();
        idle();
        fragment = (VoiceChatFragment) activity.getSupportFragmentManager().findFragmentByTag("voicechat");
        waitFor("Anna in Main Room", () -> users().contains("Anna Berg"));
        bruno = new Peer(voice.getPort());
        bruno.join("Main Room", "", false);
        waitFor("Bruno seen by Anna", () -> users().contains("Bruno Costa"));
    }

    @After
    public void tearDown() {
        if (bruno != null) bruno.socket.close();
        if (fragment != null && fragment.getVoiceHelper().getSocket() != null) fragment.getVoiceHelper().getSocket().close();
        ShadowAudioTrack.removeAudioDataListener(player);
        ShadowAudioRecord.clearSource();
        voice.stop();
        backend.stop();
    }

    @Test
    public void bothJoinMainRoomAndSeeEachOther() throws Exception {
        JSONObject list = bruno.waitFor("userList", m -> names(m).contains("Anna Berg"));
        assertEquals("Main Room", list.getString("room"));
        assertEquals("Main Room", text(R.id.room));
        assertEquals("Main Room", fragment.getVoiceHelper().getCurrentRoom());

        // The rooms tab lists rooms with their user counts, the users tab everyone and their room
        bruno.join("Ops", "1234", false);
        fragment.chatTabs.getTabAt(1).select();
        waitFor("Ops listed", () -> rooms().contains("Ops"));
        ListView rooms = fragment.getView().findViewById(R.id.lstRooms);
        View ops = rooms.getAdapter().getView(rooms().indexOf("Ops"), null, rooms);
        assertEquals("1", ((TextView) ops.findViewById(R.id.txtUserCount)).getText().toString());
        fragment.chatTabs.getTabAt(2).select();
        ListView everyone = fragment.getView().findViewById(R.id.lstAllUsers);
        waitFor("all users", () -> everyone.getAdapter() != null && everyone.getAdapter().getCount() == 1);
        assertEquals("Bruno Costa: Ops", everyone.getAdapter().getItem(0));

        // A list with fewer user counts than rooms shows 0 for the rest
        fragment.showRoomListUi(new ArrayList<>(List.of("Main Room", "Ops")), new ArrayList<>(List.of("1")),
                Map.of("Main Room", "", "Ops", ""), Set.of());
        ops = rooms.getAdapter().getView(1, null, rooms);
        assertEquals("0", ((TextView) ops.findViewById(R.id.txtUserCount)).getText().toString());
    }

    @Test
    public void privateRoomAdmitsByGrantedRequestOrRightPin() throws Exception {
        bruno.join("Ops", "1234", false);
        waitFor("Ops listed", () -> rooms().contains("Ops"));
        // The room lists do not give the PIN away
        assertFalse(bruno.waitFor("roomList", m -> m.getJSONObject("passwords").has("Ops")).toString().contains("1234"));

        // The PIN: 1111 is refused, 1234 admits
        clickRoom("Ops");
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        EditText pinText = pin.findViewById(R.id.passwordText);
        pinText.setText("1111");
        pin.findViewById(R.id.submitPassword).performClick();
        waitFor("PIN refused", () -> "Incorrect PIN".equals(String.valueOf(pinText.getError())));
        assertTrue(pin.isShowing());
        assertEquals("Main Room", fragment.getVoiceHelper().getCurrentRoom());
        pinText.setText("1234");
        pin.findViewById(R.id.submitPassword).performClick();
        bruno.waitFor("userList", m -> m.getString("joined").equals("Anna Berg"));
        waitFor("PIN dialog closed", () -> !pin.isShowing());
        assertEquals("Ops", fragment.getVoiceHelper().getCurrentRoom());

        // Back to Main Room, then a rejected request shows the rejection, a granted one joins
        clickRoom("Main Room");
        bruno.waitFor("userList", m -> m.getString("left").equals("Anna Berg"));
        clickRoom("Ops");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.requestAccess).performClick();
        bruno.waitFor("joinRequest", m -> m.getString("from").equals("Anna Berg"));
        bruno.emit("joinResponse", "Ops", "to", "Anna Berg", "granted", false);
        waitFor("rejection", () -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnRejAck) != null);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnRejAck).performClick();
        assertEquals("Main Room", fragment.getVoiceHelper().getCurrentRoom());

        bruno.clear();
        clickRoom("Ops");
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.requestAccess).performClick();
        assertTrue(fragment.waitingDialog.isShowing());
        bruno.waitFor("joinRequest", m -> true);
        bruno.emit("joinResponse", "Ops", "to", "Anna Berg", "granted", true);
        bruno.waitFor("userList", m -> m.getString("room").equals("Ops") && names(m).contains("Anna Berg"));
        waitFor("waiting dialog closed", () -> !fragment.waitingDialog.isShowing());
    }

    @Test
    public void eachJoinRequestIsAnsweredInItsOwnDialog() throws Exception {
        bruno.emit("joinRequest", "Main Room");
        waitFor("first request", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnGrantJoin) != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        bruno.emit("joinRequest", "Main Room");
        waitFor("second request", () -> ShadowAlertDialog.getLatestAlertDialog() != first);
        AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        first.findViewById(R.id.btnGrantJoin).performClick();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        second.findViewById(R.id.btnRejectJoin).performClick();
        assertFalse(second.isShowing());
    }

    @Test
    public void androidBeforeOreoOpensTheOverlayAndTakesTheMic() {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            new TalkOverlayWindow(activity).open();
            // Android 7 has no foreground service permissions: they are never granted
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.FOREGROUND_SERVICE,
                    Manifest.permission.FOREGROUND_SERVICE_MICROPHONE);
            assertTrue(fragment.hasAudioPermissions());
            fragment.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                    Manifest.permission.FOREGROUND_SERVICE_MICROPHONE}, new int[]{PackageManager.PERMISSION_GRANTED,
                    PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
            assertEquals("Permission Granted", ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void talkSendsRecordedAudioAndPlaysTheOthers() throws Exception {
        touch(R.id.btnTalk, MotionEvent.ACTION_DOWN);
        assertEquals("Anna Berg", bruno.waitFor("talking", m -> true).getString("username"));
        byte[] heard = Base64.getDecoder().decode(bruno.waitFor("audio", m -> true).getString("data"));
        assertArrayEquals(TONE, java.util.Arrays.copyOf(heard, TONE.length));
        touch(R.id.btnTalk, MotionEvent.ACTION_UP);
        bruno.waitFor("stoppedTalking", m -> true);

        byte[] speech = {1, 2, 3, 4, 5, 6, 7, 8};
        bruno.emit("startTalking", "Main Room", "rate", 16000);
        waitFor("Bruno talking", () -> "Bruno Costa is talking".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Bruno Costa", fragment.getVoiceHelper().getTalkingUser());
        // A press while Bruno talks only asks for a turn: nothing goes out
        bruno.clear();
        touch(R.id.btnTalk, MotionEvent.ACTION_DOWN);
        assertTrue(fragment.getVoiceHelper().isTalkRequested());
        touch(R.id.btnTalk, MotionEvent.ACTION_UP);
        assertFalse(fragment.getVoiceHelper().isTalkRequested());
        bruno.socket.emit("audio", (Object) speech);
        waitFor("audio played", () -> played().length >= speech.length);
        assertArrayEquals(speech, played());
        bruno.emit("stopTalking", "Main Room");
        waitFor("Bruno stopped", () -> fragment.getVoiceHelper().getTalkingUser() == null);
        assertNull(bruno.find("talking"));
    }

    @Test
    public void talkLimitWarnsAt250AndStopsAt300() throws Exception {
        touch(R.id.btnTalk, MotionEvent.ACTION_DOWN);
        bruno.waitFor("talking", m -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(170));
        assertEquals(ContextCompat.getColor(activity, R.color.colorAccent), fragment.talkTimer.getCurrentTextColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Thread.sleep(300);
        assertNull(bruno.find("stoppedTalking"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        bruno.waitFor("stoppedTalking", m -> m.getString("username").equals("Anna Berg"));
    }

    @Test
    public void broadcastIsToggledAndHeardAboveTheMicThreshold() throws Exception {
        fragment.getView().findViewById(R.id.btnCreateRoom).performClick();
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.findViewById(R.id.roomNameInput)).setText("News");
        ((CheckBox) create.findViewById(R.id.cbBroadcast)).setChecked(true);
        create.findViewById(R.id.createButton).performClick();
        waitFor("News is a broadcast room", () -> fragment.getVoiceHelper().isBroadcastRoom("News"));
        bruno.emit("listen", "News");
        Thread.sleep(300);

        SeekBar threshold = fragment.getView().findViewById(R.id.micThreshold);
        threshold.setProgress(2000);
        touch(R.id.btnTalk, MotionEvent.ACTION_DOWN);
        touch(R.id.btnTalk, MotionEvent.ACTION_UP);
        assertTrue(fragment.getVoiceHelper().broadcasting);
        assertTrue(bruno.waitFor("talking", m -> true).getBoolean("broadcast"));
        Thread.sleep(500);
        assertNull("below the threshold nothing is sent", bruno.find("audio"));
        threshold.setProgress(500);
        assertEquals("News", bruno.waitFor("audio", m -> true).getString("room"));

        touch(R.id.btnTalk, MotionEvent.ACTION_DOWN);
        touch(R.id.btnTalk, MotionEvent.ACTION_UP);
        assertFalse(fragment.getVoiceHelper().broadcasting);
        bruno.waitFor("stoppedTalking", m -> m.getString("room").equals("News"));
    }

    @Test
    public void invitationReachesTheDialogAndAcceptingJoins() throws Exception {
        bruno.join("Ops", "4321", false);
        bruno.emit("invite", "Ops", "to", "Anna Berg");
        waitFor("invitation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnAcceptInvite) != null);
        AlertDialog invitation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ops", ((TextView) invitation.findViewById(R.id.textRoomName)).getText().toString());
        invitation.findViewById(R.id.btnAcceptInvite).performClick();
        bruno.waitFor("userList", m -> m.getString("room").equals("Ops") && names(m).contains("Anna Berg"));
    }

    @Test
    public void leavingUpdatesTheOthersUserList() throws Exception {
        bruno.emit("exit", "Main Room");
        waitFor("Bruno gone", () -> !users().contains("Bruno Costa"));
        assertEquals("Bruno Costa left the chat room", ShadowToast.getTextOfLatestToast());

        bruno.join("Main Room", "", false);
        waitFor("Bruno back", () -> users().contains("Bruno Costa"));
        bruno.clear();
        fragment.getView().findViewById(R.id.btnLeave).performClick();
        JSONObject list = bruno.waitFor("userList", m -> m.getString("left").equals("Anna Berg"));
        assertFalse(names(list).contains("Anna Berg"));
    }

    @Test
    public void inTheBackgroundTheOverlayTalksAndTheNotificationLeaves() throws Exception {
        // Without the overlay nothing shows the talk state: Bruno's talk still plays, Anna stays in
        controller.pause().stop();
        byte[] speech = {1, 2, 3, 4};
        bruno.emit("startTalking", "Main Room", "rate", 16000);
        waitFor("Bruno talking", () -> "Bruno Costa".equals(fragment.getVoiceHelper().getTalkingUser()));
        bruno.socket.emit("audio", (Object) speech);
        waitFor("audio played", () -> played().length >= speech.length);
        bruno.emit("stopTalking", "Main Room");
        waitFor("Bruno stopped", () -> fragment.getVoiceHelper().getTalkingUser() == null);
        assertTrue(fragment.getVoiceHelper().getSocket().connected());
        controller.restart().resume();

        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().stop();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && !TalkOutsideService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertTrue("overlay service started", started != null);
        TalkOutsideService overlay = Robolectric.buildService(TalkOutsideService.class, started).create().startCommand(0, 1).get();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(overlay.getSystemService(WindowManager.class))).getViews();
        View talk = views.get(views.size() - 1).findViewById(R.id.btnTalkOutside);

        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        waitFor("talking", () -> bruno.find("talking") != null);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        bruno.waitFor("stoppedTalking", m -> m.getString("username").equals("Anna Berg"));

        ChatNotificationService chat = Robolectric.buildService(ChatNotificationService.class, fragment.chatServiceIntent)
                .create().startCommand(0, 1).get();
        Notification notification = shadowOf(chat).getLastForegroundNotification();
        assertEquals("Leave Chat Room", notification.actions[0].title.toString());
        // Android hands a registered receiver the context that registered it (the activity);
        // Robolectric hands it another, so the action's broadcast is delivered as Android does
        Intent leave = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (registered.intentFilter.matchAction(leave.getAction())) registered.broadcastReceiver.onReceive(activity, leave);
        }
        bruno.waitFor("userList", m -> m.getString("left").equals("Anna Berg"));
    }

    @Test
    public void removingTheTaskDisconnects() throws Exception {
        chatService.onTaskRemoved(new Intent());
        bruno.waitFor("userList", m -> m.getString("left").equals("Anna Berg"));
        assertNull(fragment.getVoiceHelper().getSocket());
    }

    // -- helpers --

    private static void bind(Application app, Class<?> service, android.os.IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private void touch(int id, int action) {
        fragment.getView().findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        idle();
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    private List<String> users() {
        List<String> names = new ArrayList<>();
        RecyclerView list = fragment.getView().findViewById(R.id.lstUsers);
        ChatUsersAdapter adapter = (ChatUsersAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) names.add(adapter.getItem(i));
        return names;
    }

    private List<String> rooms() {
        List<String> names = new ArrayList<>();
        ListView list = fragment.getView().findViewById(R.id.lstRooms);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return names;
    }

    private void clickRoom(String name) throws InterruptedException {
        waitFor(name + " listed", () -> rooms().contains(name));
        ListView list = fragment.getView().findViewById(R.id.lstRooms);
        int position = rooms().indexOf(name);
        list.performItemClick(null, position, position);
        idle();
    }

    private byte[] played() {
        synchronized (played) {
            return played.toByteArray();
        }
    }

    private static List<String> names(JSONObject list) throws JSONException {
        List<String> names = new ArrayList<>();
        JSONArray users = list.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) names.add(users.getString(i));
        return names;
    }

    private interface Match {
        boolean test(JSONObject message) throws JSONException;
    }

    /** Bruno Costa of the "north" spoke, on a plain socket.io client. */
    private static class Peer {
        final Socket socket;
        final List<Object[]> events = new CopyOnWriteArrayList<>();

        Peer(int port) throws Exception {
            IO.Options options = new IO.Options();
            options.transports = new String[]{"websocket"};
            socket = IO.socket("http://127.0.0.1:" + port, options);
            socket.onAnyIncoming(args -> events.add(args));
            socket.connect();
        }

        void join(String room, String password, boolean broadcast) throws JSONException {
            emit("join", room, "password", password, "broadcast", broadcast);
        }

        void emit(String event, String room, Object... pairs) throws JSONException {
            JSONObject message = new JSONObject().put("username", "Bruno Costa").put("spoke", "north")
                    .put("room", "north#" + room);
            for (int i = 0; i < pairs.length; i += 2) message.put((String) pairs[i], pairs[i + 1]);
            socket.emit(event, message);
        }

        void clear() {
            events.clear();
        }

        JSONObject find(String event) {
            for (Object[] args : events) {
                if (args[0].equals(event)) return (JSONObject) args[1];
            }
            return null;
        }

        JSONObject waitFor(String event, Match match) throws Exception {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                idle();
                for (Object[] args : events) {
                    if (args[0].equals(event) && match.test((JSONObject) args[1])) return (JSONObject) args[1];
                }
                Thread.sleep(20);
            }
            throw new AssertionError("Bruno got no matching " + event + ": " + events.size() + " events");
        }
    }
}
