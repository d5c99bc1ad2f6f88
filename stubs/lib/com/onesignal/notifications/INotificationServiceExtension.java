package com.onesignal.notifications;

/**
 * Stand-in for OneSignal's service extension: the class named in the manifest meta-data
 * "com.onesignal.NotificationServiceExtension" gets every push first (push.PushClient.deliver).
 */
public interface INotificationServiceExtension {
    void onNotificationReceived(INotificationReceivedEvent event);
}
