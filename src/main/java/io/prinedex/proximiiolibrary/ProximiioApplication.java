package io.prinedex.proximiiolibrary;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration for an Application.
 */
public class ProximiioApplication implements Parcelable {
    /**
     * The default value for native accuracy, {@link NativeAccuracy}.
     */
    public static final NativeAccuracy DEFAULT_NATIVE_ACCURACY = NativeAccuracy.GPS_HIGH_POWER;
    /**
     * The default value for accelerometer mode, {@link AccelerometerMode}.
     */
    public static final AccelerometerMode DEFAULT_ACCELEROMETER = AccelerometerMode.DISABLED;
    /**
     * Default fallback for determining if remote mode is enabled. See {@link #isRemoteMode()}.
     */
    public static final boolean DEFAULT_REMOTE_MODE = false;
    /**
     * Default fallback for determining bluetooth trilateration. See {@link #isBluetoothTrilateration()}.
     */
    public static final boolean DEFAULT_BLUETOOTH_TRILATERATION = true;
    /**
     * Default fallback for determining if geofence positioning is enabled. See {@link #isGeofencePositioning()}.
     */
    public static final boolean DEFAULT_GEOFENCE_POSITIONING = false;
    /**
     * Default fallback for determining current interval. See {@link #isNetworkInterval()}.
     */
    public static final boolean DEFAULT_IS_NETWORK_INTERVAL = false;
    /**
     * Default fallback for determining network interval. See {@link #getNetworkInterval()}.
     */
    public static final int DEFAULT_NETWORK_INTERVAL = 5 * 60 * 1000;
    /**
     * Default fallback for determining native activation time. See {@link #getNativeActivationTime()}.
     */
    public static final int DEFAULT_NATIVE_ACTIVATION_TIME = 30 * 1000;
    /**
     * Maximum supported value for network interval. See {@link #getNetworkInterval()}.
     */
    public static final int MAX_NETWORK_INTERVAL = 60 * 60 * 1000;
    /**
     * Minimum supported value for network interval. See {@link #getNetworkInterval()}.
     */
    public static final int MIN_NETWORK_INTERVAL = 5 * 60 * 1000;

    /**
     * Identifier of target application.
     */
    private String id;
    /**
     * Human readable name of target application.
     */
    private String name;
    /**
     * Enable support for bluetooth devices with Eddystones protocol support.
     */
    private boolean eddystones;
    /**
     * Enable support for bluetooth devices with iBeacons protocol support.
     */
    private boolean iBeacons;
    /**
     * Enable support for IndoorAtlas positioning geofences.
     */
    private boolean indoorAtlas;
    /**
     * IndoorAtlas API Key for application. If indoorAtlas is true, you should also provide {@link #indoorAtlasApiKeySecret}.
     */
    @Nullable
    private String indoorAtlasApiKey;
    /**
     * IndoorAtlas API Key Secret for application. If indoorAtlas is true, you should also provide {@link #indoorAtlasApiKey}.
     */
    @Nullable
    private String indoorAtlasApiKeySecret;
    /**
     * Enable native positioning of geofences.
     */
    private boolean nativePositioning;
    /**
     * Accuracy used for native positioning. See {@link NativeAccuracy}.
     */
    private NativeAccuracy nativeAccuracy;
    /**
     * Enable trilateration of bluetooth devices (iBeacons/Eddystones).
     */
    private boolean bluetoothTrilateration;
    /**
     * Whether the application runs in remote mode.
     */
    private boolean remoteMode;
    /**
     * Time interval used when fetching data from Prinedex.io. See {@link #MAX_NETWORK_INTERVAL} and {@link #MIN_NETWORK_INTERVAL}.
     */
    private int networkInterval;
    /**
     * Is the application set to check for updates via an interval, instead of geofence loader.
     */
    private boolean isNetworkInterval;
    /**
     * Use geofences for location updates.
     */
    private boolean geofencePositioning;
    /**
     * After triggering a position change with a geofence, this is the time the geofence positioning stays active for.
     */
    private int nativeActivationTime;
    /**
     * Enable passive distance measuring via movement tracking with accelerometer.
     * See {@link AccelerometerMode}.
     */
    private AccelerometerMode accelerometer;

