/*
 * Shows the map filter controls, a price seek bar and a hide-closed switch, and publishes their
 * state as a sticky MapUIOptions event on the default EventBus. Station lists and fuel-type
 * choices arrive through the onEvent handlers. Each one recomputes the lowest and highest valid
 * price for the chosen fuel type and rescales the bar, so that its progress is an offset above the
 * lowest price. Dragging the bar or toggling the switch rebuilds MapUIOptions with the maximum
 * price set to minPrice plus progress. While the thumb is held, a message fragment shown through
 * the host displays the current limit.
 */
package de.quavanex.app.frontend.fragments;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import butterknife.ButterKnife;
import butterknife.InjectView;

import de.quavanex.app.R;
import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.Price;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.ListUpdateEvent;
import de.quavanex.app.backend.events.MapUIOptions;
import de.quavanex.app.backend.events.PriceTypeSelectedEvent;
import de.quavanex.app.frontend.components.FluidSwitch;
import de.quavanex.app.frontend.components.PriceTextView;
import de.quavanex.app.frontend.fragments.messageFragments.GeneralMessageFragmentSingular;
import de.quavanex.app.frontend.fragments.messageFragments.MessageHost;
import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * This fragment displays overlays for the centre map view, they can be
 * used to filter the stations. so the map will only display certain stations
 */

@SuppressWarnings("unused")
public class MapUISettingsFragmentSingular extends SingularBaseFragment {

    @InjectView(R.id.fmuis_price_range_seekbar) public SeekBar mPriceRangeSeekBar;
    @InjectView(R.id.fmuis_price_range_start) public PriceTextView mPriceRangeStart;
    @InjectView(R.id.fmuis_price_range_end) public PriceTextView mPriceRangeEnd;
    @InjectView(R.id.fmuis_switch_hide_closed) public FluidSwitch mHideClosedSwitch;

    /**
     * The lowest valid price of the current fuel type in the last list, with 0 meaning none was
     * found. It is the bar's zero point and is added back to the progress when broadcasting.
     */
    private int minPrice;
    private int maxPrice;
    /**
     * This is the key passed to Price.isValid and Price.get. It stays 0 until a
     * PriceTypeSelectedEvent arrives.
     */
    private int currentFuelType;
    /**
     * Kept so that a fuel-type change can recompute the range without a new list. It is null until
     * the first ListUpdateEvent.
     */
    private ArrayList<PetrolStation> stationsList;
    private MessageHost messageHost;

    /**
     * Supplies the host that the bar listener uses to show and close messages. It must arrive
     * before the first touch on the bar, since toggleMessage calls it without a null check.
     */
    public void onEvent(UIMapFragmentSingular host) {
        this.messageHost = host;
    }

    public void onEvent(ListUpdateEvent event) {
        ArrayList<PetrolStation> list = event.getList();
        Utils.v("PriceFilter","New station list " + list);
        stationsList = list;
        setInterfaceValues(stationsList);
    }

    public void onEvent(PriceTypeSelectedEvent event) {
        // The fuel type is stored first because setInterfaceValues reads it. If no list has
        // arrived yet, the recompute does nothing.
        setFocusFuelType(event.getPriceType());
        setInterfaceValues(stationsList);
    }

    private void setFocusFuelType(int priceType) {
        Utils.v("PriceFilter","New fuel type " + priceType);
        this.currentFuelType = priceType;
    }

    public MapUISettingsFragmentSingular() {
    }

