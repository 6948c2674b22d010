package us.evtalix.metro.model.entities;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import us.evtalix.metro.model.entities.builders.ShapePointBuilder;

/**
 * Shapes of data exist to store the coordinates of pathways, and the corresponding length of these pathways.
 */
public class Shape implements Entity<Integer> {
    private int id = 0;
    /**
     * Null until getCoordinatesAtProgression first sums the segment lengths, then reused on later
     * calls.
     */
    private Double length = null;
    private List<ShapePoint> shapePoints = null;

    public Shape(int id) {
        setId(id);
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Loaded once and cached; the list order is taken as the order along the path.
     */
    public List<ShapePoint> getShapePoints(SQLiteDatabase database) {
        if (shapePoints == null) {
            shapePoints = ShapePointBuilder.getInstance(database).loadFor(this);
        }

        return shapePoints;
    }

    /**
     * Returns the coordinates and heading at the given fraction of the shape's length.
     * @param progress fraction of the total length, from 0 to 1
     * @param database database to load the shape points from
     * @return the coordinates and the angle in degrees at that point
     */
    public Pair<LatLng, Double> getCoordinatesAtProgression(float progress, SQLiteDatabase database) {
        // Length is in coordinate degrees, matching ShapePoint.getDistanceTo, not in metres.
        double length = 0;
        if (this.length == null) {
            ShapePoint previousShapePoint = null;
            for (ShapePoint shapePoint : getShapePoints(database)) {
                if (previousShapePoint != null) {
                    length += shapePoint.getDistanceTo(previousShapePoint);
                }
                previousShapePoint = shapePoint;
            }

            this.length = length;
        } else {
            length = this.length;
        }

        // For example, progress 0.5 on a shape of length 0.02 gives 0.01 to walk along the
        // segments.
        double progression = length * progress;

        // The result defaults to the last point and the heading of the final segment. This applies
        // when the walk ends without a break, and needs at least two shape points.
        ShapePoint lastPoint = getShapePoints(database).get(getShapePoints(database).size() - 1);
        ShapePoint beforeLastPoint = getShapePoints(database).get(getShapePoints(database).size() - 2);
        LatLng partialCoordinates = new LatLng(lastPoint.getLatitude(), lastPoint.getLongitude());
        double angle = beforeLastPoint.getAngleTo(lastPoint);

        ShapePoint previousShapePoint = null;
        for (ShapePoint shapePoint : getShapePoints(database)) {
            double distance = 0;

            if (previousShapePoint != null) {
                distance = shapePoint.getDistanceTo(previousShapePoint);
            }

            // The target lies inside this segment. The first point has distance 0, so it never
            // takes this branch.
            if (progression - distance < 0 && previousShapePoint != null) {
                // Step back from the end of the segment by the part of it not yet reached
                double difference = distance - progression;
                // For example, a segment of 0.004 with 0.001 left gives difference 0.003 and
                // percentage 0.75. The point is 75% back from the segment end, or 25% along it.
                double percentage = difference / distance;
                LatLng totalCoordinates = previousShapePoint.getCoordinateDistanceTo(shapePoint);
                double newLatitude = shapePoint.getLatitude() - (totalCoordinates.latitude * percentage);
                double newLongitude = shapePoint.getLongitude() - (totalCoordinates.longitude * percentage);
                partialCoordinates = new LatLng(newLatitude, newLongitude);
                angle = previousShapePoint.getAngleTo(shapePoint);
                break;
            } else {
                // Exact equality means the target falls precisely on this point. At progress 0
                // that is the first point.
                if (progression - distance != 0) {
                    progression = progression - distance;
                } else {
                    partialCoordinates = new LatLng(shapePoint.getLatitude(), shapePoint.getLongitude());
                    if (previousShapePoint == null) {
                        // The first point has no predecessor, so its heading points towards the
                        // next point.
                        angle = shapePoint.getAngleTo(shapePoint.getNextShapePoint(database));
                    } else {
                        angle = previousShapePoint.getAngleTo(shapePoint);
                    }
                    break;
                }

                previousShapePoint = shapePoint;
            }
        }
        return new Pair<>(partialCoordinates, angle);
    }
}
