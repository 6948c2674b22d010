package us.evtalix.metro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import us.evtalix.metro.controllers.RoutesActivity;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.builders.StopBuilder;
import us.evtalix.metro.stubs.FeedServer;

/**
 * Plays the device's part for the app under Robolectric: it starts RoutesActivity, runs the
 * services and activities the app starts, delivers results, and taps controls by their text.
 * As a test rule it also runs the feed stand-in for each test, and clears its settings after.
 */
public class Host extends ExternalResource {
    private HttpServer feed;
    /** The database files after the first update, so later launches start with the network. */
    private static final Map<String, byte[]> network = new HashMap<>();
    /** The system screens the app asked for, such as the permission request, which are not played. */
    public final List<Intent> systemStarts = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /** How each screen was started, for the result it gives back. */
    private final List<IntentForResult> starts = new ArrayList<>();

    /** Starts the feed stand-in, or leaves the one already running on its port. */
    public static HttpServer startFeed() throws IOException {
        try {
            return FeedServer.start(FeedServer.PORT);
        } catch (BindException running) {
            return null;
        }
    }

    @Override
    protected void before() throws IOException {
        feed = startFeed();
    }

    @Override
    protected void after() {
        if (feed != null) {
            feed.stop(0);
        }
        System.clearProperty("feed.clock");
        System.clearProperty("feed.fail");
    }

    public RoutesActivity launch() {
        // Frames come as the clock moves, as on a device, not as soon as one is asked for.
        ShadowChoreographer.setPaused(true);
        screens.add(Robolectric.buildActivity(RoutesActivity.class).setup());
        starts.add(null);
        settle();
        return (RoutesActivity) current();
    }

    /** Launches on a device that has the feed's network: the first time through the update. */
    public RoutesActivity launchWithNetwork() throws IOException {
        File databases = RuntimeEnvironment.getApplication().getDatabasePath("Metro").getParentFile();
        if (network.isEmpty()) {
            launch();
            tap("Yes");
            for (File file : databases.listFiles()) {
                if (file.getName().startsWith("Metro")) {
                    network.put(file.getName(), Files.readAllBytes(file.toPath()));
                }
            }
            return (RoutesActivity) current();
        }
        databases.mkdirs();
        for (Map.Entry<String, byte[]> file : network.entrySet()) {
            Files.write(new File(databases, file.getKey()).toPath(), file.getValue());
        }
        return launch();
    }

    /** The system destroys the top screen and starts it again, as on a rotation. */
    public void recreate() {
        Activity old = screens.remove(screens.size() - 1).pause().stop().destroy().get();
        screens.add(Robolectric.buildActivity(old.getClass(), old.getIntent()).setup());
        settle();
    }

    public Activity current() {
        return screens.get(screens.size() - 1).get();
    }

