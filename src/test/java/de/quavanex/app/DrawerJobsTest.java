package de.quavanex.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import de.quavanex.app.backend.FluidSettings;
import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.frontend.activities.SettingsScreen;
import de.quavanex.app.frontend.components.FluidSwitch;
import de.quavanex.app.frontend.components.RecentCustomLocationsLayout;
import de.quavanex.app.frontend.fragments.StationListFragmentSingular.GasStationAdapter;
import standin.FuelApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13-16 and 20: feedback, settings, address search and recent locations from the drawer; drawer and banner. */
public class DrawerJobsTest extends AppTest {

    /** Job 13: empty input is refused with a toast; otherwise the server gets it and the result is toasted. */
    @Test
    public void feedbackDialogSendsToTheServer() throws Exception {
        start();
        FuelApiServer server = AppRunner.server();
        int before = server.feedback().size();
        AlertDialog dialog = openFeedback();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With nothing entered, the send is refused with a toast and the dialog stays open.
        assertEquals(screen.getString(R.string.no_text_entered_error), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.df_et_subject)).setText("Preis falsch");
        ((TextView) dialog.findViewById(R.id.df_et_email)).setText("a@b.de");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog closes at once, and the send finishes later, so its toast is awaited.
        assertFalse(dialog.isShowing());
        assertTrue(AppRunner.runUntil(() -> ShadowToast.getTextOfLatestToast()
                .startsWith(screen.getString(R.string.feedback_success)), 10000));
        List<Map<String, String>> feedback = server.feedback();
        assertEquals(before + 1, feedback.size());
        // The server records the email and subject joined by ", " under "titel", and "no text" in
        // place of the empty body.
        assertEquals(Map.of("text", "no text", "titel", "a@b.de, Preis falsch"), feedback.get(before));

