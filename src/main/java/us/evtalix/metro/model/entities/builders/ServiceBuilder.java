package us.evtalix.metro.model.entities.builders;

import us.evtalix.metro.model.entities.Service;

/**
 * Builder for Services.
 */
public class ServiceBuilder extends CachingBuilder<Integer, Service> {
    /**
     * Has no database handle, so a single instance serves every caller.
     */
    private static ServiceBuilder instance = null;

    protected ServiceBuilder() {
    }

    public static ServiceBuilder getInstance() {
        if (instance == null) {
            instance = new ServiceBuilder();
        }
        return instance;
    }

    /**
     * Builds a Service from the id alone with no query.
     */
    public Service load(int id) {
        if (!this.inCache(id)) {
            this.addToCache(new Service(id));
        }
        return this.getFromCache(id);
    }
}
