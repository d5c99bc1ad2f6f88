/*
 * Stand-in for the app's backend (the server AuthUser posts to): it can't be had here, so this
 * small working replacement listens on 127.0.0.1 only. Users come from a data file
 * (stubs/server/backend/users.json); every reply is computed from that file and what was posted.
 *
 * Protocol: POST /api with a JSON body {"<command>": <args>} and "Authorization: Bearer <token>".
 *   $/auth/login {"login","password"} -> {"token","user":{...}} or 401
 *   $/env/me {}                       -> the token's user profile, or 401
 *   $/env/contacts {}                 -> the token's user contacts (JSONArray), or 401
 *   any other command                 -> stored with the token's user id; the reply counts what
 *                                        is stored under that command for that user
 *
 * Start: BackendServer <port> <users.json> (port 0 = a free port).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    /** One stored post: its command, its argument body and the poster's user id (0 without a valid token). */
    private static final class Post {
        final String command;
        final Object args;
        final int userId;

        Post(String command, Object args, int userId) {
            this.command = command;
            this.args = args;
            this.userId = userId;
        }
    }

    private final JSONArray users;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService executor;

    private BackendServer(JSONArray users) {
        this.users = users;
    }

    /** Reads the users file and starts listening on 127.0.0.1:port (0 = a free port). */
    public static BackendServer start(int port, File usersFile) throws IOException {
        JSONArray users;
        try {
            String text = new String(Files.readAllBytes(usersFile.toPath()), StandardCharsets.UTF_8);
            users = new JSONObject(text).getJSONArray("users");
        } catch (JSONException e) {
            throw new IOException("Bad users file " + usersFile + ": " + e.getMessage(), e);
        }
        BackendServer backend = new BackendServer(users);
        backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        backend.server.createContext("/api", backend::handleApi);
        backend.executor = Executors.newCachedThreadPool();
        backend.server.setExecutor(backend.executor);
        backend.server.start();
        return backend;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops listening; a second call does nothing. */
    public synchronized void stop() {
        if (executor.isShutdown()) return;
        server.stop(0);
        executor.shutdownNow();
    }

    /** The argument bodies posted under the command, in order (non-object arguments as {"value": args}). */
    public List<JSONObject> posted(String command) {
        List<JSONObject> result = new ArrayList<>();
        synchronized (posts) {
            for (Post post : posts) {
                if (!post.command.equals(command)) continue;
                result.add(post.args instanceof JSONObject ? (JSONObject) post.args : wrap(post.args));
            }
        }
        return result;
    }

    /** The user ids (0 when there was no valid token) of the posts under the command, in order. */
    public List<Integer> postedBy(String command) {
        List<Integer> result = new ArrayList<>();
        synchronized (posts) {
            for (Post post : posts) {
                if (post.command.equals(command)) result.add(post.userId);
            }
        }
        return result;
    }

    private static JSONObject wrap(Object value) {
        try {
            return new JSONObject().put("value", value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, error("POST only"));
                return;
            }
            JSONObject body;
            try {
                body = new JSONObject(readBody(exchange.getRequestBody()));
            } catch (JSONException e) {
                send(exchange, 400, error("body is not a JSON object"));
                return;
            }
            Iterator<String> keys = body.keys();
            if (!keys.hasNext()) {
                send(exchange, 400, error("no command"));
                return;
            }
            String command = keys.next();
            Object args = body.get(command);
            JSONObject user = userOf(exchange.getRequestHeaders().getFirst("Authorization"));
            switch (command) {
                case "$/auth/login":
                    login(exchange, args);
                    break;
                case "$/env/me":
                    if (user == null) send(exchange, 401, error("not signed in"));
                    else send(exchange, 200, profile(user).toString());
                    break;
                case "$/env/contacts":
                    if (user == null) send(exchange, 401, error("not signed in"));
                    else send(exchange, 200, user.optJSONArray("contacts") == null ? "[]" : user.getJSONArray("contacts").toString());
                    break;
                default:
                    send(exchange, 200, store(command, args, user == null ? 0 : user.getInt("userId")).toString());
            }
        } catch (JSONException e) {
            send(exchange, 500, error(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private void login(HttpExchange exchange, Object args) throws IOException, JSONException {
        JSONObject credentials = args instanceof JSONObject ? (JSONObject) args : new JSONObject();
        String login = credentials.optString("login", "");
        String password = credentials.optString("password", "");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("login").equals(login) && user.getString("password").equals(password)) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                StringBuilder token = new StringBuilder();
                for (byte b : bytes) token.append(String.format("%02x", b));
                sessions.put(token.toString(), user);
                send(exchange, 200, new JSONObject().put("token", token.toString()).put("user", profile(user)).toString());
                return;
            }
        }
        send(exchange, 401, error("wrong login or password"));
    }

    private JSONObject userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        return sessions.get(authorization.substring("Bearer ".length()).trim());
    }

    private static JSONObject profile(JSONObject user) throws JSONException {
        return new JSONObject()
                .put("id", user.getString("id"))
                .put("userId", user.getInt("userId"))
                .put("firstName", user.getString("firstName"))
                .put("lastName", user.getString("lastName"))
                .put("spoke", user.getString("spoke"))
                .put("mobileappcolor", user.optString("mobileappcolor", ""));
    }

    /** Stores the post; the reply counts the posts and rows stored under the command for that user. */
    private JSONObject store(String command, Object args, int userId) throws JSONException {
        int count = 0;
        int rows = 0;
        synchronized (posts) {
            posts.add(new Post(command, args, userId));
            for (Post post : posts) {
                if (!post.command.equals(command) || post.userId != userId) continue;
                count++;
                JSONArray postRows = post.args instanceof JSONObject ? ((JSONObject) post.args).optJSONArray("rows") : null;
                if (postRows != null) rows += postRows.length();
            }
        }
        JSONObject reply = new JSONObject().put("command", command).put("userId", userId).put("count", count);
        if (rows > 0) reply.put("rows", rows);
        return reply;
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("error", String.valueOf(message)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Start command: BackendServer <port> <users.json>; runs until the process is stopped. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File usersFile = new File(args.length > 1 ? args[1] : "stubs/server/backend/users.json");
        BackendServer backend = start(port, usersFile);
        System.out.println("BackendServer listening on http://127.0.0.1:" + backend.getPort() + " (users from " + usersFile + ")");
    }
}
