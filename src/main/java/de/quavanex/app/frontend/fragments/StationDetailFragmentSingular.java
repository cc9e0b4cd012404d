/*
 * Shows one petrol station: name, address, opening hours, time of the latest price, the E5, E10
 * and diesel prices, logo, header colours, distance and a prediction chart. It also offers
 * navigation, a jump to the map and a complaint dialog. make stores the station in the arguments
 * bundle and onCreate reads it back. setUiToStation fills the injected views once they exist, and
 * writes the station back into the arguments. Distance comes from the sticky LocationEvent on the
 * default EventBus. The complaint dialog turns the spinner position into a fixed complaint key and
 * hands it to DataSender with the typed text.
 */
package de.quavanex.app.frontend.fragments;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import butterknife.InjectView;

import com.devspark.robototextview.widget.RobotoButton;
import com.devspark.robototextview.widget.RobotoEditText;
import com.devspark.robototextview.widget.RobotoTextView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.model.LatLng;

import de.quavanex.app.R;
import de.quavanex.app.backend.LayoutUtils;
import de.quavanex.app.backend.PetrolStation.OpeningTimes;
import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.Price;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.LocationEvent;
import de.quavanex.app.backend.events.PredictionsEvent;
import de.quavanex.app.backend.events.PriceTypeSelectedEvent;
import de.quavanex.app.backend.network.DataSender;
import de.quavanex.app.backend.network.DistanceFetcher;
import de.quavanex.app.backend.network.pojo.predictions.PricePoint;
import de.quavanex.app.frontend.FluidApplication;
import de.quavanex.app.frontend.activities.ComplaintsActivity;
import de.quavanex.app.frontend.activities.StartScreen;
import de.quavanex.app.frontend.components.FluidPredictionChart;
import de.quavanex.app.frontend.components.PriceTextView;
import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Serves as the click listener for all three buttons; onClick tells them apart by view id.
 */
public class StationDetailFragmentSingular extends SingularBaseFragment implements View.OnClickListener {
    /**
     * Bundle key shared by make, onCreate and setUiToStation for the serialized station.
     */
    private static final String PETROL_STATION = "param_petrolstation";

    /**
     * These fields are public because the injector writes them from outside the class. Each one is
     * null until injection runs.
     */
    @InjectView(R.id.fsd_header_container)
    public RelativeLayout headerContainer;
    @InjectView(R.id.fsd_timestamp)
    public RobotoTextView timestamp;
    @InjectView(R.id.fsd_name)
    public RobotoTextView stationName;
    @InjectView(R.id.fsd_address)
    public RobotoTextView stationAddress;
    @InjectView(R.id.fsd_opening_times)
    public RobotoTextView stationOpeningTimes;
    @InjectView(R.id.fsd_station_logo)
    public ImageView stationLogo;

    @InjectView(R.id.fsd_price_e5)
    public PriceTextView stationPriceE5;
    @InjectView(R.id.fsd_price_e10)
    public PriceTextView stationPriceE10;
    @InjectView(R.id.fsd_price_diesel)
    public PriceTextView stationPriceDiesel;

    @InjectView(R.id.fsd_complaints_btn)
    public RobotoButton btnComplaints;
    @InjectView(R.id.fsd_btn_navigate)
    public ImageButton btnNavigate;
    @InjectView(R.id.fsd_btn_location)
    public ImageButton btnLocation;
    @InjectView(R.id.fsd_prediction_chart)
    public FluidPredictionChart predictionChart;

    /**
     * The station on display. It is set in onCreate from the arguments, replaced by
     * setUiToStation, and read by the click handlers, the complaint dialog and the event handlers.
     */
    private PetrolStation mPetrolStation;
    /**
     * Position that the distance text was last computed from, written by setDistanceFrom.
     */
    private LatLng mostRecentPosition;

    private DateTimeFormatter simpleTimeFormatter = DateTimeFormat.forPattern("HH:mm");

    private int currentFuelType;

