/*
 * Client-side handle to a bound Android service that handles positioning, login and registration,
 * and edits to places, floors, departments, inputs, geofences and applications. The constructor
 * starts and binds the service. Until onServiceConnected delivers the service API, most calls are
 * recorded as ProximiioAPITask entries (method name, arguments, parameter types) and replayed in
 * call order once the binding arrives. The add and edit methods validate and normalise their
 * arguments, build the matching object and hand it on, returning false when validation fails.
 * Package-private request methods show UI through an Activity attached with setActivity, and the
 * results must be routed back through onRequestPermissionsResult and onActivityResult. After
 * destroy or destroyService, a one-way flag turns nearly every call into a no-op.
 */
package io.prinedex.proximiiolibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ResolvableApiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Each instance owns one binding to ProximiioService and identifies itself to it by the id given
 * to the constructor. It is single-use, because destroy sets a flag that is never cleared.
 */
public class ProximiioAPI {
    /**
     * Public action identifiers; every ACTION_ constant declared here also appears in ALL_ACTIONS
     * below.
     */
    public static final String ACTION_FOUND_DEVICE = "io.prinedex.proximiiolibrary.action.FOUND_DEVICE";
    public static final String ACTION_OUTPUT = "io.prinedex.proximiiolibrary.action.OUTPUT";
    public static final String ACTION_POSITION = "io.prinedex.proximiiolibrary.action.POSITION";

    public static final String ACTION_GEOFENCE_ENTER = "io.prinedex.proximiiolibrary.action.GEOFENCE_ENTER";
    public static final String ACTION_GEOFENCE_EXIT = "io.prinedex.proximiiolibrary.action.GEOFENCE_EXIT";
    public static final String ACTION_GEOFENCE_EVENT_METADATA = "io.prinedex.proximiiolibrary.action.GEOFENCE_EVENT_METADATA";

    public static final String ACTION_LOGGED_IN = "io.prinedex.proximiiolibrary.action.LOGGED_IN";
    public static final String ACTION_LOGIN_FAILED = "io.prinedex.proximiiolibrary.action.LOGIN_FAILED";

    public static final String ACTION_REGISTERED = "io.prinedex.proximiiolibrary.action.REGISTERED";
    public static final String ACTION_REGISTRATION_FAILED = "io.prinedex.proximiiolibrary.action.REGISTRATION_FAILED";

    public static final String ACTION_LOST_DEVICE = "io.prinedex.proximiiolibrary.action.LOST_DEVICE";

    public static final String ACTION_ADDED_PLACE = "io.prinedex.proximiiolibrary.action.ADDED_PLACE";
    public static final String ACTION_ADDED_FLOOR = "io.prinedex.proximiiolibrary.action.ADDED_FLOOR";
    public static final String ACTION_ADDED_DEPARTMENT = "io.prinedex.proximiiolibrary.action.ADDED_DEPARTMENT";
    public static final String ACTION_ADDED_INPUT = "io.prinedex.proximiiolibrary.action.ADDED_INPUT";
    public static final String ACTION_ADDED_GEOFENCE = "io.prinedex.proximiiolibrary.action.ADDED_GEOFENCE";
    public static final String ACTION_ADDED_APPLICATION = "io.prinedex.proximiiolibrary.action.ADDED_APPLICATION";

    public static final String ACTION_UPDATED_PLACE = "io.prinedex.proximiiolibrary.action.UPDATED_PLACE";
    public static final String ACTION_UPDATED_FLOOR = "io.prinedex.proximiiolibrary.action.UPDATED_FLOOR";
    public static final String ACTION_UPDATED_DEPARTMENT = "io.prinedex.proximiiolibrary.action.UPDATED_DEPARTMENT";
    public static final String ACTION_UPDATED_INPUT = "io.prinedex.proximiiolibrary.action.UPDATED_INPUT";
    public static final String ACTION_UPDATED_GEOFENCE = "io.prinedex.proximiiolibrary.action.UPDATED_GEOFENCE";
    public static final String ACTION_UPDATED_APPLICATION = "io.prinedex.proximiiolibrary.action.UPDATED_APPLICATION";

    public static final String ACTION_REMOVED_PLACE = "io.prinedex.proximiiolibrary.action.REMOVED_PLACE";
    public static final String ACTION_REMOVED_FLOOR = "io.prinedex.proximiiolibrary.action.REMOVED_FLOOR";
    public static final String ACTION_REMOVED_DEPARTMENT = "io.prinedex.proximiiolibrary.action.REMOVED_DEPARTMENT";
    public static final String ACTION_REMOVED_INPUT = "io.prinedex.proximiiolibrary.action.REMOVED_INPUT";
    public static final String ACTION_REMOVED_GEOFENCE = "io.prinedex.proximiiolibrary.action.REMOVED_GEOFENCE";
    public static final String ACTION_REMOVED_APPLICATION = "io.prinedex.proximiiolibrary.action.REMOVED_APPLICATION";

