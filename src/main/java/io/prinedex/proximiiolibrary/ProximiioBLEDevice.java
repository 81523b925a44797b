/*
 * Represents one BLE device seen in a scan and turns its signal strength into a distance and a
 * proximity band. getDevice parses a raw scan record into an Eddystone, iBeacon or generic device,
 * and takes a first distance sample from RSSI and TX power when a TX power is known. Later update
 * calls add further samples. getDistance averages the samples lazily, caches the result and
 * corrects it for the receiver's height, and getProximity buckets that distance. A Handler-posted
 * runnable acts as a timeout that update pushes back and destroy cancels, and the remaining state
 * is written to and read from a Parcel in one fixed field order.
 */
package io.prinedex.proximiiolibrary;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.Eddystone;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneEID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneTLM;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneUID;
import com.neovisionaries.bluetooth.ble.advertising.EddystoneURL;
import com.neovisionaries.bluetooth.ble.advertising.IBeacon;

import java.util.ArrayList;
import java.util.List;

public class ProximiioBLEDevice implements Parcelable {

    /**
     * Height subtracted from the input's height in getDistance; an input at exactly this height
     * yields a vertical offset of zero and leaves the averaged distance uncorrected.
     */
    private static final double DEFAULT_RECEIVER_HEIGHT = 1;

    private String mac;
    private int rssi;
    @Nullable
    private String name;
    private long updatedAt;
    /**
     * Distance samples appended by calculateAccuracy; they are emptied only by clearAccuracies, so
     * the average covers every sample since the last clear.
     */
    private ArrayList<Double> distances;
    /**
     * Cached average of distances, reset to null whenever a new sample is added so the next
     * getDistance recomputes it.
     */
    @Nullable
    private Double distance;
    @Nullable
    Integer txPower;
    @Nullable
    private Proximity proximity;
    @Nullable
    private ProximiioInput input;
    /**
     * Created only by the three-argument constructor, so it posts to the thread that built the
     * device; neither it nor runnable is written to the Parcel.
     */
    Handler handler;
    private Runnable runnable;
    ProximiioInput.InputType type;

