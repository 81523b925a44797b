/*
 * Stand-in for Play services' com.google.android.gms.tasks.OnCompleteListener (Play services is a
 * host app on the device, which these machines lack).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
