/*
 * Creates the analytics Tracker on first request and hands the same one to every later caller.
 */
package de.quavanex.app.frontend;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the one analytics Tracker the activities share.
 */
public class FluidApplication extends Application {

    private static final String TRACKING_ID = "UA-XXXXXXXX-X";

    private Tracker mTracker;

    /**
     * synchronized, so two threads calling at once cannot create two trackers.
     */
    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return mTracker;
    }
}
