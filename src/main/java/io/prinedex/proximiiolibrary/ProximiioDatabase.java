/*
 * Keeps a local SQLCipher store of applications, places, floors, departments, inputs, geofences,
 * JSON batches and queued network operations, keyed with the auth key, and mirrors each stored
 * change into the service so in-memory copies match. Remote change events either go to the network
 * layer, which fetches the object, or are applied here as deletes. Bulk loads must be wrapped in
 * beginTransaction and one of the public endTransaction overloads. The class also remembers the
 * centre and radius of the last loaded area, and checkUpdate starts a new network load when the
 * user nears its edge.
 */
package io.prinedex.proximiiolibrary;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;

class ProximiioDatabase {
    private static final String TAG = "ProximiioDatabase";

    /**
     * Fraction of the radius kept as a margin, so a reload starts at 90% of the radius rather than
     * at the boundary.
     */
    private static final float DATABASE_UPDATE_RADIUS_SAFEZONE_MULTIPLIER = 0.1f;
    private final ProximiioDatabaseHelper databaseHelper;
    private final ProximiioService service;
    private final ProximiioNetwork proximiioNetwork;
    private final Context context;
    private SQLiteDatabase database;
    /**
     * Centre and radius of the area the stored data covers. They are set after a located load or
     * restored from storage in the constructor, and stay at zero until then.
     */
    private double lat;
    private double lon;
    private double radius;
    /**
     * True from the start of a bulk load, or from a reload started by checkUpdate, until
     * endTransaction runs; it stops checkUpdate from starting overlapping loads.
     */
    private boolean loading;
    private final String authKey;

    String getAuthKey() {
        return authKey;
    }

    boolean isFirstInit() {
        return databaseHelper.isFirstInit();
    }

    boolean isLoading() {
        return loading;
    }

