package de.quavanex.app.frontend.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.TransitionDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.devspark.robototextview.util.RobotoTypefaceUtils;
import com.devspark.robototextview.util.RobotoTypefaceManager;
import com.devspark.robototextview.widget.RobotoButton;
import com.devspark.robototextview.widget.RobotoEditText;
import com.devspark.robototextview.widget.RobotoTextView;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import de.quavanex.app.R;
import de.quavanex.app.backend.FluidSettings;
import de.quavanex.app.backend.PetrolManager;
import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.CustomLocation;
import de.quavanex.app.backend.events.MapUIOptions;
import de.quavanex.app.backend.events.PriceTypeSelectedEvent;
import de.quavanex.app.backend.events.SearchRequestEvent;
import de.quavanex.app.backend.events.SenderEvent;
import de.quavanex.app.backend.network.DataFetcher;
import de.quavanex.app.backend.network.DataSender;
import de.quavanex.app.frontend.FluidApplication;
import de.quavanex.app.frontend.components.FluidDismissableFrameLayout;
import de.quavanex.app.frontend.components.FluidSwitch;
import de.quavanex.app.frontend.components.RecentCustomLocationsLayout;
import de.quavanex.app.frontend.fragments.QuavaNexMapFragment;
import de.quavanex.app.frontend.fragments.StationDetailFragmentSingular;
import de.quavanex.app.frontend.fragments.StationListFragmentSingular;
import de.quavanex.app.frontend.fragments.UIMapFragmentSingular;
import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Hosts the station list, the map and the station detail overlay. mapSpring moves between list (0)
 * and map (1), and the overlay spring moves between closed (0) and open (1). toolbarState records
 * which of the two the toolbar currently shows.
 */
public class StartScreen extends LocationActivity implements View.OnClickListener,  AdapterView.OnItemSelectedListener  {

    public static final String TAG = "QuavaNex.StartScreen";
    public static final String TAG_LIST_FRAGMENT = "tag_list_fragment";
    public static final String TAG_MAP_FRAGMENT = "tag_map_fragment";
    public static final String TAG_DETAIL_FRAGMENT = "tag_station_detail_fragment";

    private static final String PREFS_HIDE_CLOSED_STATIONS = "prefs_hide_closed_stations";
    private static final String SPRING_MAP = "spring_map";
    private static final String SPRING_DETAIL = "spring_detail";
    private static final String DETAIL_STATION = "detail_station";
    /**
     * Toolbar states passed to setToolbarState; any other value is handled as TOOLBAR_STATE_LIST.
     */
    private static final int TOOLBAR_STATE_LIST = 0;
    private static final int TOOLBAR_STATE_MAP = 1;
    private static final int TOOLBAR_STATE_DETAIL = 2;

    @InjectView(R.id.toolbar) public Toolbar toolbar;
    @InjectView(R.id.toolbar_title) public TextSwitcher toolbarTitle;
    @InjectView(R.id.toolbar_btn_map) public ImageButton toolbarButtonMap;
    @InjectView(R.id.toolbar_fueltype) public Spinner toolbarSpinnerType;

    @InjectView(R.id.drawer_layout) public DrawerLayout completeContainer;
    @InjectView(R.id.ad_container) public FrameLayout adContainer;
    @InjectView(R.id.list_container) public FrameLayout listContainer;
    @InjectView(R.id.list_overlay_container) public FluidDismissableFrameLayout listOverlayContainer;
    @InjectView(R.id.map_container) public FrameLayout mapContainer;
    @InjectView(R.id.left_drawer_container) public ScrollView leftDrawer;

    //Drawer Menu and associated
    @InjectView(R.id.dm_btn_feedback)   public RobotoButton menuFeedbackBtn;
    @InjectView(R.id.dm_btn_settings)   public RobotoButton menuSettingsBtn;
    @InjectView(R.id.dm_loc_action_btn) public ImageButton menuLocationBtn;
    @InjectView(R.id.dm_loc_progress_spinner) public ProgressBar menuLocationProgressSpinner;
    @InjectView(R.id.dm_loc_et)         public RobotoEditText menuLocationField;
    @InjectView(R.id.dm_location_history) public RecentCustomLocationsLayout menuRecentCustomLocations;
    @InjectView(R.id.dm_switch_hide_closed) public FluidSwitch menuHideClosedSwitch;

    private PetrolManager petrolManager;
    private AdView bannerAdBottom;

    private ActionBarDrawerToggle drawerToggle;

    private UIMapFragmentSingular mapFragment;
    private Spring mapSpring;

    /**
     * Shared by both spring listeners. It is true once the toolbar icon has rotated past its
     * halfway point, so the toolbar state is switched only once per crossing of 0.5.
     */
    private boolean iconFlipped;

