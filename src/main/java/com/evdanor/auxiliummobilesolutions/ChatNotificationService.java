package com.evdanor.auxiliummobilesolutions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.ui.NotificationChannels;

public class ChatNotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Notification", "Service Destroyed");
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("Notification", "Service Started");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A sticky restart may deliver a null intent; then nothing is shown.
        if (intent != null) {
            String chatRoomName = intent.getStringExtra("chatRoomName");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = NotificationChannels.createChannel(
                        "chat_room_channel",
                        "Chat Room",
                        NotificationManager.IMPORTANCE_LOW
                );
                notificationManager.createNotificationChannel(channel);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                SharedPreferences sharedPreferences = getApplicationContext()
                        .getSharedPreferences("AMS", MODE_PRIVATE);

                // When notifications are disabled and chat notifications are wanted, the settings
                // screen opens and the service does not go foreground.
                if (notificationManager != null && !notificationManager.areNotificationsEnabled() && sharedPreferences.getBoolean("chatNotification", true)) {
                    Intent settingsIntent = new Intent();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        settingsIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    } else {
                        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                .setData(Uri.fromParts("package", this.getPackageName(), null));
                    }

                    // Needed to start an activity from a non-activity context.
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(settingsIntent);
                } else {
                    Intent disconnectIntent = new Intent("com.evdanor.auxiliummobilesolutions.LEAVE");
                    PendingIntent disconnectPendingIntent = PendingIntent.getBroadcast(
                            this,
                            0,
                            disconnectIntent,
                            PendingIntent.FLAG_IMMUTABLE
                    );

                    Notification notification = new NotificationCompat.Builder(this, "chat_room_channel")
                            .setContentTitle("Connected to - " + chatRoomName)
                            .setContentText("Tap to return to the chat room")
                            .setSmallIcon(R.drawable.ic_mic_none_white_48dp)
                            .setContentIntent(PendingIntent.getActivity(
                                    this,
                                    0,
                                    new Intent(this, MainActivity.class),
                                    PendingIntent.FLAG_IMMUTABLE))
                            .addAction(R.drawable.round_button, "Leave Chat Room", disconnectPendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .build();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // From API 30 the microphone type must be declared for the mic to be used
                        // in the foreground.
                        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                    } else {
                        startForeground(1, notification);
                    }
                }
            }
        }
        return START_STICKY;
    }
}
