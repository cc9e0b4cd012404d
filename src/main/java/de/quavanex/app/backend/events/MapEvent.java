/*
 * Publishes a map position as an Event of type MAP_POSITION.
 */
package de.quavanex.app.backend.events;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

public class MapEvent extends Event {

    public static MapEvent make(LatLng rawLL) {
        MapEvent event = new MapEvent();
        event.type = MAP_POSITION;
        event.data = new HashMap<>();
        // Stored under the LOCATION key, but as a LatLng rather than an Android Location, and
        // getLocation casts it back to LatLng.
        event.put(Event.LOCATION, rawLL);
        return event;
    }

    public LatLng getLocation() {
        return (LatLng) this.data.get(Event.LOCATION);
    }

}
