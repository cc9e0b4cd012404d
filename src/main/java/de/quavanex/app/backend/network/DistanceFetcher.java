package de.quavanex.app.backend.network;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.okhttp.OkHttpClient;

import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.DistanceUpdateEvent;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

/**
 * Each instance is also the callback for its own requests. Batches are queried one after another,
 * so at most one request is in flight. An instance runs once.
 */
public class DistanceFetcher implements Callback<Map<String, Object>> {

    private static final String TAG = "DistanceFetcher";

    public static final String MAPQUEST_ENDPOINT = System.getProperty("quavanex.mapquest.endpoint", "http://www.mapquestapi.com");
    /**
     * One request holds the user position plus at most 10 stations, which is 11 locations.
     */
    public static final int BATCH_MAX_SIZE = 10;


    // Variables
    private RestAdapter mRestAdapter;
    private DataService mDistanceService;

    private LatLng userPosition;

    private long startTime, lastTimeStamp;

    private ArrayList<PetrolStation> currentList;
    public int currentBatchNumber;
    private boolean isCancelled;

    private boolean started;


    // Constants
    public static final double MILE_TO_KILOMETER = 1.609344;
    public static final double AIR_TO_ROAD_RATIO = 1.394;



    /** Public constructor */
    public DistanceFetcher() {

        // Creating the ReST Adapter; no request logging, the URL carries the API key
        mRestAdapter = new RestAdapter.Builder()
                .setEndpoint(MAPQUEST_ENDPOINT)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setClient(new OkClient(new OkHttpClient()))
                .build();

        // Creating the ReST service
        mDistanceService = mRestAdapter.create(DataService.class);
    }



    /**
     * Success callback
     */
    @Override
    public void success(Map<String, Object> responseObject, Response response) {

        // Only react if not cancelled
        if (!isCancelled) {


            Utils.d(TAG, "Received batch " + currentBatchNumber + " of " + currentList.size() / BATCH_MAX_SIZE + ", total time: " + (System.currentTimeMillis() - startTime) + "ms");

            // First create event, copy new information into currentList, post event with the modified list
            DistanceUpdateEvent event = convertDataToEvent(responseObject);
            // The event is posted before the next batch is requested. Subscribers see currentList
            // filled in step by step.
            EventBus.getDefault().post(event);


            // Check if we need more processing
            currentBatchNumber++;
            // The next batch is requested from inside this callback. This chains the batches in
            // order.
            boolean hasNext = createBatchAndQuery(currentBatchNumber, userPosition, currentList);

            Utils.d(TAG, "Next batch exists: " + hasNext);

            if (!hasNext) {
                // After the last batch the fetcher is destroyed. Any later response is then
                // ignored through isCancelled.
                destroy();
            }



        }


    }


    /**
     * Private method that converts the data from the response map to a DistanceUpdateEvent
     * It uses the current batch number and the currentList stored in this class.
     * The start and end indices passed to the event are the real indices of the updated
     * items in currentList.
     *
     * @param responseObject response of the MapQuest route matrix
     * @return event carrying the updated list
     */
    private DistanceUpdateEvent convertDataToEvent(Map<String, Object> responseObject) {

        // Find out which range in currentList should be updated
        int iStart = currentBatchNumber * BATCH_MAX_SIZE;
        // If no distances are returned, iEnd stays equal to iStart.
        int iEnd =  currentBatchNumber * BATCH_MAX_SIZE;

        List<Double> distances = (List<Double>)responseObject.get("distance");
        List<Double> times = (List<Double>)responseObject.get("time");

        // Iterate over distances array
        // Note: index 0 is the user location, we want to skip this
        if (distances != null) {
            // distances has one entry more than the batch, because entry 0 is the start point.
            // Example: batch 1 with 10 stations gives 11 distances. i runs from 0 to 9, writes
            // stations 10 to 19 and reads distances[i + 1].
            for (int i = 0; i < distances.size() - 1; i++) {

                iEnd = currentBatchNumber * BATCH_MAX_SIZE + i;
                PetrolStation station = currentList.get(iEnd);

                // Convert and set distance to station
                double roadDistance = distances.get(i + 1) * MILE_TO_KILOMETER;
                // The response value is multiplied by 1.609344. Example: 2.0 gives 3.218688 km.
                station.setRoadDistance(userPosition, roadDistance);

                if (times != null && times.size() > i) {
                    double drivingTime = times.get(i + 1);
                    station.setDrivingTime(drivingTime);
                }

            } // end for

        }


        // Create event and put in current list
        int timeSpent = (int) (System.currentTimeMillis() - lastTimeStamp);
        return DistanceUpdateEvent.make(currentList, iStart, iEnd, timeSpent);
    }



