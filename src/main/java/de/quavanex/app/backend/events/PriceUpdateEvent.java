/*
 * Reports a price update as an Event of type UPDATE_PRICES. On success it holds the updated
 * station list and on failure a Retrofit error, both under PAYLOAD, with SUCCESS saying which. It
 * is built the same way as BaseDataEvent apart from the type and the name of the list getter.
 */
package de.quavanex.app.backend.events;

import de.quavanex.app.backend.PetrolStation.PetrolStation;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.RetrofitError;

@SuppressWarnings("unchecked")
public class PriceUpdateEvent extends Event {

    public static PriceUpdateEvent make(ArrayList<PetrolStation> list) {
        PriceUpdateEvent event = new PriceUpdateEvent();
        event.type     = UPDATE_PRICES;
        event.data     = new HashMap<>();
        event.put(SUCCESS, true).put(PAYLOAD, list);

        return event;
    }

    public static PriceUpdateEvent make(RetrofitError error) {
        PriceUpdateEvent event = new PriceUpdateEvent();
        event.type     = UPDATE_PRICES;
        event.data     = new HashMap<>();
        event.put(SUCCESS, false).put(PAYLOAD, error);

        return event;
    }

    public boolean isSuccess() {
        return (boolean) this.data.get(SUCCESS);
    }

    /**
     * Returns null after a failure instead of casting the stored error.
     */
    public ArrayList<PetrolStation> getList() {
        return isSuccess() ? (ArrayList<PetrolStation>) this.data.get(PAYLOAD) : null;
    }

    public RetrofitError getError() {
        return !isSuccess() ? (RetrofitError) this.data.get(PAYLOAD) : null;
    }

}
