/*
 * Places a bus marker where an arrival's progress falls along its trip's shape. doInBackground
 * reads the shape from the database to get a position and a bearing, builds a 30dp bus icon into
 * MarkerOptions and also stores them in the shared CurrentMapComponentProvider, so AddToMapTask
 * can add the bus again after clearing the map. onPostExecute runs on the main thread and swaps
 * the marker kept in the one-element progressMarker array, a slot the caller shares with other
 * tasks.
 */
package us.evtalix.metro.controllers.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Pair;
import android.util.TypedValue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import us.evtalix.metro.R;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Stop;

public class AddPositionToMapTask extends AsyncTask<Void, Void, MarkerOptions> {

    private Stop stop = null;
    private GoogleMap map = null;
    private Context context = null;
    /**
     * Only index 0 is used; the array lets this task replace a marker the caller still holds.
     */
    private Marker[] progressMarker = null;
    private Arrival arrival = null;
    private boolean moveCamera = false;
    private CurrentMapComponentProvider currentMapComponentProvider;

    public AddPositionToMapTask(Stop stop, GoogleMap map, Context context, Marker[] progressMarker, Arrival arrival, boolean moveCamera, CurrentMapComponentProvider currentMapComponentProvider) {
        this.stop = stop;
        this.map = map;
        this.context = context;
        this.progressMarker = progressMarker;
        this.arrival = arrival;
        this.moveCamera = moveCamera;
        this.currentMapComponentProvider = currentMapComponentProvider;
    }

    @Override
    protected MarkerOptions doInBackground(Void... baloney) {

        MetroDatabaseHelper helper = new MetroDatabaseHelper();
        SQLiteDatabase db = helper.getReadableDatabase();

        // Calculate the bus position and bearing along the trip's shape
        Pair<LatLng, Double> calc = arrival.trip.getShape().getCoordinatesAtProgression(arrival.progress, db);

        // The pair's second value is the bearing, applied as the marker rotation below.
        LatLng progressLatLng = calc.first;

        // Create marker.
        int busIconDimen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, context.getResources().getDisplayMetrics());

        // The drawable is decoded at full size and then scaled to a square of busIconDimen pixels;
        // false turns off filtering while scaling.
        Bitmap busBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bus_icon);
        Bitmap resizedBusBitmap = Bitmap.createScaledBitmap(busBitmap, busIconDimen, busIconDimen, false);

        MarkerOptions options = new MarkerOptions();
        options.position(progressLatLng);
        options.icon(BitmapDescriptorFactory.fromBitmap(resizedBusBitmap));
        options.rotation(calc.second.floatValue());
        options.title("");

        // Kept for AddToMapTask, which adds these options again after it clears the map.
        currentMapComponentProvider.markerOptions = options;

        return options;
    }

    @Override
    protected void onPostExecute(MarkerOptions markerOptions) {
        // With no stop the map is left untouched and the old bus marker stays.
        if (stop != null) {
            if (progressMarker[0] != null) {
                // Removes the previous bus marker so only one is shown.
                progressMarker[0].remove();
            }

            //Add to map.
            if (markerOptions != null) {
                progressMarker[0] = map.addMarker(markerOptions);

                // Move the camera if desired.
                if (moveCamera) {
                    // The camera pans to the bus without changing zoom.
                    map.moveCamera(CameraUpdateFactory.newLatLng(markerOptions.getPosition()));
                }
            } else {
                progressMarker[0] = null;
            }

            // Garbage collection.
            context = null;
        }
    }

}
