/*
 * Reports the result of a price load as an Event of type PREISE: a list of Price on success or a
 * Retrofit error on failure, both under PAYLOAD. SUCCESS, set by both factories, decides which
 * getter returns a value; the other returns null.
 */
package de.quavanex.app.backend.events;

import de.quavanex.app.backend.Price;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.RetrofitError;

@SuppressWarnings("unchecked")
public class PriceDataEvent extends Event {

    public static PriceDataEvent make(ArrayList<Price> prices) {
        PriceDataEvent event = new PriceDataEvent();
        event.type     = PREISE;
        event.data     = new HashMap<>();
        event.put(SUCCESS, true).put(PAYLOAD, prices);

        return event;
    }

    public static PriceDataEvent make(RetrofitError error) {
        PriceDataEvent event = new PriceDataEvent();
        event.type     = PREISE;
        event.data     = new HashMap<>();
        event.put(SUCCESS, false).put(PAYLOAD, error);

        return event;
    }

    /**
     * Each factory sets SUCCESS, so events built through make always have a value to unbox here.
     */
    public boolean isSuccess() {
        return (boolean) this.data.get(SUCCESS);
    }

    public ArrayList<Price> getPrices() {
        return isSuccess() ? (ArrayList<Price>) this.data.get(PAYLOAD) : null;
    }

    public RetrofitError getError() {
        return !isSuccess() ? (RetrofitError) this.data.get(PAYLOAD) : null;
    }

}
