package com.google.android.gms.location;

import android.location.Location;

/** Stand-in for Play services' LocationResult (see LocationServices): the fix of one delivery. */
public class LocationResult {
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