    public static final String ACTION_ITEMS_LOADED = "io.prinedex.proximiiolibrary.action.ITEMS_LOADED";
    public static final String ACTION_CHANGED_FLOOR = "io.prinedex.proximiiolibrary.action.CHANGED_FLOOR";
    public static final String ACTION_CHANGED_DEPARTMENT = "io.prinedex.proximiiolibrary.action.CHANGED_DEPARTMENT";
    public static final String ACTION_ACTIVATED_APPLICATION = "io.prinedex.proximiiolibrary.action.ACTIVATED_APPLICATION";

    public static final String ACTION_DEVICE_STILL = "io.prinedex.proximiiolibrary.action.DEVICE_STILL";
    public static final String ACTION_DEVICE_MOVING = "io.prinedex.proximiiolibrary.action.DEVICE_MOVING";



    /**
     * Extra keys that go with the ACTION_ identifiers; none of them is read or written in this
     * class.
     */
    public static final String EXTRA_AUTH = "io.prinedex.proximiiolibrary.extra.auth";
    public static final String EXTRA_DEVICE = "io.prinedex.proximiiolibrary.extra.device";
    public static final String EXTRA_INPUT = "io.prinedex.proximiiolibrary.extra.input";
    public static final String EXTRA_ACCURACY = "io.prinedex.proximiiolibrary.extra.accuracy";
    public static final String EXTRA_LAT = "io.prinedex.proximiiolibrary.extra.lat";
    public static final String EXTRA_LON = "io.prinedex.proximiiolibrary.extra.lon";
    public static final String EXTRA_FLOOR = "io.prinedex.proximiiolibrary.extra.floor";
    public static final String EXTRA_DEPARTMENT = "io.prinedex.proximiiolibrary.extra.department";
    public static final String EXTRA_APPLICATION = "io.prinedex.proximiiolibrary.extra.application";
    public static final String EXTRA_EVENT_TYPE = "io.prinedex.proximiiolibrary.extra.eventType";
    public static final String EXTRA_EVENT = "io.prinedex.proximiiolibrary.extra.event";
    public static final String EXTRA_PLACE = "io.prinedex.proximiiolibrary.extra.place";
    public static final String EXTRA_GEOFENCE = "io.prinedex.proximiiolibrary.extra.geofence";

    public static final String EXTRA_JSON = "io.prinedex.proximiiolibrary.extra.json";

    public static final String EXTRA_LOGIN_ERROR = "io.prinedex.proximiiolibrary.extra.loginError";
    public static final String EXTRA_REGISTERED = "io.prinedex.proximiiolibrary.extra.registered";
    public static final String EXTRA_REGISTRATION_ERROR = "io.prinedex.proximiiolibrary.extra.registrationError";
    public static final String EXTRA_DWELL_TIME = "io.prinedex.proximiiolibrary.extra.dwellTime";

    public static final String EXTRA_ONLINE = "io.prinedex.proximiiolibrary.extra.online";

    /**
     * Request codes handed to the Activity when asking for permissions, for the location-settings
     * resolution and for Bluetooth enabling. onRequestPermissionsResult and onActivityResult match
     * on them, so they must stay distinct, and the host Activity must forward its results with the
     * codes unchanged.
     */
    public static final int PERMISSION_REQUEST = 111;
    public static final int LOCATION_REQUEST = 113;
    public static final int BLUETOOTH_REQUEST = 114;

    static final String EXTRA_API_CALLBACK = "io.prinedex.proximiiolibrary.extra.apiCallback";
    static final String EXTRA_COMPLETE_JSON = "io.prinedex.proximiiolibrary.extra.completeJSON";

    private static final String TAG = "ProximiioAPI";
    /**
     * Service API taken from the binder; it is non-null only between onServiceConnected and either
     * onServiceDisconnected or destroy. Each forwarding method branches on it: non-null means call
     * the service now, null means append to tasks.
     */
    @Nullable
    private ProximiioServiceAPI api;
    /**
     * Kept here as well as sent to the service, so onServiceConnected can register it again after
     * each connection.
     */
    @Nullable
    private ProximiioListener listener;
    /**
     * Target of the request methods; while it is null they do nothing.
     */
    @Nullable
    private Activity activity;
    /**
     * Null unless destroyService ran. destroy calls api.destroy only when this holds a value, and
     * passes the value on as the erase choice.
     */
    @Nullable
    private Boolean eraseData;
    /**
     * Calls made while unbound. They are replayed in insertion order against api in
     * onServiceConnected and then cleared; destroy also clears them.
     */
    private ArrayList<ProximiioAPITask> tasks;
    /**
     * Client key passed to the service for registering the listener and the foreground client.
     */
    private String id;
    private Context context;
    /**
     * One-way flag set by destroy. Almost every public method returns early once it is true, and
     * onServiceConnected uses it to finish a destroy that happened before the binding arrived.
     */
    private boolean destroying;

    enum API_UI {
        REQUEST_NETWORK,
        REQUEST_BLUETOOTH,
        REQUEST_PERMISSIONS,
        REQUEST_LOCATION
    }

