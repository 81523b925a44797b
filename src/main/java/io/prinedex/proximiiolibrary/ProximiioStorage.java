/*
 * Persists account, login and local-database state in SharedPreferences and caches each value in a
 * static field. Every accessor first calls setPreferences, which opens the store once per process,
 * preferring SecurePreferences and falling back to plain private preferences when that throws
 * IllegalStateException. Getters read a key only while its cache is null and serve the cache
 * afterwards. Setters write the key with apply and update the cache, so readers see the new value
 * at once. The clear methods remove groups of keys and reset the matching caches so the next
 * getter reads again.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.securepreferences.SecurePreferences;

import java.util.UUID;

class ProximiioStorage {
    private static final String TAG = "ProximiioStorage";

    /**
     * Caches; null means not yet read or cleared, so a key that is absent is read again on every
     * call.
     */
    private static @Nullable String id, token, email, password, app, databaseToken, databaseEventTimestamp, tokenApplication;
    private static @Nullable Float totalDistance;
    private static @Nullable Boolean databaseComplete, databaseInit;
    private static @Nullable Double databaseLat, databaseLon, databaseRadius;

    /**
     * Opened lazily by setPreferences and shared by all methods for the rest of the process.
     */
    private static SharedPreferences preferences;

    /**
     * Loads stored options, overlays merge (which may be null) and saves any changes before
     * returning the merged instance.
     */
    static ProximiioOptions options(@NonNull Context context, @Nullable ProximiioOptions merge) {
        setPreferences(context);

        ProximiioOptions options = ProximiioOptions.load(preferences);

        options.mergeAndSave(merge, preferences);

        return options;
    }

    /**
     * newUser is an out-parameter: index 0 becomes true only when a new random UUID is generated
     * and stored, and is left untouched otherwise, so callers need an array of length at least 1.
     */
    static String getID(@NonNull Context context, boolean[] newUser) {
        if (id == null) {
            setPreferences(context);

            id = preferences.getString("ID", null);

            if (id == null) {
                id = UUID.randomUUID().toString();

                preferences.edit()
                        .putString("ID", id)
                        .apply();

                newUser[0] = true;
            }
        }

        return id;
    }

    @Nullable
    static String getToken(@NonNull Context context) {
        if (token == null) {
            setPreferences(context);

            token = preferences.getString("token", null);
        }

        return token;
    }

    @Nullable
    static String[] getEmailPassword(@NonNull Context context) {
        // Both values must be present; if either is missing after the read, null is returned and
        // the next call reads the preferences again.
        if (email == null || password == null) {
            setPreferences(context);

            email = preferences.getString("email", null);
            password = preferences.getString("password", null);

            if (email == null || password == null) {
                return null;
            }
        }

        return new String[] {email, password};
    }

    @Nullable
    static String getDatabaseToken(@NonNull Context context) {
        if (databaseToken == null) {
            setPreferences(context);

            databaseToken = preferences.getString("databaseToken", null);
        }

        return databaseToken;
    }

    @Nullable
    static String getDatabaseEventTimestamp(@NonNull Context context) {
        if (databaseEventTimestamp == null) {
            setPreferences(context);

            databaseEventTimestamp = preferences.getString("databaseEventTimestamp", null);
        }

        return databaseEventTimestamp;
    }

    @Nullable
    static String getApp(@NonNull Context context) {
        if (app == null) {
            setPreferences(context);

            app = preferences.getString("app", null);
        }

        return app;
    }

    static boolean getDatabaseComplete(@NonNull Context context) {
        if (databaseComplete == null) {
            setPreferences(context);

            // A missing key reads as false, which is cached like a stored value.
            databaseComplete = preferences.getBoolean("databaseComplete", false);
        }

        return databaseComplete;
    }

    /**
     * Latitude, longitude and radius are stored as long bit patterns; the result is null unless
     * all three keys exist.
     */
    @Nullable
    static double[] getDatabaseLocation(@NonNull Context context) {
        if (databaseLat == null || databaseLon == null || databaseRadius == null) {
            setPreferences(context);

            try {
                // The contains check turns a missing key into null instead of the 0.0 that the
                // default bits would give.
                databaseLat = preferences.contains("databaseLat") ? Double.longBitsToDouble(preferences.getLong("databaseLat", 0)) : null;
                databaseLon = preferences.contains("databaseLon") ? Double.longBitsToDouble(preferences.getLong("databaseLon", 0)) : null;
                databaseRadius = preferences.contains("databaseRadius") ? Double.longBitsToDouble(preferences.getLong("databaseRadius", 0)) : null;
            } catch (ClassCastException e) {
                // A value under one of these keys that is not a long triggers this; all three keys
                // are dropped and null is returned.
                preferences.edit()
                        .remove("databaseLat")
                        .remove("databaseLon")
                        .remove("databaseRadius")
                        .apply();

                return null;
            }

            if (databaseLat == null || databaseLon == null || databaseRadius == null) {
                return null;
            }
        }

        return new double[] {databaseLat, databaseLon, databaseRadius};
    }

    static boolean getDatabaseInit(@NonNull Context context) {
        if (databaseInit == null) {
            setPreferences(context);

            databaseInit = preferences.getBoolean("databaseInit", false);
        }

        return databaseInit;
    }

    @Nullable
    static String getTokenApplication(@NonNull Context context) {
        if (tokenApplication == null) {
            setPreferences(context);

            tokenApplication = preferences.getString("tokenApplication", null);
        }

        return tokenApplication;
    }

    static float getTotalDistance(@NonNull Context context) {
        if (totalDistance == null) {
            setPreferences(context);

            // A missing key gives 0.0, which is cached, so distance is read at most once until
            // clearAccount.
            totalDistance = preferences.getFloat("totalDistance", 0.0f);
        }

        return totalDistance;
    }

    static void setToken(String token, @NonNull Context context) {
        setPreferences(context);

        preferences.edit()
                .putString("token", token)
                .apply();

        ProximiioStorage.token = token;
    }

    static void setEmailPassword(String email, String password, @NonNull Context context) {
        setPreferences(context);

        preferences.edit()
                .putString("email", email)
                .putString("password", password)
                .apply();

        ProximiioStorage.email = email;
        ProximiioStorage.password = password;
    }

    static void setDatabaseToken(String token, @NonNull Context context) {
        setPreferences(context);

        preferences.edit()
                .putString("databaseToken", token)
                .apply();

        databaseToken = token;
    }

    static void setDatabaseEventTimestamp(String timestamp, @NonNull Context context) {
        setPreferences(context);

        preferences.edit()
                .putString("databaseEventTimestamp", timestamp)
                .apply();

        databaseEventTimestamp = timestamp;
    }

    static void setApp(@Nullable String id, @NonNull Context context) {
        setPreferences(context);

        preferences.edit()
                .putString("app", id)
                .apply();

        app = id;
    }

    static void setDatabaseComplete(@NonNull Context context) {
        setPreferences(context);

        preferences.edit()
                .putBoolean("databaseComplete", true)
                .apply();

        databaseComplete = true;
    }

    static void setDatabaseLocation(double latitude, double longitude, double radius, @NonNull Context context) {
        setPreferences(context);

        // doubleToRawLongBits keeps the exact bits, so longBitsToDouble in getDatabaseLocation
        // returns the same double values.
        preferences.edit()
                .putLong("databaseLat", Double.doubleToRawLongBits(latitude))
                .putLong("databaseLon", Double.doubleToRawLongBits(longitude))
                .putLong("databaseRadius", Double.doubleToRawLongBits(radius))
                .apply();

        databaseLat = latitude;
        databaseLon = longitude;
        databaseRadius = radius;
    }

    static void setDatabaseInit(@NonNull Context context) {
        setPreferences(context);

        preferences.edit()
                .putBoolean("databaseInit", true)
                .apply();

        databaseInit = true;
    }

    static void setTokenApplication(String id, @NonNull Context context) {
        setPreferences(context);

        preferences.edit()
                .putString("tokenApplication", id)
                .apply();

        tokenApplication = id;
    }

    static void addTotalDistance(float distance, @NonNull Context context) {
        setPreferences(context);

        // Called to load the cached total first, so the sum below never starts from null. Example:
        // stored 10.5 plus distance 2.0 caches and writes 12.5.
        getTotalDistance(context);

        totalDistance += distance;

        preferences.edit()
                .putFloat("totalDistance", totalDistance)
                .apply();
    }

    private static void setPreferences(@NonNull Context context) {
        // Chooses the store once; later calls keep whichever implementation was chosen first, so
        // all keys live in that one store.
        if (preferences == null) {
            try {
                preferences = new SecurePreferences(context);
            } catch (IllegalStateException e) {
                preferences = context.getSharedPreferences("ProximiioStorage", Context.MODE_PRIVATE);
            }
        }
    }

    // clears stored database state
    static void clearDatabase(@NonNull Context context) {
        setPreferences(context);

        // databaseToken is not among these keys, so it survives a database clear while the
        // location, flags and timestamp do not.
        preferences.edit()
                .remove("databaseEventTimestamp")
                .remove("databaseComplete")
                .remove("databaseLat")
                .remove("databaseLon")
                .remove("databaseRadius")
                .remove("databaseInit")
                .apply();

        databaseEventTimestamp = null;
        databaseComplete = null;
        databaseLat = null;
        databaseLon = null;
        databaseRadius = null;
        databaseInit = null;
    }

    static void clearLogin(@NonNull Context context) {
        setPreferences(context);

        // Removes credentials and tokens but keeps the user ID and app.
        preferences.edit()
                .remove("token")
                .remove("email")
                .remove("password")
                .remove("tokenApplication")
                .apply();

        token = null;
        email = null;
        password = null;
        tokenApplication = null;
    }

    static void clearAccount(@NonNull Context context) {
        setPreferences(context);

        // Removing ID makes the next getID generate a fresh UUID and report a new user.
        preferences.edit()
                .remove("ID")
                .remove("app")
                .remove("distanceTime")
                .remove("totalDistance")
                .apply();

        id = null;
        app = null;
        totalDistance = null;
    }
}
