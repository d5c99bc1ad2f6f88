/*
 * Turns one button press into a backend request. send takes the user from a saved AuthUser or from
 * the AMS preferences, gathers button name, UUID and battery, phone battery and optional
 * coordinates, and builds a JSON action chain. It writes that payload and a metadata file to the
 * external debug folder, logs it, and passes it to postPayload on a new thread. Each helper turns
 * a missing or unreadable value into null so send can leave that field out.
 */
package app.selrera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.util.Log;

import com.evdanor.auxiliummobilesolutions.AppUtils;
import com.evdanor.auxiliummobilesolutions.AuthUser;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import flicsdk.FlicButton;

public abstract class PressRecorder {

    /**
     * Any failure, including one thrown by the request, is only logged, so the caller of send
     * never learns the outcome.
     */
    private static void postPayload(AuthUser auth, String payload) {
        try {
            String response = auth.request(payload);
            if (response == null) response = "null";
            Log.d("FlicSender", "Server response: " + response);
        } catch (Throwable e) {
            Log.e("FlicSender", "Network error sending Flic action", e);
        }
    }

    /**
     * HOLD gives "3", DOUBLE gives "2", and every other value, null included, gives "1".
     */
    private static String pressTypeCode(FlicPress.PressType pt) {
        if (pt == FlicPress.PressType.HOLD) return "3";
        if (pt == FlicPress.PressType.DOUBLE) return "2";
        return "1";
    }

