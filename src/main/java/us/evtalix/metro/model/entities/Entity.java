package us.evtalix.metro.model.entities;

/**
 * An entity represents a record of data, identified by an id.
 * Elements in the entity must be private and encapsulated entirely behind getters and setters.
 * Relationships to other entities are cached, and loaded through a data builder when first requested.
 */
public interface Entity<T> {
    /**
     * Implementations return the id given to the last setId call.
     */
    T getId();

    /**
     * The shown implementations store a primitive int, so a null id throws NullPointerException on
     * unboxing.
     */
    void setId(T id);
}
