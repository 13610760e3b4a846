package com.google.android.gms.location;

import android.location.Location;

import java.util.Collections;
import java.util.List;

/** Stand-in for Google Play services' LocationResult. */
public class LocationResult {
    private final List<Location> locations;

    LocationResult(Location location) {
        locations = Collections.singletonList(location);
    }

    public List<Location> getLocations() {
        return locations;
    }
}
