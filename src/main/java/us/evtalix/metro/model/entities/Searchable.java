package us.evtalix.metro.model.entities;

import android.database.sqlite.SQLiteDatabase;

/**
 * Similar to Favouritable, a Searchable entity is an entity which must be displayed in a very specific way.
 * It allows the entity to be displayed generically, but also to be sorted, and to be searched.
 * Two levels of text can be displayed, descending from a primary to a secondary.
 */
public interface Searchable extends Comparable<Searchable> {
    /**
     * Sorting compares this text first.
     */
    String getPrimaryText();

    /**
     * Takes a database because the text may come from related records loaded on demand.
     */
    String getSecondaryText(SQLiteDatabase database);
}
