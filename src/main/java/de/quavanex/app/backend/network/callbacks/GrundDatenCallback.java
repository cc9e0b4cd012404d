/*
 * Completes a station search and posts one BaseDataEvent per request either way. On success it
 * logs the count, the searched centre, the radius and the elapsed time, then posts the list; on
 * failure it logs the error kind and posts the error.
 */
package de.quavanex.app.backend.network.callbacks;

import com.google.android.gms.maps.model.LatLng;

import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.BaseDataEvent;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Posts the fetched stations (or the error) as a BaseDataEvent on the default EventBus.
 */
public class GrundDatenCallback implements Callback<ArrayList<PetrolStation>> {

    private static final String TAG = "QuavaNex.GrundDaten";

    private LatLng location;
    private int radius;
    private long startTime;

    /**
     * startTime must be a System.currentTimeMillis value taken when the request was sent, since
     * both outcomes log the difference to now.
     */
    public GrundDatenCallback(LatLng location, int radius, long startTime) {
        this.location = location;
        this.radius = radius;
        this.startTime = startTime;
    }

    @Override
    public void success(ArrayList<PetrolStation> list, Response response) {
        Utils.d(TAG, "Received " + list.size() + " stations around lat.: " + location.latitude + ", lng.: "
                + location.longitude + ", radius: " + radius + "m in " + (System.currentTimeMillis() - startTime) + "ms");
        EventBus.getDefault().post(BaseDataEvent.make(list));
    }

    @Override
    public void failure(RetrofitError error) {
        Utils.e(TAG, "GrundDaten failed after " + (System.currentTimeMillis() - startTime) + "ms: " + error.getKind());
        EventBus.getDefault().post(BaseDataEvent.make(error));
    }
}
