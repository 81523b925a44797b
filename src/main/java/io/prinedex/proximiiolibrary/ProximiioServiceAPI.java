/*
 * Routes service events to in-process listeners and, when this app declares a matching receiver,
 * to broadcasts limited to its own package. It also forwards client requests such as login, edits
 * and settings to the service and the network layer. Listeners register by token, and those tokens
 * also decide whether the service runs in the foreground. Because api() walks the clients map
 * while it notifies, a counter and two queues postpone listener changes until the outermost api()
 * call returns. Ordered broadcasts let receivers return geofence metadata, which resultReceiver
 * merges and passes to a waiting APICallback.
 */
package io.prinedex.proximiiolibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.common.api.ResolvableApiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The place, floor, department, input, geofence and application maps are the references the
 * constructor receives, not copies, so setListener replays whatever the owner has put in them up
 * to that moment.
 */
class ProximiioServiceAPI {
	private static final String TAG = "ProximiioServiceAPI";

	/**
	 * setListener uses handler only to cancel a pending daemonRunnable each time a listener
	 * registers.
	 */
	private final ProximiioService service;
	private final Handler handler;
	private final Runnable daemonRunnable;

	private final Context context;
	private final ProximiioNetwork proximiioNetwork;
	private final ProximiioLocationPermissions proximiioLocationPermissions;

	/**
	 * setListener casts each map's values to one subclass (places to ProximiioPlace, floors to
	 * ProximiioFloor, and so on), so a value of the wrong type causes a ClassCastException during
	 * replay.
	 */
	private final HashMap<String, ProximiioNetworkObject> places, floors, departments, inputs, geofences;
	private final HashMap<String, ProximiioApplication> applications;

	/**
	 * Maps a client token to its listener. A null value keeps the token registered and counted for
	 * foreground status, but api() skips it.
	 */
	private final HashMap<String, ProximiioListener> clients;
	/**
	 * Tokens that keep the service in the foreground. The status flips only when this set goes
	 * from empty to non-empty or back.
	 */
	private final HashSet<String> foregroundClients;
	/**
	 * The most recently enabled UI client sits at index 0, and apiUI sends requests only to that
	 * client.
	 */
	private final ArrayList<ProximiioAPI> uiClients;

	// While clients are being notified, listener changes are queued and applied afterwards
	private int clientsLock;
	/**
	 * A token sits in at most one queue: setListener removes it from removalQueue and
	 * removeListener removes it from additionQueue.
	 */
	private final HashSet<String> removalQueue;
	private final HashMap<String, ProximiioListener> additionQueue;

	/**
	 * Keyed by the callback's hashCode, which is also sent as an intent extra. Two pending
	 * callbacks with equal hash codes share one slot, so the later one replaces the earlier.
	 */
	private final SparseArray<APICallback> apiCallbacks;

	/**
	 * Filled once in the constructor. Receivers enabled later are not picked up, so their actions
	 * are never broadcast.
	 */
	private final HashSet<String> actions;

	/**
	 * Counts tokens with null listeners too, and leaves out additions still queued during a
	 * notification.
	 */
	boolean hasClients() { return !clients.isEmpty(); }

	ProximiioServiceAPI(ProximiioService service, Context context, Handler handler, Runnable daemonRunnable, ProximiioNetwork proximiioNetwork, ProximiioLocationPermissions proximiioLocationPermissions, HashMap<String, ProximiioNetworkObject> places, HashMap<String, ProximiioNetworkObject> floors, HashMap<String, ProximiioNetworkObject> departments, HashMap<String, ProximiioNetworkObject> inputs, HashMap<String, ProximiioNetworkObject> geofences, HashMap<String, ProximiioApplication> applications) {
		this.service = service;
		this.handler = handler;
		this.daemonRunnable = daemonRunnable;

		this.context = context;
		this.proximiioNetwork = proximiioNetwork;
		this.proximiioLocationPermissions = proximiioLocationPermissions;

		this.places = places;
		this.floors = floors;
		this.departments = departments;
		this.inputs = inputs;
		this.geofences = geofences;
		this.applications = applications;

		clients = new HashMap<>();
		foregroundClients = new HashSet<>();
		uiClients = new ArrayList<>();
		removalQueue = new HashSet<>();
		additionQueue = new HashMap<>();
		apiCallbacks = new SparseArray<>();

		actions = new HashSet<>();
		// Queries receivers for every action in ProximiioAPI.ALL_ACTIONS, limited to this app's
		// own package. An action is kept only when at least one receiver matches, which avoids
		// building intents nobody will receive.
		PackageManager packageManager = context.getPackageManager();
		Intent actionCheck = new Intent();
		actionCheck.setPackage(context.getPackageName());
		for (String action : ProximiioAPI.ALL_ACTIONS) {
			actionCheck.setAction(action);
			List<ResolveInfo> results = packageManager.queryBroadcastReceivers(actionCheck, 0);
			if (!results.isEmpty()) {
				actions.add(action);
			}
		}
	}

