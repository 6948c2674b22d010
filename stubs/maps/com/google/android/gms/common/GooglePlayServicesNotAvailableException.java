/*
 * Stand-in for Google Play services (a map renderer and device service that cannot run here):
 * only the members this app calls, written from its calls.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
