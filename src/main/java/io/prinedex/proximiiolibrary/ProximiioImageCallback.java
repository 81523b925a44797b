package io.prinedex.proximiiolibrary;

import android.graphics.Bitmap;

/**
 * Receives the result of a floor plan image request from {@link ProximiioFloor}.
 */
public interface ProximiioImageCallback {
    /**
     * The transformed floor plan: scaled to the side aspect ratio, flipped if needed and rotated
     * by the heading, with the bounding-box width and height in meters and the pivot point.
     */
    void loaded(Bitmap bitmap, float width, float height, double[] pivot);

    /**
     * The untransformed floor plan with its anchor coordinates.
     */
    void loaded(Bitmap bitmap, double[][] anchors);

    void failed();
}
