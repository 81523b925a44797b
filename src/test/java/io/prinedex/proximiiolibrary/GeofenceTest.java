/*
 * Runs a full custom-input flow through the SDK: the account gets one application and DataTest's
 * venue, then the test logs in and moves the kiosk input into and out of the Entrance geofence.
 * The results are checked in three places: the listener's events, the events the cloud stored, and
 * the broadcasts to a receiver the app declares. The stored metadata combines what the listener's
 * geofenceEventMetadata returns with the extras a second declared receiver adds to the metadata
 * broadcast.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private final Host host = new Host();
    /**
     * The listener's metadata names the event, so the stored enter event shows ENTER alongside the
     * shelf.
     */
    private final Recorder recorder = new Recorder() {
        @Override
        public JSONObject geofenceEventMetadata(double lat, double lon, Double accuracy, ProximiioGeofence geofence, Long dwellMs, ProximiioInput input, ProximiioGeofence.Event event, ProximiioGeofence.EventType eventType) {
            try {
                return new JSONObject().put("shelf", "A1").put("event", event.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    };
    /**
     * Filled by GeofenceReceiver, an inner class so that it can reach this list.
     */
    private final List<Intent> received = new ArrayList<>();
    private Cloud.Account account;
    private String kiosk;

    public static class MetadataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras go into the ordered broadcast's result, which is where the "promo" key in
            // the stored metadata comes from.
            getResultExtras(true).putString(ProximiioAPI.EXTRA_JSON, "{\"promo\":\"shoes\"}");
        }
    }

    public class GeofenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.resetStorage();
        account = new Cloud.Account();
        account.create("applications", Cloud.application("Main"));
        // Index 3 of the venue is the input.
        kiosk = DataTest.venue(account)[3].getString("id");
    }

    @Test
    public void customPositionsChangeFloorAndDepartmentAndEnterAndExitGeofencesForTheListenerCloudAndApp() throws Exception {
        // Both receivers are declared before the service starts, since declareReceiver's receivers
        // are looked up then.
        Host.declareReceiver(new MetadataReceiver(), ProximiioAPI.ACTION_GEOFENCE_EVENT_METADATA);
        Host.declareReceiver(new GeofenceReceiver(), ProximiioAPI.ACTION_GEOFENCE_ENTER, ProximiioAPI.ACTION_GEOFENCE_EXIT);
        host.start(null, recorder).setLogin(account.email, account.password);
        Host.await(() -> recorder.has("itemsLoaded"));
        // Clearing leaves only what the two custom positions cause.
        recorder.events.clear();
        // The first position is the geofence's centre, inside its 20 m radius with accuracy 3.
        host.api.customInputPosition(kiosk, 60.1701, 24.9401, 3);
        Host.idle();
        // The SDK measures dwell time by the wall clock, in whole seconds.
        Thread.sleep(1100);
        // The second position is about 1.1 km north and 1.1 km east of the first, so about 1.5 km
        // off and outside the geofence.
        host.api.customInputPosition(kiosk, 60.1800, 24.9600, 3);
        Host.idle();
        assertEquals(Arrays.asList("changedDepartment Shoes", "changedFloor Ground", "geofenceEnter Entrance", "position",
                "geofenceExit Entrance", "position"), recorder.events);
        long dwell = recorder.last("geofenceExit");
        assertTrue(dwell >= 1);
        double[] position = recorder.last("position");
        assertEquals(60.18, position[0], 1e-9);

        // The cloud stores events in the background, in either order, so the enter event is found
        // by its event field rather than its index.
        Host.await(() -> Cloud.server.records(account.email, "events").size() == 2);
        List<JSONObject> events = Cloud.server.records(account.email, "events");
        JSONObject enter = events.get(0).getString("event").equals("enter") ? events.get(0) : events.get(1);
        JSONObject exit = enter == events.get(0) ? events.get(1) : events.get(0);
        assertEquals("{\"shelf\":\"A1\",\"event\":\"ENTER\",\"promo\":\"shoes\"}", enter.getJSONObject("data").getJSONObject("metadata").toString());
        // The exit refers to its enter by id and carries the same dwell the listener heard.
        assertEquals(enter.getString("id"), exit.getString("enter_event_id"));
        assertEquals(dwell, exit.getLong("dwellTime"));
        assertEquals("custom", exit.getJSONObject("data").getString("type"));
        assertEquals(kiosk, exit.getJSONObject("data").getString("input_id"));

        // Exactly two broadcasts, enter first; the exit's dwell extra defaults to -1 so a missing
        // one fails the comparison.
        assertEquals(2, received.size());
        assertEquals(ProximiioAPI.ACTION_GEOFENCE_ENTER, received.get(0).getAction());
        ProximiioGeofence entrance = received.get(0).getParcelableExtra(ProximiioAPI.EXTRA_GEOFENCE);
        assertEquals("Entrance", entrance.getName());
        assertEquals(ProximiioAPI.ACTION_GEOFENCE_EXIT, received.get(1).getAction());
        assertEquals(dwell, received.get(1).getLongExtra(ProximiioAPI.EXTRA_DWELL_TIME, -1));
    }
}
