/*
 * Stand-in for Google Play services (a map renderer and device service that cannot run here):
 * only the members this app calls, written from its calls. A marker on the stand-in map.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final float rotation;
    private BitmapDescriptor icon;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.rotation = options.getRotation();
        this.icon = options.getIcon();
    }

    public void remove() {
        map.markerChanged(this, true);
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        map.markerChanged(this, false);
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public float getRotation() {
        return rotation;
    }

    public Bitmap getIcon() {
        return icon.bitmap;
    }
}
