/*
 * Manages the fine-location permission and the location settings check for every registered
 * LocationCallback. Checks run only after init is set, which needs both a granted permission and a
 * loaded application. Each check merges the callbacks' requests and Bluetooth needs into one
 * settings request. On success every callback gets locationRequestSuccess. When the settings can
 * be fixed by the user, api.apiUI is asked to show a dialog, and its answer returns through
 * locationResult. Permission prompts likewise go through apiUI and return through
 * permissionResult.
 */
package io.prinedex.proximiiolibrary;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;

import java.util.ArrayList;
import java.util.HashMap;

class ProximiioLocationPermissions {
	private static final String TAG = "ProximiioLocationPerms";

	private final Context context;
	private boolean init, permissions;

	private final SettingsClient settingsClient;

	private boolean permissionResolve, permissionResolveInProgress, applicationLoaded;
	/**
	 * Counts outstanding settings resolutions. A resolution dialog is requested only when the
	 * count is zero or less.
	 */
	private int locationResolveInProgress;

	private final BroadcastReceiver providerReceiver;

	private ProximiioServiceAPI api;
	private final ArrayList<LocationCallback> locationCallbacks;

	/**
	 * The api must be set before anything reaches resolvePermissions. That is why it is assigned
	 * before checkPermissions runs here.
	 */
	void setAPI(ProximiioServiceAPI api) {
		this.api = api;

		checkPermissions();
	}

