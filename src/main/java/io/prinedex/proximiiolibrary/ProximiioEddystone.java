/*
 * Represents one Eddystone beacon that builds up its state as UID, TLM, URL and EID frames arrive
 * for it. Each frame type has a constructor that fills only that frame's fields and sets one
 * feature bit. update merges a newly parsed copy into the long-lived object and ORs its bits in,
 * so features records every frame type seen so far. The TX power is stored offset by 41 and given
 * back unshifted by getTxPower. A telemetry flag is reset by a delayed task on the inherited
 * handler one hour after it is set.
 */
package io.prinedex.proximiiolibrary;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.URL;
import java.util.Locale;

public class ProximiioEddystone extends ProximiioBLEDevice {
    /**
     * Distinct bit values, so features can hold any combination and hasFeature can test them
     * together.
     */
    public static final int FEATURE_UID = 1;
    public static final int FEATURE_TLM = 2;
    public static final int FEATURE_URL = 4;
    public static final int FEATURE_EID = 8;
    /**
     * 1000 × 60 × 60 = 3,600,000 ms, that is one hour.
     */
    private static final long TELEMETRY_INTERVAL = 1000 * 60 * 60;
    @Nullable
    private String namespace;
    @Nullable
    private String instanceID;
    @Nullable
    private Integer batteryVoltage;
    @Nullable
    private Float temperature;
    @Nullable
    private Long uptime;
    @Nullable
    private Long adCount;
    @Nullable
    private String url;
    @Nullable
    private String eid;
    private int features;
    private boolean sentTelemetry;
    /**
     * Posted by sentTelemetry and cancelled by destroy.
     */
    private Runnable telemetryReset = () -> sentTelemetry = false;

    /**
     * Return the Eddystone Namespace as an upper-case string
     *
     * @return Eddystone Namespace or null if no UID frame was received
     */
    @Nullable
    public String getNamespace() {
        return namespace;
    }

    /**
     * Get the Eddystone InstanceID as an upper-case string
     *
     * @return Eddystone InstanceID or null if no UID frame was received
     */
    @Nullable
    public String getInstanceID() {
        return instanceID;
    }

    /**
     * Return the Eddystone battery voltage
     *
     * @return Eddystone battery voltage or null if no TLM frame was received
     */
    @Nullable
    public Integer getBatteryVoltage() {
        return batteryVoltage;
    }

    /**
     * Return the Eddystone temperature
     *
     * @return Eddystone temperature or null if no TLM frame was received
     */
    @Nullable
    public Float getTemperature() {
        return temperature;
    }

    /**
     * Return the Eddystone uptime
     *
     * @return Eddystone uptime or null if no TLM frame was received
     */
    @Nullable
    public Long getUptime() {
        return uptime;
    }

    /**
     * Return the Eddystone advertisement count
     *
     * @return Eddystone advertisement count or null if no TLM frame was received
     */
    @Nullable
    public Long getAdCount() {
        return adCount;
    }

    @Nullable
    public String getURL() {
        return url;
    }

    @Nullable
    public String getEID() {
        return eid;
    }

    ProximiioEddystone(String mac, int rssi, @Nullable String name, @NonNull String namespace, @NonNull String instanceID, int txPower) {
        this(mac, rssi, name);
        this.namespace = namespace.toUpperCase(Locale.ENGLISH);
        this.instanceID = instanceID.toUpperCase(Locale.ENGLISH);
        // Stored 41 below the frame's value; getTxPower adds it back, so a frame value of -20 is
        // stored as -61 and read as -20.
        this.txPower = txPower - 41;
        features = FEATURE_UID;
    }

    /**
     * TLM frames carry no TX power, so txPower is left untouched here.
     */
    ProximiioEddystone(String mac, int rssi, @Nullable String name, int batteryVoltage, float temperature, long uptime, long adCount) {
        this(mac, rssi, name);
        this.batteryVoltage = batteryVoltage;
        this.temperature = temperature;
        this.uptime = uptime;
        this.adCount = adCount;
        features = FEATURE_TLM;
    }