        // A send that cannot reach the server ends with the error toast.
        int port = server.port();
        server.stop();
        try {
            dialog = openFeedback();
            ((TextView) dialog.findViewById(R.id.df_et_text)).setText("Danke");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(AppRunner.runUntil(() -> screen.getString(R.string.feedback_error)
                    .equals(ShadowToast.getTextOfLatestToast()), 20000));
        } finally {
            // Because this runs in finally, later tests in the JVM get a running server even when
            // an assertion above fails.
            ReflectionHelpers.setStaticField(AppRunner.class, "server", FuelApiServer.start(port));
        }
    }

    /** Job 14: the settings screen stores radius and fuel type; the next start selects Diesel and searches 12 km. */
    @Test
    public void settingsAreStoredAndUsedAtTheNextStart() throws Exception {
        start();
        view(R.id.dm_btn_settings).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsScreen.class.getName(), intent.getComponent().getClassName());
        // The settings activity is built from the recorded intent, as the system would launch it.
        SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class, intent).setup().get();
        ((SeekBar) settings.findViewById(R.id.as_radius_seekbar)).setProgress(23);
        ((Spinner) settings.findViewById(R.id.as_fuel_type_spinner)).setSelection(2);
        // The 300 ms let the seek bar and spinner listeners store their values.
        AppRunner.run(300);
        // Progress 23 is both shown and stored as 12000 m.
        assertEquals("12000 m", ((TextView) settings.findViewById(R.id.as_radius_value)).getText().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals(12000, prefs.getInt(FluidSettings.RADIUS, 0));
        assertEquals(PetrolStation.DIESEL, prefs.getInt(FluidSettings.FUEL_TYPE, 0));

        // A second instance built from the same intent must read its controls back from the stored
        // preferences.
        SettingsScreen reopened = Robolectric.buildActivity(SettingsScreen.class, intent).setup().get();
        assertEquals(23, ((SeekBar) reopened.findViewById(R.id.as_radius_seekbar)).getProgress());
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.as_fuel_type_spinner)).getSelectedItemPosition());

        restart();
        // Spinner position 2, stored as DIESEL, selects Diesel in the toolbar at the next start.
        assertEquals("Diesel", ((Spinner) view(R.id.toolbar_fueltype)).getSelectedItem());
        // 18 stations lie inside the default 2000 m square, all 25 inside 12000 m.
        assertTrue(AppRunner.runUntil(() -> list().getAdapter().getItemCount() == 25, 20000));
    }

    /** Job 15: a typed name is geocoded; only a German match becomes the active recent location and is searched. */
    @Test
    public void addressSearchAddsTheGermanMatchAndSearchesThere() throws Exception {
        start();
        RecentCustomLocationsLayout recents = view(R.id.dm_location_history);
        // At start the drawer's history holds two children; child 1 carries the GPS switch, as the
        // next test shows.
        assertEquals(2, recents.getChildCount());
        search("Strasbourg");
        // The visible action button marks the search as finished.
        assertTrue(AppRunner.runUntil(() -> view(R.id.dm_loc_action_btn).getVisibility() == View.VISIBLE, 10000));
        assertEquals("no German match, nothing added", 2, recents.getChildCount());

        search("Ettlingen");
        assertTrue(AppRunner.runUntil(() -> listedIds().equals(List.of("ka20")), 20000));
        assertEquals(3, recents.getChildCount());
        // The title has three lines: street, post code and place followed by a comma, and country.
        assertEquals("Marktplatz\n76275 Ettlingen,\nDeutschland", title(recents, 2));
        // The new location is inserted at child 2 and switched on, and GPS is switched off.
        assertTrue(switchOf(recents, 2).isOn());
        assertFalse(switchOf(recents, 1).isOn());
        assertEquals(View.GONE, view(R.id.dm_loc_progress_spinner).getVisibility());

        // A match with a single address line counts too.
        search("Rheinstetten");
        assertTrue(AppRunner.runUntil(() -> listedIds().equals(List.of("ka21")), 20000));
        // Each new match goes in at child 2 and pushes older rows down.
        assertEquals(4, recents.getChildCount());
        assertTrue(title(recents, 2).contains("Rheinstetten"));
    }

    /** Job 16: recent locations switch the search to them or back to GPS, are deleted in delete mode, and persist. */
    @Test
    public void recentLocationsSwitchDeleteAndPersist() throws Exception {
        start();
        RecentCustomLocationsLayout recents = view(R.id.dm_location_history);
        search("Ettlingen");
        assertTrue(AppRunner.runUntil(() -> listedIds().equals(List.of("ka20")), 20000));
        search("Durlach");
        assertTrue(AppRunner.runUntil(() -> listedIds().equals(List.of("ka19")), 20000));
        assertTrue(title(recents, 2).contains("Durlach"));
        assertTrue(title(recents, 3).contains("Ettlingen"));
        // These references are held across the later switching, which needs the rows to stay the
        // same view objects.
        FluidSwitch gps = switchOf(recents, 1), durlach = switchOf(recents, 2), ettlingen = switchOf(recents, 3);
        assertFalse(ettlingen.isOn());

        // Switching Ettlingen on turns Durlach off, so only one location is active.
        ettlingen.performClick();
        assertTrue(AppRunner.runUntil(() -> listedIds().equals(List.of("ka20")), 20000));
        assertFalse(durlach.isOn());
        gps.performClick();
        // Back on GPS, the 18 stations around the launch fix are listed.
        assertTrue(AppRunner.runUntil(() -> listedIds().size() == 18, 20000));
        assertFalse(ettlingen.isOn());
        assertFalse("GPS cannot be switched off by hand", gps.isSwitchEnabled());
        durlach.performClick();
        assertTrue(AppRunner.runUntil(() -> listedIds().equals(List.of("ka19")), 20000));
        // A second tap switches Durlach off again.
        durlach.performClick();
        assertTrue(AppRunner.runUntil(() -> listedIds().size() == 18, 20000));
        assertTrue("switching the custom location off goes back to GPS", gps.isOn());

        ettlingen.performClick();
        assertTrue(AppRunner.runUntil(() -> listedIds().equals(List.of("ka20")), 20000));
        // A long click on a row puts the layout into deletion mode.
        recents.getChildAt(3).performLongClick();
        assertTrue(recents.isInDeletionMode());
        recents.getChildAt(3).findViewById(R.id.dm_location_history_item_delete_button).performClick();
        // The deleted row was active: the row above it takes over and is searched.
        assertTrue(AppRunner.runUntil(() -> listedIds().equals(List.of("ka19")), 20000));
        assertEquals(3, recents.getChildCount());
        assertTrue(durlach.isOn());

        // After the restart, the rows and the active choice come back from storage.
        restart();
        recents = view(R.id.dm_location_history);
        assertEquals(3, recents.getChildCount());
        assertTrue(title(recents, 2).contains("Durlach"));
        assertTrue(switchOf(recents, 2).isOn());
        assertFalse(switchOf(recents, 1).isOn());
    }

    private static void slide(View slider, int action, float x, float y) {
        // The events go straight to the slider with down time 0 and meta state 0.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Job 16's switches on a 3x screen: the slider is 45 - 12 dp; a tap with a small slide toggles; a touch a scrolling parent cancels does not; a silent call that moves nothing blocks no later report. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void switchSliderSizeTapCancelAndSilentCalls() {
        FluidSwitch sw = new FluidSwitch(RuntimeEnvironment.getApplication());
        List<Boolean> told = new ArrayList<>();
        sw.setOnSwitchListener((s, on) -> told.add(on));
        // At 3x density, 270 by 135 px is 90 by 45 dp.
        sw.measure(View.MeasureSpec.makeMeasureSpec(270, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(135, View.MeasureSpec.EXACTLY));
        sw.layout(0, 0, 270, 135);
        View slider = sw.getChildAt(2);
        // At 3x density, (45 - 12) dp gives 33 × 3 = 99 px.
        assertEquals(99, slider.getHeight());

        // The switch is turned on without telling the listener, so told stays empty.
        sw.setStateInstantlyWithoutListener(true);
        slide(slider, MotionEvent.ACTION_DOWN, 200, 60);
        slide(slider, MotionEvent.ACTION_MOVE, 197, 60);
        // A tap at 200 px with a 3 px slide counts as a tap and toggles the switch off, giving one
        // report of false.
        slide(slider, MotionEvent.ACTION_UP, 197, 60);
        AppRunner.run(500);
        assertEquals(List.of(false), told);

        slide(slider, MotionEvent.ACTION_DOWN, 50, 60);
        slide(slider, MotionEvent.ACTION_MOVE, 53, 120);
        // Moving 60 px down and then cancelling, as a scrolling parent would, leaves the switch
        // off and adds no report.
        slide(slider, MotionEvent.ACTION_CANCEL, 53, 120);
        AppRunner.run(500);
        assertFalse(sw.isOn());

        // switchOff(false) on a switch that is already off moves nothing, and the later
        // setStateInstantly(true) must still report true.
        sw.switchOff(false);
        sw.setStateInstantly(true);
        assertEquals(List.of(false, true), told);
    }

    /** Job 20: the toolbar's home button opens the drawer and Back closes it; the banner sits in ad_container (onCreate's analytics calls ran on the way). */
    @Test
    public void drawerTogglesFromTheToolbarAndTheBannerIsShown() throws Exception {
        start();
        DrawerLayout drawer = view(R.id.drawer_layout);
        View left = view(R.id.left_drawer_container);
        navigationButton().performClick();
        // drawn() draws a frame on every round, since the drawer slides only while it is drawn.
        assertTrue(AppRunner.runUntil(() -> drawn() && drawer.isDrawerOpen(left), 5000));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(AppRunner.runUntil(() -> drawn() && !drawer.isDrawerOpen(left), 5000));
        // The open drawer consumes Back, so the activity stays open.
        assertFalse(screen.isFinishing());

        View banner = screen.adContainer.getChildAt(0);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, screen.adContainer.getVisibility());
    }

    /** Draws the window as a display frame would; the drawer's slide advances only while it is drawn. */
    private AlertDialog openFeedback() {
        // Taps the drawer's feedback button and returns the dialog it shows.
        view(R.id.dm_btn_feedback).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void search(String name) {
        ((TextView) view(R.id.dm_loc_et)).setText(name);
        view(R.id.dm_loc_action_btn).performClick();
    }

    private List<String> listedIds() {
        GasStationAdapter adapter = (GasStationAdapter) list().getAdapter();
        String[] ids = new String[adapter.getItemCount()];
        // Ids are collected in the adapter's order.
        for (int i = 0; i < ids.length; i++) ids[i] = adapter.getItem(i).getId();
        return Arrays.asList(ids);
    }

    private static String title(RecentCustomLocationsLayout recents, int child) {
        return ((TextView) recents.getChildAt(child).findViewById(R.id.dm_location_history_item_text)).getText().toString();
    }

    private static FluidSwitch switchOf(RecentCustomLocationsLayout recents, int child) {
        return (FluidSwitch) recents.getChildAt(child).findViewById(R.id.dm_location_history_item_switch);
    }

    private View navigationButton() {
        Toolbar toolbar = view(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // The navigation button is the first ImageButton in the toolbar other than the map
            // button; an AssertionError is thrown when there is none.
            if (child instanceof ImageButton && child.getId() != R.id.toolbar_btn_map) return child;
        }
        throw new AssertionError("toolbar has no navigation button");
    }

    /** A new start of the app: a new bus as in a new process, then the launch. */
    private void restart() throws Exception {
        // A new default bus is made here, as a new process would have, before the second launch.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        start();
    }
}
