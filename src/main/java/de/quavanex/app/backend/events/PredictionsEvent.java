/*
 * Reports price predictions as an Event of type PREDICTIONS. Both factories store the id they were
 * made for. Under PAYLOAD they store either a list of PricePoint or a Retrofit error, with SUCCESS
 * telling which. getPredictions and getError return null for the kind that was not stored.
 */
package de.quavanex.app.backend.events;

import de.quavanex.app.backend.network.pojo.predictions.PricePoint;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.RetrofitError;

@SuppressWarnings("unchecked")
public class PredictionsEvent extends Event {

    public static PredictionsEvent make (String id, ArrayList<PricePoint> list) {
        PredictionsEvent event = new PredictionsEvent();
        event.type     = PREDICTIONS;
        event.data     = new HashMap<>();
        event.put(SUCCESS, true).put(ID, id).put(PAYLOAD, list);

        return event;
    }

    public static PredictionsEvent make(String id, RetrofitError error) {
        PredictionsEvent event = new PredictionsEvent();
        event.type     = PREDICTIONS;
        event.data     = new HashMap<>();
        event.put(SUCCESS, false).put(ID, id).put(PAYLOAD, error);

        return event;
    }

    public boolean isSuccess() {
        return (boolean) this.data.get(SUCCESS);
    }

    /**
     * Both factories set ID, so the id is available after a failure as well as after a success.
     */
    public String getId() {
        return (String) this.data.get(ID);
    }

    public ArrayList<PricePoint> getPredictions() {
        return isSuccess() ? (ArrayList<PricePoint>) this.data.get(PAYLOAD) : null;
    }

    public RetrofitError getError() {
        return !isSuccess() ? (RetrofitError) this.data.get(PAYLOAD) : null;
    }

}
