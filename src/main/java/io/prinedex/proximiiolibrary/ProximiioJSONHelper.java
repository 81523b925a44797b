/*
 * Converts between the server's JSON messages and the library's model objects in both directions.
 * The static get*JSON builders turn places, floors, departments, inputs, geofences, applications,
 * events, telemetry, positions and the device's own details into JSONObjects for sending. The
 * parsers getPlace, getFloor, getDepartment, getInput, getGeofence and getApplication rebuild
 * model objects from received JSON. Parsers rely on tryGet helpers that catch JSONException and
 * give null or a default, so a malformed field makes a parser return null instead of throwing.
 * putDeviceFilter and jsonToDeviceFilter use the same filter keys, and the coordinate helpers use
 * the same array shape, so both directions match.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and constants, so it is never instantiated for its work; all its
 * methods are package-private or private.
 */
class ProximiioJSONHelper {
    private static final String TAG = "ProximiioJSONHelper";
    private static final boolean logAll = false;

    // Contains code for both server-to-app and app-to-server JSON message parsing

    //--------------------------
    // server-to-app JSON parsing
    //--------------------------

    @Nullable
    private static String[] parseGeneric(JSONObject data) {
        // Both fields go through tryGetString, so a missing value, a JSON null, the literal string
        // "null" or a whitespace-only value all count as absent.
        String id = tryGetString(data, "id");
        String name = tryGetString(data, "name");

        // result vector must not contain any null values
        String[] result = new String[]{id, name};
        // Index 0 is the id and index 1 the name, the order every parser relies on. If either is
        // absent the whole array becomes null, so callers test one reference instead of two; e.g.
        // {"id":"a1","name":"  "} yields null.
        for (int i = 0; i < 2; i++) if (result[i] == null) { result = null; break; }
        return result;
    }

    @Nullable
    private static String tryGetString(JSONObject data, String tag) {
        String result = null;

        try {
            // isNull is true both for a missing key and for a JSON null, so getString is only
            // reached when a value is present.
            if (!data.isNull(tag)) {
                result = data.getString(tag);
                // A server string "null" is treated like a JSON null. Otherwise surrounding
                // whitespace is trimmed and an empty result also maps to null; e.g. " Lobby "
                // becomes "Lobby" and "   " becomes null.
                if (result.equals("null")) result = null;
                else {
                    result = result.trim();
                    if (result.isEmpty()) result = null;
                }
            }
        } catch (JSONException err) { /* ignore exception, assume null */ }

        return result;
    }

    @Nullable
    private static double[] tryGetLocation(JSONObject data, ProximiioNetworkObject.ObjectType objectType) {
        double[] result = null;

        try {
            String location;
            // Each object type keeps its coordinates under its own key: places under location,
            // inputs under marker and geofences under area. Any other type returns null before
            // anything is read.
            switch (objectType) {
                default: return result;
                case PLACES: location = "location"; break;
                case INPUTS: location = "marker"; break;
                case GEOFENCES: location = "area"; break;
            }

            // The chosen key must hold an object with numeric lat and lng. If either is missing,
            // getDouble throws and the method returns null, so a half-filled location is never
            // returned.
            if (!data.isNull(location)) {
                JSONObject locationObject = data.getJSONObject(location);
                double lat = locationObject.getDouble("lat");
                double lng = locationObject.getDouble("lng");

                // The result is {lat, lng} in that order, which the parsers read as location[0]
                // and location[1].
                result = new double[]{lat, lng};
            }
        } catch (JSONException err) { /* ignore exception, assume null */ }

        return result;
    }

    private static String[] tryGetTags(JSONObject parentData) {
        // Starts as an empty array so callers always get a non-null array; a missing, null or
        // unreadable tags entry leaves it empty.
        String[] tags = new String[0];

        if (!parentData.isNull("tags")) {
            try {
                JSONArray tagArray = parentData.getJSONArray("tags");
                tags = jsonToStringArray(tagArray);
            } catch (JSONException err) { /* ignore exception, assume no tags */ }
        }

        return tags;
    }

    @Nullable
    private static Long tryGetLong(JSONObject data, String tag) {
        // Returns null instead of a default so callers can tell an absent value from zero; a value
        // getLong cannot convert also gives null.
        Long result = null;

        try {
            if (!data.isNull(tag))
                result = data.getLong(tag);
        } catch (JSONException err) { /* ignore exception, assume null */ }

        return result;
    }

    @Nullable
    private static Double tryGetDouble(JSONObject data, String tag) {
        // Follows the same pattern as tryGetLong for doubles; getGeofence uses a null result to
        // reject geofences that have no radius.
        Double result = null;

        try {
            if (!data.isNull(tag))
                result = data.getDouble(tag);
        } catch (JSONException err) { /* ignore exception, assume null */ }

        return result;
    }

    @Nullable
    private static Boolean tryGetBoolean(JSONObject data, String tag) {
        // The boxed Boolean keeps three states: true, false, and null for absent or unreadable.
        // getDepartment and getApplication pass that null straight to constructors.
        Boolean result = null;

        try {
            if (!data.isNull(tag))
                result = data.getBoolean(tag);
        } catch (JSONException err) { /* ignore exception, assume null */ }

        return result;
    }

    private static boolean getBoolean(JSONObject data, String tag, boolean defaultValue) {
        // Unlike tryGetBoolean, an absent, null or unreadable value falls back to defaultValue;
        // e.g. getBoolean(settings, "eddystone", false) gives false when the key is missing.
        boolean result = defaultValue;

        try {
            if (!data.isNull(tag))
                result = data.getBoolean(tag);
        } catch (JSONException err) { /* ignore exception, assume default */ }

        return result;
    }

