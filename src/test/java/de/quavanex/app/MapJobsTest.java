package de.quavanex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.realm.RealmCustomLocation;
import de.quavanex.app.frontend.activities.StartScreen;
import de.quavanex.app.frontend.components.DragPager;
import de.quavanex.app.frontend.components.FluidSwitch;
import de.quavanex.app.frontend.components.RecentCustomLocationsLayout;
import de.quavanex.app.frontend.fragments.QuavaNexMapFragment;
import de.quavanex.app.frontend.fragments.messageFragments.PositionChoiceFragmentSingular;
import de.quavanex.app.frontend.graphics.FluidPricePin;
import io.realm.Realm;
import io.realm.RealmResults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 4-8 and 17: list and map, pins, station pager, radius slider, recenter, long-press. */
public class MapJobsTest extends AppTest {

    private long downTime;
    private long since;

    @Override
    protected StartScreen start() throws Exception {
        since = System.currentTimeMillis();
        return super.start();
    }

    private QuavaNexMapFragment map() {
        return mapUi().getMapFragment();
    }

    private GoogleMap gmap() {
        return map().getMap();
    }

    /** Dispatches a touch with one pointer per x,y pair to target at the looper's clock, then runs the looper. */
    private void touch(Predicate<MotionEvent> target, int action, float... xy) {
        int n = xy.length / 2;
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        target.test(e);
        e.recycle();
        AppRunner.runUntil(this::drawn, 0);
        // The app's touch buffers stamp samples with the wall clock: a finger takes real time
        // between samples, or their speed divides by zero.
        LockSupport.parkNanos(16_000_000);
    }

