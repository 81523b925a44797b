/*
 * Stand-in for WiseFy's com.isupatches.wisefy.callbacks.ConnectToNetworkCallbacks (WiseFy is not
 * served by the registry).
 */
package com.isupatches.wisefy.callbacks;

public interface ConnectToNetworkCallbacks {
    void connectedToNetwork();

    void failureConnectingToNetwork();

    void networkNotFoundToConnectTo();

    void wisefyFailure(int error);
}
