/*
 * Tests the timetable screen opened from the map and the Calendar entity that decides which days a
 * timetable serves. The first heading and table depend on whether the JVM's real current weekday
 * falls at the weekend, computed with java.util.Calendar, so the checks hold on any day. In the
 * table each row is a stop, column 0 names it and each later column is one trip's time at that
 * stop.
 */
package us.evtalix.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.evtalix.metro.controllers.ScheduleActivity;
import us.evtalix.metro.model.entities.Calendar;
import us.evtalix.metro.model.entities.Calendar.WeekDay;

@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    @Rule
    public final Host host = new Host();

    private static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    @Test
    public void theTimetableOpensFromTheMapAndSwitchesByMenu() throws Exception {
        host.launchWithNetwork();
        assertTrue(host.tap("Schedule"));
        assertTrue(host.current() instanceof ScheduleActivity);
        // getWeekDayWithValue takes java.util.Calendar's DAY_OF_WEEK numbering, which
        // weekDaysFollowJavaCalendarValues checks.
        WeekDay today = WeekDay.getWeekDayWithValue(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK));
        boolean weekend = today == WeekDay.SATURDAY || today == WeekDay.SUNDAY;
        assertEquals(weekend ? "1 - Northern | Weekends - Northbound" : "1 - Northern | Weekdays - Northbound", host.heading());

        TableLayout table = (TableLayout) host.current().findViewById(R.id.schedule);
        // Four stop rows; the child count of a row is one name cell plus one cell per trip, so 33
        // is 32 weekday trips and 16 is 15 weekend trips.
        assertEquals(4, table.getChildCount());
        assertEquals("Central Station", cell(table, 0, 0));
        assertEquals(weekend ? "07:00" : "06:00", cell(table, 0, 1));
        assertEquals(weekend ? "07:03" : "06:03", cell(table, 1, 1));
        assertEquals(weekend ? 16 : 33, ((TableRow) table.getChildAt(0)).getChildCount());

        // The menu item names a calendar and a direction, and choosing it refills the same table.
        assertTrue(host.tap("Weekends - Southbound"));
        assertEquals("1 - Northern | Weekends - Southbound", host.heading());
        assertEquals("North Terminus", cell(table, 0, 0));
        assertEquals("07:00", cell(table, 0, 1));
        // Row 3, column 2: the last stop of the second southbound weekend trip.
        assertEquals("08:09", cell(table, 3, 2));
    }

    /** Every other weekday trip of route 3 skips Riverside. */
    @Test
    public void aStopThatOnlySomeTripsServeShowsDashes() throws Exception {
        host.launchWithNetwork();
        assertTrue(host.tap("3"));
        assertTrue(host.tap("Schedule"));
        assertTrue(host.tap("Weekdays - Northbound"));

        TableLayout table = (TableLayout) host.current().findViewById(R.id.schedule);
        assertEquals("Riverside", cell(table, 1, 0));
        assertEquals("06:13", cell(table, 1, 1));
        // Dashes fill the cell of a trip that skips the stop, so each column stays one trip: the
        // second trip has no Riverside time but reaches the next stop at 06:43.
        assertEquals("-----", cell(table, 1, 2));
        assertEquals("06:43", cell(table, 2, 2));
    }

    @Test
    public void weekDaysFollowJavaCalendarValues() {
        assertEquals(WeekDay.MONDAY, WeekDay.getWeekDayWithValue(java.util.Calendar.MONDAY));
        assertEquals(WeekDay.SATURDAY, WeekDay.getWeekDayWithValue(java.util.Calendar.SATURDAY));
        assertEquals(WeekDay.SUNDAY, WeekDay.getWeekDayWithValue(java.util.Calendar.SUNDAY));
        // Zero is outside DAY_OF_WEEK's range, so no day matches and the result is null.
        assertNull(WeekDay.getWeekDayWithValue(0));
    }

    @Test
    public void aCalendarsDaysAndTheirText() {
        // After the two leading numbers come seven day flags, Monday to Sunday, as the Mon, Wed,
        // Sun case shows, then the two date strings.
        Calendar weekdays = new Calendar(1, 1, 1, 1, 1, 1, 1, 0, 0, "20250101", "20301231");
        Calendar weekends = new Calendar(2, 2, 0, 0, 0, 0, 0, 1, 1, "20250101", "20301231");
        Calendar everyDay = new Calendar(3, 3, 1, 1, 1, 1, 1, 1, 1, "20250101", "20301231");
        Calendar some = new Calendar(4, 4, 1, 0, 1, 0, 0, 0, 1, "20250101", "20301231");

        assertTrue(weekdays.onDay(WeekDay.FRIDAY));
        assertFalse(weekdays.onDay(WeekDay.SATURDAY));
        // getWeekDays keeps the flagged days in order from Monday to Sunday.
        assertEquals(Arrays.asList(WeekDay.MONDAY, WeekDay.WEDNESDAY, WeekDay.SUNDAY), some.getWeekDays());
        // Whole sets get a name (Monday to Friday, Saturday and Sunday, all seven); any other set
        // is joined as short day names separated by ", ".
        assertEquals("Weekdays", weekdays.getDaysString(RuntimeEnvironment.getApplication()));
        assertEquals("Weekends", weekends.getDaysString(RuntimeEnvironment.getApplication()));
        assertEquals("Every day", everyDay.getDaysString(RuntimeEnvironment.getApplication()));
        assertEquals("Mon, Wed, Sun", some.getDaysString(RuntimeEnvironment.getApplication()));
    }
}
