package voiceserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's voice chat server (which can't be had): a socket.io server
 * (netty-socketio, Engine.IO 4 / Socket.IO 4, the protocol of io.socket:socket.io-client 2.x)
 * listening on 127.0.0.1 only. It keeps real rooms per spoke ("spoke#name"; "Main Room" always
 * there), their users, 4-digit PINs, broadcast rooms and their listeners, invitations and join
 * requests, and relays a talker's audio to the room's other users and a broadcast's listeners.
 * Tests: {@code VoiceServer.start(0)} (0 = a free port), {@code getPort()}, {@code stop()}.
 * Start command: {@code main [port]} (default 3000); the app reads the address from the "AMS"
 * pref "voice_server" ("http://127.0.0.1:PORT").
 */
public class VoiceServer {
    private static final Pattern SYSTEM_ROOM = Pattern.compile("^Public [1-5]$|^Main Room$");

    private static class User {
        SocketIOClient client;
        String name = "";
        String spoke = "";
        Room room;
        Room listening;
    }

    private static class Room {
        String key;
        String spoke;
        String name;
        String password = "";
        boolean broadcast;
        final Set<User> members = new LinkedHashSet<>();
        final Set<User> listeners = new LinkedHashSet<>();
        final Set<String> admitted = new LinkedHashSet<>();
        final Set<String> requests = new LinkedHashSet<>();
        User speaker;
        int rate = 16000;
    }

    private final SocketIOServer server;
    private final int port;
    private final Map<UUID, User> users = new LinkedHashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();

