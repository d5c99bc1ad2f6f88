package com.onesignal.notifications;

import android.content.Context;

/** Stand-in for OneSignal's event handed to the notification service extension. */
public interface INotificationReceivedEvent {
    Context getContext();

    INotification getNotification();

    /** The push client then shows no notification of its own. */
    void preventDefault();
}
