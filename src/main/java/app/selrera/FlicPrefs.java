package app.selrera;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * The Flic settings: the sound chosen for each press type (null until one is chosen) and whether
 * a press is posted with the phone's location.
 */
public abstract class FlicPrefs {

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("AMS_FLIC", Context.MODE_PRIVATE);
    }

    private static Uri getUri(Context ctx, String key) {
        String s = prefs(ctx).getString(key, null);
        return (s == null) ? null : Uri.parse(s);
    }

    private static void setUri(Context ctx, String key, Uri uri) {
        prefs(ctx).edit().putString(key, (uri == null) ? null : uri.toString()).apply();
    }

    public static Uri getSingleSoundUri(Context ctx) {
        return getUri(ctx, "sound_single");
    }

    public static void setSingleSoundUri(Context ctx, Uri uri) {
        setUri(ctx, "sound_single", uri);
    }

    public static Uri getDoubleSoundUri(Context ctx) {
        return getUri(ctx, "sound_double");
    }

    public static void setDoubleSoundUri(Context ctx, Uri uri) {
        setUri(ctx, "sound_double", uri);
    }

    public static Uri getHoldSoundUri(Context ctx) {
        return getUri(ctx, "sound_hold");
    }

    public static void setHoldSoundUri(Context ctx, Uri uri) {
        setUri(ctx, "sound_hold", uri);
    }

    public static boolean isGpsEnabled(Context ctx) {
        return prefs(ctx).getBoolean("gps_enabled", false);
    }

    public static void setGpsEnabled(Context ctx, boolean enabled) {
        prefs(ctx).edit().putBoolean("gps_enabled", enabled).apply();
    }
}
