/*
 * Queries a places search service for gas stations around a position and passes the outcome on
 * through the default EventBus. fetchStations builds an adapter with logging turned off and passes
 * this object as the callback, so the result arrives later on this same instance. Both success and
 * failure post a PLACES_LIST event, but only success attaches the results as payload, so
 * subscribers must check the SUCCESS flag before reading it.
 */
package de.quavanex.app.backend.network;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.OkHttpClient;

import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.Event;
import de.quavanex.app.backend.network.pojo.places.PlacesResults;
import de.greenrobot.event.EventBus;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

public class PlacesFetcher implements Callback<PlacesResults> {

    public static final String TAG = "QuavaNex.DataFetcher";
    /**
     * The endpoint can be overridden through a system property; otherwise the public places API
     * base is used.
     */
    public static final String PLACES_ENDPOINT = System.getProperty("quavanex.places.endpoint", "https://maps.googleapis.com/maps/api/place");

    /**
     * Phrases picked at random for the per-result debug log lines; they do not change the posted
     * data.
     */
    private String[] states = {"dope as shit",  "uh, crickey baby", "richer as a jew", "fly as shit", "a fucking dump", "a wizard, harry!"};

    /**
     * Fetches a list of gas stations near the user
     *
     * @param location center of the search
     * @param searchRadius search radius in meters
     */
    public void fetchStations(LatLng location, int searchRadius) {


        // No request logging, the URL carries the API key
        OkHttpClient client = new OkHttpClient();

        // A new client and adapter are built on every call, so no connection state is shared
        // between requests.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(PLACES_ENDPOINT)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setClient(new OkClient(client))
                .build();

        DataService requestService = restAdapter.create(DataService.class);

        // The location is sent as "latitude,longitude", for example 52.5,13.4, using Java's
        // default rendering of doubles.
        requestService.getPlacesStationsList(location.latitude + "," + location.longitude,
                searchRadius, Utils.getPlacesAPIKey(), this);

    }


    /**
     * Google Places API
     * Success callback
     */
    @Override
    public void success(PlacesResults placesResults, Response response) {

        Utils.d("GooglePlaces","Great success!! Found " + placesResults.getResults().size() + " things n shit");
        for (int i = 0; i < placesResults.getResults().size(); i++) {
            // Math.random() times the length is always below the length, so the cast index stays
            // within 0 to 5 for the six phrases.
            Utils.d("GooglePlaces","Subject numero " + (i+1) + ": " + placesResults.getResults().get(i).getName() + " is " + states[(int) (Math.random() * states.length)]);
        }

        // Notify about new list available
         Event event = Event.make(Event.PLACES_LIST);
         event.put(Event.SUCCESS, true);
         // The whole results object is passed on unchanged as the payload.
         event.put(Event.PAYLOAD, placesResults);
         EventBus.getDefault().post(event);

    }

    @Override
    public void failure(RetrofitError error) {
        Utils.e("GooglePlaces", "We are being sabotaged!");
        // The failure event carries no payload, only SUCCESS set to false.
        Event event = Event.make(Event.PLACES_LIST);
        event.put(Event.SUCCESS, false);
        EventBus.getDefault().post(event);
    }



}
