/*
 * Drives the map screen by turning event-bus events into calls on a map fragment, a draggable
 * pager of station pages and floating buttons. Locations go through setLocation, which stores
 * either a sensor or a manual position, reveals the map on the first fix and starts a search.
 * Station lists go through applyOptions and setPetrolStationList, which redraw the markers and
 * rebuild the pager adapter. Rebound springs tie the pager drag, the message panel and a parent
 * spring to the button, spotlight and show/hide animations. onCreate loads defaults, onViewCreated
 * builds buttons and springs, and the first layout pass configures the pager.
 */
package de.quavanex.app.frontend.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.InjectView;

import com.devspark.robototextview.widget.RobotoButton;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.quavanex.app.R;
import de.quavanex.app.backend.FluidSettings;
import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.CustomLocation;
import de.quavanex.app.backend.events.FilterPriceEvent;
import de.quavanex.app.backend.events.ListUpdateEvent;
import de.quavanex.app.backend.events.LocationEvent;
import de.quavanex.app.backend.events.MapUIOptions;
import de.quavanex.app.backend.events.PriceTypeSelectedEvent;
import de.quavanex.app.backend.events.SearchRequestEvent;
import de.quavanex.app.backend.events.UIEvent;
import de.quavanex.app.frontend.components.DragPager;
import de.quavanex.app.frontend.components.FluidFAB;
import de.quavanex.app.frontend.components.RadiusSlider;
import de.quavanex.app.frontend.fragments.messageFragments.MessageFragmentSingular;
import de.quavanex.app.frontend.fragments.messageFragments.MessageHost;
import de.quavanex.app.frontend.fragments.messageFragments.PositionChoiceFragmentSingular;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Acts as MessageHost: showMessageFragment swaps the child message fragment and springs the panel
 * in, and closeMessageFragment springs it back out.
 */
public class UIMapFragmentSingular extends SingularBaseFragment implements MessageHost {

    private static final String TAG = "UIMapFragment";

    /**
     * Tag for the message fragment in the child fragment manager; replace puts each new message
     * fragment into the same container.
     */
    private static final String MESSAGE_FRAGMENT = "fragment_message";
    /**
     * Bundle key under which the message spring's end value is saved, so an open or closed message
     * panel survives recreation.
     */
    private static final String SPRING_MESSAGE = "spring_message";

    /**
     * Bounds passed to the radius slider; the stored default radius falls back to 2000, which lies
     * between them.
     */
    public static final int MIN_RADIUS = 500;
    public static final int MAX_RADIUS = 20000;
    /**
     * Zoom used for marker taps and pager selections; focusMarker also substitutes it for any
     * negative zoom it receives.
     */
    private static final float DEFAULT_ZOOM_LEVEL = 13.50f;

    private int mUISpacing;
    /**
     * Bottom margin of the lowest button slot, derived in onViewCreated as the side margin plus
     * the pager's open offset, so the buttons sit above the pager.
     */
    private int mUIMarginBottom;
    private int mUIMarginSide;
    private int mUIFABSize;
    private int mUIPaddingSearchCircle;

    @InjectView(R.id.fum_container)
    public FrameLayout mContainer;

    @InjectView(R.id.fum_no_location_ui)
    public RelativeLayout mNoLocationContainer;

    private UserLocationButton mBtnLocation;

    private RadiusSlider mSliderRadius;

    private QuavaNexMapFragment mMapFragment;

    private MapAdjustZoomCallback mMapAdjustZoomCallback;

    /**
     * Chooses which of userLocation and sensorLocation getCurrentLocation returns; set by a
     * user-chosen location and cleared when the custom location is switched off.
     */
    private boolean manualLocation;
    private LatLng userLocation;
    /**
     * Latest sensor fix, kept even while a manual location is active so that switching the custom
     * location off can fall back to it.
     */
    private LatLng sensorLocation;

    /**
     * Starting radius for the slider, read from shared preferences in onCreate with 2000 as the
     * fallback.
     */
    private int defaultRadius;

    @InjectView(R.id.fum_pager)
    public DragPager mPager;
    private StationPagerAdapter mPagerAdapter;
    /**
     * Pixel value of 106 dp, used both as the pager's open offset in setup and as part of
     * mUIMarginBottom, so it must be set before onViewCreated.
     */
    private int mPagerOpenOffset;

    @InjectView(R.id.fum_message_container)
    public FrameLayout mMessageContainer;
    /**
     * Spring for the message panel: end value 1 shows it, 0 hides it. MessageSpringListener maps
     * the current value to the container's translation.
     */
    private Spring mMessageSpring;
    /**
     * Spring supplied through setParentSpring; when it comes to rest at 1 or above the UI is
     * shown, at 0 or below it is hidden.
     */
    private Spring mParentSpring;
    /**
     * Compared by identity in showMessageFragment so that showing the same fragment again only
     * re-opens the panel without a new transaction.
     */
    private MessageFragmentSingular currentMessageFragment;

    private ArrayList<PetrolStation> mPetrolStationList;

    /**
     * Index into each station's most recent price map, used for filtering, markers and pages;
     * updated only from PriceTypeSelectedEvent.
     */
    private int currentFuelType;

    /**
     * Pending station list that MapAdjustZoomCallback hands to the map once a camera animation
     * finishes or is cancelled, after which it is set back to null.
     */
    private ArrayList<PetrolStation> tmpStationList;

    /**
     * The three show animators are built in createUIAnimators after the first layout and stay null
     * before that; setPetrolStationList checks mPagerShowAnim for null.
     */
    private AnimatorSet mSliderRadiusShowAnim;
    private AnimatorSet mLocationShowAnim;
    private AnimatorSet mPagerShowAnim;

    /**
     * Set at the start of onCreate; the lifecycle logs print elapsed milliseconds relative to it.
     */
    private long startTimestamp;

    /**
     * Creates the fragment with an empty argument bundle; everything it shows arrives later
     * through events.
     */
    public static UIMapFragmentSingular make() {
        UIMapFragmentSingular mf = new UIMapFragmentSingular();

        Bundle args = new Bundle();
        mf.setArguments(args);

        return mf;
    }

    /**
     * Most other handlers call mMapFragment directly, so this event has to arrive before location,
     * search, filter or list events reach this fragment.
     */
    public void onEvent(QuavaNexMapFragment mapFragment) {
        Utils.d("UIMapCycle", "QuavaNexMapFragment, " + (System.currentTimeMillis() - startTimestamp) + " ms");

        mMapFragment = mapFragment;

        GoogleMap map = mMapFragment.getMap();
        // Zoom and my-location controls of the map are switched off because the fragment supplies
        // its own location button and radius slider.
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        // Marker taps select the matching pager page, and long presses place a marker and open the
        // position-choice message.
        map.setOnMarkerClickListener(new PetrolStationMarkerClickListener());
        map.setOnMapLongClickListener(new PositionChoiceLongClickListener());
    }

    /**
     * Keeps track of the message fragment that is currently shown
     */
    public void onEvent(MessageFragmentSingular messageFragment) {
        Utils.d("UIMapCycle", "MessageFragmentSingular " + messageFragment);

        // showMessageFragment also sets this field; this handler keeps it in step when a message
        // fragment posts itself.
        currentMessageFragment = messageFragment;
    }

