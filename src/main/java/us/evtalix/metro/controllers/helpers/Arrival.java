/*
 * Holds a trip with its eta and its progress, which AddPositionToMapTask passes to the trip's
 * shape to place the bus.
 */
package us.evtalix.metro.controllers.helpers;

import us.evtalix.metro.model.entities.Trip;

/**
 * Represents an arrival for a bus route.
 */
public class Arrival {

    public Trip trip = null;
    public Integer eta = 0;
    public float progress = 0;

    public Arrival(Trip trip, int eta, float progress) {
        this.trip     = trip;
        this.eta      = eta;
        this.progress = progress;
    }
}
