package de.quavanex.app;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import de.greenrobot.event.EventBus;
import de.quavanex.app.frontend.activities.StartScreen;
import standin.ShadowGeocoder;

/**
 * Base of the tests that drive the app from its start: the launcher activity with a GPS fix in
 * Karlsruhe, where the server stand-in's stations are.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoder.class)
public abstract class AppTest {

    public static final double LAT = 49.0069, LNG = 8.4037;

    protected StartScreen screen;

    /** Starts the app and runs it until the station list shows its rows. */
    protected StartScreen start() throws Exception {
        screen = (StartScreen) AppRunner.launch(LAT, LNG);
        AppRunner.runUntil(() -> list().getChildCount() > 0, 20000);
        return screen;
    }

    protected RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.fsl_recycler_view);
    }

    protected <T extends View> T view(int id) {
        return (T) screen.findViewById(id);
    }

    /** The bus is a JVM-wide singleton: each test starts with a new one. */
    @After
    public void newBus() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }
}
