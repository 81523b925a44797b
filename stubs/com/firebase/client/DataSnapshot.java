/*
 * Stand-in for the Firebase client's com.firebase.client.DataSnapshot (the served client speaks
 * only to the hosted service). Objects come as maps ordered by key, and numbers as Double.
 */
package com.firebase.client;

public class DataSnapshot {
    private final Firebase ref;
    private final Object value;

    DataSnapshot(Firebase ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public Firebase getRef() {
        return ref;
    }
}
