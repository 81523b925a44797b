package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Arrays;

/**
 * This class represents a specific floor.
 */
public class ProximiioFloor extends ProximiioNetworkObject {
    private final static String TAG = "ProximiioFloor";
    private final static boolean LOGGING = false;
    /**
     * Used as the pixel limit by the two-argument image request overloads.
     */
    private static final int MAX_FLOORPLAN_DIMENSION = 750;

    @Nullable
    private String indoorAtlasFloorPlanID = null;
    @Nullable
    private String floorPlanURL = null;
    @Nullable
    private double[][] anchors = null;

    private boolean floorPlanFlipped = false;
    private float floorPlanWidth = 0;
    private float floorPlanHeight = 0;
    private float floorPlanHeading = 0;
    private float floorPlanSideWidth = 0;
    private float floorPlanSideHeight = 0;
    @Nullable
    private double[] floorPlanPivot = null;

    @Nullable
    private Integer floorNumber = null;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly.
        super.writeToParcel(dest, flags);
        dest.writeString(indoorAtlasFloorPlanID);
        dest.writeString(floorPlanURL);
        writeMultidimensionalDoubleArray(dest, anchors);
        dest.writeInt(floorPlanFlipped ? 1 : 0);
        dest.writeFloat(floorPlanWidth);
        dest.writeFloat(floorPlanHeight);
        dest.writeFloat(floorPlanHeading);
        dest.writeFloat(floorPlanSideWidth);
        dest.writeFloat(floorPlanSideHeight);

        // A flag int comes before each nullable value so the reader knows whether to read it.
        if (floorPlanPivot != null) {
            dest.writeInt(1);
            dest.writeDoubleArray(floorPlanPivot);
        } else {
            dest.writeInt(0);
        }