	ProximiioLocationPermissions(Context context) {
		this.context = context;

		locationCallbacks = new ArrayList<>();

		settingsClient = LocationServices.getSettingsClient(context);

		providerReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

				if (manager != null) {
					boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
					boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					// Re-checks only when at least one provider is enabled; turning providers off
					// triggers nothing. Before init no check runs, so nothing is counted either.
					if (init && (gpsEnabled || networkEnabled)) {
						// Check the preferences
						locationResolveInProgress++;

						handleLocationRequests(true);
					}
				}
			}
		};

		// The receiver stays registered until destroy, which must be called to unregister it.
		context.registerReceiver(providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
	}

	void addCallback(LocationCallback callback) {
		locationCallbacks.add(callback);

		// A callback added after the permission was granted triggers a new check. The check still
		// does nothing until init is set.
		if (permissions) {
			handleLocationRequests();
		}
	}
	void removeCallback(LocationCallback callback) {
		locationCallbacks.remove(callback);
	}

	void requestedProximiio() {
		checkPermissions();
		// permissionResolve is true while a permission request is pending or was denied, so no
		// check runs then.
		if (permissions && !permissionResolve) {
			handleLocationRequests();
		}
	}

	void handleLocationRequests() {
		handleLocationRequests(false);
	}

	private void handleLocationRequests(boolean locationResolve) {
		if (!init) {
			return;
		}

		LocationSettingsRequest.Builder settingsRequest = new LocationSettingsRequest.Builder().setAlwaysShow(true);
		// Bluetooth is added as a requirement only on API 18 and later. The labeled break stops at
		// the first callback that needs it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			search: {
				for (LocationCallback callback : locationCallbacks) {
					if (callback.needsBluetooth()) {
						settingsRequest.setNeedBle(true);
						break search;
					}
				}
			}
		}
		for (LocationCallback callback : locationCallbacks) {
			// Callbacks with a null request add nothing to the settings request.
			if (callback.getLocationRequest() != null) {
				settingsRequest.addLocationRequest(callback.getLocationRequest());
			}
		}

		settingsClient
			.checkLocationSettings(settingsRequest.build())
			.addOnCompleteListener(task -> {
				try {
					task.getResult(ApiException.class);

					locationResultOK();
				} catch (ApiException e) {
					switch (e.getStatusCode()) {
						// Only RESOLUTION_REQUIRED leads to a dialog. Other failures notify no
						// callback.
						case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
							resolveLocation((ResolvableApiException)e);
							break;
						case LocationSettingsStatusCodes.INTERNAL_ERROR:
						case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
							break;
					}
				}

				// Checks started by a provider change undo their own increment here. For example,
				// the count goes from 0 to 1 and the check runs. resolveLocation then sees 1 and
				// asks for no dialog, and the count returns to 0.
				if (locationResolve) {
					locationResolveInProgress--;
				}
			});
	}
	private void locationResultOK() {
		for (LocationCallback callback : locationCallbacks) {
			callback.locationRequestSuccess();
		}
	}
	/**
	 * Callbacks that need Bluetooth are skipped when Bluetooth is unusable. Every other callback
	 * is notified if it has no request or if location is usable.
	 */
	private void checkPartialLocationing(LocationSettingsStates states) {
		if (states != null) {
			for (LocationCallback callback : locationCallbacks) {
				LocationRequest request = callback.getLocationRequest();

				if (callback.needsBluetooth() && !states.isBleUsable()) {
					continue;
				}

				if (request == null || states.isLocationUsable()) {
					callback.locationRequestSuccess();
				}
			}
		}
	}

	void applicationLoaded() {
		applicationLoaded = true;
		initLocationRequests();
	}
	private void initLocationRequests() {
		// init is set only once, and only when both conditions hold, whichever of them arrives
		// last.
		if (permissions && applicationLoaded && !init) {
			init = true;
			handleLocationRequests();
		}
	}

	private void checkPermissions() {
		if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			resolvePermissions();
		} else {
			permissionResolve = false;
			permissions = true;
			initLocationRequests();
		}
	}
	void permissionResult(HashMap<String, Integer> permissions) {
		permissionResolveInProgress = false;

		boolean granted;


		// An empty result map counts as a denial.
		if (permissions.isEmpty() || (permissions.get(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			granted = false;
		} else {
			granted = true;
		}

		if (granted) {
			permissionResolve = false;
			this.permissions = true;
			initLocationRequests();
		} else {
			// On denial permissionResolve stays true, so requestedProximiio runs no check until
			// permission is granted.
			Log.w(TAG, "Permission was denied!");
		}
	}
	void resolvePermissions() {
		permissions = false;
		// Clearing init stops further settings checks until the permission is granted again.
		init = false;

		if (!permissionResolveInProgress) {
			ArrayList<String> p = new ArrayList<>();
			p.add(Manifest.permission.ACCESS_FINE_LOCATION);

			if (api.apiUI(ProximiioAPI.API_UI.REQUEST_PERMISSIONS, (Object)p.toArray(new String[0]))) {
				// The prompt is marked as in progress only when the UI accepted the request, so a
				// refused request can be retried later.
				permissionResolveInProgress = true;
			}
		}

		permissionResolve = true;
	}

	void locationResult(int resultCode, Intent data) {
		// Balances the count set when the dialog was requested.
		locationResolveInProgress--;

		if (resultCode != Activity.RESULT_OK) {
			if (data != null) {
				// Even when the dialog is declined, the returned states may still let some
				// callbacks start.
				checkPartialLocationing(LocationSettingsStates.fromIntent(data));
			}

			Log.w(TAG, "Locationing and/or Bluetooth denied!");
		} else {
			locationResultOK();
		}
	}
	private void resolveLocation(ResolvableApiException e) {
		if (locationResolveInProgress <= 0) {
			if (api.apiUI(ProximiioAPI.API_UI.REQUEST_LOCATION, e)) {
				// The count is set to 1, not incremented, when the UI accepts the dialog.
				locationResolveInProgress = 1;
			}
		}
	}

	void destroy() {
		context.unregisterReceiver(providerReceiver);
	}

	/**
	 * Implemented by location consumers. A null request with no Bluetooth need still counts as
	 * satisfied in a partial result.
	 */
	interface LocationCallback {
		void locationRequestSuccess();
		@Nullable LocationRequest getLocationRequest();
		boolean needsBluetooth();
	}
}
