/*
 * Queues HTTP requests on one shared AsyncHttpClient and sends each one when the network is up and
 * the user is logged in, or at once for authentication requests. A connectivity receiver and
 * setLoggedIn drive those changes by telling queued operations to send or to pause. Events,
 * positions and telemetries are gathered in JSON batches that are saved to the database on each
 * addition. networkInterval posts these batches in bulk and a Handler reruns it at the
 * application's interval. setDatabase restores saved batches and operations, and destroy flushes
 * what is left, which may keep the database open until those uploads answer.
 */
package io.prinedex.proximiiolibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.AsyncHttpClient;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class ProximiioNetworkManager {
    private static final String TAG = "ProximiioNetworkManager";
    private static final String EVENTS = "Events";
    private static final String POSITIONS = "Positions";
    private static final String TELEMETRIES = "Telemetries";

    /**
     * fromInt looks the constant up in values(), so each index must equal the constant's
     * declaration position. An index outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    enum Operation {
        GET(0), POST(1), PUT(2), DELETE(3);

        private final int index;

        Operation(int index) {
            this.index = index;
        }

        final int toInt() {
            return index;
        }

        static Operation fromInt(int index) { return Operation.values()[index]; }
    }

    abstract static class Callback {
        void onSuccess(byte[] responseBody) {}
        abstract boolean onFailure(int statusCode, byte[] responseBody);
    }

    @Nullable private ProximiioDatabase proximiioDatabase;
    @Nullable private ProximiioApplication application;
    /**
     * Non-null from construction until destroy. Callbacks still in flight read null here as "the
     * manager has been destroyed".
     */
    @Nullable private ProximiioNetwork proximiioNetwork;

    private final Context context;
    private final AsyncHttpClient client;
    private final Handler handler;
    /**
     * Starts false and changes only in the connectivity receiver, so nothing is sent before its
     * first broadcast.
     */
    private boolean networkAvailable;
    private boolean loggedIn;
    /**
     * Counts the batch uploads started by destroy whose responses are still awaited.
     * requiredResponse counts it down and closes the database at zero.
     */
    private int requiredCallbacks;
    private final ArrayList<ProximiioNetworkOperation> operations;
    /**
     * Each batch is swapped for a fresh array when it is posted, so items added during an upload
     * go into the next batch.
     */
    private JSONArray events;
    private JSONArray positions;
    private JSONArray telemetries;
    private final BroadcastReceiver networkReceiver;
    private final Runnable networkIntervalRunnable;

    /**
     * Only the first database is taken and later calls are ignored. Queued operations are told
     * first. Saved batches then replace the in-memory ones where the database returns one. Last,
     * saved operations go through add, which may send them right away.
     */
    void setDatabase(@NonNull ProximiioDatabase database) {
        if (proximiioDatabase == null) {
            proximiioDatabase = database;

            for (ProximiioNetworkOperation operation : operations) {
                operation.databaseAvailable();
            }

            JSONArray events = proximiioDatabase.loadBatch(EVENTS);
            if (events != null) {
                this.events = events;
            }

            JSONArray positions = proximiioDatabase.loadBatch(POSITIONS);
            if (positions != null) {
                this.positions = positions;
            }

            JSONArray telemetries = proximiioDatabase.loadBatch(TELEMETRIES);
            if (telemetries != null) {
                this.telemetries = telemetries;
            }

            for (ProximiioNetworkOperation operation : proximiioDatabase.loadOperations(this, client, context)) {
                add(operation);
            }
        }
    }

    ProximiioDatabase getDatabase() {
        return proximiioDatabase;
    }

    ProximiioNetworkManager(Context context, @NonNull ProximiioNetwork proximiioNetwork) {
        this.context = context;
        this.proximiioNetwork = proximiioNetwork;

        operations = new ArrayList<>();
        client = new AsyncHttpClient();
        handler = new Handler();

        events = new JSONArray();
        positions = new JSONArray();
        telemetries = new JSONArray();

        networkIntervalRunnable = new Runnable() {
            @Override
            public void run() {
                // Rescheduling happens before the flush so the cycle continues whatever the flush
                // does.
                handler.postDelayed(this, intervalDelay());
                networkInterval(false, false);
            }
        };

        // Acts only when the state changes. Going offline pauses every queued operation, and
        // coming online sends those that are allowed (logged in, or an auth request). A repeated
        // broadcast with the same state does nothing.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing ConnectivityManager or no active network counts as offline.
                NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

                boolean available = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

                if (networkAvailable && !available) {
                    for (ProximiioNetworkOperation operation : operations) {
                        operation.lostNetworkOrLogin();
                    }
                } else if (!networkAvailable && available) {
                    for (ProximiioNetworkOperation operation : operations) {
                        if (loggedIn || operation.isAuth()) {
                            operation.send();
                        }
                    }
                }

                networkAvailable = available;
            }
        };

        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The package-visible add overloads fill the unused arguments with null, no callback, isAuth
     * false and no saveKey. They all funnel into the private add below.
     */
    void add(Operation method, String url, String responseKey, @Nullable Callback callback) {
        add(method, url, null, null, responseKey, callback, false, null);
    }

    void add(Operation method, String url, StringEntity jsonEntity, String contentType, String responseKey) {
        add(method, url, jsonEntity, contentType, responseKey, null, false, null);
    }

    void add(Operation method, String url, StringEntity jsonEntity, String contentType, String responseKey, Callback callback) {
        add(method, url, jsonEntity, contentType, responseKey, callback, false, null);
    }

    void add(Operation method, String url, StringEntity jsonEntity, String contentType, String responseKey, Callback callback, boolean isAuth) {
        add(method, url, jsonEntity, contentType, responseKey, callback, isAuth, null);
    }

    void add(Operation method, String url, StringEntity jsonEntity, String contentType, String responseKey, String saveKey) {
        add(method, url, jsonEntity, contentType, responseKey, null, false, saveKey);
    }

    private void add(Operation method, String url, StringEntity jsonEntity, String contentType, String responseKey, @Nullable Callback callback, boolean isAuth, @Nullable String saveKey) {
        // After destroy the operation gets no manager reference and is not queued. It is only sent
        // if the connection state still allows it.
        add(new ProximiioNetworkOperation(proximiioNetwork != null ? this : null, client, context, url, responseKey, callback,
                method, jsonEntity, contentType, isAuth, saveKey, null));
    }

    /**
     * Sends at once if online and either logged in or an auth request. Otherwise the operation
     * waits in the queue for the receiver or setLoggedIn to send it.
     */
    private void add(ProximiioNetworkOperation operation) {
        if (proximiioNetwork != null) {
            operations.add(operation);
        }

        if (networkAvailable && (loggedIn || operation.isAuth())) {
            operation.send();
        }
    }

    void remove(ProximiioNetworkOperation operation) {
        operations.remove(operation);
    }

    /**
     * The whole batch is rewritten to the database on each addition, so items survive a restart
     * until a successful post replaces the saved batch.
     */
    void addEvent(JSONObject jsonObject) {
        events.put(jsonObject);
        proximiioDatabase.saveBatch(EVENTS, events);
    }

    void addTelemetry(JSONObject jsonObject) {
        telemetries.put(jsonObject);
        proximiioDatabase.saveBatch(TELEMETRIES, telemetries);
    }

    void addPosition(JSONObject jsonObject) {
        positions.put(jsonObject);
        proximiioDatabase.saveBatch(POSITIONS, positions);
    }

    void setHeaders(String authKey) {
        client.removeAllHeaders();
        client.addHeader("Authorization", "Bearer " + authKey);
        client.addHeader("Client", "proximiio-android-client " + ProximiioService.VERSION);
    }

    void removeHeaders() {
        client.removeAllHeaders();
    }

    /**
     * Operations are destroyed and cleared before the final flush, so only the flush's uploads get
     * queued. When logged in and no uploads are outstanding, the database is closed here with the
     * reset flag. Otherwise requiredResponse closes it later. Nulling proximiioNetwork last marks
     * the manager destroyed for callbacks still running.
     */
    void destroy(boolean resetDatabase) {
        if (proximiioNetwork != null) {
            for (ProximiioNetworkOperation operation : operations) {
                operation.destroy();
            }

            operations.clear();

            if (proximiioNetwork.isLoggedIn() && !networkInterval(resetDatabase, true)) {
                if (proximiioDatabase != null) {
                    proximiioDatabase.destroy(resetDatabase);
                    proximiioDatabase = null;
                }
            }

            context.unregisterReceiver(networkReceiver);
            handler.removeCallbacksAndMessages(null);
            proximiioNetwork = null;
        }
    }

    /**
     * Logging in sends every queued operation when online, without the auth filter the receiver
     * applies. Logging out pauses every queued operation whatever the network state.
     */
    void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;

        if (loggedIn) {
            if (networkAvailable) {
                for (ProximiioNetworkOperation operation : operations) {
                    operation.send();
                }
            }
        } else {
            for (ProximiioNetworkOperation operation : operations) {
                operation.lostNetworkOrLogin();
            }
        }
    }

    /**
     * Removing the pending runnable first keeps only one flush cycle alive. The batches are
     * flushed now, and the next run is timed with the new application's interval.
     */
    void setApplication(@Nullable ProximiioApplication application) {
        this.application = application;

        handler.removeCallbacks(networkIntervalRunnable);

        networkInterval(false, false);

        handler.postDelayed(networkIntervalRunnable, intervalDelay());
    }

    /**
     * The application's network interval when it uses one, otherwise DEFAULT_NETWORK_INTERVAL (5
     * minutes).
     */
    private int intervalDelay() {
        return (application == null || !application.isNetworkInterval()) ? ProximiioApplication.DEFAULT_NETWORK_INTERVAL : application.getNetworkInterval();
    }

    boolean isNetworkAvailable() {
        return networkAvailable;
    }

    boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Posts each non-empty batch and returns true while uploads started by destroy are still
     * awaited. When offline nothing is posted and the batches wait for the next run. Example:
     * destroy without reset, with positions and events non-empty and telemetries empty, takes
     * requiredCallbacks from 0 to 2 and returns true.
     */
    private boolean networkInterval(boolean reset, boolean wantsDestruction) {
        if (networkAvailable) {
            String networkID = (reset && proximiioNetwork != null ? proximiioNetwork.getID() : null);

            if (positions.length() > 0) {
                if (wantsDestruction && !reset) {
                    requiredCallbacks++;
                }
                // The posted batch is kept so that a failed upload can merge its items back.
                final JSONArray backupPositions = positions;
                add(Operation.POST, ProximiioNetwork.URL + "positions/batch",
                        ProximiioNetwork.getStringEntityFromJSON(positions.toString()), ProximiioNetwork.CONTENT_JSON, "post positions",
                        new Callback() {
                            @Override
                            void onSuccess(byte[] responseBody) {
                                // positions now holds only items added since this post, so saving
                                // it replaces the saved batch without the items just sent. This is
                                // skipped only after a destroy with reset.
                                if (proximiioDatabase != null) {
                                    if (proximiioNetwork != null || !reset) {
                                        proximiioDatabase.saveBatch(POSITIONS, positions);
                                    }

                                    requiredResponse(proximiioNetwork != null, reset);
                                }

                                // With reset, the positions stored under this network's ID are
                                // deleted only after the final positions have been accepted.
                                if (networkID != null) {
                                    add(Operation.DELETE, ProximiioNetwork.URL + "positions/" + networkID,
                                            "delete position", null);
                                }
                            }

                            @Override
                            boolean onFailure(int statusCode, byte[] responseBody) {
                                // Counting down comes first, so a failure during destruction still
                                // lets the database close. Items are merged back only while the
                                // manager is alive.
                                requiredResponse(proximiioNetwork != null, reset);

                                if (proximiioNetwork != null) {
                                    ProximiioJSONHelper.concatJSONArrays(backupPositions, positions);
                                }

                                return false;
                            }
                        });

                positions = new JSONArray();
            }
            if (events.length() > 0) {
                if (wantsDestruction && !reset) {
                    requiredCallbacks++;
                }
                final JSONArray backupEvents = events;
                add(Operation.POST, ProximiioNetwork.URL + "events/batch",
                        ProximiioNetwork.getStringEntityFromJSON(events.toString()), ProximiioNetwork.CONTENT_JSON, "post events",
                        new Callback() {
                            @Override
                            void onSuccess(byte[] responseBody) {
                                if (proximiioDatabase != null) {
                                    if (proximiioNetwork != null || !reset) {
                                        proximiioDatabase.saveBatch(EVENTS, events);
                                    }

                                    requiredResponse(proximiioNetwork != null, reset);
                                }
                            }

                            @Override
                            boolean onFailure(int statusCode, byte[] responseBody) {
                                requiredResponse(proximiioNetwork != null, reset);

                                if (proximiioNetwork != null) {
                                    // Unlike positions and telemetries, failed events are not
                                    // merged back into memory when no application interval is in
                                    // use; true is returned instead.
                                    if (application == null || !application.isNetworkInterval()) {
                                        return true;
                                    }
                                    ProximiioJSONHelper.concatJSONArrays(backupEvents, events);
                                }
                                return false;
                            }
                        }
                );
                events = new JSONArray();
            }
            if (telemetries.length() > 0) {
                if (wantsDestruction && !reset) {
                    requiredCallbacks++;
                }
                final JSONArray backupTelemetries = telemetries;
                add(Operation.POST, ProximiioNetwork.URL + "telemetries/batch",
                        ProximiioNetwork.getStringEntityFromJSON(telemetries.toString()), ProximiioNetwork.CONTENT_JSON, "post telemetries",
                        new Callback() {
                            @Override
                            void onSuccess(byte[] responseBody) {
                                if (proximiioDatabase != null) {
                                    if (proximiioNetwork != null || !reset) {
                                        proximiioDatabase.saveBatch(TELEMETRIES, telemetries);
                                    }

                                    requiredResponse(proximiioNetwork != null, reset);
                                }
                            }

                            @Override
                            boolean onFailure(int statusCode, byte[] responseBody) {
                                requiredResponse(proximiioNetwork != null, reset);

                                if (proximiioNetwork != null) {
                                    ProximiioJSONHelper.concatJSONArrays(backupTelemetries, telemetries);
                                }

                                return false;
                            }
                        });
                telemetries = new JSONArray();
            }
        }

        return requiredCallbacks != 0;
    }

    /**
     * Acts only for responses that arrive after destroy without reset. Example: with two uploads
     * outstanding, the first response leaves 1 and the second reaches 0, which closes the database
     * without resetting it.
     */
    private void requiredResponse(boolean networkObjectAvailable, boolean reset) {
        if (!networkObjectAvailable && !reset) {
            if (proximiioDatabase != null && --requiredCallbacks == 0) {
                proximiioDatabase.destroy(false);
                proximiioDatabase = null;
            }
        }
    }
}
