/*
 * Turns rows of one table, named by the subclass, into entities. The getRows variants build
 * SQLiteDatabase.query calls that select all columns. makeOne and the makeMany variants walk the
 * resulting cursor through createFromCursor and then close it. load checks the inherited id cache
 * before querying by getIdField, and subclasses supply the table, id column and row mapping.
 */
package us.evtalix.metro.model.entities.builders;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collection;

import us.evtalix.metro.model.entities.Entity;

/**
 * Builder that loads entities from a database table.
 *
 * @param <T> ID type.
 * @param <E> Entity type.
 */
public abstract class EntityBuilder<T, E extends Entity<T>> extends CachingBuilder<T, E> {
    /**
     * Every query runs on this handle; the subclasses' getInstance methods compare it to decide
     * whether to reuse their instance.
     */
    protected SQLiteDatabase database = null;

    public EntityBuilder(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Passing null for columns selects all of them; the variants differ only in which of where
     * arguments, ordering and row limit they forward.
     */
    private Cursor getRows(String where) {
        return this.database.query(
                this.getTableName(),
                null,
                where,
                null,
                null,
                null,
                null
        );
    }

    private Cursor getRows(String where, String[] whereArgs) {
        return this.database.query(
                this.getTableName(),
                null,
                where,
                whereArgs,
                null,
                null,
                null
        );
    }

    private Cursor getRows(String where, String[] whereArgs, int limit) {
        return this.database.query(
                this.getTableName(),
                null,
                where,
                whereArgs,
                null,
                null,
                null,
                Integer.toString(limit)
        );
    }

    private Cursor getRows(String where, String orderBy) {
        return this.database.query(
                this.getTableName(),
                null,
                where,
                null,
                null,
                null,
                orderBy
        );
    }

    private Cursor getRows(String where, String[] whereArgs, String orderBy) {
        return this.database.query(
                this.getTableName(),
                null,
                where,
                whereArgs,
                null,
                null,
                orderBy
        );
    }

    private Cursor getRows(String where, String[] whereArgs, String orderBy, int limit) {
        return this.database.query(
                this.getTableName(),
                null,
                where,
                whereArgs,
                null,
                null,
                orderBy,
                Integer.toString(limit)
        );
    }

    /**
     * Limits the query to one row and returns null when nothing matches; any caching happens
     * inside createFromCursor.
     */
    public E makeOne(String where, String[] whereArgs) {
        E item = null;
        Cursor cursor = this.getRows(where, whereArgs, 1);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            item = this.createFromCursor(cursor);
        }
        cursor.close();
        return item;
    }

    /**
     * Appends one entity per row to the given collection and returns that same collection, leaving
     * the cursor open for the caller to close. An empty cursor leaves the collection untouched.
     */
    public Collection<E> makeCollectionFromCursor(Cursor cursor, Collection<E> list) {
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                list.add(this.createFromCursor(cursor));
            } while (cursor.moveToNext());
        }
        return list;
    }

    public Collection<E> makeMany(String where, Collection<E> list) {
        Cursor cursor = this.getRows(where);
        Collection<E> result = this.makeCollectionFromCursor(cursor, list);
        cursor.close();
        return result;
    }

    public Collection<E> makeMany(String where, String[] whereArgs, Collection<E> list) {
        Cursor cursor = this.getRows(where, whereArgs);
        Collection<E> result = this.makeCollectionFromCursor(cursor, list);
        cursor.close();
        return result;
    }

    public Collection<E> makeMany(String where, String orderBy, Collection<E> list) {
        Cursor cursor = this.getRows(where, orderBy);
        Collection<E> result = this.makeCollectionFromCursor(cursor, list);
        cursor.close();
        return result;
    }

    public Collection<E> makeMany(String where, String[] whereArgs, String orderBy, Collection<E> list) {
        Cursor cursor = this.getRows(where, whereArgs, orderBy);
        Collection<E> result = this.makeCollectionFromCursor(cursor, list);
        cursor.close();
        return result;
    }

    public Collection<E> makeMany(String where, String[] whereArgs, String orderBy, int limit, Collection<E> list) {
        Cursor cursor = this.getRows(where, whereArgs, orderBy, limit);
        Collection<E> result = this.makeCollectionFromCursor(cursor, list);
        cursor.close();
        return result;
    }

    /**
     * Maps the cursor's current row to an entity; the caller positions the row.
     */
    protected abstract E createFromCursor(Cursor cursor);

    public abstract String getTableName();

    /**
     * A cache hit skips the database. On a miss the row is fetched with 'idField=?' bound to
     * id.toString(). A missing id gives null and nothing is cached for it, so each later call
     * queries again.
     */
    public E load(T id) {
        E result;
        if (!this.inCache(id)) {
            result = this.makeOne(
                    getIdField() + "=?",
                    new String[]{id.toString()}
            );
        } else {
            result = this.getFromCache(id);
        }
        return result;
    }

    public abstract String getIdField();

    /**
     * '1 = 1' is a where clause that matches every row.
     */
    public Collection<E> loadAll(Collection<E> list) {
        return this.makeMany("1 = 1", list);
    }
}
