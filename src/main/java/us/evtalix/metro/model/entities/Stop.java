/*
 * Represents a stop that is listed, sorted and searched by name, and marked as a favourite. Stop
 * times, stop groups and the favourite flag are each loaded through their builder on first request
 * and then cached on the instance. Later database changes are not seen unless the flag is set with
 * setFavourite. saveFavourite writes the flag to the favourite_stops table. compareTo and toString
 * open and close their own readable database because they have no database parameter.
 */
package us.evtalix.metro.model.entities;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.Set;

import us.evtalix.metro.R;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.builders.StopBuilder;
import us.evtalix.metro.model.entities.builders.StopGroupBuilder;
import us.evtalix.metro.model.entities.builders.StopTimeBuilder;

/**
 * Stops are defined with an identifier, a platform code and a long name.
 * Each stop can have many stop times and stop groups. A stop may be marked as a favourite and then displayed
 *   appropriately.
 * This implements all interfaces.
 */
public class Stop implements Entity<Integer>, Searchable, Favouritable {
    private int id = 0;
    private String code = "00000"; // Platform identifier
    private String name = "";
    private double latitude = 0;
    private double longitude = 0;
    private String url = "";
    /**
     * A null value means the flag has not been looked up or set yet; isFavourite fills it from the
     * builder.
     */
    private Boolean favourite = null;
    private List<StopTime> stopTimes = null;
    private Set<StopGroup> stopGroups = null;

    public Stop() {

    }

    public Stop(int id, String code, String name, double latitude, double longitude, String url) {
        setId(id);
        setCode(code);
        setName(name);
        setLatitude(latitude);
        setLongitude(longitude);
        setUrl(url);
    }

    /**
     * The comparisons are strict, so a stop lying exactly on an edge counts as outside. Example:
     * north 10, south 0 and latitude 10 gives false.
     */
    public boolean isWithinBounds(double north, double south, double west, double east) {
        return latitude < north && latitude > south && longitude > west && longitude < east;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Only the first call queries; later calls return the cached value even if the table has
     * changed since.
     */
    public boolean isFavourite(SQLiteDatabase database) {
        if (favourite == null) {
            favourite = StopBuilder.getInstance(database).checkIfStopIsFavourite(this);
        }

        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public List<StopTime> getStopTimes(SQLiteDatabase database) {
        if (stopTimes == null) {
            stopTimes = StopTimeBuilder.getInstance(database).loadFor(this);
        }

        return stopTimes;
    }

    public Set<StopGroup> getStopGroups(SQLiteDatabase database) {
        if (stopGroups == null) {
            stopGroups = StopGroupBuilder.getInstance(database).loadFor(this);
        }

        return stopGroups;
    }

    /**
     * The flag is unboxed here, so isFavourite or setFavourite must have been called first.
     */
    public void saveFavourite(SQLiteDatabase database) {
        if (favourite) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("stop_id", getId());
            // replace inserts the row or overwrites an existing one for this stop, so saving a
            // favourite twice leaves a single row.
            database.replace("favourite_stops", null, contentValues);
        } else {
            database.delete("favourite_stops", "stop_id = ?", new String[] {getId().toString()});
        }

        // Lets the builder reload its favourite list after the table has changed.
        StopBuilder.getInstance(database).refreshFavourites();
    }

    /*
     * Searchable implementation
     */
    @Override
    public String getPrimaryText() {
        return getName();
    }

    /*
     * Favouritable implementation
     */
    @Override
    public Drawable getIcon(int size, Context context, SQLiteDatabase database) {
        return null;
    }

    @Override
    public String getShortIdentifier(SQLiteDatabase database) {
        return "";
    }

    @Override
    public int getTextColour(Context context, SQLiteDatabase database) {
        return Color.WHITE;
    }

    @Override
    public String getLongName(SQLiteDatabase database) {
        return this.getName();
    }

    @Override
    public String getFurtherInformation(Context context) {
        return context.getString(R.string.platform) + " " + getCode();
    }

    /**
     * Joins the group names with ", " and no trailing comma; a stop with no groups gives an empty
     * string. The order is the set's iteration order.
     */
    public String stopGroups(SQLiteDatabase database) {
        String nextComma = "";
        // The separator starts empty and is set after the first name, so only names after the
        // first are preceded by ", ".
        StringBuilder join = new StringBuilder();
        for (StopGroup stopGroup : getStopGroups(database)) {
            join.append(nextComma).append(stopGroup.getName());
            nextComma = ", ";
        }

        return join.toString();
    }

    @Override
    public String getSecondaryText(SQLiteDatabase database) {
        return stopGroups(database);
    }

    @Override
    public int compareTo(@NonNull Searchable another) {
        // Comparable supplies no database, so one is opened on every comparison, including each
        // step of a sort, and closed before it returns.
        SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();
        int result;

        // Stops are ordered by name first; the group names only break ties between stops with the
        // same name.
        result = this.getPrimaryText().compareTo(another.getPrimaryText());
        if (result == 0) {
            result = this.getSecondaryText(database).compareTo(another.getSecondaryText(database));
        }
        database.close();
        return result;
    }

    @Override
    public String toString() {
        // Opens and closes its own database because toString takes no parameters.
        SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();
        String text = getName() + " " + getCode() + " " + stopGroups(database);
        database.close();
        return text;
    }
}
