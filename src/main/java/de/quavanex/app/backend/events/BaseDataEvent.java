/*
 * Wraps the outcome of a base-data load as an Event of type GRUNDDATEN. One factory stores a
 * station list and the other a Retrofit error, both under PAYLOAD, with SUCCESS recording which
 * one it is. The getters read SUCCESS first and return null for the kind of payload that was not
 * stored.
 */
package de.quavanex.app.backend.events;

import de.quavanex.app.backend.PetrolStation.PetrolStation;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.RetrofitError;

@SuppressWarnings("unchecked")
public class BaseDataEvent extends Event {

    public static BaseDataEvent make (ArrayList<PetrolStation> list) {
        BaseDataEvent event = new BaseDataEvent();
        event.type     = GRUNDDATEN;
        event.data     = new HashMap<>();
        event.put(SUCCESS, true).put(PAYLOAD, list);

        return event;
    }

    public static BaseDataEvent make(RetrofitError error) {
        BaseDataEvent event = new BaseDataEvent();
        event.type     = GRUNDDATEN;
        event.data     = new HashMap<>();
        event.put(SUCCESS, false).put(PAYLOAD, error);

        return event;
    }

    public boolean isSuccess() {
        // Both factories set SUCCESS, so events built through make always have a Boolean to unbox
        // here.
        return (boolean) this.data.get(SUCCESS);
    }

    public ArrayList<PetrolStation> getStations() {
        return isSuccess() ? (ArrayList<PetrolStation>) this.data.get(PAYLOAD) : null;
    }

    public RetrofitError getError() {
        return !isSuccess() ? (RetrofitError) this.data.get(PAYLOAD) : null;
    }

}
