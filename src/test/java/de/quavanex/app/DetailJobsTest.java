package de.quavanex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.events.PredictionsEvent;
import de.quavanex.app.backend.network.pojo.predictions.PricePoint;
import de.quavanex.app.frontend.activities.StartScreen;
import de.quavanex.app.frontend.components.BarChart;
import de.quavanex.app.frontend.components.FluidDismissableFrameLayout;
import de.quavanex.app.frontend.components.FluidPredictionChart;
import de.quavanex.app.frontend.components.FluidScrollView;
import de.quavanex.app.frontend.fragments.StationDetailFragmentSingular;
import de.quavanex.app.frontend.fragments.StationPageFragmentSingular;
import retrofit.RetrofitError;
import standin.FuelApiServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9-12: the station detail overlay, its prediction chart, navigation and complaints. */
public class DetailJobsTest extends AppTest {

    /**
     * This is the frame that holds the detail fragment; its spring value and translationX show
     * whether the panel is open or shut.
     */
    private FluidDismissableFrameLayout overlay() {
        return view(R.id.list_overlay_container);
    }

    /**
     * The lookup goes by id among the listed stations; get() throws when no listed station has
     * that id, which fails the test.
     */
    private PetrolStation station(String id) {
        return stations().stream().filter(s -> s.getId().equals(id)).findFirst().get();
    }

    /** Starts once (waiting for the road distances), taps list row 0 and waits until the overlay is open. */
    private StationDetailFragmentSingular openFirstRow() throws Exception {
        // JUnit makes a new test instance for each test method, so only the first call within a
        // test starts the app.
        if (screen == null) {
            start();
            // The wait requires all 18 stations with a positive road distance, so the distance
            // text checked later is compared with a settled value.
            assertTrue(AppRunner.runUntil(() -> stations() != null && stations().size() == 18
                    && stations().stream().allMatch(s -> s.getRoadDistance() > 0), 20000));
            // Half a second more lets the list settle after its last update before a row is
            // tapped.
            AppRunner.run(500);
        }
        // The first visible child is list item 0 only while the list is scrolled to the top, which
        // callers rely on when they compare it with stations().get(0).
        list().getChildAt(0).performClick();
        // Open means the spring is at rest with no horizontal shift; requiring both keeps the
        // panel from being read while it passes 0 mid-animation.
        assertTrue(AppRunner.runUntil(() -> overlay().getSpring().isAtRest() && overlay().getTranslationX() == 0, 5000));
        // The cast fails if the tagged fragment is of another type.
        return (StationDetailFragmentSingular) screen.getSupportFragmentManager().findFragmentByTag(StartScreen.TAG_DETAIL_FRAGMENT);
    }

