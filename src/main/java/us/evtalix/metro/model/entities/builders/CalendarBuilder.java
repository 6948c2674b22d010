/*
 * Loads service calendars from the calendars table, caching each one by calendar_id, and groups a
 * route's calendars with the trip directions that run on them. As with the other builders, one
 * instance is kept per database handle. loadFor depends on createFromCursor returning the cached
 * object, so rows for the same calendar can be matched by identity.
 */
package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.model.entities.Calendar;
import us.evtalix.metro.model.entities.Route;
import us.evtalix.metro.model.entities.Trip;

public class CalendarBuilder extends EntityBuilder<Integer, Calendar> {
    private static final String TABLE_NAME = "calendars";
    private static final String ID_FIELD = "calendar_id";

    private static CalendarBuilder instance = null;

    protected CalendarBuilder(SQLiteDatabase database) {
        super(database);
    }

    /**
     * The single instance is reused only while the same database object is passed; any other
     * handle creates a new builder with an empty cache.
     */
    public static CalendarBuilder getInstance(SQLiteDatabase database) {
        if (instance == null || instance.database != database) {
            instance = new CalendarBuilder(database);
        }
        return instance;
    }

    @Override
    public Calendar createFromCursor(Cursor cursor) {
        final int CALENDAR_ID = cursor.getColumnIndexOrThrow("calendar_id");
        final int SERVICE_ID = cursor.getColumnIndexOrThrow("service_id");
        final int MONDAY = cursor.getColumnIndexOrThrow("monday");
        final int TUESDAY = cursor.getColumnIndexOrThrow("tuesday");
        final int WEDNESDAY = cursor.getColumnIndexOrThrow("wednesday");
        final int THURSDAY = cursor.getColumnIndexOrThrow("thursday");
        final int FRIDAY = cursor.getColumnIndexOrThrow("friday");
        final int SATURDAY = cursor.getColumnIndexOrThrow("saturday");
        final int SUNDAY = cursor.getColumnIndexOrThrow("sunday");
        final int START_DATE = cursor.getColumnIndexOrThrow("start_date");
        final int END_DATE = cursor.getColumnIndexOrThrow("end_date");
        int id = cursor.getInt(CALENDAR_ID);
        // Only the first row for an id builds a Calendar; later rows with that id return the
        // cached one, even if their other columns differ.
        if (!this.inCache(id)) {
            this.addToCache(new Calendar(
                    cursor.getInt(CALENDAR_ID),
                    cursor.getInt(SERVICE_ID),
                    cursor.getInt(MONDAY),
                    cursor.getInt(TUESDAY),
                    cursor.getInt(WEDNESDAY),
                    cursor.getInt(THURSDAY),
                    cursor.getInt(FRIDAY),
                    cursor.getInt(SATURDAY),
                    cursor.getInt(SUNDAY),
                    cursor.getString(START_DATE),
                    cursor.getString(END_DATE)
            ));
        }
        return this.getFromCache(id);
    }

    @Override
    public String getTableName() {
        return CalendarBuilder.TABLE_NAME;
    }

    @Override
    public String getIdField() {
        return CalendarBuilder.ID_FIELD;
    }

    /**
     * Joins trips to calendars by service_id for the route and returns one pair per calendar, in
     * service_id order, holding each distinct direction and perceived direction seen. For rows
     * (calendar 5, direction 0), (calendar 5, direction 1), (calendar 7, direction 0) it yields
     * [(5, [TO, FRO]), (7, [TO])]. When the route has no trips, the list comes back empty.
     */
    public List<Pair<Calendar, List<Pair<Trip.Direction, String>>>> loadFor(Route route, SQLiteDatabase dbReader) {
        Cursor cursor = dbReader.rawQuery(
                "SELECT DISTINCT calendars.*, trips.direction, trips.perceived_direction FROM trips, calendars WHERE trips.service_id = calendars.service_id AND trips.route_id = ? ORDER BY calendars.service_id ASC, trips.direction ASC",
                new String[]{route.getId()}
        );
        List<Pair<Calendar, List<Pair<Trip.Direction, String>>>> calendars = new ArrayList<>();
        if (cursor.getCount() > 0) {
            int directionColumn;
            int perceivedDirectionColumn;
            cursor.moveToFirst();
            // These two columns come from trips, apart from the calendar columns that
            // createFromCursor reads.
            directionColumn = cursor.getColumnIndex("direction");
            perceivedDirectionColumn = cursor.getColumnIndex("perceived_direction");
            do {
                Calendar calendar = this.createFromCursor(cursor);
                // A direction code other than 0 or 1 is stored as null.
                Trip.Direction direction = Trip.Direction.getDirectionWithCode(cursor.getInt(directionColumn));
                String perceivedDirection = cursor.getString(perceivedDirectionColumn);
                Integer parentIndex = null;
                for (int i = 0; i < calendars.size(); i++) {
                    // Reference comparison works because createFromCursor hands back the same
                    // cached Calendar for a repeated calendar_id.
                    if (calendars.get(i).first == calendar) {
                        parentIndex = i;
                    }
                }
                if (parentIndex != null) {
                    calendars.get(parentIndex).second.add(new Pair<>(direction, perceivedDirection));
                } else {
                    ArrayList<Pair<Trip.Direction, String>> directionList = new ArrayList<>();
                    directionList.add(new Pair<>(direction, perceivedDirection));
                    calendars.add(new Pair<>(calendar, directionList));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return calendars;
    }
}
