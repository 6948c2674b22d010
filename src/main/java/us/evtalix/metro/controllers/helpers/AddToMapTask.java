/*
 * Builds off the main thread the markers for every stop of a trip and the line of its shape, then
 * replaces the map's content with them. Inputs arrive as an untyped array in a fixed order: map,
 * trip, current stop (may be null), resources. onPostExecute clears the map, refills the shared
 * markers array keyed by the stop id carried in each marker's title, points the shared
 * currentMarker slot at the current stop, adds the stored bus marker again and draws the line.
 */
package us.evtalix.metro.controllers.helpers;

import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.HashSet;
import java.util.Set;

import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Shape;
import us.evtalix.metro.model.entities.ShapePoint;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;

/**
 * Creates the stop markers and route line of a trip in a background thread.
 */
public class AddToMapTask extends AsyncTask<Object, Object, Pair<Set<MarkerOptions>, PolylineOptions>> {

    private GoogleMap map;
    /**
     * Shared with the caller and keyed by stop id; each run empties and refills it.
     */
    private SparseArray<Marker> markers;
    private Stop currentStop;
    /**
     * One-element arrays used as slots the caller reads back after this task replaces their
     * marker.
     */
    private Marker[] currentMarker;
    private Marker[] progressMarker;
    private CurrentMapComponentProvider currentMapComponentProvider;


    public AddToMapTask(SparseArray<Marker> markers, Marker[] currentMarker, Marker[] progressMarker, CurrentMapComponentProvider currentMapComponentProvider) {
        this.markers = markers;
        this.currentMarker = currentMarker;
        this.progressMarker = progressMarker;
        this.currentMapComponentProvider = currentMapComponentProvider;
    }

    @Override
    protected Pair<Set<MarkerOptions>, PolylineOptions> doInBackground(Object[] inputs) {
        // A value of the wrong type at any of the four indexes throws ClassCastException here.
        map = (GoogleMap) inputs[0];
        SQLiteDatabase db = new MetroDatabaseHelper().getReadableDatabase();
        Trip trip = (Trip) inputs[1];
        currentStop = (Stop) inputs[2];
        Resources resources = (Resources) inputs[3];

        // This local set shadows the markers field and only collects options; nothing touches the
        // map until onPostExecute.
        Set<MarkerOptions> markers = new HashSet<>();

        // 15dp in pixels, used as the side of each dot bitmap.
        int dotSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, resources.getDisplayMetrics());
        BitmapDescriptor normalDot = BitmapDescriptorFactory.fromBitmap(new InnerCircleDrawable(0xff888888, dotSize).makeBitmap());
        BitmapDescriptor startDot = BitmapDescriptorFactory.fromBitmap(new InnerCircleDrawable(0xff00ff00, dotSize).makeBitmap());
        BitmapDescriptor endDot = BitmapDescriptorFactory.fromBitmap(new InnerCircleDrawable(0xffff0000, dotSize).makeBitmap());
        // Same colour as startDot, so the selected stop and the first stop look alike.
        BitmapDescriptor selectedDot = BitmapDescriptorFactory.fromBitmap(new InnerCircleDrawable(0xff00ff00, dotSize).makeBitmap());


        for (StopTime stopTime : trip.getStopTimes(db)) {
            Stop stop = stopTime.getStop(db);
            MarkerOptions stopMarker = new MarkerOptions();
            stopMarker.position(new LatLng(stop.getLatitude(), stop.getLongitude()));
            // The stop id travels in the title so onPostExecute can key the array by it.
            stopMarker.title(Integer.toString(stop.getId()));


            // Stops loaded through this task's database are other objects, so the ids are compared.
            if (currentStop != null && stop.getId().equals(currentStop.getId())) {
                stopMarker.icon(selectedDot);
            } else if (stopTime == trip.getFirstStopTime(db)) {
                // Compared by reference, so this relies on getFirstStopTime and getLastStopTime
                // returning the same objects as getStopTimes.
                // First stop.
                stopMarker.icon(startDot);
            } else if (stopTime == trip.getLastStopTime(db)) {
                // Last stop.
                stopMarker.icon(endDot);
            } else {
                // Normal stop.
                stopMarker.icon(normalDot);
            }

            markers.add(stopMarker);
        }

        Shape shape = trip.getShape();

        // In #AARRGGBB form the leading 80 makes the line about half transparent; the width is in
        // pixels.
        PolylineOptions poly = new PolylineOptions().color(Color.parseColor("#80000080")).width(8);

        for (ShapePoint point : shape.getShapePoints(db)) {
            poly.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }

        return new Pair<Set<MarkerOptions>, PolylineOptions>(markers, poly);
    }

    @Override
    protected void onPostExecute(Pair<Set<MarkerOptions>, PolylineOptions> options) {
        // Clearing removes every marker and line, including the bus marker. That is why the
        // provider's stored options are added again below, into the bus marker's shared slot.
        this.map.clear();

        // The old markers are already gone from the map after clear; emptying the array keeps it
        // to this trip's markers.
        this.markers.clear();
        for (MarkerOptions marker : options.first) {
            // Parses the id written into the title above; two markers with the same stop id leave
            // only the last one in the array.
            this.markers.put(Integer.parseInt(marker.getTitle()), map.addMarker(marker));
        }

        if (this.currentStop != null) {
            // If the current stop is not on this trip, currentMarker[0] keeps its previous value.
            Marker start = this.markers.get(this.currentStop.getId());
            if (start != null) {
                currentMarker[0] = start;
            }
        }

        // Null until an AddPositionToMapTask has stored options, in which case no bus marker is
        // added.
        if (currentMapComponentProvider.markerOptions != null) {
            progressMarker[0] = map.addMarker(currentMapComponentProvider.markerOptions);
        }
        //  Add the route line.
        map.addPolyline(options.second);
    }
}