    private void assertClosed(String how) {
        // Closed means the panel is at rest and shifted right by its full width, which puts it off
        // screen.
        assertTrue(how, AppRunner.runUntil(() -> overlay().getSpring().isAtRest()
                && overlay().getTranslationX() == overlay().getWidth(), 5000));
        // End value 0 is the closed target of the spring, the counterpart of the value 1 awaited
        // after recreation.
        assertEquals(how, 0, overlay().getSpring().getEndValue(), 0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static MotionEvent touch(long down, int action, float x, float y) {
        // Every event of a gesture carries the same down time so the views treat down, moves and
        // up as one gesture; the meta state is 0.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** Job 9: a list row opens the detail overlay with the station's data; Back, the toolbar button and a swipe close it. */
    @Test
    public void listRowOpensDetailAndBackToolbarAndSwipeCloseIt() throws Exception {
        StationDetailFragmentSingular detail = openFirstRow();
        PetrolStation station = stations().get(0);
        View v = detail.getView();
        assertEquals(station.getFormattedName(), text(v, R.id.fsd_name));
        assertEquals(station.getFormattedStreetAndNumber(" ") + "\n" + station.getFormattedPostCodeAndPlace(" "), text(v, R.id.fsd_address));
        assertEquals(String.join("\n", station.getOpeningTimes().getOpeningTimesHumanCondensed()), text(v, R.id.fsd_opening_times));
        boolean open = station.isOpenAt(System.currentTimeMillis());
        // The views and fuel-type keys pair up by index: the E5 view with key 1, the E10 view with
        // key 2, and the Diesel view with key 4.
        int[] ids = {R.id.fsd_price_e5, R.id.fsd_price_e10, R.id.fsd_price_diesel}, types = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            int p = station.getMostRecentPrice().get(types[i]);
            // The expected text is "geschl." while the station is closed now, "k.A." for a price
            // of 0, and otherwise thousandths with three decimals, so 1659 gives "1.659".
            assertEquals(!open ? "geschl." : p == 0 ? "k.A." : new DecimalFormat("0.000").format(p / 1000.0), text(v, ids[i]));
        }
        // The price timestamp string is parsed and shown as hour and minute, so "2030-01-01
        // 14:05:00" becomes "14:05".
        assertEquals(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(station.getMostRecentPrice().tstamp)
                .toString("HH:mm"), text(v, R.id.fsd_timestamp));
        // Robolectric records which resource a drawable was created from, so this checks that the
        // logo comes from the brand's resource id.
        assertEquals(station.logoFromBrand(station.getFormattedName()), shadowOf(detail.stationLogo.getDrawable()).getCreatedFromResId());
        assertEquals(station.getPrimaryColor(screen), ((ColorDrawable) detail.headerContainer.getBackground()).getColor());
        assertEquals(station.getSecondaryColor(screen), detail.stationName.getCurrentTextColor());
        // The road distance is shown with at most one decimal, so 3.14 gives "3.1 km" and 5.0
        // gives "5 km".
        assertEquals(new DecimalFormat("0.#").format(station.getRoadDistance()) + " km", text(v, R.id.fsd_distance));

        // A down and up key pair goes through the activity's key dispatch as a device key would,
        // instead of calling onBackPressed.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertClosed("Back");
        // The overlay consumes Back, so the activity must not finish.
        assertFalse(screen.isFinishing());

        openFirstRow();
        view(R.id.toolbar_btn_map).performClick();
        assertClosed("toolbar button");
        View map = view(R.id.map_container);
        // A map shifted down by its full height is hidden.
        assertEquals("the map stays shut", map.getHeight(), map.getTranslationY(), 0);

        openFirstRow();
        int[] at = new int[2];
        overlay().getLocationInWindow(at);
        // The touch point lies 50 px right of and 300 px below the overlay's top-left corner in
        // window coordinates, so it lands inside the panel.
        float x = at[0] + 50, y = at[1] + 300;
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y));
        // Ten moves 20 px apart, each after 16 ms of looper time, drag the panel 200 px in roughly
        // frame-paced steps.
        for (int i = 1; i <= 10; i++) {
            AppRunner.run(16);
            screen.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x + 20 * i, y));
        }
        assertTrue("follows the finger", overlay().getTranslationX() > 100);
        // Release happens at the last move's position, and the spring then carries the panel shut.
        screen.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x + 200, y));
        assertClosed("swipe");

        // Recreated with the overlay open, as on rotation: it comes back open and Back closes it.
        openFirstRow();
        // The shadow's private controller field is the ActivityController that built the activity,
        // and recreate() runs the destroy and create cycle of a configuration change.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(screen), "controller");
        // recreate yields a new activity instance, so screen is replaced and overlay() reads the
        // new views.
        screen = (StartScreen) controller.recreate().get();
        // Spring value 1 is the open state being restored.
        assertTrue(AppRunner.runUntil(() -> overlay().getSpring().getCurrentValue() == 1, 5000));
        screen.onBackPressed();
        assertClosed("Back after recreation");
    }

    /** Job 9's overlay with a scroll view in it: a child gets each touch once; a quick swipe to the right flings the panel off at the finger's horizontal speed. */
    @Test
    public void overlayPassesTouchesOnceAndFlingsAtTheHorizontalSpeed() {
        // The frame gets no activity; it is measured and laid out by hand at 600 by 600 px below.
        FluidDismissableFrameLayout frame = new FluidDismissableFrameLayout(RuntimeEnvironment.getApplication());
        int[] got = {0};
        View child = new View(frame.getContext());
        // The listener counts each event it receives and always consumes it.
        child.setOnTouchListener((v, e) -> ++got[0] > 0);
        FluidScrollView scroll = new FluidScrollView(frame.getContext());
        child.setMinimumHeight(1000);
        scroll.addView(child);
        frame.addView(scroll);
        frame.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 600, 600);
        long down = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 100, 300));
        // The down event reaches the child exactly once through both the frame and the scroll
        // view.
        assertEquals(1, got[0]);
        // The events take their times from SystemClock.uptimeMillis, which advances with looper
        // time, so these 40 ms set the time span for the 150 px of rightward movement that
        // follows.
        AppRunner.run(40);
        frame.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 200, 300));
        frame.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, 250, 300));
        frame.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 250, 300));
        // The spring runs from 1 for open to 0 for shut, so a negative velocity means the panel is
        // flung toward shut.
        assertTrue("velocity " + frame.getSpring().getVelocity(), frame.getSpring().getVelocity() < 0);
    }

    @SuppressWarnings("unchecked")
    private static List<PricePoint> held(FluidPredictionChart chart) {
        // The chart's private predictionData list is read by reflection; the cast is unchecked.
        return (List<PricePoint>) ReflectionHelpers.getField(chart, "predictionData");
    }

    /** The texts the chart draws on a canvas of its size. */
    private static List<String> drawn(View chart) {
        List<String> texts = new ArrayList<>();
        // Only calls to drawText(String, float, float, Paint) are recorded, and no text is drawn;
        // other drawText overloads go through to the bitmap.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /** The chart holds only its station's predictions and draws the lowest predicted price of the fuel type as a grid label. */
    private static void assertChartOf(String stationId, FluidPredictionChart chart, int fuelType) {
        assertTrue(AppRunner.runUntil(chart::hasNonEmptyPredictions, 10000));
        List<PricePoint> points = held(chart);
        assertTrue(points.stream().allMatch(p -> stationId.equals(p.petrolStationID)));
        // This is the lowest price of the fuel type among the held points; getAsInt would throw on
        // an empty list, which the earlier wait for non-empty predictions rules out.
        int min = points.stream().mapToInt(p -> p.getPrice(fuelType)).min().getAsInt();
        List<String> texts = drawn(chart);
        assertFalse(texts.contains("Lade..."));
        // The label is thousandths with three decimals in the default locale's number format.
        assertTrue(texts + " has " + min, texts.contains(new DecimalFormat("0.000").format(min / 1000f)));
    }

    private List<StationPageFragmentSingular> pages() {
        List<StationPageFragmentSingular> pages = new ArrayList<>();
        // A null fragment list is treated as empty.
        List<Fragment> all = mapUi().getChildFragmentManager().getFragments();
        for (Fragment f : all == null ? new ArrayList<Fragment>() : all)
            if (f instanceof StationPageFragmentSingular && f.getView() != null) pages.add((StationPageFragmentSingular) f);
        return pages;
    }

    /** Job 10: the detail chart and the map pager pages' charts show their station's predictions, re-scaled on a fuel type change. */
    @Test
    public void predictionChartsOnDetailAndPagerPagesShowTheirStationsPredictions() throws Exception {
        StationDetailFragmentSingular detail = openFirstRow();
        String id = stations().get(0).getId();
        // Key 2 belongs to the fuel type selected at start; after spinner position 2 is chosen,
        // the chart is expected to use key 4.
        assertChartOf(id, detail.predictionChart, 2);
        AppRunner.run(1000);
        // The chart's flip-in animation ends at a rotationX of 0.
        assertEquals("flipped in", 0, detail.predictionChart.getRotationX(), 0.01);

        ((Spinner) view(R.id.toolbar_fueltype)).setSelection(2);
        // The 300 ms let the selection's listener run and the chart re-scale.
        AppRunner.run(300);
        assertChartOf(id, detail.predictionChart, 4);

        // Back shuts the overlay first, and the map button then opens the map with its pager.
        screen.onBackPressed();
        view(R.id.toolbar_btn_map).performClick();
        // The pager needs at least two pages with views, the current page and a neighbour.
        assertTrue(AppRunner.runUntil(() -> pages().size() >= 2, 10000));
        for (StationPageFragmentSingular page : pages()) {
            FluidPredictionChart chart = page.getGraph();
            assertTrue(AppRunner.runUntil(chart::hasNonEmptyPredictions, 10000));
            // Each page's station is taken from its first held point; assertChartOf then checks
            // that every point belongs to that station.
            String pageStation = held(chart).get(0).petrolStationID;
            assertChartOf(pageStation, chart, 4);
            // The page title holds the station's address, so the title and the chart describe the
            // same station.
            assertTrue(page.title.getText().toString().contains(station(pageStation).getFormattedAddress(", ")));
        }
    }

    /** E10 predictions an hour apart from 10:00 on, one per price. */
    private static ArrayList<PricePoint> day(int... e10) {
        ArrayList<PricePoint> day = new ArrayList<>();
        for (int i = 0; i < e10.length; i++) {
            PricePoint point = new PricePoint();
            point.fuelPriceE10 = e10[i];
            // Hours are not zero-padded: index 0 gives "10:00:00" and index 3 gives "13:00:00".
            point.tstamp = "2030-01-01 " + (10 + i) + ":00:00";
            day.add(point);
        }
        return day;
    }

    /** Job 10 branches: predictions of another station are ignored, a failed fetch keeps "Lade...", an empty day says the price stays, a spread under 10 draws. */
    @Test
    public void predictionChartIgnoresOtherStationsAndFailuresAndShowsConstantPriceForEmptyDay() {
        FluidPredictionChart chart = new FluidPredictionChart(RuntimeEnvironment.getApplication());
        // Laying the chart out at 600 by 300 px without measuring gives it the size that drawn()
        // uses for its bitmap.
        chart.layout(0, 0, 600, 300);
        PetrolStation station = new PetrolStation();
        station.petrolStationID = "a";
        chart.setPetrolStation(station);
        PricePoint point = new PricePoint();
        point.fuelPriceE10 = 1700;
        point.tstamp = "2030-01-01 10:00:00";
        ArrayList<PricePoint> day = new ArrayList<>();
        day.add(point);
        // This event is for station "b" while the chart shows "a", so it must be dropped.
        chart.onEvent(PredictionsEvent.make("b", day));
        // A failed fetch for "a" leaves the chart without predictions.
        chart.onEvent(PredictionsEvent.make("a", RetrofitError.networkError("http://x", new IOException())));
        assertFalse(chart.hasPredictions());
        assertEquals(List.of("Lade..."), drawn(chart));
        chart.onEvent(PredictionsEvent.make("a", new ArrayList<>()));
        // An empty list of predictions is drawn as the single text saying the price stays
        // constant.
        assertEquals(List.of("Preis bleibt konstant"), drawn(chart));
        chart.onEvent(PredictionsEvent.make("a", day(1700, 1705)));
        // Prices 1700 and 1705 are only 5 apart, yet labels 1.700 and 1.710 are expected, so the
        // grid spans at least 10 above the lowest price.
        assertTrue(drawn(chart).containsAll(List.of("1.700", "1.710")));
    }

    /** The bar chart scales each new set of predictions by its own price range and labels 1045 as "1,045". */
    @Test
    public void barChartScalesEachSetByItsOwnRangeAndPadsPriceLabels() {
        BarChart chart = new BarChart(RuntimeEnvironment.getApplication());
        chart.layout(0, 0, 600, 300);
        chart.setPricePoints(day(1400, 1500, 1450));
        // The second set replaces the first, and the coordinates are scaled from 1600 to 1650
        // only: point 0 at 1600 sits at the bottom and point 1 at 1650 at the top.
        chart.setPricePoints(day(1600, 1650, 1620));
        List<Point> at = ReflectionHelpers.getField(chart, "coordinates");
        assertEquals("cheapest at the graph's bottom, 300 - 16", 284, at.get(0).y);
        assertEquals("dearest at its top", 32, at.get(1).y);
        // A third set is drawn, and here 1045 is expected with a comma as "1,045", unlike the
        // prediction chart's labels.
        chart.setPricePoints(day(1400, 1045, 1500));
        assertTrue(drawn(chart).contains("1,045"));
    }

    /** Job 11: the navigate button starts navigation to the station's coordinates; "show on map" opens the map focused on it. */
    @Test
    public void navigateStartsNavigationAndShowOnMapFocusesTheStation() throws Exception {
        StationDetailFragmentSingular detail = openFirstRow();
        PetrolStation station = stations().get(0);
        detail.btnNavigate.performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.google.android.apps.maps", intent.getPackage());
        assertEquals("google.navigation", intent.getData().getScheme());
        // The scheme-specific part has the form "q=lat,lng", so "q=49.0,8.4" becomes the pair
        // "49.0" and "8.4".
        String[] q = intent.getData().getSchemeSpecificPart().replace("q=", "").split(",");
        assertEquals(station.latitude, Double.parseDouble(q[0]), 1e-9);
        assertEquals(station.longitude, Double.parseDouble(q[1]), 1e-9);

        detail.btnLocation.performClick();
        View map = view(R.id.map_container);
        // Show-on-map slides the map up to translation 0 and makes it visible.
        assertTrue(AppRunner.runUntil(() -> map.getTranslationY() == 0 && map.getVisibility() == View.VISIBLE, 5000));
        AppRunner.run(500);
        GoogleMap google = mapUi().getMapFragment().getMap();
        assertEquals(13.5f, google.getCameraPosition().zoom, 0.01);
        Point pin = google.getProjection().toScreenLocation(station.getLatLng());
        View mapView = mapUi().getMapFragment().getView();
        // The station's pin must project to the centre of the map view within 2 px.
        assertEquals(mapView.getWidth() / 2, pin.x, 2);
        assertEquals(mapView.getHeight() / 2, pin.y, 2);
        // The page on screen is the one whose left edge equals the pager's scroll offset.
        StationPageFragmentSingular shown = pages().stream()
                .filter(p -> p.getView().getLeft() == mapUi().mPager.getScrollX()).findFirst().get();
        assertTrue(shown.title.getText().toString().contains(station.getFormattedAddress(", ")));

        // Back from the map leads to the list, not to a detail page whose toolbar state was lost.
        screen.onBackPressed();
        // Back slides the map down by its full height, and the overlay must be shut too.
        assertTrue(AppRunner.runUntil(() -> map.getTranslationY() == map.getHeight(), 5000));
        assertClosed("show on map");
    }

    /** Opens the complaint dialog of the detail page. */
    private AlertDialog complaintDialog(StationDetailFragmentSingular detail) {
        detail.btnComplaints.performClick();
        // Robolectric's shadow returns the most recently shown alert dialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Job 12: the complaint dialog offers 12 kinds; the location kind sends typed lat/lng to the server; the result is toasted. */
    @Test
    public void complaintDialogSendsLocationComplaintAndToastsResult() throws Exception {
        StationDetailFragmentSingular detail = openFirstRow();
        String id = stations().get(0).getId();
        int before = AppRunner.server().complaints().size();
        AlertDialog dialog = complaintDialog(detail);
        Spinner kinds = (Spinner) dialog.findViewById(R.id.ac_option_spinner);
        EditText lat = (EditText) dialog.findViewById(R.id.ac_et_text_lat), lng = (EditText) dialog.findViewById(R.id.ac_et_text_lng);
        assertEquals(12, kinds.getCount());
        assertEquals(View.GONE, lat.getVisibility());
        // Index 11 is the location kind, which hides the text field and shows the latitude and
        // longitude fields.
        kinds.setSelection(11);
        // The 200 ms let the spinner's selection listener run.
        AppRunner.run(200);
        assertEquals(View.VISIBLE, lat.getVisibility());
        assertEquals(View.VISIBLE, lng.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ac_et_text).getVisibility());
        lat.setText("49.0081");
        lng.setText("8.3912");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals(screen.getString(R.string.feedback_success) + " <3", ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> got = AppRunner.server().complaints();
        assertEquals(before + 1, got.size());
        // The server records typed coordinates wrapped in latitude and longitude tags.
        assertEquals(Map.of("id", id, "typeOfComplaint", "wrongPetrolStationLocation",
                "contentOfComplaint", "<latitude>49.0081</latitude><longitude>8.3912</longitude>"), got.get(before));
    }

    /** Job 12 branches: a text kind sends the typed text under its own key, Cancel sends nothing, a refused send toasts the error. */
    @Test
    public void complaintTextKindCancelAndRefusedSend() throws Exception {
        StationDetailFragmentSingular detail = openFirstRow();
        String id = stations().get(0).getId();
        FuelApiServer server = AppRunner.server();
        int before = server.complaints().size();
        AlertDialog dialog = complaintDialog(detail);
        ((Spinner) dialog.findViewById(R.id.ac_option_spinner)).setSelection(3);
        AppRunner.run(200);
        ((EditText) dialog.findViewById(R.id.ac_et_text)).setText("1.999 statt 1.699");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait is on the server's record itself, not on a toast.
        assertTrue(AppRunner.runUntil(() -> server.complaints().size() == before + 1, 10000));
        assertEquals(Map.of("id", id, "typeOfComplaint", "wrongPriceE10", "contentOfComplaint", "1.999 statt 1.699"),
                server.complaints().get(before));

        dialog = complaintDialog(detail);
        ((EditText) dialog.findViewById(R.id.ac_et_text)).setText("nichts");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.run(200);
        assertFalse(dialog.isShowing());

        // Clearing old toasts lets the wait below see only the toast of this send.
        ShadowToast.reset();
        dialog = complaintDialog(detail);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals(screen.getString(R.string.feedback_error), ShadowToast.getTextOfLatestToast());
        assertEquals("cancelled and refused complaints are not recorded", before + 1, server.complaints().size());
    }
}
