/*
 * Builds and shows a timetable for one route, weekday and direction. In the background, trips are
 * sorted and their stop times are merged into one ordered list of stops. This gives a grid with
 * one row per stop and one column per trip, where null marks a trip that skips the stop. On the UI
 * thread, onPostExecute replaces the table's rows with that grid, naming each stop and then
 * showing each time as HH:mm or a run of dashes.
 */
package us.evtalix.metro.controllers.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Calendar;
import us.evtalix.metro.model.entities.Route;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;

public class PopulateScheduleTask extends AsyncTask<Object, Void, List<Pair<Stop, List<Date>>>> {
	private TableLayout table = null;
	private Context context = null;
	
	public PopulateScheduleTask(TableLayout table, Context context) {
		super();
		
		this.table = table;
		this.context = context;
	}

	@Override
	protected List<Pair<Stop, List<Date>>> doInBackground(Object... params) {
		SQLiteDatabase db = new MetroDatabaseHelper().getReadableDatabase();
		
    	// Parameters must come in this order (route, weekday, direction), or the casts throw
    	// ClassCastException.
    	Route route = (Route) params[0];
		Calendar.WeekDay weekday = (Calendar.WeekDay) params[1];
		Trip.Direction direction = (Trip.Direction) params[2];
		
		// Load all the trips for the given route, day and direction
		List<Trip> trips = route.getTripsForDay(weekday, direction, db);
		// The sorted order fixes the column order, since every row later lists trip times in this
		// same order.
		Collections.sort(trips);
		
		List<Stop> stops = new ArrayList<Stop>();
		Map<Pair<Trip, Stop>, Date> times = new HashMap<Pair<Trip, Stop>, Date>();
		List<Pair<Stop, List<Date>>> grid = new ArrayList<Pair<Stop, List<Date>>>();
		
		for (Trip trip: trips)
		{
			List<StopTime> stopTimes = trip.getScheduleStopTimes(db);
			
			for (int i = 0; i < stopTimes.size(); i++)
			{
				StopTime stopTime = stopTimes.get(i);
				
				if (!stops.contains(stopTime.getStop(db)))
				{
					// A stop not seen yet goes right after the stop before it in this trip; for
					// trips A,B,C then A,D,C, D is inserted after A, giving A,D,B,C.
					int index = -1;
					if (i > 0)
						index = stops.indexOf(stopTimes.get(i - 1).getStop(db));
					
					// Insert the stop after the previous stop (or at the start if there is none)
					stops.add(index + 1, stopTime.getStop(db));
				}
				
				// If a trip visits the same stop twice, the later arrival replaces the earlier one
				// in this map.
				times.put(new Pair<Trip, Stop>(trip, stopTime.getStop(db)), stopTime.getArrivalTime());
			}
		}
		
		// Create the 2-d structure of stops and their times for each trip
		for (Stop stop: stops)
		{
			List<Date> stopTimes = new ArrayList<Date>();
			for (Trip trip: trips)
			{
				if (times.containsKey(new Pair<Trip, Stop>(trip, stop)))
					stopTimes.add(times.get(new Pair<Trip, Stop>(trip, stop)));
				else
					stopTimes.add(null);
			}
			
			grid.add(new Pair<Stop, List<Date>>(stop, stopTimes));
		}
		
		return grid;
	}
	
	@Override
	protected void onPostExecute(List<Pair<Stop, List<Date>>> grid) {
		
		Log.d("Order", "Executing Post PopulateScheduleTask");

		// Clears earlier rows so running the task again does not append a second timetable.
		table.removeAllViewsInLayout();
		DateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

		// 10dp is turned into pixels for the screen's density and used for every cell.
		int padding = (int) TypedValue.applyDimension(
			    TypedValue.COMPLEX_UNIT_DIP, 10,
			    this.table.getResources().getDisplayMetrics()
			);

		
	    for(Pair<Stop, List<Date>> row : grid)
	    {
	    	TableRow tableRow = new TableRow(context);
	    	table.addView(tableRow);
	    	
	    	// Create the stop name column
	    	TextView textView = new TextView(context);
	    	textView.setText(row.first.getName());
	    	textView.setPadding(padding, padding, padding, padding);
	    	tableRow.addView(textView);
	    	
	    	// Create a time for each stop time
	    	for (Date time: row.second)
	    	{
	    		textView = new TextView(context);
	    		if (time != null)
	    			textView.setText(dateFormat.format(time));
	    		else
	    			textView.setText("-----");
	    		textView.setPadding(padding, padding, padding, padding);
	    		tableRow.addView(textView);
	    	}
	    }
	}

	
}
