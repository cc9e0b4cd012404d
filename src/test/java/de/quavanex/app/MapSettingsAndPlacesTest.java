/*
 * Two tests drive the running app through AppRunner and the EventBus. The first starts the app and
 * waits until the map fragment shows one pin per station in the sticky ListUpdateEvent. It then
 * adds a MapUISettingsFragmentSingular panel into the map screen, drags its price seek bar and
 * flips its hide-closed switch, and after each step reads back the sticky MapUIOptions event, the
 * map's message text and the stations behind the pins. The second registers a subscriber for
 * "type_places_list" events and calls PlacesFetcher.fetchStations twice, once as configured and
 * once with the places key property blanked, checking the success flag and payload of each event.
 */
package de.quavanex.app;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.stream.Collectors;

import de.greenrobot.event.EventBus;
import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.events.Event;
import de.quavanex.app.backend.events.ListUpdateEvent;
import de.quavanex.app.backend.events.MapUIOptions;
import de.quavanex.app.backend.network.PlacesFetcher;
import de.quavanex.app.backend.network.pojo.places.PlacesResults;
import de.quavanex.app.backend.network.pojo.places.Result;
import de.quavanex.app.frontend.fragments.MapUISettingsFragmentSingular;
import de.quavanex.app.frontend.fragments.QuavaNexMapFragment;
import de.quavanex.app.frontend.fragments.UIMapFragmentSingular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 18 (the map filter panel, hosted by a caller) and 19 (PlacesFetcher.fetchStations). */
public class MapSettingsAndPlacesTest extends AppTest {

    /**
     * Formats a price held in thousandths with three decimals: 1559 gives 1559 / 1000.0 = 1.559,
     * shown as "1.559" with the default locale's separator, so it can be compared with the panel's
     * labels and the map message.
     */
    static String price(int p) {
        return new DecimalFormat("0.000").format(p / 1000.0);
    }

    /**
     * Walks marker indexes 0 to count − 1 and maps each marker back to its station, so the list
     * follows marker order; callers sort ids before comparing.
     */
    static List<PetrolStation> markerStations(QuavaNexMapFragment map) {
        List<PetrolStation> out = new ArrayList<>();
        for (int i = 0; i < map.getMarkerCount(); i++) out.add(map.getStationForMarker(map.getMarker(i)));
        return out;
    }

