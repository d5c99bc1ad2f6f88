package com.evdanor.auxiliummobilesolutions;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.selrera.FlicSetup;
import com.evdanor.auxiliummobilesolutions.flic.FlicForegroundService;
import com.onesignal.notifications.INotificationLifecycleListener;
import com.onesignal.notifications.INotificationWillDisplayEvent;

import logging.LogLevel;
import push.Callbacks;
import push.PushClient;

public class ApplicationClass extends Application {

    private volatile boolean foregroundServiceStarted = false;
    private INotificationLifecycleListener foregroundListener;

    /**
     * Synchronized with the flag check so concurrent activity starts request the service only
     * once.
     */
    private synchronized void startFlicService() {
        if (foregroundServiceStarted) {
            return;
        }

        // Set before the start attempt so a re-entrant call returns early; it is reset below if
        // the start throws.
        foregroundServiceStarted = true;
        Intent serviceIntent = new Intent(this, FlicForegroundService.class);
        try {
            // From API 26 a background app must use startForegroundService, and the service must
            // then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            Log.d("FlicForegroundService", "Foreground service start requested");
        } catch (Throwable error) {
            foregroundServiceStarted = false;
            Log.e("FlicForegroundService", "Foreground service start failed", error);
        }
    }

    // Static instance variable
    private static ApplicationClass instance;

    // Static getter method to access the singleton instance
    public static synchronized ApplicationClass getInstance() {
        return instance;
    }

    /**
     * Guarded by the null check so repeated calls add at most one listener.
     */
    private void registerForegroundListener() {
        if (foregroundListener != null) {
            return;
        }

        foregroundListener = new INotificationLifecycleListener() {
            @Override
            public void onWillDisplay(INotificationWillDisplayEvent event) {
                try {
                    // Errors are caught so a failed sound never breaks display of the
                    // notification.
                    OneSignalNotificationServiceExtension.handleForegroundNotification(ApplicationClass.this, event.getNotification());
                } catch (Throwable error) {
                    Log.w("OSForegroundSound", "Failed to play OneSignal foreground sound on media stream", error);
                }
            }
        };

        PushClient.getNotifications().addForegroundLifecycleListener(foregroundListener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Flic setup runs before any activity can start the foreground service.
        FlicSetup.init(this);
        FlicSetup.start(this);

        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Started on the first visible activity, not in onCreate, so the app is in the
                // foreground when the service is requested.
                startFlicService();
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // Enable verbose OneSignal logging.
        PushClient.getDebug().setLogLevel(LogLevel.VERBOSE);

        // OneSignal Initialization
        PushClient.initialize(this, "YOUR_ONESIGNAL_APP_ID");
        // Registered after initialize so the notifications client exists.
        registerForegroundListener();

        PushClient.getInAppMessages().setPaused(true);
        PushClient.getLocation().setShared(false);
        // Asks for permission without the fallback-to-settings prompt.
        PushClient.getNotifications().requestPermission(false, Callbacks.none());
    }
}