    /**
     * Show the initial location after first try, hides the no location UI
     */
    public void onEvent(LocationEvent locationEvent) {
        Utils.d("UIMapCycle", "LocationEvent " + (System.currentTimeMillis() - startTimestamp) + " ms");

        LatLng latLng = locationEvent.getLatLng();
        // A sensor fix is neither user-chosen nor forced, so the camera moves only on the first
        // fix or when location tracking is requested.
        setLocation(latLng, false, false);
    }

    /**
     * Updates the search circle when a search request event is sent
     */
    public void onEvent(SearchRequestEvent event) {
        LatLng centerPoint = event.getLocation();
        int radius = event.getRadius();

        GoogleMap map = mMapFragment.getMap();
        // The circle is redrawn only when the map fragment returns a map; the fragment itself
        // still has to be set, or this line fails.
        if (map != null) {
            mMapFragment.setSearchCircleProperties(centerPoint, radius);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        Utils.d("UIMapCycle", "onActivityCreated, savedState " + (savedState != null) + ", " + (System.currentTimeMillis() - startTimestamp) + " ms");

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        Utils.d("UIMapCycle", "onSaveInstanceState, outState " + (outState != null));

        // Only the end value is saved; onViewCreated restores it as the spring's resting position,
        // without animation.
        outState.putDouble(SPRING_MESSAGE, mMessageSpring.getEndValue());
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Taken before anything else so every later timing log measures from the start of
        // creation.
        startTimestamp = System.currentTimeMillis();

        Utils.d("UIMapCycle", "onCreate, savedState " + (savedState != null) + ", " + (System.currentTimeMillis() - startTimestamp) + " ms");

        super.onCreate(savedState);
        setContentView(R.layout.fragment_ui_map);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to 2000 when no radius has been saved under FluidSettings.RADIUS.
        defaultRadius = prefs.getInt(FluidSettings.RADIUS, 2000);

        // Computed here because onViewCreated adds it to the bottom margin and the layout listener
        // passes it to the pager.
        mPagerOpenOffset = Utils.dpToPx(getActivity(), 106f);
    }


    @Override
    public void onViewCreated(View view, Bundle savedState) {
        Utils.d("UIMapCycle", "onViewCreated, savedState " + (savedState != null) + ", " + (System.currentTimeMillis() - startTimestamp) + " ms");

        // getDimension returns pixels as a float; each value is truncated to int here.
        mUIFABSize = (int) getResources().getDimension(R.dimen.fab_size);
        // Example: a side margin of 16 px and an open offset of 318 px put the lowest button slot
        // 334 px above the bottom.
        mUIMarginBottom = (int) getResources().getDimension(R.dimen.map_ui_fab_margin_side) + mPagerOpenOffset;
        mUIMarginSide = (int) getResources().getDimension(R.dimen.map_ui_fab_margin_side);
        mUISpacing = (int) getResources().getDimension(R.dimen.map_ui_fab_spacing);
        mUIPaddingSearchCircle = (int) getResources().getDimension(R.dimen.map_ui_search_circle_padding);

        // createMapUI needs the injected views and defaultRadius, and it creates mMessageSpring,
        // which the restore branch below uses.
        createMapUI(mUIFABSize, mUIMarginBottom, mUIMarginSide, mUISpacing, mUIPaddingSearchCircle);

        if (savedState != null) {
            double messageSpringValue = savedState.getDouble(SPRING_MESSAGE);

            // Passing true with setCurrentValue makes the spring rest at the saved value, so a
            // restored panel appears at once instead of animating in.
            mMessageSpring.setCurrentValue(messageSpringValue, true);
        } else {
            // On a fresh start the buttons stay collapsed until the parent spring comes to rest at
            // 1 and calls showUIAnimated.
            hideUI();
        }

        // Pager setup needs the measured container height, which exists only after layout, so it
        // is deferred to a listener that runs once.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new OnLayoutReadyListener((FrameLayout) view, savedState));
    }

    /**
     * Runs after the first layout: sizes the pager against the measured container, parks it below
     * the screen, builds the show animators and, for restored state, plays them at once.
     */
    private class OnLayoutReadyListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final FrameLayout container;
        private final Bundle savedState;

        public OnLayoutReadyListener(FrameLayout view, Bundle savedState) {
            this.container = view;
            this.savedState = savedState;
        }

        @Override
        public void onGlobalLayout() {
            Utils.d("UIMapCycle", "onGlobalLayout, " + (System.currentTimeMillis() - startTimestamp) + " ms");

            float pagerHeight = getResources().getDimension(R.dimen.page_height);

            // Keeps one neighbouring page on each side alive so the parallax transformer has its
            // views ready during a swipe.
            mPager.setOffscreenPageLimit(1);
            mPager.setPageTransformer(false, new ParallaxPageTransformer());
            mPager.setOnPageChangeListener(new PetrolStationFocusListener());
            mPager.setup(mPagerOpenOffset, pagerHeight, container.getHeight());
            // Translating by the full container height moves the pager out of view below;
            // mPagerShowAnim later slides it up to getClosedTranslationY.
            mPager.setTranslationY(container.getHeight());

            // Must follow setup, because the pager animator captures getClosedTranslationY as its
            // fixed target when it is built.
            createUIAnimators();

            // A fresh start waits for the parent spring to reveal the UI, while a restored screen
            // shows it right away.
            if (savedState != null) {
                showUIAnimated();
            }

            // Removing the listener keeps this setup to a single run; later layouts would
            // otherwise push the pager back below the screen.
            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onEvent(FilterPriceEvent filterPriceEvent) {
        Utils.d("UIMapCycle", "FilterPriceEvent " + (System.currentTimeMillis() - startTimestamp) + " ms");

        // An event whose filter flag is off leaves the map's current price filter as it is.
        if (filterPriceEvent.isFilter()) {
            mMapFragment.setPriceFilter(filterPriceEvent.getMaxPrice());
        }
    }

    public void onEvent(CustomLocation customLocation) {
        Utils.d("UIMapCycle", "CustomLocation " + (System.currentTimeMillis() - startTimestamp) + " ms");

        if (customLocation.isCustomLocationEnabled()) {
            LatLng latLng = customLocation.getLatLng();
            // A custom location counts as user-chosen and forces the camera to refocus on it.
            setLocation(latLng, true, true);
        } else {
            // Cleared before setLocation so getCurrentLocation returns the sensor position, which
            // the camera then centers on.
            manualLocation = false;
            setLocation(sensorLocation, false, true);
        }
    }

    public void onEvent(ListUpdateEvent event) {
        Utils.d("UIMapCycle", "ListUpdateEvent " + (System.currentTimeMillis() - startTimestamp) + " ms");

        ArrayList<PetrolStation> originalList = event.getList();
        // The current filter options come from the sticky event; when none has been posted,
        // applyOptions returns the list unfiltered.
        MapUIOptions options = EventBus.getDefault().getStickyEvent(MapUIOptions.class);

        mPetrolStationList = applyOptions(options, originalList, false);
        // A list caused by a fuel-type change only redraws markers and keeps the current pager
        // adapter and page.
        setPetrolStationList(mPetrolStationList, event.fromFuelTypeChange(), false, false);
    }

    public void onEvent(MapUIOptions newOptions) {
        Utils.d("UIMapCycle", "MapUIOptions " + (System.currentTimeMillis() - startTimestamp) + " ms");

        Utils.v("ListFilterSetter", "New filter settings received");

        // New filter options re-filter the last sticky list; until a list has been posted this
        // handler does nothing.
        ListUpdateEvent petrolStationListEvent = EventBus.getDefault().getStickyEvent(ListUpdateEvent.class);
        if (petrolStationListEvent != null) {
            ArrayList<PetrolStation> originalList = petrolStationListEvent.getList();
            mPetrolStationList = applyOptions(newOptions, originalList, false);
            // fromFilter is true so the pager stays near the page the user was on instead of
            // jumping back to the first one.
            setPetrolStationList(mPetrolStationList, false, false, true);
        }
    }

    /**
     * Redraws markers for the list and, unless only the fuel type changed, rebuilds the pager with
     * a new adapter. Both mMapFragment and mSliderRadius must already exist when this runs.
     */
    private void setPetrolStationList(ArrayList<PetrolStation> list, boolean fromFuelTypeChange, boolean animateMarkers, boolean fromFilter) {
        //NOTE: Here we get and set lists of PetrolStations from the new Listing request or from new filtering settings
        Utils.d("CrashInvestigation", "setPetrolStationList list size " + list.size());
        Utils.d("CrashInvestigation", "setPetrolStationList map " + mMapFragment);
        Utils.d("CrashInvestigation", "setPetrolStationList location " + getCurrentLocation());
        Utils.d("CrashInvestigation", "setPetrolStationList slider " + mSliderRadius + ", radius " + mSliderRadius.getRadius());
        Utils.d("CrashInvestigation", "setPetrolStationList pager " + mPager);

        // Markers are placed relative to the current location and the slider's radius, using
        // currentFuelType for their prices.
        mMapFragment.createAndAddMarkers(list, currentFuelType, getCurrentLocation(), mSliderRadius.getRadius(), animateMarkers);

        if (!fromFuelTypeChange && mPager != null) {
            // Read before setAdapter because the page position is reset when the new adapter is
            // attached.
            int previousItem = mPager.getCurrentItem();

            // A new adapter for every list, so pages of the old list are dropped rather than
            // updated.
            mPagerAdapter = new StationPagerAdapter(getChildFragmentManager());
            mPagerAdapter.addAll(list);

            mPager.setAdapter(mPagerAdapter);

            // A page is chosen only when there are stations and the show animation exists and
            // isn't running; otherwise the pager keeps the position setAdapter left.
            if (mPagerAdapter.getCount() > 0 && mPagerShowAnim != null && !mPagerShowAnim.isRunning()) {
                if (fromFilter) {
                    // Clamps the old page to the shorter list: page 7 with 5 stations becomes page
                    // 4.
                    if (previousItem >= mPagerAdapter.getCount()) {
                        previousItem = mPagerAdapter.getCount() - 1;
                    }
                    mPager.setCurrentItem(previousItem);
                } else {
                    mPager.setCurrentItem(0);
                }
            }
        }
    }

    /**
     * Builds a new list of stations that pass both filters for currentFuelType. With null options
     * it returns inList itself, not a copy, so callers must not alter the result expecting the
     * input to stay untouched.
     */
    public ArrayList<PetrolStation> applyOptions(MapUIOptions options, ArrayList<PetrolStation> inList, boolean listIsSorted) {
        //NOTE: Here we apply the new filtering settings
        if (options != null) {
            ArrayList<PetrolStation> outList = new ArrayList<>();

            for (int i = 0; i < inList.size(); i++) {
                PetrolStation station = inList.get(i);

                // Closed stations are dropped only when hideClosed is set; openness is checked
                // against the clock at the moment each station is visited.
                boolean skipForClosed = !station.isOpenAt(System.currentTimeMillis()) && options.isHideClosed();
                // A price above the maximum is dropped and a price equal to it is kept.
                boolean skipForPrice = station.getMostRecentPrice().get(currentFuelType) > options.getMaxPrice();

                Utils.v("ListFilterSetter", "Filtering station " + station.getFormattedName() + ", skipForClosed " + skipForClosed + ", skipForPrice " + skipForPrice);

                // Only keep stations that pass both filters
                if (!skipForClosed && !skipForPrice) {
                    outList.add(station);
                }

                // When the caller says the list is sorted by ascending price, the first station
                // over the maximum means all later ones are too, so the loop can stop early.
                if (skipForPrice && listIsSorted) {
                    break;
                }
            }

            return outList;
        }

        return inList;
    }

    public void onEvent(PriceTypeSelectedEvent event) {
        Utils.d("UIMapCycle", "PriceTypeSelectedEvent " + (System.currentTimeMillis() - startTimestamp) + " ms");
        // Only stored; the next list update or filter change uses the new type. setCurrentFuelType
        // posts the sticky event that arrives here.
        currentFuelType = event.getPriceType();
    }

    public boolean isDragPagerOpen() {
        // Delegates to the pager; mPager must already be injected.
        return mPager.isOpen();
    }

    public void closeDragPager() {
        mPager.close();
    }

    /**
     * Stores the location as user-chosen or sensor, shows the map on the first fix, and decides
     * whether to move the marker and the camera. A sensor fix while a manual location is active
     * changes neither the marker nor, unless tracking or forcing, the camera.
     */
    private void setLocation(LatLng latLng, boolean fromUser, boolean forceFocusLocation) {
        Utils.v(TAG, "New location received, from user: " + fromUser + ", tracking enabled: " + mBtnLocation.isLocationTrackingRequested() + ", manual location enabled: " + manualLocation);

        boolean firstLocation = false;
        // Checked before the new value is stored, so it reports whether the location of the active
        // kind was still unknown.
        if (getCurrentLocation() == null) {
            firstLocation = true;
        }

        if (fromUser) {
            userLocation = latLng;
            manualLocation = true;
        } else {
            sensorLocation = latLng;
        }

        Utils.v("CrashInvestigation", "mapFragment " + mMapFragment);

        if (firstLocation) {
            // Runs before the map update so the no-location panel is gone and the radius is set
            // when the camera moves.
            onFirstLocation(latLng);
        }

        // A sensor fix while a manual location is active leaves the user marker on the manual
        // position.
        if (fromUser || !manualLocation) {
            mMapFragment.setUserLocation(latLng, fromUser);
        }

        // Example: a routine sensor update with tracking off, a known location and no forcing
        // leaves the camera where it is.
        if (fromUser || mBtnLocation.isLocationTrackingRequested() || firstLocation || forceFocusLocation) {
            mMapAdjustZoomCallback = new MapAdjustZoomCallback();
            // Centers on getCurrentLocation rather than latLng, so with a manual location active
            // the camera goes to the manual position.
            mMapFragment.centerOnRadiusAnimated(getCurrentLocation(), mSliderRadius.getRadius(), mUIPaddingSearchCircle, 400, mMapAdjustZoomCallback);
        }
    }

    /**
     * Called when the first location has been established
     */
    public void onFirstLocation(LatLng firstLocation) {
        setNoLocationUIVisible(false);

        // The slider is set to the stored default before the request so the first search uses that
        // radius.
        mSliderRadius.setRadius(defaultRadius, true);

        dispatchSearchRequest(firstLocation, mSliderRadius.getRadius());
    }


    /**
     * Does nothing until the map fragment is known; the map view and the no-location panel are
     * shown in turn, never together.
     */
    private void setNoLocationUIVisible(boolean visible) {
        if (mMapFragment != null) {
            if (visible) {
                mMapFragment.getView().setVisibility(View.GONE);
                mNoLocationContainer.setVisibility(View.VISIBLE);
            } else {
                mNoLocationContainer.setVisibility(View.GONE);
                mMapFragment.getView().setVisibility(View.VISIBLE);
            }
        }
    }

    private void createMapUI(int size, int marginBottom, int marginSide, int spacing, int searchCirclePadding) {
        // The slider takes button slot 0, the lowest one, and the location button slot 1 above it.
        mSliderRadius = new RadiusSlider(getActivity(), this, MIN_RADIUS, MAX_RADIUS, defaultRadius, mContainer, mUIFABSize, getUIBottomMargin(0), mUIMarginSide);
        mBtnLocation = new UserLocationButton(mContainer, mUIFABSize, getUIBottomMargin(1), mUIMarginSide);

        // Buttons start at scale 0 and GONE; showUIAnimated grows them back once the parent spring
        // opens.
        hideUI();

        // The no-location panel shows only while no location is known and the map fragment has
        // already arrived.
        if (getCurrentLocation() == null) {
            setNoLocationUIVisible(true);
        }

        // Brings the pager above the buttons that were just added to the same container.
        mPager.bringToFront();
        mContainer.invalidate();

        // The pager's drag spring drives the sideways recede of both buttons.
        mPager.addDragSpringListener(new FABRecedeListener(mBtnLocation, mSliderRadius));
        // Created here so it exists before the restore in onViewCreated and before
        // onSaveInstanceState reads it.
        mMessageSpring = SpringSystem.create().createSpring();
        mMessageSpring.addListener(new MessageSpringListener());
    }

    private int getUIBottomMargin(int pos) {
        Utils.d(TAG, "getUIBottomMargin for btn num " + pos + ", " + (mUIMarginBottom + (mUIFABSize + mUISpacing) * pos));
        // Example: bottom margin 334, button size 56 and spacing 16 give slot 1 a margin of 334 +
        // 72 = 406.
        return mUIMarginBottom + (mUIFABSize + mUISpacing) * pos;
    }


    public LatLng getCurrentLocation() {
        // Returns null until a location of the active kind has been received.
        return (manualLocation) ? userLocation : sensorLocation;
    }

    public void dispatchSearchRequest(LatLng location, int radius) {
        SearchRequestEvent searchEvent = SearchRequestEvent.make(location, radius);
        // This fragment also receives the posted event and redraws the search circle in
        // onEvent(SearchRequestEvent).
        EventBus.getDefault().post(searchEvent);
    }

    /**
     * Marker taps center the map on the marker at the default zoom and select that station's page.
     */
    private class PetrolStationMarkerClickListener implements GoogleMap.OnMarkerClickListener {

        @Override
        public boolean onMarkerClick(Marker marker) {
            focusMarker(marker, DEFAULT_ZOOM_LEVEL, false);

            // Returning true tells the Maps API the click is handled, so its default marker
            // behaviour does not run.
            return true;
        }

    }

    /**
     * Long presses drop a marker and open the position-choice message; closeMessageFragment
     * removes that marker again.
     */
    private class PositionChoiceLongClickListener implements GoogleMap.OnMapLongClickListener {
        @Override
        public void onMapLongClick(LatLng latLng) {
            mMapFragment.setUserLongClickPositionMarker(latLng);

            PositionChoiceFragmentSingular positionChoiceFragment = PositionChoiceFragmentSingular.make(UIMapFragmentSingular.this, latLng);
            showMessageFragment(positionChoiceFragment);
        }
    }

    public void setParentSpring(Spring spring) {
        mParentSpring = spring;
        // Each call adds another listener, so calling this twice makes the show and hide run
        // twice.
        mParentSpring.addListener(new ParentSpringListener());
    }

    private class ParentSpringListener implements SpringListener {
        @Override
        public void onSpringUpdate(Spring spring) {
        }

        @Override
        public void onSpringAtRest(Spring spring) {
            float endValue = (float) spring.getEndValue();

            // End values strictly between 0 and 1 leave the UI as it is.
            if (endValue >= 1f) {
                showUIAnimated();
            } else if (endValue <= 0f) {
                hideUI();
            }
        }

        @Override
        public void onSpringActivate(Spring spring) {
        }

        @Override
        public void onSpringEndStateChange(Spring spring) {
        }
    }

    /**
     * Builds the show animators targeting the final layout: buttons grow to scale 1 with overshoot
     * and the pager slides to its closed position. Start delays of 0, 150 and 350 ms stagger
     * location button, slider and pager.
     */
    private void createUIAnimators() {
        mSliderRadiusShowAnim = new AnimatorSet();
        mSliderRadiusShowAnim.playTogether(
                ObjectAnimator.ofFloat(mSliderRadius.getButton(), "scaleX", 1f),
                ObjectAnimator.ofFloat(mSliderRadius.getButton(), "scaleY", 1f),
                ObjectAnimator.ofFloat(mSliderRadius.getGumLine(), "scaleX", 1f),
                ObjectAnimator.ofFloat(mSliderRadius.getGumLine(), "scaleY", 1f)
        );
        mSliderRadiusShowAnim.setInterpolator(new OvershootInterpolator());
        mSliderRadiusShowAnim.setStartDelay(150);

        mLocationShowAnim = new AnimatorSet();
        mLocationShowAnim.playTogether(
                ObjectAnimator.ofFloat(mBtnLocation.getButton(), "scaleX", 1f),
                ObjectAnimator.ofFloat(mBtnLocation.getButton(), "scaleY", 1f)
        );
        mLocationShowAnim.setInterpolator(new OvershootInterpolator());
        mLocationShowAnim.setStartDelay(0);

        mPagerShowAnim = new AnimatorSet();
        mPagerShowAnim.playTogether(
                ObjectAnimator.ofFloat(mPager, "translationY", mPager.getClosedTranslationY())
        );
        mPagerShowAnim.setInterpolator(new DecelerateInterpolator());
        mPagerShowAnim.setStartDelay(350);
        mPagerShowAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
    }

    private void showUIAnimated() {
        // A scale below 0.5 counts as hidden, so a button already visible isn't animated again;
        // visibility is restored first because hideUI set it to GONE.
        if (mSliderRadius.getButton().getScaleX() < 0.5) {
            mSliderRadius.getButton().setVisibility(View.VISIBLE);
            mSliderRadius.getGumLine().setVisibility(View.VISIBLE);
            mSliderRadiusShowAnim.start();
        }

        if (mBtnLocation.getButton().getScaleX() < 0.5) {
            mBtnLocation.getButton().setVisibility(View.VISIBLE);
            mLocationShowAnim.start();
        }

        // A larger translation means lower on screen, so the pager animates only while it sits
        // below its closed position.
        if (mPager.getTranslationY() > mPager.getClosedTranslationY()) {
            mPager.setVisibility(View.VISIBLE);
            mPagerShowAnim.start();
        }
    }

    /**
     * Only the buttons are collapsed; the pager keeps its current position and visibility.
     */
    private void hideUI() {
        mBtnLocation.getButton().setVisibility(View.GONE);
        mBtnLocation.getButton().setScaleX(0f);
        mBtnLocation.getButton().setScaleY(0f);

        mSliderRadius.getButton().setVisibility(View.GONE);
        mSliderRadius.getButton().setScaleX(0f);
        mSliderRadius.getButton().setScaleY(0f);

        mSliderRadius.getGumLine().setVisibility(View.GONE);
        mSliderRadius.getGumLine().setScaleX(0f);
        mSliderRadius.getGumLine().setScaleY(0f);
    }

    /**
     * Follows the pager's drag spring: 0 is closed and 1 is open. It slides the buttons off to the
     * right, tilts the graph of a page, and on crossing 1 switches the map into a spotlight mode
     * and back.
     */
    private class FABRecedeListener implements SpringListener {

        private final ArrayList<FluidFAB> mFABs;
        private double previousEndValue;
        private boolean isOpen;

        public FABRecedeListener(FluidFAB... fabs) {
            mFABs = new ArrayList<>(Arrays.asList(fabs));
        }

        @Override
        public void onSpringUpdate(Spring spring) {
            float value = (float) spring.getCurrentValue();

            for (int i = 0; i < mFABs.size(); i++) {
                FluidFAB fab = mFABs.get(i);

                // The full distance moves a button past the right edge: its side margin plus its
                // width.
                int max = (fab.getMarginSide() + mUIFABSize);

                float translationX;
                if (value > 0) {
                    // Each further FAB recedes with a steeper curve
                    float diff = 2f / (mFABs.size() - 1);
                    translationX = (float) (max * Math.pow(value, 1.1f + i * diff));
                } else {
                    // Negative values, past the closed position, move the buttons linearly.
                    translationX = max * value;
                }

                fab.setTranslationX(translationX);
            }

            Utils.v("CrashInvestigate", "mPagerAdapter " + mPagerAdapter);

            if (mPagerAdapter != null) {
                Utils.v("CrashInvestigate", "mPagerAdapter.references " + mPagerAdapter.references);

                // references is keyed by adapter position; with no extra pages the reverse mapping
                // is (p + 1) mod count, so with 5 pages position 4 looks up entry 0.
                StationPageFragmentSingular fragment = (StationPageFragmentSingular) mPagerAdapter.references.get(mPagerAdapter.getFluidRealPositionReverse(mPager.getCurrentItem()));
                Utils.v("FragmentParallax", "Position " + mPager.getCurrentItem() + ", fluidPosition " + mPagerAdapter.getFluidRealPosition(mPager.getCurrentItem()) + ", fluidPositionReverse " + mPagerAdapter.getFluidRealPositionReverse(mPager.getCurrentItem()) + ", fragment " + fragment);
                if (fragment != null && fragment.getView() != null) {
                    // At value 0 the graph sits a sixth of the pager height lower and tilts 30
                    // degrees; at 1 it is back in place. Example: value 0.5 and height 600 give 50
                    // px and 15 degrees.
                    int translationYDistance = mPager.getHeight() / 6;

                    View graph = fragment.getGraph();
                    graph.setTranslationY((1.0f - value) * translationYDistance);
                    graph.setRotationX((1.0f - value) * 30);
                }
            }
        }

        @Override
        public void onSpringAtRest(Spring spring) {
        }

        @Override
        public void onSpringActivate(Spring spring) {
        }

        @Override
        public void onSpringEndStateChange(final Spring spring) {
            // isOpen makes the opening work run once when the end value reaches 1 and the closing
            // work once when it drops below 1.
            if (spring.getEndValue() >= 1d && !isOpen) {
                // Opened up

                int width = mContainer.getWidth();
                int height = mContainer.getHeight();
                int targetX = width / 2;
                // Example: a height of 1200 and a half-opened translation of 400 give targetY =
                // 600 - 200 = 400.
                int targetY = height / 2 - mPager.getHalfOpenedTranslationY() / 2;

                // Map gestures stay off while the pager is open and are switched back on when it
                // closes.
                mMapFragment.getMap().getUiSettings().setAllGesturesEnabled(false);
                mMapFragment.setCenterOffset(targetY - Utils.dpToPx(getActivity(), 38), true, DEFAULT_ZOOM_LEVEL, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        // Once the offset animation finishes, the station of the current page is
                        // focused; -1 is passed on as its zoom level.
                        focusMarkerStation(mPager.getCurrentItem(), -1);
                    }

                    @Override
                    public void onCancel() {

                    }
                });

                int duration = 450;
                // The spotlight's vertical argument is height / 2 - targetY, the distance from the
                // view's middle to the target.
                mMapFragment.enableSpotlight(width, height, targetX, height / 2 - targetY, duration);
                mPager.fadeOutBackground(duration);

                isOpen = true;
            } else if (spring.getEndValue() < 1d && isOpen) {
                // Closed again
                mMapFragment.getMap().getUiSettings().setAllGesturesEnabled(true);
                // Closing drops the offset with zoom -1 and no callback, so no station is
                // refocused afterwards.
                mMapFragment.setCenterOffset(0, true, -1, null);
                mMapFragment.disableSpotlight();
                mPager.fadeInBackground(450);

                isOpen = false;
            }
        }
    }

