/*
 * Tests the update prompt shown at launch: Yes downloads the feed and restarts the screen, a
 * failed download leaves the tables empty and shows a failure dialog, No starts nothing, and
 * progress broadcasts move the bar. After an update the table counts are compared with the row
 * counts of the feed's own files, read straight from the served zip, so the import is checked
 * against the feed rather than against fixed numbers.
 */
package us.evtalix.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import us.evtalix.metro.controllers.RoutesActivity;
import us.evtalix.metro.model.MetroDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public final Host host = new Host();

    /**
     * COUNT(*) always yields one row, so moveToFirst succeeds and column 0 holds the count.
     */
    private static int count(SQLiteDatabase database, String sql) {
        Cursor cursor = database.rawQuery(sql, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    @Test
    public void yesDownloadsTheNetworkAndStartsAgainWithIt() throws Exception {
        RoutesActivity prompted = host.launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Updates", shadowOf(prompt).getTitle().toString());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only 100 ms pass before the check, so the updating holder is caught while the download
        // is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, prompted.findViewById(R.id.updatingHolder).getVisibility());
        host.settle();

        // The service's progress reached the prompted screen's bar through the receiver.
        assertTrue(((ProgressBar) prompted.findViewById(R.id.progressBar)).getProgress() >= 99);
        // host.current() is a new RoutesActivity, started with the imported network.
        RoutesActivity restarted = (RoutesActivity) host.current();
        assertNotSame(prompted, restarted);
        assertEquals("North Terminus | 1 - Northern - Northbound", host.heading());
        assertEquals(3, ((LinearLayout) restarted.findViewById(R.id.routes)).getChildCount());
        // Every trip of the feed is known now, so no prompt follows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();
        assertEquals(3, count(database, "SELECT COUNT(*) FROM routes"));
        assertEquals(12, count(database, "SELECT COUNT(*) FROM stops"));
        assertEquals(2, count(database, "SELECT COUNT(*) FROM calendars"));
        // rows reads the trips file out of the zip, so any trip the import skips shows up as a
        // mismatch.
        assertEquals(rows("trips"), count(database, "SELECT COUNT(*) FROM trips"));
        assertEquals(rows("stop_times"), count(database, "SELECT COUNT(*) FROM stop_times"));
        assertEquals(rows("shapes"), count(database, "SELECT COUNT(*) FROM shape_points"));
        assertEquals(5, count(database, "SELECT COUNT(*) FROM stop_group_stops"));
        // Joins each group to its stops through stop_group_stops and counts the stops in the group
        // named City Centre.
        assertEquals(3, count(database, "SELECT COUNT(*) FROM stop_groups, stop_group_stops, stops WHERE stop_groups.stop_group_id = stop_group_stops.stop_group_id AND stop_group_stops.stop_id = stops.stop_id AND stop_groups.name = 'City Centre'"));
        assertEquals(0, count(database, "SELECT COUNT(*) FROM trips WHERE perceived_direction NOT IN ('Northbound', 'Southbound', 'Eastbound', 'Westbound')"));
        // The import stores a bounding box for each route; R1's must hold these exact values.
        assertEquals(1, count(database, "SELECT COUNT(*) FROM routes WHERE route_id = 'R1' AND min_latitude = 45.0 AND max_latitude = 45.013 AND min_longitude = 10.0 AND max_longitude = 10.002"));
        // Every trip needs a bounding box whose latitude range is above zero; a missing box or one
        // of zero height fails.
        assertEquals(0, count(database, "SELECT COUNT(*) FROM trips WHERE min_latitude IS NULL OR max_latitude <= min_latitude"));
    }

    /** The rows of a GTFS file as the feed stand-in serves it. */
    private static int rows(String file) throws Exception {
        ZipInputStream zip = new ZipInputStream(new URL("http://localhost:8642/gtfs.zip").openStream());
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if (entry.getName().equals(file + ".txt")) {
                // Lines minus the header row; split drops trailing empty strings, so "h\na\nb\n"
                // splits into 3 parts and gives 2 rows.
                return new String(zip.readAllBytes(), StandardCharsets.UTF_8).split("\n").length - 1;
            }
        }
        // -1 when the file is missing, which no count can equal, so the assertion fails.
        return -1;
    }

    @Test
    public void aFailedDownloadShowsTheFailureDialog() throws Exception {
        // The property names the path that the feed server fails, so the download errors out.
        System.setProperty("feed.fail", "/gtfs.zip");
        RoutesActivity activity = host.launch();
        assertTrue(host.tap("Yes"));

        assertEquals("Failed update", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.updatingHolder).getVisibility());
        // No routes: a failed download leaves nothing half imported.
        assertEquals(0, count(new MetroDatabaseHelper().getReadableDatabase(), "SELECT COUNT(*) FROM routes"));

        // The next start offers the update again, and it runs.
        System.clearProperty("feed.fail");
        // The failure dialog is dismissed before relaunching, and the failure cleared, so the next
        // prompt's Yes completes.
        assertTrue(host.tap("OK"));
        host.launch();
        assertTrue(host.tap("Yes"));
        assertEquals(3, count(new MetroDatabaseHelper().getReadableDatabase(), "SELECT COUNT(*) FROM routes"));
    }

    @Test
    public void noClosesThePrompt() throws Exception {
        RoutesActivity activity = host.launch();
        assertTrue(host.tap("No"));

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No service started: declining starts no download.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertEquals(View.GONE, activity.findViewById(R.id.updatingHolder).getVisibility());

        // With no route, the menu's one blank item chooses nothing.
        assertTrue(activity.onOptionsItemSelected(host.menuItem("")));
        assertEquals(" | ", host.heading());
    }

    /** The manifest's receiver hands the service's progress to the screen's bar. */
    @Test
    public void progressBroadcastsMoveTheBar() throws Exception {
        RoutesActivity activity = host.launch();
        // The progress extra is a float and the bar keeps its integer part: 42.7 becomes 42.
        activity.sendBroadcast(new Intent("us.evtalix.PROGRESS").putExtra("progress", 42.7f));
        // Letting the looper run delivers the broadcast to the receiver before the bar is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(42, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
    }
}
