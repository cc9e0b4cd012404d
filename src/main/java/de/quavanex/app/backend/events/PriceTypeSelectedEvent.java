/*
 * Carries a newly selected price type as an Event of type PRICE_TYPE_SELECT, stored under PAYLOAD
 * as a boxed Integer.
 */
package de.quavanex.app.backend.events;

import java.util.HashMap;

public class PriceTypeSelectedEvent extends Event {

    public static PriceTypeSelectedEvent make(int newType) {
        PriceTypeSelectedEvent event = new PriceTypeSelectedEvent();
        event.type     = PRICE_TYPE_SELECT;
        event.data     = new HashMap<>();
        event.put(PAYLOAD, newType);

        return event;
    }

    public int getPriceType() {
        // Unboxes the Integer that make stored.
        return (int) this.data.get(PAYLOAD);
    }

}