    public static MapUISettingsFragmentSingular make() {
        Bundle fragArgs = new Bundle();
        MapUISettingsFragmentSingular fragment = new MapUISettingsFragmentSingular();
        fragment.setArguments(fragArgs);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_map_uisettings, container, false);
        // Fills the four @InjectView fields through the generated injector. onViewCreated relies
        // on them already being set.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        MapUIOptions options = EventBus.getDefault().getStickyEvent(MapUIOptions.class);
        if (options != null) {
            setInterfaceToOptions(options);
        }
        // The listeners are attached only after the restore above, so restoring the switch and the
        // bar does not post the same options again.
        mPriceRangeSeekBar.setOnSeekBarChangeListener(new FilterPriceRangeListener());
        mHideClosedSwitch.setOnSwitchListener(new HideClosedSwitchListener());

    }

    private void setInterfaceToOptions(MapUIOptions options) {
        mHideClosedSwitch.setStateInstantly(options.isHideClosed());
        // The bar holds an offset from minPrice, as in broadcastOptions.
        mPriceRangeSeekBar.setProgress(options.getMaxPrice() - minPrice);
    }

    private void setInterfaceValues(ArrayList<PetrolStation> list) {
        // A null or empty list leaves the bar and the previous range as they were.
        if (list != null && list.size() > 0) {

            // 0 and Integer.MAX_VALUE mean "no price yet". If no station has a valid price, both
            // survive the loop and setPriceRangeBarValues hides the bar. For example, prices 1459,
            // 1499 and 1529 give a min of 1459 and a max of 1529.
            minPrice = 0;
            maxPrice = Integer.MAX_VALUE;
            for (int i = 0; i < list.size(); i++) {
                PetrolStation station = list.get(i);
                Price price = station.getMostRecentPrice();
                if (price != null && price.isValid(currentFuelType)) {
                    int fuelPrice = price.get(currentFuelType);
                    if (minPrice == 0 || minPrice > fuelPrice) {
                        minPrice = fuelPrice;
                    }
                    if (maxPrice == Integer.MAX_VALUE || maxPrice < fuelPrice) {
                        maxPrice = fuelPrice;
                    }
                }
            }

            Utils.v("PriceFilter","Setting new min and max to " + minPrice + ", " + maxPrice);
            setPriceRangeBarValues(minPrice, maxPrice);
        }
    }

    private void setPriceRangeBarValues(int minPrice, int maxPrice) {
        if (minPrice > 0 && maxPrice != Integer.MAX_VALUE) {
            mPriceRangeSeekBar.setVisibility(View.VISIBLE);
            mPriceRangeStart.setVisibility(View.VISIBLE);
            mPriceRangeEnd.setVisibility(View.VISIBLE);

            mPriceRangeStart.drawPrice(minPrice);
            mPriceRangeEnd.drawPrice(maxPrice);

            // The bar spans max minus min, which is 70 in the example. It starts at its end, so
            // the filter first admits every station up to the highest price. setMax comes first
            // because SeekBar clamps progress to its current max.
            mPriceRangeSeekBar.setMax(maxPrice - minPrice);
            mPriceRangeSeekBar.setProgress(maxPrice - minPrice);
        } else {
            mPriceRangeSeekBar.setVisibility(View.GONE);
            mPriceRangeStart.setVisibility(View.GONE);
            mPriceRangeEnd.setVisibility(View.GONE);
        }
    }

    private void broadcastOptions() {

        // A progress of 40 in the example becomes a maximum price of 1459 + 40 = 1499. Posting it
        // as sticky lets later readers, including onViewCreated, get the latest options.
        MapUIOptions options = new MapUIOptions().setMaxPrice(minPrice + mPriceRangeSeekBar.getProgress())
                .setHideClosed(mHideClosedSwitch.isOn());

        EventBus.getDefault().postSticky(options);
    }

    private class HideClosedSwitchListener implements FluidSwitch.OnSwitchListener {

        @Override
        public void onToggled(FluidSwitch fluidSwitch, boolean hideClosed) {
            Utils.v("ListFilterSetter", "Setting hide closed to " + hideClosed);
            broadcastOptions();
        }
    }

    private class FilterPriceRangeListener implements SeekBar.OnSeekBarChangeListener {

        private GeneralMessageFragmentSingular messageFragment;
        private final DecimalFormat priceFormat = new DecimalFormat("0.000");
        private SpannableStringBuilder spanMessage;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // minPrice is added back to the progress. Only values ending in 9 broadcast, for
            // example 1489 and 1499 but not 1490 to 1498, which limits updates while dragging.
            // fromUser is ignored, so setProgress calls made by code can broadcast too.
            int adjustedProgress = progress + minPrice;
            if (adjustedProgress % 10 == 9) {

                Utils.v("PriceFilter", "Broadcasting progress: " + adjustedProgress
                        + " (max " + seekBar.getMax() + ", min " + minPrice);
                broadcastOptions();

                // Dividing by 1000 and formatting to three decimals turns 1499 into 1.499. The
                // span then shrinks the final character to 62% of the text size.
                spanMessage = new SpannableStringBuilder("Zeige nur Tankstellen mit einem Preis von maximal €"+ priceFormat.format(adjustedProgress / 1000.0));
                spanMessage.setSpan(new RelativeSizeSpan(0.62f),  spanMessage.length() - 1, spanMessage.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                setMessage(spanMessage);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            toggleMessage(true);
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The limit where the thumb is let go counts, whether it ends in 9 or not.
            broadcastOptions();
            toggleMessage(false);
        }

        /**
         * Each touch creates and shows a new message fragment. Releasing the thumb closes the
         * fragment stored by the most recent touch.
         */
        private void toggleMessage(boolean show) {
            if (show) {
                messageFragment = GeneralMessageFragmentSingular.make(messageHost);
                messageHost.showMessageFragment(messageFragment);
            } else {
                messageHost.closeMessageFragment(messageFragment);
            }
        }

        private void setMessage(Spannable message) {
            // messageFragment is null until the first touch, so progress changes before then
            // update no message.
            if (messageFragment != null) {
                messageFragment.setMessage(message);
            }
        }
    }
}
