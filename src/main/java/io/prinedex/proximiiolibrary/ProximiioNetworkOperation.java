/*
 * Wraps one HTTP request as its own async response handler, so the client reports results back
 * into the object that issued it. The constructor stores the request and, when a save payload
 * exists, persists it through the manager's database. send dispatches by verb, and the inProgress
 * flag blocks a second dispatch until onSuccess or onFailure clears it. Success removes the
 * operation from the manager and the database, while a status-0 failure that the callback lets
 * retry stays saved and is re-sent after a delay that grows with each attempt. lostNetworkOrLogin
 * and destroy cancel pending retries, and destroy also detaches the manager.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;

class ProximiioNetworkOperation extends AsyncHttpResponseHandler {
    private static final String TAG = "ProximiioNetworkOp";

    private final AsyncHttpClient client;
    private final Context context;
    private final String url, description;
    private final @Nullable ProximiioNetworkManager.Callback callback;
    private final ProximiioNetworkManager.Operation operation;
    private final @Nullable StringEntity data;
    private final @Nullable String contentType;
    private final boolean auth;
    private final @Nullable String saveData;
    /**
     * Set to null by destroy; while null, save, delete and the retry path all do nothing.
     */
    private @Nullable ProximiioNetworkManager networkManager;
    /**
     * Database row id; stays null until save inserts the operation, and a non-null id stops save
     * from inserting it a second time.
     */
    private @Nullable Long id;
    /**
     * True from send until the client calls back, so a second send cannot reuse this handler for a
     * parallel request.
     */
    private boolean inProgress;
    private final Handler handler;
    /**
     * Consecutive retry count; each retry waits count times RETRY_TIME, so the third retry in a
     * row waits three times as long as the first.
     */
    private int count;

    boolean isAuth() {
        return auth;
    }

    ProximiioNetworkManager.Operation getOperation() {
        return operation;
    }

    String getURL() {
        return url;
    }

    @Nullable String getSaveData() {
        return saveData;
    }

    @Nullable String getContentType() {
        return contentType;
    }

    String getDescription() {
        return description;
    }

    ProximiioNetworkOperation(
            @Nullable ProximiioNetworkManager networkManager,
            AsyncHttpClient client,
            Context context,
            String url,
            String description,
            @Nullable ProximiioNetworkManager.Callback callback,
            ProximiioNetworkManager.Operation operation,
            @Nullable StringEntity data,
            @Nullable String contentType,
            boolean auth,
            @Nullable String saveData,
            @Nullable Long id
    ) {
        this.networkManager = networkManager;
        this.client = client;
        this.context = context;
        this.url = url;
        this.description = description;
        this.callback = callback;
        this.operation = operation;
        this.data = data;
        this.contentType = contentType;
        this.auth = auth;
        this.saveData = saveData;
        this.id = id;

        // Created without a Looper argument, so it binds to the constructing thread, which must
        // have one; delayed retries run on that thread.
        handler = new Handler();

        // Stores the operation as soon as it exists, before any send, provided a save payload and
        // a database are present.
        save();
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        // Cleared before the callback runs, so a callback that calls send again is not blocked by
        // the guard.
        inProgress = false;

        // Unregisters from the manager and drops the stored row before the caller hears of
        // success.
        delete();

        if (callback != null) {
            callback.onSuccess(responseBody);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        inProgress = false;

        errorMessage(description, statusCode, responseBody);

        // Retrying is the default when there is no callback; a callback can veto it by returning
        // false.
        boolean retry = true;

        if (callback != null) {
            retry = callback.onFailure(statusCode, responseBody);
        }

        // A destroyed operation only logs and notifies; it neither retries nor touches the
        // database.
        if (networkManager == null) {
            return;
        }

        // if network/proxy error then keep and try again later
        if (statusCode == 0 && retry) {
            // Schedules a retry only while both network and login are present; otherwise count
            // resets and the operation just stays saved.
            if (networkManager.isNetworkAvailable() && networkManager.isLoggedIn()) {
                count += 1;

                // Both conditions are checked again when the delay ends, since either may have
                // been lost meanwhile; on loss count resets instead of sending.
                handler.postDelayed(() -> {
                    if (networkManager.isNetworkAvailable() && networkManager.isLoggedIn()) {
                        send();
                    } else {
                        count = 0;
                    }
                }, count * ProximiioNetwork.RETRY_TIME);
            } else {
                count = 0;
            }

            // Saves the operation if it has no row yet, so a pending retry is also kept in the
            // database.
            save();
        } else {
            // Any real HTTP status, or a retry vetoed by the callback, ends the operation for
            // good.
            delete();
        }
    }

    void send() {
        if (inProgress) {
            return;
        }

        inProgress = true;

        // Passing this as the handler routes the library's result into onSuccess or onFailure
        // above.
        switch (operation) {
            case GET:
                client.get(context, url, data, contentType, this);
                break;
            case POST:
                client.post(context, url, data, contentType, this);
                break;
            case PUT:
                client.put(context, url, data, contentType, this);
                break;
            case DELETE:
                client.delete(context, url, data, contentType, this);
                break;
        }
    }

    /**
     * Skipped while a request is in flight, because its outcome will either delete the operation
     * or save it.
     */
    void databaseAvailable() {
        if (!inProgress) {
            save();
        }
    }

    void lostNetworkOrLogin() {
        // A null token removes every pending callback and message on this handler, so all
        // scheduled retries are dropped.
        handler.removeCallbacksAndMessages(null);

        count = 0;
    }

    /**
     * After this, a late response still reaches the callback but skips all manager and database
     * work.
     */
    void destroy() {
        networkManager = null;

        handler.removeCallbacksAndMessages(null);
    }

    private void save() {
        // Inserts only when there is something to save, no row exists yet, and the manager and its
        // database are available.
        if (saveData != null && id == null && networkManager != null && networkManager.getDatabase() != null) {
            id = networkManager.getDatabase().saveOperation(this);
        }
    }

    private void delete() {
        // Unregisters from the manager even when nothing was saved; the database row is deleted
        // only if one was created.
        if (networkManager != null) {
            networkManager.remove(this);

            if (saveData != null && id != null && networkManager.getDatabase() != null) {
                networkManager.getDatabase().deleteOperation(id);
            }
        }
    }

    private void errorMessage(String action, int statusCode, byte[] responseBody) {
        try {
            // The body is decoded as UTF-8, or shown as empty body when null.
            Log.e(TAG,
                    "Failed to " + action + "! (" + statusCode + ", " +
                            (responseBody != null ? new String(responseBody, "UTF-8") : "empty body") +
                            ")"
            );
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so in practice only the status line above is logged.
            Log.e(TAG, "Failed to " + action + " + UnsupportedEncodingException! (" + statusCode + ")", e);
        }
    }
}
