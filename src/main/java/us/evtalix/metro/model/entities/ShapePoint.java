/*
 * Holds one point of a shape's path and does the flat geometry Shape uses to walk it. Latitude and
 * longitude are treated as plain x/y numbers, so distances and angles are in degree units, not
 * metres. The owning shape and the following point are loaded lazily and cached on the instance.
 */
package us.evtalix.metro.model.entities;

import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import us.evtalix.metro.model.entities.builders.ShapeBuilder;

/**
 * Points stored within course shapes. The distance to the previous shape point is cached.
 */
public class ShapePoint implements Entity<Integer> {
    private int id = 0;
    private int shapeId = 0;
    private double longitude = 0;
    private double latitude = 0;
    private int sequence = 0;
    /**
     * Holds the first distance computed by getDistanceTo; null means none has been computed yet.
     */
    public Double distanceToPreviousShapePoint = null;
    private Shape shape = null;
    private ShapePoint nextShapePoint = null;

    public ShapePoint(int id, int shapeId, double longitude, double latitude, int sequence) {
        setId(id);
        setShapeId(shapeId);
        setLongitude(longitude);
        setLatitude(latitude);
        setSequence(sequence);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public int getShapeId() {
        return shapeId;
    }

    public void setShapeId(int shapeId) {
        this.shapeId = shapeId;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public Shape getShape() {
        if (shape == null) {
            shape = ShapeBuilder.getInstance().load(getShapeId());
        }

        return shape;
    }

    public ShapePoint getNextShapePoint(SQLiteDatabase database) {
        if (nextShapePoint == null) {
            // indexOf relies on equals, which this class does not override, so this must be the
            // same instance held in the shape's list. For the last point nothing is cached and
            // null is returned, so the lookup repeats on every call.
            int thisIndex = getShape().getShapePoints(database).indexOf(this);
            if (thisIndex < getShape().getShapePoints(database).size() - 1) {
                nextShapePoint = getShape().getShapePoints(database).get(thisIndex + 1);
            }
        }

        return nextShapePoint;
    }

    public double getDistanceTo(ShapePoint shapePoint) {
        // Computed once from the first argument, then returned for every later call whatever point
        // is passed. Example: from (0, 0) to latitude 3, longitude 4 gives 5.
        if (distanceToPreviousShapePoint == null) {
            distanceToPreviousShapePoint =
                    Math.sqrt(Math.pow(shapePoint.getLatitude() - getLatitude(), 2.0) +
                            Math.pow(shapePoint.getLongitude() - getLongitude(), 2.0));
        }

        return distanceToPreviousShapePoint;
    }

    public LatLng getCoordinateDistanceTo(ShapePoint shapePoint) {
        return new LatLng(shapePoint.getLatitude() - getLatitude(), shapePoint.getLongitude() - getLongitude());
    }

    public double getAngleTo(ShapePoint shapePoint) {
        // The longitude difference is the first atan2 argument, so 0 degrees points to growing
        // latitude and 90 to growing longitude; a move of -1 in longitude alone gives -90, which
        // becomes 270 below.
        double theta = Math.atan2(shapePoint.getLongitude() - getLongitude(), shapePoint.getLatitude() - getLatitude());
        double angle = Math.toDegrees(theta);
        if (angle < 0) {
            angle += 360;
        }

        return angle;
    }
}
