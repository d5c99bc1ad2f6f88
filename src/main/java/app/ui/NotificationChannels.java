/*
 * Builds a NotificationChannel from an id, a display name and an importance level.
 */
package app.ui;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
    public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }
}
