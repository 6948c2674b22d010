/*
 * Hands out Shape objects by integer id without a database, creating one on first request and
 * returning that same instance afterwards until its cache is flushed.
 */
package us.evtalix.metro.model.entities.builders;

import us.evtalix.metro.model.entities.Shape;

/**
 * Builder for Shapes.
 */
public class ShapeBuilder extends CachingBuilder<Integer, Shape> {
    private static ShapeBuilder instance = null;

    protected ShapeBuilder() {
    }

    public static ShapeBuilder getInstance() {
        if (instance == null) {
            instance = new ShapeBuilder();
        }
        return instance;
    }

    public Shape load(int id) {
        if (!this.inCache(id)) {
            this.addToCache(new Shape(id));
        }
        return this.getFromCache(id);
    }
}
