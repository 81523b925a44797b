/*
 * Tests, each on a fresh account from CloudTest, the events the SDK's listener hears when data
 * made through the cloud's REST API loads after login, and again after an offline restart from the
 * local store. The other tests check that the first application is activated and can be switched
 * by id, and that the visitor is registered once. venue builds linked records in dependency order,
 * each taking the id the server returned for its parent.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataTest extends CloudTest {
    /**
     * A venue as the web console would make it: place, floor, department, input and geofence.
     */
    static JSONObject[] venue(Cloud.Account account) throws Exception {
        // Each record names the server-assigned id of an earlier one: the floor needs the place,
        // the department needs the floor and the place, and the input and geofence need the
        // department, so the order cannot change.
        JSONObject place = account.create("places", new JSONObject().put("name", "Mall").put("location", new JSONObject().put("lat", 60.1700).put("lng", 24.9400)));
        JSONObject floor = account.create("floors", new JSONObject().put("name", "Ground").put("place_id", place.getString("id")).put("level", 0));
        JSONObject department = account.create("departments", new JSONObject().put("name", "Shoes").put("floor_id", floor.getString("id")).put("place_id", place.getString("id")));
        // The input's marker and the geofence's centre are the same point, 60.1701, 24.9401, with
        // a 20 m radius, so a custom position for this input at that point lies inside the
        // geofence.
        JSONObject input = account.create("inputs", new JSONObject().put("name", "Kiosk").put("type", "Custom").put("department_id", department.getString("id"))
                .put("data", new JSONObject().put("marker", new JSONObject().put("lat", 60.1701).put("lng", 24.9401))));
        JSONObject geofence = account.create("geofences", new JSONObject().put("name", "Entrance").put("department_id", department.getString("id"))
                .put("area", new JSONObject().put("lat", 60.1701).put("lng", 24.9401)).put("radius", 20));
        // The order is place, floor, department, input, geofence; callers read the input's id at
        // index 3.
        return new JSONObject[]{place, floor, department, input, geofence};
    }

    @Test
    public void loadsTheDataAfterLoginAndReloadsItFromTheLocalStoreWithoutNetwork() throws Exception {
        venue(account);
        login("Main", new JSONObject());
        List<String> loaded = Arrays.asList("addedApplication Main", "activatedApplication Main", "addedPlace Mall", "addedFloor Ground",
                "addedDepartment Shoes", "addedInput Kiosk", "addedGeofence Entrance", "itemsLoaded");
        // Index 0 is the login event and subList(1, 9) takes exactly the next eight, so anything
        // heard after itemsLoaded is not compared.
        assertEquals("loggedIn true", recorder.events.get(0));
        assertEquals(loaded, recorder.events.subList(1, 9));
        Recorder later = restartOffline();
        // Resuming a saved login offline reports false here, where the online login reported true,
        // but the loaded data events must match one for one.
        assertEquals("loggedIn false", later.events.get(0));
        assertEquals(loaded, later.events.subList(1, 9));
        // The offline geofence still reaches its floor name, so the links between records are
        // rebuilt from the local store.
        ProximiioGeofence entrance = later.last("addedGeofence");
        assertEquals("Ground", entrance.getFloor().getName());
    }

    @Test
    public void choosesTheApplication() throws Exception {
        // First is created before Second, and login is expected to activate First.
        account.create("applications", Cloud.application("First"));
        String second = account.create("applications", Cloud.application("Second")).getString("id");
        host.start(null, recorder).setLogin(account.email, account.password);
        Host.await(() -> recorder.has("itemsLoaded"));
        assertEquals("First", ((ProximiioApplication) recorder.last("activatedApplication")).getName());

        // setApplication takes the id the server returned; idle runs the main looper so the
        // activation reaches the listener.
        host.api.setApplication(second);
        Host.idle();
        assertEquals("Second", ((ProximiioApplication) recorder.last("activatedApplication")).getName());
    }

    @Test
    public void registersTheVisitorOnce() throws Exception {
        // The visitor id is read before login, and it must stay the same once the login has gone
        // through.
        String visitor = host.start(null, recorder).getVisitorID();
        host.api.setLogin(account.email, account.password);
        // Waiting on both the login and one stored visitor record, then settling, gives a second
        // registration time to show up in the count.
        Host.await(() -> recorder.has("loggedIn true") && Cloud.server.records(account.email, "visitors").size() == 1);
        assertEquals(visitor, host.api.getVisitorID());
        Host.settle();
        List<JSONObject> visitors = Cloud.server.records(account.email, "visitors");
        assertEquals(1, visitors.size());
        assertEquals(visitor, visitors.get(0).getString("id"));
    }
}
