package com.onesignal.notifications;

/** Stand-in for OneSignal's event handed to foreground lifecycle listeners. */
public interface INotificationWillDisplayEvent {
    INotification getNotification();
}
