/*
 * Runs a foreground service that owns the TalkOverlayWindow and passes button colour, talking
 * state and status text to it. onCreate stores the service in the static instance returned by
 * getInstance and goes foreground at once, but the window opens only on the first onStartCommand.
 * Status text that arrives before then is queued in pendingMessages and shown oldest first once
 * the window opens; colour and state updates made before then are dropped. onDestroy leaves the
 * foreground, closes the window and clears the queue.
 */
package com.evdanor.auxiliummobilesolutions;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.LinkedList;
import java.util.Queue;

import app.ui.NotificationChannels;
import app.ui.TalkOverlayWindow;

public class TalkOutsideService extends Service {


    public static TalkOutsideService getInstance() {
        return instance;
    }

    /**
     * Set in onCreate, so getInstance returns null until the service has been created and callers
     * must check for null.
     */
    private static TalkOutsideService instance;

    private TalkOverlayWindow talkWindow;


    /**
     * Holds messages sent before the window exists, in arrival order.
     */
    private Queue pendingMessages =new LinkedList();


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Called only on Android 8+, where a channel is required. The foreground type depends on the
     * API level: Android 11+ declares media playback and microphone, Android 10 declares only
     * media playback, and 8 to 9 use the untyped overload, because the typed one exists only from
     * Android 10.
     */
    private void startForegroundChannel(){
        String CHANNEL_ID = "Talk Outside App";
        NotificationChannel channel = NotificationChannels.createChannel(
            CHANNEL_ID,
                "Foreground Talk Service",
                NotificationManager.IMPORTANCE_MIN
        );
        NotificationManager manager=(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory("service").build();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            startForeground(2,notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK|ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        }
        else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
            startForeground(2,notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else
            startForeground(2,notification);

    }

    /**
     * Ignored while the window is not open, whereas sendMessage queues.
     */
    public void setButtonColor(int color) {
        if(this.talkWindow!=null)
            talkWindow.updateButtonStyle(color);
    }

    public void setStatus(boolean shouldOpen,boolean isTalking, String userName) {
        if(talkWindow!=null)
            talkWindow.setTalking(shouldOpen,isTalking,userName);

    }

    /**
     * Before the window exists, the message is logged as an error and queued for onStartCommand.
     */
    public void sendMessage(String message) {
        if(talkWindow!=null)
            talkWindow.showStatusText(message);
        else {
            Log.e("TalkOutsideService", "Attempt to use window before initialization");
            pendingMessages.add(message);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance=this;
        // Start foreground service.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForegroundChannel();
        }else{
            startForeground(1,  new Notification());
        }


    }


    @Override public void onDestroy() {
        super.onDestroy();
        Log.d("Notification", "Service Destroyed");
        stopForeground(true);
        if(this.talkWindow!=null)
            this.talkWindow.close();
        pendingMessages.clear();
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The window is created once; later start commands reuse it and only drain the queue.
        if(talkWindow ==null){
            talkWindow = new TalkOverlayWindow(this);
            talkWindow.open();
        }
        while(!pendingMessages.isEmpty()){
            String m =(String) pendingMessages.poll();
            talkWindow.showStatusText(m);
        }
        return super.onStartCommand(intent, flags, startId);
    }




}
