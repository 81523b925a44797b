/*
 * Stand-in for WiseFy's com.isupatches.wisefy.callbacks.AddNetworkCallbacks (WiseFy is not served
 * by the registry).
 */
package com.isupatches.wisefy.callbacks;

import android.net.wifi.WifiConfiguration;

public interface AddNetworkCallbacks {
    void failureAddingNetwork(int result);

    void networkAdded(int networkId, WifiConfiguration configuration);

    void wisefyFailure(int error);
}
