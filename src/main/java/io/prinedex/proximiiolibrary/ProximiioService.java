/*
 * Runs an Android Service that owns one positioning session. It logs in, loads applications and a
 * hierarchy of places, floors, departments, inputs and geofences, and merges positions from beacon
 * scans, ProximiioIndoorAtlas, native location and custom sources. Network and database callbacks
 * feed objects through addNetworkObject, updateNetworkObject and deleteNetworkObject, which keep
 * the type maps and parent links consistent and notify clients through ProximiioServiceAPI. Every
 * position source ends in positionUpdate, which filters the position, picks floor and department,
 * fires geofence enter and exit events and throttles cloud sync. Positions that arrive before
 * initStatus reaches DONE are buffered and replayed by itemsLoaded.
 */
package io.prinedex.proximiiolibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance owns every positioning component. Bound clients reach it only through Binder, which
 * returns the ProximiioServiceAPI built in onCreate.
 */
public class ProximiioService extends Service {
    private static final String TAG = "ProximiioService";
    private static final String SDK_CHANNEL_ID = "ProximiioService";

    private static final int SDK_INTENT_ID = 112;
    private static final int SDK_NOTIFICATION_ID = 111;

    /**
     * Seconds over which the bluetooth speed cap moves linearly from the old movement state's
     * value to the new one after a still/moving change.
     */
    private static final double BLUETOOTH_POSITION_FILTER_RAMP_TIME = 5;
    /**
     * Speed caps in metres per second for bluetooth positions: the minimum applies while the
     * accelerometer reports still, the maximum while moving.
     */
    private static final double BLUETOOTH_POSITION_MIN_MOVEMENT_SPEED = 0.1;
    private static final double BLUETOOTH_POSITION_MAX_MOVEMENT_SPEED = 1.5;
    /**
     * Seconds after a CUSTOM position during which positions of every other type are dropped.
     */
    private static final int CUSTOM_POSITION_DURATION = 10;

    /**
     * Seconds after the last accepted native fix during which a native fix with accuracy at or
     * above NATIVE_BAD_ACCURACY metres is ignored, if the previous processed update was native.
     */
    private static final int NATIVE_BAD_ACCURACY_IGNORE_TIME = 90;
    /**
     * Minimum whole seconds between cloud syncs of NATIVE positions; other types are not limited
     * by this.
     */
    private static final int NATIVE_POSITION_UPDATE_TIME = 30;
    private static final float NATIVE_BAD_ACCURACY = 50;

    private static final float DEFAULT_INDOORATLAS_ACCURACY = 2;

    /**
     * A sync fires when the move since the last synced point reaches half the accuracy, never less
     * than MIN_CLOUD_UPDATE_TRIGGER metres. INDOORATLAS positions also sync on a flat 1 m move.
     */
    private static final float ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER = 0.5f;
    private static final float MIN_CLOUD_UPDATE_TRIGGER = 1;
    private static final float INDOORATLAS_CLOUD_UPDATE_TRIGGER = 1;

    /**
     * A challenging beacon replaces the current one only if its distance times this factor is
     * still smaller. A challenger on another floor must beat the
     * FLOOR_CHANGE_CHALLENGER_ACCURACY_MULTIPLIER instead.
     */
    private static final float NEAREST_DEVICE_CHALLENGER_ACCURACY_MULTIPLIER = 1.4f;
    private static final float FLOOR_CHANGE_CHALLENGER_ACCURACY_MULTIPLIER = 2;
    /**
     * Accuracy reported for trilaterated positions is the current device distance times this
     * factor, e.g. 4 m gives 4.4 m.
     */
    private static final float TRILATERATION_ACCURACY_MULTIPLIER = 1.1f;

    /**
     * Search radius in metres for a nearby place and for deciding that a beacon input is close
     * enough to scan for; twice the accuracy is used instead when that is larger.
     */
    private static final float POWER_SAVE_TRIGGER_DISTANCE = 250;

    private Context context;

    private ProximiioDatabase proximiioDatabase;
    private ProximiioNetwork proximiioNetwork;
    private ProximiioIndoorAtlas proximiioIndoorAtlas;
    private ProximiioAccelerometer proximiioAccelerometer;
    private ProximiioBLEScan proximiioBLEScan;
    private ProximiioLocation proximiioLocation;
    private ProximiioFirebase proximiioFirebase;
    private ProximiioLocationPermissions proximiioLocationPermissions;

    private boolean loggedIn;
    /**
     * True while a stored token lets the session run before the server confirms it. It is cleared
     * on 401, 403, unknown errors and unAuthorized, but kept on network errors.
     */
    private boolean loggedInOffline;
    private boolean loggingIn;
    private boolean registering;
    /**
     * Set when a geofence is added or updated, so the next position is processed even if identical
     * to the last and fences are re-checked; cleared after each geofence pass.
     */
    private boolean geofencesUpdated;
    /**
     * Set when a position arrives before loading finishes; itemsLoaded replays the stored lastLat,
     * lastLon, lastAccuracy and lastType once.
     */
    private boolean updatePositionWhenLoaded;
    /**
     * True when the last non-first-scan position was NATIVE. It lets a repeated bluetooth or
     * ProximiioIndoorAtlas position through, and makes input changes re-check whether scanning is
     * needed.
     */
    private boolean nativeUpdated;
    private boolean foreground;
    private boolean forceBluetooth;
    private boolean deviceStill;
    private boolean destroyed;
    /**
     * True for a remote-mode application until a native fix starts the network load around that
     * point.
     */
    private boolean tempLocationing;
    /**
     * Placeholder permission callback that keeps a location request registered while the native
     * ProximiioLocation is held off by setNativeIgnore.
     */
    private ProximiioLocationPermissions.LocationCallback tempNativePermissions;

    private ProximiioFloor currentFloor;
    /**
     * currentDepartment follows every department change. positioningDepartment changes only to
     * null or to departments that modify positioning, and it decides which positioning sources are
     * allowed.
     */
    private ProximiioDepartment currentDepartment;
    private ProximiioDepartment positioningDepartment;
    private double lastLat;
    private double lastLon;
    private double lastAccuracy;
    /**
     * Last position sent to the network; it is the reference point for the cloud-sync distance
     * thresholds.
     */
    private double lastSyncedLat;
    private double lastSyncedLon;
    private double lastSyncedAccuracy;
    /**
     * Last ProximiioIndoorAtlas position. Zero means none, and a nonzero value joins trilateration
     * with a fixed weight.
     */
    private double lastIndoorAtlasLat;
    private double lastIndoorAtlasLon;
    /**
     * System.nanoTime stamps. Differences are turned into whole seconds with long division, so
     * 89.9 s counts as 89.
     */
    private long nativePositionUpdateTimer;
    private long customPositionTimer;
    private long nativeBadAccuracyTimer;

    private ProximiioGeofence.EventType lastType;
    private boolean firebaseNeeded;

    /**
     * Last filtered bluetooth position. Zero marks no history, which skips the speed filter for
     * the next bluetooth position.
     */
    private double lastDeviceLat;
    private double lastDeviceLon;
    private long bluetoothPositionTimer;
    /**
     * Stamp of the last still/moving change, which starts the ramp of the bluetooth speed cap.
     */
    private long deviceStillChangeTimer;

    /**
     * Accelerometer distance collected since the last cloud sync and the time span it covers. They
     * are sent with the next sync and then zeroed.
     */
    private long distanceFrom;
    private long distanceTill;
    private float distance;

    private String firebaseURL;
    private String firebaseToken;

    /**
     * Object stores keyed by ID. The same map instances go to ProximiioServiceAPI and networkMap,
     * so they must be cleared or filled in place, never replaced.
     */
    private HashMap<String, ProximiioNetworkObject> places;
    private HashMap<String, ProximiioNetworkObject> floors;
    private HashMap<String, ProximiioNetworkObject> departments;
    private HashMap<String, ProximiioNetworkObject> inputs;
    private HashMap<String, ProximiioNetworkObject> geofences;
    private HashMap<String, ProximiioApplication> applications;
    /**
     * Inputs that carry a device filter, kept in step by add, update and delete.
     */
    private ArrayList<ProximiioInput> filters;
    private ArrayList<ProximiioGeofence> geofencesEntered;

    /**
     * Floors keyed by the plan ID from getIndoorAtlasFloorPlanID, used to turn a reported floor
     * plan into a floor.
     */
    private HashMap<String, ProximiioFloor> floorPlanFloors;

    /**
     * networkMap routes an ObjectType to its store, parents gives each type's parent type, and
     * children is the inverse of parents built in onCreate.
     */
    private HashMap<ProximiioNetworkObject.ObjectType, HashMap<String, ProximiioNetworkObject>> networkMap;
    private HashMap<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType> parents;
    private HashMap<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType[]> children;

    private InitStatus initStatus;
    @Nullable private ProximiioApplication currentApplication;

    static final String VERSION = "2.7.6";

    private boolean devicesAvailable;

    private Handler handler;
    private Runnable firebasePrimaryRunnable;
    private Runnable firebaseSecondaryRunnable;
    private Runnable firebaseThirdRunnable;
    private Runnable nativeIgnoreRunnable;
    /**
     * Device count of the last non-first scan; a first scan with fewer devices than this is
     * ignored.
     */
    private int lastDevices;
    /**
     * Nearest beacon chosen by the challenger rule in evaluateDevices. It stays until a clearly
     * nearer one wins, lostDevice drops it, or scanning stops.
     */
    private ProximiioBLEDevice currentDevice;

    private ProximiioServiceAPI api;

    private final Binder binder = new Binder();

    class Binder extends android.os.Binder {
        ProximiioServiceAPI getServiceAPI() {
            return api;
        }
    }

    boolean isLoggedIn() {
        return loggedIn;
    }

    boolean isLoggingIn() {
        return loggingIn;
    }

    boolean isLoggedInOffline() {
        return loggedInOffline;
    }

    void setLoggingIn() {
        this.loggingIn = true;
    }

    boolean isRegistering() {
        return registering;
    }

    void setRegistering() { this.registering = true; }

    boolean isForceBluetooth() {
        return forceBluetooth;
    }

    void setForceBluetooth(boolean forceBluetooth) {
        this.forceBluetooth = forceBluetooth;
    }

    @Nullable ProximiioBLEScan getProximiioBLEScan() {
        return proximiioBLEScan;
    }

    @Nullable ProximiioApplication getCurrentApplication() {
        return currentApplication;
    }

    ArrayList<ProximiioGeofence> getGeofencesEntered() {
        return geofencesEntered;
    }

    ArrayList<ProximiioInput> getFilters() {
        return filters;
    }

    InitStatus getInitStatus() {
        return initStatus;
    }

    @Nullable ProximiioFloor getCurrentFloor() {
        return currentFloor;
    }

    @Nullable ProximiioDepartment getCurrentDepartment() {
        return currentDepartment;
    }

    double getLastLat() {
        return lastLat;
    }

    double getLastLon() {
        return lastLon;
    }

    double getLastAccuracy() {
        return lastAccuracy;
    }

    /**
     * With geofence positioning on, positioning counts as active only while at least one fence is
     * entered; with no application or the option off it is always active. The result is also
     * pushed to the accelerometer, and positionUpdate uses it to gate cloud sync.
     */
    boolean updatePositioningAllowed() {
        boolean geofencePositioningActive = currentApplication == null || !currentApplication.isGeofencePositioning() || !geofencesEntered.isEmpty();
        if (proximiioAccelerometer != null) {
            if (geofencePositioningActive) {
                proximiioAccelerometer.positioningAllowed();
            } else {
                proximiioAccelerometer.positioningProhibited();
            }
        }

        return geofencePositioningActive;
    }

