package de.quavanex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import de.greenrobot.event.EventBus;
import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.frontend.activities.StartScreen;
import de.quavanex.app.frontend.fragments.StationListFragmentSingular;
import de.quavanex.app.frontend.fragments.UIMapFragmentSingular;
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

    protected List<PetrolStation> stations() {
        return ((StationListFragmentSingular.GasStationAdapter) list().getAdapter()).getPetrolStations();
    }

    protected UIMapFragmentSingular mapUi() {
        return (UIMapFragmentSingular) screen.getSupportFragmentManager().findFragmentByTag(StartScreen.TAG_MAP_FRAGMENT);
    }

    /**
     * Draws the screen once, for AppRunner.runUntil: Robolectric draws no frames, and a ViewPager or
     * a drawer moves only when drawn.
     */
    protected boolean drawn() {
        View decor = screen.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** The bus is a JVM-wide singleton: each test starts with a new one. */
    @After
    public void newBus() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }
}
