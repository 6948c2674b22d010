/*
 * Builds StopGroup objects from stop_groups rows, with one builder per database reference, and
 * reuses cached groups by stop_group_id. loadFor(Stop) finds a stop's groups through the
 * stop_group_stops link table, the reverse of StopBuilder.loadFor(StopGroup).
 */
package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashSet;
import java.util.Set;

import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopGroup;

public class StopGroupBuilder extends EntityBuilder<Integer, StopGroup> {
    private static final String TABLE_NAME = "stop_groups";
    private static final String ID_FIELD = "stop_group_id";

    private static StopGroupBuilder instance = null;

    protected StopGroupBuilder(SQLiteDatabase database){
        super(database);
    }

    public static StopGroupBuilder getInstance(SQLiteDatabase database){
        // A reference comparison: a different database object replaces the shared builder.
        if (instance == null || instance.database != database) {
            instance = new StopGroupBuilder(database);
        }
        return instance;
    }

    @Override
    public StopGroup createFromCursor(Cursor cursor){
        final int STOP_GROUP_ID = cursor.getColumnIndexOrThrow("stop_group_id");
        final int NAME = cursor.getColumnIndexOrThrow("name");

        // A cached id skips building, so the name column is read only the first time a group is
        // seen.
        Integer id = cursor.getInt(STOP_GROUP_ID);
        if (!this.inCache(id)) {
            StopGroup stopGroup = new StopGroup(cursor.getInt(STOP_GROUP_ID), cursor.getString(NAME));
            addToCache(stopGroup);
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

    /**
     * Load StopGroups associated with Stop
     *
     * @param stop selected Stop
     *
     * @return Set of StopGroups
     */
    public Set<StopGroup> loadFor(Stop stop){
        // Each link row for the stop returns one group row; the groups are collected into a
        // HashSet, so their order is not kept.
        String query = "SELECT stop_groups.* FROM stop_groups, stop_group_stops " +
                "WHERE stop_group_stops.stop_group_id = stop_groups.stop_group_id " +
                "AND stop_group_stops.stop_id = ?";
        Cursor cursor = database.rawQuery(query, new String[]{Integer.toString(stop.getId())});
        Set<StopGroup> groups = (Set<StopGroup>)makeCollectionFromCursor(cursor, new HashSet<StopGroup>());

        cursor.close();
        return groups;
    }
}
