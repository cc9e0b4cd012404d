// Stand-in for Google Play Services' Tracker: accepts every call and sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker() {}

    public void setScreenName(String screenName) {}
    public void enableAdvertisingIdCollection(boolean enabled) {}
    public void enableAutoActivityTracking(boolean enabled) {}
    public void enableExceptionReporting(boolean enabled) {}
    public void send(Map<String, String> params) {}
}
