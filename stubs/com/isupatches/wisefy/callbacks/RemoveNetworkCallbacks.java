/*
 * Stand-in for WiseFy's com.isupatches.wisefy.callbacks.RemoveNetworkCallbacks (WiseFy is not
 * served by the registry).
 */
package com.isupatches.wisefy.callbacks;

public interface RemoveNetworkCallbacks {
    void failureRemovingNetwork();

    void networkNotFoundToRemove();

    void networkRemoved();

    void wisefyFailure(int error);
}
