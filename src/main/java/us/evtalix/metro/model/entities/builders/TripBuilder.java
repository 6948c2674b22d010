/*
 * Builds Trip objects from the trips table and answers the route, service, shape, stop and
 * favourite lookups for trips. It uses the same pattern as the other builders: one singleton per
 * database and a cache by id, with every cursor passed through createFromCursor. Spatial filtering
 * works in two passes. loadTripsForRouteWithin first keeps trips whose stored bounding box
 * overlaps the requested bounds, then asks each Trip for its stops inside those bounds and drops
 * any trip with none. Favourites live in a static list that refreshFavourites reloads in place.
 */
package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import us.evtalix.metro.model.entities.Calendar;
import us.evtalix.metro.model.entities.Route;
import us.evtalix.metro.model.entities.Service;
import us.evtalix.metro.model.entities.Shape;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;

public class TripBuilder extends EntityBuilder<Integer, Trip> {
    private static final String TABLE_NAME = "trips";
    private static final String ID_FIELD = "trip_id";

    private static TripBuilder instance = null;
    /**
     * Static, so the list outlives a builder that getInstance replaces; only refreshFavourites
     * reloads it.
     */
    private static List<Trip> favouriteTrips = null;

    protected TripBuilder(SQLiteDatabase database){
        super(database);
    }

    public static TripBuilder getInstance(SQLiteDatabase database){
        // A reference comparison: a different database object replaces the shared builder.
        if (instance == null || instance.database != database) {
            instance = new TripBuilder(database);
        }
        return instance;
    }

