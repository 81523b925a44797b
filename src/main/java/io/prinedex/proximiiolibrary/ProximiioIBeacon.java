/*
 * Holds one iBeacon sighting: its UUID, major and minor identifiers and transmit power on top of
 * the generic BLE device data, with the input type set to iBeacon. The UUID is kept as an
 * uppercase string using Locale.ENGLISH so its casing does not depend on the device locale.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.Nullable;

import java.util.Locale;
import java.util.UUID;

public class ProximiioIBeacon  extends ProximiioBLEDevice {
    private final String uuid;
    private final int major;
    private final int minor;

    @Nullable
    public String getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    ProximiioIBeacon(String mac, int rssi, @Nullable String name, @Nullable UUID uuid, int major, int minor, int txPower) {
        super(mac, rssi, name);
        this.uuid = uuid != null ? uuid.toString().toUpperCase(Locale.ENGLISH) : null;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.type = ProximiioInput.InputType.IBEACON;
    }

    @Override
    void update(ProximiioBLEDevice proximiioBLEDevice, long time) {
        // txPower is copied from the newer sighting before the superclass update runs.
        this.txPower = proximiioBLEDevice.txPower;
        super.update(proximiioBLEDevice, time);
    }

    @Override
    boolean hasDistance() {
        return true;
    }

    /**
     * With input "Lobby" and name "Tag" this gives "Lobby, Tag (Major: 1, Minor: 2)"; input only
     * gives "Lobby (Major: 1, Minor: 2)"; neither gives "Major: 1, Minor: 2" with no parentheses.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        if (getInput() != null) {
            builder.append(getInput().getName());
            if (getName() != null) {
                builder.append(", ");
            } else {
                builder.append(" (");
            }
        }
        if (getName() != null) {
            builder.append(getName());
            builder.append(" (");
        }

        builder.append("Major: ");
        builder.append(major);
        builder.append(", Minor: ");
        builder.append(minor);

        if (getInput() != null || getName() != null) {
            builder.append(")");
        }

        return builder.toString();
    }
}