	private boolean checkAction(String intentAction) {
		return actions.contains(intentAction);
	}

	/**
	 * The final receiver of ordered geofence-metadata broadcasts, also called directly by api()
	 * when no receiver exists. It joins the metadata gathered from listeners, carried in
	 * EXTRA_COMPLETE_JSON, with any EXTRA_JSON a broadcast receiver put in the result extras, then
	 * passes the result to the matching APICallback.
	 */
	private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				switch (action) {
					case ProximiioAPI.ACTION_GEOFENCE_EVENT_METADATA:
						Bundle metadata = getResultExtras(false);
						int apiCallbackHashCode = intent.getIntExtra(ProximiioAPI.EXTRA_API_CALLBACK, -1);
						APICallback apiCallback = apiCallbacks.get(apiCallbackHashCode);
						if (apiCallback != null) {
							// The entry is removed before the callback runs, so each callback
							// fires at most once even if the same result were delivered again.
							apiCallbacks.remove(apiCallbackHashCode);
							try {
								JSONObject apiCallbackJSON = new JSONObject(intent.getStringExtra(ProximiioAPI.EXTRA_COMPLETE_JSON));
								if (metadata != null) {
									String json = metadata.getString(ProximiioAPI.EXTRA_JSON);
									if (json != null) {
										try {
											JSONObject jsonObject = new JSONObject(json);
											// Merges the receiver's result into apiCallbackJSON,
											// the object passed on below, in the same argument
											// order api() uses when merging listener results into
											// metadata.
											ProximiioJSONHelper.concatJSONObjects(jsonObject, apiCallbackJSON);
										} catch (JSONException e) {
											// A bad result from a receiver is only logged; the
											// callback still receives the metadata from in-process
											// listeners.
											Log.e(TAG, "Couldn't parse JSON from BroadcastReceiver result", e);
										}
									}
								}
								apiCallback.api(apiCallbackJSON);
							} catch (JSONException e) {
								Log.e(TAG, "Couldn't find original metadata!", e);
								// When the listener metadata itself cannot be parsed, the callback
								// still fires, with a single null value, so the caller is not left
								// waiting.
								apiCallback.api((Object) null);
							}
						}
						break;
				}
			}
		}
	};

	void addForegroundClient(String token) {
		// The "ProximiioMapHelper" token never counts toward foreground status, though it can
		// still register a listener.
		if (!token.equals("ProximiioMapHelper")) {
			if (foregroundClients.isEmpty()) {
				// Foreground is switched on only by the first token, before it is added. Adding a
				// token that is already in the set changes nothing.
				service.setForegroundStatus(true);
			}
			foregroundClients.add(token);
		}
	}

	void removeForegroundClient(String token) {
		// Unknown tokens are ignored. Foreground is switched off only when a real removal leaves
		// the set empty.
		if (foregroundClients.remove(token)) {
			if (foregroundClients.isEmpty()) {
				service.setForegroundStatus(false);
			}
		}
	}

	void setListener(String token, @Nullable ProximiioListener proximiioListener) {
		setListener(token, proximiioListener, false);
	}

	/**
	 * Replays the current state to a new listener so it catches up on events sent before it
	 * registered. Each getInitStatus() stage unlocks one more group, in the same order a listener
	 * that was present from the start would see them. For example, at FLOORS it receives login,
	 * applications, places and floors, but no departments yet.
	 */
	private void setListener(String token, @Nullable ProximiioListener proximiioListener, boolean listenChange) {
		// Any new registration cancels a pending daemonRunnable on the handler, whether or not the
		// listener is null.
		handler.removeCallbacks(daemonRunnable);
		// listenChange is true only for queued replays from api(), whose foreground status was
		// already counted when the change was first requested.
		if (!listenChange) {
			addForegroundClient(token);
		}
		// Changing clients while api() iterates over its values could throw
		// ConcurrentModificationException, so during a notification the change is queued. The
		// replay below still runs at once, so the listener catches up before it appears in
		// clients.
		if (clientsLock == 0) {
			clients.put(token, proximiioListener);
		} else {
			removalQueue.remove(token);
			additionQueue.put(token, proximiioListener);
		}
		// A null listener only holds the token in place; nothing is replayed to it.
		if (proximiioListener != null) {
			int initStatus = service.getInitStatus().toInt();
			if (initStatus >= ProximiioService.InitStatus.LOGIN.toInt()) {
				// At LOGIN or later, an online login reports true and an offline login reports
				// false; if neither holds, no login event is sent.
				if (service.isLoggedIn()) {
					proximiioListener.loggedIn(true, ProximiioStorage.getToken(context));
				} else if (service.isLoggedInOffline()) {
					proximiioListener.loggedIn(false, ProximiioStorage.getToken(context));
				}
			}
			if (initStatus >= ProximiioService.InitStatus.APPLICATIONS.toInt()) {
				for (ProximiioApplication application : applications.values()) {
					proximiioListener.addedApplication(application);
				}
				if (service.getCurrentApplication() != null) {
					proximiioListener.activatedApplication(service.getCurrentApplication());
				}
			}
			if (initStatus >= ProximiioService.InitStatus.PLACES.toInt()) {
				for (ProximiioNetworkObject object : places.values()) {
					proximiioListener.addedPlace((ProximiioPlace) object);
				}
			}
			if (initStatus >= ProximiioService.InitStatus.FLOORS.toInt()) {
				for (ProximiioNetworkObject object : floors.values()) {
					proximiioListener.addedFloor((ProximiioFloor) object);
				}
			}
			if (initStatus >= ProximiioService.InitStatus.DEPARTMENTS.toInt()) {
				for (ProximiioNetworkObject object : departments.values()) {
					proximiioListener.addedDepartment((ProximiioDepartment) object);
				}
			}
			if (initStatus >= ProximiioService.InitStatus.INPUTS.toInt()) {
				for (ProximiioNetworkObject object : inputs.values()) {
					proximiioListener.addedInput((ProximiioInput) object);
				}
			}
			if (initStatus >= ProximiioService.InitStatus.GEOFENCES.toInt()) {
				for (ProximiioNetworkObject object : geofences.values()) {
					proximiioListener.addedGeofence((ProximiioGeofence) object);
				}
			}
			if (initStatus >= ProximiioService.InitStatus.DONE.toInt()) {
				proximiioListener.itemsLoaded();
				for (ProximiioGeofence geofence : service.getGeofencesEntered()) {
					proximiioListener.geofenceEnter(geofence);
				}
				if (service.getCurrentFloor() != null) {
					proximiioListener.changedFloor(service.getCurrentFloor());
				}
				if (service.getCurrentDepartment() != null) {
					proximiioListener.changedDepartment(service.getCurrentDepartment());
				}
				// A last position of exactly 0,0 is treated as no fix and is not replayed. For
				// example, lat 0 with lon 12.5 is still sent.
				if (service.getLastLat() != 0 || service.getLastLon() != 0) {
					proximiioListener.position(service.getLastLat(), service.getLastLon(), service.getLastAccuracy());
				}
			}
		}
	}

	void removeListener(String token) {
		removeListener(token, false);
	}

	/**
	 * Mirrors setListener: the foreground count changes only on direct calls, and the map is left
	 * untouched while a notification is running.
	 */
	private void removeListener(String token, boolean listenChange) {
		if (!listenChange) {
			removeForegroundClient(token);
		}
		if (clientsLock == 0) {
			clients.remove(token);
		} else {
			additionQueue.remove(token);
			removalQueue.add(token);
		}
	}

	void setUIEnabled(ProximiioAPI client, boolean enabled) {
		if (enabled) {
			// Inserted at the front, so the newest UI client handles network, Bluetooth,
			// permission and location prompts. Enabling the same client twice stores it twice, and
			// disabling removes only the first copy.
			uiClients.add(0, client);
			// Enabling UI also re-prompts the permission and Bluetooth helpers. A network request
			// is shown only if the network layer currently needs one.
			proximiioLocationPermissions.requestedProximiio();
			if (proximiioNetwork.getNeedsNetwork()) {
				apiUI(ProximiioAPI.API_UI.REQUEST_NETWORK);
			}
			if (service.getProximiioBLEScan() != null) {
				service.getProximiioBLEScan().requestedProximiio();
			}
		} else {
			uiClients.remove(client);
		}
	}

	void login(String email, String password) {
		// A client that is already logged in, online or offline, gets the logged-in event again
		// instead of a new login. While a login is in progress, repeat calls are dropped.
		if (service.isLoggedIn() || service.isLoggedInOffline()) {
			api(ProximiioAPI.ACTION_LOGGED_IN, service.isLoggedIn(), ProximiioStorage.getToken(context));
		}
		else if (!service.isLoggingIn()) {
			service.setLoggingIn();

			// With SAME credentials, the database is reopened from the stored token before the
			// network login, so cached data is available early. With DIFFERENT credentials, the
			// stored login and account are wiped. Any other status falls through to the network
			// call unchanged.
			ProximiioService.LoginKeyStatus loginStatus = service.previousLogin(email, password);
			switch (loginStatus) {
				case SAME:
					String token = ProximiioStorage.getToken(context);
					if (token != null) {
						service.initDatabase(token);
					}
					break;
				case DIFFERENT:
					ProximiioStorage.clearLogin(context);
					ProximiioStorage.clearAccount(context);
					break;
			}

			// The offline flag tells the network layer whether a local session is already active.
			proximiioNetwork.login(email, password, service.isLoggedInOffline());
		}
	}

	/**
	 * Follows the same sequence as login, but with SAME the given auth key opens the database
	 * directly instead of the stored token.
	 */
	void auth(String auth) {
		if (service.isLoggedIn() || service.isLoggedInOffline() ) {
			api(ProximiioAPI.ACTION_LOGGED_IN, service.isLoggedIn(), ProximiioStorage.getToken(context));
		}
		else if (!service.isLoggingIn()) {
			service.setLoggingIn();

			ProximiioService.LoginKeyStatus loginStatus = service.previousLogin(auth);
			switch (loginStatus) {
				case SAME:
					service.initDatabase(auth);
					break;
				case DIFFERENT:
					ProximiioStorage.clearLogin(context);
					ProximiioStorage.clearAccount(context);
					break;
			}

			proximiioNetwork.auth(auth, service.isLoggedInOffline());
		}
	}

	void loginWithSaved() {
		// No new attempt is started if a session already exists. Unlike login and auth, there is
		// no isLoggingIn check here.
		if (service.isLoggedIn() || service.isLoggedInOffline() ) {
			api(ProximiioAPI.ACTION_LOGGED_IN, service.isLoggedIn(), ProximiioStorage.getToken(context));
		}
		else {
			service.loginWithExisting(false);
		}
	}

	void destroy(boolean erase) {
		// The service is torn down first and then asked to stop itself. erase is passed on
		// unchanged.
		service.destroy(erase);
		service.stopSelf();
	}

	void editNetworkObject(ProximiioNetworkObject object) {
		// Each edit and delete below calls service.firebaseNeeded() before handing the change to
		// the network layer.
		service.firebaseNeeded();
		proximiioNetwork.editNetworkObject(object);
	}

	void editApplication(ProximiioApplication application) {
		service.firebaseNeeded();
		proximiioNetwork.editApplication(application);
	}

	void deleteNetworkObject(String uuid, ProximiioNetworkObject.ObjectType objectType) {
		service.firebaseNeeded();
		proximiioNetwork.deleteNetworkObject(uuid, objectType);
	}

	void deleteApplication(String uuid) {
		service.firebaseNeeded();
		proximiioNetwork.deleteApplication(uuid);
	}

	void customInputPosition(String inputID, double lat, double lon, double accuracy) {
		ProximiioInput input = (ProximiioInput) this.inputs.get(inputID);
		// Ignored unless the id names a known input of type CUSTOM. The current device is cleared
		// before the department check and the position update, and both are tagged with the CUSTOM
		// event type.
		if (input != null && input.getInputType() == ProximiioInput.InputType.CUSTOM) {
			service.clearCurrentDevice();
			service.checkCurrentDepartment(input, lat, lon, accuracy, ProximiioGeofence.EventType.CUSTOM);
			service.positionUpdate(lat, lon, accuracy, input, null, ProximiioGeofence.EventType.CUSTOM, false);
		}
	}

	void createUser(String uniqueID) {
		proximiioNetwork.createUser(uniqueID);
	}

	void register(String email, String password, String firstName, String lastName, String company, String position, String referrer) {
		// Drops repeat calls while a registration is in progress.
		if (!service.isRegistering()) {
			service.setRegistering();
			proximiioNetwork.register(email, password, firstName, lastName, company, position, referrer);
		}
	}

	void setBLEForced(boolean forced) {
		// Nothing happens when the flag is unchanged. Turning it on creates the BLE scan first, so
		// the following null check finds it. Turning it off only updates an existing scan.
		if (forced != service.isForceBluetooth()) {
			service.setForceBluetooth(forced);
			if (forced) {
				service.createBLEScan();
			}
			if (service.getProximiioBLEScan() != null) {
				service.getProximiioBLEScan().setForced(forced);
			}
		}
	}

	void setApplication(@Nullable String uuid) {
		String appStored = ProximiioStorage.getApp(context);
		// This is a null-aware inequality check, so the call does nothing when the uuid matches
		// the stored app. For example, a stored "a" with a requested null counts as a change.
		if (uuid == null ? appStored != null : !uuid.equals(appStored)) {
			ProximiioStorage.setApp(uuid, context);
			// Fallback runs only when applications are loaded and the request is null or matches
			// none: first the application tied to the auth token, then the first value in the map.
			// HashMap order is unspecified, so which one that is cannot be predicted.
			if (!applications.isEmpty() && (uuid == null || !service.matchAppID(uuid, "Selecting the application specified by API"))) {
				String tokenAppID = ProximiioStorage.getTokenApplication(context);
				if (tokenAppID != null) {
					if (service.matchAppID(tokenAppID, "Selecting the application specified by auth key")) {
						// The token's application was selected, so the first-application fallback
						// below is skipped.
						return;
					} else {
						Log.w(TAG, "Auth token belongs to a deleted application, please use an auth token from an existing application.");
					}
				}
				service.setCurrentApplication(applications.values().iterator().next());
			}
		}
	}

	void permissionResult(HashMap<String, Integer> permissionMap) {
		proximiioLocationPermissions.permissionResult(permissionMap);
	}
	void locationResult(int status, Intent intent) {
		proximiioLocationPermissions.locationResult(status, intent);
	}
	void bluetoothResult() {
		// Ignored when no BLE scan exists.
		if (service.getProximiioBLEScan() != null) {
			service.getProximiioBLEScan().bluetoothRequestResult();
		}
	}

	void api(String action, Object... values) {
		api(action, null, values);
	}

	/**
	 * values is positional and depends on the action; for example ACTION_POSITION expects lat, lon
	 * and accuracy as doubles, and ACTION_GEOFENCE_EXIT expects a geofence and a dwell time that
	 * may be null. Listeners are called first, then a broadcast is sent if the app has a receiver.
	 * An apiCallback is used only for ACTION_GEOFENCE_EVENT_METADATA.
	 */
	void api(String action, @Nullable APICallback apiCallback, Object... values) {
		// A counter rather than a flag, because a listener may call api() again from inside its
		// callback. That nesting raises the count to 2, and the queues are applied only when it is
		// back at 0.
		clientsLock++;
		JSONObject metadata = new JSONObject();
		for (ProximiioListener proximiioListener : clients.values()) {
			if (proximiioListener == null) {
				continue;
			}
			switch (action) {
				case ProximiioAPI.ACTION_LOGGED_IN:
					proximiioListener.loggedIn((boolean) values[0], (String) values[1]);
					break;
				case ProximiioAPI.ACTION_GEOFENCE_ENTER:
					proximiioListener.geofenceEnter((ProximiioGeofence) values[0]);
					break;
				case ProximiioAPI.ACTION_GEOFENCE_EXIT:
					proximiioListener.geofenceExit((ProximiioGeofence) values[0], (Long) values[1]);
					break;
				case ProximiioAPI.ACTION_LOGIN_FAILED:
					proximiioListener.loginFailed((ProximiioListener.LoginError) values[0]);
					break;
				case ProximiioAPI.ACTION_POSITION:
					proximiioListener.position((double) values[0], (double) values[1], (double) values[2]);
					break;
				case ProximiioAPI.ACTION_FOUND_DEVICE:
					proximiioListener.foundDevice((ProximiioBLEDevice) values[0], (boolean) values[1]);
					break;
				case ProximiioAPI.ACTION_LOST_DEVICE:
					proximiioListener.lostDevice((ProximiioBLEDevice) values[0], (boolean) values[1]);
					break;
				case ProximiioAPI.ACTION_OUTPUT:
					JSONObject jsonObject = (JSONObject) values[0];
					proximiioListener.output(jsonObject);
					// Output reaches each listener twice, once as the object and once as its
					// string form.
					proximiioListener.output(jsonObject.toString());
					break;
				case ProximiioAPI.ACTION_REGISTERED:
					proximiioListener.registered();
					break;
				case ProximiioAPI.ACTION_REGISTRATION_FAILED:
					proximiioListener.registrationFailed((ProximiioListener.RegistrationError) values[0]);
					break;
				case ProximiioAPI.ACTION_CHANGED_FLOOR:
					proximiioListener.changedFloor((ProximiioFloor) values[0]);
					break;
				case ProximiioAPI.ACTION_ADDED_PLACE:
					proximiioListener.addedPlace((ProximiioPlace) values[0]);
					break;
				case ProximiioAPI.ACTION_ADDED_FLOOR:
					proximiioListener.addedFloor((ProximiioFloor) values[0]);
					break;
				case ProximiioAPI.ACTION_ADDED_DEPARTMENT:
					proximiioListener.addedDepartment((ProximiioDepartment) values[0]);
					break;
				case ProximiioAPI.ACTION_ADDED_INPUT:
					proximiioListener.addedInput((ProximiioInput) values[0]);
					break;
				case ProximiioAPI.ACTION_ADDED_GEOFENCE:
					proximiioListener.addedGeofence((ProximiioGeofence) values[0]);
					break;
				case ProximiioAPI.ACTION_ADDED_APPLICATION:
					proximiioListener.addedApplication((ProximiioApplication) values[0]);
					break;
				case ProximiioAPI.ACTION_UPDATED_PLACE:
					proximiioListener.updatedPlace((ProximiioPlace) values[0]);
					break;
				case ProximiioAPI.ACTION_UPDATED_FLOOR:
					proximiioListener.updatedFloor((ProximiioFloor) values[0]);
					break;
				case ProximiioAPI.ACTION_UPDATED_DEPARTMENT:
					proximiioListener.updatedDepartment((ProximiioDepartment) values[0]);
					break;
				case ProximiioAPI.ACTION_UPDATED_INPUT:
					proximiioListener.updatedInput((ProximiioInput) values[0]);
					break;
				case ProximiioAPI.ACTION_UPDATED_GEOFENCE:
					proximiioListener.updatedGeofence((ProximiioGeofence) values[0]);
					break;
				case ProximiioAPI.ACTION_UPDATED_APPLICATION:
					proximiioListener.updatedApplication((ProximiioApplication) values[0]);
					break;
				case ProximiioAPI.ACTION_REMOVED_PLACE:
					proximiioListener.removedPlace((ProximiioPlace) values[0]);
					break;
				case ProximiioAPI.ACTION_REMOVED_FLOOR:
					proximiioListener.removedFloor((ProximiioFloor) values[0]);
					break;
				case ProximiioAPI.ACTION_REMOVED_DEPARTMENT:
					proximiioListener.removedDepartment((ProximiioDepartment) values[0]);
					break;
				case ProximiioAPI.ACTION_REMOVED_INPUT:
					proximiioListener.removedInput((ProximiioInput) values[0]);
					break;
				case ProximiioAPI.ACTION_REMOVED_GEOFENCE:
					proximiioListener.removedGeofence((ProximiioGeofence) values[0]);
					break;
				case ProximiioAPI.ACTION_REMOVED_APPLICATION:
					proximiioListener.removedApplication((ProximiioApplication) values[0]);
					break;
				case ProximiioAPI.ACTION_ITEMS_LOADED:
					proximiioListener.itemsLoaded();
					break;
				case ProximiioAPI.ACTION_ACTIVATED_APPLICATION:
					proximiioListener.activatedApplication((ProximiioApplication) values[0]);
					break;
				case ProximiioAPI.ACTION_CHANGED_DEPARTMENT:
					proximiioListener.changedDepartment((ProximiioDepartment) values[0]);
					break;
				case ProximiioAPI.ACTION_GEOFENCE_EVENT_METADATA:
					// Layout: lat, lon, accuracy, geofence, dwell time, input, event, event type.
					// Each JSON a listener returns is merged into metadata, which is later sent as
					// EXTRA_COMPLETE_JSON.
					JSONObject callbackJSON = proximiioListener.geofenceEventMetadata((Double) values[0], (Double) values[1], (Double) values[2], (ProximiioGeofence) values[3], (Long) values[4], (ProximiioInput) values[5], (ProximiioGeofence.Event) values[6], (ProximiioGeofence.EventType) values[7]);
					if (callbackJSON != null) {
						ProximiioJSONHelper.concatJSONObjects(callbackJSON, metadata);
					}
					break;
				case ProximiioAPI.ACTION_DEVICE_STILL:
					proximiioListener.deviceStill();
					break;
				case ProximiioAPI.ACTION_DEVICE_MOVING:
					proximiioListener.deviceMoving();
					break;
			}
		}
		clientsLock--;
		// Queued changes are applied only when the outermost call finishes. Additions run before
		// removals, but each token sits in at most one queue, so the last call made for a token
		// wins. listenChange is true here because foreground status was already updated when the
		// change was requested. The queue is emptied before the replay, so a notification that a
		// replayed callback sends does not apply the same additions again.
		if (clientsLock == 0) {
			HashMap<String, ProximiioListener> additions = new HashMap<>(additionQueue);
			additionQueue.clear();
			for (Map.Entry<String, ProximiioListener> additionEntry : additions.entrySet()) {
				setListener(additionEntry.getKey(), additionEntry.getValue(), true);
			}
			for (String removalKey : removalQueue) {
				removeListener(removalKey, true);
			}
			removalQueue.clear();
		}

		// Without a registered receiver, no intent is broadcast, but a callback still runs, as the
		// branch below shows.
		if (checkAction(action)) {
			Intent intent = new Intent(action);
			switch (action) {
				case ProximiioAPI.ACTION_LOGGED_IN:
					intent.putExtra(ProximiioAPI.EXTRA_ONLINE, (boolean) values[0]);
					// Optional values are added only when non-null. Actions with no payload, such
					// as ACTION_ITEMS_LOADED or ACTION_DEVICE_STILL, send a bare intent.
					if (values[1] != null) {
						intent.putExtra(ProximiioAPI.EXTRA_AUTH, (String) values[1]);
					}
					break;
				case ProximiioAPI.ACTION_GEOFENCE_ENTER:
					intent.putExtra(ProximiioAPI.EXTRA_GEOFENCE, (ProximiioGeofence) values[0]);
					break;
				case ProximiioAPI.ACTION_GEOFENCE_EXIT:
					intent.putExtra(ProximiioAPI.EXTRA_GEOFENCE, (ProximiioGeofence) values[0]);
					if (values[1] != null) {
						intent.putExtra(ProximiioAPI.EXTRA_DWELL_TIME, (Long) values[1]);
					}
					break;
				case ProximiioAPI.ACTION_LOGIN_FAILED:
					intent.putExtra(ProximiioAPI.EXTRA_LOGIN_ERROR, (ProximiioListener.LoginError) values[0]);
					break;
				case ProximiioAPI.ACTION_POSITION:
					intent.putExtra(ProximiioAPI.EXTRA_LAT, (double) values[0]);
					intent.putExtra(ProximiioAPI.EXTRA_LON, (double) values[1]);
					intent.putExtra(ProximiioAPI.EXTRA_ACCURACY, (double) values[2]);
					break;
				case ProximiioAPI.ACTION_FOUND_DEVICE:
					intent.putExtra(ProximiioAPI.EXTRA_DEVICE, (ProximiioBLEDevice) values[0]);
					intent.putExtra(ProximiioAPI.EXTRA_REGISTERED, (boolean) values[1]);
					break;
				case ProximiioAPI.ACTION_LOST_DEVICE:
					intent.putExtra(ProximiioAPI.EXTRA_DEVICE, (ProximiioBLEDevice) values[0]);
					intent.putExtra(ProximiioAPI.EXTRA_REGISTERED, (boolean) values[1]);
					break;
				case ProximiioAPI.ACTION_OUTPUT:
					intent.putExtra(ProximiioAPI.EXTRA_JSON, values[0].toString());
					break;
				case ProximiioAPI.ACTION_REGISTRATION_FAILED:
					intent.putExtra(ProximiioAPI.EXTRA_REGISTRATION_ERROR, (ProximiioListener.RegistrationError) values[0]);
					break;
				case ProximiioAPI.ACTION_CHANGED_FLOOR:
					if (values[0] != null) {
						intent.putExtra(ProximiioAPI.EXTRA_FLOOR, (ProximiioFloor) values[0]);
					}
					break;
				case ProximiioAPI.ACTION_ADDED_PLACE:
					intent.putExtra(ProximiioAPI.EXTRA_PLACE, (ProximiioPlace) values[0]);
					break;
				case ProximiioAPI.ACTION_ADDED_FLOOR:
					intent.putExtra(ProximiioAPI.EXTRA_FLOOR, (ProximiioFloor) values[0]);
					break;
				case ProximiioAPI.ACTION_ADDED_DEPARTMENT:
					intent.putExtra(ProximiioAPI.EXTRA_DEPARTMENT, (ProximiioDepartment) values[0]);
					break;
				case ProximiioAPI.ACTION_ADDED_INPUT:
					intent.putExtra(ProximiioAPI.EXTRA_INPUT, (ProximiioInput) values[0]);
					break;
				case ProximiioAPI.ACTION_ADDED_GEOFENCE:
					intent.putExtra(ProximiioAPI.EXTRA_GEOFENCE, (ProximiioGeofence) values[0]);
					break;
				case ProximiioAPI.ACTION_ADDED_APPLICATION:
					intent.putExtra(ProximiioAPI.EXTRA_APPLICATION, (ProximiioApplication) values[0]);
					break;
				case ProximiioAPI.ACTION_UPDATED_PLACE:
					intent.putExtra(ProximiioAPI.EXTRA_PLACE, (ProximiioPlace) values[0]);
					break;
				case ProximiioAPI.ACTION_UPDATED_FLOOR:
					intent.putExtra(ProximiioAPI.EXTRA_FLOOR, (ProximiioFloor) values[0]);
					break;
				case ProximiioAPI.ACTION_UPDATED_DEPARTMENT:
					intent.putExtra(ProximiioAPI.EXTRA_DEPARTMENT, (ProximiioDepartment) values[0]);
					break;
				case ProximiioAPI.ACTION_UPDATED_INPUT:
					intent.putExtra(ProximiioAPI.EXTRA_INPUT, (ProximiioInput) values[0]);
					break;
				case ProximiioAPI.ACTION_UPDATED_GEOFENCE:
					intent.putExtra(ProximiioAPI.EXTRA_GEOFENCE, (ProximiioGeofence) values[0]);
					break;
				case ProximiioAPI.ACTION_UPDATED_APPLICATION:
					intent.putExtra(ProximiioAPI.EXTRA_APPLICATION, (ProximiioApplication) values[0]);
					break;
				case ProximiioAPI.ACTION_REMOVED_PLACE:
					intent.putExtra(ProximiioAPI.EXTRA_PLACE, (ProximiioPlace) values[0]);
					break;
				case ProximiioAPI.ACTION_REMOVED_FLOOR:
					intent.putExtra(ProximiioAPI.EXTRA_FLOOR, (ProximiioFloor) values[0]);
					break;
				case ProximiioAPI.ACTION_REMOVED_DEPARTMENT:
					intent.putExtra(ProximiioAPI.EXTRA_DEPARTMENT, (ProximiioDepartment) values[0]);
					break;
				case ProximiioAPI.ACTION_REMOVED_INPUT:
					intent.putExtra(ProximiioAPI.EXTRA_INPUT, (ProximiioInput) values[0]);
					break;
				case ProximiioAPI.ACTION_REMOVED_GEOFENCE:
					intent.putExtra(ProximiioAPI.EXTRA_GEOFENCE, (ProximiioGeofence) values[0]);
					break;
				case ProximiioAPI.ACTION_REMOVED_APPLICATION:
					intent.putExtra(ProximiioAPI.EXTRA_APPLICATION, (ProximiioApplication) values[0]);
					break;
				case ProximiioAPI.ACTION_ACTIVATED_APPLICATION:
					if (values[0] != null) {
						intent.putExtra(ProximiioAPI.EXTRA_APPLICATION, (ProximiioApplication) values[0]);
					}
					break;
				case ProximiioAPI.ACTION_CHANGED_DEPARTMENT:
					if (values[0] != null) {
						intent.putExtra(ProximiioAPI.EXTRA_DEPARTMENT, (ProximiioDepartment) values[0]);
					}
					break;
				case ProximiioAPI.ACTION_GEOFENCE_EVENT_METADATA:
					// lat and lon are unboxed here, so they must be non-null, while accuracy,
					// dwell time and input are optional.
					intent.putExtra(ProximiioAPI.EXTRA_LAT, (double) values[0]);
					intent.putExtra(ProximiioAPI.EXTRA_LON, (double) values[1]);
					if (values[2] != null) {
						intent.putExtra(ProximiioAPI.EXTRA_ACCURACY, (Double) values[2]);
					}
					intent.putExtra(ProximiioAPI.EXTRA_GEOFENCE, (ProximiioGeofence) values[3]);
					if (values[4] != null) {
						intent.putExtra(ProximiioAPI.EXTRA_DWELL_TIME, (Long) values[4]);
					}
					if (values[5] != null) {
						intent.putExtra(ProximiioAPI.EXTRA_INPUT, (ProximiioInput) values[5]);
					}
					intent.putExtra(ProximiioAPI.EXTRA_EVENT, (ProximiioGeofence.Event) values[6]);
					intent.putExtra(ProximiioAPI.EXTRA_EVENT_TYPE, (ProximiioGeofence.EventType) values[7]);
					intent.putExtra(ProximiioAPI.EXTRA_COMPLETE_JSON, metadata.toString());
					break;
			}
			// Limits delivery to receivers in this app's own package, the same scope the
			// constructor checked.
			intent.setPackage(context.getPackageName());
			if (apiCallback != null) {
				intent.putExtra(ProximiioAPI.EXTRA_API_CALLBACK, apiCallback.hashCode());
				apiCallbacks.put(apiCallback.hashCode(), apiCallback);
				// An ordered broadcast is used so that receivers can add result extras, which
				// resultReceiver, given as the final receiver, collects. Activity.RESULT_OK is the
				// initial result code.
				context.sendOrderedBroadcast(intent, null, resultReceiver, null, Activity.RESULT_OK, null, null);
			} else {
				context.sendBroadcast(intent);
			}
		} else if (apiCallback != null) {
			// No receiver is registered for this action, so the callback is completed straight
			// away through resultReceiver, using only the listener metadata. It runs before api()
			// returns.
			Intent intent = new Intent(action);
			intent.putExtra(ProximiioAPI.EXTRA_API_CALLBACK, apiCallback.hashCode());
			apiCallbacks.put(apiCallback.hashCode(), apiCallback);
			switch (action) {
				case ProximiioAPI.ACTION_GEOFENCE_EVENT_METADATA:
					intent.putExtra(ProximiioAPI.EXTRA_COMPLETE_JSON, metadata.toString());
					break;
			}
			resultReceiver.onReceive(context, intent);
		}
	}

	/**
	 * Returns false when no UI client is enabled, so the caller knows the prompt was not shown.
	 * Only the front client is asked, and REQUEST_PERMISSIONS and REQUEST_LOCATION expect their
	 * argument in values[0].
	 */
	boolean apiUI(final ProximiioAPI.API_UI request, Object... values) {
		if (!uiClients.isEmpty()) {
			ProximiioAPI client = uiClients.get(0);
			switch (request) {
				case REQUEST_NETWORK:
					client.requestNetwork();
					break;
				case REQUEST_BLUETOOTH:
					client.requestBluetooth();
					break;
				case REQUEST_PERMISSIONS:
					client.requestPermissions((String[]) values[0]);
					break;
				case REQUEST_LOCATION:
					client.requestLocation((ResolvableApiException) values[0]);
					break;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Receives the merged metadata JSONObject, or a single null when the metadata could not be
	 * parsed.
	 */
	interface APICallback {
		void api(Object... values);
	}
}
