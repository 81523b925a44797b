/*
 * Models a geofence as a circle (center lat/lon plus radius in meters) or, when a polygon is set,
 * as a polygon of (lat, lon) vertices, and tracks whether the device is inside it. checkEntered
 * tests a position and returns ENTER, EXIT or NO_CHANGE without changing state; the caller then
 * applies the result through setEntered, which records the transition and writes it to the
 * database. update takes geometry, address and metadata from a newer copy but keeps this object's
 * enter state. writeToParcel and the Parcel constructor must read and write fields in the same
 * order.
 */
package io.prinedex.proximiiolibrary;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ProximiioGeofence extends ProximiioNetworkObject {
    private final static String TAG = "ProximiioGeofence";

    /**
     * Fraction of the radius used as a margin in the accuracy checks; with a radius of 50 m the
     * margin is 10 m, giving 40 m for entering and 60 m for exiting.
     */
    private final static double ACCURACY_TOLERANCE_MULTIPLIER = 0.2;

    private double lat;
    private double lon;
    private double radius;
    @Nullable
    private double[][] polygon = null;
    /**
     * Non-null exactly while entered; setEntered sets or clears it together with exitID and
     * enterTime.
     */
    @Nullable
    private String enterID = null;
    @Nullable
    private String exitID = null;
    @Nullable
    private Long enterTime = null;
    @Nullable
    private String address = null;
    @Nullable
    private JSONObject metadata = null;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeDouble(radius);
        writeMultidimensionalDoubleArray(dest, polygon);
        dest.writeString(enterID);
        dest.writeString(exitID);

        // An int flag precedes the optional long so the Parcel constructor knows whether a value
        // follows; both sides must keep this layout.
        if (enterTime != null) {
            dest.writeInt(1);
            dest.writeLong(enterTime);
        } else {
            dest.writeInt(0);
        }

        dest.writeString(address);

        // Metadata travels as its JSON string and is parsed back on read; if parsing fails there,
        // metadata stays null.
        if (metadata != null) {
            dest.writeInt(1);
            dest.writeString(metadata.toString());
        } else {
            dest.writeInt(0);
        }
    }

    public enum EventType {
        BEACON, INDOORATLAS, DISCONNECT, NATIVE, DELETED, TRILATERATED, CUSTOM
    }

    public enum Event {
        ENTER, EXIT
    }

    public boolean isEntered() {
        return enterID != null;
    }

    enum EnterState {
        ENTER, EXIT, NO_CHANGE
    }

    @Nullable
    String getEnterID() {
        return enterID;
    }

    @Nullable
    String getExitID() {
        return exitID;
    }

    @Nullable
    Long getEnterTime() {
        return enterTime;
    }

    /**
     * Acts only on a real change: entering while already entered, or leaving while not entered,
     * keeps the IDs and time and skips the database write. The exit ID is created at entry, so
     * both IDs are fixed before the exit happens.
     */
    void setEntered(boolean entered, @Nullable ProximiioDatabase proximiioDatabase) {
        if (entered) {
            if (enterID == null) {
                enterTime = System.currentTimeMillis();
                enterID = UUID.randomUUID().toString();
                exitID = UUID.randomUUID().toString();
                if (proximiioDatabase != null) proximiioDatabase.updateGeofenceEntered(this);
            }
        } else {
            if (enterID != null) {
                enterTime = null;
                enterID = null;
                exitID = null;
                if (proximiioDatabase != null) proximiioDatabase.updateGeofenceEntered(this);
            }
        }
    }

    //GETTERS

    @SuppressWarnings("WeakerAccess")
    public double getLat() {
        return lat;
    }

    @SuppressWarnings("WeakerAccess")
    public double getLon() {
        return lon;
    }

    @SuppressWarnings("WeakerAccess")
    public double getRadius() {
        return radius;
    }

    @Nullable
    @SuppressWarnings("WeakerAccess")
    public double[][] getPolygon() {
        return polygon != null ? Arrays.copyOf(polygon, polygon.length) : null;
    }

    @Nullable
    @SuppressWarnings("WeakerAccess")
    public String getAddress() {
        return address;
    }

    @Nullable
    @SuppressWarnings({"unused", "WeakerAccess"})
    public JSONObject getMetadata() {
        return metadata;
    }

    ProximiioGeofence(String name, String geofenceID, @Nullable String departmentID, double lat, double lon, double radius,
                      @Nullable double[][] polygon, @Nullable String address, @Nullable String enterID, @Nullable Long enterTime,
                      @Nullable JSONObject metadata, @Nullable String exitID) {
        super(geofenceID, departmentID, ObjectType.GEOFENCES, name);

        init(lat, lon, radius, polygon, address, enterID, enterTime, metadata, exitID);
    }

    EnterState checkEntered(double lat, double lon, @Nullable Double accuracy) {
        // Distance to the center is computed for polygons too, because the accuracy checks in the
        // private overload compare it against the radius.
        float distance = getDistance(lat, lon);
        boolean inside;
        if (polygon == null) {
            inside = distance <= radius;
            return checkEntered(lat, lon, accuracy, inside, distance);
        } else {
            // Winding number point-in-polygon test
            int wn = 0;
            for (int i=0; i<polygon.length; i++) {
                double[] startCoordinate = polygon[i];
                // The last vertex wraps to the first so the polygon is closed without repeating a
                // vertex.
                double[] endCoordinate = polygon[i != polygon.length-1 ? i+1 : 0];

                if (startCoordinate[0] <= lat) {
                    if (endCoordinate[0] > lat) {
                        if (isWest(startCoordinate, endCoordinate, lat, lon) > 0) {
                            wn++;
                        }
                    }
                } else {
                    if (endCoordinate[0] <= lat) {
                        if (isWest(startCoordinate, endCoordinate, lat, lon) < 0) {
                            wn--;
                        }
                    }
                }
            }
            inside = wn != 0;
            return checkEntered(lat, lon, accuracy, inside, distance);
        }
    }

    private EnterState checkEntered(double lat, double lon, @Nullable Double accuracy, boolean inside, float distance) {
        if (!isEntered()) {
            if (inside) {
                // Entering needs accuracy minus distance to be at most 0.8 × radius. With radius
                // 50 and distance 20, accuracy 55 gives 35 ≤ 40 and enters; accuracy 65 gives 45
                // and leaves the state unchanged. A null accuracy enters at once.
                if (accuracy == null || accuracy - distance <= radius - radius * ACCURACY_TOLERANCE_MULTIPLIER) {
                    return EnterState.ENTER;
                }
            }
        } else {
            if (!inside) {
                return EnterState.EXIT;
            } else {
                // While entered and still inside, a fix whose accuracy minus distance exceeds 1.2
                // × radius forces an exit: radius 50, distance 20, accuracy 85 gives 65 > 60. The
                // gap between 0.8 and 1.2 keeps the state from flipping on small accuracy changes.
                if (accuracy != null && accuracy - distance > radius + radius * ACCURACY_TOLERANCE_MULTIPLIER) {
                    return EnterState.EXIT;
                }
            }
        }
        return EnterState.NO_CHANGE;
    }

    /**
     * Cross product of the edge and the vector to the point, with longitude as x and latitude as
     * y; positive when the point is left of the directed edge, negative when right, zero when on
     * its line.
     */
    private double isWest(double[] startCoordinate, double[] endCoordinate, double lat, double lon) {
        return (endCoordinate[1] - startCoordinate[1]) * (lat - startCoordinate[0])
                - (lon - startCoordinate[1]) * (endCoordinate[0] - startCoordinate[0]);
    }

    private float getDistance(double lat, double lon) {
        float[] results = new float[1];
        Location.distanceBetween(lat, lon, this.lat, this.lon, results);
        return results[0];
    }

    /**
     * True when the second entry from getParents(2) is the same instance as floor, or when it is
     * null, so a geofence without a floor counts as on every floor.
     */
    boolean atFloor(@Nullable ProximiioFloor floor) {
        ProximiioNetworkObject[] parents = getParents(2);
        ProximiioNetworkObject geofenceFloor = parents[1];
        return floor == geofenceFloor || geofenceFloor == null;
    }

    @Override
    boolean update(ProximiioNetworkObject newObject) {
        if (newObject instanceof ProximiioGeofence) {
            ProximiioGeofence newGeofence = (ProximiioGeofence)newObject;
            // Passes this object's own enterID, enterTime and exitID so a refresh from newer data
            // does not reset the entered state.
            init(newGeofence.lat, newGeofence.lon, newGeofence.radius, newGeofence.polygon, newGeofence.address,
                 this.enterID, enterTime, newGeofence.metadata, exitID);
        }
        return super.update(newObject);
    }

    private void init(double lat, double lon, double radius, @Nullable double[][] polygon, @Nullable String address,
                      @Nullable String enterID, @Nullable Long enterTime, @Nullable JSONObject metadata,
                      @Nullable String exitID) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        this.polygon = polygon;
        this.address = address;
        this.enterID = enterID;
        this.enterTime = enterTime;
        this.metadata = metadata;
        this.exitID = exitID;

        //set the description to address field value
        setDescription(address);
    }

    /**
     * Get the place {@link ProximiioPlace} this geofence is on.
     * @return the place
     */
    @SuppressWarnings("unused")
    @Nullable
    public ProximiioPlace getPlace() {
        ProximiioNetworkObject[] parents = getParents(3);
        return (ProximiioPlace) parents[2];
    }

    /**
     * Get the floor {@link ProximiioFloor} this geofence is on.
     * @return the floor
     */
    @SuppressWarnings("unused")
    @Nullable
    public ProximiioFloor getFloor() {
        ProximiioNetworkObject[] parents = getParents(2);
        return (ProximiioFloor) parents[1];
    }

    /**
     * Get the department {@link ProximiioDepartment} this geofence is in.
     * @return the department, null if not in department
     */
    @SuppressWarnings("unused")
    @Nullable
    public ProximiioDepartment getDepartment() {
        return (ProximiioDepartment) getParent();
    }

    public static final Parcelable.Creator<ProximiioGeofence> CREATOR = new Parcelable.Creator<ProximiioGeofence>() {
        @Override
        public ProximiioGeofence createFromParcel(Parcel source) { return new ProximiioGeofence(source); }

        @Override
        public ProximiioGeofence[] newArray(int size) {
            return new ProximiioGeofence[size];
        }
    };

    /**
     * Fields are read in exactly the order writeToParcel wrote them after the superclass data.
     */
    private ProximiioGeofence(Parcel source) {
        super(source);

        lat = source.readDouble();
        lon = source.readDouble();
        radius = source.readDouble();
        polygon = readMultidimensionalDoubleArray(source);
        enterID = source.readString();
        exitID = source.readString();

        if (source.readInt() != 0) {
            enterTime = source.readLong();
        }

        address = source.readString();

        if (source.readInt() != 0) {
            try {
                metadata = new JSONObject(source.readString());
            } catch (JSONException e) {
                Log.w(TAG, "Failed to parse parcel!", e);
            }
        }
    }
}
