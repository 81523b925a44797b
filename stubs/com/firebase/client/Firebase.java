/*
 * Stand-in for the Firebase client's com.firebase.client.Firebase (the served client speaks only to
 * the hosted service, and no small server can stand in for its protocol). It reads and deletes on a
 * bus served over HTTP as <url>/<path>.json?auth=<token>, on background threads, and calls back on
 * the main thread. A child listener polls its location: it reports every child already present,
 * then each new one.
 */
package com.firebase.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Firebase {
    private static final long POLL_INTERVAL = 250;
    private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "Firebase stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private final String root;
    private final String path;
    /**
     * Shared by every reference made from the same root, as an authenticated connection is.
     */
    private final String[] token;
    private final Map<ChildEventListener, ScheduledFuture<?>> childListeners = new HashMap<>();

    /**
     * The stand-in reaches the bus over HTTP and needs no context.
     */
    public static void setAndroidContext(Context context) {
    }

    public Firebase(String url) {
        this(url.endsWith("/") ? url.substring(0, url.length() - 1) : url, "", new String[1]);
    }

    private Firebase(String root, String path, String[] token) {
        this.root = root;
        this.path = path;
        this.token = token;
    }

    public Firebase child(String child) {
        return new Firebase(root, path.isEmpty() ? child : path + "/" + child, token);
    }

    String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public void authWithCustomToken(String token, AuthResultHandler handler) {
        executor.execute(() -> {
            try {
                request("GET", token);
                this.token[0] = token;
                post(() -> handler.onAuthenticated(new AuthData()));
            } catch (RequestException e) {
                post(() -> handler.onAuthenticationError(e.error));
            }
        });
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        executor.execute(() -> {
            try {
                Object value = request("GET", token[0]);
                post(() -> listener.onDataChange(new DataSnapshot(this, value)));
            } catch (RequestException e) {
                post(() -> listener.onCancelled(e.error));
            }
        });
    }

    /**
     * This stub finds new children by polling every 250 ms, unlike the Firebase client, which
     * receives changes pushed over its connection.
     */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Set<String> reported = new HashSet<>();
        ScheduledFuture<?>[] future = new ScheduledFuture<?>[1];
        future[0] = executor.scheduleWithFixedDelay(() -> {
            try {
                Object value = request("GET", token[0]);
                Map<?, ?> children = value instanceof Map ? (Map<?, ?>) value : new TreeMap<>();
                // This stub only forgets removed keys and never compares values, so it calls
                // onChildAdded alone, unlike the Firebase client, which also calls onChildRemoved
                // and onChildChanged. A key that is removed and later comes back is reported as
                // added again.
                reported.retainAll(children.keySet());
                String previous = null;
                for (Map.Entry<?, ?> child : children.entrySet()) {
                    String key = (String) child.getKey();
                    if (reported.add(key)) {
                        DataSnapshot snapshot = new DataSnapshot(child(key), child.getValue());
                        String previousKey = previous;
                        post(() -> {
                            if (!future[0].isCancelled()) {
                                listener.onChildAdded(snapshot, previousKey);
                            }
                        });
                    }
                    previous = key;
                }
            } catch (RequestException e) {
                future[0].cancel(false);
                post(() -> listener.onCancelled(e.error));
            }
        }, 0, POLL_INTERVAL, TimeUnit.MILLISECONDS);
        synchronized (childListeners) {
            childListeners.put(listener, future[0]);
        }
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        synchronized (childListeners) {
            ScheduledFuture<?> future = childListeners.remove(listener);
            if (future != null) {
                future.cancel(false);
            }
        }
    }

    public void removeValue() {
        executor.execute(() -> {
            try {
                request("DELETE", token[0]);
            } catch (RequestException ignored) {
                // The real client retries a failed write; the stand-in drops it.
            }
        });
    }

    public interface AuthResultHandler {
        void onAuthenticated(AuthData authData);

        void onAuthenticationError(FirebaseError error);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private Object request(String method, String auth) throws RequestException {
        try {
            String url = root + "/" + path + ".json" + (auth != null ? "?auth=" + URLEncoder.encode(auth, "UTF-8") : "");
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            int code = connection.getResponseCode();
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (stream != null) {
                try (InputStream in = stream) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                }
            }
            if (code >= 300) {
                throw new RequestException(new FirebaseError(code, text));
            }
            return text.isEmpty() ? null : toValue(new JSONTokener(text).nextValue());
        } catch (IOException | JSONException e) {
            throw new RequestException(new FirebaseError(-1, String.valueOf(e.getMessage())));
        }
    }

    private static Object toValue(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toValue(object.get(key)));
            }
            return map;
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        } else if (json instanceof Number) {
            // Every number becomes a Double in this stub, so a whole number such as 3 reads back
            // as 3.0, unlike the Firebase client, which gives a Long for whole numbers.
            return ((Number) json).doubleValue();
        } else if (json == JSONObject.NULL) {
            return null;
        }
        return json;
    }

    private static class RequestException extends Exception {
        final FirebaseError error;

        RequestException(FirebaseError error) {
            this.error = error;
        }
    }
}
