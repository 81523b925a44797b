/*
 * Stand-in for Play services' com.google.android.gms.location.LocationServices (Play services is
 * a host app on the device, which these machines lack). Its clients hand on to the platform's
 * LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
