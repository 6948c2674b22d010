package us.evtalix.metro.controllers.helpers;

import android.widget.Button;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.model.entities.Route;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.Trip;

/**
 * Holds what the map screen has selected, shared between the activity and its map tasks.
 */
public class CurrentMapComponentProvider {
    /**
     * The bus marker's options, kept so the marker can be added again after the map is cleared.
     */
    public MarkerOptions markerOptions = null;

    private Stop stop = null;
    private Route route = null;
    /**
     * The routes in view; cleared and refilled in place, never replaced.
     */
    private final List<Route> routes = new ArrayList<>();
    private Trip trip = null;
    private Button routeView = null;
    private Arrival arrival = null;
    /**
     * One slot holding the selected stop's marker, so the map tasks can set it in place.
     */
    private final Marker[] marker = new Marker[]{null};

    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public List<Route> getRoutes() {
        return routes;
    }

    public Trip getTrip() {
        return trip;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }

    public Button getRouteView() {
        return routeView;
    }

    public void setRouteView(Button routeView) {
        this.routeView = routeView;
    }

    public Arrival getArrival() {
        return arrival;
    }

    public void setArrival(Arrival arrival) {
        this.arrival = arrival;
    }

    public Marker[] getMarker() {
        return marker;
    }
}
