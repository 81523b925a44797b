/*
 * Stand-in for the IndoorAtlas SDK's com.indooratlas.android.sdk.IALocationRequest (IndoorAtlas
 * is a cloud positioning service, which these machines cannot reach).
 */
package com.indooratlas.android.sdk;

public class IALocationRequest {
    public static IALocationRequest create() {
        return new IALocationRequest();
    }

    /**
     * The stand-in's fixes come as the platform delivers them, so the priority is not used.
     */
    public IALocationRequest setPriority(int priority) {
        return this;
    }
}
