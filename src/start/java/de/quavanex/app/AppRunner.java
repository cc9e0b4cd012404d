package de.quavanex.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.FuelApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does, under Robolectric: the server stand-in on a free loopback
 * port with the endpoint settings pointed at it, the launcher activity from its launcher intent,
 * and GPS fixes through the platform's location manager. Used by the start command and the tests.
 */
public final class AppRunner {

    private static FuelApiServer server;

    public static synchronized FuelApiServer server() throws java.io.IOException {
        if (server == null) {
            server = FuelApiServer.start(0);
            System.setProperty("quavanex.tankapi.endpoint", server.url());
            System.setProperty("quavanex.mapquest.endpoint", server.url());
            System.setProperty("quavanex.places.endpoint", server.url());
        }
        return server;
    }

    /** Launches the launcher activity and feeds it a GPS fix at lat/lng. */
    public static Activity launch(double lat, double lng) throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        fix(lat, lng);
        return activity;
    }

    /** A GPS fix as the device would report it. */
    public static void fix(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the main looper, animations included, until done holds or the timeout passes. */
    public static boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs the main looper for the given time, e.g. to let springs and animations settle. */
    public static void run(long millis) {
        runUntil(() -> false, millis);
    }
}
