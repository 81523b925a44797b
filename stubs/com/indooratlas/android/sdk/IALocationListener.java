/*
 * Stand-in for the IndoorAtlas SDK's com.indooratlas.android.sdk.IALocationListener (IndoorAtlas
 * is a cloud positioning service, which these machines cannot reach).
 */
package com.indooratlas.android.sdk;

import android.os.Bundle;

public interface IALocationListener {
    void onLocationChanged(IALocation location);

    void onStatusChanged(String provider, int status, Bundle extras);
}
