/*
 * Keeps a local database in step with a Firebase backend by replaying change events from the
 * shared "global" node and forwarding messages from the "output/<id>" node of this device. The
 * constructor signs in with a custom token. Once that succeeds, start() takes a one-time snapshot
 * of each node. Keys already present at that point are recorded, so the child listeners attached
 * afterwards skip them. A snapshot is replayed only when a stored last-event timestamp exists, and
 * the newest event createdAt is saved back through the service. destroy() drops the shared
 * references so late callbacks do nothing, and it detaches both listeners.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.firebase.client.AuthData;
import com.firebase.client.ChildEventListener;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

@SuppressWarnings({"unchecked", "WeakerAccess"})
class ProximiioFirebase {
    private static final String TAG = "ProximiioFirebase";

    static final int PREFERRED_UPTIME = 30 * 1000; // 30s
    static final int MIN_UPTIME = 20 * 1000; // 20s

    private final Firebase eventFirebase;
    private final Firebase outputFirebase;
    // Set to null by destroy(); the null checks on it stop authentication retries, output listener
    // attachment and timestamp persistence after teardown.
    private @Nullable ProximiioService service;
    private @Nullable Context context;
    // Keys present in the output node at the initial snapshot; stays null until that snapshot
    // arrives, which is why the output listener is attached only afterwards.
    private ArrayList<String> oldOutputs;
    private ArrayList<String> oldEvents;
    private final ChildEventListener outputListener;
    private final SimpleDateFormat dateFormat;
    // Newest event createdAt seen so far; null until a stored timestamp parses or an event is
    // processed.
    private @Nullable Date lastEventDate;
    // While true, updateLastEventDate only moves the date in memory, so a whole snapshot batch is
    // persisted with a single flush at the end.
    private boolean lastEventDateFlushLock;
    private final ChildEventListener eventListener;
    private @Nullable ProximiioDatabase proximiioDatabase;
    private final ProximiioServiceAPI api;

    // The listeners are built here but attached only in start(), after authentication succeeds.
    ProximiioFirebase(@NonNull Context context, String firebaseURL, String firebaseToken, @NonNull final ProximiioService proximiioService, @NonNull ProximiioDatabase proximiioDatabase, String id, @Nullable String lastEventTimestamp, ProximiioServiceAPI api) {
        this.context = context;
        this.api = api;
        Firebase.setAndroidContext(context);
        service = proximiioService;
        this.proximiioDatabase = proximiioDatabase;
        // The 'Z' is a quoted literal, not a zone pattern, so parsing and formatting use this
        // formatter's default time zone; the same instance is used for both directions, so stored
        // timestamps round-trip consistently.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        // If parsing fails, lastEventDate stays null, and start() then treats the snapshot as a
        // first run: nothing is replayed and only the newest date is recorded.
        if (lastEventTimestamp != null) {
            try {
                lastEventDate = dateFormat.parse(lastEventTimestamp);
            } catch (ParseException e) {
                Log.e(TAG, "Failed to parse last event date! WTF!", e);
            }
        }

        final Firebase baseFirebase = new Firebase(firebaseURL);
        baseFirebase.authWithCustomToken(firebaseToken, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
                start();
            }

            @Override
            public void onAuthenticationError(FirebaseError firebaseError) {
                Log.e(TAG, "Firebase authentication failed! (" + firebaseError.toString() + ")");
                if (service != null) {
                    // Retries with this same handler, so it keeps retrying on every failure until
                    // it succeeds or destroy() clears the service.
                    baseFirebase.authWithCustomToken(firebaseToken, this);
                }
            }
        });
        eventFirebase = baseFirebase.child("global");
        outputFirebase = baseFirebase.child("output").child(id);

        outputListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Firebase fires onChildAdded once for each child already present when the
                // listener attaches. Those keys were captured in the snapshot, so each is removed
                // on its first match and the callback returns without forwarding it. Example:
                // snapshot keys [a, b]; the callbacks for a and b are skipped, while a later child
                // c is forwarded.
                if (!oldOutputs.isEmpty()) {
                    for (int i = 0; i < oldOutputs.size(); i += 1) {
                        String oldOutput = oldOutputs.get(i);
                        if (oldOutput.equals(dataSnapshot.getKey())) {
                            oldOutputs.remove(i);
                            return;
                        }
                    }
                }
                if (ProximiioFirebase.this.proximiioDatabase != null) {
                    Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                    JSONObject incomingData = null;
                    try {
                        // The catch covers a NullPointerException from the conversion; in that
                        // case nothing is forwarded, but the child is still deleted below.
                        incomingData = new JSONObject(map);
                    } catch (NullPointerException e) {
                        Log.e(TAG, "Null keys in event JSON!", e);
                    }
                    if (incomingData != null) {
                        ProximiioFirebase.this.api.api(ProximiioAPI.ACTION_OUTPUT, incomingData);
                    }
                    // Deleting the handled child means each output message is consumed once and
                    // not seen again after a restart.
                    dataSnapshot.getRef().removeValue();
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Not needed
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Not needed
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                // Not needed
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        };

        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                // Unlike outputs, global events are never deleted here; lastEventDate is what
                // keeps them from being replayed on the next start.
                if (ProximiioFirebase.this.proximiioDatabase != null) {
                    if (!oldEvents.isEmpty()) {
                        for (int i = 0; i < oldEvents.size(); i += 1) {
                            String oldEvent = oldEvents.get(i);
                            if (oldEvent.equals(dataSnapshot.getKey())) {
                                oldEvents.remove(i);
                                return;
                            }
                        }
                    }
                    handleEvent(dataSnapshot.getValue());
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // Not needed
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                // Not needed
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                // Not needed
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        };
    }

    private void start() {
        eventFirebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (ProximiioFirebase.this.proximiioDatabase != null) {
                    Map<String, Object> initialEvents = (Map<String, Object>) dataSnapshot.getValue();
                    if (initialEvents != null) {
                        // All keys are recorded before any filtering, because the child listener
                        // will report every existing child whether or not it was replayed.
                        oldEvents = new ArrayList<>(initialEvents.keySet());
                        lastEventDateFlushLock = true;
                        // The values view is backed by the map, so removeOldEvents deletes stale
                        // entries from initialEvents itself; it returns true only when a previous
                        // last-event date was known.
                        boolean getOnlyEarliest = removeOldEvents(initialEvents.values());
                        if (getOnlyEarliest) {
                            // Resuming: only the newest event per target survives, and those
                            // events are applied in map order.
                            removeDuplicateEvents(initialEvents.values());
                            for (Object event : initialEvents.values()) {
                                handleEvent(event);
                            }
                        } else {
                            // First run with no stored date: existing events are not applied; only
                            // the newest createdAt is kept, so the next start resumes from it.
                            for (Object event : initialEvents.values()) {
                                updateLastEventDate((Map<String, Object>) event);
                            }
                        }
                        lastEventDateFlushLock = false;
                        flushLastEventDate();
                    } else {
                        oldEvents = new ArrayList<>(0);
                    }
                    // Attached only after oldEvents is assigned, so the listener never sees a null
                    // list.
                    eventFirebase.addChildEventListener(eventListener);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        });
        // Runs independently of the events snapshot; the two callbacks may complete in either
        // order.
        outputFirebase.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> initialOutputs = (Map<String, Object>) dataSnapshot.getValue();
                if (initialOutputs != null) {
                    oldOutputs = new ArrayList<>(initialOutputs.keySet());
                } else {
                    oldOutputs = new ArrayList<>(0);
                }
                if (service != null) {
                    outputFirebase.addChildEventListener(outputListener);
                }
            }

            @Override
            public void onCancelled(FirebaseError firebaseError) {
                Log.e(TAG, firebaseError.toString());
            }
        });
    }

    @SuppressWarnings("deprecation")
    private void handleEvent(Object event) {
        if (proximiioDatabase != null) {
            Map<String, Object> map = (Map<String, Object>) event;
            // Only "config-change" events are dispatched; any other event just advances the last
            // event date at the end.
            String eventType = (String) map.get("event");
            if ("config-change".equals(eventType)) {
                Map<String, Object> data = (Map<String, Object>) map.get("data");
                try {
                    // The operation is upper-cased to match Request, for example "update" becomes
                    // UPDATE. An unknown value throws IllegalArgumentException, and missing data
                    // or operation gives a NullPointerException; both are caught below.
                    Request request = Request.valueOf(((String)data.get("operation")).toUpperCase());
                    String type = (String)data.get("type");
                    if (type == null) {
                        Log.e(TAG, "Type missing!");
                    } else {
                        RequestType requestType = null;
                        switch (type) {
                            case "telemetry":
                                // Telemetry events are ignored
                                break;
                            // Returns early, so this path does not advance the last event date
                            // here.
                            case "application":
                                proximiioDatabase.applicationChanged((String)data.get("target"), request, map, this);
                                return;
                            default:
                                try {
                                    // An English locale keeps the mapping independent of the
                                    // device locale; for example "geofence" becomes GEOFENCE,
                                    // while an unmatched type leaves requestType null.
                                    requestType = RequestType.valueOf(type.toUpperCase(Locale.ENGLISH));
                                } catch (IllegalArgumentException e) {
                                    Log.w(TAG, "Got an unimplemented type: " + data.get("type"));
                                }
                                break;
                        }
                        if (requestType != null) {
                            boolean createOutsideArea = false;
                            // Area filtering applies only in remote mode while the local database
                            // is incomplete, and never to deletes.
                            if (context != null && service != null && service.getCurrentApplication() != null && service.getCurrentApplication().isRemoteMode()) {
                                if (!ProximiioStorage.getDatabaseComplete(context) && request != Request.DELETE) {
                                    switch (requestType) {
                                        case PLACE:
                                        case GEOFENCE:
                                        case INPUT:
                                            Map<String, Object> location = (Map<String, Object>)data.get("location");
                                            if (location != null) {
                                                Double lat = (Double)location.get("lat");
                                                Double lng = (Double)location.get("lng");
                                                // Objects outside the locally stored area are skipped on create and removed on update
                                                if (lat != null && lng != null && !proximiioDatabase.contains(lat, lng)) {
                                                    // A CREATE outside the area is flagged, and an
                                                    // UPDATE outside it is rewritten to DELETE so the
                                                    // local copy is dropped.
                                                    switch (request) {
                                                        case CREATE:
                                                            createOutsideArea = true;
                                                            break;
                                                        case UPDATE:
                                                            request = Request.DELETE;
                                                            break;
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                }
                            }
                            // A flagged create skips the database call and falls through to only
                            // advancing the last event date.
                            if (!createOutsideArea) {
                                proximiioDatabase.networkObjectChanged((String) data.get("target"), requestType, request, map, this);
                                return;
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // The message reads the "action" key, not "operation".
                    Log.w(TAG, "Got an unimplemented action: " + data.get("action"));
                } catch (NullPointerException e) {
                    Log.e(TAG, "Action missing!");
                }
            }
            // Reached by non-config events, telemetry, unknown types, caught errors and creates
            // outside the area; the dispatched paths return before this line.
            updateLastEventDate(map);
        }
    }

    // Removes events whose createdAt is not after lastEventDate. Example: with a last date T, an
    // event at exactly T is dropped and one a second later is kept. An event whose date fails to
    // parse stays in. The method returns true whenever a last date existed, even if every event
    // was removed.
    private boolean removeOldEvents(Collection<Object> values) {
        boolean getOnlyEarliest = false;
        if (lastEventDate != null) {
            Iterator<Object> iter = values.iterator();
            getOnlyEarliest = true;
            while (iter.hasNext()) {
                Map<String, Object> m = (Map<String, Object>) iter.next();
                try {
                    String date = (String) m.get("createdAt");
                    Date createdAt = dateFormat.parse(date);
                    if (!createdAt.after(lastEventDate)) {
                        iter.remove();
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "Failed to parse dates in old event removal! WTF!", e);
                }
            }
        }
        return getOnlyEarliest;
    }

    // Keeps only the latest event for each target. An event is dropped when another event with a
    // different id and the same target has a strictly later createdAt. Example: three events for
    // one target at t1 < t2 < t3 leave only the t3 event. Events with equal timestamps are all
    // kept, and events without a target are never removed.
    private void removeDuplicateEvents(Collection<Object> values) {
        Iterator<Object> iter = values.iterator();
        while (iter.hasNext()) {
            Map<String, Object> m = (Map<String, Object>) iter.next();
            Map<String, Object> data = (Map<String, Object>)m.get("data");
            String target = (String)data.get("target");
            if (target != null) {
                String uid = (String)m.get("id");
                try {
                    String date = (String)m.get("createdAt");
                    Date createdAt = dateFormat.parse(date);
                    for (Map<String, Object> m2 : (Collection<Map<String, Object>>) (Collection) values) {
                        if (!uid.equals(m2.get("id"))) {
                            data = (Map<String, Object>)m2.get("data");
                            String updatedTarget = (String)data.get("target");
                            if (target.equals(updatedTarget)) {
                                Date updatedCreatedAt = dateFormat.parse((String) m2.get("createdAt"));
                                if (updatedCreatedAt.after(createdAt)) {
                                    // The break right after the removal ensures the inner loop's
                                    // iterator is not advanced once the collection has changed.
                                    iter.remove();
                                    break;
                                }
                            }
                        }
                    }
                } catch (ParseException e) {
                    Log.e(TAG, "Failed to parse dates in duplicate event removal! WTF!", e);
                }
            }
        }
    }

    // Only moves the date forward; an older or equal createdAt is ignored. Outside a snapshot
    // batch, each advance is persisted at once.
    void updateLastEventDate(Map<String, Object> event) {
        try {
            String date = (String)event.get("createdAt");
            Date createdAt = dateFormat.parse(date);
            if (lastEventDate == null || createdAt.after(lastEventDate)) {
                lastEventDate = createdAt;
                if (!lastEventDateFlushLock) {
                    flushLastEventDate();
                }
            }
        } catch (ParseException e) {
            Log.e(TAG, "Failed to parse date in last event update handling! WTF!", e);
        }
    }

    // Formats with the same pattern used for parsing, so the saved value can be fed back as
    // lastEventTimestamp.
    private void flushLastEventDate() {
        if (service != null) {
            service.setDatabaseEventTimestamp(dateFormat.format(lastEventDate));
        }
    }

    // Clearing these fields turns pending callbacks into no-ops, including auth retries, snapshot
    // handlers and already-queued child events.
    void destroy() {
        service = null;
        context = null;
        proximiioDatabase = null;
        eventFirebase.removeEventListener(eventListener);
        outputFirebase.removeEventListener(outputListener);
    }

    // Maps the upper-cased event "type" names to the network object types that the database is
    // notified about.
    enum RequestType {
        PLACE(ProximiioNetworkObject.ObjectType.PLACES),
        FLOOR(ProximiioNetworkObject.ObjectType.FLOORS),
        DEPARTMENT(ProximiioNetworkObject.ObjectType.DEPARTMENTS),
        INPUT(ProximiioNetworkObject.ObjectType.INPUTS),
        GEOFENCE(ProximiioNetworkObject.ObjectType.GEOFENCES);

        private final ProximiioNetworkObject.ObjectType request;

        RequestType(ProximiioNetworkObject.ObjectType request) {
            this.request = request;
        }

        public final ProximiioNetworkObject.ObjectType getRequest() {
            return this.request;
        }
    }

    // Operation names from the event data, matched after upper-casing.
    enum Request {
        CREATE,
        UPDATE,
        DELETE
    }
}
