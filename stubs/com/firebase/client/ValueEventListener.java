/*
 * Stand-in for the Firebase client's com.firebase.client.ValueEventListener (the served client
 * speaks only to the hosted service).
 */
package com.firebase.client;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}
