package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Google Play services' fused location provider (it needs the Google Play services
 * app, not here): hands on to Android's LocationManager.
 */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