    /**
     * The pattern "0.#" keeps at most one decimal: 3.46 becomes "3.5" and 3.0 becomes "3". It uses
     * the default locale's decimal separator.
     */
    private DecimalFormat distanceFormatCoarse;


    /**
     * The station goes in through putSerializable, so it must be Serializable. It is read back
     * from the arguments in onCreate.
     */
    public static StationDetailFragmentSingular make(PetrolStation station) {
        StationDetailFragmentSingular fragment = new StationDetailFragmentSingular();
        Bundle args = new Bundle();
        args.putSerializable(PETROL_STATION, station);
        fragment.setArguments(args);
        return fragment;
    }

    public void onEvent(LocationEvent locationEvent) {
    }

    public void onEvent(PriceTypeSelectedEvent fuelTypeEvent) {
        currentFuelType = fuelTypeEvent.getPriceType();
    }

    public void onEvent(PredictionsEvent event) {
        if (event.getId().equals(mPetrolStation.getId())) {
            if (event.isSuccess()) {
            }
        }
    }

    public void onEvent(PetrolStation station) {
        if (station.equals(mPetrolStation)) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_station_detail);
        // Needs arguments with a station, so create the fragment through make; without arguments
        // getArguments() is null and this line throws.
        mPetrolStation = (PetrolStation) getArguments().getSerializable(PETROL_STATION);
        // Must be set before onViewCreated, because setUiToStation calls setDistanceFrom, which
        // formats with it.
        distanceFormatCoarse = new DecimalFormat("0.#");
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs here rather than in onCreate because setUiToStation writes the injected views and
        // may call getView().
        setUiToStation(mPetrolStation);

