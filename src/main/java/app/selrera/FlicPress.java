package app.selrera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import flicsdk.FlicButton;

/**
 * Handles the presses of a connected button: each plays its press type's sound (FlicNotifier) and
 * is posted by PressRecorder, with the phone's last known location when GPS for Flic is on.
 */
public abstract class FlicPress {

    public enum PressType { SINGLE, DOUBLE, HOLD }

    private static volatile Context appContext;

    private static final FlicButton.Listener LISTENER = (button, isSingleClick, isDoubleClick, isHold) ->
            onPress(appContext, button, isHold ? PressType.HOLD : isDoubleClick ? PressType.DOUBLE : PressType.SINGLE);

    /** Safe to call again for the same button: it is listened to once. */
    public static void attachListener(Context ctx, FlicButton button) {
        appContext = ctx.getApplicationContext();
        button.removeListener(LISTENER);
        button.addListener(LISTENER);
    }

    static void onPress(Context ctx, FlicButton button, PressType type) {
        Log.d("FlicPress", type + " press on " + button.getAddress());
        FlicNotifier.notifyPress(ctx, button, type);
        PressRecorder.send(ctx, button, type, FlicPrefs.isGpsEnabled(ctx) ? lastLocation(ctx) : null);
    }

    /** [lat, lng] of the newest last known fix of the GPS or network provider, or null. */
    private static Double[] lastLocation(Context ctx) {
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        Location best = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        return (best == null) ? null : new Double[]{best.getLatitude(), best.getLongitude()};
    }
}
