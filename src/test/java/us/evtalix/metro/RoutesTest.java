/*
 * Exercises the routes map screen under Robolectric: each test launches it through the Host rule,
 * drives it with taps on labelled controls, and reads back the action bar heading, the stop
 * panel's title and arrivals list, the map's markers and the favourites list. The "feed.clock"
 * system property pins the time the screen computes arrivals from, and refreshAt moves that time
 * on and lets the main looper run the screen's 30 second refresh. The static helpers read views by
 * id, so assertions rest on visible text, adapter rows, marker icon pixels and background drawable
 * resources.
 */
package us.evtalix.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapMarkers;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import us.evtalix.metro.controllers.RoutesActivity;
import us.evtalix.metro.controllers.helpers.Arrival;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.builders.StopBuilder;
import us.evtalix.metro.model.entities.builders.TripBuilder;

/**
 * The Robolectric runner gives each test a simulated Android framework with its own main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
    /**
     * A fresh Host per test: launching, tapping by label, settling and reading the heading all go
     * through it.
     */
    @Rule
    public final Host host = new Host();

    /**
     * JUnit runs this after the rule has started and before each test body, so a test that needs
     * another time sets the property again before launching, as aStopWithNothingDueSaysSo does.
     */
    @Before
    public void setClock() {
        // A Thursday morning: route 2's 07:35 trip from Harbour is a minute from Central Station.
        System.setProperty("feed.clock", "2026-12-17T07:40");
    }

    /**
     * Works on any view tree, including adapter rows built off-screen with getView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * An empty title means no stop is selected, which the permission test relies on.
     */
    private static String stopTitle(RoutesActivity activity) {
        return ((TextView) activity.findViewById(R.id.stopTitle)).getText().toString();
    }

    /**
     * The adapter is fetched again on every call, so a refresh that sets a new adapter is seen by
     * the next read.
     */
    private static ListAdapter arrivals(RoutesActivity activity) {
        return ((ListView) activity.findViewById(R.id.arrivals)).getAdapter();
    }

    /** The map's markers with the title: a stop's id, or "" for the bus. */
    private static List<Marker> markers(RoutesActivity activity, String title) {
        // Every match is kept, not just the first, so a test can count the bus markers and check
        // that a redraw left exactly one.
        List<Marker> markers = new ArrayList<>();
        for (Marker marker : MapMarkers.of((MapView) activity.findViewById(R.id.map))) {
            if (marker.getTitle().equals(title)) {
                markers.add(marker);
            }
        }
        return markers;
    }

    private static Marker bus(RoutesActivity activity) {
        List<Marker> buses = markers(activity, "");
        // Null when no marker has the empty title, which is how the deselect step checks that the
        // bus is gone.
        return buses.isEmpty() ? null : buses.get(0);
    }

    /** The colour at the middle of the stop's marker: grey, or green when it is selected. */
    private static int dot(RoutesActivity activity, String name) {
        // The stop's id, turned to text, is the marker title; get(0) throws if the stop has no
        // marker. The centre of a 40 by 40 icon is the pixel at (20, 20).
        Bitmap icon = markers(activity, Host.stop(name).getId().toString()).get(0).getIcon();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    /** The clock moves on and the screen's 30 second refresh runs. */
    private void refreshAt(String clock) {
        // The clock is set before idling so the refresh computes against it: moving from 07:40 to
        // 07:41 turns a one minute arrival into zero.
        System.setProperty("feed.clock", clock);
        // idleFor advances the looper's clock by 30 seconds and runs every task that falls due in
        // that window, the posted refresh included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        host.settle();
    }

    private static int background(RoutesActivity activity, int id) {
        // getCreatedFromResId gives the drawable resource the background came from, so the star
        // state is compared with R.drawable ids rather than with pixels.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void aRouteIsChosenByItsButtonAndByScrolling() throws Exception {
        RoutesActivity activity = host.launchWithNetwork();
        assertTrue(host.tap("2"));
        // The heading reads "<stop> | <route> - <name> - <direction>".
        assertEquals("Harbour | 2 - Crosstown - Eastbound", host.heading());

        LinearLayout routes = (LinearLayout) activity.findViewById(R.id.routes);
        View three = routes.getChildAt(2);
        View scroller = activity.findViewById(R.id.routeScroller);
        // Scrolls so the third button's centre sits at the scroller's centre: with a left of 400,
        // a width of 100 and a scroller 300 wide, x is 400 + 50 - 150 = 300, showing 300 to 600,
        // whose middle, 450, is the button's centre.
        scroller.scrollTo(three.getLeft() + three.getWidth() / 2 - scroller.getWidth() / 2, 0);
        host.settle();
        assertEquals("Airport Road | 3 - Airport - Northbound", host.heading());
        // The centred button is drawn at full size and its neighbour, route 2's button, shrinks to
        // 0.6.
        assertEquals(1.0f, three.getScaleX(), 0.001f);
        assertEquals(0.6f, routes.getChildAt(1).getScaleX(), 0.001f);
    }

    /** Another screen's database handle loads other copies of the routes: the choice still holds. */
    @Test
    public void theChosenRouteStaysAfterTheSchedule() throws Exception {
        host.launchWithNetwork();
        assertTrue(host.tap("2"));
        assertTrue(host.tap("Schedule"));
        assertTrue(host.tap("Back"));
        // The heading is read after a stop tap rather than straight after Back, so the route
        // choice is checked where it is used again, not only redisplayed.
        assertTrue(host.tapStop("Central Station"));

        assertEquals("Harbour | 2 - Crosstown - Eastbound", host.heading());
    }

    @Test
    public void aTripIsChosenFromTheMenu() throws Exception {
        host.launchWithNetwork();
        // menuItem finds an item without choosing it; trip items are numbered, then give a stop
        // name and a direction.
        assertNotNull(host.menuItem("1. North Terminus - Northbound"));
        assertTrue(host.tap("2. Central Station - Southbound"));

        assertEquals("Central Station | 1 - Northern - Southbound", host.heading());
    }

    @Test
    public void aStopMarkerOpensItsArrivals() throws Exception {
        RoutesActivity activity = host.launchWithNetwork();
        assertTrue(host.tapStop("Central Station"));

        assertEquals("Central Station", stopTitle(activity));
        // The one minute arrival is the 07:35 trip from the clock set before each test.
        assertEquals(1, ((Arrival) arrivals(activity).getItem(0)).eta.intValue());
        // Checks that each eta is no smaller than the one before it; with fewer than two rows the
        // loop does not run.
        for (int i = 1; i < arrivals(activity).getCount(); i++) {
            assertTrue(((Arrival) arrivals(activity).getItem(i - 1)).eta <= ((Arrival) arrivals(activity).getItem(i)).eta);
        }
        // A null convert view makes the adapter inflate a fresh row.
        View row = arrivals(activity).getView(0, null, (ListView) activity.findViewById(R.id.arrivals));
        assertEquals("1", text(row, R.id.time));
    }

    @Test
    public void aStopWithNothingDueSaysSo() throws Exception {
        // Replaces the morning clock before launch, so no trip reaches the stop within the next 30
        // minutes.
        System.setProperty("feed.clock", "2026-12-17T23:50");
        RoutesActivity activity = host.launchWithNetwork();
        assertTrue(host.tapStop("Market Street"));

        assertEquals(1, arrivals(activity).getCount());
        // The message is a plain String row, not an Arrival, so the list always has at least one
        // row.
        assertEquals("No arrivals due at this stop in the next 30 mins", arrivals(activity).getItem(0));
    }

    /** Back closes the favourites, then the stop panel, and only then leaves the screen. */
    @Test
    public void theStopPanelClosesByButtonBackAndMapTap() throws Exception {
        RoutesActivity activity = host.launchWithNetwork();
        assertTrue(host.tapStop("Market Street"));
        // The panel closes without Back, so the favourites opened next are the only thing that
        // Back has to close.
        assertTrue(host.tap("Close"));
        assertTrue(host.tap("Favourites"));
        assertTrue(host.tap("Back"));
        assertFalse(activity.isFinishing());

        assertTrue(host.tapStop("Market Street"));
        MapView map = (MapView) activity.findViewById(R.id.map);
        long time = SystemClock.uptimeMillis();
        // A down and an up at one point with the same timestamp make a tap rather than a drag or a
        // long press, and it lands on open map.
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 5, 5, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 5, 5, 0));
        host.settle();
        assertFalse(activity.isFinishing());

        assertTrue(host.tapStop("Market Street"));
        assertTrue(host.tap("Favourites"));
        assertTrue(host.tap("Back"));
        // A weight of zero means the favourites holder has collapsed, while the stop panel opened
        // before it stays up.
        assertEquals(0f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.favouritesHolder).getLayoutParams()).weight, 0f);
        // The second Back closes the stop panel; only the third one finishes the screen.
        assertTrue(host.tap("Back"));
        assertFalse(activity.isFinishing());
        assertTrue(host.tap("Back"));
        assertTrue(activity.isFinishing());
    }

    /** Drawn for real, so that the markers' colours can be read. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anArrivalIsFollowedOnTheMapAndRefreshed() throws Exception {
        // NATIVE graphics mode rasterises the marker icons, so getPixel in dot returns colours
        // that were drawn.
        RoutesActivity activity = host.launchWithNetwork();
        assertTrue(host.tapStop("Central Station"));
        // Tapping an arrival row chooses that arrival's trip, here route 2 westbound.
        assertTrue(host.tap("West Park"));

        assertEquals("West Park | 2 - Crosstown - Westbound", host.heading());
        assertEquals("Central Station", stopTitle(activity));
        // The new trip's line is drawn with the selected stop still marked.
        assertEquals(0xff00ff00, dot(activity, "Central Station"));
        // 5 of the trip's 12 minutes are done: the bus is between East Gate and Central Station.
        Marker bus = bus(activity);
        assertTrue(bus.getPosition().longitude > 10.0 && bus.getPosition().longitude < 10.0065);

        // Another trip through the stop redraws the map, bus and all; the next refresh moves
        // that one bus.
        assertTrue(host.tap("1. Harbour - Eastbound"));
        refreshAt("2026-12-17T07:41");
        // One minute later the arrival is due now: its eta has gone from 1 to 0.
        assertEquals(0, ((Arrival) arrivals(activity).getItem(0)).eta.intValue());
        // Exactly one marker has the empty title, so neither the redraw nor the refresh left an
        // older bus behind.
        assertEquals(1, markers(activity, "").size());

        // Back deselects the stop: its marker and the bus go back to how they were.
        assertTrue(host.tap("Back"));
        assertNull(bus(activity));
        assertEquals(0xff888888, dot(activity, "Central Station"));
    }

    /** A screen that is gone refreshes nothing, as after a rotation. */
    @Test
    public void aRecreatedScreenLeavesTheOldOnesArrivals() throws Exception {
        RoutesActivity activity = host.launchWithNetwork();
        assertTrue(host.tapStop("Central Station"));
        // recreate replaces the activity, and the old instance is kept here to read its list.
        host.recreate();

        refreshAt("2026-12-17T07:41");
        // The old screen's first eta stays 1 after the clock moves to 07:41; a refresh still
        // running for it would have set it to 0.
        assertEquals(1, ((Arrival) arrivals(activity).getItem(0)).eta.intValue());
    }

    /** A stop off the current trip takes a trip of the current route, else one of a route in view. */
    @Test
    public void aStopOffTheTripFindsATripThroughIt() throws Exception {
        host.launchWithNetwork();
        assertTrue(host.tap("3"));
        // The express trips skip Riverside, so it has no marker: it is found by search.
        assertTrue(host.tap("4. South Mall - Southbound"));
        assertTrue(host.tap("Search"));
        assertTrue(host.tap("type:river"));
        assertTrue(host.tap("Riverside"));
        // Riverside gets a trip of route 3, the current route, through it.
        assertEquals("Airport Road | 3 - Airport - Northbound", host.heading());

        assertTrue(host.tap("Close"));
        assertTrue(host.tap("2"));
        assertTrue(host.tap("Search"));
        assertTrue(host.tap("type:market"));
        assertTrue(host.tap("Market Street"));
        // After switching to route 2, Market Street is reached through a trip of route 1 instead.
        assertEquals("North Terminus | 1 - Northern - Northbound", host.heading());
    }

    @Test
    public void tripsAndStopsAreStarredAndListed() throws Exception {
        RoutesActivity activity = host.launchWithNetwork();
        // Both builders' favourites are reloaded from the database before the list is read, so the
        // empty-list row is checked against what is stored.
        TripBuilder.getInstance(new MetroDatabaseHelper().getReadableDatabase()).refreshFavourites();
        StopBuilder.getInstance(new MetroDatabaseHelper().getReadableDatabase()).refreshFavourites();
        ListView favourites = (ListView) activity.findViewById(R.id.favourites);
        assertEquals(1, favourites.getAdapter().getCount());
        // With nothing starred the list holds one placeholder row.
        assertEquals("No favourites yet: star a route or a stop", text(favourites.getAdapter().getView(0, null, favourites), android.R.id.text1));

        assertTrue(host.tap("Route"));
        assertEquals(R.drawable.route_favourite, background(activity, R.id.favouriteRoute));
        assertTrue(host.tapStop("Hill Road"));
        assertTrue(host.tap("Stop"));
        assertEquals(R.drawable.stop_favourite, background(activity, R.id.favouriteStop));
        assertTrue(host.tap("Close"));
        assertTrue(host.tap("2"));
        // The route star is per route: route 2 shows unstarred while route 1 stays starred.
        assertEquals(R.drawable.route_unfavourite, background(activity, R.id.favouriteRoute));

        assertTrue(host.tap("Favourites"));
        // Four rows: the two section titles at 0 and 2, route 1 at 1 and Hill Road at 3.
        assertEquals(4, favourites.getAdapter().getCount());
        assertEquals("Favourite routes", favourites.getAdapter().getItem(0));
        assertEquals("Favourite stops", favourites.getAdapter().getItem(2));
        assertTrue(host.tap("Northern"));
        assertEquals("North Terminus | 1 - Northern - Northbound", host.heading());
        // Choosing a favourite collapses the favourites holder.
        assertEquals(0f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.favouritesHolder).getLayoutParams()).weight, 0f);

        assertTrue(host.tap("Favourites"));
        assertTrue(host.tap("Hill Road"));
        assertEquals("Hill Road", stopTitle(activity));
        assertTrue(host.tap("Stop"));
        // Tapping Stop on a starred stop unstars it.
        assertEquals(R.drawable.stop_unfavourite, background(activity, R.id.favouriteStop));
    }

    /** With only a stop starred, the empty routes section adds no rows, not even its title. */
    @Test
    public void aStarredStopAloneIsListedUnderItsTitle() throws Exception {
        RoutesActivity activity = host.launchWithNetwork();
        TripBuilder.getInstance(new MetroDatabaseHelper().getReadableDatabase()).refreshFavourites();
        StopBuilder.getInstance(new MetroDatabaseHelper().getReadableDatabase()).refreshFavourites();
        assertTrue(host.tapStop("Hill Road"));
        assertTrue(host.tap("Stop"));
        assertTrue(host.tap("Favourites"));

        ListAdapter favourites = ((ListView) activity.findViewById(R.id.favourites)).getAdapter();
        // The stop section's title and its single stop; the empty routes section adds nothing.
        assertEquals(2, favourites.getCount());
        assertEquals("Favourite stops", favourites.getItem(0));
        // The title row is disabled, so tapping it chooses nothing.
        assertFalse(favourites.isEnabled(0));
        assertEquals("Hill Road", ((Stop) favourites.getItem(1)).getName());
    }

    @Test
    public void theNearestStopOfTheTripIsSelected() throws Exception {
        // Permissions are granted first, or the screen could not read a location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.0080);
        here.setLongitude(10.0030);
        // Every provider gets the same enabled fix, so whichever one the screen asks returns it.
        for (String provider : locations.getAllProviders()) {
            shadowOf(locations).setProviderEnabled(provider, true);
            shadowOf(locations).setLastKnownLocation(provider, here);
        }
        RoutesActivity activity = host.launchWithNetwork();
        assertTrue(host.tap("Nearest"));

        // Of the current trip's stops, Hill Road is the one nearest the fix.
        assertEquals("Hill Road", stopTitle(activity));
    }

    @Test
    public void locationIsAskedForOnce() throws Exception {
        // askedPermission is static, so it outlives activity instances and is reset through
        // reflection; set takes null because no instance is needed.
        Field asked = RoutesActivity.class.getDeclaredField("askedPermission");
        asked.setAccessible(true);
        asked.set(null, false);
        RoutesActivity activity = host.launchWithNetwork();
        assertTrue(host.tap("Nearest"));
        assertTrue(host.tap("Nearest"));

        // Two taps lead to one start recorded by the host, and with no permission granted no stop
        // is chosen.
        assertEquals(1, host.systemStarts.size());
        assertEquals("", stopTitle(activity));
    }

    @Test
    public void theScreenGoesOnAfterLowMemory() throws Exception {
        RoutesActivity activity = host.launchWithNetwork();
        assertTrue(host.tapStop("Central Station"));
        // onLowMemory is called directly; afterwards the screen must still change trips and routes
        // and rebuild its trip menu.
        activity.onLowMemory();

        assertTrue(host.tap("West Park"));
        assertEquals("West Park | 2 - Crosstown - Westbound", host.heading());
        assertTrue(host.tap("Close"));
        assertTrue(host.tap("3"));
        assertEquals("Airport Road | 3 - Airport - Northbound", host.heading());
        // Route 3's trip menu is rebuilt after the low memory call.
        assertNotNull(host.menuItem("1. Airport Road - Northbound"));
    }
}
