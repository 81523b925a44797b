/*
 * Stand-in for Play services' com.google.android.gms.location.LocationSettingsStates (Play
 * services is a host app on the device, which these machines lack). The settings activity that a
 * resolution opens returns the states as the boolean extras EXTRA_LOCATION_USABLE and
 * EXTRA_BLE_USABLE of its result.
 */
package com.google.android.gms.location;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;

public final class LocationSettingsStates {
    public static final String EXTRA_LOCATION_USABLE = "com.google.android.gms.location.extra.LOCATION_USABLE";
    private static final String EXTRA_BLE_USABLE = "com.google.android.gms.location.extra.BLE_USABLE";

    private final boolean locationUsable;
    private final boolean bleUsable;

    private LocationSettingsStates(boolean locationUsable, boolean bleUsable) {
        this.locationUsable = locationUsable;
        this.bleUsable = bleUsable;
    }

    public static LocationSettingsStates fromIntent(Intent intent) {
        return new LocationSettingsStates(intent.getBooleanExtra(EXTRA_LOCATION_USABLE, false), intent.getBooleanExtra(EXTRA_BLE_USABLE, false));
    }

    public boolean isLocationUsable() {
        return locationUsable;
    }

    public boolean isBleUsable() {
        return bleUsable;
    }

    static boolean locationUsable(LocationManager locationManager) {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    static boolean bleUsable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
