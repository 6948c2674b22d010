/*
 * Builds Stop objects from the stops table and answers stop lookups that join stop_times, trips,
 * routes, stop_group_stops and favourite_stops. Each query result passes through createFromCursor,
 * which reuses the cached Stop for a stop_id when there is one. Two results are memoised: the stop
 * served by the most routes, kept per builder until flushCache, and the favourites list, kept in a
 * static field. refreshFavourites fills that list in place, so a list that loadFavourites returned
 * earlier shows the reloaded contents.
 */
package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopGroup;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;

public class StopBuilder extends EntityBuilder<Integer, Stop> {
    private static final String TABLE_NAME = "stops";
    private static final String ID_FIELD = "stop_id";

    private static StopBuilder instance = null;
    /**
     * Static, so the favourites outlive a builder that getInstance replaces for another database;
     * only refreshFavourites reloads it.
     */
    private static List<Stop> favouriteStops = null;

    /**
     * Memo for getAverageStop; null means it has not been computed yet, and flushCache sets it
     * back to null.
     */
    private Stop averageStop = null;

    protected StopBuilder(SQLiteDatabase database){
        super(database);
    }

    public static StopBuilder getInstance(SQLiteDatabase database){
        // This is a reference comparison, so any other SQLiteDatabase object produces a fresh
        // builder.
        if (instance == null || instance.database != database) {
            instance = new StopBuilder(database);
        }
        return instance;
    }

    @Override
    public Collection<Stop> loadAll(Collection<Stop> collection){
        // The clause "1 = 1" matches every row, which lets this override use the ordered makeMany
        // form; stops come back sorted by name.
        return this.makeMany("1 = 1", "name", collection);
    }

