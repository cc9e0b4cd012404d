/*
 * Requests a search around a point as an Event of type SEARCH_REQUEST, storing the LatLng under
 * LOCATION and the radius under RADIUS.
 */
package de.quavanex.app.backend.events;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

public class SearchRequestEvent extends Event {

    public static SearchRequestEvent make(LatLng ll, int radius) {
        SearchRequestEvent event = new SearchRequestEvent();

        event.type = SEARCH_REQUEST;
        event.data = new HashMap<>();
        event.put(LOCATION, ll).put(RADIUS, radius);

        return event;
    }

    /**
     * Returns the boxed Integer, so a caller sees null if RADIUS was never put.
     */
    public Integer getRadius() {
        return (Integer) this.data.get(RADIUS);
    }

    public LatLng getLocation() {
        return (LatLng) this.data.get(LOCATION);
    }

}
