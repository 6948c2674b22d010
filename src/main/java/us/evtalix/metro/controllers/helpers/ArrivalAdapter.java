/*
 * Fills arrival rows for one stop with a coloured circle bearing the route's short name, a
 * destination and the eta. Each row takes its circle and text colours from the trip's route, and
 * the trip's stop time at this adapter's stop may replace the trip headsign. Arrivals with no trip
 * get a black circle, a "?" and the unknown string.
 */
package us.evtalix.metro.controllers.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import us.evtalix.metro.R;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;

/*
 * Shows the arrivals at a stop.
 */

public class ArrivalAdapter extends ArrayAdapter<Arrival> {

    private Stop stop;
    /**
     * Opened once per adapter and reused for every row's lookups.
     */
    private SQLiteDatabase database;

    public ArrivalAdapter(Context context, List<Arrival> values, Stop stop) {
        super(context, R.layout.arrival_item, values);
        this.stop = stop;
        database = new MetroDatabaseHelper().getReadableDatabase();
    }

    //Returns the view at the given position (Will be recycled as possible)
    @Override
    public View getView(int position, View recycled, ViewGroup parent) {
        // Every row uses the same layout and all its fields are set below, so a recycled view
        // needs no check.
        View rowView = recycled;

        if (recycled == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            rowView = inflater.inflate(R.layout.arrival_item, parent, false);
        }

        Trip currTrip = this.getItem(position).trip;

        //Set the icon text
        TextView routeImage = (TextView) rowView.findViewById(R.id.routeImage);

        // Stays black for arrivals without a trip.
        int color = Color.BLACK;

        if (currTrip != null) {
            color = currTrip.getRoute(database).getColour(parent.getContext());
        }

        // setBackground exists only from Jelly Bean; older versions fall back to
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // The circle is 40dp, converted to pixels.
            routeImage.setBackgroundDrawable(new LargeInnerCircleDrawable(color, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, parent.getResources().getDisplayMetrics())));
        } else {
            routeImage.setBackground(new LargeInnerCircleDrawable(color, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, parent.getResources().getDisplayMetrics())));
        }

        int textColor;
        String text;

        if (currTrip != null) {
            textColor = currTrip.getRoute(database).getTextColour(parent.getContext());
            text = currTrip.getRoute(database).getShortName();
        } else {
            textColor = Color.WHITE;
            text = "?";
        }

        routeImage.setTextColor(textColor);
        routeImage.setText(text);

        String identifier;
        if (currTrip != null) {

            // This trip's stop time at the adapter's stop, the source of a per-stop headsign.
            StopTime stopTime = currTrip.getStopTimeFrom(this.stop, database);

            // Set the destination.
            identifier = currTrip.getHeadsign();
            // A non-empty stop headsign overrides the trip headsign; an empty one keeps the
            // trip's.
            if (!stopTime.getStopHeadsign().equals("")) {
                identifier = stopTime.getStopHeadsign();
            }
        } else {
            identifier = parent.getResources().getString(R.string.unknown);
        }

        TextView routeText = (TextView) rowView.findViewById(R.id.identifier);
        routeText.setText(identifier);

        //Set the time
        TextView timeText = (TextView) rowView.findViewById(R.id.time);
        // The eta is printed as a plain integer in the default locale.
        timeText.setText(String.format(Locale.getDefault(), "%d",this.getItem(position).eta));

        return rowView;
    }
}
