package us.evtalix.metro.model.entities;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import us.evtalix.metro.R;
import us.evtalix.metro.model.entities.builders.TripBuilder;

/**
 * Routes group trips under a short and a long name. The table holds no colour, so each route takes
 * one from the resources by its short name, with the text colour readable on it.
 */
public class Route implements Entity<String> {
    private String id = "";
    private String shortName = "";
    private String longName = "";
    private int type = 0;
    private String url = "";
    private double minLatitude = 0;
    private double maxLatitude = 0;
    private double minLongitude = 0;
    private double maxLongitude = 0;
    private List<Trip> trips = null;

    public Route(String id, String shortName, String longName, int type, String url,
                 double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        setId(id);
        this.shortName = shortName;
        this.longName = longName;
        this.type = type;
        this.url = url;
        this.minLatitude = minLatitude;
        this.maxLatitude = maxLatitude;
        this.minLongitude = minLongitude;
        this.maxLongitude = maxLongitude;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }

    /**
     * The same short name always gives the same colour; "1", "2" and "3" give neighbouring ones.
     */
    private int getColourIndex(Resources resources) {
        return Math.abs(shortName.hashCode()) % resources.getIntArray(R.array.route_colours).length;
    }

    public int getColour(Context context) {
        Resources resources = context.getResources();
        return resources.getIntArray(R.array.route_colours)[getColourIndex(resources)];
    }

    public int getTextColour(Context context) {
        Resources resources = context.getResources();
        return resources.getIntArray(R.array.route_text_colours)[getColourIndex(resources)];
    }

    public List<Trip> getTrips(SQLiteDatabase database) {
        if (trips == null) {
            trips = TripBuilder.getInstance(database).loadFor(this);
        }
        return trips;
    }

    public List<Trip> getTripsWithin(double north, double south, double west, double east, SQLiteDatabase database) {
        return TripBuilder.getInstance(database).loadTripsForRouteWithin(this, north, south, west, east, database);
    }

    public List<Trip> getTripsForDay(Calendar.WeekDay day, Trip.Direction direction, SQLiteDatabase database) {
        return TripBuilder.getInstance(database).loadTripsForRouteAndDay(this, day, direction);
    }

    /**
     * Routes are the same when their ids are: each builder's database handle keeps its own copies,
     * and the lists of routes in view are searched for the selected one.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof Route && id.equals(((Route) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Clears the cached trips so the next getter reloads them.
     */
    public void forgetRelated() {
        trips = null;
    }
}