    /**
     * Lists each of the 35 public ACTION_ constants declared above exactly once, in its own order;
     * a new ACTION_ constant must be added here for the list to stay complete.
     */
    static String[] ALL_ACTIONS = {
            ACTION_LOGGED_IN,
            ACTION_GEOFENCE_ENTER,
            ACTION_GEOFENCE_EXIT,
            ACTION_LOGIN_FAILED,
            ACTION_POSITION,
            ACTION_FOUND_DEVICE,
            ACTION_LOST_DEVICE,
            ACTION_OUTPUT,
            ACTION_REGISTERED,
            ACTION_REGISTRATION_FAILED,
            ACTION_CHANGED_FLOOR,
            ACTION_ADDED_PLACE,
            ACTION_ADDED_FLOOR,
            ACTION_ADDED_DEPARTMENT,
            ACTION_ADDED_INPUT,
            ACTION_ADDED_GEOFENCE,
            ACTION_ADDED_APPLICATION,
            ACTION_UPDATED_PLACE,
            ACTION_UPDATED_FLOOR,
            ACTION_UPDATED_DEPARTMENT,
            ACTION_UPDATED_INPUT,
            ACTION_UPDATED_GEOFENCE,
            ACTION_UPDATED_APPLICATION,
            ACTION_REMOVED_PLACE,
            ACTION_REMOVED_FLOOR,
            ACTION_REMOVED_DEPARTMENT,
            ACTION_REMOVED_INPUT,
            ACTION_REMOVED_GEOFENCE,
            ACTION_REMOVED_APPLICATION,
            ACTION_ITEMS_LOADED,
            ACTION_ACTIVATED_APPLICATION,
            ACTION_CHANGED_DEPARTMENT,
            ACTION_GEOFENCE_EVENT_METADATA,
            ACTION_DEVICE_STILL,
            ACTION_DEVICE_MOVING};

