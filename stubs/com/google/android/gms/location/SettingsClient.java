/*
 * Stand-in for Play services' com.google.android.gms.location.SettingsClient (Play services is a
 * host app on the device, which these machines lack). The check passes when the request needs no
 * location or a GPS or network provider is enabled, and, when BLE is asked for, Bluetooth is on.
 * Otherwise it fails with a ResolvableApiException that opens the matching system settings.
 */
package com.google.android.gms.location;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Void> checkLocationSettings(LocationSettingsRequest request) {
        if (request.needLocation && !LocationSettingsStates.locationUsable(locationManager)) {
            return Task.forException(new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        }
        if (request.needBle && !LocationSettingsStates.bleUsable()) {
            return Task.forException(new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)));
        }
        return Task.forResult(null);
    }
}
