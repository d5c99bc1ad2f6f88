package com.onesignal.notifications;

/** Stand-in for OneSignal's listener told of a push about to be shown while the app is in front. */
public interface INotificationLifecycleListener {
    void onWillDisplay(INotificationWillDisplayEvent event);
}
