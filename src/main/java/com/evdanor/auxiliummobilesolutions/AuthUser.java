package com.evdanor.auxiliummobilesolutions;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The signed-in user and the link to the app's backend. It is saved to the "authUser" file
 * (AppUtils) and posts JSON command bodies such as {"$/env/me":{}} to "<base>/api".
 */
public class AuthUser implements Serializable {
    private static final long serialVersionUID = 1L;
    // Posts whose reply is not read go out one after another, off the calling thread
    private static final ExecutorService POSTS = Executors.newSingleThreadExecutor();

    private String base;
    private String authToken;
    private String pushUserId;
    private String firstName;
    private String lastName;
    private String spoke;
    private int userId;
    private String id;

    /**
     * The "api_base" setting in "AMS" wins over the given base; a base without a scheme is
     * taken as https.
     */
    public AuthUser(Context context, String base) {
        SharedPreferences prefs = context.getSharedPreferences("AMS", Context.MODE_PRIVATE);
        String address = prefs.getString("api_base", base);
        this.base = address.contains("://") ? address : "https://" + address;
    }

    /** Signs in; on success the user's fields and token are set from the reply. */
    public boolean signIn(String login, String password) {
        try {
            JSONObject args = new JSONObject().put("login", login).put("password", password);
            String reply = request(new JSONObject().put("$/auth/login", args).toString());
            if (reply == null) return false;
            JSONObject json = new JSONObject(reply);
            JSONObject user = json.getJSONObject("user");
            authToken = json.getString("token");
            firstName = user.optString("firstName", null);
            lastName = user.optString("lastName", null);
            spoke = user.optString("spoke", null);
            userId = user.optInt("userId");
            id = user.optString("id", null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Posts a JSON body to the backend; the reply body, or null on any failure. */
    public String request(String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + "/api").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (authToken != null) connection.setRequestProperty("Authorization", "Bearer " + authToken);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() / 100 != 2) return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
                return reply.toString("UTF-8");
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Posts a JSON body to the backend on a background thread; the reply is not read. */
    public void sendRequest(String body) {
        POSTS.execute(() -> request(body));
    }

    /** Registers this device (and its push id) for the user, posted with sendRequest. */
    public void registerDevice(Context context) {
        try {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            JSONObject args = new JSONObject().put("device", device == null ? "" : device)
                    .put("pushUserId", pushUserId == null ? JSONObject.NULL : pushUserId);
            sendRequest(new JSONObject().put("$/env/devices/register", args).toString());
        } catch (Exception e) {
            // the body could not be built: nothing is posted
        }
    }

    /** Forgets the signed-in user. */
    public void clearSession() {
        firstName = null;
        lastName = null;
        spoke = null;
        userId = 0;
        id = null;
    }

    public String getFirstName() { return firstName; }

    public String getLastName() { return lastName; }

    public int getUserId() { return userId; }

    public String getId() { return id; }

    public String getSpoke() { return spoke; }

    public void setSpoke(String spoke) { this.spoke = spoke; }

    public String getAuthToken() { return authToken; }

    public void setAuthToken(String authToken) { this.authToken = authToken; }

    public void setPushUserId(String pushUserId) { this.pushUserId = pushUserId; }
}