    @Override
    public Trip createFromCursor(Cursor cursor) {
        final int TRIP_ID = cursor.getColumnIndexOrThrow("trip_id");
        final int ROUTE_ID = cursor.getColumnIndexOrThrow("route_id");
        final int SERVICE_ID = cursor.getColumnIndexOrThrow("service_id");
        final int HEADSIGN = cursor.getColumnIndexOrThrow("headsign");
        final int DIRECTION = cursor.getColumnIndexOrThrow("direction");
        final int SHAPE_ID = cursor.getColumnIndexOrThrow("shape_id");
        final int PERCEIVED_DIRECTION = cursor.getColumnIndexOrThrow("perceived_direction");
        final int MIN_LATITUDE = cursor.getColumnIndexOrThrow("min_latitude");
        final int MAX_LATITUDE = cursor.getColumnIndexOrThrow("max_latitude");
        final int MIN_LONGITUDE = cursor.getColumnIndexOrThrow("min_longitude");
        final int MAX_LONGITUDE = cursor.getColumnIndexOrThrow("max_longitude");

        // The four min/max columns give the trip's stored bounding box, which
        // loadTripsForRouteWithin filters on; a cached id skips building.
        Integer id = cursor.getInt(TRIP_ID);
        if (!inCache(id)) {
            Trip trip = new Trip(cursor.getInt(TRIP_ID), cursor.getString(ROUTE_ID),
                    cursor.getInt(SERVICE_ID), cursor.getString(HEADSIGN),
                    cursor.getInt(DIRECTION), cursor.getInt(SHAPE_ID),
                    cursor.getString(PERCEIVED_DIRECTION), cursor.getDouble(MIN_LATITUDE),
                    cursor.getDouble(MAX_LATITUDE), cursor.getDouble(MIN_LONGITUDE),
                    cursor.getDouble(MAX_LONGITUDE));
            addToCache(trip);
        }
        return getFromCache(id);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getIdField() {
        return ID_FIELD;
    }

    /**
     * Reload list
     */
    public void refreshFavourites(){
        // IN with a bare table name tests trip_id against the single column of favourite_trips.
        List<Trip> trips = (List<Trip>) this.makeMany("trip_id IN favourite_trips", new ArrayList<Trip>());
        if (favouriteTrips == null) {
            favouriteTrips = trips;
        } else {
            // Clearing and refilling keeps the same list object, so references that loadFavourites
            // returned stay current.
            favouriteTrips.clear();
            favouriteTrips.addAll(trips);
        }
    }

    /**
     * Get list of all Trips marked as favourite
     *
     * @return List of Trips
     */
    public List<Trip> loadFavourites(){
        // The first call loads from the database; later calls return the held list until
        // refreshFavourites runs.
        if(favouriteTrips == null){
            refreshFavourites();
        }
        return favouriteTrips;
    }

    /**
     * Load Trip for Route and Stop
     *
     * @param stop selected Stop
     * @param route selected Route
     *
     * @return Trip
     */
    public Trip loadTripContainingStopInRoute(Stop stop, Route route){
        // A stop can be served by many trips of the route; LIMIT 1 returns just one of them, and
        // with no ORDER BY, SQLite decides which one.
        String query = "SELECT DISTINCT trips.* FROM stop_times, trips " +
                "WHERE stop_times.trip_id = trips.trip_id " +
                "AND trips.route_id = ? " +
                "AND stop_times.stop_id = ? " +
                "LIMIT 1";
        Cursor cursor = this.database.rawQuery(query, new String[]{route.getId(), Integer.toString(stop.getId())});

        List<Trip> trips = (List<Trip>)makeCollectionFromCursor(cursor, new ArrayList<Trip>());
        cursor.close();

        // Returns null when no trip of the route calls at the stop.
        if (trips.size() > 0) {
            return trips.get(0);
        }

        return null;
    }

    public List<Trip> loadTripsForRouteWithin(Route route, double north, double south, double west, double east, SQLiteDatabase database){
        // The four comparisons test whether the trip's box overlaps the bounds: a box from
        // longitude 13.0 to 13.5 overlaps west 13.4 and east 13.9, because 13.0 < 13.9 and 13.5 >
        // 13.4. GROUP BY shape_id keeps one row per shape, so one trip stands for all trips that
        // share a shape.
        String query = "SELECT *" +
                " FROM trips " +
                "WHERE route_id = ? " +
                "AND min_longitude < ? " +
                "AND max_longitude > ? " +
                "AND min_latitude < ? " +
                "AND max_latitude > ? " +
                "GROUP BY shape_id";
        // The values are bound as route id, east, west, north, south, which matches the order of
        // the placeholders.
        Cursor cursor = this.database.rawQuery(query, new String[]{route.getId(), Double.toString(east), Double.toString(west), Double.toString(north), Double.toString(south)});

        List<Trip> trips = (ArrayList<Trip>)makeCollectionFromCursor(cursor, new ArrayList<Trip>());
        cursor.close();

        // Removing through the ListIterator lets trips be dropped during the loop without a
        // ConcurrentModificationException.
        for(ListIterator<Trip> iter = trips.listIterator(); iter.hasNext(); ){
            Trip trip = iter.next();
            // Drop trips that have no stop inside the bounds
            int number_of_stops_within_range = trip.getStopsWithin(north, south, west, east, database).size();
            if (number_of_stops_within_range < 1) {
                iter.remove();
            }
        }

        return trips;
    }

    /**
     * Loads Trips for a Route on a WeekDay for a Direction
     * @param route selected Route
     * @param day selected day of week
     * @param direction selected direction
     * @return List of Trips
     */
    public List<Trip> loadTripsForRouteAndDay(Route route, Calendar.WeekDay day, Trip.Direction direction){
        // The column name cannot be a bound parameter, so it is built into the string from the
        // constant's name in lower case: a constant MONDAY reads calendars.monday. The direction
        // is bound as its numeric code, and DISTINCT removes duplicate rows when one service_id
        // matches several calendars rows.
        String query = "SELECT DISTINCT trips.* FROM trips, calendars " +
                "WHERE trips.service_id = calendars.service_id " +
                "AND calendars." + day.name().toLowerCase() + " = 1 " +
                "AND trips.route_id = ? " +
                "AND trips.direction = ?";
        Cursor cursor = this.database.rawQuery(query, new String[]{route.getId(), Integer.toString(direction.getCode())});

        List<Trip> trips = (List<Trip>)makeCollectionFromCursor(cursor, new ArrayList<Trip>());
        cursor.close();

        return trips;
    }

    /**
     * Load Trips associated with Route
     * @param route selected Route
     * @return ArrayList of Trip
     */
    public List<Trip> loadFor(Route route){
        // Route ids are strings here, so the id is bound as is; the result order is left to the
        // query.
        return (List<Trip>) this.makeMany("route_id=?", new String[]{route.getId()}, new ArrayList<Trip>());
    }

    /**
     * Load Trips associated with Service
     *
     * @param service selected Service
     *
     * @return Set of Trips
     */
    public Set<Trip> loadFor(Service service){
        // The service id is bound as text, and the trips are collected into a HashSet.
        return (Set<Trip>) this.makeMany("service_id=?", new String[]{Integer.toString(service.getId())}, new HashSet<Trip>());
    }

    /**
     * Load Trips associated with Shape
     *
     * @param shape selected Shape
     *
     * @return Set of Trips
     */
    public Set<Trip> loadFor(Shape shape){
        // The shape id is bound as text, and the trips are collected into a HashSet.
        return (Set<Trip>) this.makeMany("shape_id = ?", new String[]{Integer.toString(shape.getId())}, new HashSet<Trip>());
    }

    /**
     * Load Trip for StopTime
     *
     * @param stop_time StopTime
     *
     * @return Trip
     */
    public Trip loadFor(StopTime stop_time){
        // Goes through load by id, so the cache is used.
        return this.load(stop_time.getTripId());
    }

    public boolean checkIfTripIsFavourite(Trip trip){
        // A SELECT with no FROM clause always returns one row; the IN test gives 1 when the trip
        // is in favourite_trips and 0 otherwise.
        String query = "SELECT ? IN favourite_trips AS is_favourite";
        Cursor cursor = this.database.rawQuery(query, new String[]{trip.getId().toString()});
        cursor.moveToFirst();
        boolean is_favourite = (cursor.getInt(cursor.getColumnIndex("is_favourite")) == 1);
        cursor.close();
        return is_favourite;
    }
}
