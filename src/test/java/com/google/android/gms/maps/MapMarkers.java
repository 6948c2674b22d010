package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

/** What the maps stand-in shows, for the tests. */
public final class MapMarkers {
    public static List<Marker> of(MapView view) {
        return view.getMap().markers;
    }
}
