// Stand-in for Google Play Services' UiSettings: the setters are accepted and change nothing.
package com.google.android.gms.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {}
    public void setMyLocationButtonEnabled(boolean enabled) {}
    public void setAllGesturesEnabled(boolean enabled) {}
}