    /**
     * The different options for different accelerometer modes defined by {@link #accelerometer}.
     */
    public enum AccelerometerMode {
        /**
         * Accelerometer is disabled.
         */
        DISABLED(0),
        /**
         * Accelerometer will be active when tracking is on and target app is in the foreground.
         */
        FOREGROUND(1),
        /**
         * Accelerometer will be active when tracking is on including when running as a background process.
         */
        ALWAYS(2);
        /**
         * Each value equals the constant's ordinal, and fromInt indexes values() by it, so
         * declaration order and values must stay aligned.
         */
        private int value;
        AccelerometerMode(int value) {
            this.value = value;
        }
        final int toInt() {
            return value;
        }
        static AccelerometerMode fromInt(int value) {
            // For example, 1 gives FOREGROUND, -1 gives DISABLED, and 5 is capped to ALWAYS.
            if (value >= 0 && value < values().length) {
                return values()[value];
            }
            if (value < 0) {
                return DEFAULT_ACCELEROMETER;
            } else {
                return ALWAYS;
            }
        }
    }

    /**
     * The different options for different forms of native positioning accuracy defined by {@link #nativeAccuracy}.
     */
    public enum NativeAccuracy {
        /**
         * Use cellular networks to locate device. Lowest power consumption.
         */
        CELLULAR_LOW_POWER(1),
        /**
         * Use WIFI networks to locate device. Medium power usage.
         */
        WIFI_BALANCED_POWER(2),
        /**
         * Use GPS satellite network to locate device. Most power, default accuracy.
         */
        GPS_HIGH_POWER(3);
        /**
         * Values start at 1, so fromInt maps value v to values()[v - 1].
         */
        private final int value;
        NativeAccuracy(int value) {
            this.value = value;
        }
        final int toInt() {
            return value;
        }
        static NativeAccuracy fromInt(int value) {
            // Only 1 to 3 are valid. 0, negatives and larger numbers fall back to GPS_HIGH_POWER.
            if (value > 0 && value <= values().length) {
                return values()[value - 1];
            }
            return DEFAULT_NATIVE_ACCURACY;
        }
    }

    /**
     * Android requires this static CREATOR for Parcelable types.
     */
    public static final Creator<ProximiioApplication> CREATOR = new Creator<ProximiioApplication>() {
        @Override
        public ProximiioApplication createFromParcel(Parcel in) {
            return new ProximiioApplication(in);
        }

        @Override
        public ProximiioApplication[] newArray(int size) {
            return new ProximiioApplication[size];
        }
    };

    /**
     * Fields are read in exactly the order writeToParcel writes them. Booleans travel as one byte
     * each, with nonzero meaning true.
     */
    protected ProximiioApplication(Parcel in) {
        id = in.readString();
        name = in.readString();
        eddystones = in.readByte() != 0;
        iBeacons = in.readByte() != 0;
        indoorAtlas = in.readByte() != 0;
        indoorAtlasApiKey = in.readString();
        indoorAtlasApiKeySecret = in.readString();
        nativePositioning = in.readByte() != 0;
        // Unknown integers fall back through fromInt instead of throwing.
        nativeAccuracy = NativeAccuracy.fromInt(in.readInt());
        bluetoothTrilateration = in.readByte() != 0;
        remoteMode = in.readByte() != 0;
        // This path bypasses init, so the interval is not clamped here.
        networkInterval = in.readInt();
        isNetworkInterval = in.readByte() != 0;
        geofencePositioning = in.readByte() != 0;
        nativeActivationTime = in.readInt();
        accelerometer = AccelerometerMode.fromInt(in.readInt());
    }

    /**
     * Any field added or reordered here must change the Parcel constructor in the same way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeByte((byte)(eddystones ? 1 : 0));
        dest.writeByte((byte)(iBeacons ? 1 : 0));
        dest.writeByte((byte)(indoorAtlas ? 1 : 0));
        dest.writeString(indoorAtlasApiKey);
        dest.writeString(indoorAtlasApiKeySecret);
        dest.writeByte((byte)(nativePositioning ? 1 : 0));
        // nativeAccuracy must be non-null here. init stores it without a default.
        dest.writeInt(nativeAccuracy.toInt());
        dest.writeByte((byte)(bluetoothTrilateration ? 1 : 0));
        dest.writeByte((byte)(remoteMode ? 1 : 0));
        dest.writeInt(networkInterval);
        dest.writeByte((byte)(isNetworkInterval ? 1 : 0));
        dest.writeByte((byte)(geofencePositioning ? 1 : 0));
        dest.writeInt(nativeActivationTime);
        dest.writeInt(accelerometer.toInt());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    /**
     * Get the defined native accuracy of the application, see {@link NativeAccuracy}.
     * @return Defined native accuracy
     */
    public NativeAccuracy getNativeAccuracy() {
        return nativeAccuracy;
    }

