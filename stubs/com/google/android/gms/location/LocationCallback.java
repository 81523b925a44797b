/*
 * Stand-in for Play services' com.google.android.gms.location.LocationCallback (Play services is a
 * host app on the device, which these machines lack).
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
