/*
 * Carries a maximum price for filtering as an Event of type FILTER_PRICE, stored under PAYLOAD.
 */
package de.quavanex.app.backend.events;

import java.util.HashMap;

public class FilterPriceEvent extends Event {

    public static FilterPriceEvent make(int maxPrice) {
        FilterPriceEvent event = new FilterPriceEvent();
        event.type     = FILTER_PRICE;
        event.data     = new HashMap<>();
        event.put(PAYLOAD, maxPrice);

        return event;
    }

    public int getMaxPrice() {
        return (int) get(PAYLOAD);
    }

    /**
     * A max price of 0 means no filter: make(0) gives false, and any other value gives true.
     */
    public boolean isFilter() {
        return !(getMaxPrice() == 0);
    }

}
