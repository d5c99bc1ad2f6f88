package com.onesignal.notifications;

import org.json.JSONObject;

/** Stand-in for OneSignal's received notification (see push.PushClient). */
public interface INotification {
    String getNotificationId();

    String getTitle();

    String getBody();

    JSONObject getAdditionalData();

    String getSound();

    String getRawPayload();
}
