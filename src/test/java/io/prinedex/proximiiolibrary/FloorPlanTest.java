/*
 * Tests a floor's plan-image requests and the geometry derived from its four anchors, against a
 * loopback HttpServer that returns the same PNG for every path. Each test builds a ProximiioFloor
 * from JSON, starts a request with the shared callback, and runs the looper with an advancing
 * clock until a callback field is set. The four constants frame a rectangle of about 40 m
 * east-west by 20 m north-south: 0.00018° of latitude is about 20 m, and at latitude 60 the
 * 0.00072° of longitude is about 40 m.
 */
package io.prinedex.proximiiolibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Location;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloorPlanTest {
    private static final double NORTH = 60.00018;
    private static final double SOUTH = 60;
    private static final double WEST = 25;
    private static final double EAST = 25.00072;

    /**
     * One server serves the whole class; port 0 lets the system choose a free port, which url
     * reads back.
     */
    private static HttpServer images;

    private Bitmap bitmap;
    private float[] size;
    private double[] pivot;
    private double[][] anchors;
    /**
     * These fields are written only by the callback; JUnit makes a new instance for each test, so
     * each test starts with them unset.
     */
    private boolean failed;

    /**
     * The first loaded overload receives the transformed bitmap with its size and pivot, the
     * second receives the untransformed one with its anchors, and failed only raises a flag; tests
     * wait on bitmap or failed.
     */
    private final ProximiioImageCallback callback = new ProximiioImageCallback() {
        @Override
        public void loaded(Bitmap loaded, float width, float height, double[] loadedPivot) {
            bitmap = loaded;
            size = new float[]{width, height};
            pivot = loadedPivot;
        }

        @Override
        public void loaded(Bitmap loaded, double[][] loadedAnchors) {
            bitmap = loaded;
            anchors = loadedAnchors;
        }

        @Override
        public void failed() {
            failed = true;
        }
    };

    /**
     * This machine serves the floor plan, a 40 x 40 PNG from the test data.
     */
    @BeforeClass
    public static void serveImages() throws Exception {
        byte[] png;
        try (InputStream in = FloorPlanTest.class.getResourceAsStream("/floorplan.png")) {
            png = in.readAllBytes();
        }
        images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context "/" matches every path, so the names given to url only tell requests apart;
        // each reply carries the whole PNG with its exact length.
        images.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        images.start();
    }

    @AfterClass
    public static void stopServingImages() {
        images.stop(0);
    }

    private static String url(String name) {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + images.getAddress().getPort() + "/" + name;
    }

    /**
     * A floor as the server describes it; the anchors are listed as [a, b, d, c] around the plan.
     */
    private static ProximiioFloor floor(String url, double[]... corners) throws Exception {
        // The anchors are written in the order given, so swapping corners changes the heading or
        // the flip, as the last test shows.
        JSONArray anchors = new JSONArray();
        for (double[] corner : corners) {
            anchors.put(new JSONObject().put("lat", corner[0]).put("lng", corner[1]));
        }
        JSONObject json = new JSONObject().put("id", "f").put("name", "Plan").put("place_id", "p").put("floorplan_image_url", url).put("anchors", anchors);
        return (ProximiioFloor) ProximiioNetworkObject.fromJSON(json.toString(), ProximiioNetworkObject.ObjectType.FLOORS);
    }

    /**
     * North-west, north-east, south-west, south-east: the top edge runs west to east along the
     * northern latitude.
     */
    private static ProximiioFloor northUp(String url) throws Exception {
        return floor(url, new double[]{NORTH, WEST}, new double[]{NORTH, EAST}, new double[]{SOUTH, WEST}, new double[]{SOUTH, EAST});
    }

    /**
     * Half of 0.00072 is 0.00036, so south = 60.00018 - 0.00036 = 59.99982 and east = 25 + 0.00036
     * = 25.00036. The top edge then runs north to south for about 40 m, and the side runs west for
     * about 20 m: the same rectangle turned a quarter turn clockwise.
     */
    private static ProximiioFloor turnedClockwise(String url) throws Exception {
        double south = NORTH - (EAST - WEST) / 2;
        double east = WEST + (NORTH - SOUTH) * 2;
        return floor(url, new double[]{NORTH, east}, new double[]{south, east}, new double[]{NORTH, WEST}, new double[]{south, WEST});
    }

    @Test
    public void theTransformedPlanIsScaledToItsSidesAndRotatedByItsHeading() throws Exception {
        ProximiioFloor floor = turnedClockwise(url("turned.png"));
        // True means a request was started; the bitmap arrives later through the callback.
        assertTrue(floor.requestFloorPlanImage(Host.context(), callback));
        Host.awaitAdvancing(() -> bitmap != null);
        // A 2:1 plan turned a quarter turn comes out 20 px wide and 40 px tall from the 40 × 40
        // image, with 1 px allowed for rounding.
        assertEquals(20, bitmap.getWidth(), 1);
        assertEquals(40, bitmap.getHeight(), 1);
        // The size and pivot given to the callback must equal the floor's own getters exactly.
        assertEquals(floor.getFloorPlanWidth(), size[0], 0);
        assertEquals(floor.getFloorPlanHeight(), size[1], 0);
        assertArrayEquals(floor.getFloorPlanPivot(), pivot, 0);
    }

    @Test
    public void thePlainPlanComesWithItsAnchors() throws Exception {
        ProximiioFloor floor = northUp(url("plain.png"));
        // With the third argument, 30, the untransformed bitmap is 30 × 30.
        assertTrue(floor.requestFloorPlanImageNoTransform(Host.context(), callback, 30));
        Host.awaitAdvancing(() -> bitmap != null);
        assertEquals(30, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
        assertArrayEquals(floor.getAnchors(), anchors);
    }

    @Test
    public void anUnreachablePlanFails() throws Exception {
        // Port 1 on loopback is expected to refuse the connection, so the request still starts but
        // ends in failed with no bitmap.
        ProximiioFloor floor = northUp("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":1/plan.png");
        assertTrue(floor.requestFloorPlanImage(Host.context(), callback));
        Host.awaitAdvancing(() -> failed);
        assertNull(bitmap);
    }

    @Test
    public void onlyOneRequestAtATimeAndOnlyForAFloorWithAPlan() throws Exception {
        ProximiioFloor floor = northUp(url("pending.png"));
        assertTrue(floor.requestFloorPlanImage(Host.context(), callback));
        // While one request is pending, a second is refused, transformed or not; once its bitmap
        // has arrived a new one is accepted.
        assertFalse(floor.requestFloorPlanImage(Host.context(), callback));
        assertFalse(floor.requestFloorPlanImageNoTransform(Host.context(), callback));
        Host.awaitAdvancing(() -> bitmap != null);
        assertTrue(floor.requestFloorPlanImageNoTransform(Host.context(), callback));

        // With no image URL and no anchors, a request is refused at once.
        ProximiioFloor withoutPlan = new ProximiioFloor("Bare", null, null, "p", "b", null, 0, true);
        assertFalse(withoutPlan.requestFloorPlanImage(Host.context(), callback));
    }

    @Test
    public void anchorsResolveToPivotSidesHeadingAndFlip() throws Exception {
        float[] side = new float[1];
        // distanceBetween writes the northern edge's length in metres, about 40 m, into side[0].
        Location.distanceBetween(NORTH, WEST, NORTH, EAST, side);
        ProximiioFloor north = northUp(null);
        // The pivot is the middle of the rectangle: (60.00009, 25.00036).
        assertArrayEquals(new double[]{(NORTH + SOUTH) / 2, (WEST + EAST) / 2}, north.getFloorPlanPivot(), 1e-12);
        assertEquals(side[0], north.getFloorPlanSideWidth(), 0.1);
        // The north-south side is about 20 m, half the width, within 0.2 m.
        assertEquals(side[0] / 2, north.getFloorPlanSideHeight(), 0.2);
        assertEquals(0, north.getFloorPlanHeading(), 0.5);
        assertFalse(north.getFloorPlanFlipped());
        // Anchors alone do not make a plan; with a null image URL hasFloorPlan is false.
        assertFalse(north.hasFloorPlan());

        ProximiioFloor turned = turnedClockwise(null);
        assertEquals(90, turned.getFloorPlanHeading(), 0.5);
        // After the quarter turn the 40 m side runs north-south, and getFloorPlanHeight reports it
        // within 0.5 m.
        assertEquals(side[0], turned.getFloorPlanHeight(), 0.5);

        // East and west are swapped in both rows, so the top edge runs east to west: a mirror
        // image, reported as flipped with the heading still 0.
        ProximiioFloor mirrored = floor(null, new double[]{NORTH, EAST}, new double[]{NORTH, WEST}, new double[]{SOUTH, EAST}, new double[]{SOUTH, WEST});
        assertTrue(mirrored.getFloorPlanFlipped());
        assertEquals(0, mirrored.getFloorPlanHeading(), 0.5);
    }
}
