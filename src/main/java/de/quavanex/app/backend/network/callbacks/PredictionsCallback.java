/*
 * Completes a predictions request for a single station and posts a PredictionsEvent that carries
 * either the price points or the error.
 */
package de.quavanex.app.backend.network.callbacks;

import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.PredictionsEvent;
import de.quavanex.app.backend.network.pojo.predictions.PricePoint;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Posts the day's predictions for one station (or the error) as a PredictionsEvent.
 */
public class PredictionsCallback implements Callback<ArrayList<PricePoint>> {

    private static final String TAG = "QuavaNex.Predictions";

    /**
     * Station id that goes into both events, so subscribers can match an answer to its station
     * when requests for several stations overlap.
     */
    private String id;

    public PredictionsCallback(String id) {
        this.id = id;
    }

    @Override
    public void success(ArrayList<PricePoint> list, Response response) {
        // An empty list still posts a success event.
        Utils.d(TAG, "Received " + list.size() + " predictions for " + id);
        EventBus.getDefault().post(PredictionsEvent.make(id, list));
    }

    @Override
    public void failure(RetrofitError error) {
        Utils.e(TAG, "Predictions for " + id + " failed: " + error.getKind());
        EventBus.getDefault().post(PredictionsEvent.make(id, error));
    }
}
