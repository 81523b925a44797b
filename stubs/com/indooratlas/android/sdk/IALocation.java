/*
 * Stand-in for the IndoorAtlas SDK's com.indooratlas.android.sdk.IALocation (IndoorAtlas is a
 * cloud positioning service, which these machines cannot reach): a fix, or a region to set.
 */
package com.indooratlas.android.sdk;

public class IALocation {
    private final double latitude;
    private final double longitude;
    private final float accuracy;
    final IARegion region;

    IALocation(double latitude, double longitude, float accuracy, IARegion region) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.region = region;
    }

    public static IALocation from(IARegion region) {
        return new IALocation(0, 0, 0, region);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }
}
