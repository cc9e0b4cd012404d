/*
 * Starts the app through the shared test base and waits until the list holds eighteen stations
 * that all carry a road distance. It then checks the order (stations open now with an E10 price
 * first, cheapest first), the E10 choice in the toolbar spinner and the KM distance in the first
 * row.
 */
package de.quavanex.app;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.frontend.fragments.StationListFragmentSingular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: from the GPS fix to the sorted, priced list with road distances. */
public class StartTest extends AppTest {

    @Test
    public void gpsFixFillsTheSortedListWithPricesAndRoadDistances() throws Exception {
        start();
        StationListFragmentSingular.GasStationAdapter adapter =
                (StationListFragmentSingular.GasStationAdapter) list().getAdapter();
        // The stand-in holds 18 stations inside the default 2000 m square around the fix.
        AppRunner.runUntil(() -> adapter.getItemCount() == 18
                && adapter.getPetrolStations().stream().allMatch(s -> s.getRoadDistance() > 0), 20000);
        List<PetrolStation> stations = adapter.getPetrolStations();
        assertEquals(18, stations.size());

        long now = System.currentTimeMillis();
        boolean seenUnavailable = false;
        int lastPrice = 0;
        for (PetrolStation station : stations) {
            int price = station.getMostRecentPrice().get(PetrolStation.E10);
            boolean available = station.isOpenAt(now) && price > 0;
            // Once an unavailable station is seen, every later one must be unavailable too, so the
            // order available, closed, available fails here.
            assertTrue("open and priced stations come first", !available || !seenUnavailable);
            if (available) {
                // Unavailable stations leave lastPrice alone, so prices are compared only among
                // available ones, and starting at 0 lets the first one pass.
                assertTrue("cheapest first", price >= lastPrice);
                lastPrice = price;
            }
            seenUnavailable |= !available;
            assertTrue("road distance from the route matrix", station.getRoadDistance() > 0);
        }
        assertEquals("E10", ((Spinner) view(R.id.toolbar_fueltype)).getSelectedItem());
        AppRunner.run(1000);
        TextView secondLine = (TextView) list().getChildAt(0).findViewById(R.id.rgs_second_line);
        // For example "1.5KM - ..." matches, while a comma as the decimal mark would not.
        assertTrue(secondLine.getText().toString().matches("[0-9.]+KM - .*"));
    }
}
