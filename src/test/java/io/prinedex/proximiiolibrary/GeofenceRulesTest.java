/*
 * Tests ProximiioGeofence.checkEntered on shapes built directly, with no service or network: a 50
 * m circle for the accuracy rules, and an L-shaped polygon whose radius covers points its outline
 * leaves out. checkEntered reports a change against the state last set with setEntered, so each
 * test sets the geofence entered before checking an exit.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeofenceRulesTest {
    private static final ProximiioGeofence.EnterState ENTER = ProximiioGeofence.EnterState.ENTER;
    private static final ProximiioGeofence.EnterState EXIT = ProximiioGeofence.EnterState.EXIT;
    private static final ProximiioGeofence.EnterState NO_CHANGE = ProximiioGeofence.EnterState.NO_CHANGE;

    private static ProximiioGeofence circle() {
        // The centre is 60, 25 and the radius 50 m.
        return new ProximiioGeofence("Circle", "c", null, 60, 25, 50, null, null, null, null, null, null);
    }

    @Test
    public void accuracyWithinTheToleranceIsNeededToEnterAndTooPoorAccuracyLeaves() {
        ProximiioGeofence circle = circle();
        // At the centre, accuracy 40 enters and 41 does not, and once inside, 60 keeps the state
        // and 61 exits: the limit for leaving lies above the one for entering.
        assertEquals(ENTER, circle.checkEntered(60, 25, 40.0));
        assertEquals(NO_CHANGE, circle.checkEntered(60, 25, 41.0));
        circle.setEntered(true, null);
        assertEquals(NO_CHANGE, circle.checkEntered(60, 25, 60.0));
        assertEquals(EXIT, circle.checkEntered(60, 25, 61.0));
    }

    @Test
    public void polygonsFollowTheirOutlineNotTheirRadius() {
        // An L shape: the notch at its north-east lies within the radius but outside the shape.
        double[][] outline = {{60, 25}, {60, 25.002}, {60.001, 25.002}, {60.001, 25.001}, {60.002, 25.001}, {60.002, 25}};
        // The centre is the L's inner corner, and the 200 m radius covers the whole shape and
        // more.
        ProximiioGeofence polygon = new ProximiioGeofence("L", "l", null, 60.001, 25.001, 200, outline, null, null, null, null, null);
        // A null accuracy leaves only the shape to decide. The first point is in the notch; the
        // second is 0.0015° (about 167 m) south of the centre, inside the radius but outside the
        // outline.
        assertEquals(NO_CHANGE, polygon.checkEntered(60.0015, 25.0015, null));
        assertEquals(NO_CHANGE, polygon.checkEntered(59.9995, 25.001, null));
        assertEquals(ENTER, polygon.checkEntered(60.0015, 25.0005, null));
        assertEquals(ENTER, polygon.checkEntered(60.0005, 25.0015, null));
        polygon.setEntered(true, null);
        // Once entered, a move into the notch is an exit.
        assertEquals(EXIT, polygon.checkEntered(60.0015, 25.0015, null));
    }
}