    /**
     * Runs the main looper, 16 ms of its clock a step, and the started services and activities
     * until nothing has happened and nothing has worked in the background for a second, or for
     * 60 seconds at most.
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + 60000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 1000) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || working() || runStarted() || finishTop();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** An AsyncTask or the update service is at work off the main thread. */
    private static boolean working() {
        if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
            return true;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("IntentService[") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private boolean runStarted() {
        boolean started = false;
        Intent service;
        while ((service = shadowOf(current().getApplication()).getNextStartedService()) != null) {
            try {
                Robolectric.buildService((Class<IntentService>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            started = true;
        }
        IntentForResult next;
        if (shadowOf(current()).peekNextStartedActivityForResult() != null) {
            // What the app posted before it started the screen reaches the old screen first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        while ((next = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            Intent intent = next.intent;
            if (intent.getComponent() == null) {
                systemStarts.add(intent);
                continue;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> screen : screens) {
                    screen.pause().stop().destroy();
                }
                screens.clear();
                starts.clear();
            } else {
                screens.get(screens.size() - 1).pause();
            }
            try {
                screens.add(Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            starts.add(next);
            started = true;
        }
        return started;
    }

    /** A finished screen goes, and the one below gets its result and comes back. */
    private boolean finishTop() {
        if (screens.size() < 2 || !current().isFinishing()) {
            return false;
        }
        Activity finished = current();
        screens.remove(screens.size() - 1).pause().stop().destroy();
        IntentForResult start = starts.remove(starts.size() - 1);
        if (start.requestCode >= 0) {
            shadowOf(current()).receiveResult(start.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        screens.get(screens.size() - 1).resume();
        return true;
    }

    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Taps the control showing the text: a dialog's button, a view of the screen, a row of a
     * list, or an options menu item. "Back" with no such control presses Back; "type:TEXT" types
     * into the screen's text field; "stop:NAME" taps that stop on the map. False when nothing
     * matched.
     */
    public boolean tap(String text) {
        Dialog dialog = showingDialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
        if (text.startsWith("stop:")) {
            if (!tapStop(text.substring(5))) {
                return false;
            }
        } else if (text.startsWith("type:")) {
            EditText field = find(root, EditText.class, null);
            if (field == null) {
                return false;
            }
            field.setText(text.substring(5));
        } else if (dialog instanceof AlertDialog && buttonOf((AlertDialog) dialog, text) != null) {
            buttonOf((AlertDialog) dialog, text).performClick();
        } else if (find(root, TextView.class, text) != null) {
            View view = find(root, TextView.class, text);
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                // A disabled row, such as a title, takes no tap.
                if (((ListAdapter) list.getAdapter()).isEnabled(position)) {
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
            } else {
                view.performClick();
            }
        } else if (menuItem(text) != null) {
            current().onOptionsItemSelected(menuItem(text));
        } else if (text.equals("Back")) {
            current().onBackPressed();
        } else {
            return false;
        }
        settle();
        return true;
    }

    /** The stop with the name, or null. */
    public static Stop stop(String name) {
        SQLiteDatabase database = new MetroDatabaseHelper().getReadableDatabase();
        return StopBuilder.getInstance(database).makeOne("name = ?", new String[]{name});
    }

    /** Taps the map where the stop with the name is, as a finger would; false when it is off screen. */
    public boolean tapStop(String name) {
        MapView view = (MapView) current().findViewById(R.id.map);
        Stop stop = stop(name);
        if (stop == null) {
            return false;
        }
        Point at = view.getMap().getProjection().toScreenLocation(new LatLng(stop.getLatitude(), stop.getLongitude()));
        if (at.x < 0 || at.y < 0 || at.x >= view.getWidth() || at.y >= view.getHeight()) {
            return false;
        }
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        settle();
        return true;
    }

    /**
     * The dialog's button with the text; "Yes" and "No" are also its positive and negative
     * buttons, which show android.R.string.yes and no (OK and Cancel on this system).
     */
    private static View buttonOf(AlertDialog dialog, String text) {
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            TextView button = dialog.getButton(which);
            boolean named = text.equals(which == AlertDialog.BUTTON_POSITIVE ? "Yes" : which == AlertDialog.BUTTON_NEGATIVE ? "No" : null);
            if (button != null && button.isShown() && (named || text.contentEquals(button.getText()))) {
                return button;
            }
        }
        return null;
    }

    /** The options menu item with the title, as the screen builds its menu now. */
    public MenuItem menuItem(String title) {
        Menu menu = new PopupMenu(current(), current().getWindow().getDecorView()).getMenu();
        current().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** The first view on screen of the type whose text is the text (any text when null). */
    public static <V extends View> V find(View view, Class<V> type, String text) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The action bar's title and subtitle: the custom view's where the screen has one. */
    public String heading() {
        AppCompatActivity activity = (AppCompatActivity) current();
        View custom = activity.getSupportActionBar().getCustomView();
        if (custom != null && custom.findViewById(R.id.title) != null) {
            return ((TextView) custom.findViewById(R.id.title)).getText() + " | " + ((TextView) custom.findViewById(R.id.subtitle)).getText();
        }
        return activity.getSupportActionBar().getTitle() + " | " + activity.getSupportActionBar().getSubtitle();
    }

    /** Writes the screen, with a showing dialog over it, as a PNG. */
    public void screenshot(File file) throws IOException {
        View screen = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = showingDialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
