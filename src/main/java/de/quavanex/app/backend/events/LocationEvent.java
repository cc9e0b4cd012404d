/*
 * Publishes a position as an Event of type LOCATION. One factory takes an Android Location and
 * stores it along with a LatLng built from its latitude and longitude. The other factory takes
 * only a LatLng.
 */
package de.quavanex.app.backend.events;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

public class LocationEvent extends Event {

    public static LocationEvent make(Location l) {
        LocationEvent event = new LocationEvent();
        event.type = LOCATION;
        event.data = new HashMap<>();
        event.put(Event.LOCATION, l);
        // Derived here so that getLatLng works for events from both factories.
        event.put(LATLNG, new LatLng(l.getLatitude(), l.getLongitude()));
        return event;
    }

    /**
     * No Location is stored here, so getLocation returns null for events from this factory.
     */
    public static LocationEvent make(LatLng notReal) {
        LocationEvent event = new LocationEvent();
        event.type = LOCATION;
        event.data = new HashMap<>();
        event.put(LATLNG, notReal);
        return event;
    }


    public Location getLocation() {
        return (Location) this.data.get(Event.LOCATION);
    }

    public LatLng getLatLng() {
        return (LatLng) this.data.get(LATLNG);
    }


}
