/*
 * Feeds fused-provider locations to ProximiioService as NATIVE positions. A single static
 * LocationRequest is shared by all instances and is tuned from the current application's native
 * accuracy setting. The constructor registers a callback with ProximiioLocationPermissions, and
 * that class calls locationRequestSuccess once the settings check passes, which starts updates.
 * The tracking flag changes only when the provider's start or stop tasks complete.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

class ProximiioLocation extends LocationCallback {
	private static final String TAG = "ProximiioLocation";

	/**
	 * The shared request starts at high accuracy, with a 10 s interval and a 2 s fastest interval.
	 * refreshLocationRequest reassigns it from the application settings.
	 */
	private static LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(10000).setFastestInterval(2000);

	private static final long SHORT_INTERVAL = 10000, LONG_INTERVAL = 60000; // intervals in ms

	private @Nullable ProximiioService service;

	private final FusedLocationProviderClient locationClient;
	private boolean tracking;

	private final ProximiioLocationPermissions locationPermissions;
	private final ProximiioLocationPermissions.LocationCallback locationCallback;

	static LocationRequest getLocationRequest() {
		return locationRequest;
	}

	ProximiioLocation(@NonNull ProximiioService service, ProximiioLocationPermissions locationPermissions, Context context) {
		this.service = service;
		this.locationPermissions = locationPermissions;

		locationClient = LocationServices.getFusedLocationProviderClient(context);

		// The request is tuned before the callback is added, because addCallback may start a
		// settings check right away using getLocationRequest.
		refreshLocationRequest(service);

		locationCallback = new ProximiioLocationPermissions.LocationCallback() {
			@Override
			public void locationRequestSuccess() {
				// After destroy the service is null, so a late success call stops updates instead
				// of starting them.
				if (ProximiioLocation.this.service != null) {
					startLocationUpdate();
				} else {
					stopLocationUpdates();
				}
			}

			@Override
			public LocationRequest getLocationRequest() {
				return locationRequest;
			}

			@Override
			public boolean needsBluetooth() {
				return false;
			}
		};
		locationPermissions.addCallback(locationCallback);
	}

	void destroy() {
		service = null;
		stopLocationUpdates();
		// The callback stays through a refresh's stop, so the settings check that follows starts
		// updates again. After destroy the instance gets no further locationRequestSuccess calls.
		locationPermissions.removeCallback(locationCallback);
	}

	private void startLocationUpdate() {
		// The tracking guard skips a request while updates are already known to be running.
		if (!tracking) try {
			locationClient
				.requestLocationUpdates(locationRequest, this, null)
				.addOnCompleteListener(task -> {
					// The flag follows the task result, so a failed start leaves tracking false
					// and a later success call can try again.
					tracking = task.isSuccessful();

					if (!tracking) {
						Log.e(TAG, "Failed to start position updates!", task.getException());
					}
				});
		} catch (SecurityException e) {
			// A missing location permission is passed to the permissions object, which asks the UI
			// for it.
			locationPermissions.resolvePermissions();
		}
	}

	/**
	 * A restart happens only when the priority changes. Updates are stopped, and a new settings
	 * check calls locationRequestSuccess to start them with the new request. For example, moving
	 * from GPS_HIGH_POWER to WIFI_BALANCED_POWER changes the priority and triggers a restart. A
	 * change to the interval alone does not.
	 */
	static void appRefresh(ProximiioService service, @Nullable ProximiioLocation proximiioLocation, ProximiioLocationPermissions locationPermissions) {
		int priority = locationRequest.getPriority();

		refreshLocationRequest(service);

		if (priority != locationRequest.getPriority()) {
			if (proximiioLocation != null) {
				proximiioLocation.stopLocationUpdates();
			}

			locationPermissions.handleLocationRequests();
		}
	}

	/**
	 * With no service or no current application, the request is left unchanged. Non-native
	 * positioning drops to low power and keeps the current interval.
	 */
	static void refreshLocationRequest(ProximiioService service) {
		if (service != null) {
			@Nullable ProximiioApplication application = service.getCurrentApplication();
			if (application != null) {
				if (application.isNativePositioning()) {
					switch (application.getNativeAccuracy()) {
						case WIFI_BALANCED_POWER:
							locationRequest = locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setInterval(LONG_INTERVAL);
							break;
						case CELLULAR_LOW_POWER:
							locationRequest = locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER).setInterval(LONG_INTERVAL);
							break;
						case GPS_HIGH_POWER:
							locationRequest = locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setInterval(SHORT_INTERVAL);
							break;
					}
				} else {
					locationRequest = locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
				}
			}
		}
	}

	private void stopLocationUpdates() {
		if (tracking) {
			locationClient
				.removeLocationUpdates(this)
				.addOnCompleteListener(task -> {
					// If removal fails, tracking stays true, so a later stop tries again.
					tracking = !task.isSuccessful();

					if (tracking) {
						Log.e(TAG, "Failed to stop position updates!", task.getException());
					}
				});
		}
	}

	@Override
	public void onLocationResult(LocationResult locationResult) {
		super.onLocationResult(locationResult);

		if (service != null) {
			// Only the newest location in each batch is forwarded.
			Location lastLocation = locationResult.getLastLocation();
			service.positionUpdate(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), ProximiioGeofence.EventType.NATIVE);
		}
	}
}