    /**
     * Starts the query for the given list with a specified batch
     * @param batchNumber zero based index of the batch
     * @param userPosition start point of the routes
     * @param currentList all stations
     * @return true if the batch had items and a query was started
     */
    public boolean createBatchAndQuery(int batchNumber, LatLng userPosition, ArrayList<PetrolStation> currentList) {

        // Reset for every batch so the per-batch time in the event excludes earlier batches.
        lastTimeStamp = System.currentTimeMillis();
        ArrayList<PetrolStation> currentBatch = getBatch(currentList, batchNumber);

        // Check if still items remaining

        if (currentBatch.size() > 0) {
            queryDistanceBatch(currentBatch, userPosition);
            return true;
        }

        return false;
    }



    @Override
    public void failure(RetrofitError error) {

        // Only logs. No further batch is queried, and destroy is not called.
        Utils.e(TAG, "Error retreiving batch " + currentBatchNumber + ", " + error.getKind());

    }


    /**
     * Queries the distances for the given batch and waits for Async callback
     *
     * @param list stations of the batch
     * @param startLatLng start point of the routes
     */
    private void queryDistanceBatch(ArrayList<PetrolStation> list, LatLng startLatLng) {

        String request = createMapQuestLocationJson(startLatLng, list);
        Utils.v(TAG, "Query batch " + currentBatchNumber + ", request: " + request);
        // The key goes into the URL unencoded, and this instance receives the response.
        mDistanceService.getDistances(Utils.getMapQuestAPIKey(), request, this);

    }

    /**
     * Creates a request string in json format for the MapQuest distance matrix API
     * @param startPoint first location of the matrix
     * @param endPoints stations following the start point
     * @return the request string, empty if there are no end points
     */
    private static String createMapQuestLocationJson(LatLng startPoint, ArrayList<PetrolStation> endPoints) {

        // The result stays empty when there are no end points. createBatchAndQuery only calls this
        // with a non-empty batch.
        String requestString = "";

        if (endPoints.size() > 0) {

            // Starting point
            requestString = "{locations:[{latLng:{lat:" + startPoint.latitude + ",lng:" + startPoint.longitude + "}},";

            for (int i = 0; i < endPoints.size(); i++) {

                PetrolStation station = endPoints.get(i);
                LatLng latLng = new LatLng(station.latitude, station.longitude);

                // The last station closes the array and the object instead of adding a comma.
                if (i != endPoints.size() - 1) {
                    requestString += "{latLng:{lat:" + latLng.latitude + ",lng:" + latLng.longitude + "}},";
                } else {
                    // Ending
                    requestString += "{latLng:{lat:" + latLng.latitude + ",lng:" + latLng.longitude + "}}]}";
                }

            }


        }

        return requestString;
    }


    public LatLng getUserPosition() {
        return userPosition;
    }

    /**
     * Nulls all state. success ignores responses once isCancelled is set, so pending callbacks do
     * nothing.
     */
    public void destroy() {
        isCancelled = true;
        currentList = null;
        mDistanceService = null;
        mRestAdapter = null;
        userPosition = null;
    }



    public void start(LatLng userPosition, ArrayList<PetrolStation> currentList) {

        // A second call throws, even after destroy. Create a new instance instead.
        if (!started) {

            Utils.d(TAG, "Start querying distance batch now " + currentBatchNumber);

            started = true;
            startTime = System.currentTimeMillis();
            this.userPosition = userPosition;
            this.currentList = currentList;
            // The batch index is zero based and matches the indexing used by getBatch and
            // convertDataToEvent.
            currentBatchNumber = 0;


            // Start with the first batch, the following ones are queried from the success callback
            createBatchAndQuery(currentBatchNumber, this.userPosition, this.currentList);



        } else {
            throw new IllegalArgumentException("Cannot restart a DistanceFetcher, you must create a new one!");

        }

    }

    /**
     * Gets the proper ranges for batch with index inputIndex
     * @param list all stations
     * @param inputIndex  is zero based!
     * @return an ArrayList reference of the current batch
     */
    private ArrayList<PetrolStation> getBatch(ArrayList<PetrolStation> list, int inputIndex) {

        // Example: with 25 stations, batch 2 starts at 20 and ends at min(29, 24) = 24, giving 5
        // stations. Batch 3 starts at 30, past the end, so the loop adds nothing.
        int currentBatchStart = inputIndex * BATCH_MAX_SIZE;
        int currentBatchEnd = Math.min(currentBatchStart + BATCH_MAX_SIZE - 1, list.size() - 1);

        // A new list each time, but it holds the same PetrolStation objects as the full list.
        // Distances set on them are visible through currentList.
        ArrayList<PetrolStation> currentBatch = new ArrayList<PetrolStation>(BATCH_MAX_SIZE);

        // currentBatchEnd is inclusive
        for (int i = currentBatchStart; i <= currentBatchEnd; i++) {

            PetrolStation station = list.get(i);
            currentBatch.add(station);
        }

        return currentBatch;
    }





}
