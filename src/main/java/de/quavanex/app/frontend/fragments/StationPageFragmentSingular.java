/*
 * Shows one petrol station: its name and address, a price that switches between a digit display
 * and a text span, and a prediction chart. make packs the station and fuel type into the fragment
 * arguments, onCreate reads them back, and onViewCreated draws the station through setUiToStation.
 * Later fuel-type and matching station events redraw the page and write their values back into the
 * arguments, so a fragment rebuilt from those arguments starts from the latest state.
 */
package de.quavanex.app.frontend.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.InjectView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.google.android.gms.maps.model.LatLng;

import de.quavanex.app.R;
import de.quavanex.app.backend.LayoutUtils;
import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.events.LocationEvent;
import de.quavanex.app.backend.events.PredictionsEvent;
import de.quavanex.app.backend.events.PriceTypeSelectedEvent;
import de.quavanex.app.backend.network.DistanceFetcher;
import de.quavanex.app.frontend.components.FluidPredictionChart;
import de.quavanex.app.frontend.components.FluidPriceTextView;

import java.text.DecimalFormat;

public class StationPageFragmentSingular extends SingularBaseFragment {

    private static final String PETROL_STATION = "param_petrolstation";
    private static final String FUEL_TYPE = "param_fuel_type";

    private PetrolStation mPetrolStation;
    private int currentFuelType;

    @InjectView(R.id.fsp_complete_container) public LinearLayout completeContainer;
    @InjectView(R.id.rgs_container_inner) public RelativeLayout titleContainer;
    @InjectView(R.id.rgs_first_line) public RobotoTextView title;
    @InjectView(R.id.rgs_price) public RobotoTextView price;
    @InjectView(R.id.rgs_price_new) public FluidPriceTextView priceView;
    @InjectView (R.id.fsp_fluidchart) public FluidPredictionChart predictionChart;

    private DecimalFormat distanceFormatCoarse;

    public static StationPageFragmentSingular make(PetrolStation station, int fuelType) {
        StationPageFragmentSingular fragment = new StationPageFragmentSingular();
        Bundle args = new Bundle();
        // The int fuelType is stored as a boxed Integer through putSerializable, and onCreate
        // reads it back with getInt, which accepts that Integer.
        args.putSerializable(PETROL_STATION, station);
        args.putSerializable(FUEL_TYPE, fuelType);
        fragment.setArguments(args);
        return fragment;
    }

    public void onEvent(LocationEvent event) {
    }

    public void onEvent(PriceTypeSelectedEvent event) {
        currentFuelType = event.getPriceType();
        // Keeping the arguments in sync means a fragment rebuilt from them shows the same fuel
        // type.
        getArguments().putInt(FUEL_TYPE, currentFuelType);
        setPrice(mPetrolStation, mPetrolStation.getMostRecentPrice().get(currentFuelType));
    }

    public void onEvent(PredictionsEvent event) {
        if(event.getId().equals(mPetrolStation.getId())) {
            if(event.isSuccess()) {
            }
        }

    }

    public void onEvent(PetrolStation petrolStation) {
        // Equality decides whether an update applies; events for other stations are ignored.
        if(petrolStation.equals(mPetrolStation)) {
            setUiToStation(petrolStation);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflate the layout for this fragment
        setContentView(R.layout.fragment_station_page);

        Bundle args = getArguments();
        mPetrolStation = (PetrolStation) args.getSerializable(PETROL_STATION);
        currentFuelType = args.getInt(FUEL_TYPE);

        distanceFormatCoarse = new DecimalFormat("0.#");

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUiToStation(mPetrolStation);
    }

    public void setUiToStation(PetrolStation petrolStation) {
        mPetrolStation = petrolStation;
        // Storing the new station in the arguments lets a recreated fragment show this station
        // rather than the one passed to make.
        getArguments().putSerializable(PETROL_STATION, petrolStation);
        String name = petrolStation.getFormattedName();
        String address = petrolStation.getFormattedAddress(", ");
        Spannable nameAddress = LayoutUtils.getNameAddressSpan(getActivity(), name, address, "\n", Color.WHITE, Color.WHITE);
        title.setText(nameAddress);

        setPrice(mPetrolStation, mPetrolStation.getMostRecentPrice().get(currentFuelType));

        // Erase recent data display and reset to empty charts
        predictionChart.erase();
        // The chart is erased before the new query so that data from the previously shown station
        // does not stay on screen.
        predictionChart.queryPredictions(petrolStation);
    }

    private void setPrice(PetrolStation station, int price) {
        boolean isOpen = station.isOpenAt(System.currentTimeMillis());
        // Uses the same rule as the list rows (a positive price at an open station), but the text
        // span uses white for both colours.
        if (price > 0 && isOpen) {
            priceView.setNumber(price);
            priceView.setVisibility(View.VISIBLE);
            this.price.setVisibility(View.GONE);
        } else {
            this.price.setText(LayoutUtils.getPriceSpan(getActivity(), station, currentFuelType, Color.WHITE, Color.WHITE));
            priceView.setVisibility(View.GONE);
            this.price.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the distance as the list rows do but with a space before "km", for example a road
     * distance of 3.46 gives "3.5 km", then writes price and distance into the text price view.
     */
    private void setPriceAndDistance(PetrolStation gasStation, LatLng userLatLng) {
        String distance = "";
        if(gasStation.getRoadDistance() > 0)
            distance = distanceFormatCoarse.format(gasStation.getRoadDistance()) + " km";
        else
            distance = "ca. "
                    + distanceFormatCoarse.format((gasStation.getAirDistanceTo(userLatLng) * DistanceFetcher.AIR_TO_ROAD_RATIO)
                    / 1000) + " km";
        price.setText(
                LayoutUtils.getPriceDistanceSpan(
                        getActivity(), gasStation, currentFuelType, distance, "\n"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * These getters return the injected views, or null if called before injection.
     */
    public RelativeLayout getTitleContainer() {
        return titleContainer;
    }

    public FluidPredictionChart getGraph() {
        return predictionChart;
    }

    public LinearLayout getCompleteContainer() {
        return completeContainer;
    }
}
