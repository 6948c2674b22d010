/*
 * Shows one route's timetable as a table, one calendar and direction at a time. onCreate loads the
 * route named by the "routeId" extra and its calendars, each paired with its directions and their
 * display text, then picks the calendar that covers today and calls showSchedule. The options menu
 * lists every calendar and direction pair under sequential ids, and onOptionsItemSelected walks
 * the calendars list in the same order to find the chosen pair again, so both depend on that list
 * staying unchanged. showSchedule puts a loading row in the table and hands the filling to
 * PopulateScheduleTask.
 */
package us.evtalix.metro.controllers;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import us.evtalix.metro.R;
import us.evtalix.metro.controllers.helpers.PopulateScheduleTask;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Calendar;
import us.evtalix.metro.model.entities.Route;
import us.evtalix.metro.model.entities.Trip;
import us.evtalix.metro.model.entities.builders.CalendarBuilder;
import us.evtalix.metro.model.entities.builders.RouteBuilder;

public class ScheduleActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Starts empty, so without extras the menu is built with no schedule items instead of failing.
     */
    private List<Pair<Calendar, List<Pair<Trip.Direction, String>>>> calendars = new ArrayList<>();
    private Route route;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        // Get the data from the previous activity.
        Bundle extras = getIntent().getExtras();

        // Must run before the title and subtitle lookups below, which search the custom view
        // installed here.
        setupActionBar();

        SQLiteDatabase db = new MetroDatabaseHelper().getReadableDatabase();

        if (extras != null) {
            String routeId = extras.getString("routeId");

            route = RouteBuilder.getInstance(db).load(routeId);

            calendars = CalendarBuilder.getInstance(db).loadFor(route, db);

            int initiallySelected = 0;

            // Show the schedule for today
            Calendar.WeekDay today = Calendar.WeekDay.getWeekDayWithValue(java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK));

            // The loop never breaks, so if several calendars cover today the last one wins; if
            // none does, index 0 stays selected.
            for (int i = 0; i < calendars.size(); i++){
                if (calendars.get(i).first.onDay(today)){
                    initiallySelected = i;
                }
            }

            // Guards the get(0) calls below; each calendar is expected to carry at least one
            // direction, since its first direction is shown.
            if (calendars.size() > 0) {
                // Shows that calendar's first weekday with its first direction.
                showSchedule(calendars.get(initiallySelected).first.getWeekDays().get(0), calendars.get(initiallySelected).second.get(0).first);

                ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.title)).setText(String.format("%s - %s", route.getShortName(), route.getLongName()));
                ((TextView)getSupportActionBar().getCustomView().findViewById(R.id.subtitle)).setText(String.format("%s - %s", calendars.get(initiallySelected).first.getDaysString(ScheduleActivity.this), calendars.get(initiallySelected).second.get(0).second));
            }
        }
    }

    private void setupActionBar(){
        ActionBar actionBar = getSupportActionBar();

        View titleView = getLayoutInflater().inflate(R.layout.schedule_action_bar, null);
        actionBar.setCustomView(titleView);

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);

        // Clears the inflated search items so the menu holds only the schedule choices added
        // below.
        menu.clear();

        // Populate the options menu with each calendar's days and directions
        int count = 0;
        for (int i = 0; i < calendars.size(); i++) {
            Pair<Calendar, List<Pair<Trip.Direction, String>>> current = calendars.get(i);
            for (Pair<Trip.Direction, String> direction : current.second) {
                // Ids run 0, 1, 2... across all calendars in list order; for example calendars
                // with 2 and 1 directions get ids 0 and 1, then 2.
                menu.add(0, count, count, current.first.getDaysString(this) + " - " + direction.second);
                count++;
            }
        }

        // Devices below Honeycomb get a visible button in the custom bar, whose click opens this
        // menu through onClick.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            View imageButton = getSupportActionBar().getCustomView().findViewById(R.id.oldMenuButton);
            imageButton.setVisibility(View.VISIBLE);
            imageButton.setOnClickListener(this);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Replays the numbering of onCreateOptionsMenu: with directions [2, 1], item id 2 is
        // reached at i = 1, ii = 0, the second calendar's first direction.
        int counter = 0;
        for (int i = 0; i < calendars.size(); i++) {
            for (int ii = 0; ii < calendars.get(i).second.size(); ii++) {
                // If the case has been met.
                if (item.getItemId() == counter) {
                    Calendar calendar = calendars.get(i).first;
                    Trip.Direction direction = calendars.get(i).second.get(ii).first;
                    String humanDirection = calendars.get(i).second.get(ii).second;

                    showSchedule(calendar.getWeekDays().get(0), direction);

                    TextView title = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.title);
                    TextView subtitle = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.subtitle);

                    title.setText(String.format("%s - %s", route.getShortName(), route.getLongName()));
                    subtitle.setText(String.format("%s - %s", calendar.getDaysString(ScheduleActivity.this), humanDirection));
                }

                counter++;
            }
        }

        // Returns true for every item, including ids that match no pair.
        return true;
    }

    private void showSchedule(Calendar.WeekDay weekDay, Trip.Direction direction) {
        final TableLayout scheduleLayout = (TableLayout) findViewById(R.id.schedule);
        assert scheduleLayout != null;

        // 10dp converted to pixels for the current screen density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, scheduleLayout.getResources().getDisplayMetrics());

        // Drops the previous schedule before the loading row goes in.
        scheduleLayout.removeAllViewsInLayout();

        // Create the loading area
        TableRow current = new TableRow(this);
        scheduleLayout.addView(current);

        TextView currentText = new TextView(this);

        currentText.setText(R.string.generating_schedule);
        currentText.setPadding(padding, padding, padding, padding);

        current.addView(currentText);

        // The task gets the table and this activity; route, weekday and direction go in as execute
        // arguments in that order.
        PopulateScheduleTask task = new PopulateScheduleTask(scheduleLayout, this);

        task.execute(route, weekDay, direction);
    }

    @Override
    public void onClick(View view) {
        // Only the pre-Honeycomb menu button is given this listener, in onCreateOptionsMenu.
        if (view.getId() == R.id.oldMenuButton) {
            openOptionsMenu();
        }
    }
}
