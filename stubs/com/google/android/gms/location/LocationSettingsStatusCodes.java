/*
 * Stand-in for Play services' com.google.android.gms.location.LocationSettingsStatusCodes (Play
 * services is a host app on the device, which these machines lack).
 */
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int INTERNAL_ERROR = 8;
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
