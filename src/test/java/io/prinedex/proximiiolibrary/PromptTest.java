/*
 * Checks the prompts the SDK raises through the app's activity: the location permission request,
 * location settings when providers are off, enabling Bluetooth, and a toast when there is no
 * network. Prompts only show up after the activity is handed over with setActivity. Each test then
 * reads the request or started activity from the activity's Robolectric shadow. It returns the
 * user's answer through onRequestPermissionsResult or onActivityResult, and finally checks whether
 * location updates were requested.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.location.LocationSettingsStates;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PromptTest extends CloudTest {
    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh activity with no
     * earlier requests.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void theActivityIsAskedForLocationPermissionAndPositioningFollowsTheGrant() throws Exception {
        login("Prompts", new JSONObject().put("gpsgeofences", true));
        host.api.setActivity(activity);
        Host.idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ProximiioAPI.PERMISSION_REQUEST, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // The shadow app is granted the permission too, so the real permission state agrees with
        // the result passed in next.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        host.api.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle();
        // A fix reaching the listener shows that positioning started after the grant.
        shadowOf(PositioningTest.locationManager()).simulateLocation(PositioningTest.fix(LocationManager.GPS_PROVIDER, 60.17, 24.94, 10));
        Host.idle();
        assertEquals(60.17, ((double[]) recorder.last("position"))[0], 1e-9);
    }

    @Test
    public void locationSettingsAreOpenedWhenLocationIsOffAndTheirResultIsHandled() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = PositioningTest.locationManager();
        // With both the GPS and network providers off, location is unusable and the settings
        // screen is expected.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        login("Prompts", new JSONObject().put("gpsgeofences", true));
        assertActivityStartedForResult(ProximiioAPI.LOCATION_REQUEST, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // While the settings request is open, no location updates are registered.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

        // The result code is CANCELED, but the data says location is usable, and that alone is
        // enough for positioning to start.
        Intent states = new Intent().putExtra(LocationSettingsStates.EXTRA_LOCATION_USABLE, true);
        host.api.onActivityResult(ProximiioAPI.LOCATION_REQUEST, Activity.RESULT_CANCELED, states);
        Host.idle();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationSettingsAreAskedForAfterALateGrantAndAcceptingThemStartsPositioning() throws Exception {
        LocationManager locationManager = PositioningTest.locationManager();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        login("Prompts", new JSONObject().put("gpsgeofences", true));
        // Location goes on and off again while the permission is still asked for.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Host.idle();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.idle();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is reported with no activity set yet, and the settings prompt then waits until
        // one is given.
        host.api.onRequestPermissionsResult(ProximiioAPI.PERMISSION_REQUEST, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertActivityStartedForResult(ProximiioAPI.LOCATION_REQUEST, Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        // RESULT_OK comes with no data intent at all.
        host.api.onActivityResult(ProximiioAPI.LOCATION_REQUEST, Activity.RESULT_OK, null);
        Host.idle();
        assertFalse(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void bluetoothIsAskedForWhenItIsOff() throws Exception {
        // Bluetooth off combined with the iBeacon source should trigger the enable request.
        Host.bluetooth(false);
        login("Prompts", new JSONObject().put("ibeacons", true));
        assertActivityStartedForResult(ProximiioAPI.BLUETOOTH_REQUEST, BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }

    /**
     * The app hands its activity to the SDK, which starts the system's activity for a result.
     */
    private void assertActivityStartedForResult(int requestCode, String action) {
        host.api.setActivity(activity);
        Host.idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(action, started.intent.getAction());
    }

    @Test
    public void aToastAsksForTheNetworkWhenThereIsNone() {
        // Going offline before start means no login is attempted. The toast appears only once an
        // activity is set.
        host.online = false;
        host.start(null, recorder);
        host.api.setActivity(activity);
        Host.idle();
        assertEquals("Connect to internet please!", ShadowToast.getTextOfLatestToast());
    }
}