    /**
     * All events of one drag share the same downTime so the bar reads them as one gesture; y is
     * the bar's vertical middle, and the event is recycled right after it is dispatched.
     */
    static void touch(SeekBar bar, int action, float x, long down) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void hostedFilterPanelShowsThePriceRangeAndTheMapAppliesItsPriceAndClosedFilters() throws Exception {
        start();
        UIMapFragmentSingular ui = (UIMapFragmentSingular) screen.getSupportFragmentManager().findFragmentById(R.id.map_container);
        QuavaNexMapFragment map = (QuavaNexMapFragment) ui.getChildFragmentManager().findFragmentById(R.id.fum_map_fragment);
        // Waits up to 20 seconds for 18 pins; the station count is then checked separately against
        // the list event.
        AppRunner.runUntil(() -> map.getMarkerCount() == 18, 20000);
        ListUpdateEvent listEvent = EventBus.getDefault().getStickyEvent(ListUpdateEvent.class);
        int type = listEvent.getFuelType();
        List<PetrolStation> stations = listEvent.getList();
        assertEquals(18, stations.size());
        // Zero prices are dropped, since zero marks a station without a price for the fuel type,
        // so the minimum is the cheapest real price.
        IntSummaryStatistics prices = stations.stream().mapToInt(s -> s.getMostRecentPrice().get(type))
                .filter(p -> p > 0).summaryStatistics();

        MapUISettingsFragmentSingular panel = MapUISettingsFragmentSingular.make();
        ui.getChildFragmentManager().beginTransaction().add(R.id.fum_container, panel).commit();
        // Runs the loop for half a second so the panel's view is created and its range labels are
        // filled before they are read.
        AppRunner.run(500);
        assertEquals("cheapest price", price(prices.getMin()), panel.mPriceRangeStart.getText().toString());
        assertEquals("dearest price", price(prices.getMax()), panel.mPriceRangeEnd.getText().toString());

        // Drag the thumb from the dearest end to the middle.
        SeekBar bar = panel.mPriceRangeSeekBar;
        // A zero width would mean the bar was never laid out, and the touch coordinates below
        // would hit nothing.
        assertTrue(bar.getWidth() > 0);
        // The usable track runs from the left padding to the width minus the right padding, so the
        // drag starts exactly at the dearest end.
        int left = bar.getPaddingLeft(), right = bar.getWidth() - bar.getPaddingRight();
        long down = SystemClock.uptimeMillis();
        touch(bar, MotionEvent.ACTION_DOWN, right, down);
        // Moves in 3-pixel steps from the right end down to the midpoint, giving the bar a series
        // of progress changes as in a real drag.
        for (int x = right; x >= (left + right) / 2; x -= 3) touch(bar, MotionEvent.ACTION_MOVE, x, down);
        AppRunner.run(500);
        MapUIOptions options = EventBus.getDefault().getStickyEvent(MapUIOptions.class);
        int max = options.getMaxPrice();
        // While the finger is still down the limit must lie strictly between the cheapest and
        // dearest prices and end in 9, such as 1559.
        assertTrue("limit below the dearest, on a 9: " + max, max > prices.getMin() && max < prices.getMax() && max % 10 == 9);
        assertFalse(options.isHideClosed());
        TextView message = (TextView) ui.getView().findViewById(R.id.fgm_message);
        assertEquals("Zeige nur Tankstellen mit einem Preis von maximal €" + price(max), message.getText().toString());
        // Lifting the finger at the midpoint ends the gesture that began with the ACTION_DOWN
        // above.
        touch(bar, MotionEvent.ACTION_UP, (left + right) / 2, down);
        AppRunner.run(500);
        // Letting go sets the limit where the thumb stands, also off a 9.
        int released = EventBus.getDefault().getStickyEvent(MapUIOptions.class).getMaxPrice();
        // The progress counts thousandths above the cheapest price: with a cheapest price of 1399
        // and progress 150, the limit is 1549.
        assertEquals(prices.getMin() + bar.getProgress(), released);

        long now = System.currentTimeMillis();
        List<PetrolStation> shown = markerStations(map);
        // With "hide closed" off every station within the limit keeps its pin, open or closed (the
        // list puts closed stations after the open ones, whatever their price), and no other does.
        List<String> closedUnder = stations.stream().filter(s -> !s.isOpenAt(now) && s.getMostRecentPrice().get(type) <= released)
                .map(PetrolStation::getId).collect(Collectors.toList());
        // Both sides are sorted id lists, so only membership counts, not pin order; closedUnder
        // appears only in the failure message.
        assertEquals("pins within the limit, closed now: " + closedUnder,
                stations.stream().filter(s -> s.getMostRecentPrice().get(type) <= released).map(PetrolStation::getId).sorted().collect(Collectors.toList()),
                shown.stream().map(PetrolStation::getId).sorted().collect(Collectors.toList()));
        // The mid-range limit has to hide at least one station, otherwise the filter would not be
        // shown to act.
        assertTrue(shown.size() < stations.size());

        // The hide-closed switch: the map then shows only open stations, still within the limit.
        long click = System.currentTimeMillis();
        panel.mHideClosedSwitch.performClick();
        assertTrue(AppRunner.runUntil(() -> EventBus.getDefault().getStickyEvent(MapUIOptions.class).isHideClosed(), 5000));
        // It keeps the price limit where the thumb now stands.
        int limit = EventBus.getDefault().getStickyEvent(MapUIOptions.class).getMaxPrice();
        // Switching hide-closed must not move the price limit away from the thumb.
        assertEquals(prices.getMin() + bar.getProgress(), limit);
        AppRunner.run(300);
        long then = System.currentTimeMillis();
        shown = markerStations(map);
        // A station can open or close between the click and the read-back, so a pin counts as open
        // if it was open at either instant.
        assertTrue("only open pins", shown.stream().allMatch(s -> s.isOpenAt(click) || s.isOpenAt(then)));
        assertTrue(shown.stream().allMatch(s -> s.getMostRecentPrice().get(type) <= limit));
        // Every station that was open at both instants and lies within the limit has to keep its
        // pin.
        assertTrue(shown.containsAll(stations.stream().filter(s -> s.isOpenAt(click) && s.isOpenAt(then)
                && s.getMostRecentPrice().get(type) <= limit).collect(Collectors.toList())));
    }

    /**
     * greenrobot EventBus delivers each posted Event to onEvent by method name; only events of
     * type "type_places_list" are kept, in arrival order.
     */
    public static class PlacesCatcher {
        public final List<Event> got = new ArrayList<>();

        public void onEvent(Event e) {
            if ("type_places_list".equals(e.type)) got.add(e);
        }
    }

    @Test
    public void fetchStationsPostsThePlacesAroundOrAFailure() throws Exception {
        AppRunner.server();
        PlacesCatcher catcher = new PlacesCatcher();
        EventBus.getDefault().register(catcher);
        // The second argument is the search radius in metres around the centre.
        new PlacesFetcher().fetchStations(new LatLng(LAT, LNG), 900);
        // Waits up to 20 seconds for exactly one places event to arrive.
        assertTrue(AppRunner.runUntil(() -> catcher.got.size() == 1, 20000));
        Event ok = catcher.got.get(0);
        assertEquals(true, ok.get("result_success"));
        List<String> names = ((PlacesResults) ok.get("payload")).getResults().stream()
                .map(Result::getName).collect(Collectors.toList());
        // The two stand-in stations within 900 m of the centre, nearest first.
        assertEquals(List.of("Aral Baumeisterstrasse", "Shell Karlsruhe Karlstrasse"), names);

        // The places service refuses a request without key: the event says so and has no payload.
        String key = System.getProperty("quavanex.places.key");
        // An empty key makes the places service reject the next request, so the fetch has to
        // report a failure event.
        System.setProperty("quavanex.places.key", "");
        try {
            new PlacesFetcher().fetchStations(new LatLng(LAT, LNG), 900);
            assertTrue(AppRunner.runUntil(() -> catcher.got.size() == 2, 20000));
        } finally {
            // Restores the earlier key, or clears the property if none was set, so later tests see
            // the same configuration.
            if (key == null) System.clearProperty("quavanex.places.key");
            else System.setProperty("quavanex.places.key", key);
        }
        // The second event is the failure: success is false and no payload is attached.
        assertEquals(false, catcher.got.get(1).get("result_success"));
        assertNull(catcher.got.get(1).get("payload"));
    }
}
