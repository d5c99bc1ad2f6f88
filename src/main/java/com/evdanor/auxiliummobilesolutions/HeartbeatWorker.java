package com.evdanor.auxiliummobilesolutions;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

/**
 * Posts a device heartbeat for the stored user (MainActivity schedules it once and hourly) and
 * counts the heartbeats sent in "heartbeatCounter" ("AMS"; the logout branch resets it).
 */
public class HeartbeatWorker extends Worker {

    public HeartbeatWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        AuthUser authUser = (AuthUser) AppUtils.readObjectFromFile(context, "authUser");
        // Nobody signed in: there is no one to send a heartbeat for.
        if (authUser == null) return Result.failure();

        SharedPreferences prefs = context.getSharedPreferences("AMS", Context.MODE_PRIVATE);
        int counter = prefs.getInt("heartbeatCounter", 0) + 1;
        String reply;
        try {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            JSONObject args = new JSONObject()
                    .put("id", authUser.getId())
                    .put("device", device == null ? "" : device)
                    .put("counter", counter);
            reply = authUser.request(new JSONObject().put("$/env/devices/heartbeat", args).toString());
        } catch (Exception e) {
            reply = null;
        }
        // An unanswered heartbeat is not counted; WorkManager runs it again later.
        if (reply == null) return Result.retry();
        prefs.edit().putInt("heartbeatCounter", counter).apply();
        return Result.success();
    }
}
