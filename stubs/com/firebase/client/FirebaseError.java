/*
 * Stand-in for the Firebase client's com.firebase.client.FirebaseError (the served client speaks
 * only to the hosted service): an HTTP status, or -1 when the bus could not be reached.
 */
package com.firebase.client;

public class FirebaseError {
    private final int code;
    private final String message;

    FirebaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "FirebaseError: " + code + " " + message;
    }
}
