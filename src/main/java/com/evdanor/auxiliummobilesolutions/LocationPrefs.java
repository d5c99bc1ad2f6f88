package com.evdanor.auxiliummobilesolutions;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.util.Date;

/**
 * Location tracking state and texts for LocationUpdatesService: whether updates are requested
 * (kept in the default preferences) and the words of its notification.
 */
public final class LocationPrefs {
    static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting_location_updates";

    private LocationPrefs() {
    }

    /** True while the service is asked to track. */
    public static boolean isRequestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    public static void setRequestingLocationUpdates(Context context, boolean requesting) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requesting).apply();
    }

    /** "(latitude, longitude)", or "Unknown location" before the first fix. */
    public static String describeLocation(Location location) {
        return location == null ? "Unknown location"
                : "(" + location.getLatitude() + ", " + location.getLongitude() + ")";
    }

    /** The notification title: when the location was last updated. */
    public static String locationUpdatedMessage(Context context) {
        return context.getString(R.string.location_updated, DateFormat.getDateTimeInstance().format(new Date()));
    }
}
