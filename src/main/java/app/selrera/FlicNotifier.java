package app.selrera;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evdanor.auxiliummobilesolutions.R;

import java.util.Locale;

import flicsdk.FlicButton;

/**
 * A press is announced by a notification on its press type's channel, and that channel carries the
 * sound chosen for the press type. A channel's sound can't change once created, so each sound gets
 * its own channel id and reloadChannels replaces the old channel.
 */
public abstract class FlicNotifier {

    static Uri soundFor(Context ctx, FlicPress.PressType type) {
        if (type == FlicPress.PressType.HOLD) return FlicPrefs.getHoldSoundUri(ctx);
        if (type == FlicPress.PressType.DOUBLE) return FlicPrefs.getDoubleSoundUri(ctx);
        return FlicPrefs.getSingleSoundUri(ctx);
    }

    private static String channelPrefix(FlicPress.PressType type) {
        return "flic_" + type.name().toLowerCase(Locale.US) + "_";
    }

    /** The id names the sound, so a channel is never asked to change its sound. */
    static String channelId(Context ctx, FlicPress.PressType type) {
        Uri sound = soundFor(ctx, type);
        return channelPrefix(type) + ((sound == null) ? "default" : Integer.toHexString(sound.toString().hashCode()));
    }

    public static void reloadChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        for (FlicPress.PressType type : FlicPress.PressType.values()) {
            String id = channelId(ctx, type);
            for (NotificationChannel old : nm.getNotificationChannels()) {
                if (old.getId().startsWith(channelPrefix(type)) && !old.getId().equals(id)) nm.deleteNotificationChannel(old.getId());
            }
            Uri sound = soundFor(ctx, type);
            NotificationChannel channel = new NotificationChannel(id,
                    ctx.getString(R.string.flic_press_channel, type.name().toLowerCase(Locale.US)), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound((sound == null) ? Settings.System.DEFAULT_NOTIFICATION_URI : sound, attrs);
            nm.createNotificationChannel(channel);
        }
    }

    /** Posts the press on its channel, which plays the press type's sound. */
    public static void notifyPress(Context ctx, FlicButton button, FlicPress.PressType type) {
        Uri sound = soundFor(ctx, type);
        String name = (button.getName() != null) ? button.getName() : "Flic";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId(ctx, type))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(name)
                .setContentText(ctx.getString(R.string.flic_press_text, type.name().toLowerCase(Locale.US)))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound((sound == null) ? Settings.System.DEFAULT_NOTIFICATION_URI : sound)
                .setAutoCancel(true);
        try {
            NotificationManagerCompat.from(ctx).notify(7100 + type.ordinal(), builder.build());
        } catch (SecurityException e) {
            // POST_NOTIFICATIONS not granted: the press is still recorded.
        }
    }
}
