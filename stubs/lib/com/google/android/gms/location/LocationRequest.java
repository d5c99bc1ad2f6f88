package com.google.android.gms.location;

/** Stand-in for Play services' LocationRequest (see LocationServices): how often fixes are wanted. */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long fastestInterval = 600000L;

    /** The fixes come at the fastest interval (see FusedLocationProviderClient). */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** The GPS provider is always used (see FusedLocationProviderClient). */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
