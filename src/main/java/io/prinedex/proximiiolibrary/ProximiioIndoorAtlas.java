/*
 * Connects the IndoorAtlas SDK to ProximiioService. The constructor creates the location manager
 * from the key and secret and starts updates right away. Each fix is forwarded to
 * service.positionUpdate tagged INDOORATLAS. Entering a new floor-plan region is forwarded to
 * service.indoorAtlasFloor. The stored floorPlanID is shared by the region callback and
 * setFloorPlanID, so a floor reported from either side is not reported again. After destroy the
 * manager is null, so no other method may be called.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.indooratlas.android.sdk.IALocation;
import com.indooratlas.android.sdk.IALocationListener;
import com.indooratlas.android.sdk.IALocationManager;
import com.indooratlas.android.sdk.IALocationRequest;
import com.indooratlas.android.sdk.IARegion;

class ProximiioIndoorAtlas {
	private static final String TAG = "ProximiioIndoorAtlas";

	private static final boolean ENABLE_FILTER = false;

	private Double lastLat, lastLon;
	private long lastTimestamp;

	private static final float MIN_TIME = 0.25f;
	private static final float CUTOFF_TIME = 1f;
	private static final float MAX_JUMP = 2f;

	private @Nullable ProximiioService service;
	private IALocationManager indoorAtlas;
	private final IALocationListener listener;
	private final IARegion.Listener regionListener;
	private final String apiKey, apiSecret;
	private boolean foreground;

	private @Nullable String floorPlanID;
	String getApiKey() {
		return apiKey;
	}
	String getApiSecret() {
		return apiSecret;
	}
	String getTraceID() {
		// Reads from the live manager, so this must not be called after destroy.
		return indoorAtlas.getExtraInfo().traceId;
	}
	@Nullable String getFloorPlanID() {
		return floorPlanID;
	}

	/**
	 * The SDK receives the key and secret only through these Bundle extras. The fields keep copies
	 * so that the getters can return them.
	 */
	ProximiioIndoorAtlas(Context context, String apiKey, String apiSecret, @NonNull ProximiioService service, boolean foreground) {
		Bundle bundle = new Bundle();
		bundle.putString("com.indooratlas.android.sdk.intent.extras.apiKey", apiKey);
		bundle.putString("com.indooratlas.android.sdk.intent.extras.apiSecret", apiSecret);
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;

		this.service = service;
		this.foreground = foreground;

		indoorAtlas = IALocationManager.create(context, bundle);

		listener = new IALocationListener() {
			@Override
			public void onLocationChanged(IALocation iaLocation) {
				// The null check lets callbacks that arrive after destroy return without doing
				// anything.
				if (ProximiioIndoorAtlas.this.service != null) {
					ProximiioIndoorAtlas.this.service.positionUpdate(iaLocation.getLatitude(), iaLocation.getLongitude(), iaLocation.getAccuracy(), ProximiioGeofence.EventType.INDOORATLAS);
				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
				switch (status) {
					case IALocationManager.STATUS_CALIBRATION_CHANGED:
						// calibration quality is read but not acted upon
						extras.getInt("quality");
						break;
					case IALocationManager.STATUS_AVAILABLE:

						break;
					case IALocationManager.STATUS_LIMITED:
						break;
					case IALocationManager.STATUS_OUT_OF_SERVICE:

						break;
					case IALocationManager.STATUS_TEMPORARILY_UNAVAILABLE:

						break;
					default:
						Log.w(TAG, "Unknown status: " + status);
				}
			}
		};
		regionListener = new IARegion.Listener() {
			@Override
			public void onEnterRegion(IARegion iaRegion) {
				// Only floor-plan regions with an ID other than the stored one pass this check.
				// For example, after setFloorPlanID("A"), entering "A" reports nothing.
				if (iaRegion.getType() == IARegion.TYPE_FLOOR_PLAN && !iaRegion.getId().equals(floorPlanID)) {
					if (ProximiioIndoorAtlas.this.service != null) {
						// The ID is stored only while a service exists, so a region entered after
						// destroy leaves floorPlanID unchanged.
						floorPlanID = iaRegion.getId();
						ProximiioIndoorAtlas.this.service.indoorAtlasFloor(iaRegion.getId());
					}
				}
			}

			@Override
			public void onExitRegion(IARegion iaRegion) {

			}
		};

		start();
	}

	private void start() {
		// higher priority while in the foreground
		IALocationRequest request = IALocationRequest.create().setPriority(foreground ? 2 : 1);
		// The region listener and the location listener are registered together, so setForeground
		// removes both before calling start again.
		indoorAtlas.registerRegionListener(regionListener);
		indoorAtlas.requestLocationUpdates(request, listener);
	}

	void destroy() {
		indoorAtlas.destroy();
		indoorAtlas = null;
		// Clearing the service turns any later listener callbacks into no-ops.
		service = null;
	}

	void setFloorPlanID(@NonNull String floorPlanID) {
		lastLat = null;
		lastLon = null;

		// The hint is pushed to the SDK only when the floor changes. Storing the ID here also
		// stops the region listener from announcing the same floor.
		if (!floorPlanID.equals(this.floorPlanID)) {
			this.floorPlanID = floorPlanID;
			indoorAtlas.setLocation(IALocation.from(IARegion.floorPlan(floorPlanID)));
		}
	}
	void setVenueID(@NonNull String venueID) {
		lastLat = null;
		lastLon = null;
		// Unlike floors, the venue hint is sent on every call.
		indoorAtlas.setLocation(IALocation.from(IARegion.venue(venueID)));
	}
	void setForeground(boolean foreground) {
		this.foreground = foreground;
		// Removing the updates first stops start from registering the same listener twice. The
		// re-registration then uses the new priority.
		indoorAtlas.removeLocationUpdates(listener);
		indoorAtlas.unregisterRegionListener(regionListener);
		start();
	}
}