    private TransitionDrawable mToolBarBackground;
    private int toolbarState;
    /**
     * Spring value sampled during a pinch. It is only updated when the spring has moved more than
     * 0.1 away from it, and on release it decides whether the map opens or closes.
     */
    private double previousValue;
    /**
     * While true, pinch input is ignored. It is set when a pinch release opens the map and cleared
     * when the map spring drops back below 0.5 or a release closes it.
     */
    private boolean stateClosed;

    /**
     * Finger distance, or for three fingers the triangle size, measured when the pointer count
     * changed. distCurrent is compared against it.
     */
    private float dist0;
    private float distCurrent;
    /**
     * Pointer count of the previous touch event. A drop from above 1 to 1 or less marks a pinch
     * release.
     */
    private int lastPointerCount;

    //New Analytics interface

    private Tracker mTracker;


    /**
     * The same instance is changed and reposted as a sticky event on every hide-closed toggle.
     */
    public MapUIOptions filterOptions = new MapUIOptions();

    private PetrolStation mCurrentDetailStation;

    /**
     * Set once the map fragment posts itself on the event bus.
     */
    private boolean mapFragmentReady = false;

    //----------------------------------------------------------------------------------------------
    // EVENT BUS
    //----------------------------------------------------------------------------------------------

    public void onEvent(SenderEvent event) {
        // Result of a feedback send started from the feedback dialog.
        if (event.successful) {
            Toast.makeText(this, getResources().getString(R.string.feedback_success) + " <3", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getResources().getString(R.string.feedback_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Trigger a fetching event whenever new search request comes in.
     * @param event
     */
    public void onEvent(SearchRequestEvent event) {
        // Center and radius are passed to the fetcher unchanged.
        LatLng centerPoint = event.getLocation();
        int radius = event.getRadius();
        Utils.v("LastRadius", "Received search request radius " + radius);
        DataFetcher.fetchGrundDaten(centerPoint, radius);
    }

    /**
     * EventBus dispatches by parameter type, so the fragment posting itself serves as its ready
     * signal.
     */
    public void onEvent(QuavaNexMapFragment mapFragment) {
        Utils.d("Lifecycle", "mMapFragment is ready");
        mapFragmentReady = true;

        //TODO make to fit all gas stations
    }



    public void onEvent(CustomLocation customLocation) {
        //Add a location from a long click on the map
        if (customLocation.isFromMapClick()) {
            LatLng latLng = customLocation.getLatLng();
            DecimalFormat df = new DecimalFormat("0.0000");
            menuRecentCustomLocations.addLocation(getResources().getString(R.string.map_selected_position) + ", "
                    + getResources().getString(R.string.latitude_short) + " " + df.format(latLng.latitude) +
                    " " + getResources().getString(R.string.longitute_short) + " " + df.format(latLng.longitude),
                    latLng.latitude, latLng.longitude, true, true, true);
        }
    }



    //----------------------------------------------------------------------------------------------
    // LIFECYCLE
    //----------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are injected before anything touches the @InjectView fields.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_start);
        ButterKnife.inject(this);

        //Obtain the shared Tracker instance
        FluidApplication application = (FluidApplication) getApplication();
        mTracker = application.getTracker();

        mTracker.setScreenName("StartScreen");
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableAutoActivityTracking(true);
        mTracker.enableExceptionReporting(true);


        // The ad container is filled and made visible before the rest of the screen is set up.
        loadAdBannerInto(adContainer);

        //Init components
        petrolManager = new PetrolManager();

        //Load current fuel type
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Sticky post, so subscribers that register later, such as fragments added below, still
        // receive the stored fuel type.
        int currentFuelType = preferences.getInt(FluidSettings.FUEL_TYPE, PetrolStation.E10);

        //Notify subscribers of the fuel type
        EventBus.getDefault().postSticky(PriceTypeSelectedEvent.make(currentFuelType));

        setupToolbarAndDrawer();
        toolbarSpinnerType.setSelection(currentFuelType == PetrolStation.DIESEL ? 2 : currentFuelType - 1);


        //Spring container
        SpringSystem springSystem = SpringSystem.create();
        // A new spring is created on every onCreate. The restored map fragment therefore needs
        // setParentSpring again below.
        mapSpring = springSystem.createSpring();
        mapSpring.addListener(new MapSpringListener());

        listOverlayContainer.getSpring().addListener(new ListSlideListener());


        /**
         * Fragments
         */
        FragmentManager fm = getSupportFragmentManager();


        // After recreation the FragmentManager has already restored the tagged fragment. It is
        // reused so that a second copy is not stacked on the container.
        StationListFragmentSingular stationListFragment = (StationListFragmentSingular) fm.findFragmentByTag(TAG_LIST_FRAGMENT);

        if (stationListFragment == null) {
            stationListFragment = StationListFragmentSingular.make();

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.list_container, stationListFragment, TAG_LIST_FRAGMENT);
            ft.commit();
        }



        mapFragment = (UIMapFragmentSingular) fm.findFragmentByTag(TAG_MAP_FRAGMENT);

        if (mapFragment == null) {
            mapFragment = UIMapFragmentSingular.make();

            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.map_container, mapFragment, TAG_MAP_FRAGMENT);
            ft.commit();
        }

        // Runs for both a new and a restored fragment, because the spring object is new in each
        // onCreate.
        mapFragment.setParentSpring(mapSpring);




        //Handle layout context and events dependend actions here
        completeContainer.getViewTreeObserver().addOnGlobalLayoutListener(new OnLayoutReadyListener(completeContainer, savedInstanceState));
    }


    /**
     * Executed after the view hierarchy is available.
     */
    private class OnLayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * One-shot setup after the first layout. It removes itself once it has run.
         */
        private final DrawerLayout container;
        private final Bundle savedState;

        @Override
        public void onGlobalLayout() {

            // Places the map fully below the screen, which matches mapSpring at 0.
            mapContainer.setTranslationY(mapContainer.getHeight());
            listOverlayContainer.setup();

            // Saved end values are applied directly so that a spring that was still animating when
            // saved comes back at its target.
            if (isRestored()) {
                double mapSpringEndValue = savedState.getDouble(SPRING_MAP);
                double detailSpringEndValue = savedState.getDouble(SPRING_DETAIL);

                //Use the end value to preserve full/partial states and not just the original state
                mapSpring.setCurrentValue(mapSpringEndValue, true);

                Utils.v("StateReset", "map Spring end value = " +  mapSpringEndValue);

                if (mapSpringEndValue >= 1) {
                    setToolbarState(TOOLBAR_STATE_MAP);
                } else {
                    setToolbarState(TOOLBAR_STATE_LIST);
                }

                listOverlayContainer.getSpring().setCurrentValue(detailSpringEndValue, true);
                // ListSlideListener reads this station when the restored detail overlay closes.
                mCurrentDetailStation = (PetrolStation) savedState.getSerializable(DETAIL_STATION);
            }


            // Without removal, every later layout pass would push the map back off screen.
            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        public OnLayoutReadyListener(DrawerLayout view, Bundle savedState) {
            this.container = view;
            this.savedState = savedState;
        }

        private boolean isRestored() {
            return savedState != null;
        }
    }


    private void setupToolbarAndDrawer() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this); //TODO get the prefs object from somewhere else

