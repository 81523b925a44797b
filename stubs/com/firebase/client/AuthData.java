/*
 * Stand-in for the Firebase client's com.firebase.client.AuthData (the served client speaks only to
 * the hosted service), handed to a successful authentication.
 */
package com.firebase.client;

public class AuthData {
    AuthData() {
    }
}