    public ProximiioAPI(@NonNull String id, @NonNull Context context, @Nullable ProximiioOptions initialOptions) {
        // The application context is used so that starting, binding and the later unbind do not
        // hold a reference to an Activity.
        this.context = context.getApplicationContext();
        this.id = id;
        tasks = new ArrayList<>();

        // The options passed in may be null. Whatever ProximiioStorage.options returns is what the
        // service receives as the "options" extra and what decides the start mode below.
        initialOptions = ProximiioStorage.options(this.context, initialOptions);

        Intent startIntent = new Intent(this.context, ProximiioService.class);
        startIntent.putExtra("options", initialOptions);

        // From Android O on, startForegroundService obliges the started service to call
        // startForeground soon afterwards, so it is used only when a notification mode other than
        // DISABLED is configured. Otherwise, and on older releases, a plain startService is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && initialOptions.getNotificationMode() != ProximiioOptions.NotificationMode.DISABLED) {
            this.context.startForegroundService(startIntent);
        } else {
            this.context.startService(startIntent);
        }
        // Binding after starting keeps the service running independently of the binding, so
        // unbinding in destroy does not stop it by that alone. The connection result arrives
        // asynchronously in serviceConnection, and until then calls are queued.
        Intent bindIntent = new Intent(this.context, ProximiioService.class);
        this.context.bindService(bindIntent, serviceConnection, Context.BIND_IMPORTANT);
    }

    /**
     * Registers this client as a foreground client under id. Before binding the request is queued,
     * and because tasks replay in order, a start followed by a stop still ends with the client
     * removed.
     */
    public void onStart() {
        if(destroying) {
            return;
        }
        if(api != null) {
            api.addForegroundClient(id);
        } else {
            tasks.add(new ProximiioAPITask("addForegroundClient", new Object[]{ id }, new Class[]{ String.class }));
        }
    }

    /**
     * Counterpart of onStart; it removes id from the service's foreground clients, immediately or
     * through the queue.
     */
    public void onStop() {
        if(destroying) {
            return;
        }
        if(api != null) {
            api.removeForegroundClient(id);
        } else {
            tasks.add(new ProximiioAPITask("removeForegroundClient", new Object[]{ id }, new Class[]{ String.class }));
        }
    }

    /**
     * Tears down in this order: turn off UI requests if an Activity was attached, drop this
     * client's listener, optionally shut the service down, then unbind. If the service is not
     * bound yet, only local state is reset and the flag is set. onServiceConnected later sees the
     * flag and calls destroy again to do the service-side steps. A repeated call finds api null
     * and only clears local state again.
     */
    public void destroy() {
        if(api != null) {
            // This check reads activity, which is why activity is set to null only after this
            // block.
            if(activity != null) {
                api.setUIEnabled(this, false);
            }
            api.removeListener(id);
            if(eraseData != null) {
                api.destroy(eraseData);
            }
            context.unbindService(serviceConnection);
            api = null;
        }
        activity = null;
        listener = null;
        tasks.clear();
        destroying = true;
    }

    /**
     * Ignored after an earlier destroy, so an erase choice cannot be applied afterwards. If the
     * service is not bound yet, the stored value is applied by the deferred destroy that
     * onServiceConnected triggers.
     */
    public void destroyService(boolean eraseData) {
        if(destroying) {
            return;
        }
        this.eraseData = eraseData;
        destroy();
    }

    /**
     * Not queued: the field alone is enough, because onServiceConnected passes the stored listener
     * to the service before replaying tasks. A null listener is forwarded as null while bound.
     */
    public void setListener(@Nullable ProximiioListener listener) {
        if(destroying) {
            return;
        }
        this.listener = listener;
        if(api != null) {
            api.setListener(id, listener);
        }
    }

    /**
     * While bound, UI is enabled or disabled to match whether an Activity is set. While unbound,
     * only a non-null Activity queues setUIEnabled(this, true); a null Activity queues nothing.
     */
    public void setActivity(@Nullable Activity activity) {
        if(destroying) {
            return;
        }
        this.activity = activity;
        if(api != null) {
            api.setUIEnabled(this, this.activity != null);
        } else if(this.activity != null) {
            tasks.add(new ProximiioAPITask("setUIEnabled", new Object[]{ this, true }, new Class[]{ ProximiioAPI.class, boolean.class }));
        }
    }

    /**
     * The credentials are forwarded as given, or kept in the in-memory task queue until the
     * binding arrives.
     */
    public void setLogin(@NonNull String email, @NonNull String password) {
        if(destroying) {
            return;
        }
        if(api != null) {
            api.login(email, password);
        } else {
            tasks.add(new ProximiioAPITask("login", new Object[]{ email, password }, new Class[]{ String.class, String.class }));
        }
    }

    /**
     * The auth string is forwarded as given, or queued until the service is bound.
     */
    public void setAuth(@NonNull String auth) {
        if(destroying) {
            return;
        }
        if(api != null) {
            api.auth(auth);
        } else {
            tasks.add(new ProximiioAPITask("auth", new Object[]{ auth }, new Class[]{ String.class }));
        }
    }

    /**
     * Returns false without contacting the service when no token is stored or the instance is
     * destroyed. True only means a saved-token login was sent or queued, not that it succeeded.
     */
    public boolean trySavedLogin() {
        if(ProximiioStorage.getToken(context) == null || destroying) {
            return false;
        }
        if(api != null) {
            api.loginWithSaved();
        } else {
            // Null argument and type arrays here match loginWithSaved taking no arguments.
            tasks.add(new ProximiioAPITask("loginWithSaved", null, null));
        }
        return true;
    }

    /**
     * The seven strings are forwarded in the order the service method takes them, and the queued
     * task records seven String.class parameter types to match.
     */
    public void register(@NonNull String email, @NonNull String password, @NonNull String firstName, @NonNull String lastName, @NonNull String company, @NonNull String businessFunction, @NonNull String businessType) {
        if(destroying) {
            return;
        }
        if(api != null) {
            api.register(email, password, firstName, lastName, company, businessFunction, businessType);
        } else {
            tasks.add(new ProximiioAPITask("register", new Object[]{ email, password, firstName, lastName, company, businessFunction, businessType }, new Class[]{ String.class, String.class, String.class, String.class, String.class, String.class, String.class }));
        }
    }

    /**
     * ProximiioStorage.getID reports, through the one-element generated array, whether it had to
     * create a new ID instead of returning a stored one. Only a newly generated ID is sent to the
     * service through createUser, or queued. When the instance is destroyed, the new ID is still
     * returned but createUser is skipped.
     */
    public String getVisitorID() {
        boolean[] generated = new boolean[1];
        // This local id shadows the id field, so createUser receives the visitor ID, not the
        // client key.
        String id = ProximiioStorage.getID(context, generated);
        if(generated[0]) {
            if (destroying) {
                return id;
            }
            if (api != null) {
                api.createUser(id);
            } else {
                tasks.add(new ProximiioAPITask("createUser", new Object[]{ id }, new Class[]{ String.class }));
            }
        }
        return id;
    }

    /**
     * The id parameter shadows the client id field, and a null id is dropped silently. When
     * queued, the doubles are boxed in the argument array while the types record double.class,
     * keeping the primitive signature.
     */
    public void customInputPosition(String id, double latitude, double longitude, double accuracy) {
        if(id == null || destroying) {
            return;
        }
        if(api != null) {
            api.customInputPosition(id, latitude, longitude, accuracy);
        } else {
            tasks.add(new ProximiioAPITask("customInputPosition", new Object[]{ id, latitude, longitude, accuracy }, new Class[]{ String.class, double.class, double.class, double.class }));
        }
    }

    /**
     * Before binding only true is queued and false is dropped, so a false passed before the
     * service connects reaches nothing.
     */
    public void setForceBluetooth(boolean forceBluetooth) {
        if(destroying) {
            return;
        }
        if(api != null) {
            api.setBLEForced(forceBluetooth);
        } else if(forceBluetooth) {
            tasks.add(new ProximiioAPITask("setBLEForced", new Object[]{ true }, new Class[]{ boolean.class }));
        }
    }

    /**
     * A null id is forwarded or queued as null.
     */
    public void setApplication(@Nullable String id) {
        if(destroying) {
            return;
        }
        if(api != null) {
            api.setApplication(id);
        } else {
            tasks.add(new ProximiioAPITask("setApplication", new Object[]{ id }, new Class[]{ String.class }));
        }
    }

    /**
     * Must be called from the host Activity's own permission callback. Nothing is queued, so
     * results arriving while unbound or after destroy are discarded.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if(api == null || destroying) {
            return;
        }
        // Each permission is paired with the grant result at the same index. For example,
        // permissions {A, B} with results {0, -1} give {A=0, B=-1}, so grantResults must be at
        // least as long as permissions.
        HashMap<String,Integer> results = new HashMap<>(permissions.length);
        for(int i = 0; i < permissions.length; i++) {
            results.put(permissions[i], grantResults[i]);
        }
        // Only PERMISSION_REQUEST is forwarded; any other code is ignored after the map is built.
        switch (requestCode) {
            case PERMISSION_REQUEST: {
                api.permissionResult(results);
                return;
            }
        }
    }

    /**
     * Results are ignored while unbound or destroyed, and codes other than the two below are
     * ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(api == null || destroying) {
            return;
        }
        switch (requestCode) {
            case LOCATION_REQUEST: {
                // Forwards the outcome of the location-settings resolution started in
                // requestLocation.
                api.locationResult(resultCode, data);
                return;
            }
            case BLUETOOTH_REQUEST: {
                // Nothing from the result is passed on, so the service only learns that the
                // Bluetooth dialog has closed.
                api.bluetoothResult();
                return;
            }
        }
    }

    /**
     * Like the three request methods below, it does nothing without an attached Activity and posts
     * its work to that Activity's UI thread, so it can be called from any thread. This one only
     * shows a long toast.
     */
    void requestNetwork() {
        if(activity == null) {
            return;
        }
        activity.runOnUiThread(() -> Toast.makeText(activity, "Connect to internet please!", Toast.LENGTH_LONG).show());
    }

    /**
     * Opens the system Bluetooth enable dialog; the answer comes back through onActivityResult
     * with BLUETOOTH_REQUEST.
     */
    void requestBluetooth() {
        if(activity == null) {
            return;
        }
        activity.runOnUiThread(() -> activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), BLUETOOTH_REQUEST));
    }

    /**
     * The system's answer comes back through onRequestPermissionsResult with PERMISSION_REQUEST.
     */
    void requestPermissions(String[] permissions) {
        if(activity == null) {
            return;
        }
        activity.runOnUiThread(() -> ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST));
    }

    /**
     * The exception carries the resolution that asks the user to change location settings.
     */
    void requestLocation(ResolvableApiException exception) {
        if(activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                // Show the dialog by calling startResolutionForResult(), and check the
                // result in onActivityResult().
                exception.startResolutionForResult(activity, LOCATION_REQUEST);
            } catch (IntentSender.SendIntentException sendEx) {
                // The failure is only logged, so onActivityResult is not called for this request.
                Log.e(TAG, "SendIntentException!", sendEx);
            }
        });
    }

    /**
     * Shared by addPlace (id null) and editPlace (id set). It rejects a blank name or a destroyed
     * instance, turns a blank indoorAtlasVenueID into null instead of failing, and trims tags,
     * dropping blank ones. Latitude and longitude are not range-checked. True means the place was
     * sent or queued, not that the change has taken effect.
     */
    private boolean validatePlace(String name, double latitude, double longitude, @Nullable String address, @Nullable String indoorAtlasVenueID, @Nullable String[] tags, @Nullable String id) {
        if(destroying || !validateString(name)) {
            return false;
        }

        if (!validateString(indoorAtlasVenueID)) {
            indoorAtlasVenueID = null;
        }

        ProximiioPlace place = new ProximiioPlace(name, latitude, longitude, id, address, indoorAtlasVenueID, getTrimmedTags(tags));
        editNetworkObject(place);
        return true;
    }

    /**
     * Differs from addPlace only by requiring a non-blank id and passing it on.
     */
    public boolean editPlace(String name, double latitude, double longitude, @Nullable String address, @Nullable String indoorAtlasVenueID, @Nullable String[] tags, String id) {
        if(!validateString(id)) {
            return false;
        }
        return validatePlace(name, latitude, longitude, address, indoorAtlasVenueID, tags, id);
    }

    public boolean addPlace(String name, double latitude, double longitude, @Nullable String address, @Nullable String indoorAtlasVenueID, @Nullable String[] tags) {
        return validatePlace(name, latitude, longitude, address, indoorAtlasVenueID, tags, null);
    }

    /**
     * The id is forwarded unchecked, tagged with the PLACES type.
     */
    public void deletePlace(String id) {
        deleteNetworkObject(id, ProximiioNetworkObject.ObjectType.PLACES);
    }

    /**
     * The floor takes its place ID from place.getID() and is also linked to place through
     * setParent, so place is required. A blank floor-plan ID or URL becomes null, and floorNumber
     * may be null. The remaining null and false constructor arguments are the same for every floor
     * built here.
     */
    private boolean validateFloor(String name, @Nullable String indoorAtlasFloorPlanID, @Nullable String floorPlanURL, ProximiioPlace place, @Nullable Integer floorNumber, @Nullable String id) {
        if(destroying || !validateString(name) || place == null) {
            return false;
        }

        if (!validateString(indoorAtlasFloorPlanID)) {
            indoorAtlasFloorPlanID = null;
        }

        if (!validateString(floorPlanURL)) {
            floorPlanURL = null;
        }

        ProximiioFloor floor = new ProximiioFloor(name, indoorAtlasFloorPlanID, floorPlanURL, place.getID(), id, null, floorNumber, false);
        floor.setParent(place);
        editNetworkObject(floor);
        return true;
    }

    public boolean editFloor(String name, @Nullable String indoorAtlasFloorPlanID, @Nullable String floorPlanURL, ProximiioPlace place, @Nullable Integer floorNumber, String id) {
        if(!validateString(id)) {
            return false;
        }
        return validateFloor(name, indoorAtlasFloorPlanID, floorPlanURL, place, floorNumber, id);
    }

    public boolean addFloor(String name, @Nullable String indoorAtlasFloorPlanID, @Nullable String floorPlanURL, ProximiioPlace place, @Nullable Integer floorNumber) {
        return validateFloor(name, indoorAtlasFloorPlanID, floorPlanURL, place, floorNumber, null);
    }

    public void deleteFloor(String id) {
        deleteNetworkObject(id, ProximiioNetworkObject.ObjectType.FLOORS);
    }

    /**
     * Requires a non-blank name and a parent floor, whose ID and reference the department takes.
     * The nullable Booleans pass through unchanged, null included, and null tags become an empty
     * array.
     */
    private boolean validateDepartment(String name, ProximiioFloor floor, String[] tags, @Nullable Boolean exclusiveTrilateration, @Nullable Boolean modifyPositioning, @Nullable Boolean eddystones, @Nullable Boolean iBeacons, @Nullable Boolean indoorAtlas, @Nullable Boolean nativePositioning, @Nullable String id) {
        if(destroying || !validateString(name) || floor == null) {
            return false;
        }
        ProximiioDepartment department = new ProximiioDepartment(name, id, floor.getID(), getTrimmedTags(tags), exclusiveTrilateration, modifyPositioning, eddystones, iBeacons, indoorAtlas, nativePositioning);
        department.setParent(floor);
        editNetworkObject(department);
        return true;
    }

    public boolean editDepartment(String name, ProximiioFloor floor, String[] tags, @Nullable Boolean exclusiveTrilateration, @Nullable Boolean modifyPositioning, @Nullable Boolean eddystones, @Nullable Boolean iBeacons, @Nullable Boolean indoorAtlas, @Nullable Boolean nativePositioning, String id) {
        if(!validateString(id)) {
            return false;
        }
        return validateDepartment(name, floor, tags, exclusiveTrilateration, modifyPositioning, eddystones, iBeacons, indoorAtlas, nativePositioning, id);
    }

    public boolean addDepartment(String name, ProximiioFloor floor, String[] tags, @Nullable Boolean exclusiveTrilateration, @Nullable Boolean modifyPositioning, @Nullable Boolean eddystones, @Nullable Boolean iBeacons, @Nullable Boolean indoorAtlas, @Nullable Boolean nativePositioning) {
        return validateDepartment(name, floor, tags, exclusiveTrilateration, modifyPositioning, eddystones, iBeacons, indoorAtlas, nativePositioning, null);
    }

    public void deleteDepartment(String id) {
        deleteNetworkObject(id, ProximiioNetworkObject.ObjectType.DEPARTMENTS);
    }

    /**
     * The filter is checked before the destroyed and name tests, and what it must hold depends on
     * type. CUSTOM requires no filter at all, IBEACON a non-blank UUID, EDDYSTONE a non-blank
     * namespace and instance ID, and GENERIC_BLE a non-blank MAC. Any other type leaves filterGood
     * false and is rejected. For example, IBEACON with UUID "  " fails, and CUSTOM with any filter
     * fails. type must be non-null, since switching on a null enum throws NullPointerException.
     */
    private boolean validateInput(String name, @Nullable ProximiioDepartment department, ProximiioInput.InputType type, double latitude, double longitude, @Nullable ProximiioBLEDeviceFilter filter, @Nullable Double height, @Nullable String id) {
        boolean filterGood = false;
        switch (type) {
            case CUSTOM:
                filterGood = filter == null;
                break;
            case IBEACON:
                filterGood = filter != null && validateString(filter.getUUID());
                break;
            case EDDYSTONE:
                filterGood = filter != null && validateString(filter.getNamespace()) && validateString(filter.getInstanceID());
                break;
            case GENERIC_BLE:
                filterGood = filter != null && validateString(filter.getMAC());
                break;
        }
        if(destroying || !validateString(name) || !filterGood) {
            return false;
        }

        // The department is optional; without one the input gets a null department ID and a null
        // parent.
        ProximiioInput input = new ProximiioInput(
                name,
                department != null ? department.getID() : null,
                id,
                type,
                latitude,
                longitude,
                filter,
                height
        );
        input.setParent(department);
        editNetworkObject(input);
        return true;
    }

    public boolean editInput(String name, @Nullable ProximiioDepartment department, ProximiioInput.InputType type, double latitude, double longitude, @Nullable ProximiioBLEDeviceFilter filter, @Nullable Double height, String id) {
        if(!validateString(id)) {
            return false;
        }
        return validateInput(name, department, type, latitude, longitude, filter, height, id);
    }

    public boolean addInput(String name, @Nullable ProximiioDepartment department, ProximiioInput.InputType type, double latitude, double longitude, @Nullable ProximiioBLEDeviceFilter filter, @Nullable Double height) {
        return validateInput(name, department, type, latitude, longitude, filter, height, null);
    }

    public void deleteInput(String id) {
        deleteNetworkObject(id, ProximiioNetworkObject.ObjectType.INPUTS);
    }

    /**
     * Circular geofence: !(radius > 0) rejects zero, negative and NaN radii alike, because NaN > 0
     * is false. The parent may be any network object or null, and null gives a null parent ID.
     */
    private boolean validateGeofence(String name, @Nullable ProximiioNetworkObject parent, double latitude, double longitude, double radius, @Nullable String address, @Nullable JSONObject metadata, @Nullable String id) {
        if(destroying || !validateString(name) || !(radius > 0)) {
            return false;
        }

        ProximiioGeofence geofence = new ProximiioGeofence(name, id, parent != null ? parent.getID() : null, latitude, longitude, radius, null, address, null, null, metadata, null);
        geofence.setParent(parent);
        editNetworkObject(geofence);
        return true;
    }

    /**
     * Polygon geofence: it needs at least three points, each a two-element array, and passes 0 for
     * the latitude, longitude and radius. For example, {{60.1, 24.9}, {60.2, 24.9}, {60.2, 25.0}}
     * passes, while two points, or any point with three values, fails.
     */
    private boolean validateGeofence(String name, @Nullable ProximiioNetworkObject parent, double[][] coordinates, @Nullable String address, @Nullable JSONObject metadata, @Nullable String id) {
        if(destroying || !validateString(name)) {
            return false;
        }

        if(!validateCoordinates(coordinates, 3)) {
            return false;
        }

        ProximiioGeofence geofence = new ProximiioGeofence(name, id, parent != null ? parent.getID() : null, 0, 0, 0, coordinates, address, null, null, metadata, null);
        geofence.setParent(parent);
        editNetworkObject(geofence);
        return true;
    }

    /**
     * Requires a non-blank id before the circular validation.
     */
    public boolean editGeofence(String name, @Nullable ProximiioNetworkObject parent, double latitude, double longitude, double radius, @Nullable String address, @Nullable JSONObject metadata, String id) {
        if(!validateString(id)) {
            return false;
        }
        return validateGeofence(name, parent, latitude, longitude, radius, address, metadata, id);
    }

    public boolean addGeofence(String name, @Nullable ProximiioNetworkObject parent, double latitude, double longitude, double radius, @Nullable String address, @Nullable JSONObject metadata) {
        return validateGeofence(name, parent, latitude, longitude, radius, address, metadata, null);
    }

    public boolean editGeofence(String name, @Nullable ProximiioNetworkObject parent, double[][] coordinates, @Nullable String address, @Nullable JSONObject metadata, String id) {
        return validateGeofence(name, parent, coordinates, address, metadata, id);
    }

    public boolean addGeofence(String name, @Nullable ProximiioNetworkObject parent, double[][] coordinates, @Nullable String address, @Nullable JSONObject metadata) {
        return validateGeofence(name, parent, coordinates, address, metadata, null);
    }

    public void deleteGeofence(String id) {
        deleteNetworkObject(id, ProximiioNetworkObject.ObjectType.GEOFENCES);
    }

    /**
     * Applications skip editNetworkObject and go to the service's editApplication, or are queued
     * under that name. Only the name is validated; iaApiKey, iaApiKeySecret and the nullable
     * settings pass through unchanged, and addApplication passes a null id.
     */
    private boolean validateApplication(String name, boolean eddystones, boolean iBeacons, boolean iA, @Nullable String iaApiKey, @Nullable String iaApiKeySecret, boolean nativePositioning, ProximiioApplication.NativeAccuracy nativeAccuracy, @Nullable Boolean bluetoothTrilateration, @Nullable Boolean remote, @Nullable Boolean isNetworkInterval, @Nullable Integer networkInterval, @Nullable Boolean inputPositioning, @Nullable Integer activationTime, @Nullable ProximiioApplication.AccelerometerMode accelerometer, @Nullable String id) {
        if(destroying || !validateString(name)) {
            return false;
        }
        ProximiioApplication application = new ProximiioApplication(id, name, eddystones, iBeacons, iA, iaApiKey, iaApiKeySecret, nativePositioning, nativeAccuracy, bluetoothTrilateration, remote, isNetworkInterval, networkInterval, inputPositioning, activationTime, accelerometer);
        if(api != null) {
            api.editApplication(application);
        } else {
            tasks.add(new ProximiioAPITask("editApplication", new Object[]{ application }, new Class[]{ ProximiioApplication.class }));
        }
        return true;
    }

    public boolean editApplication(String name, boolean eddystones, boolean iBeacons, boolean iA, @Nullable String iaApiKey, @Nullable String iaApiKeySecret, boolean nativePositioning, ProximiioApplication.NativeAccuracy nativeAccuracy, @Nullable Boolean bluetoothTrilateration, @Nullable Boolean remote, @Nullable Boolean isNetworkInterval, @Nullable Integer networkInterval, @Nullable Boolean inputPositioning, @Nullable Integer activationTime, @Nullable ProximiioApplication.AccelerometerMode accelerometer, String id) {
        if(!validateString(id)) {
            return false;
        }
        return validateApplication(name, eddystones, iBeacons, iA, iaApiKey, iaApiKeySecret, nativePositioning, nativeAccuracy, bluetoothTrilateration, remote, isNetworkInterval, networkInterval, inputPositioning, activationTime, accelerometer, id);
    }

    public boolean addApplication(String name, boolean eddystones, boolean iBeacons, boolean iA, @Nullable String iaApiKey, @Nullable String iaApiKeySecret, boolean nativePositioning, ProximiioApplication.NativeAccuracy nativeAccuracy, @Nullable Boolean bluetoothTrilateration, @Nullable Boolean remote, @Nullable Boolean isNetworkInterval, @Nullable Integer networkInterval, @Nullable Boolean inputPositioning, @Nullable Integer activationTime, @Nullable ProximiioApplication.AccelerometerMode accelerometer) {
        return validateApplication(name, eddystones, iBeacons, iA, iaApiKey, iaApiKeySecret, nativePositioning, nativeAccuracy, bluetoothTrilateration, remote, isNetworkInterval, networkInterval, inputPositioning, activationTime, accelerometer,null);
    }

    /**
     * Uses the service's own deleteApplication rather than deleteNetworkObject, matching the
     * separate edit path.
     */
    public void deleteApplication(String id) {
        if(destroying) {
            return;
        }
        if(api != null) {
            api.deleteApplication(id);
        } else {
            tasks.add(new ProximiioAPITask("deleteApplication", new Object[]{ id }, new Class[]{ String.class }));
        }
    }

    /**
     * True only for non-null text with at least one non-whitespace character: "" and "   " fail, "
     * a " passes. Callers keep using the untrimmed value.
     */
    private boolean validateString(@Nullable String string) {
        return string != null && !string.trim().isEmpty();
    }

    /**
     * Requires at least min rows, each holding exactly two numbers; the values themselves are not
     * range-checked.
     */
    private boolean validateCoordinates(@Nullable double[][] coordinates, int min) {
        if(coordinates == null || coordinates.length < min) {
            return false;
        }
        for(double[] coordinate : coordinates) {
            if (coordinate.length != 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Works on a copy, so the caller's array is not changed, and null yields an empty array. It
     * walks backwards so that removing index i never shifts an element not yet visited. For
     * example, {" a ", " ", "b "} yields {"a", "b"}.
     */
    private String[] getTrimmedTags(@Nullable String[] tags) {
        if(tags == null) {
            return new String[]{};
        }
        ArrayList<String> tagList = new ArrayList<>(Arrays.asList(tags));
        for(int i = tagList.size() - 1; i >= 0; i--) {
            String tag = tagList.get(i).trim();
            if(tag.equals("")) {
                tagList.remove(i);
            } else {
                tagList.set(i, tag);
            }
        }
        return tagList.toArray(new String[]{});
    }

    /**
     * Common sink for places, floors, departments, inputs and geofences. The queued task records
     * the base type ProximiioNetworkObject.class, not the subclass, matching this method's
     * parameter.
     */
    private void editNetworkObject(ProximiioNetworkObject object) {
        if(destroying) {
            return;
        }
        if(api != null) {
            api.editNetworkObject(object);
        } else {
            tasks.add(new ProximiioAPITask("editNetworkObject", new Object[]{ object }, new Class[]{ ProximiioNetworkObject.class }));
        }
    }

    /**
     * The type tells the service what kind of object the id refers to.
     */
    private void deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType type) {
        if(destroying) {
            return;
        }
        if(api != null) {
            api.deleteNetworkObject(id, type);
        } else {
            tasks.add(new ProximiioAPITask("deleteNetworkObject", new Object[]{ id, type }, new Class[]{ String.class, ProximiioNetworkObject.ObjectType.class }));
        }
    }

    /**
     * A field initialiser runs before the constructor body, so this callback already exists when
     * bindService is called there.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on the binder being ProximiioService's own Binder from the same
            // process.
            ProximiioService.Binder binder = (ProximiioService.Binder) service;
            // api is set before the destroying check, so the deferred destroy can reach the
            // service to remove the listener, optionally shut it down, and unbind.
            ProximiioAPI.this.api = binder.getServiceAPI();
            if(destroying) {
                destroy();
                return;
            }
            // The listener is registered first so it is in place before any queued task runs.
            api.setListener(id, listener);
            // Replays calls in the order they were made, then clears the queue so a later
            // reconnection does not repeat them.
            for(ProximiioAPITask task : tasks) {
                task.execute(api);
            }
            tasks.clear();
        }

        // Called when the connection drops without an unbind. With api null, later calls queue
        // again and are replayed if onServiceConnected runs again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            api = null;
        }
    };
}