    @Nullable
    private static double[][] tryGetAnchors(JSONObject data) {
        double[][] result = null;

        try {
            // Anchors are an array of {lat, lng} objects, so jsonToCoordinates is called with
            // isArray false. One malformed entry makes the whole result null instead of a partial
            // list.
            if (!data.isNull("anchors")) {
                JSONArray anchorArray = data.getJSONArray("anchors");
                result = jsonToCoordinates(anchorArray, false);
            }
        } catch (JSONException err) { /* ignore exception, assume null */ }

        return result;
    }

    //--------------------------
    // app-to-server JSON creation
    //--------------------------

    @Nullable
    static JSONObject getUserJSON(String userID, Context context) {
        // The top level carries the id, the default locale and the platform, and a nested data
        // object collects build and configuration details. Any JSONException turns the whole
        // result into null.
        JSONObject data = new JSONObject();
        try {
            data.put("id", userID);

            Locale currentLocale = Locale.getDefault();
            data.put("locale", currentLocale.toString());
            data.put("platform", "android");

            // Additional data
            final Configuration config = context.getResources().getConfiguration();
            JSONObject userData = new JSONObject();

            userData.put("version", android.os.Build.VERSION.RELEASE);
            userData.put("board", android.os.Build.BOARD);
            userData.put("bootloader", android.os.Build.BOOTLOADER);
            userData.put("brand", android.os.Build.BRAND);

            // Configuration.densityDpi exists only from API 17, so on older releases the
            // densityDPI key is left out.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                userData.put("densityDPI", config.densityDpi);

            userData.put("device", android.os.Build.DEVICE);
            userData.put("display", android.os.Build.DISPLAY);
            userData.put("fingerprint", android.os.Build.FINGERPRINT);
            userData.put("fontScale", config.fontScale);

            userData.put("hardKeyboardHidden", config.hardKeyboardHidden);
            userData.put("hardware", android.os.Build.HARDWARE);
            userData.put("host", android.os.Build.HOST);
            userData.put("id", android.os.Build.ID);
            userData.put("keyboard", config.keyboard);
            userData.put("keyboardHidden", config.keyboardHidden);

            // Before API 24 the deprecated single locale field is used, and from API 24 the first
            // entry of the locale list is used, so localeData is written on every release.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                //noinspection deprecation
                userData.put("localeData", config.locale.toString());
            } else {
                userData.put("localeData", config.getLocales().get(0).toString());
            }

            userData.put("manufacturer", android.os.Build.MANUFACTURER);

            userData.put("mcc", config.mcc);
            userData.put("mnc", config.mnc);
            userData.put("model", android.os.Build.MODEL);
            userData.put("navigation", config.navigation);
            userData.put("navigationHidden", config.navigationHidden);
            userData.put("orientation", config.orientation);
            userData.put("product", android.os.Build.PRODUCT);
            userData.put("radio", android.os.Build.getRadioVersion());

            userData.put("screenHeightDP", config.screenHeightDp);
            userData.put("screenWidthDP", config.screenWidthDp);
            userData.put("smallestScreenWidthDP", config.smallestScreenWidthDp);
            userData.put("screenLayout", config.screenLayout);

            JSONArray supportedABIs = new JSONArray();
            // Before API 21 only the deprecated CPU_ABI is sent, wrapped in an array so that
            // supportedABIs has the same shape on every release.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                //noinspection deprecation
                supportedABIs.put(android.os.Build.CPU_ABI);
            } else {
                for (String abi : Build.SUPPORTED_ABIS)
                    supportedABIs.put(abi);
            }
            userData.put("supportedABIs", supportedABIs);

            userData.put("tags", android.os.Build.TAGS);
            userData.put("time", android.os.Build.TIME);
            userData.put("touchscreen", config.touchscreen);
            userData.put("type", android.os.Build.TYPE);
            userData.put("uiMode", config.uiMode);
            userData.put("user", android.os.Build.USER);

            userData.put("app", context.getPackageName());
            userData.put("SDK", ProximiioService.VERSION);

