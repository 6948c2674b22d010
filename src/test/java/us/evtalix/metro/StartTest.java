/*
 * Checks a first start with no feed reachable: the database gets all ten tables, the screen shows
 * its action bar controls and no dialog appears.
 */
package us.evtalix.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import us.evtalix.metro.controllers.RoutesActivity;
import us.evtalix.metro.model.MetroDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Fresh install with the feed down: the schema is created, the screen is up, and no prompt. */
    @Test
    public void startsOnAFreshInstallFromTheSchema() {
        // Host is used without the rule here and launched straight away.
        RoutesActivity activity = new Host().launch();

        SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();
        // Counts how many of the ten named tables exist in sqlite_master; ten means all of them
        // were created.
        Cursor tables = database.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name IN ('calendars', 'routes', 'shape_points', 'stop_times', 'stops', 'trips', 'stop_groups', 'stop_group_stops', 'favourite_stops', 'favourite_trips')", null);
        tables.moveToFirst();
        assertEquals(10, tables.getInt(0));
        tables.close();
        assertNotNull(activity.getSupportActionBar().getCustomView().findViewById(R.id.favouritesButton));
        // No dialog at all, so the update prompt stays away when the feed is down.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
