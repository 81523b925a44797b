/*
 * Checks the realtime bus in both directions. Each API add, edit and delete comes back to the
 * listener with the stored item. An output written on the bus reaches the listener and is then
 * removed from the bus. setUp logs in and waits for the stored event timestamp, so the bus is
 * listening before any change is made. change asserts that the API accepted the call, and heard
 * waits for the named event and returns the object the recorder kept for it.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RealtimeTest extends CloudTest {
    /**
     * The realtime bus client saves the time of the newest event it has read just before it
     * starts listening for new ones.
     */
    @Before
    public void setUp() throws Exception {
        login("Main", new JSONObject());
        Host.await(() -> ProximiioStorage.getDatabaseEventTimestamp(host.app) != null);
    }

    /**
     * T is inferred from the assignment, so asking for the wrong type fails there with a
     * ClassCastException.
     */
    private <T> T change(boolean accepted, String expected) {
        assertTrue(accepted);
        return heard(expected);
    }

    /**
     * Waits until the listener hears of the change, and returns what it heard.
     */
    private <T> T heard(String expected) {
        Host.awaitAdvancing(() -> recorder.has(expected));
        // The key is the text before the first space, e.g. "addedPlace Hall" gives "addedPlace".
        // The expected string must contain a space, or substring fails on index -1.
        return recorder.last(expected.substring(0, expected.indexOf(' ')));
    }

    /**
     * On a Turkish device, where "I" and "i" are not each other's case.
     */
    @Test
    @Config(qualifiers = "tr")
    public void changesComeBackThroughTheBus() {
        ProximiioAPI api = host.api;
        // The tag is sent as " north " and comes back trimmed.
        ProximiioPlace place = change(api.addPlace("Hall", 60.17, 24.94, "Street 1", null, new String[]{" north "}), "addedPlace Hall");
        assertEquals("north", place.getTags()[0]);
        ProximiioFloor floor = change(api.addFloor("First", null, null, place, 1), "addedFloor First");
        assertEquals(place, floor.getPlace());
        ProximiioDepartment department = change(api.addDepartment("Toys", floor, null, null, true, null, null, null, null), "addedDepartment Toys");
        ProximiioInput input = change(api.addInput("Beacon", department, ProximiioInput.InputType.IBEACON, 60.1701, 24.9401, new ProximiioBLEDeviceFilter("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 2), 2.5), "addedInput Beacon");
        // A lower-case UUID is returned upper-case, and the test expects this even under the
        // Turkish locale.
        assertEquals("F7826DA6-4FA2-4E98-8024-BC5B71E0893E", input.getDeviceFilter().getUUID());
        ProximiioGeofence circle = change(api.addGeofence("Circle", department, 60.1702, 24.9402, 15, null, new JSONObject()), "addedGeofence Circle");
        assertEquals(15, circle.getRadius(), 0);
        double[][] square = {{60.17, 24.94}, {60.17, 24.941}, {60.171, 24.941}, {60.171, 24.94}};
        ProximiioGeofence polygon = change(api.addGeofence("Polygon", department, square, null, null), "addedGeofence Polygon");
        assertEquals(4, polygon.getPolygon().length);
        ProximiioApplication application = change(api.addApplication("Second", true, true, false, null, null, false, ProximiioApplication.NativeAccuracy.WIFI_BALANCED_POWER, null, null, null, null, null, null, null), "addedApplication Second");

        change(api.editPlace("Hall 2", 60.17, 24.94, null, null, null, place.getID()), "updatedPlace Hall 2");
        change(api.editFloor("First 2", null, null, place, 1, floor.getID()), "updatedFloor First 2");
        change(api.editDepartment("Toys 2", floor, null, null, null, null, null, null, null, department.getID()), "updatedDepartment Toys 2");
        change(api.editInput("Beacon 2", department, ProximiioInput.InputType.IBEACON, 60.1701, 24.9401, new ProximiioBLEDeviceFilter("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 3), null, input.getID()), "updatedInput Beacon 2");
        // The minor was 2 when created and is 3 after the edit.
        assertEquals(3, ((ProximiioInput) recorder.last("updatedInput")).getDeviceFilter().getMinor());
        change(api.editGeofence("Circle 2", department, 60.1702, 24.9402, 25, null, null, circle.getID()), "updatedGeofence Circle 2");
        change(api.editGeofence("Polygon 2", department, square, null, null, polygon.getID()), "updatedGeofence Polygon 2");
        change(api.editApplication("Second 2", true, true, false, null, null, false, ProximiioApplication.NativeAccuracy.WIFI_BALANCED_POWER, null, null, null, null, null, null, null, application.getID()), "updatedApplication Second 2");

        // Items are deleted from the most dependent up to the application, each time waiting for
        // its removal. The removal events carry the edited names.
        api.deleteGeofence(circle.getID());
        heard("removedGeofence Circle 2");
        api.deleteGeofence(polygon.getID());
        heard("removedGeofence Polygon 2");
        api.deleteInput(input.getID());
        heard("removedInput Beacon 2");
        api.deleteDepartment(department.getID());
        heard("removedDepartment Toys 2");
        api.deleteFloor(floor.getID());
        heard("removedFloor First 2");
        api.deletePlace(place.getID());
        heard("removedPlace Hall 2");
        api.deleteApplication(application.getID());
        heard("removedApplication Second 2");
    }

    @Test
    public void outputsReachTheListenerAndLeaveTheBus() throws Exception {
        // Outputs are addressed to this visitor's id on the bus.
        String path = "output/" + host.api.getVisitorID() + "/greeting";
        account.bus("PUT", path, new JSONObject().put("message", "Welcome"));
        // The raw string must equal the compact JSON text exactly.
        Host.awaitAdvancing(() -> recorder.has("outputRaw {\"message\":\"Welcome\"}"));
        assertEquals("Welcome", ((JSONObject) recorder.last("outputJSON")).getString("message"));
        // Waits until the bus returns JSON null at the path, meaning the output has been consumed
        // and removed.
        Host.await(() -> {
            try {
                return account.bus("GET", path, null) == JSONObject.NULL;
            } catch (Exception e) {
                // The lambda cannot throw a checked exception, so a failed bus call is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
    }
}
