package de.quavanex.app;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import de.quavanex.app.backend.FluidSettings;
import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.frontend.activities.StartScreen;
import de.quavanex.app.frontend.components.EmptyListView;
import de.quavanex.app.frontend.fragments.StationListFragmentSingular.GasStationAdapter;
import standin.FuelApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3: the station list on a failed fetch, its empty view, and the list under each fuel type. */
public class ListJobsTest extends AppTest {

    /** Job 2: a station fetch that cannot reach the server shows the list's error view; a later search clears it. */
    @Test
    public void failedFetchShowsTheErrorView() throws Exception {
        FuelApiServer server = AppRunner.server();
        int port = server.port();
        server.stop();
        try {
            screen = (StartScreen) AppRunner.launch(LAT, LNG);
            View error = view(R.id.fsl_network_error_view);
            assertTrue(AppRunner.runUntil(() -> error.getVisibility() == View.VISIBLE, 20000));
            assertTrue(((TextView) view(R.id.fsl_network_error_text)).getText().toString().contains("NETWORK-ERROR"));
            assertEquals(View.GONE, view(R.id.fsl_empty_view).getVisibility());
            assertEquals(0, list().getAdapter().getItemCount());
        } finally {
            ReflectionHelpers.setStaticField(AppRunner.class, "server", FuelApiServer.start(port));
        }
        ((TextView) view(R.id.dm_loc_et)).setText("Karlsruhe");
        view(R.id.dm_loc_action_btn).performClick();
        assertTrue(AppRunner.runUntil(() -> list().getChildCount() > 0, 20000));
        assertEquals(View.GONE, view(R.id.fsl_network_error_view).getVisibility());
    }

    /** The list's empty view, hidden before it had a size for its radar, lets the window finish its frames. */
    @Test
    public void hiddenEmptyViewLetsTheWindowSettle() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        EmptyListView empty = new EmptyListView(activity);
        empty.setVisibility(View.GONE);
        activity.setContentView(empty);
        // Robolectric's window counts as hidden and skips every draw pass; a device's window is shown.
        ReflectionHelpers.callInstanceMethod(empty.getViewRootImpl(), "handleAppVisibility", ClassParameter.from(boolean.class, true));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 200 && !main.isIdle(); i++) main.runOneTask();
        assertTrue("no frame is cancelled and scheduled again for ever", main.isIdle());
    }

    /** Job 3: the stored type is selected at start; the spinner re-sorts and re-prices the rows. */
    @Test
    public void fuelTypeSpinnerResortsAndRepricesTheList() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(FluidSettings.FUEL_TYPE, PetrolStation.DIESEL).commit();
        start();
        Spinner spinner = view(R.id.toolbar_fueltype);
        assertEquals("Diesel", spinner.getSelectedItem());
        assertListShows(PetrolStation.DIESEL);
        spinner.setSelection(0);
        assertListShows(PetrolStation.E5);
        spinner.setSelection(1);
        assertListShows(PetrolStation.E10);
    }

    /** Rows show the type's price (digits when open and priced), open priced stations first, cheapest first. */
    private void assertListShows(int type) {
        GasStationAdapter adapter = (GasStationAdapter) list().getAdapter();
        assertTrue("rows priced for type " + type, AppRunner.runUntil(() -> rowsShow(adapter, type), 10000));
        long now = System.currentTimeMillis();
        boolean seenUnavailable = false;
        int lastPrice = 0;
        for (PetrolStation station : adapter.getPetrolStations()) {
            if (!steady(station, now)) continue;
            int price = station.getMostRecentPrice().get(type);
            boolean available = station.isOpenAt(now) && price > 0;
            assertTrue("open and priced first", !available || !seenUnavailable);
            assertTrue("cheapest first", !available || price >= lastPrice);
            if (available) lastPrice = price;
            seenUnavailable |= !available;
        }
    }

    /** Stations that opened or closed within the last minute were bound or sorted in the other state. */
    private static boolean steady(PetrolStation station, long now) {
        return station.isOpenAt(now) == station.isOpenAt(now - 60000);
    }

    private boolean rowsShow(GasStationAdapter adapter, int type) {
        if (list().getChildCount() == 0) return false;
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            int pos = list().getChildAdapterPosition(row);
            if (pos < 0) continue;
            PetrolStation station = adapter.getItem(pos);
            long now = System.currentTimeMillis();
            if (!steady(station, now)) continue;
            int price = station.getMostRecentPrice().get(type);
            View digits = row.findViewById(R.id.rgs_price_new);
            boolean shown = digits.getVisibility() == View.VISIBLE;
            if (station.isOpenAt(now) && price > 0) {
                if (!shown || (int) ReflectionHelpers.getField(digits, "number") != price) return false;
            } else if (shown) {
                return false;
            }
        }
        return true;
    }
}
