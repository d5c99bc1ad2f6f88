package com.evdanor.auxiliummobilesolutions;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import app.ui.PlaybackCallback;

/**
 * Bound service that disconnects voice chat when the user swipes the task away.
 */
public class ChatDisconnectionService extends Service {

    private final IBinder binder = new LocalBinder();
    private PlaybackCallback voiceChatConnection;

    public void setVoiceChatConnection(PlaybackCallback connection) {
        this.voiceChatConnection = connection;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ChatDisconnectService", "Service Destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ChatDisconnectService", "Service Started");
        // Not recreated after the system kills it
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Clean up voice chat
        Log.e("ChatDisconnectService", "END");
        Log.e("ChatDisconnectService", "Disconnecting User from Voice Chat");

        if (voiceChatConnection != null) {
            // onDisconnect runs first, then after a 500 ms pause onReset, giving the disconnect time
            // to go out before the reset.
            voiceChatConnection.onDisconnect();
        }

        try {
            TimeUnit.MILLISECONDS.sleep(500);
        } catch (InterruptedException interruptedException) {
            interruptedException.printStackTrace();
        }

        if (voiceChatConnection != null) {
            voiceChatConnection.onReset();
        }

        // Stops the service after cleanup.
        stopSelf();
    }

    public class LocalBinder extends Binder {
        ChatDisconnectionService getService() {
            return ChatDisconnectionService.this;
        }
    }
}