        /**
         * Setup the toolbar items
         */

        //-------------------------------------------------------------------------------------
        // Setup Toolbar background transition
        //-------------------------------------------------------------------------------------

        mToolBarBackground = (TransitionDrawable) getResources().getDrawable(R.drawable.toolbar_transition);
        // With cross fade the first layer fades out while the second fades in. setToolbarState
        // switches between them over 250 ms.
        mToolBarBackground.setCrossFadeEnabled(true);


        toolbar.setBackground(mToolBarBackground);

        //-------------------------------------------------------------------------------------
        // Setup toolbar title switcher
        //-------------------------------------------------------------------------------------

        float actionbarTextSize = Utils.pxToDp(this, Utils.getActionBarHeightPx(this) * 0.55f);

        // A TextSwitcher takes exactly two children and alternates between them; adding a third
        // throws.
        toolbarTitle.addView(createToolbarTitle(Gravity.START | Gravity.CENTER_VERTICAL, actionbarTextSize, Color.WHITE));
        toolbarTitle.addView(createToolbarTitle(Gravity.START | Gravity.CENTER_VERTICAL, actionbarTextSize, Color.WHITE));

        toolbarTitle.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
        toolbarTitle.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));
        toolbarTitle.setText(getResources().getString(R.string.petrolstations));




        //-------------------------------------------------------------------------------------
        // Setup fuel type spinner and drawer for toolbar
        //-------------------------------------------------------------------------------------
        ArrayAdapter<CharSequence> fuelTypeSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.fueltypes_array,
                R.layout.spinner_custom_item);
        fuelTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The Spinner reports its initial selection after layout, so onItemSelected also runs once
        // at startup.
        toolbarSpinnerType.setAdapter(fuelTypeSpinnerAdapter);
        toolbarSpinnerType.setOnItemSelectedListener(this);


        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            // The TextSwitcher shows the title, so the action bar's own title is hidden.
            actionBar.setDisplayShowTitleEnabled(false);
        }

        toolbarButtonMap.setOnClickListener(new ToolbarItemClickListener());

        // The 0 arguments are the open and close accessibility description resources.
        drawerToggle = new StartScreenDrawerToggle(this, completeContainer, 0, 0); //TODO implement this

        completeContainer.setDrawerListener(drawerToggle);
        completeContainer.setOnDragListener(null); //Remove default drag listener

        // ***********************************************************
        // Setup Listeners
        // ***********************************************************
        menuLocationField.setImeActionLabel(getResources().getString(R.string.search), KeyEvent.KEYCODE_ENTER);

        menuLocationField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {

                // event is null when the IME action button is used instead of a key. Only the
                // Enter key's down event starts a search. Returning false leaves default handling in place.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    findCustomLocation();
                }


                return false;
            }
        });
        menuLocationBtn.setOnClickListener(this);
        menuFeedbackBtn.setOnClickListener(this);
        menuSettingsBtn.setOnClickListener(this);

        menuHideClosedSwitch.setOnSwitchListener(new FluidSwitch.OnSwitchListener() {
            @Override
            public void onToggled(FluidSwitch fluidSwitch, boolean newValue) {
                //Set flag in the MapUIOptions and fire broadcast event
                filterOptions.setHideClosed(newValue);
                // Sticky, so map and list subscribers that attach later get the current filter.
                EventBus.getDefault().postSticky(filterOptions);

                //Save user state to preference
                prefs.edit().putBoolean(PREFS_HIDE_CLOSED_STATIONS, newValue).apply();
            }
        });

        //Restore the initial state of the hide closed switch
        boolean hideClosedSwitchState = prefs.getBoolean(PREFS_HIDE_CLOSED_STATIONS, false);
        // Applies the stored flag without animation. It defaults to false on first run.
        menuHideClosedSwitch.setStateInstantly(hideClosedSwitchState);
    }

    //Basic banner advertisement
    private void loadAdBannerInto(FrameLayout container) {
        // Create the adView.
        bannerAdBottom = new AdView(this);
        bannerAdBottom.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        bannerAdBottom.setAdSize(AdSize.BANNER);
        container.addView(bannerAdBottom);

        // Initiate a generic request
        AdRequest adRequest = new AdRequest.Builder().build();

        bannerAdBottom.loadAd(adRequest);

        // The container is shown only once the ad view is inside it.
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        // The ad is paused before the activity pauses and resumed after it resumes.
        bannerAdBottom.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        bannerAdBottom.resume();
    }

    @Override
    public void onDestroy() {
        bannerAdBottom.destroy();
        super.onDestroy();
    }




    /**
     * Handles fuel type Spinner selection (changing colors and Events)
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

        // Child 0 is the view of the selected item, and it is null before the Spinner's first
        // layout.
        if (toolbarSpinnerType != null && toolbarSpinnerType.getChildAt(0) != null) {

            //TODO move color handling into the method which switches state as well
            //Change color as needed
            if (toolbarState == TOOLBAR_STATE_MAP) { //White if map
                ((TextView) toolbarSpinnerType.getChildAt(0)).setTextColor(Color.WHITE);
            } else { //Red-ish if list view
                ((TextView) toolbarSpinnerType.getChildAt(0)).setTextColor(getResources().getColor(R.color.quavanex_red_dark));
            }

        }

        int selectedType;

        //TODO make polymorphic
        switch (pos) {
            case 1: selectedType = PetrolStation.E10; break;
            case 2: selectedType = PetrolStation.DIESEL; break;
            default: selectedType = PetrolStation.E5;
        }

        // Sticky, so subscribers that register later still get the last selected type.
        EventBus.getDefault().postSticky(PriceTypeSelectedEvent.make(selectedType)); //Send the event
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // End values are saved, not current ones, so a screen rotated mid-animation restores to
        // where it was heading.
        outState.putDouble(SPRING_MAP, mapSpring.getEndValue());
        outState.putDouble(SPRING_DETAIL, listOverlayContainer.getSpring().getEndValue());
        outState.putSerializable(DETAIL_STATION, mCurrentDetailStation);
        Utils.v("FluidState", "Saving map spring value of " + mapSpring.getEndValue());
    }



    /**
     * Called after onStart when the activity is being re-initialized to synchronize the state
     * of the drawer indicator/affordance with the linked DrawerLayout.
     */
    @Override
    protected void onPostCreate(Bundle savedState) {
        super.onPostCreate(savedState);
        this.drawerToggle.syncState();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Use the back button to navigate to the one level lower view
     */
    @Override
    public void onBackPressed() {
        // Order matters. An open drawer closes first, then the map (its drag pager before the map
        // itself), then the detail overlay. Only after that does the activity finish.
        if (completeContainer.isDrawerOpen(Gravity.LEFT)) { //TODO Problem when drawer open and press back
            this.completeContainer.closeDrawer(Gravity.LEFT);
        } else if (mapSpring.getEndValue() == 1.0f) {

            if (mapFragment.isDragPagerOpen()) {
                mapFragment.closeDragPager();
            } else {
                toggleMapList();
            }
        } else if (stationDetailScreenOpen()) {
            closeStationDetails();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Deals with the left drawer menu navigation
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Every item is consumed because the method always returns true.
                if (completeContainer.isDrawerOpen(leftDrawer)) completeContainer.closeDrawer(leftDrawer);
                else completeContainer.openDrawer(leftDrawer);
                break;
            default:
                break;
        }

        return true;
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dm_btn_feedback:
                startFeedbackDialog();
                break;
            case R.id.dm_btn_settings:
                openSettings();
                break;
            case R.id.dm_loc_action_btn:
                findCustomLocation();
                break;
        }
    }






    //----------------------------------------------------------------------------------------------
    // Custom Location
    //----------------------------------------------------------------------------------------------

    /**
     * Process a location the user has entered and try to find it on the map and in screen center
     */
    public void findCustomLocation() {
        Utils.v("FindingAddress", "Geocoding start");

        //Starts the flow which will end up in moving the map to a new location
        String locationName = menuLocationField.getText().toString();
        new LocationSearchAsyncTask().execute(locationName);
    }

    /**
     * Geocodes the entered location name and adds a German match to the recent locations
     */
    private class LocationSearchAsyncTask extends AsyncTask<String, Void, LatLng> {
        /**
         * Geocoding runs off the UI thread. The button is swapped for a progress spinner in
         * onPreExecute and swapped back in onPostExecute.
         */
        private Address address;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            menuLocationBtn.setVisibility(View.GONE);
            menuLocationProgressSpinner.setVisibility(View.VISIBLE);

        }


        @Override
        protected void onPostExecute(LatLng location) {

            if (location != null) {

                //If valid, add to recents
                if (location.latitude != 0 && location.longitude != 0) {

                    String locationName;
                    if (!TextUtils.isEmpty(address.getAddressLine(0)) && !TextUtils.isEmpty(address.getAddressLine(1))) {
                        locationName = address.getAddressLine(0) + ",\n" + address.getAddressLine(1);
                    } else {
                        locationName = address.getAddressLine(0);
                    }

                    menuRecentCustomLocations.addLocation(locationName, location.latitude,
                            location.longitude, true, true, false);
                }

                menuLocationBtn.setVisibility(View.VISIBLE);
                menuLocationProgressSpinner.setVisibility(View.GONE);
            }
        }

        @Override
        protected LatLng doInBackground(String... strings) {

            Geocoder gc = new Geocoder(StartScreen.this);

            String locationName = strings[0];

            //Geocoder.geocode to GPS coords from entered address
            List<Address> adresses = null;
            try {
                // Up to 10 candidates. On IOException the list stays null and the task returns
                // (0,0).
                adresses = gc.getFromLocationName(locationName, 10);
            } catch (IOException e) {
                e.printStackTrace();
            }


            double lat = 0;
            double lon = 0;
            if (adresses != null) {

                //LOOP through address(es)
                for (int i = 0; i < adresses.size(); ++i) {
                    Address candidate = adresses.get(i);
                    Utils.v("FindingAddress", "searching:" + candidate.toString());

                    for (int j = 0; j <= candidate.getMaxAddressLineIndex(); ++j) {
                        String countryCode = candidate.getCountryCode();

                        if (!StringUtils.isEmpty(countryCode) && countryCode.equals("DE")) {
                            Utils.v("FindingAddress", "found location : " + candidate.toString());

                            lat = candidate.getLatitude();
                            lon = candidate.getLongitude();

                            //Hand over address variable to PostExecute
                            this.address = candidate;
                        }

                    }
                }
            }

            return new LatLng(lat,lon);

        }


    }



    //----------------------------------------------------------------------------------------------
    // Text Switcher
    //----------------------------------------------------------------------------------------------


    //TODO: create in the xml and make inflatable to avoid redundancy
    private RobotoTextView createToolbarTitle(int gravity, float textSize, int textColor) {
        // Both switcher children are built the same way, so switching titles does not change their
        // look.
        RobotoTextView textView = new RobotoTextView(this);
        textView.setGravity(gravity);
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        // Like the action bar's own title: one line, ended with "..." where it does not fit.
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        Typeface typeface = RobotoTypefaceManager.obtainTypeface(this, RobotoTypefaceManager.Typeface.ROBOTO_SLAB_REGULAR);
        RobotoTypefaceUtils.setup(textView, typeface);
        return textView;
    }

    public void showStationOnMap(PetrolStation station) {

        closeStationDetails();
        toggleMapList(); //TODO this needs to be changed since it just runs the spring, whereas the aim is to trigger map locator method

        //TODO Add animation to draw attention to the marker (Maybe transition anim for black r/o symbol)
        //TODO only close the sheet once the animation is finished

        mapFragment.focusStation(station, 13.5f, false);
    }





    //----------------------------------------------------------------------------------------------
    // Toolbar & Drawer menu handling
    //----------------------------------------------------------------------------------------------



    // View.OnClickListener
    private class ToolbarItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.toolbar_btn_map:


                    // In detail state the button closes the overlay instead of switching between
                    // map and list.
                    if (toolbarState == TOOLBAR_STATE_DETAIL) {
                        closeStationDetails();
                    } else {
                        toggleMapList();
                    }
                    break;
            }
        }
    }



    /**
     * Updates icon, title, spinner text color and background for the given state. toolbarState is
     * written at the end because the LIST branch reads the previous state.
     */
    private void setToolbarState(int state) {

        switch (state) {
            case TOOLBAR_STATE_MAP:
                Utils.v("ToolbarState", "Set toolbar state to TOOLBAR_STATE_MAP");
                //Change the inner icon and start the color transition
                toolbarButtonMap.setImageDrawable(getResources().getDrawable(R.drawable.ab_standard_arrow_front_white)); //TODO outer icon should change to map
                toolbarTitle.setText(getResources().getString(R.string.map));

                //Change the text color accordingly
                ((TextView) toolbarSpinnerType.getChildAt(0)).setTextColor(Color.WHITE);


                Utils.v("ToolbarState", "Starting transition");


                // Transition to the map background over 250 ms. TOOLBAR_STATE_LIST runs it back
                // the same way.
                mToolBarBackground.startTransition(250);

                break;
            case TOOLBAR_STATE_DETAIL:
                Utils.v("ToolbarState", "Set toolbar state to TOOLBAR_STATE_DETAIL");
                toolbarButtonMap.setImageDrawable(getResources().getDrawable(R.drawable.ab_standard_arrow_front_white));
                //DETAIL: Nothing to do yet actually, since we already switch the color to white from TOOLBAR_STATE_MAP and stay there
                break;
            default: case TOOLBAR_STATE_LIST:
                Utils.v("ToolbarState", "Set toolbar state to TOOLBAR_STATE_LIST");
                toolbarButtonMap.setImageDrawable(getResources().getDrawable(R.drawable.ab_standard_map));

                //Change the text color accordingly
                ((TextView) toolbarSpinnerType.getChildAt(0)).setTextColor(getResources().getColor(R.color.quavanex_red_dark));

                //We do not reverse the transition if we are coming from the detail view, since they share the map background
                if (toolbarState != TOOLBAR_STATE_DETAIL) {
                    Utils.v("ToolbarState", "Reversing transition");
                    toolbarTitle.setText(getResources().getString(R.string.petrolstations));
                    mToolBarBackground.reverseTransition(250);
                }
                break;
        }


        // Save current state so we do not do stuff twice
        toolbarState = state;
    }


    private void toggleMapList() {
        Utils.v("ToolbarState", "Toggeling map/list");
        // Any end value other than exactly 1 makes the map open.
        mapSpring.setEndValue(mapSpring.getEndValue() == 1 ? 0.0 : 1);
    }


    public void openStationDetails(PetrolStation station) {

        // Set before the overlay spring moves, because ListSlideListener reads this station for
        // its tracking labels.
        mCurrentDetailStation = station;

        //If the other spring is already set, close it. This is here because you can open a new pager when another one is still open
        if (stationDetailScreenOpen()) {
            closeStationDetails();
        }


        FragmentManager fm = getSupportFragmentManager();

        StationDetailFragmentSingular stationDetailFragment = StationDetailFragmentSingular.make(station);

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.list_overlay_container, stationDetailFragment, TAG_DETAIL_FRAGMENT);
        ft.commit();

        //Open
        listOverlayContainer.getSpring().setEndValue(1.0);
    }

    private boolean stationDetailScreenOpen() {
        // Uses the end value, so an overlay still animating open counts as open.
        return listOverlayContainer.getSpring().getEndValue() >= 1.0;
    }

    private void closeStationDetails() {
        Utils.v("ToolbarState", "Closing station details");

        listOverlayContainer.getSpring().setEndValue(0.0);
    }


    /**
     * Spring listener for the map push up event
     */
    private class MapSpringListener implements SpringListener {

        @Override
        public void onSpringUpdate(Spring spring) {
            float val = (float) spring.getCurrentValue();
            float mapScale = 1 - val;
            float listAlpha = 0.7f + 0.3f * mapScale;

            listContainer.setScaleX(mapScale);
            listContainer.setScaleY(mapScale);
            listContainer.setAlpha(listAlpha);

            mapContainer.setTranslationY(mapContainer.getHeight() * (1 - val));

            //Menu item rotation
            //0 -> 1.375 -> 1
            float scaleUpValue = 1.375f - 1.5f * (val - 0.5f) * (val - 0.5f);
            toolbarButtonMap.setScaleX(scaleUpValue);
            toolbarButtonMap.setScaleY(scaleUpValue);
            toolbarButtonMap.setRotationY(180f * val);

            //Restore the ActionBar to the previous state once rotation has started
            // Switch the ActionBar menu back when transform is almost complete
            //TODO: not switch back when we go from map to overlay
            if (val > 0.5f && !iconFlipped) {
                setToolbarState(TOOLBAR_STATE_MAP);
                iconFlipped = true;
            } else if (val <= 0.5f && iconFlipped) {
                setToolbarState(TOOLBAR_STATE_LIST);
                stateClosed = false;
                iconFlipped = false;
            }
        }

        @Override
        public void onSpringAtRest(Spring spring) {
            //When the spring ends being visible, remove the view to reduce overdraw
            if (spring.getEndValue() == 1) {
                listContainer.setVisibility(View.GONE);
            } else {
                mapContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public void onSpringActivate(Spring spring) {
            //When the spring starts being visible, add the view
            if (spring.getEndValue() == 1) {
                mapContainer.setVisibility(View.VISIBLE);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Interaction")
                        .setAction("Open Map")
                        .setLabel("Map opened")
                        .build());
            } else {
                listContainer.setVisibility(View.VISIBLE);
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Interaction")
                        .setAction("Open List")
                        .setLabel("List opened")
                        .build());
            }

        }

        @Override
        public void onSpringEndStateChange(Spring spring) {

        }
    }

    /**
     * Drives the icon for the detail overlay with the same curve as MapSpringListener, and shares
     * iconFlipped with it.
     */
    private class ListSlideListener implements SpringListener {

        @Override public void onSpringUpdate(Spring spring) {
            float val = (float) spring.getCurrentValue();

            float scaleUpValue = 1.375f - 1.5f * (val - 0.5f) * (val - 0.5f);
            toolbarButtonMap.setScaleX(scaleUpValue);
            toolbarButtonMap.setScaleY(scaleUpValue);
            toolbarButtonMap.setRotationY(180f * val);

            //Restore the ActionBar to the previous state once rotation has started
            // Switch the ActionBar menu back when transform is almost complete
            if (val > 0.5f && !iconFlipped) {
                setToolbarState(TOOLBAR_STATE_DETAIL);
                iconFlipped = true;
            } else if (val <= 0.5f && iconFlipped) {
                setToolbarState(TOOLBAR_STATE_LIST);
                iconFlipped = false;
            }
        }

        @Override public void onSpringAtRest(Spring spring) {

        }

        @Override public void onSpringActivate(Spring spring) {
            //Track opening and closing of the detail view
            if (spring.getEndValue() >= 1) { //TODO change after testing
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Interaction")
                        .setAction("Open Station Detail View")
                        .setLabel("Station: " + mCurrentDetailStation.getId())
                        .build());
            } else {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Interaction")
                        .setAction("Close Station Detail View")
                        .setLabel("Station: " + mCurrentDetailStation.getId())
                        .build());
            }

        }

        @Override public void onSpringEndStateChange(Spring spring) {

        }
    }


    /**
     * Pinching on the map
     * @param event
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Children get every event first. This method returns true only for a pinch release.
        super.dispatchTouchEvent(event);


        // getPointerCount still counts a lifting pointer, so this runs on the first event after
        // a finger of the pinch lifts. The spring settles in the direction it moved since
        // previousValue was last sampled.
        if (event.getPointerCount() < lastPointerCount && lastPointerCount > 1) { //Release to nearest

            if (previousValue < mapSpring.getCurrentValue()) {
                mapSpring.setEndValue(1.0);
                stateClosed = true;
                lastPointerCount = 0;
            } else {
                mapSpring.setEndValue(0);
                stateClosed = false;
                lastPointerCount = 0;
            }

            return true;
        }


        if (!stateClosed) {

            //Handle when 2 fingers are already used
            if (event.getPointerCount() > 1 && mapSpring.getEndValue() != 1.0f) {
                float dx;
                float dy;

                if(event.getPointerCount()  > 2) {

                    int secondPointer = 1;

                    //Three fingers: use the area spanned by the first three pointers
                    if(lastPointerCount != event.getPointerCount()) {
                        dist0 = (float) Math.sqrt((float) (Math.abs(
                                (event.getX(0) - event.getX(2)) * (event.getY(secondPointer) - event.getY(0)) -
                                        (event.getX(0) - event.getX(secondPointer)) * (event.getY(2) - event.getY(0))
                        ) * 0.5));
                    }

                    distCurrent = (float) Math.sqrt((float) (Math.abs(
                            (event.getX(0) - event.getX(2)) * (event.getY(secondPointer) - event.getY(0)) -
                                    (event.getX(0) - event.getX(secondPointer)) * (event.getY(2) - event.getY(0))
                    ) * 0.5));


                    // previousValue only follows moves larger than 0.1, so small jitter does not
                    // reverse the release direction.
                    if(Math.abs(previousValue-mapSpring.getCurrentValue()) > 0.1f) {
                        previousValue = mapSpring.getCurrentValue();
                    }

                } else {
                    // The baseline is taken again whenever the pointer count changes, so going
                    // from two to three fingers does not make the value jump.
                    if(lastPointerCount != event.getPointerCount()) {
                        dx = event.getX(0) - event.getX(1);
                        dy = event.getY(0) - event.getY(1);
                        dist0 = (float) Math.sqrt(dx * dx + dy * dy);
                    }

                    dx = event.getX(0) - event.getX(1);
                    dy = event.getY(0) - event.getY(1);
                    distCurrent = (float) Math.sqrt(dx * dx + dy * dy);


                    if(Math.abs(previousValue-mapSpring.getCurrentValue()) > 0.1f) {
                        previousValue = mapSpring.getCurrentValue();
                    }
                }


                // Below 1 the ratio is used as is: pinching in to half the distance gives a spring
                // value of 0.5. Above 1 it is compressed, for example 2 becomes 1.025, with a
                // limit of 1.05. Spreading therefore moves the spring at most to -0.05.
                float scaleFactor = distCurrent / dist0;
                if (scaleFactor > 1)
                    scaleFactor = 1.05f - 0.05f / scaleFactor;

                mapSpring.setCurrentValue(1f - scaleFactor); //TODO revert whether we are in open or closed mode (up to second int listener)

            }
        }

        lastPointerCount = event.getPointerCount();
        return false;
    }


    /**
     * Functional Elements
     */

    private void startFeedbackDialog() {


        //Init dialog xml
        final LinearLayout dialogView;
        dialogView = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_feedback, null, false);


        //Build the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so only the buttons close the dialog. The empty negative listener still
        // dismisses it.
        builder.setTitle(getResources().getString(R.string.feedback_title))
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.send_feedback), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setNegativeButton(getResources().getString(R.string.abort), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });

        //Show dialog
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Replacing the positive listener after show() keeps the dialog open when nothing was
        // entered. getButton returns null before show().
        Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Send feedback
                String titel = ((RobotoEditText) dialogView.findViewById(R.id.df_et_subject)).getText().toString();
                String text = ((RobotoEditText) dialogView.findViewById(R.id.df_et_text)).getText().toString();
                String email = ((RobotoEditText) dialogView.findViewById(R.id.df_et_email)).getText().toString();

                if (!TextUtils.isEmpty(email)) email = email + ", "; // Append a comma when an email exists to separate it from the title

                // If both, the title and main feedback body are empty, show a warning as this does not make sense
                if (TextUtils.isEmpty(text) && TextUtils.isEmpty(titel)) {
                    Toast.makeText(StartScreen.this, getResources().getString(R.string.no_text_entered_error), Toast.LENGTH_SHORT).show();
                } else {
                    //Send to server and close dialog
                    DataSender.sendFeedback(email + titel, text);
                    dialog.dismiss();
                }

            }
        });

        //Track feedback popup open
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Interaction")
                .setAction("Open Feedback Dialog")
                .setLabel("Feedback Dialog Opened")
                .build());
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsScreen.class);
        startActivity(intent);
    }

    //TODO WIP

    private class StartScreenDrawerToggle extends ActionBarDrawerToggle {

        public StartScreenDrawerToggle(ActionBarActivity activity, DrawerLayout drawerLayout, int open, int close) {
            super(activity, drawerLayout, open, close);
        }

        /** Called when a drawer has settled in a completely closed state. */
        @Override
        public void onDrawerClosed(View view) {

            super.onDrawerClosed(view);

            // Leaves deletion mode of the recent locations whenever the drawer closes.
            menuRecentCustomLocations.exitDeletionMode();
        }

        /** Called when a drawer has settled in a completely open state. */
        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

            Utils.v("DragListener", "Drawer fraction " + slideOffset);
        }
    }


}