        btnNavigate.setOnClickListener(this);
        btnLocation.setOnClickListener(this);
        btnComplaints.setOnClickListener(this);
    }

    private void setHeaderColors(int background, int textColor) {
        headerContainer.setBackgroundColor(background);
        timestamp.setTextColor(textColor);
        stationName.setTextColor(textColor);
    }

    /**
     * Can be called again to show another station. Storing the station in the arguments means a
     * recreated fragment reads back the last station shown, not the first.
     */
    public void setUiToStation(PetrolStation station) {
        mPetrolStation = station;
        getArguments().putSerializable(PETROL_STATION, station);
        // getStickyEvent returns the last LocationEvent posted, or null if none has been posted.
        // With null, the distance text stays as the layout left it.
        LocationEvent event = EventBus.getDefault().getStickyEvent(LocationEvent.class);
        if (event != null) {
            setDistanceFrom(station, event.getLatLng());
        }

        // Characters 11 to 15 of a value in the "yyyy-MM-dd HH:mm:ss" pattern are the hours and
        // minutes; a time part of 14:05:33 shows as "14:05".
        String tstamp = station.getMostRecentPrice() != null ? station.getMostRecentPrice().tstamp : null;
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

        Price price = station.getMostRecentPrice();
        DateTime time;
        // The timestamp is parsed only when a price exists and its tstamp is non-empty. Joda's
        // parseDateTime throws IllegalArgumentException on text that does not match the pattern.
        // The parsed value is only logged.
        if (price != null && station.getMostRecentPrice() != null && !TextUtils.isEmpty(station.getMostRecentPrice().tstamp)) {
            time = fmt.parseDateTime(station.getMostRecentPrice().tstamp);
            Utils.v("Formatter", station.getMostRecentPrice().tstamp + ", " + time);

            if (tstamp != null) {
                timestamp.setText(tstamp.substring(11, 16));
            }
        }

        stationName.setText(station.getFormattedName());

        stationAddress.setText(LayoutUtils.getAddressSpanTwoLines(
                station.getFormattedStreetAndNumber(" "),
                station.getFormattedPostCodeAndPlace(" ")
        ));

        stationOpeningTimes.setText(formatStationOpeningTime(false, station));

        // Each price view gets the same station plus the one price type it should show.
        stationPriceE5.setPetrolStation(station);
        stationPriceE5.setPriceType(PetrolStation.E5);

        stationPriceE10.setPetrolStation(station);
        stationPriceE10.setPriceType(PetrolStation.E10);

        stationPriceDiesel.setPetrolStation(station);
        stationPriceDiesel.setPriceType(PetrolStation.DIESEL);

        // A new listener is attached on every call; the chart calls it back when predictions for
        // the queried station arrive.
        predictionChart.setPredictionListener(new PredictionAnimationListener());
        predictionChart.queryPredictions(station);


        // The logo drawable id is chosen by logoFromBrand from the station's formatted name.
        stationLogo.setImageDrawable(getResources().getDrawable(station.logoFromBrand(station.getFormattedName())));

        // Both header colours come from the station, resolved against the host activity.
        int backgroundColor = station.getPrimaryColor(getActivity());
        int textColor = station.getSecondaryColor(getActivity());
        setHeaderColors(backgroundColor, textColor);
    }

    /**
     * Joins the condensed opening-time lines with "\n" and adds no trailing newline: ["A", "B"]
     * gives "A\nB", and an empty list gives "".
     */
    private String formatStationOpeningTime(boolean condensed, PetrolStation station) {
        OpeningTimes openingTimes = station.getOpeningTimes();
        List<String> timesList = openingTimes.getOpeningTimesHumanCondensed();
        String returnString = "";
        for (int i = 0; i < timesList.size(); i++) {
            if (i == (timesList.size() - 1)) {
                returnString += timesList.get(i);
            } else {
                returnString += timesList.get(i) + "\n";
            }
        }
        return returnString;
    }

    private void showStationOnMap(PetrolStation station) {
        // Switch to the station on the map.
        StartScreen activity = (StartScreen) getActivity();
        activity.showStationOnMap(station);
    }

    /**
     * When the station has a road distance for around this position, that value is shown as km.
     * Otherwise the air distance is multiplied by AIR_TO_ROAD_RATIO, divided by 1000 and prefixed
     * with "ca.". For an air distance of 2000, the text shows 2 × AIR_TO_ROAD_RATIO with one
     * decimal. The result goes into fsd_distance, which is found through getView(), so the view
     * must exist.
     */
    private void setDistanceFrom(PetrolStation station, LatLng position) {
        mostRecentPosition = position;
        String distance;
        if (station.hasRoadDistanceFromAround(position))
            distance = distanceFormatCoarse.format(station.getRoadDistance()) + " km";
        else
            distance = "ca. " + distanceFormatCoarse.format(
                    (station.getAirDistanceTo(position) * DistanceFetcher.AIR_TO_ROAD_RATIO) / 1000) + " km";
        ((android.widget.TextView) getView().findViewById(R.id.fsd_distance)).setText(distance);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Ids other than the three buttons fall through and do nothing.
        switch (v.getId()) {
            case R.id.fsd_btn_navigate:
                navigateTo(mPetrolStation);
                break;
            case R.id.fsd_btn_location:
                showStationOnMap(mPetrolStation);
                break;
            case R.id.fsd_complaints_btn:
                startComplaintDialog();
                break;
        }
    }

    /**
     * Opens ComplaintsActivity and passes the station under the extra key "args_station".
     */
    private void startComplaint(PetrolStation station) {
        Intent i = new Intent(getActivity(), ComplaintsActivity.class);
        i.putExtra("args_station", station);
        startActivity(i);
    }

    /**
     * setPackage restricts the intent to the Google Maps app. If that app is missing,
     * startActivity throws ActivityNotFoundException.
     */
    private void navigateTo(PetrolStation station) {
        Uri gmmIntentUri = station.getNavigationUriLatLng();
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    private void startComplaintDialog() {
        LayoutInflater builderInflater = getActivity().getLayoutInflater();
        // The layout is inflated with no parent; the dialog's setView attaches it later.
        final LinearLayout dialogView = (LinearLayout) builderInflater.inflate(R.layout.activity_complaints, null, false);

        final Spinner optionsSpinner = (Spinner) dialogView.findViewById(R.id.ac_option_spinner);
        final RobotoEditText textLng = (RobotoEditText) dialogView.findViewById(R.id.ac_et_text_lng);
        final RobotoEditText textLat = (RobotoEditText) dialogView.findViewById(R.id.ac_et_text_lat);
        final RobotoEditText textStd = (RobotoEditText) dialogView.findViewById(R.id.ac_et_text);

        // The latitude and longitude fields start hidden and appear only for a location complaint.
        textLat.setVisibility(View.GONE);
        textLng.setVisibility(View.GONE);

        // The spinner position indexes this array, so its twelve keys must match the entries of
        // R.array.complaint_spinner in number and order. A longer resource array would index past
        // the end.
        final String[] optionsProjection = {
                "wrongStatusOpen",
                "wrongStatusClosed",
                "wrongPriceE5",
                "wrongPriceE10",
                "wrongPriceDiesel",

                "wrongPetrolStationName",
                "wrongPetrolStationBrand",
                "wrongPetrolStationStreet",
                "wrongPetrolStationHouseNumber",
                "wrongPetrolStationPostcode",
                "wrongPetrolStationPlace",
                "wrongPetrolStationLocation"
        };

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.complaint_spinner,
                android.R.layout.simple_spinner_item
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        optionsSpinner.setAdapter(adapter);
        optionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // A location complaint swaps the free-text field for the latitude and longitude
                // fields; every other key restores free text.
                if (optionsProjection[pos].equals("wrongPetrolStationLocation")) {
                    textStd.setVisibility(View.GONE);
                    textLat.setVisibility(View.VISIBLE);
                    textLng.setVisibility(View.VISIBLE);
                } else {
                    textStd.setVisibility(View.VISIBLE);
                    textLat.setVisibility(View.GONE);
                    textLng.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // setCancelable(false) keeps back presses and outside touches from dismissing the dialog,
        // so only its two buttons close it.
        builder
                .setTitle("Fehler an die MTS-K melden")
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton("Meldung absenden", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read when the button is pressed, so the report matches
                        // the spinner's current choice.
                        int pos = optionsSpinner.getSelectedItemPosition();
                        String typeOfComplaint = optionsProjection[pos];
                        String contentOfComplaint;

                        if (typeOfComplaint.equals("wrongPetrolStationLocation")) {
                            String lat = textLat.getText().toString();
                            String lng = textLng.getText().toString();
                            // Wraps the raw input in tags: "52.5" and "13.4" become
                            // "<latitude>52.5</latitude><longitude>13.4</longitude>".
                            contentOfComplaint = "<latitude>" + lat + "</latitude>" + "<longitude>" + lng + "</longitude>";
                        } else {
                            contentOfComplaint = textStd.getText().toString();
                        }
                        // The complaint is filed against the station shown when the button is
                        // pressed.
                        DataSender.sendComplaint(mPetrolStation.getId(), typeOfComplaint, contentOfComplaint);
                    }
                })
                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        // The analytics hit is sent as soon as the dialog opens, whether or not a complaint is
        // sent. Getting the tracker requires the Application to be FluidApplication.
        AlertDialog dialog = builder.create();
        dialog.show();

        // Analytics
        ((FluidApplication) getActivity().getApplication()).getTracker()
                .send(new HitBuilders.EventBuilder()
                .setCategory("Interaction")
                .setAction("Open Complaints Dialog")
                .setLabel("Complaints for Station: " + mPetrolStation.getId())
                .build());
    }

    /**
     * Only for the first prediction, the chart is set edge-on (rotationX 90) and animated back to
     * 0, so it flips into view with an overshoot. Later predictions arrive without animation.
     */
    private class PredictionAnimationListener implements FluidPredictionChart.PredictionListener {
        @Override
        public void onPrediction(ArrayList<PricePoint> pricePoints, boolean isFirst) {

            if (isFirst) {
                predictionChart.setRotationX(90);
                ObjectAnimator predictionAnimator = ObjectAnimator.ofFloat(predictionChart, "rotationX", 0f);
                predictionAnimator.setInterpolator(new OvershootInterpolator());
                predictionAnimator.start();
            }

        }
    }

}
