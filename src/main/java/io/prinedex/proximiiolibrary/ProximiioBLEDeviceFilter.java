/*
 * Describes one beacon an input is bound to: an iBeacon by UUID, major and minor, an Eddystone by
 * namespace and instance ID, or a generic BLE device by MAC and TX power. Each constructor sets
 * only the fields of its kind and upper-cases the identifiers with an English locale, so the
 * stored form never depends on the device's default locale. equals compares the filter against
 * other filters or against scanned devices, and the fields travel through a Parcel in one fixed
 * order.
 */
package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;
import java.util.Objects;

public class ProximiioBLEDeviceFilter implements Parcelable {

    /**
     * Chooses which identifier fields are meaningful; the others stay null or 0.
     */
    private final ProximiioInput.InputType inputType;
    private String uuid;
    private int major;
    private int minor;
    private String namespace;
    private String instanceID;
    private String mac;
    /**
     * Used only by generic filters; ProximiioBLEDevice.setInput copies it into a generic device so
     * that device's distance can be estimated.
     */
    private int txPower;

    public static final Parcelable.Creator<ProximiioBLEDeviceFilter> CREATOR = new Parcelable.Creator<ProximiioBLEDeviceFilter>() {
        public final ProximiioBLEDeviceFilter createFromParcel(Parcel in) {
            return new ProximiioBLEDeviceFilter(in);
        }

        public final ProximiioBLEDeviceFilter[] newArray(int size) {
            return new ProximiioBLEDeviceFilter[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes, starting with the integer form of the type.
     */
    private ProximiioBLEDeviceFilter(Parcel in) {
        inputType = ProximiioInput.InputType.fromInt(in.readInt());
        uuid = in.readString();
        major = in.readInt();
        minor = in.readInt();
        namespace = in.readString();
        instanceID = in.readString();
        mac = in.readString();
        txPower = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(inputType.toInt());
        out.writeString(uuid);
        out.writeInt(major);
        out.writeInt(minor);
        out.writeString(namespace);
        out.writeString(instanceID);
        out.writeString(mac);
        out.writeInt(txPower);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ProximiioInput.InputType getInputType() {
        return inputType;
    }

    public String getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getInstanceID() {
        return instanceID;
    }

    public String getMAC() {
        return mac;
    }

    public int getTxPower() {
        return txPower;
    }

    public ProximiioBLEDeviceFilter(@NonNull String uuid, int major, int minor) {
        this.uuid = uuid.toUpperCase(Locale.ENGLISH);
        this.major = major;
        this.minor = minor;
        this.inputType = ProximiioInput.InputType.IBEACON;
    }

    public ProximiioBLEDeviceFilter(@NonNull String namespace, @NonNull String instanceID) {
        this.namespace = namespace.toUpperCase(Locale.ENGLISH);
        this.instanceID = instanceID.toUpperCase(Locale.ENGLISH);
        this.inputType = ProximiioInput.InputType.EDDYSTONE;
    }

    /**
     * Kept apart from the Eddystone constructor by its int second parameter.
     */
    public ProximiioBLEDeviceFilter(@NonNull String mac, int txPower) {
        this.mac = mac.toUpperCase(Locale.ENGLISH);
        this.txPower = txPower;
        this.inputType = ProximiioInput.InputType.GENERIC_BLE;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (obj instanceof ProximiioBLEDeviceFilter) {
            ProximiioBLEDeviceFilter filter = (ProximiioBLEDeviceFilter)obj;
            // Switches on the other filter's kind and requires this filter to be of the same kind;
            // two generic filters also need the same TX power, not just the same MAC.
            switch (filter.inputType) {
                case IBEACON:
                    return inputType == ProximiioInput.InputType.IBEACON &&
                            uuid.equals(filter.uuid) &&
                            major == filter.major &&
                            minor == filter.minor;
                case EDDYSTONE:
                    return inputType == ProximiioInput.InputType.EDDYSTONE &&
                            namespace.equals(filter.namespace) &&
                            instanceID.equals(filter.instanceID);
                case GENERIC_BLE:
                    return inputType == ProximiioInput.InputType.GENERIC_BLE &&
                            mac.equals(filter.mac) &&
                            txPower == filter.txPower;
            }
        }

        // Device identifiers are compared as given, so they match only when they are already in
        // the upper case these constructors store.
        if (obj instanceof ProximiioEddystone) {
            ProximiioEddystone device = (ProximiioEddystone)obj;
            if (inputType == ProximiioInput.InputType.EDDYSTONE &&
                    namespace.equals(device.getNamespace()) &&
                    instanceID.equals(device.getInstanceID())) {
                return true;
            }
        } else if (obj instanceof ProximiioIBeacon) {
            ProximiioIBeacon device = (ProximiioIBeacon)obj;
            if (inputType == ProximiioInput.InputType.IBEACON &&
                    uuid.equals(device.getUUID()) &&
                    major == device.getMajor() &&
                    minor == device.getMinor()) {
                return true;
            }
        }

        // Also reached by Eddystone and iBeacon devices that did not match above, since they are
        // ProximiioBLEDevice instances; a generic filter then matches any device with its MAC,
        // regardless of TX power or device kind.
        if (obj instanceof ProximiioBLEDevice) {
            ProximiioBLEDevice device = (ProximiioBLEDevice)obj;
            return inputType == ProximiioInput.InputType.GENERIC_BLE &&
                    mac.equals(device.getMAC());
        }

        return false;
    }

    /**
     * Fields that a filter's type leaves unset stay null or 0, so hashing them all keeps equal
     * filters hashing alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(inputType, uuid, major, minor, namespace, instanceID, mac, txPower);
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        // Shows only the identifiers of the filter's kind; a generic filter shows its MAC without
        // the TX power.
        switch (inputType) {
            case IBEACON:
                str.append(getUUID());
                str.append(", ");
                str.append(getMajor());
                str.append(", ");
                str.append(getMinor());
                break;
            case EDDYSTONE:
                str.append(getNamespace());
                str.append(", ");
                str.append(getInstanceID());
                break;
            case GENERIC_BLE:
                str.append(mac);
                break;
        }
        return str.toString();
    }
}