    public static final Parcelable.Creator<ProximiioBLEDevice> CREATOR = new Parcelable.Creator<ProximiioBLEDevice>() {
        public final ProximiioBLEDevice createFromParcel(Parcel in) {
            return new ProximiioBLEDevice(in);
        }

        public final ProximiioBLEDevice[] newArray(int size) {
            return new ProximiioBLEDevice[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each nullable number is
     * preceded by a 0/1 presence flag, and the distance list by its length so the array can be
     * sized before readDoubleArray fills it.
     */
    private ProximiioBLEDevice(Parcel in) {
        mac = in.readString();
        rssi = in.readInt();
        name = in.readString();
        updatedAt = in.readLong();

        distances = new ArrayList<>();
        int valuesSize = in.readInt();
        double[] values = new double[valuesSize];
        in.readDoubleArray(values);
        for (double value : values) {
            distances.add(value);
        }

        int hasD = in.readInt();
        if (hasD != 0) distance = in.readDouble();

        int hasP = in.readInt();
        if (hasP != 0) proximity = Proximity.fromInt(in.readInt());

        input = in.readParcelable(ProximiioInput.class.getClassLoader());

        int hasT = in.readInt();
        if (hasT != 0) txPower = in.readInt();

        type = ProximiioInput.InputType.fromInt(in.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mac);
        out.writeInt(rssi);
        out.writeString(name);
        out.writeLong(updatedAt);

        out.writeInt(distances.size());
        double[] values = new double[distances.size()];
        for (int i = 0; i < distances.size(); i++) {
            values[i] = distances.get(i);
        }
        out.writeDoubleArray(values);

        if (distance != null) {
            out.writeInt(1);
            out.writeDouble(distance);
        } else {
            out.writeInt(0);
        }

        if (proximity != null) {
            out.writeInt(1);
            out.writeInt(proximity.toInt());
        } else {
            out.writeInt(0);
        }

        out.writeParcelable(input, flags);

        if (txPower != null) {
            out.writeInt(1);
            out.writeInt(txPower);
        } else {
            out.writeInt(0);
        }

        // type is written unconditionally, so it must be set before a device is parceled.
        out.writeInt(type.toInt());
    }

    public String getMAC() {
        return mac;
    }

    @Nullable
    public Double getDistance() {
        // The average is computed only when nothing is cached and at least one sample exists; with
        // no samples and no cache the method returns null.
        if (distance == null && !distances.isEmpty()) {
            // Calculate distance
            double average = 0;
            for (double value : distances) {
                average += value;
            }
            distance = average / distances.size();

            // Take out receiver height
            if (input != null) {
                // Treats the average as a slant range and removes the vertical offset by
                // Pythagoras: samples 2.0 and 4.0 average 3.0, and an input height of 2.5 gives an
                // offset of 1.5, so the result is sqrt(9 - 2.25) ≈ 2.60.
                double receiverHeight = Math.abs(input.getHeight() - DEFAULT_RECEIVER_HEIGHT);

                if (distance > receiverHeight) {
                    if (receiverHeight != 0) {
                        distance = Math.sqrt(Math.pow(distance, 2) - Math.pow(receiverHeight, 2));
                    }
                } else {
                    // When the average does not exceed the vertical offset the square root would
                    // have no real result, so a small fixed distance is used instead.
                    distance = 0.1;
                }
            }
        }
        return distance;
    }

    public static enum Proximity {
        UNKNOWN(0),
        IMMEDIATE(1),
        NEAR(2),
        FAR(3);

        private int value;

        Proximity(int value) {
            this.value = value;
        }

        public final int toInt() {
            return value;
        }

        public static Proximity fromInt(int value) {
            // Maps by ordinal position, which matches the stored values 0 to 3; any other value
            // throws ArrayIndexOutOfBoundsException.
            return Proximity.values()[value];
        }
    }

    /**
     * Computes and caches the band on first call; the cache is dropped when update copies a null
     * proximity from the newer reading.
     */
    public Proximity getProximity() {
        if (proximity == null) {
            proximity = calculateProximity(getDistance());
        }
        return proximity;
    }

    @Nullable
    public Integer getTxPower() {
        return txPower;
    }

    public int getRSSI() {
        return rssi;
    }

    @Nullable
    public ProximiioInput getInput() {
        return input;
    }

    void setInput(@Nullable ProximiioInput input) {
        this.input = input;
        // A generic device gets no TX power from its scan record, so the matching filter's value
        // is taken here; this is what makes hasDistance true and lets samples begin for such
        // devices.
        if (type == ProximiioInput.InputType.GENERIC_BLE && input != null && input.getDeviceFilter() != null) {
            txPower = input.getDeviceFilter().getTxPower();
        }
    }

    @Nullable
    public String getName() {
        return name;
    }

    enum LostReason {
        TIMED_OUT,
        INPUT_REMOVED,
        SCAN_STOP,
        APPLICATION_CHANGE
    }

    /**
     * Arms the timeout once; update reschedules this same runnable and destroy cancels it.
     */
    void setRunnable(Runnable runnable, long timeout) {
        this.runnable = runnable;
        this.handler.postDelayed(runnable, timeout);
    }

    @CallSuper
    void destroy() {
        this.handler.removeCallbacks(this.runnable);
    }

    public ProximiioInput.InputType getType() {
        return type;
    }

    ProximiioBLEDevice(String mac, int rssi, @Nullable String name) {
        this.mac = mac;
        this.rssi = rssi;
        this.name = name;
        this.updatedAt = System.nanoTime();
        this.handler = new Handler();
        this.distances = new ArrayList<>();
    }

    /**
     * Uses the first advertising structure that is an Eddystone or iBeacon frame and stops there;
     * an Eddystone frame of an unhandled type also ends the search, leaving ret null.
     */
    static ProximiioBLEDevice getDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String mac = device.getAddress();
        String name = device.getName();

        ProximiioBLEDevice ret = null;
        List<ADStructure> structures = ADPayloadParser.getInstance().parse(scanRecord);
        for (ADStructure structure : structures) {
            if (structure instanceof Eddystone) {
                Eddystone eddystone = (Eddystone)structure;
                switch (eddystone.getFrameType()) {
                    case UID:
                        EddystoneUID uid = (EddystoneUID)eddystone;
                        ret = new ProximiioEddystone(mac,
                                rssi,
                                name,
                                uid.getNamespaceIdAsString(),
                                uid.getInstanceIdAsString(),
                                uid.getTxPower());
                        break;
                    case TLM:
                        EddystoneTLM tlm = (EddystoneTLM)eddystone;
                        ret = new ProximiioEddystone(mac,
                                rssi,
                                name,
                                tlm.getBatteryVoltage(),
                                tlm.getBeaconTemperature(),
                                tlm.getElapsedTime(),
                                tlm.getAdvertisementCount());
                        break;
                    case URL:
                        EddystoneURL url = (EddystoneURL)eddystone;
                        ret = new ProximiioEddystone(mac,
                                rssi,
                                name,
                                url.getURL(),
                                url.getTxPower());
                        break;
                    case EID:
                        EddystoneEID eid = (EddystoneEID)eddystone;
                        ret = new ProximiioEddystone(mac,
                                rssi,
                                name,
                                eid.getEIDAsString(),
                                eid.getTxPower());
                        break;
                    default:
                }
                break;
            } else if (structure instanceof IBeacon) {
                IBeacon beacon = (IBeacon)structure;
                ret = new ProximiioIBeacon(mac,
                        rssi,
                        name,
                        beacon.getUUID(),
                        beacon.getMajor(),
                        beacon.getMinor(),
                        beacon.getPower());
                break;
            }
        }

        // Anything not recognized becomes a generic device with no TX power, so the distance step
        // below is skipped for it.
        if (ret == null) {
            ret = new ProximiioBLEDevice(mac, rssi, name);
            ret.type = ProximiioInput.InputType.GENERIC_BLE;
        }

        // The first distance sample comes from the same advertisement that created the device.
        if (ret.hasDistance()) {
            ret.calculateAccuracy();
        }
        return ret;
    }

    @CallSuper
    void update(ProximiioBLEDevice newDevice, long timeout) {
        // Only proximity and RSSI are taken from the newer reading; samples accumulate on this
        // instance, so each call with a known TX power adds one more value to the average.
        this.proximity = newDevice.proximity;
        this.rssi = newDevice.rssi;

        if (hasDistance()) {
            calculateAccuracy();
        }

        // Moving the pending callback to a fresh delay keeps a device that is still being seen
        // from timing out.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, timeout);
        }
    }

    void clearAccuracies() {
        distances.clear();
    }

    void updateTime() {
        updatedAt = System.nanoTime();
    }

    /**
     * Milliseconds since the last updateTime or construction; for example, 2,500,000,000 ns
     * elapsed gives 2500.
     */
    long updateDelta() {
        return (System.nanoTime() - updatedAt) / 1000000L;
    }

    /*
     * Estimates a distance from the RSSI and TX power and adds it to the samples
     */
    private void calculateAccuracy() {
        if (rssi != 0 && txPower != null && txPower != 0) {
            // Both values are normally negative dBm, so the ratio is positive. For example, rssi
            // -70 with txPower -59 gives a ratio of about 1.186 and a distance of about
            // 0.89976·1.186^7.7095 + 0.111 ≈ 3.47, while rssi -50 gives 0.847^10 ≈ 0.19.
            double ratio = rssi / (double)txPower;
            double newDistance;
            if (ratio < 1.0) {
                newDistance = Math.pow(ratio, 10);
            } else {
                newDistance = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            }
            // An infinite estimate is dropped rather than stored, so it cannot make the average
            // infinite.
            if (!Double.isInfinite(newDistance)) {
                distance = null;
                distances.add(newDistance);
            }
        }
    }

    /**
     * True once a TX power is known, meaning samples can be taken; actuallyHasDistance instead
     * reports whether any sample exists yet.
     */
    boolean hasDistance() {
        return txPower != null;
    }

    boolean actuallyHasDistance() {
        return !distances.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        // Devices are equal by MAC alone, matching hashCode; against a filter, the filter's own
        // equals decides, so a device can equal a filter.
        return  o == this ||
                (o instanceof ProximiioBLEDevice && mac.equals(((ProximiioBLEDevice) o).mac)) ||
                (o instanceof ProximiioBLEDeviceFilter && o.equals(this));
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }

    @Override
    public String toString() {
        return input != null ? input.getName() : mac;
    }

    /**
     * Negative or missing distance gives UNKNOWN, below 0.5 gives IMMEDIATE, 0.5 through 4.0
     * inclusive gives NEAR and above that gives FAR; for example, 4.0 is NEAR and 4.01 is FAR.
     */
    private static Proximity calculateProximity(@Nullable Double d) {
        if (d == null || d < 0.0) {
            return Proximity.UNKNOWN;
        } else if (d < 0.5) {
            return Proximity.IMMEDIATE;
        } else if (d <= 4.0) {
            return Proximity.NEAR;
        } else {
            return Proximity.FAR;
        }
    }

    public static class Comparator implements java.util.Comparator<ProximiioBLEDevice> {
        /**
         * Sorts by ascending distance. A null device or one without a distance sorts after any
         * device with one, and two without distance compare equal. Calling getDistance here may
         * compute and cache each device's average.
         */
        public int compare(@Nullable ProximiioBLEDevice lhs, @Nullable ProximiioBLEDevice rhs) {
            Double lhsDistance = lhs != null ? lhs.getDistance() : null;
            Double rhsDistance = rhs != null ? rhs.getDistance() : null;
            if (lhsDistance != null && rhsDistance != null) {
                return lhsDistance < rhsDistance ? -1 : (lhsDistance > rhsDistance ? 1 : 0);
            }
            return lhsDistance == null ? (rhsDistance != null ? 1 : 0) : -1;
        }
    }
}