    /**
     * Trilateration needs an application with iBeacons or Eddystones, trilateration enabled, and
     * at least one device seen by the scan.
     */
    private boolean isTrilaterationActive() {
        return currentApplication != null && (currentApplication.isIBeacons() || currentApplication.isEddystones()) && devicesAvailable && currentApplication.isBluetoothTrilateration();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Application context is kept so the components created later do not hold the service's
        // own context.
        context = getApplicationContext();

        places = new HashMap<>();
        floors = new HashMap<>();
        departments = new HashMap<>();
        inputs = new HashMap<>();
        geofences = new HashMap<>();
        applications = new HashMap<>();
        filters = new ArrayList<>();
        geofencesEntered = new ArrayList<>();

        floorPlanFloors = new HashMap<>();

        networkMap = new HashMap<>();
        networkMap.put(ProximiioNetworkObject.ObjectType.PLACES, places);
        networkMap.put(ProximiioNetworkObject.ObjectType.FLOORS, floors);
        networkMap.put(ProximiioNetworkObject.ObjectType.DEPARTMENTS, departments);
        networkMap.put(ProximiioNetworkObject.ObjectType.INPUTS, inputs);
        networkMap.put(ProximiioNetworkObject.ObjectType.GEOFENCES, geofences);

        // PLACES has no parent type. Departments sit under floors, and both inputs and geofences
        // sit under departments.
        parents = new HashMap<>();
        parents.put(ProximiioNetworkObject.ObjectType.PLACES, null);
        parents.put(ProximiioNetworkObject.ObjectType.FLOORS, ProximiioNetworkObject.ObjectType.PLACES);
        parents.put(ProximiioNetworkObject.ObjectType.DEPARTMENTS, ProximiioNetworkObject.ObjectType.FLOORS);
        parents.put(ProximiioNetworkObject.ObjectType.INPUTS, ProximiioNetworkObject.ObjectType.DEPARTMENTS);
        parents.put(ProximiioNetworkObject.ObjectType.GEOFENCES, ProximiioNetworkObject.ObjectType.DEPARTMENTS);

        // Every ObjectType gets a children entry, empty when no type names it as parent, because
        // addNetworkObject looks up children.get(type) for each added object.
        children = new HashMap<>();
        for (ProximiioNetworkObject.ObjectType objectType : ProximiioNetworkObject.ObjectType.values()) {
            ArrayList<ProximiioNetworkObject.ObjectType> allChildren = new ArrayList<>();
            for (Map.Entry<ProximiioNetworkObject.ObjectType, ProximiioNetworkObject.ObjectType> parent : parents.entrySet()) {
                if (parent.getValue() == objectType) {
                    allChildren.add(parent.getKey());
                }
            }

            ProximiioNetworkObject.ObjectType[] childrenArray = new ProximiioNetworkObject.ObjectType[allChildren.size()];
            children.put(objectType, allChildren.toArray(childrenArray));
        }

        proximiioNetwork = new ProximiioNetwork(this, context);
        proximiioLocationPermissions = new ProximiioLocationPermissions(context);

        // With a network interval set, this runnable recreates the ProximiioFirebase connection,
        // schedules its teardown after MIN_UPTIME and reschedules itself one interval later, so
        // the connection is up only in periodic windows.
        firebasePrimaryRunnable = new Runnable() {
            @Override
            public void run() {
                destroyFirebase();
                initFirebase();
                handler.postDelayed(firebaseSecondaryRunnable, ProximiioFirebase.MIN_UPTIME);

                if (currentApplication != null && currentApplication.isNetworkInterval()) {
                    handler.postDelayed(this, currentApplication.getNetworkInterval());
                }
            }
        };
        firebaseSecondaryRunnable = this::destroyFirebase;
        // Ends the window opened by firebaseNeeded, then re-applies the normal interval schedule.
        firebaseThirdRunnable = () -> {
            firebaseNeeded = false;
            syncNetworkInterval();
        };

        // Starts native location once the hold-off runs out, but only if the application still
        // uses native or remote mode and no ProximiioLocation exists. The placeholder permission
        // callback is removed first so it does not stay registered beside the real one.
        nativeIgnoreRunnable = () -> {
            if (proximiioLocation == null && currentApplication != null && (currentApplication.isNativePositioning() || currentApplication.isRemoteMode())) {
                if (tempNativePermissions != null) {
                    proximiioLocationPermissions.removeCallback(tempNativePermissions);
                    tempNativePermissions = null;
                }

                proximiioLocation = new ProximiioLocation(this, proximiioLocationPermissions, context);
            }
        };

        initStatus = InitStatus.NONE;

        // Five seconds after creation, if no client has bound, the service restores stored options
        // and logs in with the stored token in background mode.
        Runnable daemonRunnable = () -> {
            if (!api.hasClients()) {
                updateOptions(ProximiioStorage.options(context, null));
                loginWithExisting(true);
            }
        };
        handler = new Handler();
        handler.postDelayed(daemonRunnable, 5000);

        // The api shares the object maps, the handler and the daemon runnable with the service, so
        // both sides see the same data.
        api = new ProximiioServiceAPI(this, context, handler, daemonRunnable, proximiioNetwork, proximiioLocationPermissions, places, floors, departments, inputs, geofences, applications);
        proximiioLocationPermissions.setAPI(api);
    }

    /**
     * A null intent, as after a sticky restart, or one without options falls back to the options
     * saved in ProximiioStorage.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        ProximiioOptions options;
        if (intent == null || !intent.hasExtra("options")) {
            options = ProximiioStorage.options(context, null);
        } else {
            options = intent.getParcelableExtra("options");
        }

        updateOptions(options);

        return Service.START_STICKY;
    }

    /**
     * destroyed makes teardown run at most once even when both onDestroy and an explicit destroy
     * call it.
     */
    void destroy(boolean unLogin) {
        if (destroyed) {
            return;
        }
        destroyed = true;

        // Pending runnables are removed first so none of them can recreate ProximiioFirebase or
        // native location during teardown.
        handler.removeCallbacksAndMessages(null);

        // destroyed=true makes every entered fence emit an EXIT of type DISCONNECT, with no
        // accuracy, before the components go away.
        lostGeofences(lastLat, lastLon, null, null, ProximiioGeofence.EventType.DISCONNECT, true);

        destroyIndoorAtlas();
        destroyBLEScan();
        if (proximiioLocation != null) {
            proximiioLocation.destroy();
        }
        destroyAccelerometer();
        destroyFirebase();

        proximiioLocationPermissions.destroy();

        proximiioNetwork.destroy(unLogin);

        // Only an explicit log-out removes the stored login and account; onDestroy keeps them for
        // the next start.
        if (unLogin) {
            ProximiioStorage.clearLogin(context);
            ProximiioStorage.clearAccount(context);
        }
    }

    @Override
    public void onDestroy() {
        destroy(false);
        super.onDestroy();
    }

