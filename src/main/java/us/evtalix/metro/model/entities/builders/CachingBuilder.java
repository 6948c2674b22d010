/*
 * Base for the per-entity caches: each builder keeps a map from entity id to the loaded object, so
 * repeated loads of one id return the same instance until the cache is flushed.
 */
package us.evtalix.metro.model.entities.builders;

import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import us.evtalix.metro.model.entities.Entity;

/**
 * Builder for entities that are cached as they are loaded.
 *
 */
public abstract class CachingBuilder<T, E extends Entity<T>> {
    private Map<T, E> cache = new HashMap<>();

    /**
     * Clears every builder's cache; the builders that take a database are fetched for dbReader, so
     * a different handle replaces their instance first.
     */
    public static void flushCaches(SQLiteDatabase dbReader) {
        CalendarBuilder.getInstance(dbReader).flushCache();
        RouteBuilder.getInstance(dbReader).flushCache();
        ServiceBuilder.getInstance().flushCache();
        ShapeBuilder.getInstance().flushCache();
        ShapePointBuilder.getInstance(dbReader).flushCache();
        StopBuilder.getInstance(dbReader).flushCache();
        StopGroupBuilder.getInstance(dbReader).flushCache();
        StopTimeBuilder.getInstance(dbReader).flushCache();
        TripBuilder.getInstance(dbReader).flushCache();
    }

    public E getFromCache(T id) {
        return this.cache.get(id);
    }

    public boolean inCache(T id) {
        return this.cache.containsKey(id);
    }

    /**
     * Keys the entry by the entity's own getId, replacing any entry with that id.
     */
    public void addToCache(E item) {
        this.cache.put(item.getId(), item);
    }

    public void flushCache() {
        this.cache.clear();
    }
}
