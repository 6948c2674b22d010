/*
 * Tests the search and help screens opened from the map: search lists every stop, narrows the list
 * to the typed text, and hands the chosen stop back to the same map screen, where it is selected
 * on a route that serves it.
 */
package us.evtalix.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import us.evtalix.metro.controllers.HelpActivity;
import us.evtalix.metro.controllers.RoutesActivity;
import us.evtalix.metro.controllers.SearchActivity;
import us.evtalix.metro.model.entities.Stop;

@RunWith(RobolectricTestRunner.class)
public class SearchHelpTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void aStopChosenInSearchIsSelectedOnTheMap() throws Exception {
        RoutesActivity routes = host.launchWithNetwork();
        assertTrue(host.tap("Search"));
        ListView stops = (ListView) host.current().findViewById(R.id.stops);
        // Twelve stops, every stop in the feed, with Airport Road first.
        assertEquals(12, stops.getAdapter().getCount());
        assertEquals("Airport Road", ((Stop) stops.getAdapter().getItem(0)).getPrimaryText());
        assertTrue(Host.find(host.current().getWindow().getDecorView(), TextView.class, "North Interchange") != null);

        // Three stops match, the same number of stops that UpdateTest finds in the City Centre
        // group.
        assertTrue(host.tap("type:city centre"));
        assertEquals(3, stops.getAdapter().getCount());
        assertTrue(host.tap("Market Street"));

        // Search returns to the existing map screen rather than starting a new one.
        assertEquals(routes, host.current());
        assertEquals("Market Street", ((TextView) routes.findViewById(R.id.stopTitle)).getText().toString());
        assertEquals("North Terminus | 1 - Northern - Northbound", host.heading());
    }

    @Test
    public void textMatchingNothingEmptiesTheListAndBackChoosesNothing() throws Exception {
        RoutesActivity routes = host.launchWithNetwork();
        assertTrue(host.tap("Search"));
        assertTrue(host.tap("type:zzz"));
        // The search screen stays open on an empty list.
        assertEquals(0, ((ListView) host.current().findViewById(R.id.stops)).getAdapter().getCount());
        assertTrue(host.current() instanceof SearchActivity);

        assertTrue(host.tap("Back"));
        assertEquals(routes, host.current());
        // Leaving by Back hands back no stop, so none is selected.
        assertEquals("", ((TextView) routes.findViewById(R.id.stopTitle)).getText().toString());
    }

    @Test
    public void helpShowsItsPage() throws Exception {
        host.launchWithNetwork();
        assertTrue(host.tap("Help"));

        assertTrue(host.current() instanceof HelpActivity);
        // The whole help text is read from resources and must appear in a single TextView.
        String help = host.current().getString(R.string.help_text);
        assertTrue(Host.find(host.current().getWindow().getDecorView(), TextView.class, help) != null);
    }
}