    private void updateOptions(ProximiioOptions options) {
        // REQUIRED mode runs in the foreground only on Android O and later, while ENABLED always
        // does; any other case leaves the foreground state.
        if ((options.getNotificationMode() == ProximiioOptions.NotificationMode.REQUIRED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) || options.getNotificationMode() == ProximiioOptions.NotificationMode.ENABLED) {
            // Notification channels exist only from Android O, so older versions build the
            // notification without creating one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    NotificationChannel notificationChannel = new NotificationChannel(SDK_CHANNEL_ID, options.getNotificationChannelName(), NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.setDescription(options.getNotificationChannelDescription());
                    notificationChannel.setGroup(options.getNotificationGroupID());

                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }

            // Tapping the notification opens the host app's launch activity; FLAG_UPDATE_CURRENT
            // reuses the same request code on every call.
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            PendingIntent pendingIntent = PendingIntent.getActivity(context, SDK_INTENT_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(context, SDK_CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(options.getNotificationTitle())
                    .setContentText(options.getNotificationText())
                    .setSmallIcon(options.getNotificationIcon())
                    .build();
            startForeground(SDK_NOTIFICATION_ID, notification);
        } else {
            stopForeground(true);
        }
    }

    /**
     * Reopening with the same auth key keeps the current database. A different key destroys the
     * old one before the new one is wired into ProximiioNetwork.
     */
    void initDatabase(@NonNull String authToken) {
        if (proximiioDatabase != null && proximiioDatabase.getAuthKey().equals(authToken)) {
            return;
        }

        if (proximiioDatabase != null) {
            proximiioDatabase.destroy(false);
        }

        proximiioDatabase = new ProximiioDatabase(context, authToken, this, proximiioNetwork);
        proximiioNetwork.setDatabase(proximiioDatabase);

        // A fresh database fetches applications from the network. A populated one loads from
        // storage and sets firstApplication, so setCurrentApplication will not start another
        // network load.
        if (proximiioDatabase.isFirstInit()) {
            proximiioNetwork.getApplications();
        } else {
            firstApplication = true;
            proximiioDatabase.load();
        }
    }

    /**
     * Called when loading finishes; the position buffered by positionUpdate is replayed only once.
     */
    void itemsLoaded() {
        initStatus = InitStatus.DONE;

        api.api(ProximiioAPI.ACTION_ITEMS_LOADED);

        if (updatePositionWhenLoaded) {
            updatePositionWhenLoaded = false;
            positionUpdate(lastLat, lastLon, lastAccuracy, lastType);
        }
    }

    /**
     * Creates the ProximiioFirebase connection only when none exists, so repeated calls are
     * harmless.
     */
    private void initFirebase() {
        if (proximiioFirebase == null) {
            String userId = proximiioNetwork.getID();
            proximiioFirebase = new ProximiioFirebase(context, firebaseURL, firebaseToken, this, proximiioDatabase, userId, ProximiioStorage.getDatabaseEventTimestamp(context), api);
        }
    }

    /**
     * While firebaseNeeded holds the connection open, only the network's application is cleared
     * and scheduling waits for firebaseThirdRunnable.
     */
    private void syncNetworkInterval() {
        if (firebaseNeeded) {
            proximiioNetwork.setApplication(null);
            return;
        }

        handler.removeCallbacks(firebasePrimaryRunnable);
        handler.removeCallbacks(firebaseSecondaryRunnable);

        // With an interval, the connection is dropped and reopened 10 seconds before each interval
        // ends; without one it is kept open all the time.
        if (currentApplication != null && currentApplication.isNetworkInterval()) {
            destroyFirebase();

            handler.postDelayed(firebasePrimaryRunnable, currentApplication.getNetworkInterval() - 10000);
        } else {
            initFirebase();
        }

        proximiioNetwork.setApplication(currentApplication);
    }

    /**
     * Keeps the ProximiioFirebase connection open for PREFERRED_UPTIME; this only matters for
     * applications with a network interval. Each call cancels all three runnables, so repeated
     * calls extend the window.
     */
    void firebaseNeeded() {
        if (currentApplication == null || !currentApplication.isNetworkInterval()) {
            return;
        }

        firebaseNeeded = true;

        handler.removeCallbacks(firebasePrimaryRunnable);
        handler.removeCallbacks(firebaseSecondaryRunnable);
        handler.removeCallbacks(firebaseThirdRunnable);

        initFirebase();

        handler.postDelayed(firebaseThirdRunnable, ProximiioFirebase.PREFERRED_UPTIME);
    }

    enum LoginKeyStatus {
        NEW_KEY,
        SAME,
        DIFFERENT
    }

    /**
     * The stored token is compared with a new one. On a match the session goes offline-logged-in
     * at once and clients get ACTION_LOGGED_IN with false.
     */
    LoginKeyStatus previousLogin(String token) {
        String oldToken = ProximiioStorage.getToken(context);
        if (oldToken == null) {
            return LoginKeyStatus.NEW_KEY;
        } else {
            if (token.equals(oldToken)) {
                loggedInOffline = true;
                api.api(ProximiioAPI.ACTION_LOGGED_IN, false, oldToken);

                return LoginKeyStatus.SAME;
            }

            return LoginKeyStatus.DIFFERENT;
        }
    }

    /**
     * SAME requires a stored token and stored email and password equal to the given ones. Unlike
     * the token variant, it does not notify clients or set loggedInOffline.
     */
    LoginKeyStatus previousLogin(String login, String password) {
        String oldToken = ProximiioStorage.getToken(context);
        String[] oldLP = ProximiioStorage.getEmailPassword(context);

        if (oldToken == null) {
            return LoginKeyStatus.NEW_KEY;
        } else {
            if (oldLP != null && oldLP[0].equals(login) && oldLP[1].equals(password)) {
                return LoginKeyStatus.SAME;
            }

            return LoginKeyStatus.DIFFERENT;
        }
    }

    /**
     * Error 0 is a network error and keeps any offline login. 401 and 403 are rejected
     * credentials; every other code is unknown and also drops the offline login. With no bound
     * clients the service stops instead of reporting.
     */
    void loginFailed(int error) {
        loggingIn = false;
        loggedIn = false;

        if (api.hasClients()) {
            ProximiioListener.LoginError loginError;
            switch (error) {
                case 0:
                    loginError = ProximiioListener.LoginError.NETWORK_ERROR;
                    break;
                case 401:
                case 403:
                    loggedInOffline = false;
                    loginError = ProximiioListener.LoginError.LOGIN_FAILED;
                    break;
                default:
                    loggedInOffline = false;
                    loginError = ProximiioListener.LoginError.UNKNOWN_ERROR;
                    Log.w(TAG, "Login encountered an unknown error code: " + error);
                    break;
            }
            ProximiioListener.LoginError finalLoginError = loginError;
            handler.post(() -> api.api(ProximiioAPI.ACTION_LOGIN_FAILED, finalLoginError));
        } else {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Clears the stored login and all login flags, then tells clients or stops the service if none
     * are bound.
     */
    void unAuthorized() {
        ProximiioStorage.clearLogin(context);
        loggedIn = false;
        loggedInOffline = false;
        loggingIn = false;

        if (api.hasClients()) {
            handler.post(() -> api.api(ProximiioAPI.ACTION_LOGIN_FAILED, ProximiioListener.LoginError.LOGIN_FAILED));
        } else {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Email and password are saved only on the first success; later calls while logged in do
     * nothing.
     */
    void loginSucceeded(String token, String email, String password, String appId, String firebaseToken) {
        if (!loggedIn) {
            ProximiioStorage.setEmailPassword(email, password, context);

            loginSucceeded(token, appId, firebaseToken);
        }
    }

    /**
     * Guarded by loggedIn, so a second confirmation, e.g. after offline login, is ignored.
     */
    void loginSucceeded(String token, String firebaseURL, String firebaseToken) {
        if (!loggedIn) {
            loggedIn = true;
            loggingIn = false;

            ProximiioStorage.setToken(token, context);

            this.firebaseURL = firebaseURL;
            this.firebaseToken = firebaseToken;

            // initStatus only moves up to LOGIN here: if loading already reached PLACES (3), it
            // stays there.
            if (initStatus.toInt() < InitStatus.LOGIN.toInt()) {
                initStatus = InitStatus.LOGIN;
            }

            api.api(ProximiioAPI.ACTION_LOGGED_IN, true, token);

            initDatabase(token);

            // The network schedule is set up here only if an application was chosen before login;
            // otherwise setCurrentApplication does it.
            if (currentApplication != null) {
                syncNetworkInterval();
            }
        }
    }

    /**
     * loggingIn blocks re-entry while an attempt runs. A stored token opens the database and
     * reports an offline login before the server check by auth.
     */
    void loginWithExisting(boolean background) {
        if (loggingIn) {
            return;
        }

        loggingIn = true;

        String oldToken = ProximiioStorage.getToken(context);
        if (oldToken != null) {
            loggedInOffline = true;
            initStatus = InitStatus.LOGIN;
            api.api(ProximiioAPI.ACTION_LOGGED_IN, false, oldToken);

            initDatabase(oldToken);

            proximiioNetwork.auth(oldToken, true);
        } else {
            // Without a token, a background start just stops the service, while a client-driven
            // start reports the failure through unAuthorized.
            if (!background) {
                unAuthorized();
            } else {
                stopForeground(true);
                stopSelf();
            }
        }
    }

    void registrationSucceeded() {
        registering = false;
        api.api(ProximiioAPI.ACTION_REGISTERED);
    }

    void registrationFailed(ProximiioListener.RegistrationError registrationError) {
        registering = false;
        handler.post(() -> api.api(ProximiioAPI.ACTION_REGISTRATION_FAILED, registrationError));
    }

    /**
     * Makes the network load, or tempLocationing in remote mode, happen only for the first
     * application chosen.
     */
    private boolean firstApplication;

    /**
     * Holds off native location for ms milliseconds. Bluetooth, ProximiioIndoorAtlas and custom
     * positions call this on every update, and each call cancels the pending start, so native
     * location resumes only after those updates stop for a full activation time.
     */
    private void setNativeIgnore(int ms) {
        handler.removeCallbacks(nativeIgnoreRunnable);

        if (currentApplication == null || (!currentApplication.isNativePositioning() && !currentApplication.isRemoteMode())) {
            return;
        }

        // Zero, or a remote application still waiting for its first fix, starts native location at
        // once.
        if (ms <= 0 || tempLocationing) {
            nativeIgnoreRunnable.run();
        } else {
            if (proximiioLocation != null) {
                proximiioLocation.destroy();
                proximiioLocation = null;
            }

            // The native source is stopped, but a placeholder callback keeps a location request
            // registered for the hold-off, created only once.
            if (tempNativePermissions == null) {
                ProximiioLocation.refreshLocationRequest(this);

                tempNativePermissions = new ProximiioLocationPermissions.LocationCallback() {
                    @Override
                    public void locationRequestSuccess() {

                    }

                    @Nullable
                    @Override
                    public LocationRequest getLocationRequest() {
                        return ProximiioLocation.getLocationRequest();
                    }

                    @Override
                    public boolean needsBluetooth() {
                        return false;
                    }
                };

                proximiioLocationPermissions.addCallback(tempNativePermissions);
            }

            handler.postDelayed(nativeIgnoreRunnable, ms);
        }
    }

    void positionUpdate(double lat, double lon, double accuracy, ProximiioGeofence.EventType type) {
        positionUpdate(lat, lon, accuracy, null, null, type, false);
    }

    /**
     * Every position source ends here. Filtering depends on the type, then floor and geofences are
     * updated, the position may be synced to the network, and clients always get ACTION_POSITION
     * unless an early return fires.
     */
    void positionUpdate(double lat, double lon, double accuracy, @Nullable ProximiioInput input, @Nullable Set<ProximiioBLEDevice> devices, ProximiioGeofence.EventType type, boolean firstBluetoothScan) {
        // Before loading is DONE the position is only buffered, except while tempLocationing, when
        // a native fix must still reach the load trigger below.
        if (initStatus != InitStatus.DONE) {
            lastLat = lat;
            lastLon = lon;
            lastAccuracy = accuracy;
            lastType = type;

            updatePositionWhenLoaded = true;

            if (!tempLocationing) {
                return;
            }
        }

        // A CUSTOM position restarts a 10-second window in which positions of any other type
        // return early.
        if (type == ProximiioGeofence.EventType.CUSTOM) {
            customPositionTimer = System.nanoTime();
        } else if ((System.nanoTime() - customPositionTimer) / 1000000000 < CUSTOM_POSITION_DURATION) {
            return;
        }

        boolean skip = false;
        switch (type) {
            case CUSTOM:
            case TRILATERATED:
            case BEACON:
                lastAccuracy = accuracy;
                // Each bluetooth or custom position pushes native location back by the
                // application's activation time, or the default with no application.
                setNativeIgnore(currentApplication == null ? ProximiioApplication.DEFAULT_NATIVE_ACTIVATION_TIME : currentApplication.getNativeActivationTime());

                // An unchanged position is still passed on once after a native update or a
                // geofence change; otherwise skip lets it update geofences and clients but not the
                // network.
                if (lat != lastDeviceLat || lon != lastDeviceLon || nativeUpdated || geofencesUpdated) {
                    long currentTime = System.nanoTime();
                    // With no history, e.g. after clearCurrentDevice zeroed lastDeviceLat, the
                    // position is taken as is and only becomes the new reference.
                    if (bluetoothPositionTimer == 0 || lastDeviceLat == 0 || lastDeviceLon == 0) {
                        //No previous bluetooth position to filter against
                    } else {
                        // Limit the apparent movement speed to damp jitter
                        double timeDiff = (currentTime - bluetoothPositionTimer) / 1000000000.0;
                        float[] result = new float[1];
                        Location.distanceBetween(lastDeviceLat, lastDeviceLon, lat, lon, result);
                        double dist = result[0];
                        double deviceSpeed = dist / timeDiff;

                        double timeDiff2 = (currentTime - deviceStillChangeTimer) / 1000000000.0;
                        double currentMaxSpeed;
                        // The cap moves from the previous state's speed to the current one over
                        // the ramp. Example: still since 2.5 s gives ratio 0.5 and cap 0.5 × (0.1
                        // − 1.5) + 1.5 = 0.8 m/s; moving since 2.5 s gives 0.8 m/s rising toward
                        // 1.5.
                        if (timeDiff2 < BLUETOOTH_POSITION_FILTER_RAMP_TIME) {
                            double ratio = timeDiff2 / BLUETOOTH_POSITION_FILTER_RAMP_TIME;
                            double still = deviceStill ? BLUETOOTH_POSITION_MIN_MOVEMENT_SPEED : BLUETOOTH_POSITION_MAX_MOVEMENT_SPEED;
                            double moving = deviceStill ? BLUETOOTH_POSITION_MAX_MOVEMENT_SPEED : BLUETOOTH_POSITION_MIN_MOVEMENT_SPEED;

                            currentMaxSpeed = ratio * (still - moving) + moving;
                        } else {
                            currentMaxSpeed = deviceStill ? BLUETOOTH_POSITION_MIN_MOVEMENT_SPEED : BLUETOOTH_POSITION_MAX_MOVEMENT_SPEED;
                        }

                        // A faster apparent move is shortened to the capped fraction. Example: a 4
                        // m jump in 1 s with a 0.8 m/s cap gives ratio 0.2, so the position moves
                        // only 0.8 m toward the new fix.
                        double filterRatio = currentMaxSpeed / deviceSpeed;
                        if (filterRatio < 1) {
                            lat = lastDeviceLat + (lat - lastDeviceLat) * filterRatio;
                            lon = lastDeviceLon + (lon - lastDeviceLon) * filterRatio;
                        }
                    }

                    bluetoothPositionTimer = currentTime;
                    lastDeviceLat = lat;
                    lastDeviceLon = lon;
                } else {
                    skip = true;
                }

                break;
            // A repeated ProximiioIndoorAtlas position returns early unless a native update or
            // geofence change forces it through.
            case INDOORATLAS:
                lastAccuracy = accuracy;
                setNativeIgnore(currentApplication == null ? ProximiioApplication.DEFAULT_NATIVE_ACTIVATION_TIME : currentApplication.getNativeActivationTime());

                if (lat == lastIndoorAtlasLat && lon == lastIndoorAtlasLon && !nativeUpdated && !geofencesUpdated) {
                    return;
                }
                lastIndoorAtlasLat = lat;
                lastIndoorAtlasLon = lon;

                // With trilateration active the position is only recorded; evaluateDevices mixes
                // lastIndoorAtlasLat and lastIndoorAtlasLon into its average instead.
                if (isTrilaterationActive()) {
                    return;
                }

                break;
            case NATIVE:
                // In remote mode the first native fix starts the network load around that point
                // once the database is not loading, and is not itself reported.
                if (tempLocationing) {
                    if (!proximiioDatabase.isLoading()) {
                        proximiioNetwork.load(lat, lon);
                        tempLocationing = false;
                    }

                    return;
                }

                long currentTime = System.nanoTime();
                // After a native update, a fix of 50 m or worse is dropped for 90 s after the last
                // accepted one. Example: accepted at 0 s, a 60 m fix at 30 s is dropped, at 95 s
                // it is accepted and restarts the timer.
                if (nativeUpdated && accuracy >= NATIVE_BAD_ACCURACY && (currentTime - nativeBadAccuracyTimer) / 1000000000 < NATIVE_BAD_ACCURACY_IGNORE_TIME) {
                    return;
                }
                nativeBadAccuracyTimer = currentTime;

                // Far from every beacon input, scanning stops and any positioning department is
                // cleared, since native positions then come from outside departments.
                if (!checkBluetoothNeeded(lat, lon, accuracy, null) && positioningDepartment != null) {
                    changeDepartment(null, true);
                }

                // Native positions are dropped inside a positioning department that does not allow
                // native positioning.
                if (positioningDepartment != null && !positioningDepartment.isNativePositioning()) {
                    return;
                }

                // Without a current beacon, the floor comes from a ProximiioIndoorAtlas floor when
                // the application uses it and one is found, otherwise from the nearest place's
                // floor.
                if (currentDevice == null) {
                    if (currentApplication == null || !currentApplication.isIndoorAtlas() || !changeFloorToNearestIndoorAtlasFloor(lat, lon, accuracy, type)) {
                        ProximiioFloor nearestFloor = getNearestFloor(lat, lon, accuracy);
                        changeFloor(nearestFloor, lat, lon, accuracy, null, type, null, null, false, false, true);
                    }
                }

                break;
        }

        // The first scan of a bluetooth session only moves the reported position; geofences,
        // network sync and the native flag wait for later scans.
        if (!firstBluetoothScan) {
            if (type == ProximiioGeofence.EventType.NATIVE) {
                lastAccuracy = accuracy;
                nativeUpdated = true;
            } else {
                nativeUpdated = false;
            }

            for (ProximiioNetworkObject geofence : geofences.values()) {
                ProximiioGeofence fence = (ProximiioGeofence) geofence;
                if (!fence.atFloor(currentFloor)) {
                    continue;
                }

                // Only fences on the current floor are checked, and only BEACON positions pass
                // their accuracy to the test.
                ProximiioGeofence.EnterState enterState = fence.checkEntered(lat, lon, type == ProximiioGeofence.EventType.BEACON ? accuracy : null);
                switch (enterState) {
                    case ENTER:
                        // The fence is marked entered before the ENTER event is built; on EXIT it
                        // is cleared only after the event, so the event is built while the fence
                        // is still marked entered.
                        fence.setEntered(true, proximiioDatabase);

                        geofenceEvent(lat, lon, accuracy, fence, input, devices, ProximiioGeofence.Event.ENTER, type);

                        api.api(ProximiioAPI.ACTION_GEOFENCE_ENTER, fence);
                        geofencesEntered.add(fence);

                        break;
                    case EXIT:
                        Long dwellTime = geofenceEvent(lat, lon, accuracy, fence, input, devices, ProximiioGeofence.Event.EXIT, type);

                        api.api(ProximiioAPI.ACTION_GEOFENCE_EXIT, fence, dwellTime);
                        fence.setEntered(false, proximiioDatabase);
                        geofencesEntered.remove(fence);

                        break;
                }
            }
            geofencesUpdated = false;

            // Geofence positioning can forbid network sync but not the geofence checks above or
            // the client update below.
            boolean shouldUpdate = updatePositioningAllowed();
            if (!skip) {
                if (shouldUpdate) {
                    float[] result = new float[1];
                    Location.distanceBetween(lat, lon, lastSyncedLat, lastSyncedLon, result);

                    long currentTime = System.nanoTime();
                    // Native positions sync at most every 30 s. Any other accepted update also
                    // restarts that timer, even if it moved too little to sync.
                    if (type == ProximiioGeofence.EventType.NATIVE && (currentTime - nativePositionUpdateTimer) / 1000000000 < NATIVE_POSITION_UPDATE_TIME) {
                        //Do not update since native and less than sync time
                    } else {
                        nativePositionUpdateTimer = currentTime;

                        // Example: accuracy 10 m gives a 5 m threshold, accuracy 1 m gives 1 m;
                        // the threshold from the last synced accuracy can also trigger a sync.
                        if (result[0] >= Math.max(accuracy * ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER, MIN_CLOUD_UPDATE_TRIGGER)
                                || result[0] >= Math.max(lastSyncedAccuracy * ACCURACY_MULTIPLIER_CLOUD_UPDATE_TRIGGER, MIN_CLOUD_UPDATE_TRIGGER)
                                || type == ProximiioGeofence.EventType.INDOORATLAS && result[0] >= INDOORATLAS_CLOUD_UPDATE_TRIGGER) {
                            lastSyncedLat = lat;
                            lastSyncedLon = lon;
                            lastSyncedAccuracy = accuracy;
                            String traceId = proximiioIndoorAtlas != null ? proximiioIndoorAtlas.getTraceID() : null;

                            Float dist = null;
                            Float totalDist = null;
                            Long from = null;
                            Long till = null;
                            // The distance walked since the last sync is sent only when amount,
                            // start and end are all nonzero, and then reset so each stretch is
                            // reported once.
                            if (distance != 0 && distanceFrom != 0 && distanceTill != 0) {
                                dist = distance;
                                totalDist = ProximiioStorage.getTotalDistance(context);
                                from = distanceFrom;
                                till = distanceTill;

                                distance = 0;
                                distanceFrom = 0;
                                distanceTill = 0;
                            }

                            proximiioNetwork.setPosition(lat, lon, accuracy, type, currentFloor, currentDepartment, devices, traceId, dist, totalDist, from, till);
                        }
                    }
                }

                // In remote mode the database may need more data for this area until storage marks
                // it complete.
                if (currentApplication != null && currentApplication.isRemoteMode()) {
                    if (!ProximiioStorage.getDatabaseComplete(context)) {
                        proximiioDatabase.checkUpdate(lat, lon);
                    }
                }
            }
        }

        // The last position is recorded even for skipped or first-scan positions, so itemsLoaded
        // and floor changes use the latest fix.
        lastLat = lat;
        lastLon = lon;
        lastType = type;

        api.api(ProximiioAPI.ACTION_POSITION, lat, lon, accuracy);
    }

    /**
     * Switching the positioning department re-evaluates ProximiioIndoorAtlas. A department
     * allowing only native positioning also starts native location at once instead of waiting out
     * the hold-off.
     */
    private void changePositioningDepartment(@Nullable ProximiioDepartment department, boolean skipFloorCheck) {
        positioningDepartment = department;

        updateIndoorAtlas(skipFloorCheck, null, false);
        if (positioningDepartment != null && positioningDepartment.isNativePositioning() && !positioningDepartment.isEddystones() && !positioningDepartment.isIBeacons()) {
            setNativeIgnore(0);
        }
    }

    /**
     * Returns true only when the positioning department changed, which already ran
     * updateIndoorAtlas, so changeFloor can avoid a second run. currentDepartment is set and
     * clients notified even when unchanged.
     */
    private boolean changeDepartment(@Nullable ProximiioDepartment department, boolean skipFloorCheck) {
        boolean departmentChanged = false;

        if (department == null || department.isModifyPositioning()) {
            if (department != positioningDepartment) {
                changePositioningDepartment(department, skipFloorCheck);
                departmentChanged = true;
            }
        }

        currentDepartment = department;
        api.api(ProximiioAPI.ACTION_CHANGED_DEPARTMENT, department);

        return departmentChanged;
    }

    void indoorAtlasFloor(String floorPlanId) {
        if (isTrilaterationActive()) {
            return;
        }

        ProximiioFloor floor = floorPlanFloors.get(floorPlanId);
        if (floor != null) {
            changeFloor(floor, lastLat, lastLon, lastAccuracy, null, ProximiioGeofence.EventType.INDOORATLAS, null, null, false, true, true);
        }
    }

    /**
     * Nothing happens when the floor is unchanged. Otherwise fences on other floors are exited,
     * the department follows, and clients get ACTION_CHANGED_FLOOR last.
     */
    private void changeFloor(@Nullable ProximiioFloor floor, double lat, double lon, @Nullable Double accuracy, @Nullable ProximiioInput input, ProximiioGeofence.EventType type, @Nullable ProximiioDepartment eventDepartment, @Nullable ProximiioPlace indoorAtlasPlace, boolean forceIndoorAtlas, boolean departmentSkipIndoorAtlas, boolean departmentSkipFloorCheck) {
        if (floor != currentFloor) {
            currentFloor = floor;

            lostGeofences(lat, lon, accuracy, input, type, false);

            // A department change runs updateIndoorAtlas only if changeDepartment did not already;
            // with the same department it runs unless departmentSkipIndoorAtlas is set.
            if (eventDepartment != currentDepartment ? !changeDepartment(eventDepartment, departmentSkipFloorCheck) : !departmentSkipIndoorAtlas) {
                updateIndoorAtlas(departmentSkipFloorCheck, indoorAtlasPlace, forceIndoorAtlas);
            }

            api.api(ProximiioAPI.ACTION_CHANGED_FLOOR, floor);
        }
    }

    /**
     * Returns whether the current floor has a floor plan ID after trying to switch. Several plan
     * floors in the place pass that place, so the venue ID is used instead of one plan.
     */
    private boolean changeFloorToNearestIndoorAtlasFloor(double lat, double lon, double accuracy, ProximiioGeofence.EventType type) {
        if (currentFloor == null || currentFloor.getIndoorAtlasFloorPlanID() == null) {
            boolean[] tooMany = new boolean[1];
            ProximiioFloor nearestFloor = getNearestIndoorAtlasFloor(lat, lon, accuracy, null, tooMany);
            if (nearestFloor != null) {
                changeFloor(nearestFloor, lat, lon, accuracy, null, type, null, tooMany[0] ? nearestFloor.getPlace() : null, true, false, true);
            }
        }

        return currentFloor != null && currentFloor.getIndoorAtlasFloorPlanID() != null;
    }

    /**
     * Only places within max(2 × accuracy, 250 m) count. Example: accuracy 200 m searches 400 m,
     * accuracy 20 m searches 250 m; the closest one wins.
     */
    @Nullable
    private ProximiioPlace getNearestPlace(double lat, double lon, double accuracy) {
        float currentBest = (float) Math.max(accuracy * 2, POWER_SAVE_TRIGGER_DISTANCE);
        ProximiioPlace nearest = null;

        float[] result = new float[1];
        for (ProximiioNetworkObject networkObject : places.values()) {
            ProximiioPlace place = (ProximiioPlace) networkObject;

            Location.distanceBetween(lat, lon, place.getLat(), place.getLon(), result);
            if (result[0] < currentBest) {
                currentBest = result[0];
                nearest = place;
            }
        }

        return nearest;
    }

    /**
     * No place or no floors gives null and one floor is used as is. Otherwise the floor number
     * nearest zero wins, then the first floor with a floor plan, then the first floor.
     */
    @Nullable
    private ProximiioFloor getNearestFloor(double lat, double lon, double accuracy) {
        ProximiioPlace place = getNearestPlace(lat, lon, accuracy);

        ProximiioFloor nearest = null;
        if (place != null) {
            ArrayList<ProximiioNetworkObject> floors = place.getChildren();

            switch (floors.size()) {
                case 0:
                    nearest = null;
                    break;
                case 1:
                    nearest = (ProximiioFloor) floors.get(0);
                    break;
                default:
                    nearest = getZeroFloor(floors);

                    if (nearest == null) {
                        for (ProximiioNetworkObject networkObject : floors) {
                            ProximiioFloor floor = (ProximiioFloor) networkObject;
                            if (floor.hasFloorPlan()) {
                                nearest = floor;
                                break;
                            }
                        }

                        if (nearest == null) {
                            nearest = (ProximiioFloor) floors.get(0);
                        }
                    }
                    break;
            }
        }

        return nearest;
    }

    /**
     * The first numbered floor sets the side, then only levels between it and zero replace it.
     * Example: [2, -1, 0] ends at 0, and [3, -1, 1] ends at 1 because -1 is on the other side.
     * Null when no floor is numbered.
     */
    @Nullable
    private ProximiioFloor getZeroFloor(ArrayList<ProximiioNetworkObject> floors) {
        ProximiioFloor bestZeroFloor = null;
        //Try to resolve zero floor first..
        for (ProximiioNetworkObject networkObject : floors) {
            ProximiioFloor floor = (ProximiioFloor) networkObject;

            Integer level = floor.getFloorNumber();
            if (level != null) {
                if (bestZeroFloor == null) {
                    bestZeroFloor = floor;
                } else if (bestZeroFloor.getFloorNumber() == null) {
                    //Keep current
                } else if (bestZeroFloor.getFloorNumber() < 0 && level <= 0 && level > bestZeroFloor.getFloorNumber()) {
                    bestZeroFloor = floor;
                } else if (bestZeroFloor.getFloorNumber() > 0 && level >= 0 && level < bestZeroFloor.getFloorNumber()) {
                    bestZeroFloor = floor;
                }
            }
        }

        return bestZeroFloor;
    }

    /**
     * Without a place, lat, lon and accuracy must all be given to find the nearest one. A single
     * floor counts only if it has a floor plan ID.
     */
    @Nullable
    private ProximiioFloor getNearestIndoorAtlasFloor(@Nullable Double lat, @Nullable Double lon, @Nullable Double accuracy, @Nullable ProximiioPlace place, boolean[] tooMany) {
        if (place == null) {
            if (lat == null || lon == null || accuracy == null) {
                return null;
            }
            place = getNearestPlace(lat, lon, accuracy);
        }

        ProximiioFloor nearest = null;
        if (place != null) {
            ArrayList<ProximiioNetworkObject> floors = place.getChildren();

            switch (floors.size()) {
                case 0:
                    nearest = null;
                    break;
                case 1:
                    nearest = (ProximiioFloor) floors.get(0);
                    if (nearest.getIndoorAtlasFloorPlanID() == null) {
                        nearest = null;
                    }
                    break;
                default:
                    nearest = getZeroFloorIndoorAtlas(floors, tooMany);
                    break;
            }
        }

        return nearest;
    }

    /**
     * Only floors with a floor plan ID are considered; the first becomes best even unnumbered.
     * Seeing a second sets tooMany[0]; a numbered one replaces an unnumbered best, and the same
     * move-toward-zero rule as getZeroFloor applies.
     */
    @Nullable
    private ProximiioFloor getZeroFloorIndoorAtlas(ArrayList<ProximiioNetworkObject> floors, boolean[] tooMany) {
        ProximiioFloor bestZeroFloor = null;
        //Try to resolve zero floor first..
        for (ProximiioNetworkObject networkObject : floors) {
            ProximiioFloor floor = (ProximiioFloor) networkObject;

            Integer level = floor.getFloorNumber();
            if (floor.getIndoorAtlasFloorPlanID() != null) {
                if (bestZeroFloor == null) {
                    bestZeroFloor = floor;
                } else {
                    tooMany[0] = true;
                    if (level != null) {
                        if (bestZeroFloor.getFloorNumber() == null) {
                            bestZeroFloor = floor;
                        } else if (bestZeroFloor.getFloorNumber() < 0 && level <= 0 && level > bestZeroFloor.getFloorNumber()) {
                            bestZeroFloor = floor;
                        } else if (bestZeroFloor.getFloorNumber() > 0 && level >= 0 && level < bestZeroFloor.getFloorNumber()) {
                            bestZeroFloor = floor;
                        }
                    }
                }
            }
        }

        return bestZeroFloor;
    }

    /**
     * Starts or stops the scan based on whether any filtered input, or only changed, is near the
     * position. Returns false without touching the scan when the application lacks beacons or
     * forceBluetooth keeps the scan on.
     */
    private boolean checkBluetoothNeeded(double lat, double lon, double accuracy, @Nullable ProximiioInput changed) {
        boolean needed = false;
        if (currentApplication != null && (currentApplication.isEddystones() || currentApplication.isIBeacons()) && !forceBluetooth) {
            if (changed != null) {
                needed = bluetoothNeeded(lat, lon, accuracy, changed);
            } else {
                needed = bluetoothNeeded(lat, lon, accuracy);
            }

            if (!needed) {
                if (proximiioBLEScan != null) {
                    destroyBLEScan();
                }
            } else {
                if (proximiioBLEScan == null) {
                    createBLEScan();
                }
            }
        }

        return needed;
    }

    /**
     * Only inputs with a device filter count. Example: at 50 m accuracy an input 240 m away is
     * needed and one 260 m away is not.
     */
    private boolean bluetoothNeeded(double lat, double lon, double accuracy, ProximiioInput input) {
        boolean needed = false;

        if (input.getDeviceFilter() != null) {
            float[] result = new float[1];
            Location.distanceBetween(lat, lon, input.getLat(), input.getLon(), result);

            needed = result[0] < Math.max(accuracy * 2, POWER_SAVE_TRIGGER_DISTANCE);
        }

        return needed;
    }

    private boolean bluetoothNeeded(double lat, double lon, double accuracy) {
        boolean needed = false;

        for (ProximiioNetworkObject input : inputs.values()) {
            if (bluetoothNeeded(lat, lon, accuracy, (ProximiioInput) input)) {
                needed = true;
                break;
            }
        }

        return needed;
    }

    /**
     * Picks the nearest device and reports either its input position as BEACON or a weighted
     * average of pair points as TRILATERATED. First scans skip device selection and pass firstScan
     * on, so their positions skip geofences and sync.
     */
    void evaluateDevices(Set<ProximiioBLEDevice> devices, boolean firstScan) {
        // An empty scan keeps devicesAvailable true only when it is a first scan; any empty
        // non-first scan clears it.
        devicesAvailable = !devices.isEmpty() || devicesAvailable && firstScan;
        // A first scan with fewer devices than the last full scan is ignored, as are empty scans
        // and scans with no application.
        if (currentApplication == null || devices.isEmpty() || (firstScan && devices.size() < lastDevices)) {
            return;
        }

        if (!firstScan) {
            // A challenger replaces the current device only if it is clearly nearer;
            // a challenger on another floor needs a bigger advantage.

            ProximiioBLEDevice oldDevice = currentDevice;
            boolean challengerInSameGroup;
            for (ProximiioBLEDevice device : devices) {
                if (device.getInput() != null) {
                    if (currentDevice == null || currentDevice.getInput() == null || currentDevice.getDistance() == null) {
                        currentDevice = device;
                    } else {
                        challengerInSameGroup = device.getInput().getFloor() == currentDevice.getInput().getFloor();

                        float distanceMultiplier = challengerInSameGroup ? NEAREST_DEVICE_CHALLENGER_ACCURACY_MULTIPLIER : FLOOR_CHANGE_CHALLENGER_ACCURACY_MULTIPLIER;
                        // Example: current at 3 m, a same-floor challenger at 2 m gives 2.8 < 3
                        // and wins; on another floor 2 × 2 = 4 does not. Each winner becomes the
                        // bar for the rest of the loop.
                        if (device.getDistance() * distanceMultiplier < currentDevice.getDistance()) {
                            currentDevice = device;
                        }

                    }
                }
            }
            // A new nearest device may move floor or department before the position is reported.
            lastDevices = devices.size();
            ProximiioInput nearestInput = currentDevice != null ? currentDevice.getInput() : null;

            if (nearestInput != null) {
                if (oldDevice != currentDevice) {
                    checkCurrentDepartment();
                }

                // Proximity mode, with trilateration off and a department allowing beacons,
                // reports the input's own position with the device distance as accuracy.
                if (!currentApplication.isBluetoothTrilateration() && (positioningDepartment == null || positioningDepartment.isIBeacons() || positioningDepartment.isEddystones())) {
                    double accuracy = currentDevice.getDistance();

                    // If the department forbids the nearest input's beacon type, the nearest
                    // same-department device of an allowed type is used; with none, no position is
                    // reported.
                    if (positioningDepartment != null) {
                        ProximiioInput.InputType badType = null;
                        if (!positioningDepartment.isEddystones() && nearestInput.getInputType() == ProximiioInput.InputType.EDDYSTONE) {
                            badType = ProximiioInput.InputType.EDDYSTONE;
                        } else if (!positioningDepartment.isIBeacons() && nearestInput.getInputType() == ProximiioInput.InputType.IBEACON) {
                            badType = ProximiioInput.InputType.IBEACON;
                        }

                        if (badType != null) {
                            Set<ProximiioBLEDevice> filteredDevices = getDepartmentDevices(devices, currentDevice, badType);

                            ProximiioBLEDevice newDevice = null;
                            for (ProximiioBLEDevice device : filteredDevices) {
                                if (newDevice == null || device.getDistance() < newDevice.getDistance()) {
                                    newDevice = device;
                                }
                            }

                            if (newDevice != null) {
                                nearestInput = newDevice.getInput();
                                accuracy = newDevice.getDistance();
                            } else {
                                nearestInput = null;
                            }
                        }
                    }

                    if (nearestInput != null) {
                        positionUpdate(nearestInput.getLat(), nearestInput.getLon(), accuracy, nearestInput, null, ProximiioGeofence.EventType.BEACON, false);
                    }
                }
            }
        }

        // Runs for first scans too, since firstScan is only handed on. The department excludes
        // Eddystones when it lacks them, otherwise iBeacons when it lacks those.
        if (currentDevice != null && currentDevice.getInput() != null && currentDevice.getDistance() != null && currentApplication.isBluetoothTrilateration() && (positioningDepartment == null || positioningDepartment.isEddystones() || positioningDepartment.isIBeacons() )) {
            ArrayList<double[]> positions = new ArrayList<>();
            ProximiioInput.InputType badType = null;
            if (positioningDepartment != null) {
                if (!positioningDepartment.isEddystones()) {
                    badType = ProximiioInput.InputType.EDDYSTONE;
                } else if (!positioningDepartment.isIBeacons()) {
                    badType = ProximiioInput.InputType.IBEACON;
                }
            }
            Set<ProximiioBLEDevice> filteredDevices = getDepartmentDevices(devices, currentDevice, badType);

            // For each pair of devices, a point between them split by their distances,
            // weighted by the inverse of the nearer distance
            int outerRun = 0;
            // The counters pair each device only with devices earlier in iteration order. With A,
            // B, C: A gives none, B gives (B,A), C gives (C,A) and (C,B), so n devices give
            // n(n−1)/2 pairs.
            for (ProximiioBLEDevice device1 : filteredDevices) {
                int innerRun = 0;
                for (ProximiioBLEDevice device2 : filteredDevices) {
                    innerRun++;
                    if (innerRun > outerRun) {
                        break;
                    }

                    ProximiioInput input1 = device1.getInput();
                    ProximiioInput input2 = device2.getInput();

                    if (input1 == null || input2 == null) {
                        continue;
                    }

                    double lon1 = input1.getLon();
                    double lat1 = input1.getLat();
                    double dist1 = device1.getDistance();

                    double lon2 = input2.getLon();
                    double lat2 = input2.getLat();
                    double dist2 = device2.getDistance();

                    float[] results = new float[3];
                    Location.distanceBetween(lat1, lon1, lat2, lon2, results);

                    // The point lies along the line from input1 toward input2 at the share
                    // dist1/(dist1+dist2). Example: distances 2 and 6 over a 20 m separation put
                    // it 5 m from input1, with weight 1/2.
                    double r = dist1 / (dist1 + dist2);
                    double m = r * results[0];

                    // The heading is the mean of the initial and final bearings, and the metre
                    // offset is divided by 111111, and for longitude also by the cosine of
                    // input1's latitude, before adding to input1.
                    double direction = Math.toRadians((results[1] + results[2]) * 0.5);
                    double newLat = (m * Math.cos(direction)) / 111111;
                    double newLon = (m * Math.sin(direction)) / (111111 * Math.cos(Math.toRadians(lat1)));

                    double[] position = {lat1 + newLat, lon1 + newLon, 1 / Math.min(dist1, dist2)};

                    positions.add(position);
                }
                outerRun++;
            }

            // A single usable device contributes its own input position, weighted by the inverse
            // of its distance.
            if (filteredDevices.size() == 1) {
                ProximiioBLEDevice device1 = filteredDevices.iterator().next();

                if (device1.getInput() != null) {
                    double[] position = {device1.getInput().getLat(), device1.getInput().getLon(), 1 / device1.getDistance()};

                    positions.add(position);
                }
            }

            // With ProximiioIndoorAtlas in use and a position known, that position joins the
            // average with a fixed weight of 0.5.
            if (currentApplication != null && currentApplication.isIndoorAtlas() && (lastIndoorAtlasLat != 0 || lastIndoorAtlasLon != 0)) {
                double[] position = {lastIndoorAtlasLat, lastIndoorAtlasLon, 0.5f};
                positions.add(position);
            }

            if (positions.isEmpty()) {
                return;
            }

            // Weights are normalised to sum to one. Example: weights 0.5 and 0.25 become 2/3 and
            // 1/3 of the final latitude and longitude.
            double divider = 0;
            for (double[] position : positions) {
                divider += position[2];
            }

            double newLon = 0;
            double newLat = 0;
            for (double[] position : positions) {
                position[2] /= divider;

                newLat += position[0] * position[2];
                newLon += position[1] * position[2];
            }

            // A lone device giving the only point is reported as BEACON, anything else as
            // TRILATERATED.
            positionUpdate(newLat, newLon, TRILATERATION_ACCURACY_MULTIPLIER * currentDevice.getDistance(), currentDevice.getInput(), filteredDevices, filteredDevices.size() == 1 && positions.size() == 1 ? ProximiioGeofence.EventType.BEACON : ProximiioGeofence.EventType.TRILATERATED, firstScan);
        }
    }

    /**
     * An exclusive-trilateration department keeps only devices whose input is directly in it.
     * Otherwise devices under the department's parent floor are kept. With no department, or an
     * exclusive one with no parent, the set is returned unfiltered, so badType and the distance
     * check do not apply.
     */
    private Set<ProximiioBLEDevice> getDepartmentDevices(Set<ProximiioBLEDevice> devices, ProximiioBLEDevice device, @Nullable ProximiioInput.InputType badType) {
        if (device.getInput() != null) {
            ProximiioDepartment currentInputDepartment = (ProximiioDepartment) device.getInput().getParent();

            if (currentInputDepartment != null && (!currentInputDepartment.isExclusiveTrilateration() || currentInputDepartment.getParent() != null)) {
                ProximiioNetworkObject parent = currentInputDepartment.isExclusiveTrilateration() ? currentInputDepartment : currentInputDepartment.getParent();
                int depth = currentInputDepartment.isExclusiveTrilateration() ? 1 : 2;
                return filterDevicesByParent(devices, parent, depth, badType);
            }
        }

        return devices;
    }

    /**
     * Devices without a real distance or of badType are dropped. The kept ones have the given
     * object as the entry at parentDepth − 1 of their input's getParents array.
     */
    private Set<ProximiioBLEDevice> filterDevicesByParent(Set<ProximiioBLEDevice> devices, ProximiioNetworkObject parent, int parentDepth, @Nullable ProximiioInput.InputType badType) {
        Set<ProximiioBLEDevice> filteredDevices = new HashSet<>(devices.size());
        for (ProximiioBLEDevice device : devices) {
            if (!device.actuallyHasDistance()) {
                continue;
            }

            ProximiioInput input = device.getInput();
            if (input != null && input.getParents(parentDepth)[parentDepth - 1] == parent) {
                if (badType != null && device.getType() == badType) {
                    continue;
                }

                filteredDevices.add(device);
            }
        }
        return filteredDevices;
    }

    private void checkCurrentDepartment() {
        ProximiioInput input = currentDevice.getInput();
        if (input != null) {
            checkCurrentDepartment(input, input.getLat(), input.getLon(), currentDevice.getDistance(), ProximiioGeofence.EventType.BEACON);
        }
    }

    /**
     * A new floor changes the floor and department together; on the same floor only a different
     * department is applied.
     */
    void checkCurrentDepartment(ProximiioInput input, double lat, double lon, @Nullable Double accuracy, ProximiioGeofence.EventType type) {
        if (input != null) {
            ProximiioFloor floor = input.getFloor();
            ProximiioDepartment department = input.getDepartment();

            if (currentFloor != floor) {
                changeFloor(floor, lat, lon, accuracy, input, type, department, null, true, false, false);
            } else if (currentDepartment != department) {
                changeDepartment(department, false);
            }
        }
    }

    void lostDevice(ProximiioBLEDevice device) {
        if (device == currentDevice) {
            clearCurrentDevice();
        }
    }

    /**
     * Zeroed last positions make the speed filter start without history, and a zero device count
     * stops the next first scan from being ignored.
     */
    void clearCurrentDevice() {
        currentDevice = null;
        lastDeviceLat = 0;
        lastDeviceLon = 0;
        lastDevices = 0;
    }

    /**
     * After applications are loaded, the application named by the auth token is selected unless
     * the current one matches the stored application ID.
     */
    void tokenApplicationSet(@NonNull String application) {
        String savedID = ProximiioStorage.getApp(context);

        if (!applications.isEmpty()) {
            if (currentApplication == null || savedID == null || !currentApplication.getID().equals(savedID)) {
                matchAppID(application, "Selecting the application specified by auth key");
            }
        }
    }

    /**
     * override re-applies an unchanged application after its settings were merged. It switches
     * native location, the scan, ProximiioIndoorAtlas, the accelerometer and network scheduling,
     * in that order.
     */
    private void setCurrentApplication(@Nullable ProximiioApplication application, boolean override) {
        if (application != currentApplication || override) {
            currentApplication = application;

            //Load network only once
            if (application != null) {
                // Only the first application starts a network load; in remote mode the load waits
                // for the first native fix through tempLocationing.
                if (!firstApplication) {
                    firstApplication = true;

                    if (application.isRemoteMode()) {
                        tempLocationing = true;
                    } else {
                        proximiioNetwork.load();
                    }
                }

                if (application.isNativePositioning() || application.isRemoteMode()) {
                    if (application.isEddystones() || application.isIBeacons()) {
                        boolean refreshNeeded = tempNativePermissions != null;

                        // With beacons, native location waits a third of the activation time; e.g.
                        // 30000 ms gives 10000 ms. Without beacons it starts at once.
                        setNativeIgnore(application.getNativeActivationTime() / 3);

                        if (refreshNeeded) {
                            ProximiioLocation.appRefresh(this, null, proximiioLocationPermissions);
                        }
                    } else {
                        boolean refreshNeeded = proximiioLocation != null;

                        setNativeIgnore(0);

                        if (refreshNeeded) {
                            ProximiioLocation.appRefresh(this, proximiioLocation, proximiioLocationPermissions);
                        }
                    }
                }
            }

            if (application == null || (!application.isNativePositioning() && !application.isRemoteMode())) {
                if (proximiioLocation != null) {
                    proximiioLocation.destroy();
                    proximiioLocation = null;
                }
            }

            // The scan is created before updateIndoorAtlas and updateAccelerometer, since the
            // accelerometer runs only while a scan or ProximiioIndoorAtlas exists.
            if (application != null && (application.isEddystones() || application.isIBeacons())) {
                if (proximiioBLEScan == null) {
                    createBLEScan();
                } else {
                    proximiioBLEScan.setApplication();
                }
            } else {
                if (proximiioBLEScan != null) {
                    destroyBLEScan();
                }
            }

            updateIndoorAtlas(true, null, false);

            updateAccelerometer();

            if (loggedIn) {
                syncNetworkInterval();
            }

            proximiioLocationPermissions.applicationLoaded();

            if (application != null) {
                api.api(ProximiioAPI.ACTION_ACTIVATED_APPLICATION, application);
            }
        }
    }

    void setCurrentApplication(@Nullable ProximiioApplication application) {
        setCurrentApplication(application, false);
    }

    /**
     * If no application is current, the stored application ID decides, then the token's
     * application, and with neither the first application added is selected.
     */
    void addApplication(ProximiioApplication application) {
        applications.put(application.getID(), application);
        api.api(ProximiioAPI.ACTION_ADDED_APPLICATION, application);

        if (currentApplication == null) {
            String app = ProximiioStorage.getApp(context);
            String tokenAppID = ProximiioStorage.getTokenApplication(context);
            if (app != null || tokenAppID != null) {
                if (app != null) {
                    if (application.getID().equals(app)) {
                        setCurrentApplication(application);
                    }
                } else {
                    if (application.getID().equals(tokenAppID)) {
                        setCurrentApplication(application);
                    }
                }
            } else {
                setCurrentApplication(application);
            }
        }
    }

    /**
     * The existing object is updated in place so stored references stay valid. A change in
     * trilateration mode drops the current device, which was chosen under the old rules.
     */
    void updateApplication(ProximiioApplication application) {
        ProximiioApplication oldApplication = applications.get(application.getID());
        if (oldApplication != null) {
            boolean oldTrilateration = oldApplication.isBluetoothTrilateration();

            oldApplication.update(application);

            if (currentApplication == oldApplication) {
                if (oldTrilateration != oldApplication.isBluetoothTrilateration()) {
                    currentDevice = null;
                }
            }

            if (currentApplication == oldApplication) {
                setCurrentApplication(oldApplication, true);
            }

            api.api(ProximiioAPI.ACTION_UPDATED_APPLICATION, oldApplication);
        } else {
            Log.w(TAG, "Received ProximiioApplication update but no corresponding ID was found! Adding instead.");
            addApplication(application);
        }
    }

    boolean matchAppID(String appID, String runMessage) {
        ProximiioApplication application = applications.get(appID);
        if (application != null) {
            setCurrentApplication(application);

            return true;
        }

        return false;
    }

    /**
     * If the deleted application was current, the token's application is selected when it differs
     * from the deleted one, otherwise the first one the map returns; with none left, the
     * application becomes null.
     */
    void deleteApplication(String applicationID) {
        ProximiioApplication old = applications.remove(applicationID);

        if (old != null) {
            if (currentApplication == old) {
                String appId = ProximiioStorage.getTokenApplication(context);

                if (applications.isEmpty()) {
                    Log.w(TAG, "No new applications available!");
                    setCurrentApplication(null);
                } else {
                    if (appId != null && !old.getID().equals(appId)) {
                        if (!matchAppID(appId, "Selecting the application specified by auth key")) {
                            Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
                            setCurrentApplication(applications.values().iterator().next());
                        }
                    } else {
                        setCurrentApplication(applications.values().iterator().next());
                    }
                }
            }

            api.api(ProximiioAPI.ACTION_REMOVED_APPLICATION, old);
        }
    }

    /**
     * If the stored application was not found, the token's application is tried before falling
     * back to the first one the map returns.
     */
    void applicationsLoaded() {
        initStatus = InitStatus.APPLICATIONS;

        if (currentApplication == null && !applications.isEmpty()) {
            String app = ProximiioStorage.getApp(context);
            if (app != null) {
                Log.w(TAG, "Application specified by API not found!");
                String appId = ProximiioStorage.getTokenApplication(context);
                if (appId != null) {
                    if (!matchAppID(appId, "Selecting the application specified by auth key")) {
                        Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
                    } else {
                        return;
                    }
                }
            } else {
                Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
            }

            setCurrentApplication(applications.values().iterator().next());
        }
    }

    /**
     * Each loading stage sets initStatus directly, so the value follows the order of these calls
     * rather than only rising.
     */
    void placesLoaded() {
        initStatus = InitStatus.PLACES;
    }

    void floorsLoaded() {
        initStatus = InitStatus.FLOORS;
    }

    void departmentsLoaded() {
        initStatus = InitStatus.DEPARTMENTS;
    }

    void inputsLoaded() {
        initStatus = InitStatus.INPUTS;
    }

    void geofencesLoaded() {
        initStatus = InitStatus.GEOFENCES;
    }

    /**
     * The existing object absorbs the update in place; an unknown ID is added instead. Parent
     * links and descriptions are rebuilt, and type-specific state follows before clients are
     * notified.
     */
    void updateNetworkObject(ProximiioNetworkObject object) {
        HashMap<String, ProximiioNetworkObject> objectMap = networkMap.get(object.getType());
        ProximiioNetworkObject existing = objectMap.get(object.getID());
        if (existing != null) {
            String indoorAtlasOldFloorPlanId = null;
            if (existing.getType() == ProximiioNetworkObject.ObjectType.FLOORS) {
                indoorAtlasOldFloorPlanId = ((ProximiioFloor) existing).getIndoorAtlasFloorPlanID();
            }

            boolean parentChanged = existing.update(object);

            if (parentChanged) {
                setParent(existing);
            }

            // Child descriptions contain ancestor names, so all of them are rebuilt after a rename
            // or move.
            for (ProximiioNetworkObject child : existing.getAllChildren()) {
                setDescription(child);
            }

            switch (existing.getType()) {
                case PLACES:
                    break;
                case FLOORS:
                    ProximiioFloor floor = (ProximiioFloor) existing;
                    // The plan index follows the plan ID. Example: changing it from A to B removes
                    // A and adds B; removing it drops A.
                    if (floor.getIndoorAtlasFloorPlanID() != null) {
                        if (!floor.getIndoorAtlasFloorPlanID().equals(indoorAtlasOldFloorPlanId)) {
                            if (indoorAtlasOldFloorPlanId != null) {
                                floorPlanFloors.remove(indoorAtlasOldFloorPlanId);
                            }
                            floorPlanFloors.put(floor.getIndoorAtlasFloorPlanID(), floor);
                        }
                    } else {
                        if (indoorAtlasOldFloorPlanId != null) {
                            floorPlanFloors.remove(indoorAtlasOldFloorPlanId);
                        }
                    }

                    // For other floors, the updated plan may now match the plan
                    // ProximiioIndoorAtlas reports, which switches to that floor.
                    if (currentFloor == existing) {
                        changeFloor(currentFloor, lastLat, lastLon, lastAccuracy, null, lastType, currentDepartment, null, isTrilaterationActive(), false, false);
                    } else {
                        checkIndoorAtlasFloor(floor);
                    }

                    break;
                case DEPARTMENTS:
                    boolean skipIndoorAtlas = false;
                    // The current department is re-applied so positioning rules refresh. If it
                    // moved, the floor follows its new parent, skipping ProximiioIndoorAtlas when
                    // changeDepartment already updated it.
                    if (currentDepartment == existing) {
                        skipIndoorAtlas = changeDepartment(currentDepartment, false);
                        if (parentChanged) {
                            changeFloor((ProximiioFloor) currentDepartment.getParent(), lastLat, lastLon, lastAccuracy, null, lastType, currentDepartment, null, false, skipIndoorAtlas, false);
                        }
                    }
                    // A positioning department that no longer modifies positioning is dropped to
                    // null.
                    if (positioningDepartment == existing) {
                        if (!skipIndoorAtlas) {
                            changePositioningDepartment(positioningDepartment.isModifyPositioning() ? positioningDepartment : null, false);
                        }
                    }
                    break;
                case INPUTS:
                    ProximiioInput changedInput = (ProximiioInput) existing;
                    ProximiioBLEDeviceFilter deviceFilter = changedInput.getDeviceFilter();
                    if (deviceFilter != null) {
                        // When the scan does not take the change itself and the input moved, a
                        // current device matching its filter re-checks floor and department.
                        if (proximiioBLEScan == null || !proximiioBLEScan.inputChanged(changedInput)) {
                            if (parentChanged) {
                                if (currentDevice != null && deviceFilter.equals(currentDevice)) {
                                    checkCurrentDepartment();
                                }
                            }
                        }
                        if (nativeUpdated) {
                            checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, changedInput);
                        }
                    } else {
                        if (proximiioBLEScan != null) {
                            proximiioBLEScan.inputRemoved(changedInput);
                        }

                        filters.remove(changedInput);
                    }
                    break;
                // Geofence changes take effect on the next position, which is let through even if
                // identical.
                case GEOFENCES:
                    geofencesUpdated = true;
                    break;
            }

            dataChanged(object.getType(), ProximiioFirebase.Request.UPDATE, existing);
        } else {
            addNetworkObject(object);
        }
    }

    /**
     * The object is removed from its store and unlinked, then dependent state is cleared by type.
     * The removed object, or null for an unknown ID, is returned so callers can report it.
     */
    @Nullable
    ProximiioNetworkObject deleteNetworkObject(String id, ProximiioNetworkObject.ObjectType type) {
        HashMap<String, ProximiioNetworkObject> objectMap = networkMap.get(type);
        ProximiioNetworkObject old = objectMap.remove(id);

        if (old != null) {
            deleteNetworkObject(old);

            switch (type) {
                case PLACES:
                    break;
                case FLOORS:
                    ProximiioFloor oldFloor = (ProximiioFloor) old;
                    if (oldFloor.getIndoorAtlasFloorPlanID() != null) {
                        floorPlanFloors.remove(oldFloor.getIndoorAtlasFloorPlanID());
                    }

                    if (currentFloor == old) {
                        changeFloor(null, lastLat, lastLon, lastAccuracy, null, lastType, null, null, false, false, false);
                    }

                    break;
                case DEPARTMENTS:
                    if (positioningDepartment == old) {
                        changePositioningDepartment(null, false);
                    }
                    if (currentDepartment == old) {
                        changeDepartment(null, false);
                    }
                    break;
                case INPUTS:
                    ProximiioInput changedInput = (ProximiioInput) old;
                    if (changedInput.getDeviceFilter() != null) {
                        if (proximiioBLEScan != null) {
                            proximiioBLEScan.inputRemoved(changedInput);
                        }

                        filters.remove(changedInput);

                        if (nativeUpdated) {
                            checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, changedInput);
                        }
                    }
                    break;
                case GEOFENCES:
                    // An entered fence that is deleted emits an EXIT of type DELETED, so clients
                    // still get a matching exit.
                    ProximiioGeofence fence = (ProximiioGeofence) old;
                    if (fence.isEntered()) {
                        Long dwellTime = geofenceEvent(lastLat, lastLon, lastAccuracy, fence, null, null, ProximiioGeofence.Event.EXIT, ProximiioGeofence.EventType.DELETED);
                        api.api(ProximiioAPI.ACTION_GEOFENCE_EXIT, fence, dwellTime);

                        geofencesEntered.remove(fence);
                    }
                    break;
            }
        }

        return old;
    }

    /**
     * Children are only unlinked and stay in their stores with no parent; addNetworkObject
     * re-attaches such orphans when an object with their parent ID is added.
     */
    private void deleteNetworkObject(ProximiioNetworkObject object) {
        ProximiioNetworkObject parent = object.getParent();
        if (parent != null) {
            parent.removeChild(object);
            object.setParent(null);
        }

        ArrayList<ProximiioNetworkObject> children = object.getChildren();
        for (int i = children.size() - 1; i >= 0; i--) {
            ProximiioNetworkObject child = children.get(i);

            child.setParent(null);
            object.removeChild(child);
        }
    }

    /**
     * An object with an existing ID replaces it in the store. It is linked to its parent if
     * already loaded, and adopts unlinked children that name it as parent, so objects can arrive
     * in any order.
     */
    void addNetworkObject(ProximiioNetworkObject object) {
        ProximiioNetworkObject.ObjectType type = object.getType();

        HashMap<String, ProximiioNetworkObject> objectMap = networkMap.get(type);
        objectMap.put(object.getID(), object);

        setParent(object);

        ProximiioNetworkObject.ObjectType[] allChildren = children.get(type);
        for (ProximiioNetworkObject.ObjectType subType : allChildren) {
            HashMap<String, ProximiioNetworkObject> subMap = networkMap.get(subType);
            for (ProximiioNetworkObject subObject : subMap.values()) {
                String parentID = subObject.getParentID();
                if (parentID == null || subObject.getParent() != null) {
                    continue;
                }

                if (parentID.equals(object.getID())) {
                    setParentChild(object, subObject);
                }
            }
        }

        switch (type) {
            case PLACES:
                break;
            case FLOORS:
                ProximiioFloor floor = (ProximiioFloor) object;

                if (floor.getIndoorAtlasFloorPlanID() != null) {
                    floorPlanFloors.put(floor.getIndoorAtlasFloorPlanID(), floor);
                }

                // A new floor becomes current at once if its plan is the one ProximiioIndoorAtlas
                // reports.
                checkIndoorAtlasFloor(floor);
                break;
            case DEPARTMENTS:
                break;
            case INPUTS:
                ProximiioInput input = (ProximiioInput) object;
                if (input.getDeviceFilter() != null) {
                    filters.add(input);
                    if (proximiioBLEScan != null) {
                        proximiioBLEScan.inputAdded(input);
                    }

                    if (nativeUpdated) {
                        checkBluetoothNeeded(lastLat, lastLon, lastAccuracy, input);
                    }
                }
                break;
            case GEOFENCES:
                // A fence already marked entered, e.g. restored from the database, is tracked so
                // it can later exit.
                geofencesUpdated = true;

                ProximiioGeofence fence = (ProximiioGeofence) object;
                if (fence.isEntered()) {
                    geofencesEntered.add(fence);
                }

                break;
        }

        dataChanged(type, ProximiioFirebase.Request.CREATE, object);
    }

    /**
     * A missing parent leaves the object unlinked until the parent arrives through
     * addNetworkObject.
     */
    private void setParent(ProximiioNetworkObject object) {
        String parentID = object.getParentID();
        if (parentID != null) {
            ProximiioNetworkObject.ObjectType parentType = parents.get(object.getType());
            if (parentType != null) {
                HashMap<String, ProximiioNetworkObject> parentMap = networkMap.get(parentType);
                ProximiioNetworkObject parent = parentMap.get(parentID);

                if (parent != null) {
                    setParentChild(parent, object);
                }
            }
        }
    }

    private void setParentChild(ProximiioNetworkObject parent, ProximiioNetworkObject child) {
        child.setParent(parent);
        parent.addChild(child);

        setDescription(child);
    }

    /**
     * Joins the names of up to three ancestors with ", ", in the order getParents returns them,
     * stopping at the first null. Example: ancestors named A and B give "A, B".
     */
    private void setDescription(ProximiioNetworkObject child) {
        StringBuilder sb = new StringBuilder();

        ProximiioNetworkObject[] parents = child.getParents(3);
        for (ProximiioNetworkObject parent : parents) {
            if (parent == null) {
                break;
            } else {
                if (sb.length() != 0) {
                    sb.append(", ");
                }

                sb.append(parent.getName());
            }
        }

        child.setExtraDescription(sb.toString());
    }

    /**
     * Maps an object type and change kind to the matching client action; any combination not
     * listed sends nothing.
     */
    void dataChanged(ProximiioNetworkObject.ObjectType type, ProximiioFirebase.Request event, ProximiioNetworkObject object) {
        switch (type) {
            case PLACES:
                switch (event) {
                    case CREATE:
                        api.api(ProximiioAPI.ACTION_ADDED_PLACE, object);
                        break;
                    case UPDATE:
                        api.api(ProximiioAPI.ACTION_UPDATED_PLACE, object);
                        break;
                    case DELETE:
                        api.api(ProximiioAPI.ACTION_REMOVED_PLACE, object);
                        break;
                }
                break;
            case FLOORS:
                switch (event) {
                    case CREATE:
                        api.api(ProximiioAPI.ACTION_ADDED_FLOOR, object);
                        break;
                    case UPDATE:
                        api.api(ProximiioAPI.ACTION_UPDATED_FLOOR, object);
                        break;
                    case DELETE:
                        api.api(ProximiioAPI.ACTION_REMOVED_FLOOR, object);
                        break;
                }
                break;
            case DEPARTMENTS:
                switch (event) {
                    case CREATE:
                        api.api(ProximiioAPI.ACTION_ADDED_DEPARTMENT, object);
                        break;
                    case UPDATE:
                        api.api(ProximiioAPI.ACTION_UPDATED_DEPARTMENT, object);
                        break;
                    case DELETE:
                        api.api(ProximiioAPI.ACTION_REMOVED_DEPARTMENT, object);
                        break;
                }
                break;
            case INPUTS:
                switch (event) {
                    case CREATE:
                        api.api(ProximiioAPI.ACTION_ADDED_INPUT, object);
                        break;
                    case UPDATE:
                        api.api(ProximiioAPI.ACTION_UPDATED_INPUT, object);
                        break;
                    case DELETE:
                        api.api(ProximiioAPI.ACTION_REMOVED_INPUT, object);
                        break;
                }
                break;
            case GEOFENCES:
                switch (event) {
                    case CREATE:
                        api.api(ProximiioAPI.ACTION_ADDED_GEOFENCE, object);
                        break;
                    case UPDATE:
                        api.api(ProximiioAPI.ACTION_UPDATED_GEOFENCE, object);
                        break;
                    case DELETE:
                        api.api(ProximiioAPI.ACTION_REMOVED_GEOFENCE, object);
                        break;
                }
                break;
        }
    }

    /**
     * Switches to the new floor only when ProximiioIndoorAtlas exists, trilateration is off, and
     * its reported plan equals the floor's plan ID.
     */
    private void checkIndoorAtlasFloor(ProximiioFloor newFloor) {
        if (proximiioIndoorAtlas == null || isTrilaterationActive()) {
            return;
        }

        String indoorAtlasFloorPlanId = proximiioIndoorAtlas.getFloorPlanID();
        if (indoorAtlasFloorPlanId != null && indoorAtlasFloorPlanId.equals(newFloor.getIndoorAtlasFloorPlanID())) {
            changeFloor(newFloor, lastLat, lastLon, lastAccuracy, null, ProximiioGeofence.EventType.INDOORATLAS, null, null, false, true, true);
        }
    }

    private void updateIndoorAtlas(boolean skipFloorCheck, @Nullable ProximiioPlace indoorAtlasPlace, boolean skipIndoorAtlasCheck) {
        // The instance is torn down unless the application uses it with both key and secret, the
        // current floor has a plan or skipFloorCheck is set, and any positioning department allows
        // it.
        if (currentApplication == null || !currentApplication.isIndoorAtlas() || currentApplication.getIndoorAtlasApiKey() == null || currentApplication.getIndoorAtlasApiKeySecret() == null || ((currentFloor == null || currentFloor.getIndoorAtlasFloorPlanID() == null) && !skipFloorCheck) || (positioningDepartment != null && !positioningDepartment.isIndoorAtlas())) {
            destroyIndoorAtlas();
            updateAccelerometer();
        } else {
            // A changed key or secret needs a new instance, so the old one is destroyed before
            // recreation.
            if (proximiioIndoorAtlas != null && (!currentApplication.getIndoorAtlasApiKey().equals(proximiioIndoorAtlas.getApiKey()) || !currentApplication.getIndoorAtlasApiKeySecret().equals(proximiioIndoorAtlas.getApiSecret()))) {
                destroyIndoorAtlas();
            }

            if (proximiioIndoorAtlas == null) {
                proximiioIndoorAtlas = new ProximiioIndoorAtlas(context, currentApplication.getIndoorAtlasApiKey(), currentApplication.getIndoorAtlasApiKeySecret(), this, foreground);
                updateAccelerometer();
            }

            if (currentFloor != null) {
                // Unless the caller already chose, several plan floors in the current place select
                // the venue, while a single plan floor selects that plan.
                if (!skipIndoorAtlasCheck) {
                    boolean[] tooMany = new boolean[1];
                    ProximiioFloor nearestFloor = getNearestIndoorAtlasFloor(null, null, null, currentFloor.getPlace(), tooMany);

                    if (tooMany[0] && nearestFloor != null) {
                        indoorAtlasPlace = nearestFloor.getPlace();
                    } else {
                        indoorAtlasPlace = null;
                    }
                }

                if (indoorAtlasPlace == null) {
                    String indoorAtlasFloorPlanId = currentFloor.getIndoorAtlasFloorPlanID();
                    if (indoorAtlasFloorPlanId != null) {
                        proximiioIndoorAtlas.setFloorPlanID(indoorAtlasFloorPlanId);
                    }
                } else {
                    String indoorAtlasVenueId = indoorAtlasPlace.getIndoorAtlasVenueID();
                    if (indoorAtlasVenueId != null) {
                        proximiioIndoorAtlas.setVenueID(indoorAtlasVenueId);
                    }
                }
            }
        }
    }

    private void destroyFirebase() {
        if (proximiioFirebase != null) {
            proximiioFirebase.destroy();
            proximiioFirebase = null;
        }
    }

    /**
     * Zeroing the last position keeps a stale point out of trilateration, which tests for a
     * nonzero position.
     */
    private void destroyIndoorAtlas() {
        if (proximiioIndoorAtlas != null) {
            proximiioIndoorAtlas.destroy();
            proximiioIndoorAtlas = null;
            lastIndoorAtlasLat = 0;
            lastIndoorAtlasLon = 0;
        }
    }

    /**
     * Stopping the scan also drops the current device and may stop the accelerometer.
     */
    private void destroyBLEScan() {
        if (proximiioBLEScan != null) {
            proximiioBLEScan.destroy();
            proximiioBLEScan = null;
            clearCurrentDevice();

            updateAccelerometer();
        }
    }

    void createBLEScan() {
        if (proximiioBLEScan == null) {
            proximiioBLEScan = new ProximiioBLEScan(this, context, proximiioNetwork, proximiioLocationPermissions, proximiioDatabase, api, foreground);
            updateAccelerometer();
        }
    }

    /**
     * Walks backwards so remove(i) does not shift fences still to visit. destroyed exits every
     * entered fence; otherwise only fences not on the current floor exit.
     */
    private void lostGeofences(double lat, double lon, @Nullable Double accuracy, @Nullable ProximiioInput input, ProximiioGeofence.EventType type, boolean destroyed) {
        for (int i = geofencesEntered.size() - 1; i >= 0; i--) {
            ProximiioGeofence fence = geofencesEntered.get(i);

            ProximiioFloor geofenceFloor = fence.getFloor();
            if (fence.isEntered() && (destroyed || currentFloor != geofenceFloor)) {
                Long dwellTime = geofenceEvent(lat, lon, accuracy, fence, input, null, ProximiioGeofence.Event.EXIT, type);

                api.api(ProximiioAPI.ACTION_GEOFENCE_EXIT, fence, dwellTime);
                fence.setEntered(false, proximiioDatabase);
                geofencesEntered.remove(i);
            }
        }
    }

    void setDatabaseEventTimestamp(String timestamp) {
        ProximiioStorage.setDatabaseEventTimestamp(timestamp, context);
    }

    /**
     * Builds the event JSON and reads its dwell time, then lets clients add metadata under "data"
     * before the network sends it. The dwell time is returned without waiting for that callback.
     */
    @Nullable Long geofenceEvent(double lat, double lon, @Nullable Double accuracy, ProximiioGeofence fence, @Nullable ProximiioInput input, @Nullable Set<ProximiioBLEDevice> devices, ProximiioGeofence.Event event, ProximiioGeofence.EventType positionerType) {
        JSONObject geofenceEvent = ProximiioJSONHelper.getEventJSON(lat, lon, accuracy, fence, input, devices, event, positionerType, proximiioNetwork.getID());
        Long dwellTime = null;
        if (geofenceEvent != null) {
            if (geofenceEvent.has("dwellTime")) {
                try {
                    dwellTime = geofenceEvent.getLong("dwellTime");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            api.api(ProximiioAPI.ACTION_GEOFENCE_EVENT_METADATA, params -> {
                JSONObject metaData = (JSONObject) params[0];
                if (metaData != null && metaData.length() > 0) {
                    try {
                        geofenceEvent.getJSONObject("data").put("metadata", metaData);
                        Log.d(TAG, "Got metadata: " + metaData);
                    } catch (JSONException e) {
                        Log.e(TAG, "No data object in event!", e);
                    }
                }

                proximiioNetwork.geofenceEvent(geofenceEvent);
            }, lat, lon, accuracy, fence, dwellTime, input, event, positionerType);
        }

        return dwellTime;
    }

    /**
     * The foreground state goes to the scan and ProximiioIndoorAtlas, and may start or stop the
     * accelerometer.
     */
    void setForegroundStatus(boolean foreground) {
        this.foreground = foreground;

        if (proximiioBLEScan != null) {
            proximiioBLEScan.setForeground(foreground);
        }

        if (proximiioIndoorAtlas != null) {
            proximiioIndoorAtlas.setForeground(foreground);
        }

        updateAccelerometer();
    }

    /**
     * The accelerometer runs only with an application and a scan or ProximiioIndoorAtlas. Its mode
     * then decides: off, only in foreground, or always.
     */
    private void updateAccelerometer() {
        if (currentApplication == null || (proximiioBLEScan == null && proximiioIndoorAtlas == null)) {
            destroyAccelerometer();
        } else {
            switch (currentApplication.getAccelerometer()) {
                case DISABLED:
                    destroyAccelerometer();
                    break;
                case FOREGROUND:
                    if (foreground) {
                        createAccelerometer();
                    } else {
                        destroyAccelerometer();
                    }
                    break;
                case ALWAYS:
                    createAccelerometer();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reports moving on teardown so the scan and the speed filter do not stay in the still state
     * with no sensor.
     */
    private void destroyAccelerometer() {
        if (proximiioAccelerometer != null) {
            proximiioAccelerometer.destroy();
            proximiioAccelerometer = null;

            deviceMoving();
        }
    }

    /**
     * Only devices with the sensor get one. Its distance reports build up the amount and time span
     * sent with the next cloud sync, and the running total is also stored.
     */
    private void createAccelerometer() {
        if (proximiioAccelerometer == null && ProximiioAccelerometer.hasSensor(context)) {
            proximiioAccelerometer = new ProximiioAccelerometer(context, new ProximiioAccelerometer.Callback() {
                @Override
                public void moving() {
                    deviceMoving();
                }

                @Override
                public void still() {
                    deviceStill();
                }

                @Override
                public void distance(float dist, long from, long till) {
                    distance += dist;
                    ProximiioStorage.addTotalDistance(dist, context);

                    if (distanceFrom == 0) {
                        distanceFrom = from;
                    }
                    distanceTill = till;
                }
            });

            // The new accelerometer learns at once whether positioning is allowed.
            updatePositioningAllowed();
        }
    }

    /**
     * The timestamp restarts the speed-cap ramp in positionUpdate, and the scan is told the device
     * is still.
     */
    private void deviceStill() {
        if (proximiioBLEScan != null) {
            proximiioBLEScan.setDeviceStill(true);
        }

        deviceStill = true;
        deviceStillChangeTimer = System.nanoTime();

        api.api(ProximiioAPI.ACTION_DEVICE_STILL);
    }

    private void deviceMoving() {
        if (proximiioBLEScan != null) {
            proximiioBLEScan.setDeviceStill(false);
        }

        deviceStill = false;
        deviceStillChangeTimer = System.nanoTime();

        api.api(ProximiioAPI.ACTION_DEVICE_MOVING);
    }

    /**
     * The order value lets loginSucceeded raise the status to LOGIN without lowering a later
     * loading stage.
     */
    enum InitStatus {
        NONE(0),
        LOGIN(1),
        APPLICATIONS(2),
        PLACES(3),
        FLOORS(4),
        DEPARTMENTS(5),
        INPUTS(6),
        GEOFENCES(7),
        DONE(8);

        private final int order;

        InitStatus(int order) {
            this.order = order;
        }

        final int toInt() {
            return order;
        }
    }
}