    /**
     * Get the identifier of the application.
     * @return application id
     */
    public String getID() {
        return id;
    }

    /**
     * Get the human readable name of the application.
     * @return name of the application
     */
    public String getName() {
        return name;
    }

    /**
     * Get the status of Eddystones protocol enable state for the application.
     * @return true if devices with Eddystones protocol support should be used.
     */
    public boolean isEddystones() {
        return eddystones;
    }

    /**
     * Get the status of iBeacons protocol enable state for the application.
     * @return true if devices with iBeacons protocol support should be used.
     */
    public boolean isIBeacons() {
        return iBeacons;
    }

    /**
     * Get the status of IndoorAtlas Positioning enable state for the application.
     * @return true if IndoorAtlas Positioning geofences should be used.
     */
    public boolean isIndoorAtlas() {
        return indoorAtlas;
    }

    /**
     * Get the status of Native Positioning enable state for the application.
     * @return true if Native Positioning geofences should be used.
     */
    public boolean isNativePositioning() {
        return nativePositioning;
    }

    /**
     * If {@link #isIndoorAtlas()} is true, this is the value used for IndoorAtlas Positioning geofences.
     * @return IndoorAtlas API key
     */
    @Nullable
    public String getIndoorAtlasApiKey() {
        return indoorAtlasApiKey;
    }

    /**
     * If {@link #isIndoorAtlas()} is true, this is the value used for IndoorAtlas Positioning geofences.
     * @return IndoorAtlas API key secret
     */
    @Nullable
    public String getIndoorAtlasApiKeySecret() {
        return indoorAtlasApiKeySecret;
    }

    /**
     * Get the status of bluetooth trilateration enable state for the application.
     * @return true if bluetooth trilateration should be used.
     */
    public boolean isBluetoothTrilateration() {
        return bluetoothTrilateration;
    }

    /**
     * Get the status of remote mode for the application.
     * @return true if application is running in 'remote' mode.
     */
    public boolean isRemoteMode() {
        return remoteMode;
    }

    /**
     * Get the data fetching interval. See {@link #MAX_NETWORK_INTERVAL} and {@link #MIN_NETWORK_INTERVAL}.
     * @return interval for fetching data from Prinedex.io in milliseconds.
     */
    public int getNetworkInterval() {
        return networkInterval;
    }

    /**
     * Get the status of the application being set to refresh via interval instead of geofence loader.
     * @return true if application is set to refresh data with an interval.
     */
    public boolean isNetworkInterval() {
        return isNetworkInterval;
    }

    /**
     * Get the status of geofences for positioning enable state for the application.
     * @return true if geofences should be used for positioning.
     */
    public boolean isGeofencePositioning() {
        return geofencePositioning;
    }

    /**
     * Native activation time for Geofence Positioning.
     * @return time to keep Geofence accurate positioning on.
     */
    public int getNativeActivationTime() {
        return nativeActivationTime;
    }

    /**
     * Get the defined accelerometer mode, see {@link AccelerometerMode}.
     * @return Defined accelerometer mode
     */
    public AccelerometerMode getAccelerometer() {
        return accelerometer;
    }

    /**
     * Get the JSON data used to store this ProximiioApplication object.
     * @return String containing the JSON data
     */
    @Nullable
    public String getJSON() {
        JSONObject jsonObject = ProximiioJSONHelper.getApplicationJSON(this);
        // A null JSON object from the helper becomes a null string.
        return jsonObject != null ? jsonObject.toString() : null;
    }