    @Override
    public Stop createFromCursor(Cursor cursor){
        final int STOP_ID = cursor.getColumnIndexOrThrow("stop_id");
        final int CODE = cursor.getColumnIndexOrThrow("code");
        final int NAME = cursor.getColumnIndexOrThrow("name");
        final int LATITUDE = cursor.getColumnIndexOrThrow("latitude");
        final int LONGITUDE = cursor.getColumnIndexOrThrow("longitude");
        final int URL = cursor.getColumnIndexOrThrow("url");

        // A row whose id is already cached is not rebuilt; the cached Stop is returned.
        Integer id = cursor.getInt(STOP_ID);
        if (!inCache(id)) {
            Stop stop= new Stop(cursor.getInt(STOP_ID), cursor.getString(CODE),
                    cursor.getString(NAME), cursor.getDouble(LATITUDE),
                    cursor.getDouble(LONGITUDE), cursor.getString(URL));
            addToCache(stop);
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
     * Get Stop that is linked to most routes.
     *
     * @return Stop average Stop
     */
    public Stop getAverageStop() {
        if (averageStop == null) {
            // Each stop is linked to the routes of the trips that call at it, and only distinct
            // routes are counted, so 40 trips on 3 routes give the stop a score of 3. A stop with
            // no stop_times rows is left out by the joins.
            String query = "SELECT stops.*, COUNT(DISTINCT routes.route_id) AS route_count " +
                    "FROM stops, stop_times, trips, routes " +
                    "WHERE stop_times.stop_id = stops.stop_id " +
                    "AND stop_times.trip_id = trips.trip_id " +
                    "AND trips.route_id = routes.route_id " +
                    "GROUP BY stops.stop_id " +
                    "ORDER BY route_count DESC LIMIT 1";
            Cursor cursor = database.rawQuery(query, new String[]{});
            List<Stop> results = (ArrayList<Stop>)makeCollectionFromCursor(cursor, new ArrayList<Stop>());
            cursor.close();

            // If there are no rows, for example when stop_times is empty, an empty Stop is
            // memoised instead, so the query does not run again until flushCache.
            if (results.size() > 0) {
                this.averageStop = results.get(0);
            } else {
                this.averageStop = new Stop();
            }
        }
        return this.averageStop;
    }

    /**
     * Load Stops associated with StopGroup
     * @param stopGroup selected StopGroup
     * @return Set of Stops
     */
    public Set<Stop> loadFor(StopGroup stopGroup){
        String query = "SELECT stops.* FROM stops, stop_group_stops " +
                "WHERE stop_group_stops.stop_id = stops.stop_id " +
                "AND stop_group_stops.stop_group_id = ?";
        Cursor cursor = database.rawQuery(query, new String[]{Integer.toString(stopGroup.getId())});

        // The joined rows are collected into a HashSet, so the order of the query is not kept.
        Set<Stop> stops = (HashSet<Stop>)makeCollectionFromCursor(cursor, new HashSet<Stop>());
        cursor.close();

        return stops;
    }

    /**
     * Reload list
     */
    public void refreshFavourites(){
        // "stop_id IN favourite_stops" uses SQLite's form of IN with a bare table name, which
        // tests against that table's single column.
        List<Stop> stops = (List<Stop>) this.makeMany("stop_id IN favourite_stops", new ArrayList<Stop>());
        if (favouriteStops == null) {
            favouriteStops = stops;
        } else {
            // Clearing and refilling keeps the same list object, so references that loadFavourites
            // handed out stay current.
            favouriteStops.clear();
            favouriteStops.addAll(stops);
        }
    }

    /**
     * Get list of all Stops marked as favourite
     *
     * @return List of Stops
     */
    public List<Stop> loadFavourites(){
        // The first call loads from the database; later calls return the held list until
        // refreshFavourites runs.
        if(favouriteStops == null){
            refreshFavourites();
        }
        return favouriteStops;
    }

    @Override
    public void flushCache(){
        super.flushCache();
        // Also forgets the memoised most-served stop, so the next getAverageStop runs the query
        // again.
        this.averageStop = null;
    }

    public boolean checkIfStopIsFavourite(Stop stop){
        // A SELECT with no FROM clause always returns exactly one row, so moveToFirst is safe to
        // call unchecked; the IN test gives 1 when the id is in favourite_stops and 0 otherwise.
        String query = "SELECT ? IN favourite_stops AS is_favourite";
        Cursor cursor = database.rawQuery(query, new String[]{stop.getId().toString()});
        cursor.moveToFirst();
        boolean is_favourite = (cursor.getInt(cursor.getColumnIndex("is_favourite")) == 1);
        cursor.close();
        return is_favourite;
    }

    /**
     * Load Stop for StopTime
     *
     * @param stop_time StopTime
     * @return Stop
     */
    public Stop loadFor(StopTime stop_time){
        // Goes through load by id, so the cache is used.
        return this.load(stop_time.getStopId());
    }

    /**
     * Load Stops of a Trip that lie within the given bounds
     *
     * @param trip selected Trip
     *
     * @return Set of Stops
     */
    public Set<Stop> loadTripStopsWithin(Trip trip, double north, double south, double west, double east){
        // The bounds are strict: longitude must lie between west and east, and latitude between
        // south and north. With north 52.6, south 52.3, west 13.1 and east 13.7, a stop at 52.5,
        // 13.4 is kept, but one at latitude exactly 52.3 is not.
        String query = "SELECT stops.* " +
                "FROM stops, stop_times " +
                "WHERE stop_times.trip_id = ? " +
                "AND stop_times.stop_id = stops.stop_id " +
                "AND stops.longitude < ? " +
                "AND stops.longitude > ? " +
                "AND stops.latitude < ? " +
                "AND stops.latitude > ?";
        // The values are bound as trip id, east, west, north, south, which matches the order of
        // the placeholders in the query.
        Cursor cursor = this.database.rawQuery(query, new String[]{trip.getId().toString(), Double.toString(east), Double.toString(west), Double.toString(north), Double.toString(south)});

        Set<Stop> stops = (Set<Stop>)makeCollectionFromCursor(cursor, new HashSet<Stop>());
        cursor.close();

        return stops;
    }
}
