/*
 * Checks the argument rules of ProximiioAPI, where calls with missing or invalid input return
 * false at once and valid ones return true. setUp builds a place, floor and department by hand and
 * links them with setParent, so calls that take a parent have a complete chain without a cloud
 * account. The last test checks that calls made before the service binds are replayed in the order
 * they were made.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRulesTest {
    private final Host host = new Host();
    private ProximiioAPI api;
    private ProximiioPlace place;
    private ProximiioFloor floor;
    private ProximiioDepartment department;

    @Before
    public void setUp() throws Exception {
        Host.resetStorage();
        api = host.begin(null, null);
        place = new ProximiioPlace("Mall", 60, 25, "p", null, null, new String[0]);
        floor = new ProximiioFloor("Ground", null, null, "p", "f", null, 0, false);
        department = new ProximiioDepartment("Shoes", "d", "f", new String[0], null, null, null, null, null, null);
        // The floor needs the place, and the department the floor, as parents before the add calls
        // that take them.
        floor.setParent(place);
        department.setParent(floor);
    }

    @Test
    public void namesIdsAndParentsAreRequired() {
        // Untrimmed and empty tags do not make the call fail.
        assertTrue(api.addPlace("Mall", 60, 25, null, null, new String[]{" a ", ""}));
        // A name of only whitespace counts as missing.
        assertFalse(api.addPlace(" ", 60, 25, null, null, null));
        // The last argument is the id; a blank id is refused, while "p" is accepted.
        assertFalse(api.editPlace("Mall", 60, 25, null, null, null, " "));
        assertTrue(api.editPlace("Mall", 60, 25, null, null, null, "p"));
        // A floor without its place is refused, as is a department without its floor below.
        assertFalse(api.addFloor("Ground", null, null, null, 0));
        assertFalse(api.addDepartment("Shoes", null, null, null, null, null, null, null, null));
        assertFalse(api.addApplication("", true, true, false, null, null, false, ProximiioApplication.NativeAccuracy.GPS_HIGH_POWER, null, null, null, null, null, null, null));
        assertFalse(api.editApplication("App", true, true, false, null, null, false, ProximiioApplication.NativeAccuracy.GPS_HIGH_POWER, null, null, null, null, null, null, null, null));
        // After destroy the same valid call returns false.
        api.destroy();
        assertFalse(api.addPlace("Mall", 60, 25, null, null, null));
    }

    @Test
    public void geofencesNeedAPositiveRadiusOrAtLeastThreePointPairs() {
        // The radius must be above zero and not NaN; 0.1 already passes.
        assertFalse(api.addGeofence("Zone", department, 60, 25, 0, null, null));
        assertFalse(api.addGeofence("Zone", department, 60, 25, -5, null, null));
        assertFalse(api.addGeofence("Zone", department, 60, 25, Double.NaN, null, null));
        assertTrue(api.addGeofence("Zone", department, 60, 25, 0.1, null, null));
        // A polygon needs at least three points, each exactly a latitude and longitude pair: null,
        // two points, or a point with three values are all refused.
        assertFalse(api.addGeofence("Zone", department, null, null, null));
        assertFalse(api.addGeofence("Zone", department, new double[][]{{60, 25}, {60, 26}}, null, null));
        assertFalse(api.addGeofence("Zone", department, new double[][]{{60, 25}, {60, 26}, {61, 25, 1}}, null, null));
        assertTrue(api.addGeofence("Zone", department, new double[][]{{60, 25}, {60, 26}, {61, 25}}, null, null));
    }

    @Test
    public void inputsNeedTheFilterOfTheirType() {
        // The three filter constructors take a UUID with major and minor, a namespace with
        // instance, or a MAC address with a tx power.
        ProximiioBLEDeviceFilter iBeacon = new ProximiioBLEDeviceFilter("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 2);
        ProximiioBLEDeviceFilter eddystone = new ProximiioBLEDeviceFilter("edd1ebeac04e5defa017", "0123456789ab");
        ProximiioBLEDeviceFilter generic = new ProximiioBLEDeviceFilter("00:11:22:33:44:55", -59);
        // A custom input takes no filter, so passing one is refused.
        assertTrue(api.addInput("Kiosk", department, ProximiioInput.InputType.CUSTOM, 60, 25, null, null));
        assertFalse(api.addInput("Kiosk", department, ProximiioInput.InputType.CUSTOM, 60, 25, iBeacon, null));
        assertTrue(api.addInput("Beacon", department, ProximiioInput.InputType.IBEACON, 60, 25, iBeacon, null));
        // A blank UUID makes an iBeacon filter invalid.
        assertFalse(api.addInput("Beacon", department, ProximiioInput.InputType.IBEACON, 60, 25, new ProximiioBLEDeviceFilter(" ", 1, 2), null));
        assertFalse(api.addInput("Beacon", department, ProximiioInput.InputType.IBEACON, 60, 25, eddystone, null));
        assertTrue(api.addInput("Eddystone", department, ProximiioInput.InputType.EDDYSTONE, 60, 25, eddystone, null));
        assertFalse(api.addInput("Eddystone", department, ProximiioInput.InputType.EDDYSTONE, 60, 25, null, null));
        // A generic BLE input is accepted without a department but needs a MAC filter.
        assertTrue(api.addInput("Tag", null, ProximiioInput.InputType.GENERIC_BLE, 60, 25, generic, null));
        assertFalse(api.addInput("Tag", null, ProximiioInput.InputType.GENERIC_BLE, 60, 25, iBeacon, null));
    }

    @Test
    public void callsMadeBeforeTheServiceBindsAreReplayedInOrder() throws Exception {
        Cloud.Account account = new Cloud.Account();
        String first = account.create("applications", Cloud.application("First")).getString("id");
        String second = account.create("applications", Cloud.application("Second")).getString("id");
        Recorder recorder = new Recorder();
        api.setListener(recorder);
        // Both calls are queued before binding; the replay runs them in order, so the second
        // application is the one that ends up activated.
        api.setApplication(first);
        api.setApplication(second);
        api.setLogin(account.email, account.password);
        Host.await(() -> recorder.has("itemsLoaded"));
        assertEquals("Second", ((ProximiioApplication) recorder.last("activatedApplication")).getName());
    }
}
