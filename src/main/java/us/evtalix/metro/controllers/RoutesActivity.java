package us.evtalix.metro.controllers;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import us.evtalix.metro.R;
import us.evtalix.metro.controllers.helpers.AddPositionToMapTask;
import us.evtalix.metro.controllers.helpers.AddToMapTask;
import us.evtalix.metro.controllers.helpers.Arrival;
import us.evtalix.metro.controllers.helpers.ButtonDetails;
import us.evtalix.metro.controllers.helpers.CurrentMapComponentProvider;
import us.evtalix.metro.controllers.helpers.ExpandAnimation;
import us.evtalix.metro.controllers.helpers.FavouritesAdapter;
import us.evtalix.metro.controllers.helpers.InnerCircleDrawable;
import us.evtalix.metro.controllers.helpers.LargeInnerCircleDrawable;
import us.evtalix.metro.controllers.helpers.ObservableHorizontalScrollView;
import us.evtalix.metro.controllers.helpers.ProgressListener;
import us.evtalix.metro.controllers.helpers.ScrollViewListener;
import us.evtalix.metro.model.CheckGtfsTask;
import us.evtalix.metro.model.MetroDatabaseHelper;
import us.evtalix.metro.model.RetrieveFeedTask;
import us.evtalix.metro.model.entities.Favouritable;
import us.evtalix.metro.model.entities.Route;
import us.evtalix.metro.model.entities.Stop;
import us.evtalix.metro.model.entities.StopTime;
import us.evtalix.metro.model.entities.Trip;
import us.evtalix.metro.model.entities.builders.CachingBuilder;
import us.evtalix.metro.model.entities.builders.RouteBuilder;
import us.evtalix.metro.model.entities.builders.StopBuilder;
import us.evtalix.metro.model.entities.builders.TripBuilder;

/**
 * The main activity.
 */
@SuppressLint("NewApi")
public class RoutesActivity extends AppCompatActivity implements ScrollViewListener, OnCameraChangeListener, OnMarkerClickListener, OnClickListener, OnItemClickListener, OnMapClickListener, LocationListener, ProgressListener {
    /**
     * This is set from onCreate or onResume and cleared in onPause and onDestroy, so readers must
     * expect null while the activity is not in front.
     */
    public static RoutesActivity current = null;

    private SQLiteDatabase database;

    // Constants
    private static final float TEXT_RATIO = 0.3f;
    /**
     * This single value is used for the unselected button's scale, its alpha and, below API 11,
     * its size.
     */
    private static final float SMALL_BUTTON_SCALE = 0.6f;
    /**
     * 30000 ms is 30 seconds between refreshes.
     */
    private static final int UPDATE_INTERVAL = 30000;

    private static final int SEARCH_REQUEST = 1;
    /**
     * This is a one-slot array so the tasks it is passed to can place or swap the progress marker
     * in place. Slot 0 being non-null is how the timer and deselectStop tell that a progress
     * marker exists.
     */
    private final Marker[] progressMarker = new Marker[]{null};
    private final CurrentMapComponentProvider currents = new CurrentMapComponentProvider();

    /**
     * Keyed by route id. The insertion order follows the order in which the buttons were created.
     */
    private Map<String, Button> routeButtons = new LinkedHashMap<>();
    /**
     * Keyed by integer stop id. It is shared with the AddToMapTask instances that draw the
     * markers.
     */
    private SparseArray<Marker> stopMarkers = new SparseArray<>();

    private FavouritesAdapter favouritesAdapter = null;
    private Handler handler = new Handler();

    private GoogleMap map = null;
    private AsyncTask<Void, Void, List<Route>> populateRoutesTask = null;
    /**
     * This task is never executed. It only exists so updateMap can always cancel the previous
     * task, even before the first trip is chosen.
     */
    private AddToMapTask addToMapTask = new AddToMapTask(stopMarkers, null, progressMarker, this.currents);

    private boolean favouritesOpen = false;
    private boolean mapAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        setContentView(R.layout.activity_routes);

