/*
 * Plays a notification's sound through AppSoundPlayer and, for OneSignal pushes, replaces
 * OneSignal's own display with a notification on a sound-less channel whose tap opens
 * LoginActivity. onNotificationReceived first caches the payload's "url" and "gps" values in the
 * "AMS" preferences. It then cancels the default display, plays the sound and posts the
 * notification. When the notification is tapped, captureLaunchIntent reads the same values back
 * out of the intent's extras and caches them again. The sound is chosen from a raw resource first,
 * then a URI, then the system default; the raw name may come from the sound field, extra data
 * keys, or a channel or template id match. Notification fields are read by reflection, so the
 * static helpers accept any object with the needed getters.
 */
package com.evdanor.auxiliummobilesolutions;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.onesignal.notifications.INotification;
import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

import java.lang.reflect.Method;

import app.ui.AppSoundPlayer;
import app.ui.NotificationChannels;

import org.json.JSONObject;

@Keep
public class OneSignalNotificationServiceExtension implements INotificationServiceExtension {
    /**
     * Channel used for every notification this class posts; its sound is cleared when it is
     * created, so only the media-stream playback is heard.
     */
    private static final String CHANNEL_ID = "onesignal_media";
    /**
     * Extras that showSilentNotification writes into the tap intent and captureLaunchIntent reads
     * back; this flag marks an intent as built here.
     */
    private static final String EXTRA_FROM_ONE_SIGNAL = "com.evdanor.auxiliummobilesolutions.EXTRA_FROM_ONE_SIGNAL";
    private static final String EXTRA_URL = "com.evdanor.auxiliummobilesolutions.EXTRA_URL";
    private static final String EXTRA_GPS = "com.evdanor.auxiliummobilesolutions.EXTRA_GPS";
    /**
     * Each channel/template pair maps to one sound name in inferSoundName: alarm, soft,
     * small_sms_tone and default. A match on either id of a pair is enough.
     */
    private static final String CHANNEL_ALARM = "18c6bf01-52d8-41b1-80df-76e3591e77bc";
    private static final String TEMPLATE_ALARM = "d5ad7c8c-3a45-4d22-9e7f-0eea4bc0eaff";
    private static final String CHANNEL_SOFT = "c63d5455-0558-463e-a166-4e210789009f";
    private static final String TEMPLATE_SOFT = "05fe8d21-35a8-4157-9575-4d5f9012815a";
    private static final String CHANNEL_QUIET = "fce70343-37cd-44a8-a184-74cec71c48c2";
    private static final String TEMPLATE_QUIET = "6905e330-b240-4e8d-ad11-4ae3374c69fc";
    private static final String CHANNEL_DEFAULT = "619fce36-6d17-4766-8b9d-18a6be4fc3db";
    private static final String TEMPLATE_DEFAULT = "d569566c-340a-4415-b926-249f092c5011";

    private static final String TAG = "OSMediaExtension";

    static {
        Log.d(TAG, "Class loaded");
    }

    /**
     * Only plays the sound; nothing is cached or posted. The notification is an Object, so any
     * type with getAdditionalData, getSound and getRawPayload getters works; missing getters yield
     * null or "" and lead to the default sound.
     */
    public static void handleForegroundNotification(Context context, Object notification) {
        if (context == null || notification == null) {
            return;
        }

        Log.d(TAG, "handleForegroundNotification entered");
        JSONObject additionalData = getAdditionalData(notification);
        playNotificationSoundOnMediaStream(context, notification, additionalData);
    }

    /**
     * Returns true and caches the extras only for intents built by showSilentNotification, and
     * context must be non-null once that flag is set. A missing gps extra reads as
     * Integer.MIN_VALUE and a missing url as null, and cachePendingPayload skips both, so earlier
     * cached values stay.
     */
    public static boolean captureLaunchIntent(Context context, Intent intent) {
        if (intent == null || !intent.getBooleanExtra(EXTRA_FROM_ONE_SIGNAL, false)) {
            return false;
        }

        String url = intent.getStringExtra(EXTRA_URL);
        int gps = intent.getIntExtra(EXTRA_GPS, Integer.MIN_VALUE);
        cachePendingPayload(context, url, gps);
        return true;
    }

