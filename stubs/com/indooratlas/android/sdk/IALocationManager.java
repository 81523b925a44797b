/*
 * Stand-in for the IndoorAtlas SDK's com.indooratlas.android.sdk.IALocationManager (IndoorAtlas
 * is a cloud positioning service, which these machines cannot reach). Its fixes come from the
 * platform's LocationManager on a provider of its own, PROVIDER, so that they can be fed apart
 * from the other sources; a fix whose extras name another floor plan under EXTRA_FLOOR_PLAN enters
 * that floor plan's region first. setLocation with a region enters that region. Entering a region
 * tells the region listeners. create needs the API key and secret in its extras.
 */
package com.indooratlas.android.sdk;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.provider.ProviderProperties;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Wraps each IALocationListener in a platform LocationListener kept in listeners, so a second
 * request for the same listener first drops the old one and destroy can remove them all; floorPlan
 * holds the last floor plan entered, so a run of fixes on one floor plan enters its region only
 * once.
 */
public class IALocationManager {
    public static final String PROVIDER = "indooratlas";
    private static final String EXTRA_API_KEY = "com.indooratlas.android.sdk.intent.extras.apiKey";
    private static final String EXTRA_API_SECRET = "com.indooratlas.android.sdk.intent.extras.apiSecret";
    public static final String EXTRA_FLOOR_PLAN = "floorPlan";

    public static final int STATUS_OUT_OF_SERVICE = 0;
    public static final int STATUS_TEMPORARILY_UNAVAILABLE = 1;
    public static final int STATUS_AVAILABLE = 2;
    public static final int STATUS_LIMITED = 10;
    public static final int STATUS_CALIBRATION_CHANGED = 11;

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<IALocationListener, LocationListener> listeners = new HashMap<>();
    private final List<IARegion.Listener> regionListeners = new ArrayList<>();
    private final ExtraInfo extraInfo = new ExtraInfo();
    private String floorPlan;

    public static class ExtraInfo {
        public final String traceId = UUID.randomUUID().toString();
    }

    private IALocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.getProvider(PROVIDER) == null) {
            locationManager.addTestProvider(PROVIDER, new ProviderProperties.Builder().build());
            locationManager.setTestProviderEnabled(PROVIDER, true);
        }
    }

    public static IALocationManager create(Context context, Bundle extras) {
        if (extras.getString(EXTRA_API_KEY) == null || extras.getString(EXTRA_API_SECRET) == null) {
            throw new IllegalArgumentException("IndoorAtlas API key and secret are required");
        }
        return new IALocationManager(context);
    }

    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public void requestLocationUpdates(IALocationRequest request, IALocationListener listener) {
        removeLocationUpdates(listener);
        LocationListener locationListener = location -> {
            String fixFloorPlan = location.getExtras() != null ? location.getExtras().getString(EXTRA_FLOOR_PLAN) : null;
            if (fixFloorPlan != null && !fixFloorPlan.equals(floorPlan)) {
                enter(IARegion.floorPlan(fixFloorPlan));
            }
            listener.onLocationChanged(new IALocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(), null));
        };
        listeners.put(listener, locationListener);
        locationManager.requestLocationUpdates(PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
    }

    public void removeLocationUpdates(IALocationListener listener) {
        LocationListener locationListener = listeners.remove(listener);
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public void registerRegionListener(IARegion.Listener listener) {
        regionListeners.add(listener);
    }

    public void unregisterRegionListener(IARegion.Listener listener) {
        regionListeners.remove(listener);
    }

    public void setLocation(IALocation location) {
        if (location.region != null) {
            handler.post(() -> enter(location.region));
        }
    }

    /**
     * The IndoorAtlas SDK also reports status through onStatusChanged and the leaving of a region
     * through onExitRegion; this stub calls neither, so a move to another floor plan only enters
     * the new one.
     */
    private void enter(IARegion region) {
        if (region.getType() == IARegion.TYPE_FLOOR_PLAN) {
            floorPlan = region.getId();
        }
        for (IARegion.Listener listener : new ArrayList<>(regionListeners)) {
            listener.onEnterRegion(region);
        }
    }

    public void destroy() {
        for (IALocationListener listener : new ArrayList<>(listeners.keySet())) {
            removeLocationUpdates(listener);
        }
        regionListeners.clear();
        handler.removeCallbacksAndMessages(null);
    }
}
