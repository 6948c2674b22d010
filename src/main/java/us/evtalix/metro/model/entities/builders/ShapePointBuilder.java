/*
 * Maps rows of the shape_points table to ShapePoint objects through the shared EntityBuilder
 * calls, keeping one builder per database reference. createFromCursor reads the cursor's current
 * row and checks the cache by shape_point_id before building anything. loadFor selects one shape's
 * points and sorts them by their sequence column.
 */
package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.model.entities.Shape;
import us.evtalix.metro.model.entities.ShapePoint;

public class ShapePointBuilder extends EntityBuilder<Integer, ShapePoint> {
    private static final String TABLE_NAME = "shape_points";
    private static final String ID_FIELD = "shape_point_id";

    /**
     * Shared by every caller; getInstance replaces it whenever a different database object is
     * passed in.
     */
    private static ShapePointBuilder instance = null;

    protected ShapePointBuilder(SQLiteDatabase database){
        super(database);
    }

    public static ShapePointBuilder getInstance(SQLiteDatabase database){
        // The database test compares object references, so a different SQLiteDatabase object gets
        // a new builder even if it opens the same file.
        if (instance == null || instance.database != database) {
            instance = new ShapePointBuilder(database);
        }
        return instance;
    }

    @Override
    public ShapePoint createFromCursor(Cursor cursor) {
        final int SHAPE_POINT_ID = cursor.getColumnIndexOrThrow("shape_point_id");
        final int SHAPE_ID = cursor.getColumnIndexOrThrow("shape_id");
        final int LONGITUDE = cursor.getColumnIndexOrThrow("longitude");
        final int LATITUDE = cursor.getColumnIndexOrThrow("latitude");
        final int SEQUENCE = cursor.getColumnIndexOrThrow("sequence");

        // If this id is already in the cache, no new object is built and the other columns of this
        // row are ignored; the cached ShapePoint is returned instead.
        Integer id = cursor.getInt(SHAPE_POINT_ID);
        if (!inCache(id)) {
            ShapePoint shape_point = new ShapePoint(cursor.getInt(SHAPE_POINT_ID),
                    cursor.getInt(SHAPE_ID),
                    cursor.getDouble(LONGITUDE),
                    cursor.getDouble(LATITUDE),
                    cursor.getInt(SEQUENCE));
            addToCache(shape_point);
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
     * Load all ShapePoints for Shape
     *
     * @param shape selected Shape
     * @return ArrayList of ShapePoint
     */
    public List<ShapePoint> loadFor(Shape shape){
        // The shape id is bound as a text parameter, and the points come back in ascending
        // sequence order.
        return (List<ShapePoint>) this.makeMany("shape_id=?", new String[]{Integer.toString(shape.getId())}, "sequence", new ArrayList<ShapePoint>());
    }
}