            data.put("data", userData);
        } catch (JSONException err) { data = null; }

        return data;
    }

    /**
     * Writes the id and name shared by all network objects. A null id is written as
     * JSONObject.NULL, so the id key is present with a JSON null instead of being left out.
     */
    private static void putBaseJSON(JSONObject data, ProximiioNetworkObject obj) throws JSONException {
        String id = obj.getID();

        if (id != null)
            data.put("id", id);
        else
            data.put("id", JSONObject.NULL);

        data.put("name", obj.getName());
    }

    @Nullable
    static JSONObject getPlaceJSON(ProximiioPlace place) {
        JSONObject data = new JSONObject();

        try {
            putBaseJSON(data, place);

            // An empty address is turned into null and then written as JSON null, so "" and null
            // send the same thing; the venue id below is handled the same way.
            String address = place.getAddress();
            if (address != null) if (address.isEmpty()) address = null;
            if (address != null) data.put("address", address);
            else data.put("address", JSONObject.NULL);

            // Coordinates go under location as lat and lng, the shape tryGetLocation reads for
            // PLACES, so getPlace can read a place written here.
            JSONObject location = new JSONObject();
            location.put("lat", place.getLat());
            location.put("lng", place.getLon());
            data.put("location", location);

            String indoorAtlasVenueID = place.getIndoorAtlasVenueID();
            if (indoorAtlasVenueID != null) if (indoorAtlasVenueID.isEmpty()) indoorAtlasVenueID = null;
            if (indoorAtlasVenueID != null) data.put("indooratlasvenueid", indoorAtlasVenueID);
            else data.put("indooratlasvenueid", JSONObject.NULL);

            // getTags must return a non-null array here, because stringArrayToJSON loops over it
            // directly.
            data.put("tags", stringArrayToJSON(place.getTags()));
        } catch (JSONException err) { data = null; }

        return data;
    }

    @Nullable
    static JSONObject getFloorJSON(ProximiioFloor floor) {
        JSONObject data = new JSONObject();

        try {
            putBaseJSON(data, floor);
            // place_id is the floor's parent id, and getFloor requires place_id when it reads a
            // floor back.
            data.put("place_id", floor.getParentID());

            // Unlike getPlaceJSON, empty strings are sent as they are; only a null becomes JSON
            // null.
            String indoorAtlasFloorPlanID = floor.getIndoorAtlasFloorPlanID();
            if (indoorAtlasFloorPlanID != null)
                data.put("indooratlas_floorplan_id", indoorAtlasFloorPlanID);
            else
                data.put("indooratlas_floorplan_id", JSONObject.NULL);

            String floorPlanURL = floor.getFloorPlanURL();
            if (floorPlanURL != null)
                data.put("floorplan_image_url", floorPlanURL);
            else
                data.put("floorplan_image_url", JSONObject.NULL);

            // level is written as an integer or as JSON null; getFloor reads it with getInt, so a
            // JSON null becomes a null level again.
            Integer floorNumber = floor.getFloorNumber();
            if (floorNumber != null)
                data.put("level", floorNumber);
            else
                data.put("level", JSONObject.NULL);
        } catch (JSONException err) { data = null; }

        return data;
    }

    @Nullable
    static JSONObject getDepartmentJSON(ProximiioDepartment department) {
        JSONObject data = new JSONObject();

        try {
            putBaseJSON(data, department);

            data.put("name", department.getName());

            // The six flags use the same keys that getDepartment reads with tryGetBoolean.
            data.put("exclusiveTrilateration", department.isExclusiveTrilateration());
            data.put("modifyPositioning", department.isModifyPositioning());
            data.put("eddystones", department.isEddystones());
            data.put("iBeacons", department.isIBeacons());
            data.put("indoorAtlas", department.isIndoorAtlas());
            data.put("nativePositioning", department.isNativePositioning());

            // place_id is the parent id of the department's parent, and floor_id is the
            // department's own parent id. getParent() must be non-null here, since its result is
            // dereferenced directly.
            data.put("place_id", department.getParent().getParentID());
            data.put("floor_id", department.getParentID());

            data.put("tags", stringArrayToJSON(department.getTags()));
        } catch (JSONException err) { data = null; }

        return data;
    }

    @Nullable
    static JSONObject getInputJSON(ProximiioInput input) {
        JSONObject data = new JSONObject();

        try {
            putBaseJSON(data, input);
            // A null parent id is sent as JSON null, so department_id is always present.
            data.put("department_id", (input.getParentID() != null) ? input.getParentID() : JSONObject.NULL);

            // inputData becomes the nested data object: marker and height are added here, and
            // putDeviceFilter adds the filter fields.
            JSONObject inputData = new JSONObject();

            // Marker
            JSONObject marker = new JSONObject();
            marker.put("lat", input.getLat());
            marker.put("lng", input.getLon());
            inputData.put("marker", marker);
            inputData.put("height", input.getHeight());

            // putDeviceFilter writes type into the outer object and attaches inputData under data;
            // getInput reads both back from those same places.
            putDeviceFilter(data, inputData, input);
        } catch (JSONException err) { data = null; }

        return data;
    }

    /**
     * Builds the short beacon description attached to events and device lists. It returns null
     * when the input has no device filter, and callers then leave out the beacon key. A
     * JSONException is logged and also gives null.
     */
    @Nullable
    private static JSONObject getShortInputJSON(ProximiioInput input) {
        JSONObject data = null;

        try {
            ProximiioBLEDeviceFilter filter = input.getDeviceFilter();

            if (filter != null) {
                data = new JSONObject();

                // type is the enum name in lower case, e.g. IBEACON gives "ibeacon" and
                // GENERIC_BLE gives "generic_ble". These differ from the "iBeacon" and
                // "Generic_BLE" strings putDeviceFilter writes, and the key names differ too:
                // namespace and instance_id here, namespaceid and instanceid there.
                data.put("type", filter.getInputType().toString().toLowerCase(Locale.ENGLISH));

                // Any input type without a case below keeps only the type key.
                switch (filter.getInputType()) {
                    case IBEACON:
                        data.put("uuid", filter.getUUID());
                        data.put("major", filter.getMajor());
                        data.put("minor", filter.getMinor());
                        break;

                    case EDDYSTONE:
                        data.put("namespace", filter.getNamespace());
                        data.put("instance_id", filter.getInstanceID());
                        break;

                    case GENERIC_BLE:
                        data.put("mac", filter.getMAC());
                        data.put("txPower", filter.getTxPower());
                        break;
                }
            }
        } catch (JSONException err) {
            Log.e(TAG, "JSONException!", err);
            data = null;
        }

        return data;
    }

    @Nullable
    static JSONObject getGeofenceJSON(ProximiioGeofence geofence) {
        JSONObject data = new JSONObject();

        try {
            putBaseJSON(data, geofence);

            // The circle, meaning area plus radius, is written when there is no polygon or when
            // any of lat, lng or radius is non-zero. A geofence with a polygon and lat 0, lng 0,
            // radius 0 sends only the polygon and leaves out both keys.
            if (geofence.getPolygon() == null || geofence.getLat() != 0 ||
                    geofence.getLon() != 0 || geofence.getRadius() != 0) {
                JSONObject location = new JSONObject();
                location.put("lat", geofence.getLat());
                location.put("lng", geofence.getLon());
                data.put("area", location);
                data.put("radius", geofence.getRadius());
            }

            // The polygon is sent as an array of number arrays, the shape jsonToCoordinates reads
            // with isArray true.
            data.put("polygon", (geofence.getPolygon() != null) ? getCoordinateArrayJSON(geofence.getPolygon()) : JSONObject.NULL);

            String address = geofence.getAddress();
            if (address != null) if (address.isEmpty()) address = null;
            if (address != null) data.put("address", address);
            else data.put("address", JSONObject.NULL);

            // In the array from getParents(3), index 0 is used as the department and index 2 as
            // the place; index 1 is not used here. A null entry becomes JSON null.
            ProximiioNetworkObject[] parents = geofence.getParents(3);
            ProximiioNetworkObject place = parents[2];
            ProximiioNetworkObject department = parents[0];
            data.put("place_id", (place != null) ? place.getID() : JSONObject.NULL);
            data.put("department_id", (department != null) ? department.getID() : JSONObject.NULL);
            data.put("metadata", (geofence.getMetadata() != null) ? geofence.getMetadata() : JSONObject.NULL);
        } catch (JSONException err) { data = null; }

        return data;
    }

    @Nullable
    static JSONObject getApplicationJSON(ProximiioApplication application) {
        JSONObject data = new JSONObject();

        try {
            data.put("name", application.getName());
            data.put("type", "mobile");

            JSONObject settings = new JSONObject();

            // The settings keys match the ones getApplication reads, so an application written
            // here parses back to the same values; gpsgeofences carries the native positioning
            // flag.
            settings.put("gpsgeofences", application.isNativePositioning());
            // Both enums are sent as their toInt values, and getApplication maps them back with
            // fromInt.
            settings.put("nativeAccuracy", application.getNativeAccuracy().toInt());
            settings.put("eddystone", application.isEddystones());
            settings.put("ibeacons", application.isIBeacons());
            settings.put("indooratlas", application.isIndoorAtlas());

            String apiKey = application.getIndoorAtlasApiKey();
            String apiKeySecret = application.getIndoorAtlasApiKeySecret();

            // Missing IndoorAtlas credentials are sent as JSON null instead of being left out.
            settings.put("indooratlasapikey", (apiKey != null) ? apiKey : JSONObject.NULL);
            settings.put("indooratlasapikeysecret", (apiKeySecret != null) ? apiKeySecret : JSONObject.NULL);

            settings.put("bleTrilateration", application.isBluetoothTrilateration());
            settings.put("remoteMode", application.isRemoteMode());
            settings.put("isNetworkInterval", application.isNetworkInterval());
            settings.put("networkInterval", application.getNetworkInterval());
            settings.put("geofencePositioning", application.isGeofencePositioning());
            settings.put("nativeActivation", application.getNativeActivationTime());
            settings.put("accelerometer", application.getAccelerometer().toInt());

            data.put("settings", settings);

            String id = application.getID();
            // An application without an id sends JSON null for id.
            data.put("id", id != null ? id : JSONObject.NULL);
        } catch (JSONException err) { data = null; }

        return data;
    }

    /**
     * Builds a geofence enter or exit event. Top-level fields identify the event and link the
     * enter and exit records, and a nested data object carries the location, geofence, visitor,
     * parent ids and observed beacons. It returns null when the geofence lacks the ids the event
     * needs or when any put fails.
     */
    @Nullable
    static JSONObject getEventJSON(double lat, double lng, @Nullable Double accuracy,
                                   ProximiioGeofence geofence, @Nullable ProximiioInput signal,
                                   @Nullable Set<ProximiioBLEDevice> signals,
                                   ProximiioGeofence.Event event, ProximiioGeofence.EventType type,
                                   String id) {
        JSONObject data = new JSONObject();

        try {
            // One timestamp serves both createdAt and the dwell time, so the two agree.
            long now = System.currentTimeMillis();

            // Required data

            data.put("createdAt", now);
            data.put("event", event.toString().toLowerCase(Locale.ENGLISH));

            switch (event) {
                case ENTER:
                    // An enter event uses the geofence's enter id as its own id; without that id
                    // no JSON is produced.
                    if (geofence.getEnterID() == null) {
                        Log.e(TAG, "Null enterID in geofence enter! WTF!");
                        return null;
                    }

                    data.put("id", geofence.getEnterID());

                    // If an exit id already exists, the enter record links to it.
                    if (geofence.getExitID() != null)
                        data.put("exit_event_id", geofence.getExitID());

                    break;

                case EXIT:
                    // An exit needs the enter id to link back to and the enter time to compute
                    // dwell time; if either is missing, the result is null.
                    if (geofence.getEnterID() == null || geofence.getEnterTime() == null) {
                        Log.e(TAG, "Null enterID or enterTime in geofence exit! WTF!");
                        return null;
                    }

                    data.put("enter_event_id", geofence.getEnterID());
                    // Dwell time is the gap from the enter time to now, divided by 1000 to turn
                    // milliseconds into seconds; e.g. 125400 ms after entering gives about 125.
                    data.put("dwellTime", (now - geofence.getEnterTime()) / 1000);

                    // The exit id becomes this record's id only when one has been set.
                    if (geofence.getExitID() != null)
                        data.put("id", geofence.getExitID());

                    break;
            }

            // Optional data
            JSONObject eventData = new JSONObject();
            JSONObject location = new JSONObject();

            location.put("lat", lat);
            location.put("lng", lng);
            // Accuracy is optional and its key is left out when null; the cast unboxes the Double.
            if (accuracy != null) location.put("accuracy", (double)accuracy);
            eventData.put("location", location);
            eventData.put("geofence_id", geofence.getID());

            if (geofence.getMetadata() != null) eventData.put("geofence_metadata", geofence.getMetadata());
            eventData.put("type", type.toString().toLowerCase(Locale.ENGLISH));

            eventData.put("visitor_id", id);

            // Indexes 0, 1 and 2 of the returned array are written as department_id, floor_id and
            // place_id.
            String[] parentIDs = ProximiioNetwork.getParentIDs(geofence, signal);
            // A lower level is written only when the level above it is present. For example,
            // {"d1","f1",null} writes d1 and f1 here, and place_id becomes JSON null below.
            if (parentIDs[0] != null) {
                eventData.put("department_id", parentIDs[0]);

                if (parentIDs[1] != null) {
                    eventData.put("floor_id", parentIDs[1]);

                    if (parentIDs[2] != null)
                        eventData.put("place_id", parentIDs[2]);
                }
            }

            // in case only second or third index is null, let the server know
            if (parentIDs[0] == null) eventData.put("department_id", JSONObject.NULL);
            if (parentIDs[1] == null) eventData.put("floor_id", JSONObject.NULL);
            if (parentIDs[2] == null) eventData.put("place_id", JSONObject.NULL);

            // The signal that triggered the event is recorded by its input id, plus its short
            // beacon description when it has a filter.
            if (signal != null) {
                eventData.put("input_id", signal.getID());

                JSONObject beaconSample = getShortInputJSON(signal);
                if (beaconSample != null) eventData.put("beacon", beaconSample);
            }

            // All observed devices go under inputs; getDevicesJSON returns null for a null set or
            // when no device has an input, and then the key is left out.
            JSONArray fullSignals = getDevicesJSON(signals);
            if (fullSignals != null) eventData.put("inputs", fullSignals);

            data.put("data", eventData);
        } catch (JSONException err) {
            Log.e(TAG, "Error in event JSON! WTF!", err);
            data = null;
        }

        return data;
    }

    /**
     * Turns a set of observed BLE devices into an array of {input_id, beacon} objects and skips
     * devices with no matched input. It returns null instead of an empty array when the set is
     * null or nothing remains, so callers can leave the key out. A JSONException is logged and
     * also gives null.
     */
    @Nullable
    private static JSONArray getDevicesJSON(@Nullable Set<ProximiioBLEDevice> signals) {
        JSONArray result = null;

        if (signals != null) {
            try {
                JSONArray devicesArray = new JSONArray();

                for (ProximiioBLEDevice device : signals) {
                    ProximiioInput input = device.getInput();
                    if (input == null) continue;

                    JSONObject jsonSignal = new JSONObject();

                    jsonSignal.put("input_id", input.getID());

                    JSONObject beaconSample = getShortInputJSON(input);
                    if (beaconSample != null) jsonSignal.put("beacon", beaconSample);

                    devicesArray.put(jsonSignal);
                }

                if (devicesArray.length() != 0)
                    result = devicesArray;
            } catch (JSONException err) {
                Log.e(TAG, "JSONException!", err);
            }
        }

        return result;
    }

    /**
     * Wraps an Eddystone's telemetry readings with the input and visitor ids; pdu takes the
     * advertisement count, and createdAt is the time this JSON is built.
     */
    @Nullable
    static JSONObject getTelemetryJSON(ProximiioEddystone eddystone, ProximiioInput input, String visitorID) {
        JSONObject data = new JSONObject();

        try {
            data.put("input_id", input.getID());
            data.put("visitor_id", visitorID);

            // Parse telemetry data into object
            JSONObject eddystoneData = new JSONObject();

            eddystoneData.put("namespace", eddystone.getNamespace());
            eddystoneData.put("instance_id", eddystone.getInstanceID());
            eddystoneData.put("batteryvoltage", eddystone.getBatteryVoltage());
            eddystoneData.put("temperature", eddystone.getTemperature());
            eddystoneData.put("uptime", eddystone.getUptime());
            eddystoneData.put("pdu", eddystone.getAdCount());
            eddystoneData.put("createdAt", System.currentTimeMillis());

            data.put("data", eddystoneData);
        } catch (JSONException err) {
            Log.e(TAG, "Invalid input in telemetry JSON! WTF!", err);
            data = null;
        }

        return data;
    }

    /**
     * Builds a position update. Floor, department, signals, external id and distance are each
     * optional and are left out, not sent as null, when absent. place_id comes from the floor's
     * parent id, so it is sent only when a floor is known.
     */
    @Nullable
    static JSONObject getPositionJSON(double lat, double lng, double accuracy,
                                      ProximiioGeofence.EventType type,
                                      @Nullable ProximiioFloor currentFloor,
                                      @Nullable ProximiioDepartment currentDepartment,
                                      @Nullable Set<ProximiioBLEDevice> signals,
                                      @Nullable String externalID,
                                      @Nullable Float distance,
                                      @Nullable Float totalDistance,
                                      @Nullable Long from, @Nullable Long till,
                                      String id) {
        JSONObject data = new JSONObject();

        try {
            JSONObject location = new JSONObject();
            location.put("lat", lat);
            location.put("lng", lng);
            location.put("accuracy", accuracy);
            data.put("location", location);
            data.put("type", type.toString().toLowerCase(Locale.ENGLISH));

            if (currentFloor != null) {
                data.put("floor_id", currentFloor.getID());
                data.put("place_id", currentFloor.getParentID());
            }

            if (currentDepartment != null)
                data.put("department_id", currentDepartment.getID());

            data.put("visitor_id", id);
            data.put("createdAt", System.currentTimeMillis());

            JSONArray jsonSignals = getDevicesJSON(signals);
            if (jsonSignals != null) data.put("inputs", jsonSignals);

            if (externalID != null) data.put("external_id", externalID);

            // The distance block needs all four values, and if any is null none of them is sent;
            // e.g. distance 12.5 with till null leaves out the whole block.
            if (distance != null && totalDistance != null && from != null && till != null) {
                JSONObject distanceData = new JSONObject();
                distanceData.put("distance", distance);
                distanceData.put("distance_total", totalDistance);
                // The casts unbox the Long parameters to long before they are put.
                distanceData.put("from", (long)from);
                distanceData.put("till", (long)till);
                data.put("distance", distanceData);
            }
        } catch (JSONException err) {
            Log.e(TAG, "Invalid JSON in position update! WTF!", err);
            data = null;
        }

        return data;
    }

    // Network objects to app

    @Nullable
    static ProximiioPlace getPlace(JSONObject data) {
        ProximiioPlace place = null;

        // A place needs an id, a name and a location object with lat and lng, and without any of
        // them null is returned. The address, venue id and tags are optional.
        String[] genericData = parseGeneric(data);
        double[] location = tryGetLocation(data, ProximiioNetworkObject.ObjectType.PLACES);

        if (location != null && genericData != null) {
            String address = tryGetString(data, "address");
            // genericData[1] is the name and genericData[0] the id, following parseGeneric's
            // order.
            place = new ProximiioPlace(genericData[1], location[0], location[1], genericData[0],
                    address, tryGetString(data, "indooratlasvenueid"),
                    tryGetTags(data));
        }

        return place;
    }

    @Nullable
    static ProximiioFloor getFloor(JSONObject data) {
        ProximiioFloor floor = null;

        String[] genericData = parseGeneric(data);
        String placeID = tryGetString(data, "place_id");

        // A floor needs an id, a name and a place_id. Anchors, the IndoorAtlas plan id, the image
        // URL and the level are optional and may be null.
        if (placeID != null && genericData != null) {
            double[][] anchors = tryGetAnchors(data);
            Integer level = null;
            // getInt throws for a missing, JSON-null or non-numeric level, which leaves level
            // null.
            try { level = data.getInt("level"); } catch (JSONException err) { /* assume null */ }

            floor = new ProximiioFloor(genericData[1], tryGetString(data, "indooratlas_floorplan_id"),
                    tryGetString(data, "floorplan_image_url"), placeID, genericData[0],
                    anchors, level, true);
        }

        return floor;
    }

    @Nullable
    static ProximiioDepartment getDepartment(JSONObject data) {
        ProximiioDepartment department = null;

        String[] genericData = parseGeneric(data);
        String floorID = tryGetString(data, "floor_id");

        // A department needs an id, a name and a floor_id. Each positioning flag is passed as a
        // nullable Boolean, which is null when its key is absent.
        if (floorID != null && genericData != null) {
            department = new ProximiioDepartment(genericData[1], genericData[0], floorID,
                    tryGetTags(data), tryGetBoolean(data, "exclusiveTrilateration"),
                    tryGetBoolean(data, "modifyPositioning"), tryGetBoolean(data, "eddystones"),
                    tryGetBoolean(data, "iBeacons"), tryGetBoolean(data, "indoorAtlas"),
                    tryGetBoolean(data, "nativePositioning"));
        }

        return department;
    }

    @Nullable
    static ProximiioInput getInput(JSONObject data) {
        ProximiioInput input = null;

        JSONObject inputData;

        // An input needs an id, a name, a type and a nested data object whose marker holds lat and
        // lng. A missing data object makes getJSONObject throw, and the method returns null.
        try {
            String[] genericData = parseGeneric(data);
            String inputType = tryGetString(data, "type");
            inputData = data.getJSONObject("data");
            double[] location = tryGetLocation(inputData, ProximiioNetworkObject.ObjectType.INPUTS);

            if (inputType != null && genericData != null && location != null) {
                String departmentID = tryGetString(data, "department_id");
                ProximiioInput.InputType inputTypeConstant;

                try {
                    // "Eddystone Beacon" contains a space, so it cannot match an enum name and is
                    // mapped by hand. Other names are upper-cased to the enum name, e.g. "iBeacon"
                    // gives IBEACON and "Generic_BLE" gives GENERIC_BLE, and an unknown name
                    // returns null.
                    if (inputType.equals("Eddystone Beacon"))
                        inputTypeConstant = ProximiioInput.InputType.EDDYSTONE;
                    else
                        inputTypeConstant = ProximiioInput.InputType.valueOf(inputType.toUpperCase(Locale.ENGLISH));
                } catch (IllegalArgumentException err) {
                    return input;
                }

                // The filter fields sit in the same data object as marker and height, where
                // putDeviceFilter writes them.
                ProximiioBLEDeviceFilter deviceFilter = jsonToDeviceFilter(inputData, inputTypeConstant);

                Double height = tryGetDouble(inputData, "height");

                // Only a CUSTOM input may lack a device filter; an input of any other type with
                // incomplete filter fields is rejected.
                if (deviceFilter == null
                        && inputTypeConstant != ProximiioInput.InputType.CUSTOM) return input;

                input = new ProximiioInput(genericData[1], departmentID, genericData[0], inputTypeConstant,
                        location[0], location[1], deviceFilter, height);
            }
        } catch (JSONException err) { /* ignore exception, assume null */ }

        return input;
    }

    @Nullable
    static ProximiioGeofence getGeofence(JSONObject data) {
        ProximiioGeofence geofence = null;

        String[] genericData = parseGeneric(data);
        Double radius = tryGetDouble(data, "radius");
        double[] location = tryGetLocation(data, ProximiioNetworkObject.ObjectType.GEOFENCES);

        // A geofence needs an id, a name, a positive radius and an area object with lat and lng.
        // For example, radius 0 or a missing radius returns null even when a polygon is present.
        if (genericData != null && radius != null && radius > 0 && location != null) {
            String address;

            // The address is taken first from the name inside a location object, and from the
            // address field when that path is missing.
            try { address = data.getJSONObject("location").getString("name"); }
            catch (JSONException err) { address = tryGetString(data, "address"); }

            String departmentID = tryGetString(data, "department_id");

            // Metadata
            boolean hasMetadata = false;
            boolean hasOfflineEvent = false;
            JSONObject metadataObject = null;

            if (!data.isNull("metadata")) {
                hasMetadata = true;
            }

            if (!data.isNull("offlineOutput")) {
                hasOfflineEvent = true;
            }

            // metadata wins when both keys are present, and offlineOutput is used only when
            // metadata is absent. The chosen value must be an object, or metadataObject stays
            // null.
            if (hasMetadata || hasOfflineEvent) {
                try {
                    metadataObject = data.getJSONObject(hasMetadata ? "metadata" : "offlineOutput");
                } catch (JSONException err) { /* ignore exception, assume null */ }
            }

            double[][] polygon = null;

            // The polygon is an array of number pairs; one malformed pair makes the whole polygon
            // null while the geofence is still built.
            if (!data.isNull("polygon")) {
                try {
                    JSONArray polygonArray = data.getJSONArray("polygon");
                    if (polygonArray != null)
                        polygon = jsonToCoordinates(polygonArray, true);
                } catch (JSONException err) { /* ignore exception, assume null */ }
            }

            geofence = new ProximiioGeofence(genericData[1], genericData[0], departmentID,
                    location[0], location[1], radius, polygon, address, null, null, metadataObject, null);
        }

        return geofence;
    }

    @Nullable
    static ProximiioApplication getApplication(JSONObject data) {
        ProximiioApplication application = null;

        String type = tryGetString(data, "type");
        String name = tryGetString(data, "name");

        // Only applications of type mobile are parsed; any other type, or a missing settings
        // object, gives null.
        if (type != null && type.equals("mobile")) {
            String id = tryGetString(data, "id");
            JSONObject settings;

            try { settings = data.getJSONObject("settings"); }
            catch (JSONException err) { return application; }

            if (name != null && id != null && settings != null) {
                // The three flags read with getBoolean default to false, while the flags read with
                // tryGetBoolean below stay null when absent.
                boolean eddystone = getBoolean(settings, "eddystone", false);
                boolean ibeacons = getBoolean(settings, "ibeacons", false);
                boolean gpsgeofences = getBoolean(settings, "gpsgeofences", false);
                Long nativeAccuracy = tryGetLong(settings, "nativeAccuracy");
                // A missing nativeAccuracy falls back to DEFAULT_NATIVE_ACCURACY's int value,
                // which fromInt then maps back; accelerometer below works the same way.
                ProximiioApplication.NativeAccuracy nativeAccuracyConstant = ProximiioApplication.NativeAccuracy.fromInt(
                        (int) ((nativeAccuracy != null) ? nativeAccuracy : ProximiioApplication.DEFAULT_NATIVE_ACCURACY.toInt())
                );
                boolean indoorAtlas = getBoolean(settings, "indooratlas", false);
                String indoorAtlasApiKey = tryGetString(settings, "indooratlasapikey");
                String indoorAtlasApiKeySecret = tryGetString(settings, "indooratlasapikeysecret");

                if (indoorAtlasApiKey != null)
                    if (indoorAtlasApiKey.isEmpty()) indoorAtlasApiKey = null;
                if (indoorAtlasApiKeySecret != null)
                    if (indoorAtlasApiKeySecret.isEmpty()) indoorAtlasApiKeySecret = null;

                Boolean bleTrilateration = tryGetBoolean(settings, "bleTrilateration");
                Boolean remoteMode = tryGetBoolean(settings, "remoteMode");
                Boolean networkInterval = tryGetBoolean(settings, "isNetworkInterval");
                Long networkIntervalTemp = tryGetLong(settings, "networkInterval");
                // The long values are narrowed to int with a plain cast, so a value outside the
                // int range wraps instead of failing; e.g. 4294967297 becomes 1.
                Integer networkIntervalValue = (networkIntervalTemp != null) ?
                        (int)(long)networkIntervalTemp : null;
                Boolean geofencePositioning = tryGetBoolean(settings, "geofencePositioning");
                Long nativeActivationTemp = tryGetLong(settings, "nativeActivation");
                Integer nativeActivationValue = (nativeActivationTemp != null) ?
                        (int)(long)nativeActivationTemp : null;
                Long accelerometer = tryGetLong(settings, "accelerometer");
                ProximiioApplication.AccelerometerMode accelerometerConstant =
                        ProximiioApplication.AccelerometerMode.fromInt(
                                (int) ((accelerometer != null) ? accelerometer : ProximiioApplication.DEFAULT_ACCELEROMETER.toInt())
                        );

                application = new ProximiioApplication(id, name, eddystone, ibeacons, indoorAtlas,
                        indoorAtlasApiKey, indoorAtlasApiKeySecret, gpsgeofences, nativeAccuracyConstant,
                        bleTrilateration, remoteMode, networkInterval, networkIntervalValue,
                        geofencePositioning, nativeActivationValue, accelerometerConstant);
            }
        }

        return application;
    }

    //--------------------------
    // convenience methods
    //--------------------------

    static JSONArray stringArrayToJSON(String[] strings) {
        // Keeps the element order; strings must not be null, since the loop dereferences it.
        JSONArray array = new JSONArray();

        for (String entry : strings)
            array.put(entry);

        return array;
    }

    /**
     * Throws instead of skipping when an element cannot be read, so tryGetTags ends up with no
     * tags at all in that case.
     */
    static String[] jsonToStringArray(JSONArray array) throws JSONException {
        String[] strings = new String[array.length()];

        for (int i = 0; i < array.length(); i++)
            strings[i] = array.getString(i);

        return strings;
    }

    /**
     * Each inner array is copied value by value, so its length is kept. Android's
     * JSONArray.put(double) throws for NaN or infinite values, and the catch then makes the whole
     * result null.
     */
    @Nullable
    static JSONArray getCoordinateArrayJSON(double[][] coordinates) {
        JSONArray coordinateArray = null;

        try {
            coordinateArray = new JSONArray();

            for (double[] latLng : coordinates) {
                JSONArray array = new JSONArray();

                for (double value : latLng)
                    array.put(value);

                coordinateArray.put(array);
            }
        } catch (JSONException err) { coordinateArray = null; }

        return coordinateArray;
    }

    /**
     * Always produces pairs. With isArray true each element is read as a two-number array,
     * otherwise as an object with lat and lng. Extra values are ignored, and a short or malformed
     * element throws to the caller.
     */
    static double[][] jsonToCoordinates(JSONArray coordinateArray, boolean isArray) throws JSONException {
        double[][] coordinates = new double[coordinateArray.length()][];

        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = new double[2];

            if (isArray) {
                JSONArray array = coordinateArray.getJSONArray(i);
                coordinates[i][0] = array.getDouble(0);
                coordinates[i][1] = array.getDouble(1);
            } else {
                JSONObject latLng = coordinateArray.getJSONObject(i);
                coordinates[i][0] = latLng.getDouble("lat");
                coordinates[i][1] = latLng.getDouble("lng");
            }
        }

        return coordinates;
    }

    /**
     * Runs putDeviceFilter but returns only the inner data object with the filter fields; the
     * outer object that holds type is discarded. For a CUSTOM input or a missing filter, the
     * result is an empty object.
     */
    @Nullable
    static JSONObject getDeviceFilterJSON(ProximiioInput input) {
        JSONObject jsonObject = new JSONObject();
        JSONObject dataObject = new JSONObject();

        JSONObject data;

        try {
            putDeviceFilter(jsonObject, dataObject, input);
            data = dataObject;
        } catch (JSONException err) { data = null; }

        return data;
    }

    /**
     * Each type needs all of its fields, or the result is null: uuid, major and minor for IBEACON;
     * namespaceid and instanceid for EDDYSTONE; mac and txPower for GENERIC_BLE. Any other type,
     * CUSTOM included, yields null.
     */
    @Nullable
    static ProximiioBLEDeviceFilter jsonToDeviceFilter(JSONObject data, ProximiioInput.InputType inputTypeConstant) {
        ProximiioBLEDeviceFilter deviceFilter = null;

        switch (inputTypeConstant) {
            case IBEACON: {
                String uuid = tryGetString(data, "uuid");
                Long major = tryGetLong(data, "major");
                Long minor = tryGetLong(data, "minor");

                if (uuid == null || major == null || minor == null) return null;

                // major and minor are narrowed from long to int with a plain cast.
                deviceFilter = new ProximiioBLEDeviceFilter(uuid, (int) (long) major, (int) (long) minor);
            }
            break;

            case EDDYSTONE: {
                String namespaceID = tryGetString(data, "namespaceid");
                String instanceID = tryGetString(data, "instanceid");

                if (namespaceID == null || instanceID == null) return null;

                deviceFilter = new ProximiioBLEDeviceFilter(namespaceID, instanceID);
            }
            break;

            case GENERIC_BLE: {
                String mac = tryGetString(data, "mac");
                Long txPower = tryGetLong(data, "txPower");

                if (mac == null || txPower == null) return null;

                deviceFilter = new ProximiioBLEDeviceFilter(mac, (int) (long) txPower);
            }
            break;
        }

        return deviceFilter;
    }

    /**
     * Writes the server's type string into jsonObject and the filter fields into dataObject, then
     * nests dataObject under data. getInput parses these type strings back, and a null filter
     * leaves dataObject unchanged.
     */
    private static void putDeviceFilter(JSONObject jsonObject, JSONObject dataObject,
                                        ProximiioInput input) throws JSONException {
        switch (input.getInputType()) {
            case IBEACON: {
                jsonObject.put("type", "iBeacon");
                ProximiioBLEDeviceFilter deviceFilter = input.getDeviceFilter();

                if (deviceFilter != null) {
                    dataObject.put("uuid", deviceFilter.getUUID());
                    dataObject.put("major", deviceFilter.getMajor());
                    dataObject.put("minor", deviceFilter.getMinor());
                }
            }
            break;

            case EDDYSTONE: {
                jsonObject.put("type", "Eddystone Beacon");
                ProximiioBLEDeviceFilter deviceFilter = input.getDeviceFilter();

                if (deviceFilter != null) {
                    dataObject.put("namespaceid", deviceFilter.getNamespace());
                    dataObject.put("instanceid", deviceFilter.getInstanceID());
                }
            }
            break;

            case GENERIC_BLE: {
                jsonObject.put("type", "Generic_BLE");
                ProximiioBLEDeviceFilter deviceFilter = input.getDeviceFilter();

                if (deviceFilter != null) {
                    dataObject.put("mac", deviceFilter.getMAC());
                    dataObject.put("txPower", deviceFilter.getTxPower());
                }
            }
            break;

            case CUSTOM: {
                jsonObject.put("type", "Custom"); // No data needed
            }
            break;
        }

        // This runs for every input type, so the data key is present even for CUSTOM inputs.
        jsonObject.put("data", dataObject);
    }

    // concat additional data to json object
    static void concatJSONArrays(JSONArray array1, JSONArray array2) {
        // Appends each element of array1 to the end of array2 in order, changing array2 and
        // leaving array1 as it is. A JSONException is logged and stops the copy, keeping the
        // elements already added.
        try {
            for (int i = 0; i < array1.length(); i++)
                array2.put(array1.get(i));
        } catch (JSONException err) { Log.e(TAG, "JSONException at concatJSONArrays!", err); }
    }

    static void concatJSONObjects(JSONObject object1, JSONObject object2) {
        // Copies each key of object1 into object2, replacing any value object2 already holds under
        // the same key; object1 is not changed.
        try {
            Iterator<String> it = object1.keys();

            while (it.hasNext()) {
                String key = it.next();
                object2.put(key, object1.get(key));
            }
        } catch (JSONException err) { Log.e(TAG, "JSONException at concatJSONObjects! (" + object1.toString() + ")", err); }
    }
}
