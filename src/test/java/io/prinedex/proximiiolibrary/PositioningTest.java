/*
 * Checks how location sources become positions: native GPS fixes, IndoorAtlas fixes whose floor
 * plan picks the floor, and accelerometer and step counter readings that report motion and add
 * distance. setUp builds a venue for every test. The static helpers make fixes and fake sensors on
 * Robolectric shadows, and PromptTest reuses them too. Positions reach the server only after the
 * main looper is advanced by several minutes, so tests idle for 300 s before counting posted
 * records.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.indooratlas.android.sdk.IALocationManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class PositioningTest extends CloudTest {
    /**
     * Index 0 is the place, 1 is its ground floor and 3 is the input used for custom positions.
     */
    private JSONObject[] venue;

    @Before
    public void setUp() throws Exception {
        venue = DataTest.venue(account);
    }

    /**
     * Links a new floor of the venue's place to an IndoorAtlas floor plan id, so a fix carrying
     * that id can select it.
     */
    private JSONObject floor(String name, int level, String floorPlan) throws Exception {
        return account.create("floors", new JSONObject().put("name", name).put("level", level).put("place_id", venue[0].getString("id")).put("indooratlas_floorplan_id", floorPlan));
    }

    static Location fix(String provider, double lat, double lon, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        return location;
    }

    static LocationManager locationManager() {
        return (LocationManager) Host.context().getSystemService(Context.LOCATION_SERVICE);
    }

    static SensorManager sensors() {
        return (SensorManager) Host.context().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * The device gets a sensor of this type, and an accelerometer feature.
     */
    static Sensor sensor(int type) {
        // The feature flag is set again on every call, which does no harm when two sensors are
        // added.
        shadowOf(Host.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors()).addSensor(sensor);
        return sensor;
    }

    @Test
    public void nativeFixesArePositionsOnTheNearestPlacesZeroFloorAndArePosted() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // These application settings switch on native GPS positioning for this test.
        login("Positioning", new JSONObject().put("gpsgeofences", true));

        shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 60.1705, 24.9405, 8));
        Host.idle();
        assertTrue(recorder.has("changedFloor Ground"));
        // The recorded position value is {lat, lon, accuracy}, so index 0 is the latitude.
        assertEquals(60.1705, ((double[]) recorder.last("position"))[0], 1e-9);

        // Five minutes are idled so that the pending position is posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        Host.await(() -> Cloud.server.records(account.email, "positions").size() == 1);
        JSONObject position = Cloud.server.records(account.email, "positions").get(0);
        assertEquals("native", position.getString("type"));
        // The position is stored on venue[1], the floor the listener already heard of as Ground.
        assertEquals(venue[1].getString("id"), position.getString("floor_id"));

        // A changed accuracy restarts the updates with the new request.
        Host.await(() -> ProximiioStorage.getDatabaseEventTimestamp(host.app) != null);
        // The edit must target the active application by its id.
        ProximiioApplication application = recorder.last("activatedApplication");
        host.api.editApplication("Positioning", false, false, false, null, null, true, ProximiioApplication.NativeAccuracy.WIFI_BALANCED_POWER, null, null, null, null, null, null, null, application.getID());
        Host.awaitAdvancing(() -> recorder.has("updatedApplication Positioning"));
        Host.idle();
        // This fix is sent after the restart, so reaching the listener proves the updates were
        // requested again.
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 60.1709, 24.9409, 8));
        Host.idle();
        assertEquals(60.1709, ((double[]) recorder.last("position"))[0], 1e-9);
    }

    @Test
    public void indoorAtlasFixesArePositionsAndItsFloorPlanRegionsChangeTheFloor() throws Exception {
        floor("First", 1, "plan-first");
        floor("Second", 2, "plan-second");
        login("Positioning", new JSONObject().put("indooratlas", true).put("indooratlasapikey", "key").put("indooratlasapikeysecret", "secret"));

        // The provider is IndoorAtlas's own, so the fix is read as an IndoorAtlas position and not
        // a native one.
        Location fix = fix(IALocationManager.PROVIDER, 60.1702, 24.9402, 2);
        Bundle extras = new Bundle();
        // "plan-second" is the plan id given to the floor named Second above.
        extras.putString(IALocationManager.EXTRA_FLOOR_PLAN, "plan-second");
        fix.setExtras(extras);
        shadowOf(locationManager()).simulateLocation(fix);
        Host.idle();
        // The floor change is second to last, so it is reported just before the position from the
        // same fix.
        assertEquals("changedFloor Second", recorder.events.get(recorder.events.size() - 2));
        assertEquals(60.1702, ((double[]) recorder.last("position"))[0], 1e-9);
    }

    @Test
    public void motionIsReportedAndStepsAddDistanceToTheNextPosition() throws Exception {
        // Bluetooth has to be on because the iBeacon source is enabled below.
        Host.bluetooth(true);
        Sensor accelerometer = sensor(Sensor.TYPE_ACCELEROMETER);
        Sensor stepCounter = sensor(Sensor.TYPE_STEP_COUNTER);
        SensorManager sensors = sensors();
        login("Positioning", new JSONObject().put("ibeacons", true).put("accelerometer", 2));

        // Three seconds with no accelerometer readings produce a still report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(recorder.has("deviceStill"));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 0}).build());
        // A jump from 0 to 9 on one axis between two readings is enough to report movement.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 9, 0}).build());
        assertEquals("deviceMoving", recorder.events.get(recorder.events.size() - 1));

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[]{100}).setTimestamp(0).build());
        // Counts go from 100 to 110, which is ten steps over about 5 s.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[]{110}).setTimestamp(System.nanoTime() + 5_000_000_000L).build());
        host.api.customInputPosition(venue[3].getString("id"), 60.1701, 24.9401, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        Host.await(() -> Cloud.server.records(account.email, "positions").size() == 1);
        JSONObject distance = Cloud.server.records(account.email, "positions").get(0).getJSONObject("distance");
        // Ten steps give a distance of 7.8, so each step adds 0.78.
        assertEquals(7.8, distance.getDouble("distance"), 1e-5);
        // The second step time comes from the live clock, so the span is checked to within 500 ms.
        assertEquals(5000, distance.getLong("till") - distance.getLong("from"), 500);

        // After that long still, moving restarts the step times once; a short stop later does not,
        // so the next stretch starts where the last one ended.
        long steps = System.nanoTime();
        // Each stretch moves the device, adds ten steps 5 s after the previous step time and
        // reports a position. The latitude alternates 60.1702, 60.1701, so every stretch is a new
        // position.
        for (int stretch = 1; stretch <= 2; stretch++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 9, 0}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[]{110 + 10 * stretch}).setTimestamp(steps + stretch * 5_000_000_000L).build());
            host.api.customInputPosition(venue[3].getString("id"), 60.1701 + 0.0001 * (stretch % 2), 24.9401, 3);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
        // One position from before plus one per stretch gives three.
        Host.await(() -> Cloud.server.records(account.email, "positions").size() == 3);
        distance = Cloud.server.records(account.email, "positions").get(2).getJSONObject("distance");
        // Both stretch times derive from the same base, (steps + 10e9) − (steps + 5e9) = 5e9 ns,
        // so the span is exactly 5000 ms.
        assertEquals(5000, distance.getLong("till") - distance.getLong("from"));
    }
}
