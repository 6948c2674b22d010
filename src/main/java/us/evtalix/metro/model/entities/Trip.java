/*
 * Represents one transit trip, holding its stored columns and loading its route, service, shape,
 * stop times and favourite status on first request. Those loaded values stay on the instance until
 * forgetRelated clears them. Most loaders take the caller's SQLiteDatabase, which also decides
 * which builder instance is used, while service and shape come from builders that take no database
 * handle. Display helpers delegate to the route, stop lookups go to StopTimeBuilder and
 * StopBuilder, and saveFavourite writes the favourite_trips table. Trips are ordered by arrival
 * time at the first shared stop where their times differ.
 */
package us.evtalix.metro.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.TypedValue;

import java.util.List;
import java.util.Set;

import us.evtalix.metro.controllers.helpers.LargeInnerCircleDrawable;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.builders.RouteBuilder;
import us.evtalix.metro.model.entities.builders.ServiceBuilder;
import us.evtalix.metro.model.entities.builders.ShapeBuilder;
import us.evtalix.metro.model.entities.builders.StopBuilder;
import us.evtalix.metro.model.entities.builders.StopTimeBuilder;
import us.evtalix.metro.model.entities.builders.TripBuilder;

/**
 * Entity -> Trip.
 *
 */
public class Trip implements Entity<Integer>, Favouritable, Comparable<Trip> {
    private int id = 0;
    private String routeId = "";
    private int serviceId = 0;
    private String headsign = "";
    private Direction direction = null;
    private int shapeId = 0;
    private String perceivedDirection = "";
    /**
     * Corners of the trip's geographic bounding box; they are only stored and returned here.
     */
    private double minLatitude = 0;
    private double maxLatitude = 0;
    private double minLongitude = 0;
    private double maxLongitude = 0;

    /**
     * Null until isFavourite queries the database or setFavourite sets it; after that the stored
     * answer is reused.
     */
    private Boolean favourite = null;

    /**
     * Related objects loaded on first access and kept until forgetRelated; null means not yet
     * loaded.
     */
    private Route route = null;
    private Service service = null;
    private Shape shape = null;
    private List<StopTime> stopTimes = null;

    public Trip(int id,
                String routeId,
                int serviceId,
                String headsign,
                Direction direction,
                int shapeId,
                String perceivedDirection,
                double minLatitude,
                double maxLatitude,
                double minLongitude,
                double maxLongitude) {
        setId(id);
        setRouteId(routeId);
        setServiceId(serviceId);
        setHeadsign(headsign);
        setDirection(direction);
        setShapeId(shapeId);
        setPerceivedDirection(perceivedDirection);
        setMinLatitude(minLatitude);
        setMaxLatitude(maxLatitude);
        setMinLongitude(minLongitude);
        setMaxLongitude(maxLongitude);
    }

