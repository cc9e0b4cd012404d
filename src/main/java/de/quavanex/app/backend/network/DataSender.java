package de.quavanex.app.backend.network;

import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;

import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.network.callbacks.SenderCallback;

import retrofit.RestAdapter;
import retrofit.client.OkClient;

/**
 * This class is responsible for sending complaints and feedback
 */
public class DataSender {

    public static final String TAG = "QuavaNex.DataSender";
    public static final String TANKAPI_ENDPOINT = System.getProperty("quavanex.tankapi.endpoint", "http://www.fuelprices.example");

    /**
     * Sends complaint to TANKAPI
     *
     * @param petrolStationID ID of the petrol station
     * @param typeOfComplaint type of the complaint
     * @param contentOfComplaint text of the complaint
     */
    public static void sendComplaint(String petrolStationID, String typeOfComplaint, String contentOfComplaint) {

        Utils.d(TAG, "sendComplaint: typeOfComplaint:" + typeOfComplaint + " , contentOfComplaint: " + contentOfComplaint);

        RestAdapter restAdapter = createRestAdapter(TANKAPI_ENDPOINT);
        DataService requestService = restAdapter.create(DataService.class);
        requestService.sendComplaint(petrolStationID, typeOfComplaint, contentOfComplaint, new SenderCallback());

    }

    /**
     * Sends users feedback to TANKAPI. It has the same API endpoint format as complaint
     * You can send either title only, text only or text and title
     *
     * @param title title of the feedback
     * @param text text of the feedback
     */
    public static void sendFeedback(String title, String text) {

        // Make API happy by adding default text/titles if one is left blank
        if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(title)) {
            // Text empty, title ok
            text = "no text";
        }

        // This runs after the text default. When only the title is given, text is already "no
        // text" and this branch is skipped. When both are blank, neither default applies and both
        // are sent as they are.
        if (!TextUtils.isEmpty(text) && TextUtils.isEmpty(title)) {
            // Text ok, title empty
            title = "no title";
        }


        Utils.d(TAG, "sendFeedback: title:" + title + " , text: " + text);

        RestAdapter restAdapter = createRestAdapter(TANKAPI_ENDPOINT);
        DataService requestService = restAdapter.create(DataService.class);
        // Text comes first and title second, matching the parameter order of
        // DataService.sendFeedback.
        requestService.sendFeedback(text, title, new SenderCallback());
    }



    /**
     * Creates a Restadapter with OkHTTP Client
     *
     * @param endPoint base URL of the API
     * @return the configured adapter
     */
    public static RestAdapter createRestAdapter(String endPoint) {

        OkHttpClient client = new OkHttpClient();

        // Unlike DataFetcher's adapter, this one logs full requests, including the complaint and
        // feedback query values.
        return new RestAdapter.Builder()
                .setEndpoint(endPoint)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient(client))
                .build();

    }


}
