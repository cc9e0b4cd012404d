/*
 * Declares the Retrofit interface that the fetcher and sender classes use to reach three remote
 * services: the tank API scripts, a route matrix service and a places search. Each method returns
 * void and hands the parsed response to its trailing Callback, whose type parameter decides what
 * the body is converted into. Each annotated argument becomes a query parameter appended to the
 * base URL of whichever RestAdapter created the proxy, so one interface serves several endpoints.
 */
package de.quavanex.app.backend.network;

import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.Price;
import de.quavanex.app.backend.network.pojo.places.PlacesResults;
import de.quavanex.app.backend.network.pojo.predictions.PricePoint;

import java.util.ArrayList;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.EncodedQuery;
import retrofit.http.GET;
import retrofit.http.Query;

public interface DataService {


    //LatLng(long = lng)
    @GET("/cgi-bin/tankapp/query_db_aktuell_rect_grunddaten.py")
    public void getGrundDaten(@Query("lat0") double lat0,
                              @Query("long0") double long0,
                              @Query("lat1") double lat1,
                              @Query("long1") double long1,
                              Callback<ArrayList<PetrolStation>> callback);


    /**
     * A String array in a Query parameter is sent as one repeated pids parameter per ID.
     */
    @GET("/cgi-bin/tankapp/query_db_aktuell_ids_preis.py")
    public void getPreise(@Query("pids") String[] ids,
                          Callback<ArrayList<Price>> callback);


    /**
     * The key is passed through without encoding, while the JSON locations string is encoded as
     * the json parameter; the reply stays a generic map whose distance and time lists are read by
     * the caller.
     */
    @GET("/directions/v2/routematrix")
    public void getDistances(@EncodedQuery("key") String apiKey,
                            @Query("json") String locations,
                            Callback<Map<String, Object>> callback);


    /**
     * The fixed type and language parameters in the path are combined with the "lat,lng" location,
     * the radius and the key.
     */
    @GET("/nearbysearch/json?types=gas_station&language=de")
    public void getPlacesStationsList(@Query("location") String location,
                                      @Query("radius") int radius,
                                      @EncodedQuery("key") String apiKey,
                                      Callback<PlacesResults> callback);


    @GET("/cgi-bin/tankapp/query_db_pred_day.py")
    public void getPredictionsDay(@Query("id") String id,
                                  Callback<ArrayList<PricePoint>> callback);


    /**
     * The complaint travels as GET query parameters, and the reply is only parsed into a generic
     * map.
     */
    @GET("/cgi-bin/tankapp/insert_complaint.py")
    public void sendComplaint(@Query("id") String id,
                              @Query("typeOfComplaint") String type,
                              @Query("contentOfComplaint") String content,
                              Callback<Map<String, Object>> callback);


    /**
     * The title goes out under the parameter name titel, and the text comes first in the argument
     * order.
     */
    @GET("/cgi-bin/tankapp/insert_feedback.py")
    public void sendFeedback(@Query("text") String feedback,
                             @Query("titel") String title,
                             Callback<Map<String, Object>> callback);


}