    @Override
    public void onNotificationReceived(INotificationReceivedEvent event) {
        Context context = ApplicationClass.getInstance();
        if (context == null) {
            context = event.getContext();
        }
        // Returning before preventDefault leaves the display to OneSignal.
        if (context == null) {
            Log.w(TAG, "Application context unavailable; letting OneSignal handle notification normally.");
            return;
        }

        INotification notification = event.getNotification();
        if (notification == null) {
            Log.w(TAG, "Notification unavailable; letting OneSignal handle notification normally.");
            return;
        }

        JSONObject additionalData = getAdditionalData(notification);
        // Missing data becomes "" and Integer.MIN_VALUE, the values cachePendingPayload treats as
        // absent.
        String url = additionalData == null ? "" : additionalData.optString("url", "");
        int gps = additionalData == null ? Integer.MIN_VALUE : additionalData.optInt("gps", Integer.MIN_VALUE);

        Log.d(TAG, "onNotificationReceived entered");
        // Caching comes first, so the values are stored even when posting is later skipped for
        // lack of permission.
        cachePendingPayload(context, url, gps);
        // preventDefault stops OneSignal from posting its own notification, so from here this
        // method owns the display.
        event.preventDefault();
        // On Android 8+ the channel must exist before notify, or the notification is not shown.
        ensureSilentChannel(context);
        // The sound plays before the permission check in showSilentNotification, so it is heard
        // even when nothing is posted.
        playNotificationSoundOnMediaStream(context, notification, additionalData);
        showSilentNotification(context, notification, url, gps);
    }

    /**
     * Writes only the values that are present: a non-empty url is stored as "tmpUrl" together with
     * "refreshWebview" set to true, and gps is stored unless it is the Integer.MIN_VALUE marker.
     * apply writes asynchronously, and keys that are not written keep their earlier values.
     */
    private static void cachePendingPayload(Context context, String url, int gps) {
        SharedPreferences preferences = context.getSharedPreferences("AMS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (!TextUtils.isEmpty(url)) {
            editor.putString("tmpUrl", url);
            editor.putBoolean("refreshWebview", true);
        }
        if (gps != Integer.MIN_VALUE) {
            editor.putInt("pending_onesignal_gps", gps);
        }
        editor.apply();
    }

    /**
     * Creates the channel only once and leaves an existing channel untouched. On Android 8+ a
     * channel's sound can't be changed after it is created.
     */
    private static void ensureSilentChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        NotificationChannel existing = notificationManager.getNotificationChannel(CHANNEL_ID);
        if (existing != null) {
            return;
        }