    private static int pointer(int action, int index) {
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    /** Where v's top-left corner is in the window, the activity's touch coordinates. */
    private int[] inWindow(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return at;
    }

    /**
     * Pinches in: finger 0 on the list moves in small steps towards the fingers resting on the
     * toolbar (at the given x) until the spread is about half, then the fingers lift one by one.
     * Robolectric's MotionEvent copies share their pointer coordinates, so only one finger rests
     * on the list, whose container the pinch scales: a scaled target would rewrite the others.
     */
    private void pinch(float... toolbarXs) {
        int n = toolbarXs.length + 1;
        float[] xy = new float[2 * n];
        xy[0] = 130;
        xy[1] = 300;
        for (int i = 1; i < n; i++) {
            xy[2 * i] = toolbarXs[i - 1];
            xy[2 * i + 1] = 28;
        }
        touch(screen::dispatchTouchEvent, MotionEvent.ACTION_DOWN, Arrays.copyOf(xy, 2));
        for (int i = 2; i <= n; i++)
            touch(screen::dispatchTouchEvent, pointer(MotionEvent.ACTION_POINTER_DOWN, i - 1), Arrays.copyOf(xy, 2 * i));
        for (int k = 1; k <= 13; k++) {
            xy[1] = 28 + 272 * (float) Math.pow(1 - 0.04 * k, n == 2 ? 1 : 2);
            touch(screen::dispatchTouchEvent, MotionEvent.ACTION_MOVE, xy);
        }
        for (int i = n; i > 1; i--)
            touch(screen::dispatchTouchEvent, pointer(MotionEvent.ACTION_POINTER_UP, i - 1), Arrays.copyOf(xy, 2 * i));
        touch(screen::dispatchTouchEvent, MotionEvent.ACTION_UP, Arrays.copyOf(xy, 2));
    }

    private boolean mapShown() {
        return view(R.id.list_container).getVisibility() == View.GONE
                && view(R.id.map_container).getTranslationY() == 0;
    }

    private boolean listShown() {
        View map = view(R.id.map_container);
        return (map.getVisibility() == View.GONE || map.getTranslationY() == map.getHeight())
                && view(R.id.list_container).getVisibility() == View.VISIBLE;
    }

    /** Opens the map with the toolbar button and waits until it and its pager are shown. */
    private void openMap() {
        view(R.id.toolbar_btn_map).performClick();
        assertTrue(AppRunner.runUntil(() -> mapShown()
                && mapUi().mPager.getTranslationY() == mapUi().mPager.getClosedTranslationY(), 10000));
    }

    /** The station pins on the map (the user and long-press markers have no title). */
    private List<Marker> pins() {
        return markers(m -> m.getTitle() != null);
    }

    private List<Marker> markers(Predicate<Marker> which) {
        List<Marker> all = ReflectionHelpers.getField(gmap(), "mMarkers");
        return all.stream().filter(which).collect(Collectors.toList());
    }

    /** The search circle, the map's only circle. */
    private Circle circle() {
        List<Circle> circles = ReflectionHelpers.getField(gmap(), "mCircles");
        assertEquals(1, circles.size());
        return circles.get(0);
    }

    private static Bitmap icon(Marker m) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(m, "mIcon"), "bitmap");
    }

    /** Whether s was open or closed all the test long, so the app and the test judged it alike. */
    private boolean steady(PetrolStation s) {
        return s.isOpenAt(since) == s.isOpenAt(System.currentTimeMillis());
    }

    /** The text a price pin draws, its parts joined. */
    private String pinText(int price, boolean open, boolean hasPrice) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(30, 75, Bitmap.Config.ARGB_8888));
        new FluidPricePin(screen, R.drawable.marker_pin_blank_30x75, price, 30, 75, open, hasPrice).draw(canvas);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) text.append(shadowOf(canvas).getDrawnTextEvent(i).text);
        return text.toString();
    }

    /** The map pins exactly the stations of the list that are open. */
    private void assertOnlyOpenStationsPinned(List<PetrolStation> list) {
        assertTrue(AppRunner.runUntil(() -> pins().stream().map(map()::getStationForMarker)
                .allMatch(s -> !steady(s) || s.isOpenAt(since)) && list.stream().allMatch(s -> !steady(s)
                || !s.isOpenAt(since) || pins().stream().anyMatch(m -> map().getStationForMarker(m) == s)), 5000));
    }

    /** The pager shows page i and the camera is on the station of pin i. */
    private void assertFocused(int i) {
        assertEquals(i, mapUi().mPager.getCurrentItem());
        PetrolStation station = map().getStationForMarker(map().getMarker(i));
        assertTrue(AppRunner.runUntil(() -> metres(gmap().getCameraPosition().target, station.getLatLng()) < 15, 5000));
    }

    /** The recenter button, the one image among the map's overlays. */
    private View locationButton() {
        ViewGroup container = view(R.id.fum_container);
        for (int i = 0; i < container.getChildCount(); i++)
            if (container.getChildAt(i) instanceof ImageView) return container.getChildAt(i);
        return null;
    }

    /** Where the point 2000 m from centre in the given bearing is on the map view. */
    private Point onScreen(LatLng centre, double bearing) {
        return gmap().getProjection().toScreenLocation(SphericalUtil.computeOffset(centre, 2000, bearing));
    }

    /** Holds a finger on the map view past the long-press timeout and lifts it. */
    private void longPress(View mapView, float x, float y) {
        touch(mapView::dispatchTouchEvent, MotionEvent.ACTION_DOWN, x, y);
        assertTrue(AppRunner.runUntil(() -> positionChoice() != null && positionChoice().isResumed(), 5000));
        touch(mapView::dispatchTouchEvent, MotionEvent.ACTION_UP, x, y);
    }

    private PositionChoiceFragmentSingular positionChoice() {
        return (PositionChoiceFragmentSingular) mapUi().getChildFragmentManager().findFragmentByTag("fragment_message");
    }

    private static double metres(LatLng a, LatLng b) {
        return SphericalUtil.computeDistanceBetween(a, b);
    }

    /** Job 4: the toolbar map button, a two- and a three-finger pinch open the map; Back returns to the list. */
    @Test
    public void job4_mapButtonPinchAndBackSwitchBetweenListAndMap() throws Exception {
        start();
        assertTrue(AppRunner.runUntil(this::listShown, 5000));
        openMap();
        screen.onBackPressed();
        assertTrue(AppRunner.runUntil(this::listShown, 5000));

        pinch(130);
        assertTrue("two-finger pinch opens the map", AppRunner.runUntil(this::mapShown, 5000));
        screen.onBackPressed();
        assertTrue(AppRunner.runUntil(this::listShown, 5000));

        pinch(80, 180);
        assertTrue("three-finger pinch opens the map", AppRunner.runUntil(this::mapShown, 5000));
    }

    /** Job 4's release rule: a pinch that spreads back before the fingers lift leaves the list. */
    @Test
    public void pinchSettlesTheWayItLastMoved() throws Exception {
        start();
        // Pinched in to half, then spread back a little before lifting: the list comes back.
        float[] xy = {130, 300, 130, 28};
        touch(screen::dispatchTouchEvent, MotionEvent.ACTION_DOWN, 130, 300);
        touch(screen::dispatchTouchEvent, pointer(MotionEvent.ACTION_POINTER_DOWN, 1), xy);
        for (int k = 1; k <= 19; k++) {
            xy[1] = 28 + 272 * (1 - 0.04f * (k <= 13 ? k : 26 - k));
            touch(screen::dispatchTouchEvent, MotionEvent.ACTION_MOVE, xy);
        }
        assertEquals("the pinch shrinks the list", 0.72f, view(R.id.list_container).getScaleX(), 0.01f);
        touch(screen::dispatchTouchEvent, pointer(MotionEvent.ACTION_POINTER_UP, 1), xy);
        touch(screen::dispatchTouchEvent, MotionEvent.ACTION_UP, 130, xy[1]);
        assertTrue(AppRunner.runUntil(() -> view(R.id.list_container).getScaleX() == 1f, 5000));
        assertTrue(listShown());
    }

    /** Job 5: a brand price pin per station, user marker, search circle; hide closed filters the pins and is remembered. */
    @Test
    public void job5_pricePinsUserMarkerCircleAndRememberedHideClosedSwitch() throws Exception {
        start();
        openMap();
        List<PetrolStation> all = new ArrayList<>(stations());
        assertTrue("pins dropped onto their stations", AppRunner.runUntil(() -> pins().size() == all.size()
                && pins().stream().allMatch(m -> metres(m.getPosition(), map().getStationForMarker(m).getLatLng()) < 1), 10000));
        for (Marker m : pins()) {
            PetrolStation s = map().getStationForMarker(m);
            assertTrue(all.contains(s));
            assertEquals(s.petrolStationID, m.getTitle());
            String brand = s.petrolStationBrand.isEmpty() ? "blank" : s.petrolStationBrand.toLowerCase().replace("!", "");
            assertTrue(brand, shadowOf(icon(m)).getDescription().contains("marker_pin_" + brand + "_30x75"));
            if (steady(s))
                assertEquals(s.getId(), s.isOpenAt(since) && s.hasPrice(PetrolStation.E10) ? 1f : 0.5f, m.getAlpha(), 0);
        }
        // The pin draws the price with a smaller last digit, "geschl." when closed, "-" without price.
        assertEquals("1.73" + "9", pinText(1739, true, true));
        assertEquals("geschl.", pinText(1739, false, true));
        assertEquals("-", pinText(0, true, false));

        List<Marker> user = markers(m -> m.getTitle() == null);
        assertEquals(1, user.size());
        assertEquals(new LatLng(LAT, LNG), user.get(0).getPosition());
        assertEquals(new LatLng(LAT, LNG), circle().getCenter());
        assertEquals(2000, circle().getRadius(), 0);

        FluidSwitch hideClosed = view(R.id.dm_switch_hide_closed);
        assertFalse(hideClosed.isOn());
        hideClosed.performClick();
        assertTrue(AppRunner.runUntil(() -> PreferenceManager.getDefaultSharedPreferences(screen)
                .getBoolean("prefs_hide_closed_stations", false), 5000));
        assertOnlyOpenStationsPinned(all);
        // The pager stays on the page it showed (the open stations lead the list, so it is the same one).
        assertEquals(0, mapUi().mPager.getCurrentItem());

        // A new launch keeps the switch and the filter.
        newBus();
        start();
        assertTrue(((FluidSwitch) view(R.id.dm_switch_hide_closed)).isOn());
        assertOnlyOpenStationsPinned(stations());
    }

    /** Job 6: paging and tapping pins focus each other; dragging the pager up opens it, Back closes it. */
    @Test
    public void job6_pagerFocusesPinsTappedPinShowsItsPageDragUpOpensAndBackCloses() throws Exception {
        start();
        openMap();
        DragPager pager = mapUi().mPager;
        assertTrue(AppRunner.runUntil(() -> pins().size() == stations().size() && pager.getAdapter() != null
                && pager.getAdapter().getCount() == stations().size() + 2, 10000));
        pager.setCurrentItem(3);
        AppRunner.runUntil(() -> !drawn(), 500);
        assertFocused(3);

        // Swiping the page to the left shows the next station.
        int[] at = inWindow(pager);
        float y = at[1] + 40;
        touch(screen::dispatchTouchEvent, MotionEvent.ACTION_DOWN, 250, y);
        for (float x = 240; x >= 40; x -= 50) touch(screen::dispatchTouchEvent, MotionEvent.ACTION_MOVE, x, y);
        touch(screen::dispatchTouchEvent, MotionEvent.ACTION_UP, 40, y);
        assertFocused(4);

        // A tap on a pin on the map shows that station's page.
        View mapView = map().getView();
        int pick = -1;
        for (int i = 0; i < map().getMarkerCount() && pick < 0; i++) {
            Point p = map().getScreenCoordinates(map().getMarker(i).getPosition());
            boolean covered = false;
            for (int j = i + 1; j < map().getMarkerCount(); j++) {
                Point q = map().getScreenCoordinates(map().getMarker(j).getPosition());
                covered |= Math.abs(q.x - p.x) < 16 && p.y - 5 >= q.y - 75 && p.y - 5 < q.y;
            }
            if (i != 4 && !covered && p.x > 0 && p.x < mapView.getWidth() && p.y > 5 && p.y <= mapView.getHeight())
                pick = i;
        }
        assertTrue("a pin on screen", pick >= 0);
        Point p = map().getScreenCoordinates(map().getMarker(pick).getPosition());
        touch(mapView::dispatchTouchEvent, MotionEvent.ACTION_DOWN, p.x, p.y - 5);
        touch(mapView::dispatchTouchEvent, MotionEvent.ACTION_UP, p.x, p.y - 5);
        assertFocused(pick);

        // Dragging the pager up opens it; Back closes it, then the map.
        at = inWindow(pager);
        float x = 160;
        touch(screen::dispatchTouchEvent, MotionEvent.ACTION_DOWN, x, at[1] + 20);
        for (int dy = 20; dy <= 120; dy += 20) touch(screen::dispatchTouchEvent, MotionEvent.ACTION_MOVE, x, at[1] + 20 - dy);
        touch(screen::dispatchTouchEvent, MotionEvent.ACTION_UP, x, at[1] - 100);
        assertTrue(mapUi().isDragPagerOpen());
        assertTrue(AppRunner.runUntil(() -> pager.getTranslationY() == pager.getHalfOpenedTranslationY(), 5000));
        screen.onBackPressed();
        assertFalse(mapUi().isDragPagerOpen());
        assertTrue(AppRunner.runUntil(() -> pager.getTranslationY() == pager.getClosedTranslationY(), 5000));
        assertTrue(mapShown());
        screen.onBackPressed();
        assertTrue(AppRunner.runUntil(this::listShown, 5000));
    }

    /** Job 7: dragging the radius slider to either end searches with 20000 m or 500 m. */
    @Test
    public void job7_radiusSliderDragSearchesWithTheNewRadius() throws Exception {
        start();
        openMap();
        View slider = (View) view(R.id.fr_text).getParent();
        int[] at = inWindow(slider);
        float x = at[0] + slider.getWidth() / 2f, y = at[1] + slider.getWidth() / 2f;
        // Far to the left: past the longest stretch, so the largest radius.
        touch(screen::dispatchTouchEvent, MotionEvent.ACTION_DOWN, x, y);
        for (float dx = 30; dx <= 300; dx += 30) touch(screen::dispatchTouchEvent, MotionEvent.ACTION_MOVE, x - dx, y);
        assertEquals("20.0 km", ((TextView) view(R.id.fr_text)).getText().toString());
        touch(screen::dispatchTouchEvent, MotionEvent.ACTION_UP, x - 300, y);
        assertTrue("the far stations are found", AppRunner.runUntil(() -> stations().size() == 25, 20000));
        assertEquals(20000, circle().getRadius(), 0);

        // Just past the touch slop: the smallest radius.
        touch(screen::dispatchTouchEvent, MotionEvent.ACTION_DOWN, x, y);
        touch(screen::dispatchTouchEvent, MotionEvent.ACTION_MOVE, x - 20, y);
        touch(screen::dispatchTouchEvent, MotionEvent.ACTION_UP, x - 20, y);
        assertEquals("500 m", ((TextView) view(R.id.fr_text)).getText().toString());
        assertTrue(AppRunner.runUntil(() -> stations().size() < 18, 20000));
        assertEquals(500, circle().getRadius(), 0);
        for (PetrolStation s : stations()) assertTrue(s.getId(), metres(s.getLatLng(), new LatLng(LAT, LNG)) < 720);
    }

    /** Job 8: the location button brings the camera back to the search centre and radius. */
    @Test
    public void job8_locationButtonBringsTheCameraBackToTheSearchCircle() throws Exception {
        start();
        openMap();
        LatLng centre = new LatLng(LAT, LNG);
        assertTrue(AppRunner.runUntil(() -> map().getMarkerCount() == stations().size(), 10000));
        int far = 0;
        for (int i = 0; i < map().getMarkerCount(); i++)
            if (metres(map().getMarker(i).getPosition(), centre) > metres(map().getMarker(far).getPosition(), centre)) far = i;
        mapUi().mPager.setCurrentItem(far);
        assertTrue("camera moved away", AppRunner.runUntil(() -> metres(gmap().getCameraPosition().target, centre) > 1000, 5000));

        assertTrue(locationButton().performClick());
        assertTrue(AppRunner.runUntil(() -> metres(gmap().getCameraPosition().target, centre) < 15, 5000));
        // The 2000 m circle fits the map view, touching its padding on the narrower side.
        View mapView = map().getView();
        int pad = (int) screen.getResources().getDimension(R.dimen.map_ui_search_circle_padding);
        Point n = onScreen(centre, 0), e = onScreen(centre, 90), s = onScreen(centre, 180), w = onScreen(centre, 270);
        assertTrue(w.x >= pad - 1 && e.x <= mapView.getWidth() - pad + 1 && n.y >= pad - 1 && s.y <= mapView.getHeight() - pad + 1);
        assertTrue(w.x <= pad + 1 || n.y <= pad + 1);
    }

    /** Job 17: a long press offers the position; no drops it, yes adds it to the drawer and searches there. */
    @Test
    public void job17_longPressOnTheMapOffersThePositionAndYesSearchesThere() throws Exception {
        start();
        openMap();
        View mapView = map().getView();
        RecentCustomLocationsLayout recents = view(R.id.dm_location_history);
        int rows = recents.getChildCount();
        locationButton().performClick();
        AppRunner.run(200);

        // No: the message closes, the marker goes, nothing is added.
        longPress(mapView, 60, 120);
        assertEquals(2, markers(m -> m.getTitle() == null).size());
        positionChoice().btnNo.performClick();
        AppRunner.run(500);
        assertEquals(1, markers(m -> m.getTitle() == null).size());
        assertEquals(rows, recents.getChildCount());

        // Yes: a custom location, active, in the drawer; the search runs around it.
        LatLng chosen = gmap().getProjection().fromScreenLocation(new Point(60, 120));
        longPress(mapView, 60, 120);
        positionChoice().btnYes.performClick();
        assertTrue(AppRunner.runUntil(() -> circle().getCenter().equals(chosen), 10000));
        assertEquals(rows + 1, recents.getChildCount());
        String title = ((TextView) recents.getChildAt(2).findViewById(R.id.dm_location_history_item_text)).getText().toString();
        DecimalFormat df = new DecimalFormat("0.0000");
        assertEquals(screen.getString(R.string.map_selected_position) + "\n" + screen.getString(R.string.latitude_short) + " "
                + df.format(chosen.latitude) + " " + screen.getString(R.string.longitute_short) + " " + df.format(chosen.longitude), title);
        RealmResults<RealmCustomLocation> stored = Realm.getInstance(screen).where(RealmCustomLocation.class).findAll();
        assertEquals(1, stored.size());
        assertTrue(stored.get(0).isActive());
        assertEquals(chosen, markers(m -> m.getTitle() == null).get(0).getPosition());
        assertTrue(AppRunner.runUntil(() -> stations().size() > 0 && stations().stream().allMatch(st ->
                Math.abs(st.latitude - chosen.latitude) < 0.0181 && Math.abs(st.longitude - chosen.longitude) < 0.0275), 20000));
        assertTrue(stations().stream().anyMatch(st -> st.getId().equals("ka03")));
        assertFalse(stations().stream().anyMatch(st -> st.getId().equals("ka17")));
    }
}