    /**
     * Gets an ProximiioApplication object based on the JSON raw data given.
     * @param jsonData the raw JSON data that contains the application data
     * @return ProximiioApplication generated based on the data
     */
    @Nullable
    public static ProximiioApplication fromJSON(String jsonData) {
        try {
            // Parse errors and NullPointerExceptions both result in null rather than an exception.
            return ProximiioJSONHelper.getApplication(new JSONObject(jsonData));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Null boxed arguments are replaced with the DEFAULT_ constants in init.
     */
    ProximiioApplication(String id, String name, boolean eddystones, boolean iBeacons, boolean indoorAtlas, @Nullable String indoorAtlasKey, @Nullable String indoorAtlasSecret, boolean nativePositioning, NativeAccuracy nativeAccuracy, @Nullable Boolean bluetoothTrilateration, @Nullable Boolean remoteMode, @Nullable Boolean isNetworkInterval, @Nullable Integer networkInterval, @Nullable Boolean geofencePositioning, @Nullable Integer nativeActivationTime, @Nullable AccelerometerMode accelerometer) {
        this.init(id, name, eddystones, iBeacons, indoorAtlas, indoorAtlasKey, indoorAtlasSecret, nativePositioning, nativeAccuracy, bluetoothTrilateration, remoteMode, isNetworkInterval, networkInterval, geofencePositioning, nativeActivationTime, accelerometer);
    }

    /**
     * Copies every field through init, so the source's network interval is clamped again. For
     * example, 1000 read from a parcel becomes 300000.
     */
    void update(ProximiioApplication application) {
        this.init(application.id, application.name, application.eddystones, application.iBeacons, application.indoorAtlas, application.indoorAtlasApiKey, application.indoorAtlasApiKeySecret, application.nativePositioning, application.nativeAccuracy, application.bluetoothTrilateration, application.remoteMode, application.isNetworkInterval, application.networkInterval, application.geofencePositioning, application.nativeActivationTime, application.accelerometer);
    }

    private void init(String id, String name, boolean eddystones, boolean iBeacons, boolean indoorAtlas, @Nullable String indoorAtlasKey, @Nullable String indoorAtlasSecret, boolean nativePositioning, NativeAccuracy nativeAccuracy, @Nullable Boolean bluetoothTrilateration, @Nullable Boolean remoteMode, @Nullable Boolean isNetworkInterval, @Nullable Integer networkInterval, @Nullable Boolean geofencePositioning, @Nullable Integer nativeActivationTime, @Nullable AccelerometerMode accelerometer) {
        this.id = id;
        this.name = name;
        this.eddystones = eddystones;
        this.iBeacons = iBeacons;
        this.indoorAtlas = indoorAtlas;
        this.indoorAtlasApiKey = indoorAtlasKey;
        this.indoorAtlasApiKeySecret = indoorAtlasSecret;
        this.nativePositioning = nativePositioning;
        // Unlike the boxed options, a null value is stored as is, with no fallback.
        this.nativeAccuracy = nativeAccuracy;
        // For each boxed option, null means the corresponding DEFAULT_ constant.
        this.bluetoothTrilateration = bluetoothTrilateration != null ? bluetoothTrilateration : DEFAULT_BLUETOOTH_TRILATERATION;
        this.remoteMode = remoteMode != null ? remoteMode : DEFAULT_REMOTE_MODE;
        this.isNetworkInterval = isNetworkInterval != null ? isNetworkInterval : DEFAULT_IS_NETWORK_INTERVAL;
        // The interval is clamped to between MIN_NETWORK_INTERVAL and MAX_NETWORK_INTERVAL. For
        // example, 60000 becomes 300000, 7200000 becomes 3600000, and null gives 300000.
        this.networkInterval = networkInterval != null ? Math.max(Math.min(networkInterval, MAX_NETWORK_INTERVAL), MIN_NETWORK_INTERVAL) : DEFAULT_NETWORK_INTERVAL;
        this.geofencePositioning = geofencePositioning != null ? geofencePositioning : DEFAULT_GEOFENCE_POSITIONING;
        // No range is enforced on the activation time. Only null is replaced.
        this.nativeActivationTime = nativeActivationTime != null ? nativeActivationTime : DEFAULT_NATIVE_ACTIVATION_TIME;
        this.accelerometer = accelerometer != null ? accelerometer : DEFAULT_ACCELEROMETER;
    }
}
