/*
 * Wraps the library's REST calls around a ProximiioNetworkManager. Authentication and registration
 * report their results to a ProximiioService. Retrieval methods parse JSON responses into model
 * objects and write them into ProximiioDatabase. Sender methods post visitors, edits, deletions,
 * events, telemetry and positions. setDatabase must run before load, and the transaction that load
 * opens is closed only by the last response of a chain of requests. Single-object fetches are
 * delayed by a random interval drawn once per instance, unless the id matches expectedID, which
 * the edit methods record. After destroy, service is null, so late callbacks make no listener
 * calls and no database writes.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ProximiioNetwork {

    /**
     * Holds the last value passed to setLoggedIn, which also pushes it to the network manager; it
     * starts false.
     */
    private boolean loggedIn;

    private final Context context;
    private final ProximiioNetworkManager networkManager;
    /**
     * Not final and null until setDatabase runs, yet load and the parse methods dereference it.
     */
    private ProximiioDatabase proximiioDatabase;

    /**
     * Query fragments appended after REMOTE_MODE_LIMIT in the geographic package request; the
     * radius text matches the numeric RADIUS below.
     */
    private final static String SEARCH_RADIUS = "&search_radius=1000000.0", SEARCH_LAT = "&search_latitude=", SEARCH_LON = "&search_longitude=";
    static final int RETRY_TIME = 1000 * 30;
    /**
     * randomDelay is drawn once in the constructor from 0 to MAX_RANDOM_DELAY exclusive, so 0 to
     * 29999 ms, and is reused for every delayed single-object fetch of this instance.
     */
    private static final int MAX_RANDOM_DELAY = 1000 * 30;
    private final int randomDelay;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the
     * constructing thread; delayed fetches run there and destroy clears them.
     */
    private final Handler handler;

    private static final int LIMIT_INT = 10000;
    private static final int REMOTE_MODE_LIMIT_INT = 2000;
    /**
     * LIMIT_INT is 10000, so the condition holds and LIMIT is "?limit=10000"; with -1 the query
     * parameter would be left out entirely.
     */
    private static final String LIMIT = LIMIT_INT != -1 ? "?limit=" + LIMIT_INT : "";
    /**
     * Page size for the geographic package request; parseArrayResponse also uses 2000 as the
     * threshold for its warning.
     */
    private static final String REMOTE_MODE_LIMIT = "?limit=" + REMOTE_MODE_LIMIT_INT;
    private static final String TAG = "ProximiioNetwork";
    /**
     * The API's base URL comes from the system property prinedex.api.
     */
    private static final String API_URL = System.getProperty("prinedex.api", "https://api.prinedex.fi/");
    /**
     * Endpoint root for data resources, such as URL + "places"; login and registration go to
     * AUTH_URL instead.
     */
    static final String URL = API_URL + "core/";
    private static final String AUTH_URL = API_URL + "core_auth/";
    static final String CONTENT_JSON = "application/json; charset=utf-8";
    @Nullable
    private ProximiioService service;

    /**
     * Holds a single id, so a second edit overwrites the first. PUT sets it before sending, POST
     * sets it from the response, and the first getSingle or getApplication call with a matching id
     * resets it to null.
     */
    private String expectedID; // If scanner initiates event before request to edit has returned, store the expected id

    /**
     * Radius handed to endTransaction when the geographic package yields no distance, because
     * every parsed item returned -1.
     */
    private static final double RADIUS = 1000000;

    /**
     * Decides in geofenceEvent whether events go to addEvent or are posted at once; it is null
     * until setApplication runs.
     */
    @Nullable
    private ProximiioApplication application;

    /**
     * Gives the network manager the same database instance, so both write to one store; this must
     * happen before load or any parsed response.
     */
    void setDatabase(final ProximiioDatabase proximiioDatabase) {
        this.proximiioDatabase = proximiioDatabase;
        networkManager.setDatabase(proximiioDatabase);
    }

    /**
     * The network manager receives this instance as a back-reference and shares the same context.
     */
    ProximiioNetwork(@NonNull ProximiioService service, final Context context) {
        this.service = service;
        this.context = context;
        handler = new Handler();
        networkManager = new ProximiioNetworkManager(context, this);
        Random random = new Random();
        randomDelay = random.nextInt(MAX_RANDOM_DELAY);
    }

    /*
     *
     *  Authorization methods
     *
     */

    void auth(final String token, final boolean loggedInOffline) {
        // Goes ahead when the network is up, or when the caller states an offline login; in that
        // case the request is still handed to the network manager. Headers are set from the token
        // before the current_user request is added. Without network and without an offline login,
        // loginFailed(0) is reported at once.
        if(networkManager.isNetworkAvailable() || loggedInOffline) {
            networkManager.setHeaders(token);
            networkManager.add(ProximiioNetworkManager.Operation.GET, URL + "current_user", null, null, "auth", new ProximiioNetworkManager.Callback() {
                // Stores the token's default application id first, but only if none is stored yet,
                // and tells the service only for an offline login. It then calls parseTokens
                // without an output array, so the headers stay those of the given token. Success
                // passes busRef and busToken in that order. A body without the organization fields
                // clears the headers and reports -1.
                @Override
                void onSuccess(byte[] responseBody) {
                    if (service != null) {
                        if(ProximiioStorage.getTokenApplication(context) == null) {
                            try {
                                // Reads application.id from the body; a missing key throws
                                // JSONException, which is only logged, and token parsing below
                                // still runs.
                                final String tokenApplication = new JSONObject(new String(responseBody, "UTF-8")).getJSONObject("application").getString("id");
                                if(tokenApplication != null) {
                                    ProximiioStorage.setTokenApplication(tokenApplication, context);
                                    if(loggedInOffline) {
                                        service.tokenApplicationSet(tokenApplication);
                                    }
                                }
                            } catch (final UnsupportedEncodingException | JSONException e) {
                                Log.e(TAG, "Failed to get the default application for this token!", e);
                            }
                        }
                        final String[] tokens = parseTokens(responseBody, null);
                        if (tokens != null) {
                            setLoggedIn(true);
                            service.loginSucceeded(token, tokens[0],
                                    tokens[1]);
                        } else {
                            networkManager.removeHeaders();
                            setLoggedIn(false);
                            service.loginFailed(-1);
                        }
                    }
                }

                // Always clears the headers and the login state. A status of 0 during an offline
                // login returns true and skips loginFailed; any other status is reported and
                // returns false. What the return value triggers is decided by the network manager.
                @Override
                boolean onFailure(int statusCode, byte[] responseBody) {
                    networkManager.removeHeaders();
                    setLoggedIn(false);
                    if(!(statusCode == 0 && loggedInOffline)) {
                        if (service != null) {
                            service.loginFailed(statusCode);
                        }
                        return false;
                    }
                    return true;
                }
            }, true);
        } else {
            if (service != null) {
                service.loginFailed(0);
            }
        }
    }

    void login(final String email, final String password, final boolean loggedInOffline) {
        // Same gate as auth. The credentials go as a JSON body to the login endpoint, and a
        // JSONException while building that body reports loginFailed(0).
        if(networkManager.isNetworkAvailable() || loggedInOffline) {
            final JSONObject object = new JSONObject();
            try {
                object.put("email", email);
                object.put("password", password);
                networkManager.add(ProximiioNetworkManager.Operation.POST, AUTH_URL + "login", getStringEntityFromJSON(object.toString()), CONTENT_JSON, "login", new ProximiioNetworkManager.Callback() {

                    // Passes a one-element array so parseTokens can hand back the session token
                    // from the body and set it as the header before setLoggedIn runs. The service
                    // then receives the token, the credentials, busRef and busToken.
                    @Override
                    void onSuccess(byte[] responseBody) {
                        if (service != null) {
                            final String[] token = new String[1];
                            final String[] tokens = parseTokens(responseBody, token);
                            if (tokens != null) {
                                setLoggedIn(true);
                                service.loginSucceeded(token[0], email, password, tokens[0], tokens[1]);
                            } else {
                                setLoggedIn(false);
                                service.loginFailed(-1);
                            }
                        }
                    }

                    // Uses the same rule as auth: a status of 0 during an offline login is
                    // swallowed, and anything else reaches loginFailed.
                    @Override
                    boolean onFailure(int statusCode, byte[] responseBody) {
                        setLoggedIn(false);
                        if(!(statusCode == 0 && loggedInOffline)) {
                            if (service != null) {
                                service.loginFailed(statusCode);
                            }
                            return false;
                        }
                        return true;
                    }

                }, true);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException!", e);
                if (service != null) {
                    service.loginFailed(0);
                }
            }
        } else {
            if (service != null) {
                service.loginFailed(0);
            }
        }
    }

    /**
     * Keeps the field and the network manager in step. On true, getID runs, which posts a visitor
     * record when the stored id is new, so a successful login can add a request to visitors.
     */
    private void setLoggedIn(final boolean value) {
        loggedIn = value;
        networkManager.setLoggedIn(loggedIn);
        if(loggedIn) {
            getID();
        }
    }

    void register(final String email, final String password, final String firstName, final String lastName, final String company, final String country, final String background) {
        // Needs the network and has no offline mode; all seven fields are sent in one JSON body to
        // the registration endpoint.
        if(networkManager.isNetworkAvailable()) {
            JSONObject object = new JSONObject();
            try {
                object.put("email", email);
                object.put("password", password);
                object.put("first_name", firstName);
                object.put("last_name", lastName);
                object.put("company", company);
                object.put("country", country);
                object.put("background", background);
                networkManager.add(ProximiioNetworkManager.Operation.POST, AUTH_URL + "registration", getStringEntityFromJSON(object.toString()), CONTENT_JSON, "register", new ProximiioNetworkManager.Callback() {

                    @Override
                    void onSuccess(byte[] responseBody) {
                        if (service != null) {
                            service.registrationSucceeded();
                        }
                    }

                    // Maps the numeric code field of the error body: 1000 to
                    // ORGANIZATION_ALREADY_REGISTERED, 1011 to INVALID_EMAIL, 1012 to
                    // EMAIL_ALREADY_REGISTERED, 0 to NETWORK_ERROR, and anything else to
                    // UNKNOWN_ERROR. A null body makes the String constructor throw
                    // NullPointerException, which is caught as UNKNOWN_ERROR, as is a body without
                    // code. It always returns false.
                    @Override
                    boolean onFailure(int statusCode, byte[] responseBody) {
                        if (service != null) {
                            try {
                                switch (new JSONObject(new String(responseBody, "UTF-8")).getInt("code")) {
                                    case 1000:
                                        service.registrationFailed(ProximiioListener.RegistrationError.ORGANIZATION_ALREADY_REGISTERED);
                                        break;
                                    case 1011:
                                        service.registrationFailed(ProximiioListener.RegistrationError.INVALID_EMAIL);
                                        break;
                                    case 1012:
                                        service.registrationFailed(ProximiioListener.RegistrationError.EMAIL_ALREADY_REGISTERED);
                                        break;
                                    case 0:
                                        service.registrationFailed(ProximiioListener.RegistrationError.NETWORK_ERROR);
                                        break;
                                    default:
                                        service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                                        break;
                                }
                            } catch (JSONException | NullPointerException e) {
                                service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                                e.printStackTrace();
                            } catch (UnsupportedEncodingException e) {
                                service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                                Log.e(TAG, "UnsupportedEncodingException in register fail!", e);
                            }
                        }
                        return false;
                    }
                }, true);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException!", e);
                if (service != null) {
                    service.registrationFailed(ProximiioListener.RegistrationError.UNKNOWN_ERROR);
                }
            }
        } else if (service != null) {
            service.registrationFailed(ProximiioListener.RegistrationError.NETWORK_ERROR);
        }
    }

    /**
     * Returns {busRef, busToken} from the organization object. For example,
     * {"organization":{"proximiioBusToken":"t","proximiioBusRef":"r"},"token":"x"} yields
     * {"r","t"}; when responseToken is given, "x" goes into responseToken[0] and becomes the
     * header. The token is read after the organization fields, so a body without them leaves the
     * headers untouched. The result is null when the service is gone, a key is missing or decoding
     * fails.
     */
    @Nullable
    private String[] parseTokens(final byte[] responseBody, @Nullable final String[] responseToken) {
        if (service != null) {
            try {
                final String s = new String(responseBody, "UTF-8");
                try {
                    final JSONObject object = new JSONObject(s);
                    final JSONObject organizationObject = object.getJSONObject("organization");
                    final String busToken = organizationObject.getString("proximiioBusToken");
                    final String busRef = organizationObject.getString("proximiioBusRef");
                    if(responseToken != null) {
                        responseToken[0] = object.getString("token");
                        networkManager.setHeaders(responseToken[0]);
                    }
                    return new String[]{busRef, busToken};
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException!", e);
                    return null;
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "UnsupportedEncodingException!", e);
            }
        }
        return null;
    }

    /*
     *
     *  Retrieval methods
     *
     */

    void load() {
        // Opens the transaction and starts the chain with PLACES and a false flag. Each successful
        // step requests the next type, and only the GEOFENCES response ends the transaction. A
        // failed or unparsable response at any step stops the chain and leaves the transaction
        // open.
        proximiioDatabase.beginTransaction();
        getAll(ProximiioNetworkObject.ObjectType.PLACES, false); // Start loading everything
    }

    void load(double lat, double lon) {
        // Sends one package request instead of the per-type chain; its onSuccess closes the
        // transaction with this centre and a computed radius.
        proximiioDatabase.beginTransaction();
        getAll(lat, lon); // Start loading everything
    }

    void getApplications() {
        // Fetches up to 10000 applications, stores each as CREATE, and calls applicationsLoaded
        // only after the whole array parses. A 401 or 403 logs out and signals unAuthorized, and
        // onFailure returns true in every case.
        networkManager.add(ProximiioNetworkManager.Operation.GET, URL + "applications" + LIMIT, "get applications", new ProximiioNetworkManager.Callback() {

            @Override
            void onSuccess(byte[] responseBody) {
                if (service != null) {
                    try {
                        final String s =new String(responseBody, "UTF-8");
                        try {
                            final JSONArray array = new JSONArray(s);
                            parseApplicationsArray(array);
                            service.applicationsLoaded();
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException! (" + s + ")", e);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException!", e);
                    }
                }
            }

            @Override
            boolean onFailure(int statusCode, byte[] responseBody) {
                if (service != null) {
                    if(statusCode == 403 || statusCode == 401) {
                        setLoggedIn(false);
                        service.unAuthorized();
                    }
                }
                return true;
            }
        });
    }

    void getApplication(final String id, final ProximiioFirebase.Request action, final Map<String, Object> event, final ProximiioFirebase proximiioFirebase) {
        // The request is wrapped in a Runnable so it can run now or after the delay.
        // updateLastEventDate runs whenever the service is still set, even if parsing failed.
        Runnable request = () -> networkManager.add(ProximiioNetworkManager.Operation.GET, URL + "applications/" + id, "get application", new ProximiioNetworkManager.Callback() {
            @Override
            public void onSuccess(byte[] responseBody) {
                if (service != null) {
                    try {
                        final String s =new String(responseBody, "UTF-8");
                        try {
                            final JSONObject object = new JSONObject(s);
                            parseApplication(object, action);
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException! (" + s + ")", e);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException!", e);
                    }
                    proximiioFirebase.updateLastEventDate(event);
                }
            }

            @Override
            public boolean onFailure(int statusCode, byte[] responseBody) {
                return true;
            }
        });
        // An id equal to expectedID is the object this instance last edited, so it is fetched at
        // once and expectedID is cleared; any other id waits randomDelay ms.
        if(id.equals(expectedID)) {
            expectedID = null;
            request.run();
        } else {
            handler.postDelayed(request, randomDelay);
        }
    }

    private void getAll(double lat, double lon) {
        // A single request returns every type under its lowercase enum key, such as "places" or
        // "geofences". A missing key only logs a warning and skips that type.
        networkManager.add(ProximiioNetworkManager.Operation.GET, URL + "package" + REMOTE_MODE_LIMIT
                + SEARCH_LAT + lat + SEARCH_LON + lon + SEARCH_RADIUS, "get all (geo, " + lat + ", " + lon + ")", new ProximiioNetworkManager.Callback() {
            @Override
            void onSuccess(byte[] responseBody) {
                if (service != null) {
                    try {
                        final String s =new String(responseBody, "UTF-8");
                        try {
                            final JSONObject object = new JSONObject(s);
                            // Only places, inputs and geofences report distances; floors and
                            // departments give -1. For example, a farthest place at 420.0 m and a
                            // farthest input at 1375.5 m close the transaction with radius 1375.5;
                            // with no located items RADIUS is used.
                            double maxDistance = -1;
                            for(ProximiioNetworkObject.ObjectType request : ProximiioNetworkObject.ObjectType.values()) {
                                try {
                                    final JSONArray array = object.getJSONArray(request.toString().toLowerCase(Locale.ENGLISH));
                                    final double distance = parseArrayResponse(array, request, lat, lon, true);
                                    if(distance > maxDistance) {
                                        maxDistance = distance;
                                    }
                                } catch (JSONException e) {
                                    Log.w(TAG, "JSONException! (" + s + ")", e);
                                }
                            }
                            proximiioDatabase.endTransaction(lat, lon, maxDistance != -1 ? maxDistance : RADIUS, context);
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException! (" + s + ")", e);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException!", e);
                    }
                }
            }

            @Override
            boolean onFailure(int statusCode, byte[] responseBody) {
                if (service != null) {
                    if(statusCode == 403 || statusCode == 401) {
                        setLoggedIn(false);
                        service.unAuthorized();
                    }
                }
                return true;
            }
        });
    }

    private void getAll(final ProximiioNetworkObject.ObjectType request, final boolean transaction) {
        // Builds URLs such as URL + "floors?limit=10000"; the transaction flag travels along the
        // chain through the recursive calls.
        networkManager.add(ProximiioNetworkManager.Operation.GET, URL + request.toString().toLowerCase(Locale.ENGLISH) + LIMIT, "get all (" + request.toString().toLowerCase(Locale.ENGLISH) + ")", new ProximiioNetworkManager.Callback() {
            @Override
            void onSuccess(byte[] responseBody) {
                if(service != null) {
                    boolean databaseUpdated = false;
                    try {
                        final String s = new String(responseBody, "UTF-8");

                        try {
                            final JSONArray array = new JSONArray(s);
                            // With distance off, parseArrayResponse returns 1 only when the array
                            // holds exactly LIMIT_INT items, and -1 otherwise. Once the flag is
                            // true it is carried to every later step and handed to endTransaction.
                            // For example, 10000 places makes the flag true for the rest of the
                            // chain, while 35 places and 2 floors with an initial false end with
                            // endTransaction(context, false).
                            databaseUpdated = parseArrayResponse(array, request, 0, 0, false) > 0 || transaction;
                            // Each step notifies the service before requesting the next type; the
                            // order PLACES, FLOORS, DEPARTMENTS, INPUTS, GEOFENCES is fixed here,
                            // not taken from the enum.
                            switch (request) {
                                case PLACES:
                                    service.placesLoaded();
                                    getAll(ProximiioNetworkObject.ObjectType.FLOORS, databaseUpdated);
                                    break;
                                case FLOORS:
                                    service.floorsLoaded();
                                    getAll(ProximiioNetworkObject.ObjectType.DEPARTMENTS, databaseUpdated);
                                    break;
                                case DEPARTMENTS:
                                    service.departmentsLoaded();
                                    getAll(ProximiioNetworkObject.ObjectType.INPUTS, databaseUpdated);
                                    break;
                                case INPUTS:
                                    service.inputsLoaded();
                                    getAll(ProximiioNetworkObject.ObjectType.GEOFENCES, databaseUpdated);
                                    break;
                                case GEOFENCES:
                                    service.geofencesLoaded();
                                    proximiioDatabase.endTransaction(context, databaseUpdated);
                                    break;
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException! (" + s + ")", e);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException!", e);
                    }
                }
            }

            // Handles 401 or 403 as in getApplications; the chain stops here because the next type
            // is only requested from onSuccess.
            @Override
            boolean onFailure(int statusCode, byte[] responseBody) {
                if (service != null) {
                    if(statusCode == 403 || statusCode == 401) {
                        setLoggedIn(false);
                        service.unAuthorized();
                    }
                }
                return true;
            }
        });
    }

    void getSingle(final String id, final ProximiioNetworkObject.ObjectType request, final ProximiioFirebase.Request action, final Map<String, Object> event, final ProximiioFirebase proximiioFirebase) {
        // Requests URL + lowercase type + "/" + id, with the same immediate-or-delayed rule as
        // getApplication. The action picks the add or update database method, and any other action
        // writes nothing.
        Runnable fetch = () -> networkManager.add(ProximiioNetworkManager.Operation.GET, URL + request.toString().toLowerCase(Locale.ENGLISH) + "/" + id, "get single (" + request.toString().toLowerCase(Locale.ENGLISH) + ")", new ProximiioNetworkManager.Callback() {
            @Override
            void onSuccess(byte[] responseBody) {
                if(service != null) {
                    try {
                        final String s = new String(responseBody, "UTF-8");
                        try {
                            final JSONObject object = new JSONObject(s);
                            parseObjectResponse(object, request, action, 0, 0, false);
                        } catch (JSONException e) {
                            Log.e(TAG, "JSONException! (" + s + ")", e);
                        }
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "UnsupportedEncodingException!", e);
                    }
                    proximiioFirebase.updateLastEventDate(event);
                }
            }

            @Override
            boolean onFailure(int statusCode, byte[] responseBody) {
                return true;
            }
        });
        if(id.equals(expectedID)) {
            expectedID = null;
            fetch.run();
        } else {
            handler.postDelayed(fetch, randomDelay);
        }
    }

    /**
     * Passes force on to the network manager. The null token makes removeCallbacksAndMessages drop
     * every pending delayed fetch on this handler. Service becomes null, so callbacks that still
     * arrive do nothing visible.
     */
    void destroy(final boolean force) {
        networkManager.destroy(force);
        handler.removeCallbacksAndMessages(null);
        service = null;
    }

    boolean getNeedsNetwork() {
        // True when the network manager reports no connection.
        return !networkManager.isNetworkAvailable();
    }

    boolean isLoggedIn() {
        return loggedIn;
    }

    /*
     *
     *  Parsers
     *
     */

    private double parseObjectResponse(final JSONObject object, final ProximiioNetworkObject.ObjectType request, final ProximiioFirebase.Request action, final double lat, final double lon, final boolean distance) {
        // Returns a distance only for places, inputs and geofences, and only when distance is
        // true; every other case returns -1.
        double lastDistance = -1;
        switch(request) {
            case PLACES:
                lastDistance = parsePlace(object, action, lat, lon, distance);
                break;
            case FLOORS:
                parseFloor(object, action);
                break;
            case DEPARTMENTS:
                parseDepartment(object, action);
                break;
            case INPUTS:
                lastDistance = parseInput(object, action, lat, lon, distance);
                break;
            case GEOFENCES:
                lastDistance = parseGeofence(object, action, lat, lon, distance);
                break;
        }
        return lastDistance;
    }

    /**
     * Stores each element as CREATE; elements that are not objects are logged and skipped, and the
     * loop continues.
     */
    private void parseApplicationsArray(final JSONArray array) {
        JSONObject object;
        for(int i = 0; i < array.length(); i++) {
            try {
                object = array.getJSONObject(i);
                if (object != null) {
                    parseApplication(object, ProximiioFirebase.Request.CREATE);
                } else {
                    Log.e(TAG, "Null reference in application array!");
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException in application array! (" + array.toString() + ")");
            }
        }
    }

    /**
     * Works in two modes. With distance false, item distances are ignored and the result only
     * reports a full page: 1 for exactly LIMIT_INT items, else -1. With distance true, it returns
     * the largest item distance, or -1 if there is none; for example, geofences at 120, 80 and 300
     * m give 300.
     */
    private double parseArrayResponse(final JSONArray array, final ProximiioNetworkObject.ObjectType request, final double lat, final double lon, final boolean distance) {
        double maxDistance = -1;
        if(!distance) {
            // A full page of 10000 takes this branch, so its size triggers no warning even though
            // it is above 2000.
            if (array.length() == LIMIT_INT) {
                maxDistance = 1;
            } else if(array.length() >= REMOTE_MODE_LIMIT_INT) {
                Log.w(TAG, "" + array.length() + " " + String.valueOf(request).toLowerCase() + " (over " + REMOTE_MODE_LIMIT_INT + "), " +
                        "highly recommended to use remote mode!");
            }
        }
        JSONObject object;
        for(int i = 0; i < array.length(); i++) {
            try {
                object = array.getJSONObject(i);
                if (object != null) {
                    double lastDistance = parseObjectResponse(object, request, ProximiioFirebase.Request.CREATE, lat, lon, distance);
                    if(distance) {
                        if (lastDistance > maxDistance) {
                            maxDistance = lastDistance;
                        }
                    }
                } else {
                    Log.e(TAG, "Null reference in database!");
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException with " + request.toString() + " (" + array.toString() + ")");
            }
        }
        return maxDistance;
    }

    private void parseApplication(final JSONObject object, final ProximiioFirebase.Request action) {
        // Nothing is written when the helper returns null, when the service is gone, or when the
        // action is neither CREATE nor UPDATE.
        final ProximiioApplication app = ProximiioJSONHelper.getApplication(object);
        if (app != null) {
            if (service != null) {
                switch (action) {
                    case CREATE:
                        proximiioDatabase.addApplication(app);
                        break;
                    case UPDATE:
                        proximiioDatabase.updateApplication(app);
                        break;
                }
            }
        } else {
            Log.e(TAG, "Invalid application! (" + object.toString() + ")");
        }
    }

    private double parsePlace(final JSONObject object, final ProximiioFirebase.Request action, final double lat, final double lon, final boolean distance) {
        // The distance is computed outside the service check, so it is returned even after
        // destroy.
        double handledDistance = -1;
        final ProximiioPlace place = ProximiioJSONHelper.getPlace(object);
        if (place != null) {
            if (service != null) {
                switch (action) {
                    case CREATE:
                        proximiioDatabase.addPlace(place);
                        break;
                    case UPDATE:
                        proximiioDatabase.updatePlace(place);
                        break;
                }
            }
            if(distance) {
                handledDistance = getDistance(lat, lon, place.getLat(), place.getLon());
            }
        } else {
            Log.e(TAG, "Not a valid place! (" + object.toString() + ")");
        }
        return handledDistance;
    }

    private void parseFloor(final JSONObject object, final ProximiioFirebase.Request action) {
        // Floors carry no coordinates here and never add to the package radius.
        final ProximiioFloor floor = ProximiioJSONHelper.getFloor(object);
        if (floor != null) {
            if (service != null) {
                switch (action) {
                    case CREATE:
                        proximiioDatabase.addFloor(floor);
                        break;
                    case UPDATE:
                        proximiioDatabase.updateFloor(floor);
                        break;
                }
            }
        } else {
            Log.e(TAG, "Not a valid floor! (" + object.toString() + ")");
        }
    }

    private void parseDepartment(final JSONObject object, final ProximiioFirebase.Request action) {
        // Like parseFloor, departments are stored or updated without any distance.
        final ProximiioDepartment department = ProximiioJSONHelper.getDepartment(object);
        if (department != null) {
            if (service != null) {
                switch (action) {
                    case CREATE:
                        proximiioDatabase.addDepartment(department);
                        break;
                    case UPDATE:
                        proximiioDatabase.updateDepartment(department);
                        break;
                }
            }
        } else {
            Log.e(TAG, "Not a valid department! (" + object.toString() + ")");
        }
    }

    private double parseInput(final JSONObject object, final ProximiioFirebase.Request action, final double lat, final double lon, final boolean distance) {
        // Same pattern as parsePlace, measuring from the input's coordinates.
        double handledDistance = -1;
        final ProximiioInput input = ProximiioJSONHelper.getInput(object);
        if (input != null) {
            if (service != null) {
                switch (action) {
                    case CREATE:
                        proximiioDatabase.addInput(input);
                        break;
                    case UPDATE:
                        proximiioDatabase.updateInput(input);
                        break;
                }
            }
            if(distance) {
                handledDistance = getDistance(lat, lon, input.getLat(), input.getLon());
            }
        } else {
            Log.e(TAG, "Not a valid input! (" + object.toString() + ")");
        }
        return handledDistance;
    }

    private double parseGeofence(final JSONObject object, final ProximiioFirebase.Request action, final double lat, final double lon, final boolean distance) {
        // Same pattern as parsePlace, measuring from the geofence's own latitude and longitude.
        double handledDistance = -1;
        final ProximiioGeofence geofence = ProximiioJSONHelper.getGeofence(object);
        if (geofence != null) {
            if (service != null) {
                switch (action) {
                    case CREATE:
                        proximiioDatabase.addGeofence(geofence);
                        break;
                    case UPDATE:
                        proximiioDatabase.updateGeofence(geofence);
                        break;
                }
            }
            if(distance) {
                handledDistance = getDistance(lat, lon, geofence.getLat(), geofence.getLon());
            }
        } else {
            Log.e(TAG, "Not a valid geofence! (" + object.toString() + ")");
        }
        return handledDistance;
    }

    private double getDistance(final double ourLat, final double ourLon, final double itemLat, final double itemLon) {
        // Location.distanceBetween writes the distance on the WGS84 ellipsoid into result[0] as a
        // float, which is widened to double.
        float[] result = new float[1];
        Location.distanceBetween(ourLat, ourLon, itemLat, itemLon, result);
        return result[0]; // In meters
    }

    /*
     *
     *  Parent type checker
     *
     */

    // Resolves the geofence's parent IDs, falling back to the input's parents where references are missing
    static String[] getParentIDs(final ProximiioGeofence geofence, @Nullable final ProximiioInput input) {
        // Walks the geofence's parent chain level by level and returns one id per level.
        // alternativeParents is indexed with the same i, so the input's chain must be at least as
        // long. Levels after the first unresolved one stay null.
        final ProximiioNetworkObject[] parents = geofence.getParents(3);

        final ProximiioNetworkObject[] alternativeParents;
        if(input != null) {
            alternativeParents = input.getParents(3);
        } else {
            alternativeParents = null;
        }

        String lastKnownParentID;
        boolean useAlternative = false;
        ProximiioNetworkObject[] activeParents = parents;
        ProximiioNetworkObject unknownParent = geofence;

        String[] ids = new String[parents.length];

        // Example: geofence chain [A, null, null] and input chain [A, B, null]. Level 0 takes A.
        // At level 1 the geofence has nothing and B equals A.getParentID(), so the code switches
        // to the input and takes B. At level 2 neither chain has an object, so it stores
        // B.getParentID() and stops.
        for(int i = 0; i < parents.length; i++) {

            String altID = null;

            if(alternativeParents != null) {
                altID = tryGetID(alternativeParents[i]);
            }

            String id = tryGetID(parents[i]);
            if(id == null) {

                if(altID != null) {

                    // The switch to the input's chain happens at most once. At level 0 it always
                    // happens; deeper, it happens only when the input's id equals the parent id
                    // recorded by the geofence chain's previous level, so both chains agree on the
                    // branch.
                    if (!useAlternative) {

                        if (i == 0 || altID.equals(getLastKnownParentID(i, parents, geofence))) {

                            useAlternative = true;

                            if(i != 0) { Log.w(TAG, "Event detected inconsistent missing references!"); }

                            activeParents = alternativeParents;
                            unknownParent = input;

                        }

                    }

                    if (useAlternative) {
                        id = altID;
                    }

                }

                // No object at this level in the active chain: it stores the parent id that the
                // previous level's object points to, or that of the geofence or input itself at
                // level 0, and ends the walk.
                if(id == null) {
                    lastKnownParentID = getLastKnownParentID(i, activeParents, unknownParent);
                    ids[i] = lastKnownParentID;
                    break;
                }

            }
            ids[i] = id;

        }

        return ids;

    }

    @Nullable
    private static String tryGetID(final ProximiioNetworkObject object) {
        return object != null ? object.getID() : null;
    }

    @Nullable
    private static String getLastKnownParentID(int i, final ProximiioNetworkObject[] parents, final ProximiioNetworkObject fallback) {
        return i > 0 ? parents[i - 1].getParentID() : fallback.getParentID();
    }

    /*
     *
     * Action senders
     *
     */

    void createUser(final String id) {
        // Builds the visitor body from the id and the context; when the helper returns null, no
        // request is made.
        final JSONObject object = ProximiioJSONHelper.getUserJSON(id, context);
        if(object != null) {
            networkManager.add(ProximiioNetworkManager.Operation.POST, URL + "visitors", getStringEntityFromJSON(object.toString()), CONTENT_JSON, "create user", object.toString());
        }
    }

    void deleteNetworkObject(final String id, final ProximiioNetworkObject.ObjectType request) {
        // The path is the lowercase type name, so GEOFENCES gives URL + "geofences/" + id.
        deleteItem(id, request.toString().toLowerCase(Locale.ENGLISH));
    }

    void deleteApplication(final String applicationID) {
        deleteItem(applicationID, "applications");
    }

    private void deleteItem(final String objectID, final String url) {
            networkManager.add(ProximiioNetworkManager.Operation.DELETE, URL + url + "/" + objectID, "delete to " + url, null);
    }

    void editNetworkObject(final ProximiioNetworkObject object) {
        // Casts by the type the object reports, so getType must match the concrete class. Other
        // types return without a request.
        final String url = object.getType().toString().toLowerCase(Locale.ENGLISH);
        JSONObject jsonObject;
        switch(object.getType()) {
            case PLACES:
                jsonObject = ProximiioJSONHelper.getPlaceJSON((ProximiioPlace) object);
                break;
            case FLOORS:
                jsonObject = ProximiioJSONHelper.getFloorJSON((ProximiioFloor) object);
                break;
            case DEPARTMENTS:
                jsonObject = ProximiioJSONHelper.getDepartmentJSON((ProximiioDepartment) object);
                break;
            case INPUTS:
                jsonObject = ProximiioJSONHelper.getInputJSON((ProximiioInput) object);
                break;
            case GEOFENCES:
                jsonObject = ProximiioJSONHelper.getGeofenceJSON((ProximiioGeofence) object);
                break;
            default:
                return;
        }
        editItem(jsonObject, url, object.getID());
    }

    void editApplication(final ProximiioApplication application) {
        editItem(ProximiioJSONHelper.getApplicationJSON(application), "applications", application.getID());
    }

    private void editItem(@Nullable final JSONObject object, final String url, final String objectID) {
        // A null JSON body sends nothing. A null objectID creates the object with POST; an
        // existing id updates it with PUT.
        if(object != null) {
            if (objectID == null) {
                networkManager.add(ProximiioNetworkManager.Operation.POST, URL + url, getStringEntityFromJSON(object.toString()), CONTENT_JSON, "post to " + url, new ProximiioNetworkManager.Callback() {

                    // Records the id the server assigned, so the change event for the new object
                    // is fetched without the random delay. A body without id, or one that cannot
                    // be parsed, leaves expectedID unchanged.
                    @Override
                    void onSuccess(byte[] responseBody) {
                        try {
                            final String s = new String(responseBody, "UTF-8");
                            final JSONObject jsonObject = new JSONObject(s);
                            if(!jsonObject.isNull("id")) {
                                expectedID = jsonObject.getString("id");
                            }
                        } catch (UnsupportedEncodingException | JSONException ignored) {
                        }
                    }

                    @Override
                    boolean onFailure(int statusCode, byte[] responseBody) {
                        return true;
                    }
                });
            } else {
                // Set before the request is handed over, because here the id is already known; the
                // POST branch can only learn it from the response.
                expectedID = objectID;
                networkManager.add(ProximiioNetworkManager.Operation.PUT, URL + url + "/" + objectID, getStringEntityFromJSON(object.toString()), CONTENT_JSON, "put to " + url);
            }
        }
    }

    void geofenceEvent(final JSONObject object) {
        // With no application set, or without network interval, the event is posted at once to the
        // events endpoint; otherwise the network manager takes it through addEvent.
        if(application != null && application.isNetworkInterval()) {
            networkManager.addEvent(object);
        } else {
            networkManager.add(ProximiioNetworkManager.Operation.POST, URL + "events", getStringEntityFromJSON(object.toString()), CONTENT_JSON, "post event", object.toString());
        }
    }

    void telemetry(ProximiioEddystone eddystone) {
        // Needs the input linked to the Eddystone. getID may also post a visitor record when the
        // stored id is new.
        ProximiioInput input = eddystone.getInput(); // Should be store by then

        if(input != null) {
            JSONObject object = ProximiioJSONHelper.getTelemetryJSON(eddystone, input, getID());
            if(object != null) {
                networkManager.addTelemetry(object);
            }
        } else {
            Log.e(TAG, "Registered Eddystone got deleted before telemetry???");
        }
    }

    void setPosition(double latitude, double longitude, double accuracy, ProximiioGeofence.EventType type, @Nullable ProximiioFloor currentFloor, @Nullable ProximiioDepartment currentDepartment, @Nullable Set<ProximiioBLEDevice> currentInputs, @Nullable String externalId, @Nullable Float distance, @Nullable Float totalDistance, @Nullable Long from, @Nullable Long till) {
        // The nullable arguments are passed straight to the helper; a null JSON result sends
        // nothing.
        JSONObject object = ProximiioJSONHelper.getPositionJSON(latitude, longitude, accuracy, type, currentFloor, currentDepartment, currentInputs, externalId, distance, totalDistance, from, till, getID());
        if(object != null) {
            networkManager.addPosition(object);
        }
    }

    /*
     *
     * Setters
     *
     */

    void setApplication(@Nullable final ProximiioApplication app) {
        // Keeps this copy and the network manager's copy the same; null is allowed and makes
        // geofenceEvent post directly.
        this.application = app;
        networkManager.setApplication(app);
    }

    /*
     *
     * Helpers
     *
     */

    static StringEntity getStringEntityFromJSON(final String string) {
        // Encodes the text as UTF-8; the content type is passed separately as CONTENT_JSON at each
        // call.
        return new StringEntity(string, "UTF-8");
    }

    String getID() {
        // The one-element array serves as an output flag. createUser runs only when storage has
        // just generated the id, and the id is returned either way.
        final boolean[] isNew = new boolean[]{ false };
        final String id = ProximiioStorage.getID(context, isNew);
        if(isNew[0]) {
            createUser(id);
        }
        return id;
    }
}
