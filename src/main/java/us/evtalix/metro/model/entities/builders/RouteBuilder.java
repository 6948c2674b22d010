/*
 * Loads routes keyed by their string route_id, caching each one, and finds which routes cross a
 * map area. Route lists are ordered by short name as a number, then as text, and one builder
 * instance is kept per database handle.
 */
package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import us.evtalix.metro.model.entities.Route;
import us.evtalix.metro.model.entities.Trip;

/**
 * Builder for Routes.
 */
public class RouteBuilder extends EntityBuilder<String, Route> {
    private static final String TABLE_NAME = "routes";
    private static final String ID_FIELD = "route_id";

    private static RouteBuilder instance = null;

    protected RouteBuilder(SQLiteDatabase dbReader) {
        super(dbReader);
    }

    public static RouteBuilder getInstance(SQLiteDatabase dbReader) {
        if (instance == null || instance.database != dbReader) {
            instance = new RouteBuilder(dbReader);
        }
        return instance;
    }

    /**
     * Returns the passed collection after filling it, so the cast to List holds only when the
     * caller passes a List. SQLite casts a non-numeric short name to 0, so names 10, 2 and N1 sort
     * as N1, 2, 10 rather than in text order.
     */
    @Override
    public List<Route> loadAll(Collection<Route> list) {
        return (List<Route>) this.makeMany("1 = 1", "CAST(short_name AS INTEGER), short_name", list);
    }

    @Override
    public Route createFromCursor(Cursor cursor) {
        final int ROUTE_ID = cursor.getColumnIndexOrThrow("route_id");
        final int SHORT_NAME = cursor.getColumnIndexOrThrow("short_name");
        final int LONG_NAME = cursor.getColumnIndexOrThrow("long_name");
        final int TYPE = cursor.getColumnIndexOrThrow("type");
        final int URL = cursor.getColumnIndexOrThrow("url");
        final int MIN_LATITUDE = cursor.getColumnIndexOrThrow("min_latitude");
        final int MAX_LATITUDE = cursor.getColumnIndexOrThrow("max_latitude");
        final int MIN_LONGITUDE = cursor.getColumnIndexOrThrow("min_longitude");
        final int MAX_LONGITUDE = cursor.getColumnIndexOrThrow("max_longitude");
        // A row whose route_id is already cached returns the existing Route without its other
        // columns being read again.
        String id = cursor.getString(ROUTE_ID);
        if (!this.inCache(id)) {
            this.addToCache(new Route(
                    cursor.getString(ROUTE_ID),
                    cursor.getString(SHORT_NAME),
                    cursor.getString(LONG_NAME),
                    cursor.getInt(TYPE),
                    cursor.getString(URL),
                    cursor.getDouble(MIN_LATITUDE),
                    cursor.getDouble(MAX_LATITUDE),
                    cursor.getDouble(MIN_LONGITUDE),
                    cursor.getDouble(MAX_LONGITUDE))
            );
        }
        return this.getFromCache(id);
    }

    @Override
    public String getTableName() {
        return RouteBuilder.TABLE_NAME;
    }

    @Override
    public String getIdField() {
        return RouteBuilder.ID_FIELD;
    }

    /**
     * Keeps routes whose bounding box overlaps the given area: each minimum must lie below the far
     * edge and each maximum above the near edge, so a route spanning longitudes 1 to 3 matches an
     * area from 2 to 5. Routes with no trip inside the area are then removed, which runs a trip
     * query for each route.
     */
    public List<Route> getRoutesWithin(double topLatitude, double bottomLatitude, double leftLongitude, double rightLongitude, SQLiteDatabase dbReader) {
        Cursor cursor = this.database.rawQuery("SELECT * FROM routes WHERE routes.min_longitude < ? AND routes.max_longitude > ? AND routes.min_latitude < ? AND routes.max_latitude > ? ORDER BY CAST(short_name AS INTEGER), short_name",
                new String[] {
                        Double.toString(rightLongitude),
                        Double.toString(leftLongitude),
                        Double.toString(topLatitude),
                        Double.toString(bottomLatitude)
                });
        ArrayList<Route> routes = (ArrayList<Route>) this.makeCollectionFromCursor(cursor, new ArrayList<Route>());
        cursor.close();
        // A ListIterator lets routes be removed while the list is being walked.
        ListIterator<Route> listIterator = routes.listIterator();
        while (listIterator.hasNext()) {
            Route route = listIterator.next();
            if (route.getTripsWithin(topLatitude, bottomLatitude, leftLongitude, rightLongitude, dbReader).size() < 1) {
                listIterator.remove();
            }
        }
        return routes;
    }

    /**
     * Goes through the cached load, so a trip's route costs one query per route_id until the cache
     * is flushed.
     */
    public Route loadFor(Trip trip) {
        return this.load(trip.getRouteId());
    }
}