    private VoiceServer(int port) {
        this.port = port;
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> {
            synchronized (this) {
                User user = new User();
                user.client = client;
                users.put(client.getSessionId(), user);
            }
        });
        server.addDisconnectListener(client -> {
            synchronized (this) {
                User user = users.remove(client.getSessionId());
                if (user != null) leave(user);
            }
        });
        on("join", this::join);
        on("exit", (user, data) -> leave(user));
        on("getRoomInfo", (user, data) -> {
            Room room = user.room != null ? user.room : rooms.get(str(data, "room"));
            if (room != null) user.client.sendEvent("userList", userList(room, "", ""));
        });
        on("getRoomList", (user, data) -> user.client.sendEvent("roomList", roomList(spoke(user, data))));
        on("getAllUsers", (user, data) -> {
            List<String> names = new ArrayList<>();
            for (User other : users.values()) {
                if (other != user && other.room != null && other.spoke.equals(spoke(user, data))) {
                    names.add(other.name + ": " + other.room.name);
                }
            }
            user.client.sendEvent("allUsers", Map.of("users", names));
        });
        on("listen", (user, data) -> {
            Room room = rooms.get(str(data, "room"));
            if (room == null || !room.broadcast) return;
            stopListening(user);
            user.listening = room;
            room.listeners.add(user);
            if (room.speaker != null) user.client.sendEvent("talking", talking(room));
        });
        on("stopListening", (user, data) -> stopListening(user));
        on("startTalking", (user, data) -> {
            Room room = user.room;
            if (room == null || (room.speaker != null && room.speaker != user)) return;
            room.speaker = user;
            Object rate = data.get("rate");
            if (rate instanceof Number) room.rate = ((Number) rate).intValue();
            sendToAudience(room, user, "talking", talking(room));
        });
        on("stopTalking", (user, data) -> stopTalking(user));
        server.addEventListener("audio", byte[].class, (client, data, ack) -> {
            synchronized (this) {
                User user = users.get(client.getSessionId());
                Room room = user == null ? null : user.room;
                // Sent on as base64 text: netty-socketio puts an Engine.IO 3 type byte before binary it sends
                if (room != null && room.speaker == user) {
                    sendToAudience(room, user, "audio", Map.of("room", room.name, "data", Base64.getEncoder().encodeToString(data)));
                }
            }
        });
        on("invite", (user, data) -> {
            Room room = rooms.get(str(data, "room"));
            User target = find(user.spoke, str(data, "to"));
            if (room == null || target == null) return;
            room.admitted.add(target.name);
            Map<String, Object> invitation = new LinkedHashMap<>();
            invitation.put("room", room.name);
            invitation.put("from", user.name);
            invitation.put("members", names(room.members));
            target.client.sendEvent("invitation", invitation);
        });
        on("newRoomInvite", (user, data) -> {
            User target = find(user.spoke, str(data, "to"));
            if (target == null) return;
            Map<String, Object> invitation = new LinkedHashMap<>();
            invitation.put("from", user.name);
            invitation.put("room", displayName(str(data, "room")));
            invitation.put("password", str(data, "password"));
            target.client.sendEvent("newRoomInvitation", invitation);
        });
        on("newRoomInviteAccepted", (user, data) -> {
            Room room = rooms.get(str(data, "room"));
            User inviter = find(user.spoke, str(data, "to"));
            if (room == null || inviter == null) return;
            room.admitted.add(inviter.name);
            inviter.client.sendEvent("moveToRoom", Map.of("room", room.name));
        });
        on("joinRequest", (user, data) -> {
            Room room = rooms.get(str(data, "room"));
            if (room == null || room.members.isEmpty()) {
                user.client.sendEvent("joinRejected", Map.of("room", displayName(str(data, "room"))));
                return;
            }
            room.requests.add(user.name);
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("from", user.name);
            request.put("room", room.name);
            request.put("password", room.password);
            for (User member : room.members) member.client.sendEvent("joinRequest", request);
        });
        on("joinResponse", (user, data) -> {
            Room room = rooms.get(str(data, "room"));
            String to = str(data, "to");
            // The first answer counts; the other members' dialogs are closed
            if (room == null || !room.requests.remove(to)) return;
            for (User member : room.members) {
                if (member != user) member.client.sendEvent("joinRequestHandled", Map.of("from", to, "room", room.name));
            }
            User requester = find(room.spoke, to);
            if (requester == null) return;
            if (Boolean.TRUE.equals(data.get("granted"))) {
                room.admitted.add(to);
                requester.client.sendEvent("joinGranted", Map.of("room", room.name, "password", room.password));
            } else {
                requester.client.sendEvent("joinRejected", Map.of("room", room.name));
            }
        });
    }

    public static VoiceServer start(int port) throws IOException {
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = probe.getLocalPort();
            }
        }
        VoiceServer voiceServer = new VoiceServer(port);
        voiceServer.server.start();
        return voiceServer;
    }

    public int getPort() {
        return port;
    }

    public void stop() {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        VoiceServer voiceServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 3000);
        System.out.println("Voice server listening on http://127.0.0.1:" + voiceServer.getPort());
        Thread.currentThread().join();
    }

    private interface Handler {
        void handle(User user, Map<String, Object> data);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void on(String event, Handler handler) {
        server.addEventListener(event, Map.class, (client, data, ack) -> {
            synchronized (this) {
                User user = users.get(client.getSessionId());
                if (user != null) handler.handle(user, data == null ? Map.of() : (Map<String, Object>) data);
            }
        });
    }

    private void join(User user, Map<String, Object> data) {
        String key = str(data, "room");
        user.name = str(data, "username");
        user.spoke = str(data, "spoke");
        Room room = rooms.get(key);
        if (room == null) {
            room = new Room();
            room.key = key;
            room.spoke = user.spoke;
            room.name = displayName(key);
            room.password = str(data, "password");
            room.broadcast = Boolean.TRUE.equals(data.get("broadcast"));
            rooms.put(key, room);
        } else if (!room.password.isEmpty() && !room.password.equals(str(data, "password"))
                && !room.admitted.contains(user.name) && user.room != room) {
            Map<String, Object> rejection = new LinkedHashMap<>();
            rejection.put("room", room.name);
            rejection.put("current", user.room == null ? "" : user.room.name);
            user.client.sendEvent("joinRejected", rejection);
            return;
        }
        if (user.room != room) leave(user);
        user.room = room;
        room.admitted.add(user.name);
        room.members.add(user);
        for (User member : room.members) member.client.sendEvent("userList", userList(room, user.name, ""));
        sendRoomLists(user.spoke);
    }

    // The user leaves their room; an emptied room that is not a system room is deleted
    private void leave(User user) {
        Room room = user.room;
        stopListening(user);
        if (room == null) return;
        stopTalking(user);
        user.room = null;
        room.members.remove(user);
        if (room.members.isEmpty() && !SYSTEM_ROOM.matcher(room.name).find()) {
            rooms.remove(room.key);
            for (User listener : room.listeners) listener.listening = null;
        } else {
            for (User member : room.members) member.client.sendEvent("userList", userList(room, "", user.name));
        }
        sendRoomLists(room.spoke);
    }

    private void stopTalking(User user) {
        Room room = user.room;
        if (room == null || room.speaker != user) return;
        room.speaker = null;
        sendToAudience(room, user, "stoppedTalking", talking(room, user));
    }

    private void stopListening(User user) {
        if (user.listening != null) user.listening.listeners.remove(user);
        user.listening = null;
    }

    private void sendToAudience(Room room, User from, String event, Object... data) {
        Set<User> audience = new LinkedHashSet<>(room.members);
        audience.addAll(room.listeners);
        audience.remove(from);
        for (User user : audience) user.client.sendEvent(event, data);
    }

    private Map<String, Object> talking(Room room) {
        return talking(room, room.speaker);
    }

    private Map<String, Object> talking(Room room, User speaker) {
        Map<String, Object> talking = new LinkedHashMap<>();
        talking.put("username", speaker.name);
        talking.put("room", room.name);
        talking.put("rate", room.rate);
        talking.put("broadcast", room.broadcast);
        return talking;
    }

    private Map<String, Object> userList(Room room, String joined, String left) {
        Map<String, Object> list = roomList(room.spoke);
        list.put("room", room.name);
        list.put("users", names(room.members));
        list.put("joined", joined);
        list.put("left", left);
        return list;
    }

    private Map<String, Object> roomList(String spoke) {
        rooms.computeIfAbsent(spoke + "#Main Room", key -> {
            Room main = new Room();
            main.key = key;
            main.spoke = spoke;
            main.name = "Main Room";
            return main;
        });
        List<String> names = new ArrayList<>();
        List<String> counts = new ArrayList<>();
        Map<String, String> passwords = new LinkedHashMap<>();
        List<String> broadcasting = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (!room.spoke.equals(spoke)) continue;
            names.add(room.name);
            counts.add(String.valueOf(room.members.size()));
            // The PIN stays here (join checks it): a private room is only marked as such
            passwords.put(room.name, room.password.isEmpty() ? "" : "****");
            if (room.broadcast) broadcasting.add(room.name);
        }
        Map<String, Object> list = new LinkedHashMap<>();
        list.put("rooms", names);
        list.put("counts", counts);
        list.put("passwords", passwords);
        list.put("broadcasting", broadcasting);
        return list;
    }

    private void sendRoomLists(String spoke) {
        Map<String, Object> list = roomList(spoke);
        for (User user : users.values()) {
            if (user.spoke.equals(spoke)) user.client.sendEvent("roomList", list);
        }
    }

    private User find(String spoke, String name) {
        for (User user : users.values()) {
            if (user.spoke.equals(spoke) && user.name.equals(name)) return user;
        }
        return null;
    }

    private static List<String> names(Set<User> members) {
        List<String> names = new ArrayList<>();
        for (User member : members) names.add(member.name);
        return names;
    }

    private static String spoke(User user, Map<String, Object> data) {
        return user.spoke.isEmpty() ? str(data, "spoke") : user.spoke;
    }

    private static String displayName(String key) {
        return key.substring(key.lastIndexOf('#') + 1);
    }

    private static String str(Map<String, Object> data, String key) {
        Object value = data.get(key);
        return value == null ? "" : String.valueOf(value);
    }
}
