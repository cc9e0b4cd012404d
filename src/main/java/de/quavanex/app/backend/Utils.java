/*
 * Static helpers that forward logging to android.util.Log and convert between dp and px by the
 * display density of the given Context. They also read theme dimensions, clamp floats, render a
 * Drawable into a new Bitmap and read the API keys from JVM system properties with fixed
 * fallbacks.
 */
package de.quavanex.app.backend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

/**
 * Logging, unit conversion and small drawing helpers. The API keys are settings (system
 * properties), like the endpoints.
 */
public class Utils {

    public static void v(String tag, String msg) { Log.v(tag, msg); }

    public static void d(String tag, String msg) { Log.d(tag, msg); }

    public static void w(String tag, String msg) { Log.w(tag, msg); }

    public static void e(String tag, String msg) { Log.e(tag, msg); }

    /**
     * Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which Math.round turns into 5.
     */
    public static int dpToPx(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    public static float pxToDp(Context c, float px) {
        return px / c.getResources().getDisplayMetrics().density;
    }

    public static int getActionBarHeightPx(Context c) {
        TypedValue tv = new TypedValue();
        c.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.actionBarSize, tv, true);
        return TypedValue.complexToDimensionPixelSize(tv.data, c.getResources().getDisplayMetrics());
    }

    /**
     * Assumes lower <= upper, so clamp(5, 0, 3) gives 3; if lower exceeds upper, the result is
     * always lower.
     */
    public static float clamp(float value, float lower, float upper) {
        return Math.max(lower, Math.min(upper, value));
    }

    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Changes the drawable's own bounds as a side effect, and they stay at width by height
        // after the call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static String getMapQuestAPIKey() {
        return System.getProperty("quavanex.mapquest.key", "quavanex-mapquest-key");
    }

    public static String getPlacesAPIKey() {
        return System.getProperty("quavanex.places.key", "quavanex-places-key");
    }
}
