/*
 * Stand-in for Play services' com.google.android.gms.location.LocationResult (Play services is a
 * host app on the device, which these machines lack).
 */
package com.google.android.gms.location;

import android.location.Location;

public final class LocationResult {
    private final Location location;

    LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