    ProximiioEddystone(String mac, int rssi, @Nullable String name, @Nullable URL url, int txPower) {
        this(mac, rssi, name);
        // A null URL leaves the field null even though the URL feature bit is set.
        this.url = url != null ? url.toString() : null;
        this.txPower = txPower - 41;
        features = FEATURE_URL;
    }

    ProximiioEddystone(String mac, int rssi, @Nullable String name, @NonNull String eid, int txPower) {
        this(mac, rssi, name);
        this.eid = eid;
        this.txPower = txPower - 41;
        features = FEATURE_EID;
    }

    private ProximiioEddystone(String mac, int rssi, @Nullable String name) {
        super(mac, rssi, name);
        type = ProximiioInput.InputType.EDDYSTONE;
    }

    /**
     * Returns true if any bit of the mask is set. hasFeature(FEATURE_UID | FEATURE_TLM) is true
     * when either frame was seen.
     */
    public boolean hasFeature(int feature) {
        return (features & feature) != 0;
    }

    boolean hasSentTelemetry() {
        return sentTelemetry;
    }

    /**
     * The flag stays set for TELEMETRY_INTERVAL, after which the posted task clears it.
     */
    void sentTelemetry() {
        sentTelemetry = true;
        handler.postDelayed(telemetryReset, TELEMETRY_INTERVAL);
    }

    @Override
    void destroy() {
        super.destroy();
        // Removes a pending telemetry reset so it cannot run after the device is destroyed.
        handler.removeCallbacks(telemetryReset);
    }

    @Override
    void update(ProximiioBLEDevice copy, long updateRate) {
        if (copy instanceof ProximiioEddystone) {
            ProximiioEddystone copyEddystone = (ProximiioEddystone) copy;
            // Only the fields of the copy's own frame type are merged. A copy holding more than
            // one bit matches no case and only adds its bits below.
            switch (copyEddystone.features) {
                case FEATURE_UID:
                    namespace = copyEddystone.namespace;
                    instanceID = copyEddystone.instanceID;
                    txPower = copyEddystone.txPower;
                    break;

                case FEATURE_TLM:
                    batteryVoltage = copyEddystone.batteryVoltage;
                    temperature = copyEddystone.temperature;
                    adCount = copyEddystone.adCount;
                    uptime = copyEddystone.uptime;
                    break;

                case FEATURE_URL:
                    txPower = copyEddystone.txPower;
                    url = copyEddystone.url;
                    break;

                case FEATURE_EID:
                    txPower = copyEddystone.txPower;
                    eid = copyEddystone.eid;
                    break;
            }
            // Bits only accumulate: a beacon that has sent UID (1) and then TLM (2) ends with
            // features 3.
            features |= copyEddystone.features;
        }
        super.update(copy, updateRate);
    }

    // Frames that carry a TX power allow distance estimation
    @Override
    boolean hasDistance() {
        // Mask 1|4|8 = 13. A TLM-only beacon (2) gives 2 & 13 = 0, so false; after a UID frame (3)
        // the result is 1, so true.
        return hasFeature(FEATURE_UID | FEATURE_URL | FEATURE_EID);
    }

    @Override
    public String toString() {
        // With input "Lobby" and name "B1": "Lobby, B1 (InstanceID: X)". Input only: "Lobby
        // (InstanceID: X)". Name only: "B1 (InstanceID: X)". Neither: "InstanceID: X". The
        // instance ID prints as "null" before any UID frame arrives.
        StringBuilder builder = new StringBuilder();
        if (getInput() != null) {
            builder.append(getInput().getName());
            if (getName() != null) builder.append(", ");
            else builder.append(" (");
        }
        if (getName() != null) {
            builder.append(getName());
            builder.append(" (");
        }
        builder.append("InstanceID: ");
        builder.append(instanceID);
        if (getInput() != null || getName() != null) builder.append(")");
        return builder.toString();
    }

    @Override
    @Nullable
    public Integer getTxPower() {
        // Undoes the -41 offset applied in the constructors; null stays null.
        return txPower != null ? txPower + 41 : null;
    }
}