    /**
     * Takes the direction as its stored code: 0 gives TO, 1 gives FRO, and any other code leaves
     * direction null.
     */
    public Trip(int id,
                String routeId,
                int serviceId,
                String headsign,
                int direction,
                int shapeId,
                String perceivedDirection,
                double minLatitude,
                double maxLatitude,
                double minLongitude,
                double maxLongitude) {
        this(
                id,
                routeId,
                serviceId,
                headsign,
                Direction.getDirectionWithCode(direction),
                shapeId,
                perceivedDirection,
                minLatitude,
                maxLatitude,
                minLongitude,
                maxLongitude
        );
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getRouteId() {
        return this.routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public int getServiceId() {
        return this.serviceId;
    }

    public void setServiceId(int serviceId) {
        this.serviceId = serviceId;
    }

    public String getHeadsign() {
        return this.headsign;
    }

    public void setHeadsign(String headSign) {
        this.headsign = headSign;
    }

    public Direction getDirection() {
        return this.direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public int getShapeId() {
        return this.shapeId;
    }

    public void setShapeId(int shapeId) {
        this.shapeId = shapeId;
    }

    public String getPerceivedDirection() {
        return this.perceivedDirection;
    }

    public void setPerceivedDirection(String perceivedDirection) {
        this.perceivedDirection = perceivedDirection;
    }

    public double getMinLatitude() {
        return this.minLatitude;
    }

    public void setMinLatitude(double minLatitude) {
        this.minLatitude = minLatitude;
    }

    public double getMaxLatitude() {
        return this.maxLatitude;
    }

    public void setMaxLatitude(double maxLatitude) {
        this.maxLatitude = maxLatitude;
    }

    public double getMinLongitude() {
        return this.minLongitude;
    }

    public void setMinLongitude(double minLongitude) {
        this.minLongitude = minLongitude;
    }

    public double getMaxLongitude() {
        return this.maxLongitude;
    }

    public void setMaxLongitude(double maxLongitude) {
        this.maxLongitude = maxLongitude;
    }

    /**
     * TripBuilder is queried only on the first call; later calls return the stored flag even if
     * the table changes, unless setFavourite replaces it.
     */
    public boolean isFavourite(SQLiteDatabase dbReader) {
        if (this.favourite == null) {
            this.favourite = TripBuilder.getInstance(dbReader).checkIfTripIsFavourite(this);
        }
        return this.favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    /**
     * The route is looked up by routeId through RouteBuilder, which also caches by id, so trips on
     * one route get the same Route object while that builder instance lives.
     */
    public Route getRoute(SQLiteDatabase dbReader) {

        if (this.route == null) {
            this.route = RouteBuilder.getInstance(dbReader).loadFor(this);
        }
        return this.route;
    }

    /**
     * ServiceBuilder and ShapeBuilder are called without a database handle, so these two loaders
     * need none.
     */
    public Service getService() {
        if (this.service == null) {
            this.service = ServiceBuilder.getInstance().load(this.getServiceId());
        }
        return this.service;
    }

    public Shape getShape() {
        if (this.shape == null) {
            this.shape = ShapeBuilder.getInstance().load(this.getShapeId());
        }
        return this.shape;
    }

    public List<StopTime> getStopTimes(SQLiteDatabase dbReader) {
        if (this.stopTimes == null) {
            this.stopTimes = StopTimeBuilder.getInstance(dbReader).loadFor(this);
        }
        return this.stopTimes;
    }

    public Drawable getIcon(int size, Context context, SQLiteDatabase dbReader) {
        // The icon size is 40dp converted to pixels for this screen, e.g. 80px at density 2.0,
        // truncated to int.
        float iconSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                40,
                context.getResources().getDisplayMetrics()
        );
        // The drawable is filled with the route's colour; the route comes through getRoute, so the
        // first call may hit the database.
        return new LargeInnerCircleDrawable(this.getRoute(dbReader).getColour(context), (int) iconSize);
    }

    /**
     * These delegate to the route, so a trip shows its route's text colour, short name and long
     * name.
     */
    public int getTextColour(Context context, SQLiteDatabase dbReader) {
        return this.getRoute(dbReader).getTextColour(context);
    }

    public String getShortIdentifier(SQLiteDatabase dbReader) {
        return this.getRoute(dbReader).getShortName();
    }

    public String getLongName(SQLiteDatabase dbReader) {
        return this.getRoute(dbReader).getLongName();
    }

    /**
     * The headsign serves as the further-information line.
     */
    public String getFurtherInformation(Context context) {
        return this.getHeadsign();
    }

    /**
     * Scans every stop of the trip and keeps the one with the smallest straight-line distance in
     * raw degrees, sqrt(dLat² + dLon²); for a point at (0, 0), a stop at (0.3, 0.4) scores 0.5.
     * Returns null when the trip has no stop times, and ties keep the earlier stop because the
     * comparison is strict.
     */
    public Stop getClosestStopTo(double latitude, double longitude, SQLiteDatabase dbReader) {
        Stop closestStop = null;
        // Boxed so that null can mark that no stop has been seen yet.
        Double closestStopDistance = null;
        for (StopTime stopTime : this.getStopTimes(dbReader)) {
            Stop stop = stopTime.getStop(dbReader);
            double stopDistance = Math.sqrt(Math.pow(stop.getLatitude() - latitude, 2) + Math.pow(stop.getLongitude() - longitude, 2));
            if (closestStopDistance == null || stopDistance < closestStopDistance) {
                closestStopDistance = stopDistance;
                closestStop = stop;
            }
        }
        return closestStop;
    }

    /**
     * These go to StopTimeBuilder on every call and, unlike getStopTimes, nothing is kept on the
     * trip.
     */
    public StopTime getStopTimeFrom(Stop stop, SQLiteDatabase dbReader) {
        return StopTimeBuilder.getInstance(dbReader).loadFor(this, stop);
    }

    public StopTime getFirstStopTime(SQLiteDatabase dbReader) {
        return StopTimeBuilder.getInstance(dbReader).loadFirstFor(this);
    }

    public StopTime getLastStopTime(SQLiteDatabase dbReader) {
        return StopTimeBuilder.getInstance(dbReader).loadLastFor(this);
    }

    public List<StopTime> getScheduleStopTimes(SQLiteDatabase dbReader) {
        return StopTimeBuilder.getInstance(dbReader).loadScheduleTimesFor(this);
    }

    public StopTime getMedianStopTime(SQLiteDatabase dbReader) {
        return StopTimeBuilder.getInstance(dbReader).getMedianStopTimeFor(this);
    }

    /**
     * The favourite flag must be set first, through setFavourite or isFavourite, because it is
     * unboxed here. True inserts or replaces the trip's row in favourite_trips and false deletes
     * it. TripBuilder's favourites are refreshed only after the write, so they see the new state.
     */
    public void saveFavourite() {
        SQLiteDatabase dbWriter = new MetroDatabaseHelper().getWritableDatabase();
        if (this.favourite) {
            ContentValues favouriteValues = new ContentValues();
            favouriteValues.put("trip_id", this.getId());
            dbWriter.replace("favourite_trips", null, favouriteValues);
        } else {
            dbWriter.delete("favourite_trips", "trip_id = ?", new String[]{this.getId().toString()});
        }
        TripBuilder.getInstance(dbWriter).refreshFavourites();
    }

    /**
     * Delegates the area query to StopBuilder; the arguments run top, bottom, left, right.
     */
    public Set<Stop> getStopsWithin(double topLatitude, double bottomLatitude, double leftLongitude, double rightLongitude, SQLiteDatabase dbReader) {
        return StopBuilder
                .getInstance(dbReader)
                .loadTripStopsWithin(this, topLatitude, bottomLatitude, leftLongitude, rightLongitude);
    }

    /**
     * Drops the loaded relations so the next getter reloads them; the favourite flag is left as it
     * is.
     */
    public void forgetRelated() {
        this.route = null;
        this.service = null;
        this.shape = null;
        this.stopTimes = null;
    }

    /**
     * Walks this trip's stops in order. At the first stop the other trip also serves with a
     * different arrival time, it orders by that time: if this trip reaches a shared stop at 08:00
     * and the other at 08:10, the result is -1. Stops the other trip lacks are skipped. If no such
     * stop is found, the same walk runs from the other trip's side, and 0 means no shared stop has
     * differing times. A new MetroDatabaseHelper supplies the readable database on each call.
     */
    @Override
    public int compareTo(@NonNull Trip another) {
        SQLiteDatabase dbReader = new MetroDatabaseHelper().getReadableDatabase();
        for (StopTime stopTime : this.getStopTimes(dbReader)) {
            StopTime anotherStopTime = another.getStopTimeFrom(stopTime.getStop(dbReader), dbReader);
            if (anotherStopTime == null) {
                continue;
            }
            if (stopTime.getArrivalTime().before(anotherStopTime.getArrivalTime())) {
                return -1;
            }
            if (stopTime.getArrivalTime().after(anotherStopTime.getArrivalTime())) {
                return 1;
            }
        }
        // The second pass follows the other trip's stop order, for when the first pass found no
        // shared stop with differing times.
        for (StopTime anotherStopTime : another.getStopTimes(dbReader)) {
            StopTime stopTime = this.getStopTimeFrom(anotherStopTime.getStop(dbReader), dbReader);
            if (stopTime == null) {
                continue;
            }
            if (stopTime.getArrivalTime().before(anotherStopTime.getArrivalTime())) {
                return -1;
            }
            if (stopTime.getArrivalTime().after(anotherStopTime.getArrivalTime())) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Trip direction together with its stored integer code.
     */
    public enum Direction {
        TO(0),
        FRO(1);

        private int code = 0;

        Direction(int code) {
            this.code = code;
        }

        /**
         * Searches the values in turn; an unknown code returns null rather than throwing.
         */
        public static Direction getDirectionWithCode(int code) {
            for (Direction direction : Direction.values()) {
                if (direction.getCode() == code) {
                    return direction;
                }
            }
            return null;
        }

        public int getCode() {
            return this.code;
        }
    }
}
