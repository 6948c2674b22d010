/*
 * Builds StopTime objects from stop_times rows and provides per-trip and per-stop lookups over
 * that table. Each query result passes through createFromCursor, which returns the cached StopTime
 * for a stop_time_id when there is one. The single-result helpers for the median, first and last
 * stop take the first element of what they load, and they throw when the trip has no stop times.
 */
package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;

public class StopTimeBuilder extends EntityBuilder<Integer, StopTime> {
    private static final String TABLE_NAME = "stop_times";
    private static final String ID_FIELD = "stop_time_id";

    private static StopTimeBuilder instance = null;

    protected StopTimeBuilder(SQLiteDatabase database){
        super(database);
    }

    public static StopTimeBuilder getInstance(SQLiteDatabase database){
        // A reference comparison: a different database object replaces the shared builder.
        if (instance == null || instance.database != database) {
            instance = new StopTimeBuilder(database);
        }
        return instance;
    }

    @Override
    public StopTime createFromCursor(Cursor cursor) {
        final int STOP_TIME_ID = cursor.getColumnIndexOrThrow("stop_time_id");
        final int TRIP_ID = cursor.getColumnIndexOrThrow("trip_id");
        final int ARRIVAL_TIME = cursor.getColumnIndexOrThrow("arrival_time");
        final int DEPARTURE_TIME = cursor.getColumnIndexOrThrow("departure_time");
        final int STOP_ID = cursor.getColumnIndexOrThrow("stop_id");
        final int STOP_SEQUENCE = cursor.getColumnIndexOrThrow("stop_sequence");
        final int STOP_HEADSIGN = cursor.getColumnIndexOrThrow("stop_headsign");

        // A cached id skips building, and the cached StopTime is returned.
        Integer id = cursor.getInt(STOP_TIME_ID);
        if (!inCache(id)) {
            StopTime stop_time = new StopTime(cursor.getInt(STOP_TIME_ID), cursor.getInt(TRIP_ID),
                    cursor.getString(ARRIVAL_TIME), cursor.getString(DEPARTURE_TIME),
                    cursor.getInt(STOP_ID), cursor.getInt(STOP_SEQUENCE), cursor.getString(STOP_HEADSIGN));
            addToCache(stop_time);
        }
        return this.getFromCache(id);
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getIdField() {
        return ID_FIELD;
    }

    public StopTime getMedianStopTimeFor(Trip trip){
        // The offset (COUNT - 1) / 2 uses integer division and picks the middle row in
        // stop_sequence order, or the lower of the two middle rows when the count is even: 5 rows
        // give offset 2 (the third), and 4 rows give offset 1 (the second).
        String query = "SELECT * FROM stop_times " +
                "WHERE trip_id = ? " +
                "ORDER BY stop_sequence " +
                "LIMIT 1 OFFSET (SELECT (COUNT(*) - 1) / 2 FROM stop_times WHERE trip_id = ?)";

        // The trip id is bound twice, once for the outer filter and once for the count in the
        // subquery.
        String trip_id = Integer.toString(trip.getId());
        Cursor cursor = database.rawQuery(query, new String[]{trip_id, trip_id});
        List<StopTime> results = (ArrayList<StopTime>)makeCollectionFromCursor(cursor, new ArrayList<StopTime>());

        // Throws IndexOutOfBoundsException when the trip has no stop times.
        StopTime stop_time = results.get(0);

        cursor.close();
        return stop_time;
    }

    /**
     * Load StopTimes associated with Stop
     * @param stop selected Stop
     * @return ArrayList of StopTimes
     */
    public List<StopTime> loadFor(Stop stop){
        // Rows are sorted by arrival_time using SQL comparison of the stored values.
        return (List<StopTime>) this.makeMany("stop_id=?", new String[]{Integer.toString(stop.getId())}, "arrival_time", new ArrayList<StopTime>());
    }

    /**
     * Load StopTimes associated with Trip
     * @param trip selected Trip
     * @return ArrayList of StopTimes
     */
    public List<StopTime> loadFor(Trip trip){
        return (List<StopTime>) this.makeMany("trip_id=?", new String[]{Integer.toString(trip.getId())}, "arrival_time", new ArrayList<StopTime>());
    }

    public StopTime loadFor(Trip trip, Stop stop){
        // Looks up the one row for this pair of trip and stop.
        return this.makeOne("trip_id = ? AND stop_id = ?", new String[]{trip.getId().toString(), Integer.toString(stop.getId())});
    }

    /**
     * Load the first StopTime of a Trip
     * @param trip selected Trip
     * @return first StopTime for selected Trip
     */
    public StopTime loadFirstFor(Trip trip){
        // LIMIT 1 with ascending stop_sequence keeps only the row with the lowest sequence;
        // toArray()[0] throws ArrayIndexOutOfBoundsException when the trip has no stop times.
        return (StopTime) this.makeMany("trip_id = ?", new String[]{Integer.toString(trip.getId())}, "stop_sequence ASC", 1, new HashSet<StopTime>()).toArray()[0];
    }

    /**
     * Load the last StopTime of a Trip
     * @param trip selected Trip
     * @return last StopTime for selected Trip
     */
    public StopTime loadLastFor(Trip trip){
        // Same as loadFirstFor, but descending order keeps the row with the highest stop_sequence.
        return (StopTime) this.makeMany("trip_id = ?", new String[]{Integer.toString(trip.getId())}, "stop_sequence DESC", 1, new HashSet<StopTime>()).toArray()[0];
    }

    /**
     * Load schedule times for a Trip
     * @param trip selected Trip
     * @return schedule StopTimes for selected Trip
     */
    public List<StopTime> loadScheduleTimesFor(Trip trip) {
        // In LIKE each "_" matches one character, so '__:__:00' keeps arrival times such as
        // 07:15:00 and skips 07:15:30; the results follow stop_sequence order.
        return (List<StopTime>) this.makeMany("arrival_time LIKE '__:__:00' AND trip_id = ?", new String[]{trip.getId().toString()}, "stop_sequence ASC", new ArrayList<StopTime>());
    }
}
