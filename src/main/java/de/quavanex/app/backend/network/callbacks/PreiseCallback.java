/*
 * Completes a price request: the list or the RetrofitError is wrapped in a PriceDataEvent and
 * posted on the default EventBus, and the elapsed time is logged in both cases.
 */
package de.quavanex.app.backend.network.callbacks;

import de.quavanex.app.backend.Price;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.PriceDataEvent;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Posts the fetched prices (or the error) as a PriceDataEvent on the default EventBus.
 */
public class PreiseCallback implements Callback<ArrayList<Price>> {

    private static final String TAG = "QuavaNex.Preise";

    /**
     * Wall-clock millis at request time; the logged durations are now minus this value.
     */
    private long startTime;

    public PreiseCallback(long startTime) {
        this.startTime = startTime;
    }

    @Override
    public void success(ArrayList<Price> prices, Response response) {
        // prices must be non-null, as size() is called before posting.
        Utils.d(TAG, "Received " + prices.size() + " prices in " + (System.currentTimeMillis() - startTime) + "ms");
        EventBus.getDefault().post(PriceDataEvent.make(prices));
    }

    @Override
    public void failure(RetrofitError error) {
        Utils.e(TAG, "Preise failed after " + (System.currentTimeMillis() - startTime) + "ms: " + error.getKind());
        EventBus.getDefault().post(PriceDataEvent.make(error));
    }
}