        NotificationChannel channel = NotificationChannels.createChannel(
                CHANNEL_ID,
                "App Alerts",
                NotificationManager.IMPORTANCE_HIGH
        );
        // A null sound keeps the system silent, since playNotificationSoundOnMediaStream has
        // already played the sound.
        channel.setSound(null, null);
        notificationManager.createNotificationChannel(channel);
    }

    private static void showSilentNotification(Context context, INotification notification, String url, int gps) {
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP with
        // SINGLE_TOP hands the extras to a running LoginActivity instead of stacking another one.
        Intent intent = new Intent(context, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_FROM_ONE_SIGNAL, true)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_GPS, gps);

        // On Android 13+ without POST_NOTIFICATIONS nothing is posted; the caller has already
        // cached the payload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "POST_NOTIFICATIONS not granted; skipping manual OneSignal notification display.");
            return;
        }

        // Every notification uses request code 4001, so with FLAG_UPDATE_CURRENT each new one
        // replaces the extras behind the older ones' tap intent. FLAG_IMMUTABLE is added only from
        // Android 6, where it exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                4001,
                intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );

        String title = notification.getTitle();
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.app_name);
        }
        String body = notification.getBody();
        // Falls back to the launcher icon when the app info reports no icon (0).
        int smallIcon = context.getApplicationInfo().icon != 0
                ? context.getApplicationInfo().icon
                : R.mipmap.ic_launcher;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setOnlyAlertOnce(true)
                .setShowWhen(true);

        String oneSignalId = notification.getNotificationId();
        // Hashing the OneSignal id gives one system id per push, so the same push posted again
        // replaces its notification. Without an id, nanoTime masked to 31 bits gives a
        // non-negative id.
        int systemId = TextUtils.isEmpty(oneSignalId)
                ? (int) (System.nanoTime() & 0x7FFFFFFF)
                : oneSignalId.hashCode();
        NotificationManagerCompat.from(context).notify(systemId, builder.build());
    }

    /**
     * Returns null when the getter is missing, throws, or returns something other than a
     * JSONObject.
     */
    private static JSONObject getAdditionalData(Object notification) {
        Object value = invokeNoArg(notification, "getAdditionalData");
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    private static void playNotificationSoundOnMediaStream(
            Context context,
            Object notification,
            JSONObject additionalData
    ) {
        // Tries a raw resource, then a URI, then the default notification sound. Any Throwable is
        // logged and swallowed, so a playback failure never stops onNotificationReceived from
        // posting.
        try {
            int rawResId = resolveRawSoundResource(context, notification, additionalData);
            if (rawResId != 0) {
                Log.d(TAG, "Playing raw resource sound on media stream: " + rawResId);
                AppSoundPlayer.playRawResource(context, rawResId);
                return;
            }

            Uri soundUri = resolveSoundUri(notification, additionalData);
            if (soundUri != null) {
                Log.d(TAG, "Playing URI sound on media stream: " + soundUri);
                AppSoundPlayer.playUri(context, soundUri);
                return;
            }

            Uri fallbackSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (fallbackSound != null) {
                Log.d(TAG, "Playing fallback notification sound on media stream.");
                AppSoundPlayer.playUri(context, fallbackSound);
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "Failed to play OneSignal sound on media stream", throwable);
        }
    }

    /**
     * Tries three sources in turn and returns the first raw resource id found, or 0. Example:
     * getSound "alarm.wav" resolves as raw "alarm". With getSound "2", the number is rejected as a
     * name and no data key matches, so inferSoundName maps 2 to "soft" and "soft" is resolved.
     */
    private static int resolveRawSoundResource(Context context, Object notification, JSONObject additionalData) {
        String soundValue = getSoundValue(notification);
        int resId = resolveRawSoundName(context, soundValue);
        if (resId != 0) {
            return resId;
        }

        if (additionalData != null) {
            String[] keys = new String[]{"sound", "sound_name", "custom_sound"};
            for (String key : keys) {
                resId = resolveRawSoundName(context, additionalData.optString(key, ""));
                if (resId != 0) {
                    return resId;
                }
            }
        }

        String rawPayload = getRawPayload(notification);
        String channelId = extractChannelId(rawPayload);
        String templateId = extractTemplateId(rawPayload);
        String inferredSound = inferSoundName(channelId, templateId, soundValue);
        resId = resolveRawSoundName(context, inferredSound);
        if (resId != 0) {
            Log.d(TAG, "Inferred OneSignal sound from channel/template. channelId="
                    + channelId + " templateId=" + templateId + " sound=" + inferredSound);
        }
        return resId;
    }

    /**
     * Any non-string result, a Uri included, reads as "" here; resolveSoundUri handles the Uri
     * case.
     */
    private static String getSoundValue(Object notification) {
        Object value = invokeNoArg(notification, "getSound");
        return value instanceof String ? (String) value : "";
    }

    private static String getRawPayload(Object notification) {
        Object value = invokeNoArg(notification, "getRawPayload");
        return value instanceof String ? (String) value : "";
    }

    /**
     * An explicit sound value wins: a number goes through inferSoundNameFromNumericChoice, and any
     * other value except "default" is returned unchanged. Only an empty or "default" sound reaches
     * the id checks, which run in the order alarm, soft, quiet, default, and the first match wins.
     * Example: sound "default" with channel id "OS_" plus CHANNEL_SOFT normalizes to CHANNEL_SOFT
     * and yields "soft". No match gives "".
     */
    private static String inferSoundName(String channelId, String templateId, String soundValue) {
        if (!TextUtils.isEmpty(soundValue)) {
            int numericChoice = parseIntSafely(soundValue, Integer.MIN_VALUE);
            if (numericChoice != Integer.MIN_VALUE) {
                return inferSoundNameFromNumericChoice(numericChoice);
            }
            if (!TextUtils.equals(soundValue, "default")) {
                return soundValue;
            }
        }

        if (matchesSoundChoice(channelId, templateId, CHANNEL_ALARM, TEMPLATE_ALARM)) {
            return "alarm";
        }
        if (matchesSoundChoice(channelId, templateId, CHANNEL_SOFT, TEMPLATE_SOFT)) {
            return "soft";
        }
        if (matchesSoundChoice(channelId, templateId, CHANNEL_QUIET, TEMPLATE_QUIET)) {
            return "small_sms_tone";
        }
        if (matchesSoundChoice(channelId, templateId, CHANNEL_DEFAULT, TEMPLATE_DEFAULT)) {
            return "default";
        }

        return "";
    }

    /**
     * Integer.MIN_VALUE serves as the "not a number" marker, so the string "-2147483648" counts as
     * not numeric. Null input also gives the fallback.
     */
    private static int parseIntSafely(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Choices 1 to 3 name a sound. Any other number, including 0 and negatives, gives "default",
     * which resolveRawSoundName turns into 0.
     */
    private static String inferSoundNameFromNumericChoice(int choice) {
        switch (choice) {
            case 1:
                return "alarm";
            case 2:
                return "soft";
            case 3:
                return "small_sms_tone";
            default:
                return "default";
        }
    }

    /**
     * Only the channel id is normalized; the template id is compared as it is.
     */
    private static boolean matchesSoundChoice(
            String channelId,
            String templateId,
            String expectedChannelId,
            String expectedTemplateId
    ) {
        return TextUtils.equals(normalizeChannelId(channelId), expectedChannelId)
                || TextUtils.equals(templateId, expectedTemplateId);
    }

    /**
     * Reads "android_channel_id" first, then "chnl", which may be a nested object or a JSON
     * string, and takes its "id". A parse error or a missing field gives "".
     */
    private static String extractChannelId(String rawPayload) {
        if (TextUtils.isEmpty(rawPayload)) {
            return "";
        }

        try {
            JSONObject payload = new JSONObject(rawPayload);
            String directChannelId = normalizeChannelId(payload.optString("android_channel_id", ""));
            if (!TextUtils.isEmpty(directChannelId)) {
                return directChannelId;
            }

            Object chnl = payload.opt("chnl");
            if (chnl instanceof JSONObject) {
                JSONObject channel = (JSONObject) chnl;
                return normalizeChannelId(channel.optString("id", ""));
            }
            if (chnl instanceof String && !TextUtils.isEmpty((String) chnl)) {
                JSONObject channel = new JSONObject((String) chnl);
                return normalizeChannelId(channel.optString("id", ""));
            }
        } catch (Throwable ignored) {
        }

        return "";
    }

    /**
     * Reads "template_id" first, then the "ti" field of "custom", which is parsed as a JSON
     * string; a parse error gives "".
     */
    private static String extractTemplateId(String rawPayload) {
        if (TextUtils.isEmpty(rawPayload)) {
            return "";
        }

        try {
            JSONObject payload = new JSONObject(rawPayload);
            String templateId = payload.optString("template_id", "");
            if (!TextUtils.isEmpty(templateId)) {
                return templateId;
            }

            String custom = payload.optString("custom", "");
            if (!TextUtils.isEmpty(custom)) {
                JSONObject customObject = new JSONObject(custom);
                return customObject.optString("ti", "");
            }
        } catch (Throwable ignored) {
        }

        return "";
    }

    /**
     * Example: "OS_abc" becomes "abc"; other ids pass unchanged, and null or empty becomes "".
     */
    private static String normalizeChannelId(String channelId) {
        if (TextUtils.isEmpty(channelId)) {
            return "";
        }
        return channelId.startsWith("OS_") ? channelId.substring(3) : channelId;
    }

    /**
     * A Uri from getSound is used as is and a URI-like string is parsed; after that the
     * "sound_uri" data key is tried, and otherwise the default notification sound URI is returned.
     */
    private static Uri resolveSoundUri(Object notification, JSONObject additionalData) {
        Object value = invokeNoArg(notification, "getSound");
        if (value instanceof Uri) {
            return (Uri) value;
        }
        if (value instanceof String && looksLikeUri((String) value)) {
            return Uri.parse((String) value);
        }

        if (additionalData != null) {
            String customSound = additionalData.optString("sound_uri", "");
            if (looksLikeUri(customSound)) {
                return Uri.parse(customSound);
            }
        }

        String rawPayload = getRawPayload(notification);
        String channelId = extractChannelId(rawPayload);
        String templateId = extractTemplateId(rawPayload);
        String soundValue = getSoundValue(notification);
        String inferredSound = inferSoundName(channelId, templateId, soundValue);
        if (TextUtils.equals(inferredSound, "default")) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    /**
     * Case-insensitive; any value containing "://" counts as a URI, whatever its scheme.
     */
    private static boolean looksLikeUri(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        String lower = value.toLowerCase();
        return lower.startsWith("content://")
                || lower.startsWith("file://")
                || lower.startsWith("android.resource://")
                || lower.contains("://");
    }

    /**
     * Returns 0 for empty values, URIs, default names and numbers, leaving those to the URI path.
     * Example: " my-tone.mp3 " trims to "my-tone.mp3", loses its last extension to become
     * "my-tone", and then becomes "my_tone". A leading dot, as in ".wav", is kept because dotIndex
     * must be above 0. getIdentifier returns 0 when no raw resource has that name.
     */
    private static int resolveRawSoundName(Context context, String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }

        if (looksLikeUri(value)) {
            return 0;
        }

        String normalized = value.trim();
        int dotIndex = normalized.lastIndexOf('.');
        if (dotIndex > 0) {
            normalized = normalized.substring(0, dotIndex);
        }
        normalized = normalized.replace('-', '_');

        if (TextUtils.equals(normalized, "default") || TextUtils.equals(normalized, "default_notifications")) {
            return 0;
        }

        // A number is a sound choice for inferSoundName, not a name: getIdentifier would take it
        // as a resource id.
        if (parseIntSafely(normalized, Integer.MIN_VALUE) != Integer.MIN_VALUE) {
            return 0;
        }

        return context.getResources().getIdentifier(normalized, "raw", context.getPackageName());
    }

    /**
     * getMethod finds only public methods, inherited ones included. A null target, a missing
     * method or an exception thrown inside the method all give null.
     */
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
