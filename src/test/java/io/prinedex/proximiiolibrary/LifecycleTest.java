/*
 * Tests how ProximiioAPI's lifecycle calls act on the service that its clients share. The tests
 * cover onStop and onStart turning accelerometer listening off and on, destroy against
 * destroyService(true), and listeners replaced while a position is being delivered. Each test logs
 * in through CloudTest.login first, and attach adds a second client to the same running service.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends CloudTest {
    @Test
    public void onStopStopsAForegroundAccelerometerAndOnStartStartsItAgain() throws Exception {
        // Bluetooth and the accelerometer are set up before login, so the application's ibeacons
        // and accelerometer settings can act on them.
        Host.bluetooth(true);
        PositioningTest.sensor(Sensor.TYPE_ACCELEROMETER);
        login("Main", new JSONObject().put("ibeacons", true).put("accelerometer", 1));
        assertFalse(shadowOf(PositioningTest.sensors()).getListeners().isEmpty());

        host.api.onStop();
        assertTrue(shadowOf(PositioningTest.sensors()).getListeners().isEmpty());
        // After ten seconds on the clock with no listening, the latest event heard must be
        // deviceMoving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("deviceMoving", recorder.events.get(recorder.events.size() - 1));

        host.api.onStart();
        assertFalse(shadowOf(PositioningTest.sensors()).getListeners().isEmpty());
    }

    @Test
    public void destroyLeavesTheServiceRunningForTheNextClient() throws Exception {
        login("Main", new JSONObject());
        host.api.destroy();
        // Destroying one client leaves the service running and not stopped by itself.
        assertFalse(shadowOf(host.service()).isStoppedBySelf());

        Recorder next = new Recorder();
        host.attach(next);
        // The new client hears the current state replayed: the login, the one application, and
        // itemsLoaded, with no places since no venue was made.
        assertEquals(Arrays.asList("loggedIn true", "addedApplication Main", "activatedApplication Main", "itemsLoaded"), next.events);
    }

    /**
     * Listeners that clients set while an event is being heard catch up at once, and again when
     * they join after it; here each moves the input on the second catch-up.
     */
    @Test
    public void listenersSetWhileAnEventIsHeardCatchUpAndMayMoveTheInput() throws Exception {
        // The first listener swaps in both movers on the first position; each mover catches up
        // once at once and again on joining, and on that second position moves the input to
        // 60.1702. The position check then requires each mover's last position to be the moved
        // one.
        String kiosk = DataTest.venue(account)[3].getString("id");
        login("Main", new JSONObject());
        ProximiioAPI app = host.api;
        ProximiioAPI other = host.attach(new Recorder());
        Recorder[] movers = new Recorder[2];
        for (int i = 0; i < movers.length; i++) {
            movers[i] = new Recorder() {
                private int positions;

                @Override
                public void position(double lat, double lon, double accuracy) {
                    super.position(lat, lon, accuracy);
                    if (++positions == 2) {
                        app.customInputPosition(kiosk, 60.1702, 24.9402, 3);
                    }
                }
            };
        }
        app.setListener(new Recorder() {
            @Override
            public void position(double lat, double lon, double accuracy) {
                app.setListener(movers[0]);
                other.setListener(movers[1]);
            }
        });
        app.customInputPosition(kiosk, 60.1701, 24.9401, 3);
        Host.idle();
        for (Recorder mover : movers) {
            assertEquals(60.1702, ((double[]) mover.last("position"))[0], 1e-9);
        }
    }

    @Test
    public void destroyServiceWithEraseStopsItAndErasesTheLoginAndData() throws Exception {
        login("Main", new JSONObject());
        host.api.destroyService(true);
        // Idling lets the stop and erase run before the checks.
        Host.idle();
        assertTrue(shadowOf(host.service()).isStoppedBySelf());
        assertNull(ProximiioStorage.getToken(host.app));
        assertFalse(host.app.getDatabasePath(ProximiioDatabaseHelper.DATABASE_NAME).exists());
        // A fresh start finds no saved login to resume.
        assertFalse(new Host().start(null, null).trySavedLogin());
    }
}