    private static Float readPhoneBatteryLevel(Context ctx) {
        try {
            BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) {
                int pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                // Only a 0 to 100 reading is kept; any other reading, a missing service or an
                // exception yields null, which the payload sends as 0.0.
                if (pct >= 0 && pct <= 100) return (float) pct;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static String nullIfEmpty(String s) {
        return (s == null || s.length() == 0) ? null : s;
    }

    private static String readButtonUuid(FlicButton button) {
        if (button == null) return null;
        try {
            // Looks up a public no-argument getUuid by reflection; a missing method, a failed call
            // or a null result all yield null.
            java.lang.reflect.Method m = button.getClass().getMethod("getUuid");
            Object v = m.invoke(button);
            return (v == null) ? null : String.valueOf(v);
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static String readButtonBattery(FlicButton button) {
        if (button == null) return null;
        try {
            // Tried in this order; the first getter that exists and returns non-null wins, e.g. a
            // button with only getBatteryLevel returning 80 gives "80".
            String[] names = new String[]{"getBatteryVoltage", "getBattery", "getBatteryLevel"};
            for (String n : names) {
                try {
                    java.lang.reflect.Method m = button.getClass().getMethod(n);
                    Object v = m.invoke(button);
                    if (v != null) return String.valueOf(v);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static void send(Context context, FlicButton button, FlicPress.PressType pressType, Double[] latLng) {
        JSONObject request = new JSONObject();

        AuthUser authUser = (AuthUser) AppUtils.readObjectFromFile(context, "authUser");
        String base;
        String spoke;
        String token;

        // With no saved AuthUser, one is built from the AMS preferences with a default base URL;
        // the spoke is lower-cased with Locale.US, and an empty spoke is still set.
        if (authUser == null) {
            SharedPreferences prefs = context.getSharedPreferences("AMS", Context.MODE_PRIVATE);
            base = prefs.getString("api_base", "https://api.service.example");
            spoke = prefs.getString("spoke", "");
            token = prefs.getString("auth_token", null);
            authUser = new AuthUser(context, base);
            if (spoke != null) authUser.setSpoke(spoke.toLowerCase(java.util.Locale.US));
            if (token != null) authUser.setAuthToken(token);
        } else {
            // With a saved AuthUser these values only feed the debug metadata file and are not
            // applied to the user.
            SharedPreferences prefs = context.getSharedPreferences("AMS", Context.MODE_PRIVATE);
            base = prefs.getString("api_base", "unknown");
            spoke = prefs.getString("spoke", "");
            token = prefs.getString("auth_token", null);
        }

        String userID = "0";
        int uid = authUser.getUserId();
        // Ids of zero or below are sent as "0".
        if (uid > 0) userID = Integer.toString(uid);

        String buttonName = nullIfEmpty(button != null ? button.getName() : null);

        String uuid = nullIfEmpty(readButtonUuid(button));
        // Falls back to calling getUuid directly when the reflective read gave nothing; an empty
        // string counts as missing.
        if (uuid == null && button != null) {
            uuid = nullIfEmpty(button.getUuid());
        }

        String buttonBattery = nullIfEmpty(readButtonBattery(button));
        Float phoneBat = readPhoneBatteryLevel(context);

        String latStr = null, lngStr = null;
        // Coordinates are sent only when the array holds exactly two non-null values, with six
        // decimals and a dot separator, e.g. 48.1 becomes "48.100000".
        if (latLng != null && latLng.length == 2 && latLng[0] != null && latLng[1] != null) {
            latStr = String.format(Locale.US, "%.6f", latLng[0]);
            lngStr = String.format(Locale.US, "%.6f", latLng[1]);
        }

        final String jsonPayload;
        try {
            JSONArray chain = new JSONArray();
            // The chain holds three steps in this order: the flicSlice env entry, the xinsert
            // carrying one row, and the final "$_" entry.
            chain.put(new JSONObject().put("!/env/flicSlice", new JSONObject()));

            JSONObject row = new JSONObject()
                    .put("userID", userID)
                    .put("press", pressTypeCode(pressType))
                    .put("phoneBatteryLevel", (phoneBat != null) ? phoneBat.doubleValue() : 0.0);

            // Optional fields are left out of the row rather than sent as null.
            if (buttonName != null) row.put("buttonName", buttonName);
            if (uuid != null) row.put("UUID", uuid);
            if (buttonBattery != null) row.put("battery", buttonBattery);
            if (lngStr != null) row.put("longitude", lngStr);
            if (latStr != null) row.put("latitude", latStr);

            JSONObject sliceHandle = new JSONObject().put("$_", "0");
            JSONObject inner = new JSONObject()
                    .put("slice", sliceHandle)
                    .put("rows", new JSONArray().put(row));

            chain.put(new JSONObject().put("!/slice/xinsert", inner));
            chain.put(new JSONObject().put("$_", "*"));

            request.put("$/tools/action_chain", chain);
            jsonPayload = request.toString();
        } catch (JSONException e) {
            Log.e("FlicSender", "Failed to build JSON payload", e);
            // If building fails, no debug file is written and nothing is sent.
            return;
        }

        // The same millisecond timestamp names both the payload and meta files, so the two can be
        // paired.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File dbgDir = context.getExternalFilesDir("debug");
        // getExternalFilesDir can return null when external storage is unavailable, and then both
        // debug files are skipped.
        if (dbgDir != null && !dbgDir.exists()) dbgDir.mkdirs();

        if (dbgDir != null) {
            try (FileOutputStream out = new FileOutputStream(new File(dbgDir, "flic_request_" + ts + ".json"))) {
                out.write(jsonPayload.getBytes(StandardCharsets.UTF_8));
            } catch (Throwable t) {
                Log.w("FlicSender", "Failed writing payload file", t);
            }
        }

        if (dbgDir != null) {
            try {
                StringBuilder meta = new StringBuilder();
                meta.append("time=").append(ts).append('\n');
                meta.append("press=").append(pressType).append('\n');
                meta.append("buttonName=").append(buttonName).append('\n');
                meta.append("UUID=").append(uuid).append('\n');
                meta.append("buttonBattery=").append(buttonBattery).append('\n');
                if (latStr != null && lngStr != null) {
                    meta.append("lat=").append(latStr).append('\n');
                    meta.append("lng=").append(lngStr).append('\n');
                }
                meta.append("phoneBatteryLevel=").append(phoneBat).append('\n');
                meta.append("userID=").append(userID).append('\n');
                meta.append("base=").append(base).append('\n');
                meta.append("spoke=").append(spoke).append('\n');
                // Only whether a token exists is recorded, not its value.
                meta.append("hasToken=").append((token != null && !token.isEmpty())).append('\n');
                try (FileOutputStream out = new FileOutputStream(new File(dbgDir, "flic_meta_" + ts + ".txt"))) {
                    out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Throwable t) {
                Log.w("FlicSender", "Failed writing meta file", t);
            }
        }

        Log.d("FlicSender", "Sending Flic payload: " + jsonPayload);

        final AuthUser auth = authUser;
        // The request runs on its own named thread, so send returns right after logging without
        // waiting for the server.
        new Thread(() -> postPayload(auth, jsonPayload), "Flic-Backend-Sender").start();
    }
}
