/*
 * Stand-in for Play services' com.google.android.gms.common.api.ApiException (Play services is a
 * host app on the device, which these machines lack).
 */
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode) {
        super("Status code " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
