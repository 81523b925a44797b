/*
 * Checks three things. Work done with the network off is kept and sent once it returns. Positions
 * and events under a network interval wait until the interval has passed. Remote mode loads
 * nothing until the first native location fix. Each test logs in through the inherited account and
 * host and drives the main looper by hand. Results are read back from the in-process cloud server,
 * so they show what was actually delivered.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends CloudTest {

    /**
     * Reads the server afresh on every call, so waits and assertions built on it see records that
     * arrived after the previous check.
     */
    private List<JSONObject> records(String kind) {
        return Cloud.server.records(account.email, kind);
    }

    @Test
    public void operationsMadeOfflineAreKeptAndSentWhenTheNetworkReturns() throws Exception {
        // The fourth venue record is the input that custom positions are reported against.
        String kiosk = DataTest.venue(account)[3].getString("id");
        login("Main", new JSONObject());
        // The network goes off before the position, so the resulting event cannot be posted
        // straight away.
        Host.network(false);
        host.api.customInputPosition(kiosk, 60.1701, 24.9401, 3);
        Host.idle();
        // The restart happens while still offline, and the events expected later were made before
        // it, so the pending work has to outlive the restart.
        Recorder later = restartOffline();
        Host.settle();
        // Zero here shows that nothing reached the server while offline.
        assertEquals(0, records("events").size());

        Host.network(true);
        // Both the new session's login and the two delayed events must be seen before the contents
        // are checked.
        Host.await(() -> later.has("loggedIn true") && records("events").size() == 2);
        List<String> events = new ArrayList<>();
        for (JSONObject event : records("events")) {
            events.add(event.getString("event") + " " + event.getJSONObject("data").getString("type"));
        }
        // Sorting makes the check independent of the order in which the server stored the two
        // events.
        Collections.sort(events);
        assertEquals(Arrays.asList("enter custom", "exit disconnect"), events);
    }

    /**
     * On a Turkish device, where "I" and "i" are not each other's case.
     */
    @Test
    @Config(qualifiers = "tr")
    public void positionAndEventBatchesAreFlushed() throws Exception {
        String kiosk = DataTest.venue(account)[3].getString("id");
        // A 600000 ms interval is 600 s, so the 590 s idle below stays just short of it.
        login("Batched", new JSONObject().put("isNetworkInterval", true).put("networkInterval", 600000));
        host.api.customInputPosition(kiosk, 60.1701, 24.9401, 3);
        Host.idle();
        host.api.customInputPosition(kiosk, 60.1800, 24.9600, 3);
        Host.idle();
        // After 590 of the 600 seconds, nothing may have been sent yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(590));
        Host.settle();
        assertEquals(0, records("positions").size());

        // Ten more seconds reach the full 600 s interval, so the held batch goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Host.await(() -> records("positions").size() == 2 && records("events").size() == 2);
        // Records keep the order they were sent in, so index 1 is the second position, at latitude
        // 60.18.
        assertEquals(60.18, records("positions").get(1).getJSONObject("location").getDouble("lat"), 1e-9);
        assertEquals("exit", records("events").get(1).getString("event"));
    }

    /**
     * On a Turkish device, where "I" and "i" are not each other's case.
     */
    @Test
    @Config(qualifiers = "tr")
    public void remoteModeLoadsThePackageAroundTheFirstNativeFix() throws Exception {
        // Without the fine location permission, no native fix could reach the SDK.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second place far from the venue, used to show that only places around the fix get
        // loaded.
        account.create("places", new JSONObject().put("name", "Far away").put("location", new JSONObject().put("lat", 40.4168).put("lng", -3.7038)));
        account.create("applications", Cloud.application("Remote").put("settings", new JSONObject().put("remoteMode", true)));
        DataTest.venue(account);
        host.start(null, recorder).setLogin(account.email, account.password);
        Host.await(() -> recorder.has("activatedApplication Remote"));
        Host.settle();
        // Until a fix arrives, remote mode loads no items.
        assertFalse(recorder.has("itemsLoaded"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.1700);
        fix.setLongitude(24.9400);
        fix.setAccuracy(10);
        LocationManager locationManager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        Host.await(() -> recorder.has("itemsLoaded"));
        assertFalse(recorder.has("addedPlace Far away"));
        assertTrue(recorder.has("addedInput Kiosk") && recorder.has("addedGeofence Entrance"));
        // The venue's place is the very next event after activation, and the floor change follows
        // right after itemsLoaded.
        assertEquals("addedPlace Mall", recorder.events.get(recorder.events.indexOf("activatedApplication Remote") + 1));
        assertEquals("changedFloor Ground", recorder.events.get(recorder.events.indexOf("itemsLoaded") + 1));
    }
}
