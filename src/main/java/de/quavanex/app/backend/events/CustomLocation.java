/*
 * Holds a user-chosen position together with two flags: whether the custom position is switched
 * on, and whether it came from a map click. make fills all three through the setters in one call.
 * The setters can still change them afterwards, so every holder of the same instance sees those
 * changes.
 */
package de.quavanex.app.backend.events;

import com.google.android.gms.maps.model.LatLng;

public class CustomLocation {

    /**
     * Stays null until setLatLng or make assigns it.
     */
    private LatLng latLng;
    /**
     * Read through isCustomLocationEnabled; false until set.
     */
    private boolean isEnabled;

    // TRUE if location was set by clicking on the map
    private boolean isFromMapClick;

    public static CustomLocation make(LatLng position, boolean isCustomLocationEnabled, boolean isFromMapClick) {
        final CustomLocation customLocation = new CustomLocation();
        customLocation.setLatLng(position);
        customLocation.setCustomLocationEnabled(isCustomLocationEnabled);
        customLocation.setFromMapClick(isFromMapClick);

        return customLocation;
    }

    public void setLatLng(final LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return this.latLng;
    }

    public void setCustomLocationEnabled(final boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public boolean isCustomLocationEnabled() {
        return this.isEnabled;
    }

    public void setFromMapClick(final boolean isFromMapClick) {
        this.isFromMapClick = isFromMapClick;
    }

    public boolean isFromMapClick() {
        return this.isFromMapClick;
    }
}
