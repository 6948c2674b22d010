/*
 * Represents one scheduled call of a trip at a stop, in its place in that trip's sequence. The
 * times are kept as Date values. The string constructor parses them as time of day only. The trip
 * and the stop are loaded through their builders on first request and cached, while the raw ids
 * stay available without a database.
 */
package us.evtalix.metro.model.entities;

import android.database.sqlite.SQLiteDatabase;

import java.sql.Time;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import us.evtalix.metro.model.entities.builders.StopBuilder;
import us.evtalix.metro.model.entities.builders.TripBuilder;

/**
 * StopTimes hold the scheduled arrival and departure time of a trip at a stop.
 */
public class StopTime implements Entity<Integer> {
    private int id = 0;
    private int tripId = 0;
    private Date arrivalTime = null;
    private Date departureTime = null;
    private int stopId = 0;
    private int stopSequence = 0;
    private String stopHeadsign = "";
    private Trip trip = null;
    private Stop stop = null;

    /*
     * Constructors
     */
    public StopTime(int id, int tripId, Date arrivalTime, Date departureTime, int stopId,
                    int stopSequence, String stopHeadsign) {
        // Assign setters
        this.setId(id);
        this.setTripId(tripId);
        this.setArrivalTime(arrivalTime);
        this.setDepartureTime(departureTime);
        this.setStopId(stopId);
        this.setStopSequence(stopSequence);
        this.setStopHeadsign(stopHeadsign);
    }

    public StopTime(int id, int tripId, String arrivalTime, String departureTime, int stopId,
                    int stopSequence, String stopHeadsign) {
        // Delegating sets both times to the epoch before they are replaced by the parsed values
        // below.
        this(id, tripId, new Time(0), new Time(0), stopId, stopSequence, stopHeadsign);

        try {
            // Pattern letters are case sensitive: HH is the 24-hour clock. The parser is lenient
            // by default, so "25:10:00" rolls over to 01:10 on the following day instead of
            // failing. Only the time of day is read, so the date part falls on the default date of
            // the formatter's time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            this.setArrivalTime(dateFormat.parse(arrivalTime));
            this.setDepartureTime(dateFormat.parse(departureTime));
        } catch (ParseException e) {
            // A value with no leading time, such as an empty string, ends up here. It is rethrown
            // as an unchecked Error, so callers are not made to catch it.
            throw new Error("Could not parse time");
        }
    }

    /*
     * Getters and setters
     */
    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public int getTripId() {
        return tripId;
    }

    public void setTripId(int tripId) {
        this.tripId = tripId;
    }

    public Date getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Date arrival_time) {
        this.arrivalTime = arrival_time;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(Date departure_time) {
        this.departureTime = departure_time;
    }

    public int getStopId() {
        return stopId;
    }

    public void setStopId(int stopId) {
        this.stopId = stopId;
    }

    public int getStopSequence() {
        return stopSequence;
    }

    public void setStopSequence(int stopSequence) {
        this.stopSequence = stopSequence;
    }

    public String getStopHeadsign() {
        return stopHeadsign;
    }

    public void setStopHeadsign(String stopHeadsign) {
        this.stopHeadsign = stopHeadsign;
    }

    /**
     * Loaded through the builder using this stop time, then reused without querying again.
     */
    public Trip getTrip(SQLiteDatabase database) {
        if (trip == null) {
            trip = TripBuilder.getInstance(database).loadFor(this);
        }

        return trip;
    }

    /**
     * Loaded the same way as the trip and cached on first call; the database is only used on that
     * first call.
     */
    public Stop getStop(SQLiteDatabase database) {
        if (stop == null) {
            stop = StopBuilder.getInstance(database).loadFor(this);
        }

        return stop;
    }
}
