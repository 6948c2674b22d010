/*
 * Stand-in for Google Play services (a map renderer and device service that cannot run here):
 * only the members this app calls, written from its calls.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    /** Nothing to load here; 0 means success. */
    public static int initialize(Context context) {
        return 0;
    }
}
