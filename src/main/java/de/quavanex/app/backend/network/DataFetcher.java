package de.quavanex.app.backend.network;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.squareup.okhttp.OkHttpClient;

import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.network.callbacks.GrundDatenCallback;
import de.quavanex.app.backend.network.callbacks.PredictionsCallback;
import de.quavanex.app.backend.network.callbacks.PreiseCallback;

import java.util.List;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * This class is responsible for sending the queries to TANKAPI.
 * It is a static utility class (functions names are fetch___).
 * The results are handled by the callbacks
 * - GrundDatenCallback,
 * - PreiseCallback,
 * - PredictionsCallback
 * that are responsible for post-processing the data, converting it into Java POJOs
 */
public class DataFetcher {

    public static final String TAG = "QuavaNex.DataFetcher";
    public static final String TANKAPI_ENDPOINT = System.getProperty("quavanex.tankapi.endpoint", "http://www.fuelprices.example");


    /**
     * Fetches basic gas station data inside a square around a location
     * Result will be returned asynchronously to Callback
     *
     * @param location center of the search area
     * @param searchRadius half edge length of the search area in meters
     */

    public static void fetchGrundDaten(LatLng location, int searchRadius) {


        Utils.d(TAG, "Start fetching GrundDaten around lat.: " + location.latitude +
                ", lng.: " + location.longitude + ", radius: " + searchRadius + "m");


        // Upper left corner NW: go north, then west by the search radius
        // Lower right corner SE: go south, then east by the search radius

        LatLng nw = SphericalUtil.computeOffset(location, searchRadius, 0);
        // Bearing -90 is west. The offset starts from the point already moved north, so the corner
        // lands on the northern edge. Example: radius 5000 gives a square with 10 km edges.
        nw = SphericalUtil.computeOffset(nw, searchRadius, -90.0);

        // Bearing 180 goes south, then 90 goes east. This mirrors the NW corner, so the location
        // stays at the centre of the box.
        LatLng se = SphericalUtil.computeOffset(location, searchRadius, 180.0);
        se = SphericalUtil.computeOffset(se, searchRadius, 90.0);


        Utils.d(TAG, "Bounds calculated: NW lat.: " + nw.latitude + ", lng.: " + nw.longitude
                + " / SE lat.: " + se.latitude + ", lng.: " + se.longitude);

        // Create rest adapter, service interface and callback handler
        RestAdapter restAdapter = createRestAdapter(TANKAPI_ENDPOINT);
        // A new adapter and service are built on every call. Nothing is reused between queries.
        DataService dataService = restAdapter.create(DataService.class);
        Utils.d(TAG, "Adapter and service created, starting query now");


        // Start the query, the callback processes the data
        dataService.getGrundDaten(nw.latitude, nw.longitude, se.latitude, se.longitude,
                new GrundDatenCallback(location, searchRadius, System.currentTimeMillis()));

    }


    /**
     * Fetches latest price data for the given gas stations from TANKAPI
     * Result will be returned asynchronously to callback
     *
     * @param stationsList stations to fetch prices for
     */
    public static void fetchPreisDaten(List<PetrolStation> stationsList) {

        // The array is sized to the list. An empty list yields an empty array, and the price query
        // is still sent.
        String[] ids = new String[stationsList.size()];

        // Create array of strings with the station IDs
        for (int i = 0; i < stationsList.size(); i++) {
            PetrolStation station = stationsList.get(i);
            ids[i] = station.petrolStationID;
        }

        // The IDs keep the list order.
        fetchPreisDaten(ids);
    }

    /**
     * Fetches latest price data for the given gas station IDs from TANKAPI
     * Result will be returned asynchronously to callback
     *
     * @param ids IDs of the petrol stations
     */
    public static void fetchPreisDaten(String[] ids) {


        Utils.d(TAG, "Start fetching PreisDaten for " + ids.length + " stations");

        // Create rest adapter, service interface and callback handler
        RestAdapter restAdapter = createRestAdapter(TANKAPI_ENDPOINT);
        DataService dataService = restAdapter.create(DataService.class);
        Utils.d(TAG, "Adapter and service created, starting query now");

        // The start time goes to the callback so it can measure the duration of the round trip.
        dataService.getPreise(ids, new PreiseCallback(System.currentTimeMillis()));

    }


    /**
     * Fetches price predictions for the day
     * Part of building prediction graph
     *
     * @param id ID of the petrol station
     */
    public static void fetchPricePredictions(String id) {

        Utils.d(TAG, "fetchPricePredictions for " + id);

        RestAdapter restAdapter = createRestAdapter(TANKAPI_ENDPOINT);
        DataService predictionService = restAdapter.create(DataService.class);

        // Call with Callback
        predictionService.getPredictionsDay(id, new PredictionsCallback(id));
    }


    /**
     * Creates a Restadapter with OkHTTP Client
     */
    public static RestAdapter createRestAdapter(String endPoint) {

        // Each adapter gets its own client. No connection pool is shared between calls.
        OkHttpClient client = new OkHttpClient();

        // Logging is off, so request URLs and responses are not written to the log.
        return new RestAdapter.Builder()
                .setEndpoint(endPoint)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setClient(new OkClient(client))
                .build();

    }


}