        if (floorNumber != null) {
            dest.writeInt(1);
            dest.writeInt(floorNumber);
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Get floor plan url.
     *
     * @see #requestFloorPlanImage(Context context, ProximiioImageCallback callback)
     * @return Floor plan image url. Null if missing.
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public String getFloorPlanURL() {
        return floorPlanURL;
    }

    /**
     * Get the UUID in IndoorAtlas for the floor plan
     * @return IndoorAtlas floor plan UUID; null if not present
     */
    @SuppressWarnings("unused")
    @Nullable
    public String getIndoorAtlasFloorPlanID() {
        return indoorAtlasFloorPlanID;
    }

    /**
     * Get floor plan anchors. Each anchor holds 2 coordinates (lat,lon).
     *
     * For the floor plan to render correctly, the floor anchors must be connected to provide a
     * rectangle.
     *
     * @return Anchors. Null if missing.
     */
    @SuppressWarnings("unused")
    @Nullable
    public double[][] getAnchors() {
        // Only the outer array is copied. Each anchor's coordinate array is still shared with this
        // floor.
        return anchors != null ? Arrays.copyOf(anchors, anchors.length) : null;
    }

    /**
     * Get pivot point for the floor plan. The pivot point is at the center of the
     * rectangle of the anchor points.
     * @see #getAnchors()
     * @see #requestFloorPlanImage(Context context, ProximiioImageCallback callback)
     * @return floor plan pivot point.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    @Nullable
    public double[] getFloorPlanPivot() {
        return floorPlanPivot != null ? Arrays.copyOf(floorPlanPivot, floorPlanPivot.length) : null;
    }

    /**
     * Floor plan side width in meters. This includes flipped
     * status, but does not include heading.
     * @return side width in meters
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public float getFloorPlanSideWidth() {
        return floorPlanSideWidth;
    }

    /**
     * Floor plan side height in meters. This includes flipped
     * status, but does not include heading.
     * @return side height in meters
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public float getFloorPlanSideHeight() {
        return floorPlanSideHeight;
    }

    /**
     * Floor plan width in meters.
     * @return width in meters
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public float getFloorPlanWidth() {
        return floorPlanWidth;
    }

    /**
     * Floor plan height in meters.
     * @return height in meters
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public float getFloorPlanHeight() {
        return floorPlanHeight;
    }

    /**
     * Get floor plan heading. Heading is clock wise where 0 degrees = 12 o'clock.
     *
     * @return Floor plan heading in degrees clockwise.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public float getFloorPlanHeading() {
        return floorPlanHeading;
    }

    /**
     * Floor plan flipped status.
     * @return flipped status true means that the image needs to be flipped first side to side
     * around the pivot point in order to show it properly.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public boolean getFloorPlanFlipped() {
        return floorPlanFlipped;
    }

    /**
     * Get floor number
     * @return floor number. Null if missing.
     */
    @SuppressWarnings("WeakerAccess")
    @Nullable
    public Integer getFloorNumber() {
        return floorNumber;
    }

    /**
     * Non-null while an image request is in flight, so a second request of either kind returns
     * false until it finishes. Picasso holds targets only weakly, so this field is what keeps the
     * pending target reachable.
     */
    @Nullable
    private Target target;

    /**
     * Request the floor plan image.
     * The image is scaled to the side aspect ratio, flipped if needed and rotated by the floor plan heading.
     *
     * Use anchor, pivot point, bounds, and width and height of the image to render an overlay on the map.
     *
     * @see #getAnchors()
     * @see #getFloorPlanPivot()
     * @see #getFloorPlanWidth()
     * @see #getFloorPlanHeight()
     * @see #getFloorPlanHeading()
     * @see #getFloorPlanSideHeight()
     * @see #getFloorPlanSideWidth()
     * @param context Application context for getting the image.
     * @param callback Image callback for the result.
     * @param maxDimension Maximum dimension of the image.
     * @return true if URL was available and the loading has started.
     */
    public boolean requestFloorPlanImage(final Context context, final ProximiioImageCallback callback, final int maxDimension) {
        // An image is requested only when there is both a non-empty URL and anchors. A request
        // already pending also blocks a new one.
        if (hasFloorPlan() && target == null) {
            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // This is pixels per meter vertically divided by pixels per meter
                    // horizontally. Example: a 400x300 bitmap for a 20 m x 10 m side gives
                    // (300/10)/(400/20) = 30/20 = 1.5.
                    float aspect = (bitmap.getHeight() / floorPlanSideHeight) / (bitmap.getWidth() / floorPlanSideWidth);
                    float scaleX = 1.0f;
                    float scaleY = 1.0f;
                    // Only one axis is ever shrunk, never enlarged. With aspect 1.5, scaleY =
                    // 0.667, so 300 px becomes 200 px and both axes come out at 20 px/m.
                    if (aspect > 1.0f) {
                        scaleY = 1.0f / aspect;
                    } else {
                        scaleX = aspect;
                    }

                    Matrix m = new Matrix();
                    // A negative x scale mirrors the image side to side when the plan is flipped.
                    // The scale is applied before the rotation.
                    m.preScale(scaleX * (floorPlanFlipped ? -1 : 1), scaleY);
                    m.postRotate(floorPlanHeading);

                    // When the matrix includes a rotation, createBitmap sizes the result to the
                    // rotated bounds.
                    Bitmap bitmapTransform = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                    // The guard is cleared before the callback, so the callback may start a new
                    // request.
                    target = null;
                    // The bounding-box width and height are passed, not the side lengths.
                    callback.loaded(bitmapTransform, floorPlanWidth, floorPlanHeight, getFloorPlanPivot());
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    target = null;
                    callback.failed();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            // onlyScaleDown keeps images already within maxDimension from being enlarged.
            Picasso.with(context).load(floorPlanURL).resize(maxDimension, maxDimension).onlyScaleDown().into(target);
            return true;
        }
        return false;
    }

    /**
     * Request the floor plan image without any transformations.
     *
     * Anchor coordinates are passed to the callback.
     *
     * Use the anchors to transform the bitmap before rendering it on the map.
     *
     * @see #getAnchors()
     * @param context Application context for getting the image.
     * @param callback Image callback for the result.
     * @param maxDimension Maximum dimension of the image.
     * @return true if URL was available and the loading has started.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean requestFloorPlanImageNoTransform(final Context context, final ProximiioImageCallback callback, final int maxDimension) {
        if (hasFloorPlan() && target == null) {
            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    target = null;
                    // Returns the bitmap unchanged, together with a copy of the anchor array.
                    callback.loaded(bitmap, getAnchors());
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    target = null;
                    callback.failed();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            Picasso.with(context).load(floorPlanURL).resize(maxDimension, maxDimension).onlyScaleDown().into(target);
            return true;
        }
        return false;
    }

    /**
     * Request the floor plan image.
     * The image is scaled to the side aspect ratio, flipped if needed and rotated by the floor plan heading.
     *
     * Use anchor, pivot point, bounds, and width and height of the image to render an overlay on the map.
     *
     * The image will be scaled to a maximum dimension of {@link #MAX_FLOORPLAN_DIMENSION} from original.
     *
     * @see #getAnchors()
     * @see #getFloorPlanPivot()
     * @see #getFloorPlanWidth()
     * @see #getFloorPlanHeight()
     * @see #getFloorPlanSideHeight()
     * @see #getFloorPlanSideWidth()
     * @see #requestFloorPlanImage(Context context, ProximiioImageCallback callback, int maxDimension)
     * @param context Application context for getting the image.
     * @param callback Image callback for the result.
     * @return true if URL was available and the loading has started.
     */
    @SuppressWarnings({"unused", "SameReturnValue", "WeakerAccess"})
    public boolean requestFloorPlanImage(final Context context, final ProximiioImageCallback callback) {
        return requestFloorPlanImage(context, callback, MAX_FLOORPLAN_DIMENSION);
    }

    /**
     * Request the floor plan image without any transformations.
     *
     * Anchor coordinates are passed to the callback.
     *
     * Use the anchors to transform the bitmap before rendering it on the map.
     *
     * The image will be scaled to a maximum dimension of {@link #MAX_FLOORPLAN_DIMENSION} from original.
     *
     * @see #getAnchors()
     * @see #requestFloorPlanImageNoTransform(Context context, ProximiioImageCallback, int maxDimension)
     * @param context Application context for getting the image.
     * @param callback Image callback for the result.
     * @return true if URL was available and the loading has started.
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public boolean requestFloorPlanImageNoTransform(final Context context, final ProximiioImageCallback callback) {
        return requestFloorPlanImageNoTransform(context, callback, MAX_FLOORPLAN_DIMENSION);
    }

    /**
     * Returns true if the floor plan information is available.
     * @return true if the floor plan information is available.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean hasFloorPlan() {
        // A URL that is null or empty, or missing anchors, means no floor plan.
        return floorPlanURL != null && !floorPlanURL.isEmpty() && anchors != null;
    }

    ProximiioFloor(String name, @Nullable String indoorAtlasFloorPlanID, @Nullable String floorPlanURL,
                   String placeID, String floorID, @Nullable double[][] anchors, @Nullable Integer floorNumber,
                   boolean needsAnchorResolving) {
        super(floorID, placeID, ObjectType.FLOORS, name);

        // Passing null for the optional values leaves the field defaults in place. If
        // needsAnchorResolving is set, resolveAnchors then derives them from the anchors.
        init(indoorAtlasFloorPlanID, floorPlanURL, anchors, floorNumber, null, null, null, null, null, null, null);

        if (needsAnchorResolving) {
            resolveAnchors();
        }
    }

    ProximiioFloor(String floorID, String name, String placeID, @Nullable String indoorAtlasFloorPlanID,
                   String floorPlanURL, @Nullable double[][] anchors, @Nullable Integer floorNumber,
                   boolean floorPlanFlipped, float floorPlanWidth, float floorPlanHeight,
                   float floorPlanHeading, float floorPlanSideWidth, float floorPlanSideHeight,
                   @Nullable double[] floorPlanPivot) {
        super(floorID, placeID, ObjectType.FLOORS, name);

        init(indoorAtlasFloorPlanID, floorPlanURL, anchors, floorNumber, floorPlanFlipped, floorPlanWidth,
             floorPlanHeight, floorPlanHeading, floorPlanSideWidth, floorPlanSideHeight, floorPlanPivot);
    }

    /**
     * Copies all floor-plan values from another floor. Values of a different object type are
     * ignored here.
     */
    @Override
    boolean update(ProximiioNetworkObject newObject) {
        if (newObject instanceof ProximiioFloor) {
            ProximiioFloor floor = (ProximiioFloor)newObject;
            init(floor.indoorAtlasFloorPlanID, floor.floorPlanURL, floor.anchors, floor.floorNumber,
                 floor.floorPlanFlipped, floor.floorPlanWidth, floor.floorPlanHeight,
                 floor.floorPlanHeading, floor.floorPlanSideWidth, floor.floorPlanSideHeight, floor.floorPlanPivot);
        }
        return super.update(newObject);
    }

    /**
     * The first four fields are always overwritten, even with null. The boxed parameters change
     * their field only when non-null. Callers with primitives, as in update, always overwrite
     * them. A null pivot keeps the current one.
     */
    private void init(@Nullable String indoorAtlasFloorPlanID, @Nullable String floorPlanURL, @Nullable double[][] anchors,
                      @Nullable Integer floorNumber, @Nullable Boolean floorPlanFlipped, @Nullable Float floorPlanWidth,
                      @Nullable Float floorPlanHeight, @Nullable Float floorPlanHeading,
                      @Nullable Float floorPlanSideWidth, @Nullable Float floorPlanSideHeight,
                      @Nullable double[] floorPlanPivot) {
        this.indoorAtlasFloorPlanID = indoorAtlasFloorPlanID;
        this.floorPlanURL = floorPlanURL;
        this.anchors = anchors;
        this.floorNumber = floorNumber;

        if (floorPlanFlipped != null) {
            this.floorPlanFlipped = floorPlanFlipped;
        }
        if (floorPlanWidth != null) {
            this.floorPlanWidth = floorPlanWidth;
        }
        if (floorPlanHeight != null) {
            this.floorPlanHeight = floorPlanHeight;
        }
        if (floorPlanHeading != null) {
            this.floorPlanHeading = floorPlanHeading;
        }
        if (floorPlanSideWidth != null) {
            this.floorPlanSideWidth = floorPlanSideWidth;
        }
        if (floorPlanSideHeight != null) {
            this.floorPlanSideHeight = floorPlanSideHeight;
        }
        if (floorPlanPivot != null) {
            this.floorPlanPivot = floorPlanPivot;
        }

    }

    /**
     * Get the place {@link ProximiioPlace} this floor is on.
     * @return the place
     */
    @Nullable
    @SuppressWarnings("unused")
    public ProximiioPlace getPlace() {
        // Cast of the parent object. Returns null when there is no parent.
        return (ProximiioPlace) getParent();
    }

    /**
     * Derives the pivot, flip, side lengths, heading and bounding box from the anchors. Needs at
     * least four anchors, each holding [lat, lon].
     */
    private void resolveAnchors() {
        if (anchors != null) {
            // Anchors 2 and 3 are exchanged so that the order 0→1→2→3→0 walks the rectangle edge
            // by edge in the loop below.
            double[] temp = anchors[3];
            anchors[3] = anchors[2];
            anchors[2] = temp;

            double pivotX = 0;
            double pivotY = 0;

            // The pivot is the plain mean of all anchors. Example: (0,0),(0,2),(2,2),(2,0) gives
            // (1,1).
            for (double[] anchor : anchors) {
                pivotX += anchor[0];
                pivotY += anchor[1];
            }
            pivotX /= anchors.length;
            pivotY /= anchors.length;

            floorPlanPivot = new double[] {pivotX, pivotY};

            float[] pivotResult1 = new float[3];
            float[] pivotResult2 = new float[3];
            // distanceBetween fills [distance, initial bearing, final bearing]. Only the bearings
            // from the pivot to anchors 0 and 1 are used here.
            Location.distanceBetween(pivotX, pivotY, anchors[0][0], anchors[0][1], pivotResult1);
            Location.distanceBetween(pivotX, pivotY, anchors[1][0], anchors[1][1], pivotResult2);

            float bearing1 = getAverage(pivotResult1[1], pivotResult1[2]);
            float bearing2 = getAverage(pivotResult2[1], pivotResult2[2]);

            float diff = sanitizeAngle(bearing2 - bearing1);

            // Seen from the pivot, anchor 1 is expected clockwise from anchor 0, within 180°. At
            // 180° or more the order is mirrored and the plan counts as flipped.
            floorPlanFlipped = diff >= 180;

            floorPlanSideWidth = 0;
            floorPlanSideHeight = 0;
            floorPlanHeading = 0;

            float[] headings = new float[anchors.length];

            for (int i = 0; i < anchors.length; ++i) {
                int next = i + 1 >= anchors.length ? 0 : i + 1;

                float[] sideResult = new float[3];
                Location.distanceBetween(anchors[i][0], anchors[i][1], anchors[next][0], anchors[next][1], sideResult);

                // Even sides (0→1, 2→3) add to the width and odd sides (1→2, 3→0) to the height.
                // Dividing by half the anchor count then averages the opposite sides. Example:
                // 10.2 m and 9.8 m give 10 m.
                if (i % 2 == 0) {
                    floorPlanSideWidth += sideResult[0];
                } else {
                    floorPlanSideHeight += sideResult[0];
                }

                // This removes the bearing each side would have on an unrotated plan: 90, 180, 270
                // and 0 for sides 0 to 3. What is left is that side's estimate of the plan's
                // rotation. On a flipped plan the even sides run the other way, hence the extra
                // 180.
                int headingOffset = next * 90;
                if (floorPlanFlipped && i % 2 == 0) {
                    headingOffset += 180;
                }
                headings[i] = getAverage(sideResult[1], sideResult[2]) - headingOffset;
            }

            floorPlanSideWidth/= anchors.length * 0.5f;
            floorPlanSideHeight/= anchors.length * 0.5f;

            // Circular mean of the side headings
            float x = 0;
            float y = 0;
            for (float heading : headings) {
                x+= Math.cos(Math.toRadians(heading));
                y+= Math.sin(Math.toRadians(heading));
            }
            floorPlanHeading = (float) Math.toDegrees(Math.atan2(y, x));

            // An axis-aligned bounding box of all anchors. topLat ends up as the smallest
            // latitude, bottomLat as the largest.
            double topLat = Double.POSITIVE_INFINITY;
            double bottomLat = Double.NEGATIVE_INFINITY;
            double leftLon = Double.POSITIVE_INFINITY;
            double rightLon = Double.NEGATIVE_INFINITY;

            for (double[] anchor : anchors) {
                if (anchor[0] < topLat) {
                    topLat = anchor[0];
                }
                if (anchor[1] < leftLon) {
                    leftLon = anchor[1];
                }
                if (anchor[0] > bottomLat) {
                    bottomLat = anchor[0];
                }
                if (anchor[1] > rightLon) {
                    rightLon = anchor[1];
                }
            }

            float[] results = new float[1];

            // The width runs along topLat between the extreme longitudes, and the height along
            // leftLon between the extreme latitudes. Unlike the side lengths, these include the
            // rotation.
            Location.distanceBetween(topLat, leftLon, topLat, rightLon, results);
            floorPlanWidth = results[0];
            Location.distanceBetween(topLat, leftLon, bottomLat, leftLon, results);
            floorPlanHeight = results[0];
        }
    }

    /**
     * Maps an angle into [0, 360). Example: -30 gives 330, and 725 gives 5.
     */
    private float sanitizeAngle(float angle) {
        while(angle < 0) {
            angle+= 360;
        }
        while(angle >= 360) {
            angle-= 360;
        }
        return angle;
    }

    /**
     * A plain arithmetic mean, used for the start and end bearings of a path.
     */
    private float getAverage(float a, float b) {
        return (a+b) * 0.5f;
    }

    /**
     * Orders floors by floor number. Floors without a number, and null floors, sort before
     * numbered ones and compare equal to each other.
     */
    public static class Comparator implements java.util.Comparator<ProximiioFloor> {

        @Override
        public int compare(@Nullable ProximiioFloor o1, @Nullable ProximiioFloor o2) {
            Integer floorNumber1 = o1 != null ? o1.getFloorNumber() : null;
            Integer floorNumber2 = o2 != null ? o2.getFloorNumber() : null;

            if (floorNumber1 != null && floorNumber2 != null) {
                return floorNumber1 - floorNumber2;
            } else if (floorNumber1 != null) {
                return 1;
            } else if (floorNumber2 != null) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    public static final Parcelable.Creator<ProximiioFloor> CREATOR = new Parcelable.Creator<ProximiioFloor>() {
        @Override
        public ProximiioFloor createFromParcel(Parcel source) {
            return new ProximiioFloor(source);
        }

        @Override
        public ProximiioFloor[] newArray(int size) {
            return new ProximiioFloor[size];
        }
    };

    /**
     * Reads the fields in the same order writeToParcel writes them. When its flag is 0, the pivot
     * or floor number stays null.
     */
    private ProximiioFloor(Parcel source) {
        super(source);
        indoorAtlasFloorPlanID = source.readString();
        floorPlanURL = source.readString();
        anchors = readMultidimensionalDoubleArray(source);
        floorPlanFlipped = source.readInt() != 0;
        floorPlanWidth = source.readFloat();
        floorPlanHeight = source.readFloat();
        floorPlanHeading = source.readFloat();
        floorPlanSideWidth = source.readFloat();
        floorPlanSideHeight = source.readFloat();
        if (source.readInt() != 0) {
            floorPlanPivot = source.createDoubleArray();
        }
        if (source.readInt() != 0) {
            floorNumber = source.readInt();
        }
    }
}