        // Open or start the database
        MetroDatabaseHelper.setContext(getApplicationContext());
        MetroDatabaseHelper.copyDatabase();
        database = new MetroDatabaseHelper().getReadableDatabase();
        setup();
    }

    /**
     * When the user returns to the app, we have to reinitialise the
     * map stuff.
     */
    @Override
    protected void onResume() {
        super.onResume();
        current = this;
        // setup reruns only if an earlier attempt did not finish, which avoids registering
        // listeners and the timer twice.
        if (!mapAvailable) {
            setup();
        }

        // We need location info listener, but only if we have access to it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            String provider = locationManager.getBestProvider(new Criteria(), true);
            // The arguments are at most one update per 1000 ms and per 1000 m. The callbacks are
            // empty; onSelectNearestStop reads only the last known location.
            locationManager.requestLocationUpdates(provider, 1000, 1000, this);
        } else if (!askedPermission) {
            // Request permissions
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_ACCESS_LOCATION);
            // The flag is static, so the permission prompt is shown at most once per process.
            askedPermission = true;
        }
    }

    /**
     * When going to pause mode the map has to be shut down gracefully.
     * Also shuts down the location listener.
     */
    @Override
    protected void onPause() {
        super.onPause();
        current = null;

        // Stop listening for movement. Hooray Battery
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationManager.removeUpdates(this);
        }
    }


    /**
     * When the stop is destroyed off memory we should set current to null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        current = null;
        // The refresh timer goes with the screen.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Set up the graphics and listeners for the app.
     */
    private void setup() {
        try {
            // startMaps must run first. Both the route buttons' completion and onAppStart end in
            // selectRoutes, which reads the map projection.
            startMaps();
            populateRoutes();
            setListeners();
            setupRouteHolder();
            setupActionBar();
            setupTimer();

            onAppStart();
            // This is set only after every step has succeeded, so onResume runs setup again after
            // a failure.
            mapAvailable = true;
        } catch (GooglePlayServicesNotAvailableException e) {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int errorCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
            // No dialog is given for an error the user cannot resolve.
            Dialog errorDialog = googleApiAvailability.getErrorDialog(this, errorCode, 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }

    /**
     * Perform all the required set up to get the map working.
     * @throws GooglePlayServicesNotAvailableException Throws if there is no map functionality available.
     */
    private void startMaps() throws GooglePlayServicesNotAvailableException {
        // Get the map
        MapView mapView = (MapView) findViewById(R.id.map);
        // The MapView lifecycle is driven by hand here. The null bundle means no saved map state
        // is restored.
        mapView.onCreate(null);
        mapView.onResume();
        // A null map is reported as missing Play services, with error code 0.
        map = mapView.getMap();
        if (map != null) {
            // Disable map options
            // We have our own Map control options
            UiSettings uiSettings = map.getUiSettings();
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setMyLocationButtonEnabled(false);

            // Move the map somewhere better than Africa
            final GoogleMap map = this.map;
            // The average stop is worked out off the UI thread. onAppStart moves the camera to the
            // same stop synchronously, so this later move lands on the same place.
            AsyncTask<Void, Void, Stop> setAverageStop = new AsyncTask<Void, Void, Stop>() {
                @Override
                protected Stop doInBackground(Void... voids) {
                    return StopBuilder.getInstance(database).getAverageStop();
                }

                @Override
                protected void onPostExecute(Stop stop) {
                    LatLng startCoordinates = new LatLng(stop.getLatitude(), stop.getLongitude());
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(startCoordinates, INITIAL_ZOOM));
                }
            };
            setAverageStop.execute();

            try {
                MapsInitializer.initialize(getApplicationContext());
            } catch (Exception e) {
                // This is wrapped as an Error, so the GooglePlayServicesNotAvailableException
                // catch in setup does not handle it.
                throw new Error(e.getMessage());
            }

            map.setOnCameraChangeListener(this);

            int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (fineLocationPermission == PackageManager.PERMISSION_GRANTED || coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                // Show the user's location on the map when it may be accessed.
                map.setMyLocationEnabled(true);
            }

            // Handle clicks on the map to find out if they selected a stop
            map.setOnMarkerClickListener(this);
            map.setOnMapClickListener(this);
        } else {
            throw new GooglePlayServicesNotAvailableException(0);
        }
    }

    /**
     * Fill the routes box with the initial set of routes.
     */
    private void populateRoutes() {
        final LinearLayout finalRouteHolder = (LinearLayout) findViewById(R.id.routes);
        assert finalRouteHolder != null;
        // Only a fixed height in the layout gives a usable size. MATCH_PARENT or WRAP_CONTENT
        // would come through as -1 or -2, and missing params give 0.
        final int finalHolderHeight;
        ViewGroup.LayoutParams finalHolderSpecs = finalRouteHolder.getLayoutParams();
        if (finalHolderSpecs == null) {
            finalHolderHeight = 0;
        } else {
            finalHolderHeight = finalHolderSpecs.height;
        }
        final Map<String, Button> routeButtons = this.routeButtons;
        final RoutesActivity activity = this;
        new AsyncTask<Void, Void, List<ButtonDetails>>() {
            @Override
            protected List<ButtonDetails> doInBackground(Void... voids) {
                List<ButtonDetails> routeButtonDetails = new ArrayList<>();
                // For example, a holder height of 100 px gives small buttons of 60 px.
                int smallButtonSize = (int) (finalHolderHeight * SMALL_BUTTON_SCALE);

                List<Route> routes = RouteBuilder.getInstance(database).loadAll(new ArrayList<Route>());

                for (Route route : routes) {
                    ButtonDetails details = new ButtonDetails();
                    details.text = route.getShortName();
                    details.tagId = route.getId();
                    details.colour = route.getColour(getApplicationContext());
                    details.textColour = route.getTextColour(getApplicationContext());
                    // From API 11 each button keeps the full holder size and is shrunk with view
                    // scale and alpha, so highlighting can animate it back to 1.0. Below 11 the
                    // small size is drawn into the button itself.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        details.size = finalHolderHeight;
                        details.scaleX = SMALL_BUTTON_SCALE;
                        details.scaleY = SMALL_BUTTON_SCALE;
                        details.alpha = SMALL_BUTTON_SCALE;
                    } else {
                        details.size = smallButtonSize;
                    }
                    routeButtonDetails.add(details);
                }
                return routeButtonDetails;
            }

            /**
             * Replaces the contents of the route holder with the new route buttons.
             */
            @Override
            protected void onPostExecute(List<ButtonDetails> results) {
                // The holder and the map are emptied first, so getButtonForRoute makes a fresh
                // button for every route.
                finalRouteHolder.removeAllViews();
                routeButtons.clear();
                for (ButtonDetails details : results) {
                    Button buttonRoute;
                    // New buttons start out GONE. They only become visible once selectRoutes
                    // finishes and populateRoutesSelector runs.
                    buttonRoute = getButtonForRoute(details.tagId);
                    buttonRoute.setText(details.text);
                    buttonRoute.setTag(R.id.route_id, details.tagId);
                    // Every route button shares one view id so onClick handles them all in one
                    // case. The route is told apart by its R.id.route_id tag.
                    buttonRoute.setId(R.id.route_button);
                    activity.setRouteButtonAppearance(buttonRoute, details.colour, details.textColour, details.size);
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        buttonRoute.setScaleX(details.scaleX);
                        buttonRoute.setScaleY(details.scaleY);
                        buttonRoute.setAlpha(details.alpha);
                    }
                    routeButtons.put(details.tagId, buttonRoute);
                    finalRouteHolder.addView(buttonRoute);
                    buttonRoute.setOnClickListener(activity);
                }
                // This is called after all buttons exist, so the visible-route pass can set their
                // visibility.
                activity.selectRoutes();
            }
        }.execute();
    }

    /**
     * Set listeners for all the buttons etc.
     */
    private void setListeners() {
        // Select the middle route button
        ((ObservableHorizontalScrollView) this.findViewById(R.id.routeScroller)).setScrollViewListener(this);

        // Add a listener to the map buttons
        LinearLayout holder = (LinearLayout) findViewById(R.id.mapButtonsHolder);
        assert holder != null;
        for (int i = 0; i < holder.getChildCount(); i++) {
            // Every child of the holder must be a Button, or this cast fails.
            Button current = (Button) holder.getChildAt(i);
            if (current != null) {
                current.setOnClickListener(this);
            }
        }

        // Set close button listener
        this.findViewById(R.id.closeStop).setOnClickListener(this);
        // Set the show schedule listener
        this.findViewById(R.id.scheduleButton).setOnClickListener(this);
        // Set the search listener
        this.findViewById(R.id.searchStopsButton).setOnClickListener(this);

        // Setup and set the favourites
        favouritesAdapter = new FavouritesAdapter(TripBuilder.getInstance(database).loadFavourites(), StopBuilder.getInstance(database).loadFavourites(), this);
        ((ListView) findViewById(R.id.favourites)).setAdapter(favouritesAdapter);
        // Set listeners for the favourite buttons
        this.findViewById(R.id.favouriteRoute).setOnClickListener(this);
        this.findViewById(R.id.favouriteStop).setOnClickListener(this);
        this.findViewById(R.id.nearestStop).setOnClickListener(this);

        this.findViewById(R.id.help).setOnClickListener(this);

        // Set listeners for the favourites
        ((ListView) this.findViewById(R.id.favourites)).setOnItemClickListener(this);
        // Set listener for the arrivals list
        ((ListView) this.findViewById(R.id.arrivals)).setOnItemClickListener(this);
    }

    private void setupRouteHolder() {
        LinearLayout route = (LinearLayout) this.findViewById(R.id.routes);
        assert route != null;
        ViewTreeObserver observer = route.getViewTreeObserver();
        if (observer != null) {
            // This listener is never removed, so the padding is recomputed on every layout pass,
            // for example when the scroller width changes on rotation.
            observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    setSliderPadding();
                }
            });
        }
    }

    /**
     * Basic setup of the action bar.
     * Required so that this works on Gingerbread.
     */
    private void setupActionBar() {
        // Force the action overflow
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Clearing the framework's private permanent-menu-key flag shows the overflow button
            // even on devices with a hardware menu key. If the field is missing, the exception is
            // only logged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            Log.d("Action bar", "Throws exception");
        }

        // Setup the action bar
        ActionBar bar = getSupportActionBar();
        // Inflating with no parent means the root's layout attributes are not applied.
        RelativeLayout actionBar = (RelativeLayout) getLayoutInflater().inflate(R.layout.route_action_bar, null);
        bar.setCustomView(actionBar);
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        if (actionBar != null) {
            View favsButton = actionBar.findViewById(R.id.favouritesButton);
            if (favsButton != null) {
                favsButton.setOnClickListener(this);
            }
            // Below API 11 an extra button is shown that opens the options menu through onClick.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                View menuButton = actionBar.findViewById(R.id.oldMenuButton);
                menuButton.setVisibility(View.VISIBLE);
                menuButton.setOnClickListener(this);
            }
        }
    }

    /**
     * Start the timer that updates the view at a frequency.
     */
    private void setupTimer() {
        // Run a timer to refresh the labels
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The arrivals are refreshed only while a stop is selected, and the bus position
                // only while a progress marker exists.
                if (currents.getStop() != null) {
                    new RetrieveFeedTask(currents.getStop(), (ListView) findViewById(R.id.arrivals), getApplicationContext()).execute();
                    if (progressMarker[0] != null) {
                        new AddPositionToMapTask(currents.getStop(), map, getApplicationContext(), progressMarker, currents.getArrival(), false, currents).execute();
                    }
                }
                handler.postAtTime(this, System.currentTimeMillis() + UPDATE_INTERVAL);
                handler.postDelayed(this, UPDATE_INTERVAL);
            }
        };
        handler.postAtTime(task, System.currentTimeMillis() + UPDATE_INTERVAL);
        handler.postDelayed(task, UPDATE_INTERVAL);
    }

    /**
     * The method to set button background.
     * Is multiple types to support older platforms.
     * @param newButton The button to change.
     * @param backgroundColour The background colour.
     * @param textColour The text colour.
     * @param size The button diameter.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setRouteButtonAppearance(Button newButton, int backgroundColour, int textColour, int size) {
        // setBackground exists only from API 16, so older platforms use the deprecated call.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            newButton.setBackgroundDrawable(new LargeInnerCircleDrawable(backgroundColour, size).makeUnscaleable(getResources()));
        } else {
            newButton.setBackground(new LargeInnerCircleDrawable(backgroundColour, size).makeUnscaleable(getResources()));
        }
        newButton.setPadding(0, 0, 0, 0);
        newButton.setTextColor(textColour);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        // These margins are raw pixels, not dp.
        params.setMargins(3, 0, 3, 0);
        newButton.setLayoutParams(params);
        newButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (size * TEXT_RATIO));
    }

    /**
     * Sets the slider padding so that the left first element
     * and the right last element can scroll halfway.
     * This forces the scroll bar to "stick" to the centre.
     */
    private void setSliderPadding() {
        // The padding is half the scroller width minus half the first button's width on each side,
        // so both end buttons can reach the centre. For example, 540 - 50 = 490 px for a 1080 px
        // scroller and 100 px buttons.
        LinearLayout mainHolder = (LinearLayout) this.findViewById(R.id.routes);
        assert mainHolder != null;
        ObservableHorizontalScrollView scroll = (ObservableHorizontalScrollView) mainHolder.getParent();

        Button element;
        Boolean addedChild = false;

        // Add a dummy button if none exists - otherwise this fails! :(
        if (mainHolder.getChildCount() > 0) {
            element = (Button) mainHolder.getChildAt(0);
        } else {
            addedChild = true;
            // A freshly added button has not been laid out yet, so its width reads 0 and the
            // padding becomes half the scroller width.
            element = new Button(this);
            element.setText("1");
            mainHolder.addView(element);
        }

        if (scroll != null && element != null) {
            int halfScreenWidth = scroll.getWidth() / 2;
            int halfButtonWidth = element.getWidth() / 2;

            int padding = halfScreenWidth - halfButtonWidth;
            mainHolder.setPadding(padding, 0, padding, 0);

            mainHolder.refreshDrawableState();
        }

        // Get rid of the dummy now that the padding has been set right
        if (addedChild) {
            mainHolder.removeView(element);
        }
    }

    /**
     * We need to set the map to a reasonable default position and zoom level
     * when the user first opens the app.
     */
    private void onAppStart() {
        // This is loaded synchronously on the UI thread. positionMap then triggers the first
        // visible-route pass.
        Stop averageStop = StopBuilder.getInstance(database).getAverageStop();
        positionMap(averageStop.getLatitude(), averageStop.getLongitude(), INITIAL_ZOOM);

        // We need location info listener, but only if we have access to it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            String provider = locationManager.getBestProvider(new Criteria(), true);
            locationManager.requestLocationUpdates(provider, 1000, 1000, this);
        } else if (!askedPermission) {
            // Request permissions
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_ACCESS_LOCATION);
            askedPermission = true;
        }

        (new CheckGtfsTask()).execute(this);
    }

    /**
     * Moves the on screen map to the given position.
     * @param latitude Latitude
     * @param longitude Longitude
     * @param zoomLevel Zoom level
     */
    private void positionMap(double latitude, double longitude, int zoomLevel) {
        LatLng centre = new LatLng(latitude, longitude);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(centre, zoomLevel);
        map.moveCamera(update);
        this.selectRoutes();
    }

    /**
     * Recalculates the routes visible and populates the routes selector.
     * @param newPosition The new position after the camera has moved
     */
    @Override
    public void onCameraChange(CameraPosition newPosition) {
        // While a stop is selected, moving the camera does not change the route list, so the
        // stop's route stays in place.
        if (this.currents.getStop() == null) {
            this.selectRoutes();
        }
    }

    /**
     * Calculates and selects the relevant routes for the currently visible
     * section of the map.
     */
    private void selectRoutes() {
        // Cancelling the earlier lookup stops its onPostExecute from running, so a result for an
        // older camera position cannot overwrite a newer one.
        if (populateRoutesTask != null) {
            populateRoutesTask.cancel(true);
        }
        // Get the map's corners
        final LatLngBounds mapLatLngBounds = map.getProjection().getVisibleRegion().latLngBounds;
        final List<Route> currentRoutes = this.currents.getRoutes();
        // The route selected when the lookup started is captured here. If it is still visible it
        // stays selected; otherwise the first visible route is chosen without moving the map. An
        // empty result leaves the selection as it is.
        final Route currentRoute = this.currents.getRoute();
        populateRoutesTask = new AsyncTask<Void, Void, List<Route>>() {
            @Override
            protected List<Route> doInBackground(Void... voids) {
                return getRelevantRoutes(mapLatLngBounds);
            }

            @Override
            protected void onPostExecute(List<Route> newRoutes) {
                // The captured list is cleared and refilled in place rather than replaced.
                currentRoutes.clear();
                currentRoutes.addAll(newRoutes);
                populateRoutesSelector();
                if (!currentRoutes.contains(currentRoute) && currentRoutes.size() > 0) {
                    selectRoute(currentRoutes.get(0).getId(), true, false);
                }
            }
        };
        populateRoutesTask.execute();
    }

    /**
     * Gets the routes relevant to the current view.
     * @param mapLatLngBounds The bounds of the map. Queries the database for which routes are visible.
     * @return The list of routes in order
     */
    private List<Route> getRelevantRoutes(LatLngBounds mapLatLngBounds) {
        // The bounds are passed in the order north, south, west, east.
        return RouteBuilder.getInstance(database).getRoutesWithin(
                mapLatLngBounds.northeast.latitude,
                mapLatLngBounds.southwest.latitude,
                mapLatLngBounds.southwest.longitude,
                mapLatLngBounds.northeast.longitude,
                database
        );
    }

    /**
     * Populate the route selector.
     */
    private void populateRoutesSelector() {
        // Routes not in the holder get a hidden, detached button from getButtonForRoute, so this
        // loop never meets a missing button.
        List<Route> routes = RouteBuilder.getInstance(database).loadAll(new ArrayList<Route>());
        for (Route route : routes) {
            Button buttonRoute = getButtonForRoute(route.getId());
            if (this.currents.getRoutes().contains(route)) {
                buttonRoute.setVisibility(View.VISIBLE);
            } else {
                buttonRoute.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Retrieves the button for the given route ID.
     * A hidden button is created if none exists yet.
     * @param routeID The route ID appearing in hashmaps
     * @return The button for the route.
     */
    private Button getButtonForRoute(String routeID) {
        // A button created here is not added to any layout.
        if (!this.routeButtons.containsKey(routeID)) {
            Button newButton = new Button(this);
            newButton.setVisibility(View.GONE);
            routeButtons.put(routeID, newButton);
        }
        return this.routeButtons.get(routeID);
    }

    /**
     * Recalculate the middle route button when the route slider is moved.
     * Also calculate the route selection.
     * @param scroller The route scroller
     * @param currentX The current X position
     * @param currentY The current Y position
     * @param oldX The old X position
     * @param oldY The old Y position
     */
    @Override
    public void onScrollChanged(ObservableHorizontalScrollView scroller, int currentX, int currentY, int oldX, int oldY) {
        // Check what the middle x is
        int offset = scroller.getWidth() / 2;

        // Go through all the buttons. Check if any of their coordinate ranges cross the horizontal centre.
        LinearLayout routeHolder = (LinearLayout) this.findViewById(R.id.routes);
        assert routeHolder != null;
        for (int i = 0; i < routeHolder.getChildCount(); i++) {
            View element = routeHolder.getChildAt(i);
            // If this button is in the centre, set the route.
            if (element != null) {
                int leftX = element.getLeft();
                int rightX = leftX + element.getWidth();
                // Both bounds are strict, so a centre landing exactly on a button edge selects
                // nothing.
                if (offset + currentX > leftX && offset + currentX < rightX) {
                    this.onRouteSelectorMove((Button) element);
                }
            }
        }
    }

    /**
     * This recalculates the route when the slider is moved.
     * Selects the route without adjusting the slider.
     * @param selected The selected button.
     */
    private void onRouteSelectorMove(Button selected) {
        // This compares references. It also skips GONE buttons, so scrolling never selects a route
        // hidden for being off the map.
        if (selected != this.currents.getRouteView()) {
            if (selected.getVisibility() != View.GONE) {
                // The selector is not recentred here so it does not fight the user's drag.
                // Centring happens in onScrollRelease instead.
                this.selectRoute((String) selected.getTag(R.id.route_id), false, false);
            }
        }
    }

    /**
     * When the scrolling ceases, centre the routes picker.
     * @param scroller This scroller
     * @param motion The motion event
     */
    @Override
    public void onScrollRelease(ObservableHorizontalScrollView scroller, MotionEvent motion) {
        this.centreRouteSelector();
    }

    /**
     * Move the horizontal scrollview to aline with the current route.
     */
    private void centreRouteSelector() {
        ObservableHorizontalScrollView scroller = (ObservableHorizontalScrollView) this.findViewById(R.id.routeScroller);
        assert scroller != null;

        int offset = scroller.getWidth() / 2;
        // The target is the button's left edge plus half its width minus half the scroller width.
        // For example, 700 + 50 - 540 = 210.
        scroller.smoothScrollTo((this.currents.getRouteView().getLeft() - offset) + (this.currents.getRouteView().getWidth() / 2), 0);
    }

    /**
     * Select the given route.
     * Select the trip on this route that is on the screen or passing through a selected stop.
     * @param routeID The Route ID
     * @param updateSelector Should the route selector be updated?
     * @param changeMap Should the map be repositioned?
     */
    private void selectRoute(String routeID, boolean updateSelector, boolean changeMap) {
        this.currents.setRoute(RouteBuilder.getInstance(database).load(routeID));

        this.populateTripSelectionMenu();
        this.highlightRoute(this.getButtonForRoute(routeID));

        // Select the correct trip on this route
        if (this.currents.getTrip() == null || !this.currents.getTrip().getRouteId().equals(this.currents.getRoute().getId())) {
            if (!changeMap) {
                // Without a map change, the first trip visible on screen is used. If none is
                // visible, the trip is left unchanged.
                List<Trip> trips = this.getRelevantTrips(this.currents.getRoute());
                if (trips.size() > 0) {
                    this.selectTrip(trips.get(0).getId(), false);
                }
            } else {
                // With a map change, the first of all the route's trips is taken, and selectTrip
                // moves the map to it.
                this.selectTrip(this.currents.getRoute().getTrips(this.database).get(0).getId(), true);
            }
        }

        if (updateSelector) {
            this.centreRouteSelector();
        }
    }

    /**
     * Populates the list of trips on this route in the dropdown selector.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void populateTripSelectionMenu() {
        // Invalidating makes the framework call onCreateOptionsMenu again, which rebuilds the trip
        // list.
        supportInvalidateOptionsMenu();
    }

    /**
     * Populates the trip list on the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.routes, menu);
        menu.clear();
        if (this.currents.getRoute() != null) {
            List<Trip> trips = this.getRelevantTrips(this.currents.getRoute());
            for (int i = 0; i < trips.size(); i++) {
                Trip thisTrip = trips.get(i);
                // Each item id is the trip id, which onOptionsItemSelected passes straight to
                // selectTrip. Titles are numbered from 1 in list order.
                menu.add(0, thisTrip.getId(), i, (i + 1) + ". " + thisTrip.getHeadsign() + " - " + thisTrip.getPerceivedDirection());
            }
        } else {
            menu.add(0, 0, 0, "");
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * @param route The route in question
     * @return A list of all the trips on the current selected route that are relevant to this section of the bus line.
     */
    private List<Trip> getRelevantTrips(Route route) {
        final LatLngBounds mapLatLngBounds = this.map.getProjection().getVisibleRegion().latLngBounds;
        return route.getTripsWithin(
                mapLatLngBounds.northeast.latitude,
                mapLatLngBounds.southwest.latitude,
                mapLatLngBounds.southwest.longitude,
                mapLatLngBounds.northeast.longitude,
                this.database
        );
    }

    /**
     * Sets the selected route registered by the database as the current selected route.
     * @param newSelected The new selected route button.
     */
    private void highlightRoute(Button newSelected) {
        this.dehighlightOldRoute();

        this.currents.setRouteView(newSelected);

        // From API 11 the button animates to full scale and alpha over 100 ms. Below that it is
        // redrawn at the full holder height.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            float finalScale = 1.0f;
            AnimatorSet set = new AnimatorSet();
            set.play(ObjectAnimator.ofFloat(newSelected, "scaleX", finalScale)).with(ObjectAnimator.ofFloat(newSelected, "scaleY", finalScale)).with(ObjectAnimator.ofFloat(newSelected, "alpha", finalScale));
            set.setDuration(100);
            set.start();
        } else {
            LinearLayout mainHolder = (LinearLayout) this.findViewById(R.id.routes);
            assert mainHolder != null;
            ViewGroup.LayoutParams oldParams = mainHolder.getLayoutParams();
            int holderHeight = oldParams.height;
            Route route = RouteBuilder.getInstance(database).load(this.currents.getRouteView().getTag(R.id.route_id).toString());
            this.setRouteButtonAppearance(this.currents.getRouteView(), route.getColour(getApplicationContext()), route.getTextColour(getApplicationContext()), holderHeight);
        }
    }

    /**
     * Shrinks the current route to the selector size.
     * Should only happen when a new route is selected.
     */
    private void dehighlightOldRoute() {
        // Reset the old currents.getRouteView() size
        if (this.currents.getRouteView() != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // This shrinks the old button to the unselected scale and alpha, matching how
                // populateRoutes created it.
                float finalScale = SMALL_BUTTON_SCALE;

                AnimatorSet set = new AnimatorSet();
                set.play(ObjectAnimator.ofFloat(this.currents.getRouteView(), "scaleX", finalScale)).with(ObjectAnimator.ofFloat(this.currents.getRouteView(), "scaleY", finalScale)).with(ObjectAnimator.ofFloat(this.currents.getRouteView(), "alpha", finalScale));
                set.setDuration(100);
                set.start();
            } else {
                LinearLayout mainHolder = (LinearLayout) this.findViewById(R.id.routes);
                assert mainHolder != null;
                ViewGroup.LayoutParams oldParams = mainHolder.getLayoutParams();
                int holderHeight = oldParams.height;
                Route route = RouteBuilder.getInstance(database).load(this.currents.getRouteView().getTag(R.id.route_id).toString());
                this.setRouteButtonAppearance(this.currents.getRouteView(), route.getColour(getApplicationContext()), route.getTextColour(getApplicationContext()), (int) (holderHeight * SMALL_BUTTON_SCALE));
            }
        }
    }

    /**
     * When an item in the favourites or arrivals list is selected.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // What's been clicked, set the map to that point.
        if (parent == this.findViewById(R.id.favourites)) {
            Favouritable item = (Favouritable) parent.getItemAtPosition(position);
            if (item instanceof Stop) {
                selectStop(((Stop) item).getId());
            } else if (item instanceof Trip) {
                this.selectTrip(((Trip) item).getId(), true);
            }
            toggleFavourites();
        } else if (parent == this.findViewById(R.id.arrivals)) {
            // If this non-string (therefore link) has been clicked
            if (!parent.getItemAtPosition(position).getClass().equals(String.class)) {
                // selectTrip deselects the stop when it is not on the new trip, so the stop is
                // saved first and selected again afterwards.
                Stop savedStop = this.currents.getStop();
                Arrival arrival = (Arrival) parent.getItemAtPosition(position);
                // If this is not the current bus (i.e. it's at a different position)
                if (arrival.trip != null && arrival.trip != this.currents.getTrip()) {
                    // Set the route and bus to that position
                    this.selectTrip(arrival.trip.getId(), false);
                    // Reselect the old stop
                    this.selectStop(savedStop.getId());

                    this.currents.setArrival(arrival);
                }
                // This runs even when the clicked arrival is on the current trip, so the position
                // marker is refreshed either way.
                new AddPositionToMapTask(this.currents.getStop(), this.map, getApplicationContext(), this.progressMarker, arrival, true, this.currents).execute();
            }
        }
    }

    /**
     * This occurs when an option is selected.
     * Selects the trip based on the identifier.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item id is treated as a trip id, except the blank item shown before any route
        // is chosen, which selects nothing.
        if (this.currents.getRoute() != null) {
            this.selectTrip(item.getItemId(), false);
        }
        return true;
    }

    /**
     * Selects a trip by id
     * @param tripId The trip id to select
     */
    private void selectTrip(int tripId, boolean changeMap) {
        this.currents.setTrip(TripBuilder.getInstance(this.database).load(tripId));

        this.updateHeading();
        this.updateMap();

        // The map moves only when none of the trip's stops are on screen. It uses INITIAL_ZOOM
        // with no stop selected and FULL_ZOOM with one.
        if (changeMap && !this.tripVisible()) {
            Stop averageStop = this.currents.getTrip().getMedianStopTime(this.database).getStop(this.database);
            this.positionMap(averageStop.getLatitude(), averageStop.getLongitude(), this.currents.getStop() == null ? INITIAL_ZOOM : FULL_ZOOM);
        }

        // Change the route if necessary.
        // If the new trip is not on the current route
        if (!this.currents.getTrip().getRouteId().equals(this.currents.getRoute().getId())) {
            // Change the route.
            selectRoute(this.currents.getTrip().getRoute(this.database).getId(), true, changeMap);
        } else if (this.currents.getStop() != null && !this.currentStopInCurrentTrip()) {
            // If the current stop is not on the current trip, deselect it.
            this.deselectStop(true);
        }

        this.updateRouteFavouriteButton();
    }

    /**
     * Makes the route favourite appear whenever needed.
     */
    private void updateRouteFavouriteButton() {
        View favourite = this.findViewById(R.id.favouriteRoute);
        if (this.currents.getTrip().isFavourite(this.database)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                assert favourite != null;
                favourite.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.route_favourite));
            } else {
                assert favourite != null;
                favourite.setBackground(ContextCompat.getDrawable(this, R.drawable.route_favourite));
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                assert favourite != null;
                favourite.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.route_unfavourite));
            } else {
                assert favourite != null;
                favourite.setBackground(ContextCompat.getDrawable(this, R.drawable.route_unfavourite));
            }
        }
    }

    /**
     * If the trip is visible to the user.
     * @return True if a trip is visible. False if otherwise.
     */
    private boolean tripVisible() {
        LatLngBounds bounds = this.map.getProjection().getVisibleRegion().latLngBounds;
        for (StopTime stopTime : this.currents.getTrip().getStopTimes(this.database)) {
            Stop stop = stopTime.getStop(this.database);
            if (stop.isWithinBounds(bounds.northeast.latitude, bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.longitude)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return If the current stop is in the current trip.
     */
    private boolean currentStopInCurrentTrip() {
        return this.currents.getTrip() != null && this.currents.getStop() != null && this.stopInTrip(this.currents.getTrip(), this.currents.getStop());
    }

    /**
     * Finds if a trip contains a certain stop.
     * @param trip The Trip
     * @param stop The Stop
     * @return If the trip contains the stop.
     * This is determined by brute forcing all the stops of this trip. May be slow for long trips.
     */
    private boolean stopInTrip(Trip trip, Stop stop) {
        for (StopTime stopTime : trip.getStopTimes(database)) {
            if (stopTime.getStopId() == stop.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Often the current trip changes so we have to update the heading as well.
     */
    private void updateHeading() {
        TextView heading = (TextView) this.getSupportActionBar().getCustomView().findViewById(R.id.title);
        heading.setText(this.currents.getTrip().getHeadsign());
        heading = (TextView) this.getSupportActionBar().getCustomView().findViewById(R.id.subtitle);
        heading.setText(String.format("%s - %s - %s", this.currents.getTrip().getRoute(this.database).getShortName(), this.currents.getTrip().getRoute(this.database).getLongName(), this.currents.getTrip().getPerceivedDirection()));
    }

    /**
     * Updates the map whenever the trip changes.
     */
    private void updateMap() {
        // Add markers and routes onscreen
        this.addToMapTask.cancel(true);
        // The previous map task is cancelled before the new one starts, so an older trip's markers
        // are not drawn after a newer trip's.
        this.addToMapTask = new AddToMapTask(this.stopMarkers, this.currents.getMarker(), this.progressMarker, currents);
        this.addToMapTask.execute(this.map, this.currents.getTrip(), this.currents.getStop(), this.getResources());
    }

    /**
     * When a marker is clicked we have a stop.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        // When a marker is clicked, check if it is actually a stop marker
        if (!marker.getTitle().equals("")) {
            // If it is, find out WHICH stop is it and current stop point to it.
            this.selectStop(Integer.parseInt(marker.getTitle()));
        }
        // This prevents the default marker behaviour
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SEARCH_REQUEST && resultCode == RESULT_OK) {
            // A missing stopId extra gives 0.
            this.selectStop(data.getIntExtra("stopId", 0));
        }
    }

    /**
     * When a button is clicked, just do stuff.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.route_button:
                this.selectRoute((String) view.getTag(R.id.route_id), true, false);
                break;

            case R.id.scheduleButton:
                if (this.currents.getRoute() != null) {
                    Intent intent = new Intent(this, ScheduleActivity.class);
                    intent.putExtra("routeId", this.currents.getRoute().getId());
                    startActivity(intent);
                }
                break;

            case R.id.searchStopsButton:
                startActivityForResult(new Intent(this, SearchActivity.class), SEARCH_REQUEST);
                break;

            case R.id.help:
                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
                break;

            case R.id.favouriteRoute:
                if (this.currents.getTrip() != null) {
                    // The flipped state is saved before the list and the button are refreshed.
                    this.currents.getTrip().setFavourite(!this.currents.getTrip().isFavourite(database));
                    this.currents.getTrip().saveFavourite();
                    favouritesAdapter.notifyDataSetChanged();
                    this.updateRouteFavouriteButton();
                }
                break;

            case R.id.nearestStop:
                this.onSelectNearestStop();
                break;

            case R.id.favouriteStop:
                if (this.currents.getStop() != null) {
                    this.currents.getStop().setFavourite(!this.currents.getStop().isFavourite(database));
                    this.currents.getStop().saveFavourite(database);
                    favouritesAdapter.notifyDataSetChanged();
                    this.updateStopFavouriteButton();
                }
                break;

            case R.id.closeStop:
                this.deselectStop(true);
                break;

            case R.id.favouritesButton:
                this.toggleFavourites();
                break;

            case R.id.oldMenuButton:
                this.openOptionsMenu();
                break;
        }
    }

    /**
     * Updates the stop favourite image. The logic is here.
     */
    private void updateStopFavouriteButton() {
        View favourite = this.findViewById(R.id.favouriteStop);
        if (this.currents.getStop().isFavourite(this.database)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                assert favourite != null;
                favourite.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.stop_favourite));
            } else {
                assert favourite != null;
                favourite.setBackground(ContextCompat.getDrawable(this, R.drawable.stop_favourite));
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                assert favourite != null;
                favourite.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.stop_unfavourite));
            } else {
                assert favourite != null;
                favourite.setBackground(ContextCompat.getDrawable(this, R.drawable.stop_unfavourite));
            }
        }
    }

    /**
     * Select the stop of the current trip nearest to the user.
     * Nothing is selected if no last known location is available.
     */
    private void onSelectNearestStop() {
        if (this.currents.getTrip() != null) {
            int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (fineLocationPermission == PackageManager.PERMISSION_GRANTED || coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                String provider = locationManager.getBestProvider(new Criteria(), true);
                Location lastLocation = locationManager.getLastKnownLocation(provider);
                if (lastLocation != null) {
                    Stop closest = this.currents.getTrip().getClosestStopTo(lastLocation.getLatitude(), lastLocation.getLongitude(), this.database);
                    selectStop(closest.getId());
                }
            } else if (!askedPermission) {
                // Request permissions
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_ACCESS_LOCATION);
                askedPermission = true;
            }
        }
    }

    /**
     * Selects the given stop
     * @param stopId The stop ID to select.
     */
    private void selectStop(int stopId) {
        // Set the display to display the stop arrival times
        if (this.currents.getStop() == null) {
            // The first selection opens the panel. A later one only deselects the previous stop
            // and leaves the panel open.
            this.showStopInformation();
        } else {
            this.deselectStop(false);
        }
        this.currents.setStop(StopBuilder.getInstance(this.database).load(stopId));

        // If the selected stop is not on any of the relevant trips, find a trip for it.
        if (!this.currentStopInCurrentTrip()) {
            Trip result = tripContainingStopInRoute(this.currents.getStop(), this.currents.getRoute());
            if (result == null) {
                result = tripContainingStopInRoutes(this.currents.getStop());
                if (result == null) {
                    // This is the last fallback after the current route and then every visible
                    // route. It takes the trip of the stop's first stop time, so a stop with no
                    // stop times cannot be selected.
                    result = this.currents.getStop().getStopTimes(this.database).get(0).getTrip(this.database);
                }
            }
            // The stop is already set, so the zoom here is FULL_ZOOM. The chosen trip contains the
            // stop, so selectTrip will not deselect it again.
            this.selectTrip(result.getId(), true);
        }

        // A stop is highlighted only if its marker has already been drawn for the current trip.
        if (stopMarkers.get(this.currents.getStop().getId()) != null) {
            this.currents.getMarker()[0] = stopMarkers.get(this.currents.getStop().getId());
            this.highlightStop();
        }
        // This runs after any map move made by selectTrip, so the camera always ends centred on
        // the stop at FULL_ZOOM.
        this.positionMap(this.currents.getStop().getLatitude(), this.currents.getStop().getLongitude(), FULL_ZOOM);

        this.updateStopFavouriteButton();

        this.updateStopInformation();
    }

    /**
     * Maximises the stop details.
     */
    private void showStopInformation() {
        RelativeLayout stopInfo = (RelativeLayout) this.findViewById(R.id.stopInfo);
        assert stopInfo != null;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stopInfo.getLayoutParams();
        if (params != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Animation animation = new ExpandAnimation(params.weight, 1, stopInfo);
                animation.setDuration(100);
                stopInfo.startAnimation(animation);
            } else {
                params.weight = 1;
                stopInfo.setLayoutParams(params);
            }
        }
        // Opening the panel clears the stop, so callers must set the new stop afterwards.
        this.currents.setStop(null);
    }

    /**
     * If a stop is in a route, find a trip containing that stop.
     * @param stop The Stop
     * @param route The Route
     * @return If found this is the Trip object.
     */
    private Trip tripContainingStopInRoute(Stop stop, Route route) {
        return TripBuilder.getInstance(this.database).loadTripContainingStopInRoute(stop, route);
    }

    /**
     * If a stop is not contained in any section in any of the currently visible trips,
     * find ANY trip containing this stop, within the current routes.
     * @param stop The stop
     * @return The trip object. Null if none exists.
     */
    private Trip tripContainingStopInRoutes(Stop stop) {
        for (Route route : this.currents.getRoutes()) {
            Trip result = this.tripContainingStopInRoute(stop, route);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Mark the highlighted stop with a green dot.
     */
    private void highlightStop() {
        if (this.currents.getMarker()[0] != null) {
            // The colour is ARGB, opaque green. 15 dp becomes pixels by screen density; for
            // example, a density of 2.0 gives 30 px.
            this.currents.getMarker()[0].setIcon(BitmapDescriptorFactory.fromBitmap(new InnerCircleDrawable(0xff00ff00, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics())).makeBitmap()));
        }
    }

    /**
     * If the user has selected a stop this method is called to update
     * the display.
     */
    private void updateStopInformation() {
        // Now show and update the stop info
        ((TextView) this.findViewById(R.id.stopTitle)).setText(this.currents.getStop().getName());
        this.updateStopArrivals();
    }

    /**
     * Erm updates the stop arrivals.
     */
    private void updateStopArrivals() {
        ((ListView) this.findViewById(R.id.arrivals)).setAdapter(new ArrayAdapter<>(this.getApplicationContext(), android.R.layout.simple_list_item_1, new String[]{"Loading arrivals, please wait"}));
        new RetrieveFeedTask(this.currents.getStop(), (ListView) this.findViewById(R.id.arrivals), this.getApplicationContext()).execute();
    }

    /**
     * Deselects the stop that is selected by the user.
     * This happens when the trip changes.
     * @param nullify Should the stop information be hidden?
     */
    private void deselectStop(boolean nullify) {
        // Removing the progress marker also drops its saved options, so the timer stops updating
        // it.
        if (this.progressMarker[0] != null) {
            this.progressMarker[0].remove();
            this.progressMarker[0] = null;
            this.currents.markerOptions = null;
        }

        // Dehighlight the map, but leave the information on-screen
        this.dehighlightOldStop();

        if (nullify) {
            // The map moves before the panel closes, since closing it clears the stop.
            if (this.currents.getStop() != null) {
                this.positionMap(this.currents.getStop().getLatitude(), this.currents.getStop().getLongitude(), INITIAL_ZOOM);
            }

            this.closeStopInformation();
        }
        // The marker slot and the stop are cleared only after the old marker has been
        // dehighlighted.
        this.currents.getMarker()[0] = null;
        this.currents.setStop(null);

        // If the current trip is not selected, or the stop is off-screen
        if (!this.currents.getTrip().getRouteId().equals(this.currents.getRoute().getId()) || !this.tripVisible()) {
            // Select the current route to show routes that can be seen.
            selectRoute(this.currents.getRoute().getId(), true, true);
        }
    }

    /**
     * Reset the highlighted stop to a grey dot.
     */
    private void dehighlightOldStop() {
        if (this.currents.getMarker()[0] != null) {
            // Opaque grey at the same 15 dp size as the highlight.
            this.currents.getMarker()[0].setIcon(BitmapDescriptorFactory.fromBitmap(new InnerCircleDrawable(0xff888888, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources().getDisplayMetrics())).makeBitmap()));
        }
    }

    /**
     * Minimises the stop information.
     */
    private void closeStopInformation() {
        RelativeLayout stopInfo = (RelativeLayout) this.findViewById(R.id.stopInfo);
        assert stopInfo != null;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) stopInfo.getLayoutParams();
        if (params != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                Animation animation = new ExpandAnimation(params.weight, 0, stopInfo);
                animation.setDuration(100);
                stopInfo.startAnimation(animation);
            } else {
                params.weight = 0;
                stopInfo.setLayoutParams(params);
            }
        }
        // Closing the panel also clears the current stop.
        this.currents.setStop(null);
    }

    /**
     * If this is low on memory, clean up the journery-related data.
     * Forget it.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (this.currents.getTrip() != null) {
            this.currents.getTrip().forgetRelated();
        }
        if (this.currents.getRoute() != null) {
            this.currents.getRoute().forgetRelated();
        }
        // The current trip and route drop their related data before the builder caches are
        // flushed.
        CachingBuilder.flushCaches(database);
    }

    private void toggleFavourites() {
        float favourites;
        if (!favouritesOpen) {
            // The favourites panel takes weight 0.8 when open and 0 when closed.
            favourites = 0.8f;
        } else {
            favourites = 0;
        }
        favouritesOpen = !favouritesOpen;

        LinearLayout favouritesHolder = (LinearLayout) findViewById(R.id.favouritesHolder);
        assert favouritesHolder != null;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) favouritesHolder.getLayoutParams();
        if (params != null) {
            params.weight = favourites;
            favouritesHolder.setLayoutParams(params);
        }
    }

    /**
     * When the back button is pressed we have to minimise the stop info.
     */
    @Override
    public void onBackPressed() {
        // Back closes favourites first, then the stop panel, and only then leaves the activity.
        if (favouritesOpen) {
            toggleFavourites();
        } else {
            if (this.currents.getStop() != null) {
                this.deselectStop(false);
                this.closeStopInformation();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * When the map is tapped. Fired when the map is tapped at point.
     * @param point Can be deserialized to latitude & longitude
     */
    @Override
    public void onMapClick(LatLng point) {
        // A map tap closes favourites first and otherwise closes the stop panel.
        if (favouritesOpen) {
            toggleFavourites();
        } else {
            if (this.currents.getStop() != null) {
                this.deselectStop(false);
                this.closeStopInformation();
            }
        }
    }

    /**
     * Location listener function we want nothing
     * @param location The new location of the user
     */
    @Override
    public void onLocationChanged(Location location) {}

    /**
     * Location listener function we want nothing
     * @param provider The location provider
     * @param status The location status
     * @param extras Some extra variables
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Location listener function we want nothing
     * @param provider The new location provider
     */
    @Override
    public void onProviderEnabled(String provider) {}

    /**
     * Location listener function we want nothing
     * @param provider The new location provider
     */
    @Override
    public void onProviderDisabled(String provider) {}

    /**
     * The cast truncates, so 42.7 shows as 42.
     */
    @Override
    public void receiveUpdate(float percent) {
        ((ProgressBar) findViewById(R.id.progressBar)).setProgress((int) percent);
    }

    @Override
    public void receiveError(Exception ex) {
        // The updating banner is hidden before the failure dialog is shown.
        findViewById(R.id.updatingHolder).setVisibility(View.GONE);

        int icon = android.R.drawable.ic_dialog_alert;
        String title = getResources().getString(R.string.failed_update);
        String message = getResources().getString(R.string.failed_update_message);
        String okayButton = getResources().getString(android.R.string.ok);
        new AlertDialog.Builder(this).setIcon(icon).setTitle(title).setMessage(message).setNeutralButton(okayButton, null).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Here updates start only when both permissions are granted.
        if (fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED) {
            // Start location updates once both permissions are granted.
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            String provider = locationManager.getBestProvider(new Criteria(), true);
            locationManager.requestLocationUpdates(provider, 1000, 1000, this);
        }
    }

    /**
     * INITIAL_ZOOM shows a whole area and FULL_ZOOM is used when a single stop is selected.
     */
    public static final int INITIAL_ZOOM = 13;
    public static final int FULL_ZOOM = 16;
    private static final int PERMISSION_REQUEST_ACCESS_LOCATION = 0;
    /**
     * This is shared across every instance, so the prompt is asked at most once per process.
     */
    private static boolean askedPermission = false;
}
