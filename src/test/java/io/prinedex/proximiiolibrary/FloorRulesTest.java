/*
 * Tests ProximiioService's private getNearestFloor by reflection, on places added straight to a
 * freshly created service with no network or login. Every place sits at longitude 25, each at its
 * own latitude one degree from the next, so only the place at the queried latitude is near. Floors
 * are given either as levels or as names for floors with or without a plan.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloorRulesTest {
    private ProximiioService service;

    @Before
    public void setUp() throws Exception {
        Host.resetStorage();
        service = Robolectric.buildService(ProximiioService.class).create().get();
    }

    /**
     * Integer entries make a floor with that level and no plan; string entries make a floor with
     * no level, with four anchors and an image URL only when the string is "plan". Each floor is
     * named id, space, entry, such as "A 3", which nearestFloor returns.
     */
    private void place(String id, double lat, Object... floors) {
        service.addNetworkObject(new ProximiioPlace(id, lat, 25, id, null, null, new String[0]));
        for (int i = 0; i < floors.length; i++) {
            String name = id + " " + floors[i];
            if (floors[i] instanceof Integer) {
                service.addNetworkObject(new ProximiioFloor(name, null, null, id, name, null, (Integer) floors[i], false));
            } else {
                // The anchors span 0.001° north and east of the place's corner, so the plan lies
                // beside the place's point.
                double[][] anchors = floors[i].equals("plan") ? new double[][]{{lat, 25}, {lat, 25.001}, {lat + 0.001, 25}, {lat + 0.001, 25.001}} : null;
                service.addNetworkObject(new ProximiioFloor(name, null, anchors != null ? "http://example.com/plan.png" : null, id, name, anchors, null, anchors != null));
            }
        }
    }

    private String nearestFloor(double lat, double accuracy) throws Exception {
        // Reflection reaches the private method; the longitude is fixed at 25.0 to match every
        // place.
        Method method = ProximiioService.class.getDeclaredMethod("getNearestFloor", double.class, double.class, double.class);
        method.setAccessible(true);
        ProximiioFloor floor = (ProximiioFloor) method.invoke(service, lat, 25.0, accuracy);
        return floor != null ? floor.getName() : null;
    }

    @Test
    public void theFloorNearestLevelZeroOfThePlaceInRangeIsChosen() throws Exception {
        place("A", 60, 3, -2, 1);
        place("B", 61, -2, 3, 1);
        place("C", 62, "none", "plan");
        place("D", 63, "none", "none");
        place("E", 64, 7);
        assertEquals("A 1", nearestFloor(60, 10));
        assertEquals("B -2", nearestFloor(61, 10));
        assertEquals("C plan", nearestFloor(62, 10));
        assertEquals("D none", nearestFloor(63, 10));
        // A lone floor is chosen whatever its level, here 7.
        assertEquals("E 7", nearestFloor(64, 10));
    }

    @Test
    public void placesFartherThanTwiceTheAccuracyOrAtLeast250MetresAreOutOfRange() throws Exception {
        place("A", 60, 0);
        // 0.0027° of latitude is about 300 m and 0.0018° about 200 m. At accuracy 10, 300 m is out
        // and 200 m is in; at accuracy 200, 300 m is in. This fits a limit of twice the accuracy
        // or 250 m, whichever is larger.
        assertNull(nearestFloor(60.0027, 10));
        assertEquals("A 0", nearestFloor(60.0027, 200));
        assertEquals("A 0", nearestFloor(60.0018, 10));
    }
}
