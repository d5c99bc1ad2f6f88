package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

/** Stand-in for Play services' LocationResult (see LocationServices): the fixes of one delivery. */
public class LocationResult {
    private final List<Location> locations;

    public LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(Location location) {
        return new LocationResult(Collections.singletonList(location));
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }
}
