/*
 * Keeps the library's positioning configuration in an encrypted SQLCipher database and moves it
 * between database rows and model objects. Schema strings and prepared-statement texts are built
 * from shared column-name constants, so each table's column order is fixed in one place. Callers
 * prepare a statement from one of the insert or update getters, fill it with the matching static
 * add method, and execute it; reads go the other way, where a cursor over all columns in the same
 * order is handed to a load method that rebuilds objects and passes them to the service. Schema
 * changes are applied step by step in onUpgrade, keyed on the stored version number.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLCipher open helper that owns the schema and the SQL text for every stored table, plus static
 * binders and loaders that map model objects to and from rows by column position.
 */
class ProximiioDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "ProximiioDatabaseHelper";

    /**
     * Schema version handed to the open helper; raising it makes the helper call onUpgrade with
     * the old value, so each raise needs a new branch there and a matching change to the CREATE
     * strings.
     */
    private static final int VERSION = 16;
    static final String DATABASE_NAME = "ProximiioDatabase";

    static final String TABLE_APPLICATIONS = "Applications";

    static final String COLUMN_ID = "id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_PARENT_ID = "parentID";

    private static final String COLUMN_EDDYSTONES = "eddyStones";
    private static final String COLUMN_IBEACONS = "iBeacons";
    private static final String COLUMN_INDOORATLAS = "indoorAtlas";
    private static final String COLUMN_INDOORATLAS_API_KEY = "indoorAtlasApiKey";
    private static final String COLUMN_INDOORATLAS_API_KEY_SECRET = "indoorAtlasApiKeySecret";
    private static final String COLUMN_NATIVE_POSITIONING = "nativePositioning";
    private static final String COLUMN_NATIVE_ACCURACY = "nativeAccuracy";
    private static final String COLUMN_BLUETOOTH_TRILATERATION = "bluetoothTrilateration";
    private static final String COLUMN_REMOTE_MODE = "remoteMode";
    private static final String COLUMN_NETWORK_INTERVAL = "networkInterval";
    private static final String COLUMN_IS_NETWORK_INTERVAL = "isNetworkInterval";
    private static final String COLUMN_GEOFENCE_POSITIONING = "geofencePositioning";
    private static final String COLUMN_NATIVE_ACTIVATION_TIME = "nativeActivationTime";
    private static final String COLUMN_ACCELEROMETER = "accelerometer";

    /**
     * Column order shared by the insert/update SQL and by addApplication and loadApplications,
     * which bind and read by position: index i here is bind index i+1 and cursor column i, so
     * reordering this array without changing both methods shifts every value.
     */
    private static final String[] ALL_APPLICATION_COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_EDDYSTONES, COLUMN_IBEACONS, COLUMN_INDOORATLAS, COLUMN_INDOORATLAS_API_KEY, COLUMN_INDOORATLAS_API_KEY_SECRET, COLUMN_NATIVE_POSITIONING, COLUMN_NATIVE_ACCURACY, COLUMN_BLUETOOTH_TRILATERATION, COLUMN_REMOTE_MODE, COLUMN_IS_NETWORK_INTERVAL, COLUMN_NETWORK_INTERVAL, COLUMN_GEOFENCE_POSITIONING, COLUMN_NATIVE_ACTIVATION_TIME, COLUMN_ACCELEROMETER};


    static final String TABLE_PLACES = "Places";

    private static final String COLUMN_LAT = "lat";
    private static final String COLUMN_LON = "lon";
    private static final String COLUMN_TAGS = "tags";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_INDOORATLAS_VENUE_ID = "indoorAtlasVenueID";

    /**
     * Positional order for place rows; addPlace binds and loadPlaces reads in exactly this
     * sequence.
     */
    private static final String[] ALL_PLACE_COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_LAT, COLUMN_LON, COLUMN_TAGS, COLUMN_ADDRESS, COLUMN_INDOORATLAS_VENUE_ID};


    static final String TABLE_FLOORS = "Floors";

    private static final String COLUMN_INDOORATLAS_FLOOR_PLAN_ID = "indoorAtlasFloorPlanID";
    private static final String COLUMN_FLOOR_PLAN_URL = "floorPlanURL";
    private static final String COLUMN_ANCHORS = "anchors";
    private static final String COLUMN_FLOOR_NUMBER = "floorNumber";
    private static final String COLUMN_FLOOR_PLAN_FLIPPED = "floorPlanFlipped";
    private static final String COLUMN_FLOOR_PLAN_WIDTH = "floorPlanWidth";
    private static final String COLUMN_FLOOR_PLAN_HEIGHT = "floorPlanHeight";
    private static final String COLUMN_FLOOR_PLAN_HEADING = "floorPlanHeading";
    private static final String COLUMN_FLOOR_PLAN_SIDE_WIDTH = "floorPlanSideWidth";
    private static final String COLUMN_FLOOR_PLAN_SIDE_HEIGHT = "floorPlanSideHeight";
    private static final String COLUMN_FLOOR_PLAN_PIVOT_LAT = "floorPlanPivotLat";
    private static final String COLUMN_FLOOR_PLAN_PIVOT_LON = "floorPlanPivotLon";

    /**
     * Positional order for floor rows; addFloor binds 15 values and loadFloors reads columns 0 to
     * 14 in this order.
     */
    private static final String[] ALL_FLOOR_COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_PARENT_ID, COLUMN_INDOORATLAS_FLOOR_PLAN_ID, COLUMN_FLOOR_PLAN_URL, COLUMN_ANCHORS, COLUMN_FLOOR_NUMBER, COLUMN_FLOOR_PLAN_FLIPPED, COLUMN_FLOOR_PLAN_WIDTH, COLUMN_FLOOR_PLAN_HEIGHT, COLUMN_FLOOR_PLAN_HEADING, COLUMN_FLOOR_PLAN_SIDE_WIDTH, COLUMN_FLOOR_PLAN_SIDE_HEIGHT, COLUMN_FLOOR_PLAN_PIVOT_LAT, COLUMN_FLOOR_PLAN_PIVOT_LON};


    static final String TABLE_DEPARTMENTS = "Departments";

    private static final String COLUMN_EXCLUSIVE_TRILATERATION = "exclusiveTrilateration";
    private static final String COLUMN_MODIFY_POSITIONING = "modifyPositioning";

    /**
     * Positional order for department rows, used by addDepartment and loadDepartments.
     */
    private static final String[] ALL_DEPARTMENT_COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_PARENT_ID, COLUMN_TAGS, COLUMN_EXCLUSIVE_TRILATERATION, COLUMN_MODIFY_POSITIONING, COLUMN_EDDYSTONES, COLUMN_IBEACONS, COLUMN_INDOORATLAS, COLUMN_NATIVE_POSITIONING};


    static final String TABLE_INPUTS = "Inputs";

    private static final String COLUMN_INPUT_TYPE = "inputType";
    private static final String COLUMN_BEACON_FILTER = "beaconFilter";
    private static final String COLUMN_HEIGHT = "height";

    /**
     * Positional order for input rows, used by addInput and loadInputs.
     */
    private static final String[] ALL_INPUT_COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_PARENT_ID, COLUMN_INPUT_TYPE, COLUMN_LAT, COLUMN_LON, COLUMN_BEACON_FILTER, COLUMN_HEIGHT};


    static final String TABLE_GEOFENCES = "Geofences";

    private static final String COLUMN_RADIUS = "radius";
    /**
     * Enter and exit IDs and the enter time are package-visible, unlike most column names, so
     * other classes in the package can name them in their own queries.
     */
    static final String COLUMN_ENTER_ID = "enterID";
    static final String COLUMN_ENTER_TIME = "enterTime";
    static final String COLUMN_EXIT_ID = "exitID";
    private static final String COLUMN_POLYGON = "polygon";
    private static final String COLUMN_OFFLINE_OUTPUT = "offlineOutput";

    /**
     * Positional order for geofence rows; it differs from the order of the CREATE statement's
     * columns, which does no harm because the insert SQL names its columns explicitly.
     */
    private static final String[] ALL_GEOFENCE_COLUMNS = {COLUMN_ID, COLUMN_NAME, COLUMN_PARENT_ID, COLUMN_LAT, COLUMN_LON, COLUMN_RADIUS, COLUMN_ADDRESS, COLUMN_ENTER_ID, COLUMN_ENTER_TIME, COLUMN_POLYGON, COLUMN_OFFLINE_OUTPUT, COLUMN_EXIT_ID};


    static final String TABLE_BATCHES = "Batches";

    /**
     * Batches are keyed by batch type, so each type holds at most one stored JSON text.
     */
    static final String COLUMN_BATCH_TYPE = "batchType";
    static final String COLUMN_JSON = "json";


    static final String TABLE_OPERATIONS = "Operations";

    private static final String COLUMN_DATA = "data";
    private static final String COLUMN_OPERATION = "operation";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_CONTENT_TYPE = "contentType";
    private static final String COLUMN_DESCRIPTION = "description";

    /**
     * The id column is left out so that inserts let SQLite assign the integer primary key;
     * addOperation therefore binds operation type at index 1, not the id.
     */
    private static final String[] ALL_OPERATION_COLUMNS = {COLUMN_OPERATION, COLUMN_URL, COLUMN_DATA, COLUMN_CONTENT_TYPE, COLUMN_DESCRIPTION};


    /**
     * Column type fragments appended after a column name; the variants ending in ");" close the
     * CREATE statement and must be used for the last column only, while the others end with a
     * comma for the next column.
     */
    private static final String DATA_DOUBLE_END = " REAL NOT NULL);";
    private static final String DATA_DOUBLE = " REAL NOT NULL, ";
    private static final String DATA_TEXT_END = " TEXT NOT NULL);";
    private static final String DATA_TEXT = " TEXT NOT NULL, ";
    private static final String DATA_TEXT_NULLABLE = " TEXT, ";
    private static final String DATA_TEXT_NULLABLE_END = " TEXT);";
    private static final String DATA_TEXT_PRIMARY_KEY = " TEXT PRIMARY KEY NOT NULL, ";
    private static final String DATA_INTEGER_END = " INTEGER NOT NULL);";
    private static final String DATA_INTEGER = " INTEGER NOT NULL, ";
    private static final String DATA_DOUBLE_NULLABLE_END = " REAL);";
    private static final String DATA_DOUBLE_NULLABLE = " REAL, ";
    private static final String DATA_INTEGER_PRIMARY_KEY = " INTEGER PRIMARY KEY, ";
    private static final String DATA_INTEGER_NULLABLE = " INTEGER, ";

    /**
     * Each CREATE string is a run of name-plus-fragment pairs; for example, COLUMN_ID +
     * DATA_TEXT_PRIMARY_KEY yields "id TEXT PRIMARY KEY NOT NULL, ", and the last pair uses an END
     * fragment so the text ends with ");".
     */
    private static final String CREATE_APPLICATIONS_TABLE =
            "CREATE TABLE " + TABLE_APPLICATIONS + "( "
                    + COLUMN_ID + DATA_TEXT_PRIMARY_KEY
                    + COLUMN_NAME + DATA_TEXT
                    + COLUMN_EDDYSTONES + DATA_INTEGER
                    + COLUMN_IBEACONS + DATA_INTEGER
                    + COLUMN_INDOORATLAS + DATA_INTEGER
                    + COLUMN_INDOORATLAS_API_KEY + DATA_TEXT_NULLABLE
                    + COLUMN_INDOORATLAS_API_KEY_SECRET + DATA_TEXT_NULLABLE
                    + COLUMN_NATIVE_POSITIONING + DATA_INTEGER
                    + COLUMN_NATIVE_ACCURACY + DATA_INTEGER
                    + COLUMN_BLUETOOTH_TRILATERATION + DATA_INTEGER
                    + COLUMN_REMOTE_MODE + DATA_INTEGER
                    + COLUMN_IS_NETWORK_INTERVAL + DATA_INTEGER
                    + COLUMN_NETWORK_INTERVAL + DATA_INTEGER
                    + COLUMN_GEOFENCE_POSITIONING + DATA_INTEGER
                    + COLUMN_NATIVE_ACTIVATION_TIME + DATA_INTEGER
                    + COLUMN_ACCELEROMETER + DATA_INTEGER_END;

    private static final String CREATE_PLACES_TABLE =
            "CREATE TABLE " + TABLE_PLACES + "( "
                    + COLUMN_ID + DATA_TEXT_PRIMARY_KEY
                    + COLUMN_NAME + DATA_TEXT
                    + COLUMN_LAT + DATA_DOUBLE
                    + COLUMN_LON + DATA_DOUBLE
                    + COLUMN_TAGS + DATA_TEXT_NULLABLE
                    + COLUMN_ADDRESS + DATA_TEXT_NULLABLE
                    + COLUMN_INDOORATLAS_VENUE_ID + DATA_TEXT_NULLABLE_END;

    /**
     * Everything past parent ID is nullable, because floors without a floor plan store NULL for
     * all plan geometry.
     */
    private static final String CREATE_FLOORS_TABLE =
            "CREATE TABLE " + TABLE_FLOORS + "( "
                    + COLUMN_ID + DATA_TEXT_PRIMARY_KEY
                    + COLUMN_NAME + DATA_TEXT
                    + COLUMN_PARENT_ID + DATA_TEXT_NULLABLE
                    + COLUMN_INDOORATLAS_FLOOR_PLAN_ID + DATA_TEXT_NULLABLE
                    + COLUMN_FLOOR_PLAN_URL + DATA_TEXT_NULLABLE
                    + COLUMN_ANCHORS + DATA_TEXT_NULLABLE
                    + COLUMN_FLOOR_NUMBER +  DATA_INTEGER_NULLABLE
                    + COLUMN_FLOOR_PLAN_FLIPPED + DATA_INTEGER_NULLABLE
                    + COLUMN_FLOOR_PLAN_WIDTH + DATA_DOUBLE_NULLABLE
                    + COLUMN_FLOOR_PLAN_HEIGHT + DATA_DOUBLE_NULLABLE
                    + COLUMN_FLOOR_PLAN_HEADING + DATA_DOUBLE_NULLABLE
                    + COLUMN_FLOOR_PLAN_SIDE_WIDTH + DATA_DOUBLE_NULLABLE
                    + COLUMN_FLOOR_PLAN_SIDE_HEIGHT + DATA_DOUBLE_NULLABLE
                    + COLUMN_FLOOR_PLAN_PIVOT_LAT + DATA_DOUBLE_NULLABLE
                    + COLUMN_FLOOR_PLAN_PIVOT_LON + DATA_DOUBLE_NULLABLE_END;

    private static final String CREATE_DEPARTMENTS_TABLE =
            "CREATE TABLE " + TABLE_DEPARTMENTS + "( "
                    + COLUMN_ID + DATA_TEXT_PRIMARY_KEY
                    + COLUMN_NAME + DATA_TEXT
                    + COLUMN_PARENT_ID + DATA_TEXT_NULLABLE
                    + COLUMN_TAGS + DATA_TEXT_NULLABLE
                    + COLUMN_EXCLUSIVE_TRILATERATION + DATA_INTEGER
                    + COLUMN_MODIFY_POSITIONING + DATA_INTEGER
                    + COLUMN_EDDYSTONES + DATA_INTEGER
                    + COLUMN_IBEACONS + DATA_INTEGER
                    + COLUMN_INDOORATLAS + DATA_INTEGER
                    + COLUMN_NATIVE_POSITIONING + DATA_INTEGER_END;


    private static final String CREATE_INPUTS_TABLE =
            "CREATE TABLE " + TABLE_INPUTS + "( "
                    + COLUMN_ID + DATA_TEXT_PRIMARY_KEY
                    + COLUMN_NAME + DATA_TEXT
                    + COLUMN_PARENT_ID + DATA_TEXT_NULLABLE
                    + COLUMN_INPUT_TYPE + DATA_INTEGER
                    + COLUMN_LAT + DATA_DOUBLE
                    + COLUMN_LON + DATA_DOUBLE
                    + COLUMN_BEACON_FILTER + DATA_TEXT_NULLABLE
                    + COLUMN_HEIGHT + DATA_DOUBLE_END;

    /**
     * Enter ID, enter time and exit ID are nullable so a geofence that has not been entered or
     * left keeps NULL there.
     */
    private static final String CREATE_GEOFENCES_TABLE =
            "CREATE TABLE " + TABLE_GEOFENCES + "( "
                    + COLUMN_ID + DATA_TEXT_PRIMARY_KEY
                    + COLUMN_NAME + DATA_TEXT
                    + COLUMN_PARENT_ID + DATA_TEXT_NULLABLE
                    + COLUMN_LAT + DATA_DOUBLE
                    + COLUMN_LON + DATA_DOUBLE
                    + COLUMN_RADIUS + DATA_DOUBLE
                    + COLUMN_ADDRESS + DATA_TEXT_NULLABLE
                    + COLUMN_ENTER_ID + DATA_TEXT_NULLABLE
                    + COLUMN_ENTER_TIME + DATA_INTEGER_NULLABLE
                    + COLUMN_POLYGON + DATA_TEXT_NULLABLE
                    + COLUMN_OFFLINE_OUTPUT + DATA_TEXT_NULLABLE
                    + COLUMN_EXIT_ID + DATA_TEXT_NULLABLE_END;

    /**
     * One row per batch type holding a JSON array text; loadBatch parses the json column of the
     * cursor it is given.
     */
    private static final String CREATE_BATCHES_TABLE =
            "CREATE TABLE " + TABLE_BATCHES + "( "
                    + COLUMN_BATCH_TYPE + DATA_TEXT_PRIMARY_KEY
                    + COLUMN_JSON + DATA_TEXT_END;

    /**
     * Id is an INTEGER PRIMARY KEY, so SQLite fills it with the row ID when the insert leaves it
     * out, and loadOperations reads it back as column 0.
     */
    private static final String CREATE_OPERATIONS_TABLE =
            "CREATE TABLE " + TABLE_OPERATIONS + "( "
                    + COLUMN_ID + DATA_INTEGER_PRIMARY_KEY
                    + COLUMN_OPERATION + DATA_INTEGER
                    + COLUMN_URL + DATA_TEXT
                    + COLUMN_DATA + DATA_TEXT_NULLABLE
                    + COLUMN_CONTENT_TYPE + DATA_TEXT_NULLABLE
                    + COLUMN_DESCRIPTION + DATA_TEXT_END;

    /**
     * Insert texts are built once per helper instance from the column arrays; INSERT is a
     * compile-time constant, so it is already set here although it is declared further down.
     */
    private final String insertApplication = buildRequest(ALL_APPLICATION_COLUMNS, TABLE_APPLICATIONS, INSERT);
    private final String insertPlace = buildRequest(ALL_PLACE_COLUMNS, TABLE_PLACES, INSERT);
    private final String insertFloor = buildRequest(ALL_FLOOR_COLUMNS, TABLE_FLOORS, INSERT);
    private final String insertDepartment = buildRequest(ALL_DEPARTMENT_COLUMNS, TABLE_DEPARTMENTS, INSERT);
    private final String insertInput = buildRequest(ALL_INPUT_COLUMNS, TABLE_INPUTS, INSERT);
    private final String insertGeofence = buildRequest(ALL_GEOFENCE_COLUMNS, TABLE_GEOFENCES, INSERT);
    private final String insertOperation = buildRequest(ALL_OPERATION_COLUMNS, TABLE_OPERATIONS, INSERT);

    private static final String INSERT = "INSERT INTO ";
    private static final String INSERT_OR_REPLACE = "INSERT OR REPLACE INTO ";
    /**
     * The update texts use INSERT OR REPLACE, so a row whose primary key already exists is deleted
     * and replaced by the new values rather than causing a constraint failure; there is no update
     * form for operations.
     */
    private final String updateApplication = buildRequest(ALL_APPLICATION_COLUMNS, TABLE_APPLICATIONS, INSERT_OR_REPLACE);
    private final String updatePlace = buildRequest(ALL_PLACE_COLUMNS, TABLE_PLACES, INSERT_OR_REPLACE);
    private final String updateFloor = buildRequest(ALL_FLOOR_COLUMNS, TABLE_FLOORS, INSERT_OR_REPLACE);
    private final String updateDepartment = buildRequest(ALL_DEPARTMENT_COLUMNS, TABLE_DEPARTMENTS, INSERT_OR_REPLACE);
    private final String updateInput = buildRequest(ALL_INPUT_COLUMNS, TABLE_INPUTS, INSERT_OR_REPLACE);
    private final String updateGeofence = buildRequest(ALL_GEOFENCE_COLUMNS, TABLE_GEOFENCES, INSERT_OR_REPLACE);

    /**
     * The getters hand out ready SQL text; each pairs with the static add method of the same
     * entity, whose bind indexes follow that entity's column array.
     */
    String getInsertApplication() {
        return insertApplication;
    }

    String getInsertPlace() {
        return insertPlace;
    }

    String getInsertFloor() {
        return insertFloor;
    }

    String getInsertDepartment() {
        return insertDepartment;
    }

    String getInsertInput() {
        return insertInput;
    }

    String getInsertGeofence() {
        return insertGeofence;
    }

    String getInsertOperation() {
        return insertOperation;
    }

    String getUpdateApplication() {
        return updateApplication;
    }

    String getUpdatePlace() {
        return updatePlace;
    }

    String getUpdateFloor() {
        return updateFloor;
    }

    String getUpdateDepartment() {
        return updateDepartment;
    }

    String getUpdateInput() {
        return updateInput;
    }

    String getUpdateGeofence() {
        return updateGeofence;
    }

    /**
     * Set to true when onCreate builds fresh tables, including the rebuild done through clear;
     * nothing in this class sets it back to false.
     */
    private boolean firstInit;

    boolean isFirstInit() {
        return firstInit;
    }

    /**
     * Passes a null cursor factory and the fixed version, so opening the database triggers
     * onCreate or onUpgrade as needed.
     */
    ProximiioDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Runs only when no database file exists yet, or when clear calls it after dropping all
     * tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every table is created from the same constant strings the upgrade steps refer to, so a
        // fresh install ends up at the current schema without running any upgrade step.
        db.execSQL(CREATE_APPLICATIONS_TABLE);
        db.execSQL(CREATE_PLACES_TABLE);
        db.execSQL(CREATE_FLOORS_TABLE);
        db.execSQL(CREATE_DEPARTMENTS_TABLE);
        db.execSQL(CREATE_INPUTS_TABLE);
        db.execSQL(CREATE_GEOFENCES_TABLE);
        db.execSQL(CREATE_BATCHES_TABLE);
        db.execSQL(CREATE_OPERATIONS_TABLE);
        // Lets callers learn that the tables started out empty, so nothing stored can be loaded
        // yet.
        firstInit = true;
    }

    /**
     * Branches test oldVersion with "<=", so an old database runs every later step in order; for
     * example, oldVersion 13 runs the steps for 13, 14 and 15, adding input height, geofence exit
     * ID and application accelerometer.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 2 are not migrated: all tables are dropped and recreated
        // empty, and the return skips the remaining steps.
        if (oldVersion < 2) {
            clear(db);
            return;
        }
        // Because versions below 2 returned above, "== 2" here reaches the same databases as "<=
        // 2" would.
        if (oldVersion == 2) {
            db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_IS_NETWORK_INTERVAL + " INTEGER NOT NULL DEFAULT 0");
            // NOT NULL columns added to a table that already has rows need a default; existing
            // application rows get network interval 300000.
            db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_NETWORK_INTERVAL + " INTEGER NOT NULL DEFAULT 300000");
        }
        // Nullable columns added without a default leave existing rows NULL, which the loaders
        // treat as "not set".
        if (oldVersion <= 3) {
            db.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN " + COLUMN_ENTER_ID + " TEXT");
            db.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN " + COLUMN_ENTER_TIME + " INTEGER");
        }
        if (oldVersion <= 4) {
            db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_GEOFENCE_POSITIONING + " INTEGER NOT NULL DEFAULT 0");
        }
        if (oldVersion <= 5) {
            db.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN " + COLUMN_POLYGON + " TEXT");
        }
        // Rebuilds the applications table with only the listed columns, dropping any other columns
        // the old table had; the transaction makes rename, copy and drop happen together or not at
        // all.
        if (oldVersion <= 6) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " RENAME TO " + TABLE_APPLICATIONS + "_old");
                // The copy lists columns up to geofence positioning; native activation time and
                // accelerometer are added by the later steps for version 7 and version 15.
                db.execSQL("CREATE TABLE " + TABLE_APPLICATIONS + " AS SELECT " + COLUMN_ID + ", " + COLUMN_NAME + ", " + COLUMN_EDDYSTONES + ", " + COLUMN_IBEACONS + ", " + COLUMN_INDOORATLAS + ", " + COLUMN_INDOORATLAS_API_KEY + ", " + COLUMN_INDOORATLAS_API_KEY_SECRET + ", " + COLUMN_NATIVE_POSITIONING + ", " + COLUMN_NATIVE_ACCURACY + ", " + COLUMN_BLUETOOTH_TRILATERATION + ", " + COLUMN_REMOTE_MODE + ", " + COLUMN_IS_NETWORK_INTERVAL + ", " + COLUMN_NETWORK_INTERVAL + ", " + COLUMN_GEOFENCE_POSITIONING + " FROM " + TABLE_APPLICATIONS + "_old");
                db.execSQL("DROP TABLE " + TABLE_APPLICATIONS + "_old");
                // Without marking success, endTransaction rolls back, which would leave the table
                // under its old name.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Existing application rows get native activation time 30000.
        if (oldVersion <= 7) {
            db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_NATIVE_ACTIVATION_TIME + " INTEGER NOT NULL DEFAULT 30000");
        }
        // Same rename, copy and drop pattern, rebuilding floors with exactly the 15 columns that
        // addFloor and loadFloors use.
        if (oldVersion <= 8) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE " + TABLE_FLOORS + " RENAME TO " + TABLE_FLOORS + "_old");
                db.execSQL("CREATE TABLE " + TABLE_FLOORS + " AS SELECT " + COLUMN_ID + ", " + COLUMN_NAME + ", " + COLUMN_PARENT_ID + ", " + COLUMN_INDOORATLAS_FLOOR_PLAN_ID + ", " + COLUMN_FLOOR_PLAN_URL + ", " + COLUMN_ANCHORS + ", " + COLUMN_FLOOR_NUMBER + ", " + COLUMN_FLOOR_PLAN_FLIPPED + ", " + COLUMN_FLOOR_PLAN_WIDTH + ", " + COLUMN_FLOOR_PLAN_HEIGHT + ", " + COLUMN_FLOOR_PLAN_HEADING + ", " + COLUMN_FLOOR_PLAN_SIDE_WIDTH + ", " + COLUMN_FLOOR_PLAN_SIDE_HEIGHT + ", " + COLUMN_FLOOR_PLAN_PIVOT_LAT + ", " + COLUMN_FLOOR_PLAN_PIVOT_LON + " FROM " + TABLE_FLOORS + "_old");
                db.execSQL("DROP TABLE " + TABLE_FLOORS + "_old");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if (oldVersion <= 9) {
            db.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN " + COLUMN_OFFLINE_OUTPUT + " TEXT");
        }
        // Batches and operations tables first exist from this step on, so older databases create
        // them here with the current CREATE strings.
        if (oldVersion <= 10) {
            db.execSQL(CREATE_BATCHES_TABLE);
            db.execSQL(CREATE_OPERATIONS_TABLE);
        }
        // Existing departments default to using all four positioning sources (1) and to not
        // modifying positioning (0).
        if (oldVersion <= 11) {
            db.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_MODIFY_POSITIONING + " INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_EDDYSTONES + " INTEGER NOT NULL DEFAULT 1");
            db.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_IBEACONS + " INTEGER NOT NULL DEFAULT 1");
            db.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_INDOORATLAS + " INTEGER NOT NULL DEFAULT 1");
            db.execSQL("ALTER TABLE " + TABLE_DEPARTMENTS + " ADD COLUMN " + COLUMN_NATIVE_POSITIONING + " INTEGER NOT NULL DEFAULT 1");
        }
        // Rebuilds places with exactly the seven columns in ALL_PLACE_COLUMNS, dropping any other
        // columns.
        if (oldVersion <= 12) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE " + TABLE_PLACES + " RENAME TO " + TABLE_PLACES + "_old");
                db.execSQL("CREATE TABLE " + TABLE_PLACES + " AS SELECT " + COLUMN_ID + ", " + COLUMN_NAME + ", " + COLUMN_LAT + ", " + COLUMN_LON + ", " + COLUMN_TAGS + ", " + COLUMN_ADDRESS + ", " + COLUMN_INDOORATLAS_VENUE_ID + " FROM " + TABLE_PLACES + "_old");
                db.execSQL("DROP TABLE " + TABLE_PLACES + "_old");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Existing inputs get height 2.0.
        if (oldVersion <= 13) {
            db.execSQL("ALTER TABLE " + TABLE_INPUTS + " ADD COLUMN " + COLUMN_HEIGHT + " REAL NOT NULL DEFAULT 2.0");
        }
        if (oldVersion <= 14) {
            db.execSQL("ALTER TABLE " + TABLE_GEOFENCES + " ADD COLUMN " + COLUMN_EXIT_ID + " TEXT");
        }
        // The default is taken from the application model's default accelerometer mode, so stored
        // rows match what a new application object uses.
        if (oldVersion <= 15) {
            db.execSQL("ALTER TABLE " + TABLE_APPLICATIONS + " ADD COLUMN " + COLUMN_ACCELEROMETER + " INTEGER NOT NULL DEFAULT " + ProximiioApplication.DEFAULT_ACCELEROMETER.toInt());
        }
    }

    /**
     * Drops every table if present and then calls onCreate, so the database ends with empty tables
     * and firstInit true; IF EXISTS keeps it from failing on a partly built database.
     */
    void clear(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_APPLICATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FLOORS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEPARTMENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_INPUTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEOFENCES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BATCHES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_OPERATIONS);

        onCreate(db);
    }

    /**
     * Builds parameterised SQL from an action prefix, a table and its columns; for example,
     * {"a","b"} with table "T" and INSERT gives "INSERT INTO T (a, b) VALUES (?, ?);".
     */
    private String buildRequest(String[] columns, String tableName, String action) {
        StringBuilder builder = new StringBuilder(action);
        builder.append(tableName);
        builder.append(" (");
        // The last column closes the name list and opens VALUES; with an empty array neither loop
        // runs and the text stops at " (", so callers must pass at least one column.
        for (int i = 0; i < columns.length; i++) {
            builder.append(columns[i]);
            if (i != columns.length - 1) {
                builder.append(", ");
            } else {
                builder.append(") VALUES (");
            }
        }
        // Writes one placeholder per column, so the number of "?" always equals the number of
        // column names.
        for (int i = 0; i < columns.length; i++) {
            if (i != columns.length - 1) {
                builder.append("?, ");
            } else {
                builder.append("?);");
            }
        }
        return builder.toString();
    }

    /**
     * Fills a statement built from getInsertApplication or getUpdateApplication; indexes 1 to 16
     * follow ALL_APPLICATION_COLUMNS.
     */
    static void addApplication(SQLiteStatement stmt, ProximiioApplication application) {
        stmt.bindString(1, application.getID());
        stmt.bindString(2, application.getName());
        // Booleans are stored as 1 or 0; loadApplications reads any non-zero value as true.
        stmt.bindLong(3, application.isEddystones() ? 1 : 0);
        stmt.bindLong(4, application.isIBeacons() ? 1 : 0);
        stmt.bindLong(5, application.isIndoorAtlas() ? 1 : 0);
        // The IndoorAtlas key and secret are the only nullable application columns, so null is
        // bound explicitly; ID and name go to NOT NULL columns.
        if (application.getIndoorAtlasApiKey() != null) {
            stmt.bindString(6, application.getIndoorAtlasApiKey());
        } else {
            stmt.bindNull(6);
        }
        if (application.getIndoorAtlasApiKeySecret() != null) {
            stmt.bindString(7, application.getIndoorAtlasApiKeySecret());
        } else {
            stmt.bindNull(7);
        }
        stmt.bindLong(8, application.isNativePositioning() ? 1 : 0);
        // Enum values are stored through toInt and read back with fromInt, so the integer mapping
        // must stay stable across releases or stored rows change meaning.
        stmt.bindLong(9, application.getNativeAccuracy().toInt());
        stmt.bindLong(10, application.isBluetoothTrilateration() ? 1 : 0);
        stmt.bindLong(11, application.isRemoteMode() ? 1 : 0);
        stmt.bindLong(12, application.isNetworkInterval() ? 1 : 0);
        stmt.bindLong(13, application.getNetworkInterval());
        stmt.bindLong(14, application.isGeofencePositioning() ? 1 : 0);
        stmt.bindLong(15, application.getNativeActivationTime());
        stmt.bindLong(16, application.getAccelerometer().toInt());
    }

    /**
     * Binds a place in ALL_PLACE_COLUMNS order; empty values are stored as NULL rather than as
     * empty text.
     */
    static void addPlace(SQLiteStatement stmt, ProximiioPlace place) {
        stmt.bindString(1, place.getID());
        stmt.bindString(2, place.getName());
        stmt.bindDouble(3, place.getLat());
        stmt.bindDouble(4, place.getLon());
        // Tags are stored as JSON array text; null or zero-length tags become NULL, which getTags
        // turns back into an empty array on load.
        if (place.getTags() != null && place.getTags().length != 0) {
            stmt.bindString(5, ProximiioJSONHelper.stringArrayToJSON(place.getTags()).toString());
        } else {
            stmt.bindNull(5);
        }
        // An empty address is saved as NULL, so a place saved with "" comes back with a null
        // address.
        if (place.getAddress() != null && !place.getAddress().isEmpty()) {
            stmt.bindString(6, place.getAddress());
        } else {
            stmt.bindNull(6);
        }
        if (place.getIndoorAtlasVenueID() != null && !place.getIndoorAtlasVenueID().isEmpty()) {
            stmt.bindString(7, place.getIndoorAtlasVenueID());
        } else {
            stmt.bindNull(7);
        }
    }

    /**
     * Binds a floor in ALL_FLOOR_COLUMNS order; plan geometry at indexes 8 to 15 is written only
     * when the floor reports a floor plan.
     */
    static void addFloor(SQLiteStatement stmt, ProximiioFloor floor) {
        stmt.bindString(1, floor.getID());
        stmt.bindString(2, floor.getName());
        if (floor.getParentID() != null) {
            stmt.bindString(3, floor.getParentID());
        } else {
            stmt.bindNull(3);
        }
        if (floor.getIndoorAtlasFloorPlanID() != null) {
            stmt.bindString(4, floor.getIndoorAtlasFloorPlanID());
        } else {
            stmt.bindNull(4);
        }
        // An empty floor-plan URL is stored as NULL; loadFloors needs both a non-empty URL and
        // anchors to rebuild the full floor-plan form.
        if (floor.getFloorPlanURL() != null && !floor.getFloorPlanURL().isEmpty()) {
            stmt.bindString(5, floor.getFloorPlanURL());
        } else {
            stmt.bindNull(5);
        }
        // Anchors are stored as a JSON coordinate array; missing anchors, an empty array or a null
        // result from the JSON helper all become NULL.
        if (floor.getAnchors() != null && floor.getAnchors().length != 0) {
            JSONArray anchors = ProximiioJSONHelper.getCoordinateArrayJSON(floor.getAnchors());
            if (anchors != null) {
                stmt.bindString(6, anchors.toString());
            }else {
                stmt.bindNull(6);
            }
        } else {
            stmt.bindNull(6);
        }
        if (floor.getFloorNumber() != null) {
            stmt.bindLong(7, floor.getFloorNumber());
        } else {
            stmt.bindNull(7);
        }
        // Flag, size, heading, side sizes and pivot are bound together, so a stored floor either
        // has all plan values or none apart from the pivot.
        if (floor.hasFloorPlan()) {
            stmt.bindLong(8, floor.getFloorPlanFlipped() ? 1 : 0);
            stmt.bindDouble(9, floor.getFloorPlanWidth());
            stmt.bindDouble(10, floor.getFloorPlanHeight());
            stmt.bindDouble(11, floor.getFloorPlanHeading());
            stmt.bindDouble(12, floor.getFloorPlanSideWidth());
            stmt.bindDouble(13, floor.getFloorPlanSideHeight());
            // The pivot is a two-element array whose two entries go to the pivot lat and pivot lon
            // columns, in that order.
            double[] pivot = floor.getFloorPlanPivot();
            if (pivot != null) {
                stmt.bindDouble(14, pivot[0]);
                stmt.bindDouble(15, pivot[1]);
            } else {
                stmt.bindNull(14);
                stmt.bindNull(15);
            }
        } else {
            // Indexes 8 through 15 are the eight plan columns; every one is bound to NULL when
            // there is no floor plan.
            for (int i = 8; i < 16; i++) {
                stmt.bindNull(i);
            }
        }
    }

    /**
     * Binds a department in ALL_DEPARTMENT_COLUMNS order; flags become 1 or 0.
     */
    static void addDepartment(SQLiteStatement stmt, ProximiioDepartment department) {
        stmt.bindString(1,  department.getID());
        stmt.bindString(2,  department.getName());
        if (department.getParentID() != null) {
            stmt.bindString(3,  department.getParentID());
        } else {
            stmt.bindNull(3);
        }
        // Tags use the same JSON array text as places, with null or empty tags stored as NULL.
        if (department.getTags() != null && department.getTags().length != 0) {
            stmt.bindString(4, ProximiioJSONHelper.stringArrayToJSON(department.getTags()).toString());
        } else {
            stmt.bindNull(4);
        }
        stmt.bindLong(5, department.isExclusiveTrilateration() ? 1 : 0);
        stmt.bindLong(6, department.isModifyPositioning() ? 1 : 0);
        stmt.bindLong(7, department.isEddystones() ? 1 : 0);
        stmt.bindLong(8, department.isIBeacons() ? 1 : 0);
        stmt.bindLong(9, department.isIndoorAtlas() ? 1 : 0);
        stmt.bindLong(10, department.isNativePositioning() ? 1 : 0);
    }

    /**
     * Binds an input in ALL_INPUT_COLUMNS order; type is stored through toInt.
     */
    static void addInput(SQLiteStatement stmt, ProximiioInput input) {
        stmt.bindString(1,  input.getID());
        stmt.bindString(2,  input.getName());
        if (input.getParentID() != null) {
            stmt.bindString(3,  input.getParentID());
        } else {
            stmt.bindNull(3);
        }
        stmt.bindLong(4, input.getInputType().toInt());
        stmt.bindDouble(5, input.getLat());
        stmt.bindDouble(6, input.getLon());
        // The filter is turned into JSON by the helper from the whole input, and a null helper
        // result is stored as NULL; loadInputs parses it back using the stored input type.
        if (input.getDeviceFilter() != null) {
            JSONObject jsonFilter = ProximiioJSONHelper.getDeviceFilterJSON(input);
            if (jsonFilter != null) {
                stmt.bindString(7, jsonFilter.toString());
            } else {
                stmt.bindNull(7);
            }
        } else {
            stmt.bindNull(7);
        }
        stmt.bindDouble(8, input.getHeight());
    }

    /**
     * Binds a geofence in ALL_GEOFENCE_COLUMNS order, not in CREATE order; metadata goes to the
     * offline output column at index 11.
     */
    static void addGeofence(SQLiteStatement stmt, ProximiioGeofence geofence) {
        stmt.bindString(1, geofence.getID());
        stmt.bindString(2, geofence.getName());
        if (geofence.getParentID() != null) {
            stmt.bindString(3, geofence.getParentID());
        } else {
            stmt.bindNull(3);
        }
        stmt.bindDouble(4, geofence.getLat());
        stmt.bindDouble(5, geofence.getLon());
        stmt.bindDouble(6, geofence.getRadius());
        if (geofence.getAddress() != null && !geofence.getAddress().isEmpty()) {
            stmt.bindString(7, geofence.getAddress());
        } else {
            stmt.bindNull(7);
        }
        if (geofence.getEnterID() != null) {
            stmt.bindString(8, geofence.getEnterID());
        } else {
            stmt.bindNull(8);
        }
        // Enter time is a boxed value, so an unset time is stored as NULL instead of 0 and
        // loadGeofences can bring the null back.
        if (geofence.getEnterTime() != null) {
            stmt.bindLong(9, geofence.getEnterTime());
        } else {
            stmt.bindNull(9);
        }
        // The polygon uses the same JSON coordinate array form as floor anchors.
        if (geofence.getPolygon() != null) {
            JSONArray polygon = ProximiioJSONHelper.getCoordinateArrayJSON(geofence.getPolygon());
            if (polygon != null) {
                stmt.bindString(10, polygon.toString());
            } else {
                stmt.bindNull(10);
            }
        } else {
            stmt.bindNull(10);
        }
        // Metadata is stored as its JSON text and parsed back into a JSONObject on load.
        if (geofence.getMetadata() != null) {
            stmt.bindString(11, geofence.getMetadata().toString());
        } else {
            stmt.bindNull(11);
        }
        if (geofence.getExitID() != null) {
            stmt.bindString(12, geofence.getExitID());
        } else {
            stmt.bindNull(12);
        }
    }

    /**
     * Indexes start at the operation type, since the id column is left out of the insert and
     * assigned by SQLite.
     */
    static void addOperation(SQLiteStatement stmt, ProximiioNetworkOperation operation) {
        stmt.bindLong(1, operation.getOperation().toInt());
        stmt.bindString(2, operation.getURL());
        if (operation.getSaveData() != null) {
            stmt.bindString(3, operation.getSaveData());
        } else {
            stmt.bindNull(3);
        }
        if (operation.getContentType() != null) {
            stmt.bindString(4, operation.getContentType());
        } else {
            stmt.bindNull(4);
        }
        stmt.bindString(5, operation.getDescription());
    }

    /**
     * Reads rows whose columns follow ALL_APPLICATION_COLUMNS and adds each rebuilt application to
     * the service; the cursor is closed even if a read or the service throws.
     */
    static void loadApplications(Cursor cursor, ProximiioService service) {
        try {
            while (cursor.moveToNext()) {
                String applicationID = cursor.getString(0);
                String name = cursor.getString(1);
                // Each flag is true for any non-zero stored value.
                boolean eddystones = cursor.getInt(2) != 0;
                boolean iBeacons = cursor.getInt(3) != 0;
                boolean indoorAtlas = cursor.getInt(4) != 0;
                String apiKey = cursor.getString(5);
                String apiKeySecret = cursor.getString(6);
                boolean nativePositioning = cursor.getInt(7) != 0;
                // Native accuracy and accelerometer mode are rebuilt with fromInt from the
                // integers written by toInt in addApplication.
                ProximiioApplication.NativeAccuracy nativeAccuracy = ProximiioApplication.NativeAccuracy.fromInt(cursor.getInt(8));
                boolean bluetoothTrilateration = cursor.getInt(9) != 0;
                boolean remoteMode = cursor.getInt(10) != 0;
                boolean networkInterval = cursor.getInt(11) != 0;
                int networkIntervalValue = cursor.getInt(12);
                boolean geofencePositioning = cursor.getInt(13) != 0;
                int nativeActivationTime = cursor.getInt(14);
                ProximiioApplication.AccelerometerMode accelerometerMode = ProximiioApplication.AccelerometerMode.fromInt(cursor.getInt(15));

                ProximiioApplication application = new ProximiioApplication(applicationID, name, eddystones, iBeacons, indoorAtlas, apiKey, apiKeySecret, nativePositioning, nativeAccuracy, bluetoothTrilateration, remoteMode, networkInterval, networkIntervalValue, geofencePositioning, nativeActivationTime, accelerometerMode);
                service.addApplication(application);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Rebuilds places from cursor columns in ALL_PLACE_COLUMNS order; NULL tags or tags that fail
     * to parse become an empty array through getTags.
     */
    static void loadPlaces(Cursor cursor, ProximiioService service) {
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                double lat = cursor.getDouble(2);
                double lon = cursor.getDouble(3);
                String[] tags = getTags(cursor.getString(4));
                String address = cursor.getString(5);
                String indoorAtlasVenueID = cursor.getString(6);
                service.addNetworkObject(new ProximiioPlace(name, lat, lon, id, address, indoorAtlasVenueID, tags));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Rebuilds floors from columns 0 to 14 in ALL_FLOOR_COLUMNS order and picks one of two
     * constructors depending on whether plan data can be used.
     */
    static void loadFloors(Cursor cursor, ProximiioService service) {
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String parentID = cursor.getString(2);
                String indoorAtlasFloorPlanID = cursor.getString(3);
                String floorPlanURL = cursor.getString(4);
                String rawAnchors = cursor.getString(5);
                double[][] anchors = null;
                // Anchors that fail to parse are logged and left null, which also sends the row to
                // the form without a floor plan below.
                if (rawAnchors != null) {
                    try {
                        JSONArray jsonAnchors = new JSONArray(rawAnchors);
                        anchors = ProximiioJSONHelper.jsonToCoordinates(jsonAnchors, true);
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in floor anchors! WTF! (" + rawAnchors + ")", e);
                    }
                }
                // Floor number is checked for NULL first so a missing number stays null instead of
                // being read as a number.
                Integer floorNumber = null;
                if (!cursor.isNull(6)) {
                    floorNumber = cursor.getInt(6);
                }
                // The plan columns are read only when the URL is non-empty and anchors parsed,
                // matching the condition under which addFloor's callers store a usable plan; for
                // example, a floor with a URL but NULL anchors takes the else branch.
                if (floorPlanURL != null && !floorPlanURL.isEmpty() && anchors != null) {
                    boolean floorPlanFlipped = cursor.getInt(7) != 0;
                    float floorPlanWidth = cursor.getFloat(8);
                    float floorPlanHeight = cursor.getFloat(9);
                    float floorPlanHeading = cursor.getFloat(10);
                    float floorPlanSideWidth = cursor.getFloat(11);
                    float floorPlanSideHeight = cursor.getFloat(12);
                    double[] floorPlanPivot = new double[2];
                    floorPlanPivot[0] = cursor.getDouble(13);
                    floorPlanPivot[1] = cursor.getDouble(14);
                    service.addNetworkObject(new ProximiioFloor(id, name, parentID, indoorAtlasFloorPlanID, floorPlanURL, anchors, floorNumber, floorPlanFlipped, floorPlanWidth, floorPlanHeight, floorPlanHeading, floorPlanSideWidth, floorPlanSideHeight, floorPlanPivot));
                } else {
                    // Floors without usable plan data use the shorter constructor, whose arguments
                    // come in a different order (name first, id fifth) and end with a false flag.
                    service.addNetworkObject(new ProximiioFloor(name, indoorAtlasFloorPlanID, floorPlanURL, parentID, id, anchors, floorNumber, false));
                }
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Rebuilds departments from columns in ALL_DEPARTMENT_COLUMNS order; any non-zero flag reads
     * as true.
     */
    static void loadDepartments(Cursor cursor, ProximiioService service) {
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String parentID = cursor.getString(2);
                String[] tags = getTags(cursor.getString(3));
                boolean exclusiveTrilateration = cursor.getInt(4) != 0;
                boolean modifyPositioning = cursor.getInt(5) != 0;
                boolean eddystones = cursor.getInt(6) != 0;
                boolean iBeacons = cursor.getInt(7) != 0;
                boolean indoorAtlas = cursor.getInt(8) != 0;
                boolean nativePositioning = cursor.getInt(9) != 0;
                service.addNetworkObject(new ProximiioDepartment(name, id, parentID, tags, exclusiveTrilateration, modifyPositioning, eddystones, iBeacons, indoorAtlas, nativePositioning));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Rebuilds inputs from columns in ALL_INPUT_COLUMNS order; the input type is read before the
     * filter because parsing the filter needs it.
     */
    static void loadInputs(Cursor cursor, ProximiioService service) {
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String parentID = cursor.getString(2);
                ProximiioInput.InputType inputType = ProximiioInput.InputType.fromInt(cursor.getInt(3));
                double lat = cursor.getDouble(4);
                double lon = cursor.getDouble(5);
                String rawFilter = cursor.getString(6);
                ProximiioBLEDeviceFilter filter = null;
                // Filter JSON that fails to parse is logged and the input is still added, with a
                // null filter.
                if (rawFilter != null) {
                    try {
                        JSONObject jsonFilter = new JSONObject(rawFilter);
                        filter = ProximiioJSONHelper.jsonToDeviceFilter(jsonFilter, inputType);
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in input beacon filter! WTF! (" + rawFilter + ")", e);
                    }
                }
                // Height is never NULL here: the column is NOT NULL, and older rows received 2.0
                // when it was added.
                double height = cursor.getDouble(7);
                service.addNetworkObject(new ProximiioInput(name, parentID, id, inputType, lat, lon, filter, height));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Rebuilds geofences by position in ALL_GEOFENCE_COLUMNS order; nullable columns are checked
     * with isNull so missing values come back as null.
     */
    static void loadGeofences(Cursor cursor, ProximiioService service) {
        try {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                String name = cursor.getString(1);
                String parentID = cursor.getString(2);
                double lat = cursor.getDouble(3);
                double lon = cursor.getDouble(4);
                double radius = cursor.getDouble(5);
                String address = cursor.getString(6);
                String enterID = cursor.getString(7);
                // The boxed Long keeps "never entered" distinct from a time of 0.
                Long enterTime = null;
                if (!cursor.isNull(8)) {
                    enterTime = cursor.getLong(8);
                }
                double[][] polygon = null;
                // A polygon that fails to parse is logged and left null; the geofence is still
                // added with its center and radius.
                if (!cursor.isNull(9)) {
                    String rawPolygon = cursor.getString(9);
                    if (rawPolygon != null) {
                        try {
                            JSONArray polygonJSON = new JSONArray(rawPolygon);
                            polygon = ProximiioJSONHelper.jsonToCoordinates(polygonJSON, true);
                        } catch (JSONException e) {
                            Log.e(TAG, "Invalid JSON in database in floor coordinates! WTF! (" + rawPolygon + ")", e);
                        }
                    }
                }
                JSONObject metadata = null;
                // Offline output text is parsed back into the metadata object; parse failures are
                // logged and metadata stays null.
                if (!cursor.isNull(10)) {
                    try {
                        metadata = new JSONObject(cursor.getString(10));
                    } catch (JSONException e) {
                        Log.e(TAG, "Invalid JSON in database in offline output! WTF! (" + cursor.getString(10) + ")", e);
                    }
                }
                String exitID = cursor.getString(11);
                service.addNetworkObject(new ProximiioGeofence(name, id, parentID, lat, lon, radius, polygon, address, enterID, enterTime, metadata, exitID));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the first row whose first column parses as a JSON array; rows that fail to parse are
     * logged and skipped.
     */
    @Nullable
    static JSONArray loadBatch(Cursor cursor) {
        try {
            while (cursor.moveToNext()) {
                String rawArray = cursor.getString(0);
                try {
                    return new JSONArray(rawArray);
                } catch (JSONException e) {
                    Log.e(TAG, "Saved JSONArray couldn't be parsed to JSONArray!", e);
                }
            }
            // Reached when the cursor is empty or no row parsed; the finally block closes the
            // cursor on both this path and the early return.
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Builds queued network operations from rows ordered id, operation, url, data, contentType,
     * description; the caller's query must return the id first, since column 0 is read as the row
     * ID.
     */
    static ArrayList<ProximiioNetworkOperation> loadOperations(Cursor cursor, ProximiioNetworkManager networkManager, AsyncHttpClient httpClient, Context context) {
        ArrayList<ProximiioNetworkOperation> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                ProximiioNetworkManager.Operation networkOperation = ProximiioNetworkManager.Operation.fromInt(cursor.getInt(1));
                String url = cursor.getString(2);
                StringEntity saveDataEntity = null;
                String saveData = null;
                // Saved data is optional: when present it is kept both as raw text and as an
                // entity made from that JSON text, and both go to the operation.
                if (!cursor.isNull(3)) {
                    saveData = cursor.getString(3);
                    saveDataEntity = ProximiioNetwork.getStringEntityFromJSON(saveData);
                }
                String contentType = null;
                if (!cursor.isNull(4)) {
                    contentType = cursor.getString(4);
                }
                String description = cursor.getString(5);
                // The stored row ID is passed as the last argument so the operation stays tied to
                // its row.
                result.add(new ProximiioNetworkOperation(networkManager, httpClient, context, url, description, null, networkOperation, saveDataEntity, contentType, false, saveData, id));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Turns stored JSON tag text into an array and never returns null: NULL input, a parse failure
     * or a null helper result all give an empty array.
     */
    private static String[] getTags(String loadTags) {
        String[] tags = new String[0];
        if (loadTags != null) {
            try {
                JSONArray jsonTags = new JSONArray(loadTags);
                tags = ProximiioJSONHelper.jsonToStringArray(jsonTags);
                // The JSON helper may return null, so this keeps the never-null rule for
                // loadPlaces and loadDepartments.
                if (tags == null) {
                    tags = new String[0];
                }
            } catch (JSONException e) {
                // A malformed tag string is logged and the empty array set before the parse is
                // returned.
                Log.e(TAG, "Invalid JSON in database in place tags! WTF! (" + loadTags + ")", e);
            }
        }
        return tags;
    }
}
