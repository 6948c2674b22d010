/*
 * Stand-in for Google Play services (a map renderer and device service that cannot run here):
 * only the members this app calls, written from its calls. A camera move: a new target, and a new zoom or null to keep the zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
