/*
 * Carries a list of petrol stations as an Event of type DISTANCE_DISTRIBUTION, stored under
 * PAYLOAD. Unlike the success/error events, it has no SUCCESS flag and only one factory.
 */
package de.quavanex.app.backend.events;

import de.quavanex.app.backend.PetrolStation.PetrolStation;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unchecked")
public class DistanceDistributionEvent extends Event {

    public static DistanceDistributionEvent make(ArrayList<PetrolStation> list) {
        DistanceDistributionEvent event = new DistanceDistributionEvent();
        event.type     = DISTANCE_DISTRIBUTION;
        event.data     = new HashMap<>();
        event.put(PAYLOAD, list);
        return event;
    }

    public ArrayList<PetrolStation> getList() {
        // make stores the list under PAYLOAD, so this unchecked cast holds for events built
        // through it.
        return (ArrayList<PetrolStation>) this.data.get(PAYLOAD);
    }

}