    /**
     * Only posts the sticky event; currentFuelType changes when that event comes back to
     * onEvent(PriceTypeSelectedEvent).
     */
    private void setCurrentFuelType(int type) {
        Utils.v(TAG, "setCurrentFuelType " + type + ", old " + currentFuelType);

        EventBus.getDefault().postSticky(PriceTypeSelectedEvent.make(type));
    }

    public QuavaNexMapFragment getMapFragment() {
        return mMapFragment;
    }

    /**
     * With a listener, the pending station list is applied once the camera animation ends; without
     * one it stays pending.
     */
    public void centerOnRadiusAnimated(int radius, boolean withListener) {
        if (withListener) {
            mMapAdjustZoomCallback = new MapAdjustZoomCallback();
            getMapFragment().centerOnRadiusAnimated(getCurrentLocation(), radius, mUIPaddingSearchCircle, 400, mMapAdjustZoomCallback);
        } else {
            getMapFragment().centerOnRadiusAnimated(getCurrentLocation(), radius, mUIPaddingSearchCircle, 400, null);
        }
    }

    /**
     * Round button that recenters the map on the current location at the slider's radius when
     * tapped.
     */
    private class UserLocationButton extends FluidFAB {

        private boolean mTrackLocationEnabled;
        private ImageView button;