    /**
     * A null context updates only the fields; otherwise the values are also persisted so a later
     * constructor can restore them.
     */
    private void setLocation(double lat, double lon, double radius, @Nullable Context context) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        if (context != null) {
            ProximiioStorage.setDatabaseLocation(lat, lon, radius, context);
        }
    }

    ProximiioDatabase(Context context, String authKey, ProximiioService service, ProximiioNetwork proximiioNetwork) {
        this.authKey = authKey;
        this.service = service;
        this.proximiioNetwork = proximiioNetwork;
        this.context = context;
        // The native SQLCipher libraries must be loaded before the helper opens any database.
        SQLiteDatabase.loadLibs(context);
        databaseHelper = new ProximiioDatabaseHelper(context);

        // The stored token is the key the existing database was encrypted with.
        String token = ProximiioStorage.getDatabaseToken(context);

        // When the key differs, the file is opened with the old key, emptied, re-keyed to the new
        // auth key, and its stored state is reset, so no data from the old key survives.
        if (token != null && !token.equals(authKey)) {
            database = databaseHelper.getWritableDatabase(token);
            databaseHelper.clear(database);
            database.changePassword(authKey);
            ProximiioStorage.clearDatabase(context);
            Log.w(TAG, "Auth key has changed, erasing data!");
        } else {
            // A failed open is attempted once more with the same key, and a second failure
            // propagates out of the constructor.
            try {
                database = databaseHelper.getWritableDatabase(authKey);
            } catch (SQLiteException e) {
                database = databaseHelper.getWritableDatabase(authKey);
            }
            boolean dbInit = ProximiioStorage.getDatabaseInit(context);
            // An existing database whose init flag, set only in endTransaction, was never stored
            // is emptied instead of trusted.
            if (!databaseHelper.isFirstInit() && !dbInit) {
                databaseHelper.clear(database);
                ProximiioStorage.clearDatabase(context);
            }
        }

        // A fresh database only records its key; an existing one gets its saved covered area back
        // as [lat, lon, radius], passing null so it is not written again.
        if (databaseHelper.isFirstInit()) {
            ProximiioStorage.setDatabaseToken(authKey, context);
        } else {
            double[] location = ProximiioStorage.getDatabaseLocation(context);
            if (location != null) {
                setLocation(location[0], location[1], location[2], null);
            }
        }
    }

    /**
     * Insert is tried first; a constraint violation, such as a row already holding this key, falls
     * back to an update and reports an update to the service instead of an addition.
     */
    void addApplication(ProximiioApplication application) {
        try {
            changedApplication(application, true);
            service.addApplication(application);
        } catch (SQLiteConstraintException e) {
            changedApplication(application, false);
            service.updateApplication(application);
        }
    }

    /**
     * Same insert-then-update fallback as addApplication, reported through the network-object
     * calls.
     */
    void addPlace(ProximiioPlace place) {
        try {
            changedPlace(place, true);
            service.addNetworkObject(place);
        } catch (SQLiteConstraintException e) {
            changedPlace(place, false);
            service.updateNetworkObject(place);
        }
    }

    void addFloor(ProximiioFloor floor) {
        try {
            changedFloor(floor, true);
            service.addNetworkObject(floor);
        } catch (SQLiteConstraintException e) {
            changedFloor(floor, false);
            service.updateNetworkObject(floor);
        }
    }

    void addDepartment(ProximiioDepartment department) {
        try {
            changedDepartment(department, true);
            service.addNetworkObject(department);
        } catch (SQLiteConstraintException e) {
            changedDepartment(department, false);
            service.updateNetworkObject(department);
        }
    }

    void addInput(ProximiioInput input) {
        try {
            changedInput(input, true);
            service.addNetworkObject(input);
        } catch (SQLiteConstraintException e) {
            changedInput(input, false);
            service.updateNetworkObject(input);
        }
    }

    void addGeofence(ProximiioGeofence geofence) {
        try {
            changedGeofence(geofence, true);
            service.addNetworkObject(geofence);
        } catch (SQLiteConstraintException e) {
            changedGeofence(geofence, false);
            service.updateNetworkObject(geofence);
        }
    }

    void updateApplication(ProximiioApplication application) {
        changedApplication(application, false);
        service.updateApplication(application);
    }

    void updatePlace(ProximiioPlace place) {
        changedPlace(place, false);
        service.updateNetworkObject(place);
    }

    void updateFloor(ProximiioFloor floor) {
        changedFloor(floor, false);
        service.updateNetworkObject(floor);
    }

    void updateDepartment(ProximiioDepartment department) {
        changedDepartment(department, false);
        service.updateNetworkObject(department);
    }

    void updateInput(ProximiioInput input) {
        changedInput(input, false);
        service.updateNetworkObject(input);
    }

    void updateGeofence(ProximiioGeofence geofence) {
        changedGeofence(geofence, false);
        service.updateNetworkObject(geofence);
    }

    /**
     * Writes only the enter ID, enter time and exit ID of the row with the geofence's ID and does
     * not notify the service.
     */
    void updateGeofenceEntered(ProximiioGeofence geofence) {
        ContentValues value = new ContentValues(2);
        value.put(ProximiioDatabaseHelper.COLUMN_ENTER_ID, geofence.getEnterID());
        value.put(ProximiioDatabaseHelper.COLUMN_ENTER_TIME, geofence.getEnterTime());
        value.put(ProximiioDatabaseHelper.COLUMN_EXIT_ID, geofence.getExitID());
        database.update(ProximiioDatabaseHelper.TABLE_GEOFENCES, value, ProximiioDatabaseHelper.COLUMN_ID + "=?", new String[]{geofence.getID()});
    }

    /**
     * Picks the insert or update SQL from the helper, binds the application's values through the
     * helper, then runs and closes the statement; constraint errors from execute reach the caller.
     */
    private void changedApplication(ProximiioApplication application, boolean insert) {
        SQLiteStatement statement = database.compileStatement(insert ? databaseHelper.getInsertApplication() : databaseHelper.getUpdateApplication());
        ProximiioDatabaseHelper.addApplication(statement, application);
        statement.execute();
        statement.close();
    }

    private void changedPlace(ProximiioPlace place, boolean insert) {
        SQLiteStatement statement = database.compileStatement(insert ? databaseHelper.getInsertPlace() : databaseHelper.getUpdatePlace());
        ProximiioDatabaseHelper.addPlace(statement, place);
        statement.execute();
        statement.close();
    }

    private void changedFloor(ProximiioFloor floor, boolean insert) {
        SQLiteStatement statement = database.compileStatement(insert ? databaseHelper.getInsertFloor() : databaseHelper.getUpdateFloor());
        ProximiioDatabaseHelper.addFloor(statement, floor);
        statement.execute();
        statement.close();
    }

    private void changedDepartment(ProximiioDepartment department, boolean insert) {
        SQLiteStatement statement = database.compileStatement(insert ? databaseHelper.getInsertDepartment() : databaseHelper.getUpdateDepartment());
        ProximiioDatabaseHelper.addDepartment(statement, department);
        statement.execute();
        statement.close();
    }

    private void changedInput(ProximiioInput input, boolean insert) {
        SQLiteStatement statement = database.compileStatement(insert ? databaseHelper.getInsertInput() : databaseHelper.getUpdateInput());
        ProximiioDatabaseHelper.addInput(statement, input);
        statement.execute();
        statement.close();
    }

    private void changedGeofence(ProximiioGeofence geofence, boolean insert) {
        SQLiteStatement statement = database.compileStatement(insert ? databaseHelper.getInsertGeofence() : databaseHelper.getUpdateGeofence());
        ProximiioDatabaseHelper.addGeofence(statement, geofence);
        statement.execute();
        statement.close();
    }

    /**
     * Each delete helper reports whether a row with that ID existed, which decides whether the
     * service is told.
     */
    private boolean deleteApplication(String id) {
        return generalDelete(ProximiioDatabaseHelper.TABLE_APPLICATIONS, id);
    }

    private boolean deletePlace(String id) {
        return generalDelete(ProximiioDatabaseHelper.TABLE_PLACES, id);
    }

    private boolean deleteFloor(String id) {
        return generalDelete(ProximiioDatabaseHelper.TABLE_FLOORS, id);
    }

    private boolean deleteDepartment(String id) {
        return generalDelete(ProximiioDatabaseHelper.TABLE_DEPARTMENTS, id);
    }

    private boolean deleteInput(String id) {
        return generalDelete(ProximiioDatabaseHelper.TABLE_INPUTS, id);
    }

    private boolean deleteGeofence(String id) {
        return generalDelete(ProximiioDatabaseHelper.TABLE_GEOFENCES, id);
    }

    /**
     * CREATE and UPDATE return early, handing the map and Firebase instance to the network fetch
     * instead of updating the last event date here. DELETE, a null ID or any other request falls
     * through to that update.
     */
    void applicationChanged(@Nullable String applicationID, ProximiioFirebase.Request request, Map<String, Object> map, ProximiioFirebase firebase) {
        if (applicationID != null) {
            switch (request) {
                case CREATE:
                case UPDATE:
                    proximiioNetwork.getApplication(applicationID, request, map, firebase);
                    return;
                case DELETE:
                    // The service is told only when a row was really removed, so a delete for an
                    // unknown ID changes nothing in memory.
                    if (deleteApplication(applicationID)) {
                        service.deleteApplication(applicationID);
                    }
                    break;
                default:
                    break;
            }
        } else {
            Log.e(TAG, "Application config change with a null ID!");
        }
        firebase.updateLastEventDate(map);
    }

    /**
     * Same routing as applicationChanged, but for places, floors, departments, inputs and
     * geofences, with the type choosing both the fetch request and the table.
     */
    void networkObjectChanged(@Nullable String objectID, ProximiioFirebase.RequestType objectType, ProximiioFirebase.Request request, Map<String, Object> map, ProximiioFirebase firebase) {
        if (objectID != null) {
            switch (request) {
                case CREATE:
                case UPDATE:
                    proximiioNetwork.getSingle(objectID, objectType.getRequest(), request, map, firebase);
                    return;
                case DELETE:
                    boolean success = false;
                    switch (objectType) {
                        case PLACE:
                            success = deletePlace(objectID);
                            break;
                        case FLOOR:
                            success = deleteFloor(objectID);
                            break;
                        case DEPARTMENT:
                            success = deleteDepartment(objectID);
                            break;
                        case INPUT:
                            success = deleteInput(objectID);
                            break;
                        case GEOFENCE:
                            success = deleteGeofence(objectID);
                            break;
                        // Any other object type leaves success false, so nothing is deleted and
                        // the service is not called.
                        default:
                            break;
                    }
                    if (success) {
                        // The in-memory object is removed as well, and listeners are notified only
                        // if it was found there.
                        ProximiioNetworkObject networkObject = service.deleteNetworkObject(objectID, objectType.getRequest());
                        if (networkObject != null) {
                            service.dataChanged(objectType.getRequest(), ProximiioFirebase.Request.DELETE, networkObject);
                        } else {
                            Log.e(TAG, "Received ProximiioNetworkObject delete but no corresponding ID was found in RAM!");
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            Log.e(TAG, "Config change with a null ID!");
        }
        firebase.updateLastEventDate(map);
    }

    /**
     * Reads every table in full, in this order: applications, places, floors, departments, inputs,
     * geofences. The service gets a per-type loaded callback after each one and a final
     * itemsLoaded.
     */
    void load() {
        Cursor applicationCursor = database.query(ProximiioDatabaseHelper.TABLE_APPLICATIONS, null, null, null, null, null, null);
        ProximiioDatabaseHelper.loadApplications(applicationCursor, service);
        service.applicationsLoaded();
        Cursor placeCursor = database.query(ProximiioDatabaseHelper.TABLE_PLACES, null, null, null, null, null, null);
        ProximiioDatabaseHelper.loadPlaces(placeCursor, service);
        service.placesLoaded();
        Cursor floorCursor = database.query(ProximiioDatabaseHelper.TABLE_FLOORS, null, null, null, null, null, null);
        ProximiioDatabaseHelper.loadFloors(floorCursor, service);
        service.floorsLoaded();
        Cursor departmentCursor = database.query(ProximiioDatabaseHelper.TABLE_DEPARTMENTS, null, null, null, null, null, null);
        ProximiioDatabaseHelper.loadDepartments(departmentCursor, service);
        service.departmentsLoaded();
        Cursor inputCursor = database.query(ProximiioDatabaseHelper.TABLE_INPUTS, null, null, null, null, null, null);
        ProximiioDatabaseHelper.loadInputs(inputCursor, service);
        service.inputsLoaded();
        Cursor geofenceCursor = database.query(ProximiioDatabaseHelper.TABLE_GEOFENCES, null, null, null, null, null, null);
        ProximiioDatabaseHelper.loadGeofences(geofenceCursor, service);
        service.geofencesLoaded();
        service.itemsLoaded();
    }

    @Nullable
    JSONArray loadBatch(String type) {
        // Selects only the JSON column of rows whose batch type matches, and the helper turns the
        // cursor into the result.
        Cursor cursor = database.query(ProximiioDatabaseHelper.TABLE_BATCHES, new String[]{ProximiioDatabaseHelper.COLUMN_JSON}, ProximiioDatabaseHelper.COLUMN_BATCH_TYPE + "=?", new String[]{type}, null, null, null);
        return ProximiioDatabaseHelper.loadBatch(cursor);
    }

    void saveBatch(String batchType, JSONArray jsonArray) {
        ContentValues values = new ContentValues(2);
        values.put(ProximiioDatabaseHelper.COLUMN_BATCH_TYPE, batchType);
        values.put(ProximiioDatabaseHelper.COLUMN_JSON, jsonArray.toString());
        // replace inserts the row or, if it breaks a unique constraint, swaps out the conflicting
        // row.
        database.replace(ProximiioDatabaseHelper.TABLE_BATCHES, null, values);
    }

    ArrayList<ProximiioNetworkOperation> loadOperations(ProximiioNetworkManager proximiioNetworkManager, AsyncHttpClient restClient, Context context) {
        Cursor cursor = database.query(ProximiioDatabaseHelper.TABLE_OPERATIONS, null, null, null, null, null, null);
        return ProximiioDatabaseHelper.loadOperations(cursor, proximiioNetworkManager, restClient, context);
    }

    long saveOperation(ProximiioNetworkOperation proximiioNetworkOperation) {
        SQLiteStatement statement = database.compileStatement(databaseHelper.getInsertOperation());
        ProximiioDatabaseHelper.addOperation(statement, proximiioNetworkOperation);
        // The returned row ID is the value deleteOperation later takes to remove this operation.
        long out = statement.executeInsert();
        statement.close();
        return out;
    }

    void deleteOperation(long id) {
        database.delete(ProximiioDatabaseHelper.TABLE_OPERATIONS, ProximiioDatabaseHelper.COLUMN_ID + "=?", new String[]{String.valueOf(id)});
    }

    /**
     * Durable syncing and locking are switched off for fast bulk writes. Every call must be
     * matched by an endTransaction, which restores both and clears loading.
     */
    void beginTransaction() {
        loading = true;
        database.execSQL("PRAGMA synchronous=OFF");
        database.setLockingEnabled(false);
        database.beginTransaction();
    }

    /**
     * Located load: the covered area moves to the given centre and radius; the item limit flag is
     * not consulted on this path.
     */
    void endTransaction(double lat, double lon, double radius, Context context) {
        endTransaction(true, lat, lon, radius, context, true);
    }

    /**
     * Unlocated load: the database is marked complete unless the item limit was exceeded.
     */
    void endTransaction(Context context, boolean isItemLimitExceeded) {
        endTransaction(false, 0, 0, 0, context, isItemLimitExceeded);
    }

    private void endTransaction(boolean updateLocation, double lat, double lon, double radius, Context context, boolean isItemLimitExceeded) {
        // The transaction is always committed here; no path rolls back.
        database.setTransactionSuccessful();
        database.endTransaction();
        database.setLockingEnabled(true);
        database.execSQL("PRAGMA synchronous=NORMAL");
        loading = false;
        if (updateLocation) {
            setLocation(lat, lon, radius, context);
        } else if (!isItemLimitExceeded) {
            ProximiioStorage.setDatabaseComplete(context);
        } else {
            Log.e(TAG, "Item count limit was reached! Please switch to remote mode!");
        }
        // Every kind of end sets the init flag that the constructor checks before trusting an
        // existing database.
        ProximiioStorage.setDatabaseInit(context);
        service.itemsLoaded();
    }

    void checkUpdate(double lat, double lon) {
        // The reload threshold is 0.9 of the radius. With a 1000 m radius, a position 900 m or
        // more from the centre starts a load. With radius still 0, any position qualifies.
        if (!loading && getDistance(lat, lon) >= radius - (radius * DATABASE_UPDATE_RADIUS_SAFEZONE_MULTIPLIER)) {
            // Set before the network call so that repeated position updates do not start a second
            // load.
            loading = true;
            proximiioNetwork.load(lat, lon);
        }
    }

    boolean contains(double lat, double lon) {
        // The boundary counts as inside: with a radius of 500 m, a point exactly 500 m away is
        // contained.
        return getDistance(lat, lon) <= radius;
    }

    /**
     * Distance in metres from the given point to the stored centre, read from the first slot of
     * the result array.
     */
    private double getDistance(double lat, double lon) {
        float[] results = new float[1];
        Location.distanceBetween(lat, lon, this.lat, this.lon, results);
        return results[0];
    }

    /**
     * Closes the helper. With clearData the stored state is reset and the database file deleted,
     * so the next construction starts as a first init.
     */
    void destroy(boolean clearData) {
        databaseHelper.close();
        if (clearData) {
            ProximiioStorage.clearDatabase(context);
            context.getDatabasePath(ProximiioDatabaseHelper.DATABASE_NAME).delete();
        }
    }

    /**
     * Returns true when at least one row matched the ID.
     */
    private boolean generalDelete(String table, String id) {
        int out = database.delete(table, ProximiioDatabaseHelper.COLUMN_ID + "=?", new String[]{id});
        return out != 0;
    }

}