        public UserLocationButton(ViewGroup parent, int size, int marginBottom, int marginSide) {
            Utils.d(TAG, "created UserLocationButton size " + size + ", marginBottom " + marginBottom + ", marginSide " + marginSide);

            // Margins kept in FluidFAB fields; FABRecedeListener reads the side margin to size the
            // recede distance.
            mMarginBottom = marginBottom;
            mMarginSide = marginSide;

            createButton(parent, size, marginBottom, marginSide);
        }

        private void createButton(ViewGroup parent, int size, int marginBottom, int marginRight) {
            button = new ImageView(getActivity());
            // addView with a width and height creates the layout params that the lines below cast
            // to FrameLayout params, so the parent must be a FrameLayout.
            parent.addView(button, size, size);

            button.setBackground(getResources().getDrawable(R.drawable.circle_fab_dark_background));
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_location_24));

            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            ((FrameLayout.LayoutParams) button.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.END;
            ((FrameLayout.LayoutParams) button.getLayoutParams()).bottomMargin = marginBottom;
            ((FrameLayout.LayoutParams) button.getLayoutParams()).rightMargin = marginRight;

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No callback is passed, so a tap does not apply a pending station list.
                    mMapFragment.centerOnRadiusAnimated(getCurrentLocation(), mSliderRadius.getRadius(), mUIPaddingSearchCircle, 400, null);
                }
            });
            button.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    toggleLocationTracking();

                    return true;
                }
            });
        }


        public boolean isLocationTrackingRequested() {
            return mTrackLocationEnabled;
        }

        public ImageView getButton() {
            return button;
        }

        private void toggleLocationTracking() {
            Utils.v("FABAlpha", "Button alpha " + button.getAlpha() + ", parent alpha " + ((FrameLayout) button.getParent()).getAlpha());
        }

        @Override
        public void setTranslationX(float v) {
            getButton().setTranslationX(v);
        }

        @Override
        public void setTranslationY(float v) {
            getButton().setTranslationY(v);
        }

        @Override
        public void setTranslationXAdjusted(int max, int position, float value, float endValue) {
            float delayValue = value * value;
            // Squaring delays the movement: at value 0.5 the button moves a quarter of max.
            setTranslationX(max * delayValue);
        }

        @Override
        public void setTranslationYAdjusted(int max, float value, float endValue) {
            // With a positive end value the move is cubed, 0.5 giving an eighth of max; otherwise
            // it is linear.
            if (endValue > 0) {
                float delayValue = value * value * value;
                setTranslationY(max * delayValue);
            } else {
                setTranslationY(max * value);
            }
        }
    }

    /**
     * Three stacked buttons: the top one shows the chosen fuel and opens the menu, and the other
     * two slide out to its left offering the remaining two types.
     */
    private class FuelSelectorButton extends FluidFAB {

        private RobotoButton buttonTop;
        private RobotoButton buttonMiddle;
        private RobotoButton buttonBottom;
        private boolean isOpen;
        private AnimatorSet mCloseAnim;
        private AnimatorSet mOpenAnim;

        public FuelSelectorButton(ViewGroup parent, int size, int marginBottom, int marginSide) {
            Utils.d(TAG, "created FuelSelectorButton size " + size + ", marginBottom " + marginBottom + ", marginSide " + marginSide);

            mMarginBottom = marginBottom;
            mMarginSide = marginSide;

            createButton(parent, size, marginBottom, marginSide);
        }

        private void createButton(ViewGroup parent, int size, int marginBottom, int marginRight) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            buttonBottom = (RobotoButton) inflater.inflate(R.layout.fab_simple, parent, false);
            buttonMiddle = (RobotoButton) inflater.inflate(R.layout.fab_simple, parent, false);
            buttonTop = (RobotoButton) inflater.inflate(R.layout.fab_simple, parent, false);

            // Middle and bottom start invisible behind the top button; the open animation fades
            // them in as they slide out.
            buttonBottom.setAlpha(0);
            buttonMiddle.setAlpha(0);

            setButtonMargins(buttonBottom, Gravity.BOTTOM | Gravity.END, marginBottom, marginRight);
            setButtonMargins(buttonMiddle, Gravity.BOTTOM | Gravity.END, marginBottom, marginRight);
            setButtonMargins(buttonTop, Gravity.BOTTOM | Gravity.END, marginBottom, marginRight);

            View.OnClickListener selectFuelTypeListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    // Only views tagged with an Integer fuel type select one; the top button has
                    // no tag and toggles the menu instead.
                    if (tag instanceof Integer) {
                        setSelectedFuelType((Integer) tag);
                    }
                }
            };
            View.OnClickListener toggleSelectorMenuListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelectorMenu();
                }
            };

            buttonBottom.setOnClickListener(selectFuelTypeListener);
            buttonMiddle.setOnClickListener(selectFuelTypeListener);
            buttonTop.setOnClickListener(toggleSelectorMenuListener);

            parent.addView(buttonBottom);
            parent.addView(buttonMiddle);
            // Added last so the top button is drawn above the two buttons behind it.
            parent.addView(buttonTop);

            mCloseAnim = new AnimatorSet();

            PropertyValuesHolder cmTransX = PropertyValuesHolder.ofFloat("translationX", 0);
            PropertyValuesHolder cmAlpha = PropertyValuesHolder.ofFloat("alpha", 0);
            ObjectAnimator animCloseMiddle = ObjectAnimator.ofPropertyValuesHolder(buttonMiddle, cmTransX, cmAlpha);

            PropertyValuesHolder cbTransX = PropertyValuesHolder.ofFloat("translationX", 0);
            PropertyValuesHolder cbAlpha = PropertyValuesHolder.ofFloat("alpha", 0);
            ObjectAnimator animCloseBottom = ObjectAnimator.ofPropertyValuesHolder(buttonBottom, cbTransX, cbAlpha);

            mCloseAnim.playTogether(animCloseMiddle, animCloseBottom);
            mCloseAnim.setInterpolator(new AnticipateInterpolator());
            mCloseAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // isOpen flips when the animation starts, so a tap during the animation
                    // already sees the new state.
                    isOpen = false;
                }
            });

            mOpenAnim = new AnimatorSet();

            // Example: spacing 16 and size 56 put the middle button 72 px and the bottom one 144
            // px to the left.
            PropertyValuesHolder omTransX = PropertyValuesHolder.ofFloat("translationX", -(mUISpacing + mUIFABSize));
            PropertyValuesHolder omAlpha = PropertyValuesHolder.ofFloat("alpha", 1);
            ObjectAnimator animOpenMiddle = ObjectAnimator.ofPropertyValuesHolder(buttonMiddle, omTransX, omAlpha);

            PropertyValuesHolder obTransX = PropertyValuesHolder.ofFloat("translationX", (mUISpacing + mUIFABSize) * -2);
            PropertyValuesHolder obAlpha = PropertyValuesHolder.ofFloat("alpha", 1);
            ObjectAnimator animOpenBottom = ObjectAnimator.ofPropertyValuesHolder(buttonBottom, obTransX, obAlpha);

            mOpenAnim.playTogether(animOpenMiddle, animOpenBottom);
            mOpenAnim.setInterpolator(new OvershootInterpolator());
            mOpenAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    isOpen = true;
                }
            });

            // Sets the initial labels and posts the current fuel type as a sticky event.
            setSelectedFuelType(currentFuelType);
        }

        private void setButtonMargins(RobotoButton button, int gravity, int marginBottom, int marginRight) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) button.getLayoutParams();
            layoutParams.gravity = gravity;
            layoutParams.bottomMargin = marginBottom;
            layoutParams.rightMargin = marginRight;
        }


        /**
         * The top button shows the new type and the other two show the remaining types as their
         * tags; an open menu closes and the choice is posted.
         */
        private void setSelectedFuelType(int newFuelType) {
            buttonTop.setText(formatFuelType(newFuelType));

            int middleType = getMiddleType(newFuelType);

            buttonMiddle.setText(formatFuelType(middleType));
            buttonMiddle.setTag(middleType);

            int bottomType = getBottomType(newFuelType);

            buttonBottom.setText(formatFuelType(bottomType));
            buttonBottom.setTag(bottomType);

            if (isOpen()) {
                closeSelectorMenu();
            }

            setCurrentFuelType(newFuelType);
        }

        /**
         * Together with getBottomType this rotates through E5, E10 and Diesel. Choosing E10
         * gives E5 and Diesel, choosing Diesel gives E10 and E5, and anything else gives Diesel
         * and E10.
         */
        private int getMiddleType(int type) {
            int middleType;

            switch (type) {
                case PetrolStation.E10:
                    middleType = PetrolStation.E5;
                    break;
                case PetrolStation.DIESEL:
                    middleType = PetrolStation.E10;
                    break;
                default:
                    middleType = PetrolStation.DIESEL;
                    break;
            }

            return middleType;
        }

        private int getBottomType(int type) {
            int bottomType;

            switch (type) {
                case PetrolStation.E10:
                    bottomType = PetrolStation.DIESEL;
                    break;
                case PetrolStation.DIESEL:
                    bottomType = PetrolStation.E5;
                    break;
                default:
                    bottomType = PetrolStation.E10;
                    break;
            }

            return bottomType;
        }

        /**
         * Any type other than E5 or Diesel is labelled E10, matching the defaults of the two
         * rotation methods.
         */
        private String formatFuelType(int type) {
            String fuelName;
            switch (type) {
                case PetrolStation.E5:
                    fuelName = "E5";
                    break;
                case PetrolStation.DIESEL:
                    fuelName = "Diesel";
                    break;
                default:
                    fuelName = "E10";
                    break;
            }
            return fuelName;
        }

        private void toggleSelectorMenu() {
            if (isOpen()) {
                closeSelectorMenu();
            } else {
                openSelectorMenu();
            }
        }

        private boolean isOpen() {
            return isOpen;
        }

        private void closeSelectorMenu() {
            mCloseAnim.start();
        }

        private void openSelectorMenu() {
            mOpenAnim.start();
        }

        public Button getButton() {
            return buttonTop;
        }

        @Override
        public void setTranslationX(float v) {
            getButton().setTranslationX(v);
        }

        @Override
        public void setTranslationY(float v) {
            getButton().setTranslationY(v);
        }

        @Override
        public void setTranslationXAdjusted(int max, int position, float value, float endValue) {
            float delayValue = value * value;
            setTranslationX(max * delayValue);
        }

        @Override
        public void setTranslationYAdjusted(int max, float value, float endValue) {
            if (endValue > 0) {
                float delayValue = value * value * value;
                setTranslationY(max * delayValue);
            } else {
                setTranslationY(max * value);
            }

        }

        /**
         * Scales all three buttons so the hidden pair collapses and grows together with the top
         * one.
         */
        public void setScaleX(float value) {
            buttonTop.setScaleX(value);
            buttonMiddle.setScaleX(value);
            buttonBottom.setScaleX(value);
        }

        public void setScaleY(float value) {
            buttonTop.setScaleY(value);
            buttonMiddle.setScaleY(value);
            buttonBottom.setScaleY(value);
        }
    }

    /**
     * Negative zoom falls back to the default. fromPager stops a loop: selecting a page focuses a
     * marker, which would select the page again. A title that matches no station selects page 0.
     */
    private void focusMarker(Marker marker, float zoomLevel, boolean fromPager) {
        mMapAdjustZoomCallback = new MapAdjustZoomCallback();
        mMapFragment.centerOnLocationAnimated(marker.getPosition(), (zoomLevel < 0) ? DEFAULT_ZOOM_LEVEL : zoomLevel, 400, mMapAdjustZoomCallback);

        if (!fromPager) {
            mPager.setCurrentItem(mPagerAdapter.getPositionForId(marker.getTitle()));
        }
    }

    /**
     * The zoom is passed on unchanged, including the -1 that the drag listener supplies.
     */
    public void focusStation(PetrolStation station, float zoomLevel, boolean fromPager) {
        Utils.d("CrashInvestigation", "focusStation station " + station);
        Utils.d("CrashInvestigation", "focusStation map " + mMapFragment);
        Utils.d("CrashInvestigation", "focusStation mPager " + mPager);
        Utils.d("CrashInvestigation", "focusStation mPagerAdapter " + mPagerAdapter);
        Utils.d("CrashInvestigation", "focusStation getPositionForId " + mPagerAdapter.getPositionForId(station.getId()));

        mMapAdjustZoomCallback = new MapAdjustZoomCallback();
        mMapFragment.centerOnLocationAnimated(station.getLatLng(), zoomLevel, 400, mMapAdjustZoomCallback);

        if (!fromPager) {
            mPager.setCurrentItem(mPagerAdapter.getPositionForId(station.getId()));
        }
    }

    /**
     * Nothing happens when there are no markers or the index is past the last one; the marker
     * index is taken to match the pager position.
     */
    public void focusMarkerStation(int i, float zoomLevel) {
        Utils.v("PagerStuff", "Requesting marker position " + i + ", markers size " + mMapFragment.getMarkerCount());

        if (mMapFragment.getMarkerCount() > 0) {
            if (i < mMapFragment.getMarkerCount()) {
                Marker marker = mMapFragment.getMarker(i);
                PetrolStation station = mMapFragment.getStationForMarker(marker);

                if (marker != null && station != null) {
                    focusStation(station, zoomLevel, true);
                }
            }
        }
    }

    /**
     * Camera animation callback: on finish or cancel it applies any pending station list to the
     * markers and marks itself done.
     */
    private class MapAdjustZoomCallback implements GoogleMap.CancelableCallback {
        private boolean isDone;

        @Override
        public void onFinish() {
            checkUpdatedList();
        }

        @Override
        public void onCancel() {
            checkUpdatedList();
        }

        public void reset() {
            if (isDone) isDone = false;
        }

        private void checkUpdatedList() {
            Utils.v(TAG, "checkUpdatedList, tmplist is present = " + (tmpStationList != null));

            // Marked done on cancel as well as on finish, so an interrupted animation still
            // releases the pending list.
            isDone = true;

            if (tmpStationList != null) {
                mMapFragment.setMarkerList(getCurrentLocation(), mSliderRadius.getRadius(), tmpStationList, currentFuelType, false);
                tmpStationList = null;
            }
        }

        public boolean isDone() {
            return isDone;
        }
    }

    /**
     * Pager adapter with one page per station. references tracks live page fragments by position
     * so the drag listener can reach a page's graph.
     */
    private class StationPagerAdapter extends FragmentStatePagerAdapter {
        private ArrayList<PetrolStation> list = new ArrayList<PetrolStation>();
        private int minPrice = Integer.MAX_VALUE;
        private int maxPrice = 0;
        public SparseArray<Fragment> references = new SparseArray<Fragment>();

        public StationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            if (getCount() > 0) {
                int realPosition = getFluidRealPosition(position);
                Utils.v("PagerStuff", "Get item " + position + ", real position " + realPosition + ", count " + getCount());

                // The page fragment gets the station at the shifted position and the fuel type
                // current at creation time.
                fragment = StationPageFragmentSingular.make(list.get(realPosition), currentFuelType);
            } else {
                fragment = new UILoadPageFragment();
            }

            return fragment;
        }

        /**
         * With no extra pages this shifts by one: with 5 pages, 0 maps to 4, 1 to 0 and 4 to 3;
         * getFluidRealPositionReverse undoes it.
         */
        public int getFluidRealPosition(int position) {
            return (position - 1 + getCount()) % getCount();
        }

        public int getFluidRealPositionReverse(int position) {
            return (position + 1 + getCount()) % getCount();
        }

        @Override
        public int getCount() {
            // With both extra-page counts at 0 the count equals the number of stations.
            return (list != null) ? list.size() + getPrePageCount() + getPostPageCount() : 0;
        }

        @Override
        public Object instantiateItem(ViewGroup parent, int position) {
            Object item = super.instantiateItem(parent, position);
            // Stored by position and removed in destroyItem, so it holds only the fragments the
            // pager currently keeps alive.
            references.put(position, (Fragment) item);

            Utils.v("PagerInstantiation", "References now contains " + references.size() + " items, added " + position + ", " + item);

            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            references.remove(position);

            Utils.v("PagerInstantiation", "References now contains " + references.size() + " items, removed " + position + ", " + object);
        }

        private int getPostPageCount() {
            return 0;
        }

        private int getPrePageCount() {
            return 0;
        }

        public void clear() {
            list.clear();
        }

        public void addAll(ArrayList<PetrolStation> list) {
            this.list.addAll(list);
        }

        /**
         * Linear search by station id; an id that matches no station returns 0, the first page.
         */
        public int getPositionForId(String id) {

            for (int i = 0; i < list.size(); i++) {
                PetrolStation station = list.get(i);
                if (station.petrolStationID.equals(id)) {
                    return getPrePageCount() + i;
                }
            }
            return 0;
        }

        /**
         * Starting from Integer.MAX_VALUE and 0, the first price sets both bounds; the fields are
         * not reset, so later calls can only widen the range.
         */
        public void setMinMaxPrice() {
            for (int i = 0; i < list.size(); i++) {
                PetrolStation station = list.get(i);

                int price = station.getMostRecentPrice().get(currentFuelType);

                if (price < minPrice) {
                    minPrice = price;
                }

                if (price > maxPrice) {
                    maxPrice = price;
                }
            }
        }
    }


    /**
     * Gives page content a parallax effect while swiping, caching each page's child views per page
     * view.
     */
    private class ParallaxPageTransformer implements ViewPager.PageTransformer {

        private HashMap<View, SparseArray<View>> viewCache = new HashMap<>();
        private static final int VIEW_GRAPH = 1;
        private static final int VIEW_TITLE_CONTAINER = 0;
        private static final int VIEW_PRICE = 2;
        private static final int VIEW_PRICE_VIEW = 4;
        private static final int VIEW_NAME = 3;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            // Pages more than one width away get their alpha restored and their cached views
            // dropped.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(1);
                viewCache.remove(view);

            } else if (position <= 1) { // [-1,1]
                SparseArray<View> currentViews = viewCache.get(view);
                if (currentViews == null) {
                    currentViews = new SparseArray<View>();
                    viewCache.put(view, currentViews);
                }

                // Example: position 0.25 gives alpha 0.75, fading each part as its page leaves the
                // center.
                float alpha = 1.0f - Math.abs(position);

                View price = getCached(view, currentViews, VIEW_PRICE, R.id.rgs_price);
                if (price != null) {
                    // Offset relative to the page for a parallax effect
                    if (position <= 0) {
                        // Example: a page width of 1000 at position -0.5 shifts the price by -600
                        // px; at +0.5 it shifts by 250 px.
                        price.setTranslationX(position * pageWidth * 1.2f);
                    } else {
                        price.setTranslationX(position * pageWidth * .5f);
                    }

                    // Fade off
                    price.setAlpha(alpha);
                }

                View priceView = getCached(view, currentViews, VIEW_PRICE_VIEW, R.id.rgs_price_new);
                if (priceView != null) {
                    // Offset relative to the page for a parallax effect
                    if (position <= 0) {
                        priceView.setTranslationX(position * pageWidth * 1.2f);
                    } else {
                        priceView.setTranslationX(position * pageWidth * .5f);
                    }

                    // Fade off
                    priceView.setAlpha(alpha);
                }

                View name = getCached(view, currentViews, VIEW_NAME, R.id.rgs_first_line);
                if (name != null) {
                    // Offset relative to the page for a parallax effect
                    if (position <= 0) {
                        // The name moves the opposite way round from the price: half speed to the
                        // left, full speed to the right.
                        name.setTranslationX(position * pageWidth * .5f);
                    } else {
                        name.setTranslationX(position * pageWidth * 1.0f);
                    }

                    // Fade off
                    name.setAlpha(alpha);
                }

                View graph = getCached(view, currentViews, VIEW_GRAPH, R.id.fsp_fluidchart);
                if (graph != null) {
                    // The graph moves 2.2 page widths per page in both directions, faster than any
                    // other part.
                    graph.setTranslationX(position * pageWidth * 2.2f);
                    graph.setAlpha(alpha);
                }

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(1);
                viewCache.remove(view);

            }
        }

        /**
         * Get a view from the cache, instead of querying the viewgroup every time
         */
        private View getCached(View parent, SparseArray<View> cache, int type, int id) {
            // A view missing from the page is cached as null, so the next call looks it up again.
            View outView = cache.get(type);
            if (outView == null) {
                outView = parent.findViewById(id);
                cache.put(type, outView);
            }

            return outView;
        }

    }

    private class PetrolStationFocusListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Selecting a page focuses the station whose marker has the same index and posts the
            // page index as a UIEvent.
            if (mPagerAdapter.getCount() > 0) {
                int realPosition = position;

                Utils.v("PagerShit", "Position selected: " + position + ", real position" + realPosition + ", marker size " + getMapFragment().getMarkerCount());

                focusMarkerStation(realPosition, DEFAULT_ZOOM_LEVEL);

                Marker marker = mMapFragment.getMarker(position);

                // While the pager is open the spotlight moves to the marker's screen position.
                if (mPager.isOpen() && marker != null) {
                    Point point = mMapFragment.getScreenCoordinates(marker.getPosition());
                    Utils.v("SpotlightCenter", "Centering point " + point.x + ", " + point.y + ", real pos " + realPosition);
                    mMapFragment.spotlightCenterCoordinateAnimated(point.x, point.y, 400);
                }

                EventBus.getDefault().post(UIEvent.pageSelectedEvent(position));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Slides the message container with the spring: at 1 it sits above its resting place by the
     * overshoot offset, and at 0 it is moved up by its full height.
     */
    private class MessageSpringListener implements SpringListener {

        private int messageOvershootOffset;
        private int messageTranslationY;

        @Override
        public void onSpringUpdate(Spring spring) {
            float value = (float) spring.getCurrentValue();

            // Example: height 200 and offset 16 give a translation of -(1 - v) * 184 - 16, so -200
            // at 0 and -16 at 1.
            mMessageContainer.setTranslationY(-((1 - value) * messageTranslationY) - messageOvershootOffset);
        }

        @Override
        public void onSpringAtRest(Spring spring) {
        }

        @Override
        public void onSpringActivate(Spring spring) {

            Utils.v("MessageFragment", "Message fragment height: " + mMessageContainer.getHeight());
            messageOvershootOffset = Utils.dpToPx(getActivity(), 16f);
            // Measured when the spring starts moving, so the container must already be laid out; a
            // later change in height is not picked up.
            messageTranslationY = mMessageContainer.getHeight() - messageOvershootOffset;
        }

        @Override
        public void onSpringEndStateChange(Spring spring) {

        }
    }

    @Override
    public void showMessageFragment(MessageFragmentSingular fragment) {
        // Replace the current message fragment in the child fragment manager
        if (currentMessageFragment != fragment) {
            currentMessageFragment = fragment;

            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Replacing under the same tag removes whichever message fragment was in the
            // container.
            ft.replace(R.id.fum_message_container, fragment, MESSAGE_FRAGMENT);
            ft.commit();
        }

        mMessageSpring.setEndValue(1);
    }

    @Override
    public void closeMessageFragment(MessageFragmentSingular fragment) {
        // The message fragment stays attached; the spring only slides the panel out of view.
        mMapFragment.setUserLongClickPositionMarker(null);
        mMessageSpring.setEndValue(0);
    }
}
