/*
 * Shows petrol stations in a RecyclerView and keeps the list current as events arrive. Each
 * onEvent overload handles one event type: location and fuel-type events update fragment fields,
 * while list, price, distance and base-data events are passed on to the inner adapter. The adapter
 * owns the station list and reports each new list to RecyclerView as change, insert and remove
 * ranges. It binds each row's price, name and distance text, and switches between the empty view
 * and a network-error panel. Rows read mUserLatLng and currentFuelType when they are bound, so
 * rebinding is enough to apply new values of either.
 */
package de.quavanex.app.frontend.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.devspark.robototextview.widget.RobotoTextView;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;

import de.quavanex.app.R;
import de.quavanex.app.backend.LayoutUtils;
import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.Price;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.BaseDataEvent;
import de.quavanex.app.backend.events.DistanceDistributionEvent;
import de.quavanex.app.backend.events.ListUpdateEvent;
import de.quavanex.app.backend.events.LocationEvent;
import de.quavanex.app.backend.events.PriceTypeSelectedEvent;
import de.quavanex.app.backend.events.PriceUpdateEvent;
import de.quavanex.app.backend.network.DistanceFetcher;
import de.quavanex.app.frontend.activities.StartScreen;
import de.quavanex.app.frontend.animators.SlideInOutBottomItemAnimator;
import de.quavanex.app.frontend.components.DividerItemDecoration;
import de.quavanex.app.frontend.components.EmptyListView;
import de.quavanex.app.frontend.components.FluidPriceTextView;
import de.quavanex.app.frontend.components.ShadowRecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class StationListFragmentSingular extends SingularBaseFragment {

    private static final String TAG = "StationList";

    /**
     * Last user position from a LocationEvent. It stays null until one arrives and is used for the
     * estimated distance in rows and for sort logging.
     */
    private LatLng mUserLatLng;

    @InjectView(R.id.fsl_empty_view) public EmptyListView mListEmptyView;
    @InjectView(R.id.fsl_network_error_view) public LinearLayout mNetworkErrorView;
    @InjectView(R.id.fsl_network_error_text) public RobotoTextView mNetworkErrorText;
    @InjectView(R.id.fsl_recycler_view) public ShadowRecyclerView mRecyclerView;
    private GasStationAdapter mGasStationAdapter;
    /**
     * Fuel type index passed to Price.get and to the price span; it is 0 until a
     * PriceTypeSelectedEvent arrives.
     */
    private int currentFuelType;

    // AdMob
    private AdView bannerAdBottom;
    @InjectView(R.id.ad_container) public FrameLayout adContainer;

    public static StationListFragmentSingular make() {
        StationListFragmentSingular fragment = new StationListFragmentSingular();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this fragment
        setContentView(R.layout.fragment_station_list);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The adapter starts with no data, so its count is 0 and the first non-empty list takes
        // the fade-out-empty-view path in setPetrolStations. This must run after the views are
        // injected, because the adapter constructor targets mRecyclerView.
        mGasStationAdapter = new GasStationAdapter(null, mListEmptyView);

        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        mRecyclerView.addItemDecoration(
                new DividerItemDecoration(Utils.dpToPx(getActivity(), 8.0f)));

        RecyclerView.ItemAnimator itemAnimator;
        itemAnimator = new SlideInOutBottomItemAnimator(mRecyclerView);
        itemAnimator.setAddDuration(350);
        mRecyclerView.setItemAnimator(itemAnimator);

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            // Running sum of vertical scroll deltas since the listener was attached; scrolling up
            // subtracts from it.
            int overallScrollY = 0;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                overallScrollY += dy;
                Utils.v("ListShadow", "List scroll y " + overallScrollY);

                // 255 is the max value of shadow
                if(overallScrollY > 255)
                    return;
                // The running offset doubles as the shadow alpha, so the shadow darkens over the
                // first 255 pixels of scrolling. Past 255 the early return keeps the last value,
                // and scrolling back below 255 resumes the updates.
                mRecyclerView.setShadowAlpha(overallScrollY);
                mRecyclerView.invalidate();
            }
        });

        mRecyclerView.setAdapter(mGasStationAdapter);

    }

    public void onEvent(LocationEvent event) {
        mUserLatLng = event.getLatLng();
    }

    public void onEvent(PriceTypeSelectedEvent event) {
        currentFuelType = event.getPriceType();
        // Rebinding every row makes setSharedFields read the new currentFuelType.
        if(mGasStationAdapter != null)
            mGasStationAdapter.notifyDataSetChanged();
    }

    public void onEvent(PriceUpdateEvent event) {
        if(mGasStationAdapter != null)
            mGasStationAdapter.notifyDataSetChanged();
    }

    /**
     * Only failures are handled here. The error panel is hidden again by the next non-empty list
     * passed to setPetrolStations.
     */
    public void onEvent(BaseDataEvent baseDataEvent) {
        if(!baseDataEvent.isSuccess())
            mGasStationAdapter.setNetworkError(baseDataEvent);
    }

    public void onEvent(ListUpdateEvent event) {

        ArrayList<PetrolStation> stations = event.getList();
        Utils.d(TAG, "StationListFragment: New official list received, size " + stations.size());
        if(mGasStationAdapter != null)
            mGasStationAdapter.setPetrolStations(stations);
    }

    /**
     * Passes received road distances and driving times on to the listed stations.
     */
    public void onEvent(DistanceDistributionEvent event) {
        // Only stations already in the adapter's list are affected; see updateDistanceData.
        ArrayList<PetrolStation> stations = event.getList();
        Utils.d(TAG, "StationListFragment: New official list received, size " + stations.size());
        if(mGasStationAdapter != null)
            mGasStationAdapter.updateDistanceData(stations);
    }

    /**
     * Holds the stations shown in mRecyclerView. As an inner class it reads the fragment's
     * mUserLatLng, currentFuelType and error views directly, and every row uses the single
     * SharedHolder layout.
     */
    public class GasStationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        public static final String TAG = "GasStationAdapter";
        private ArrayList<PetrolStation> mStations;
        private final DecimalFormat distanceFormatCoarse;
        private final ObjectAnimator recyclerViewShowAnimator;
        private EmptyListView mEmptyView;

        public GasStationAdapter(ArrayList<PetrolStation> data, EmptyListView emptyView)
        {

            mEmptyView = emptyView;

            mStations = data;
            // "0.#" keeps at most one decimal and drops a trailing zero, so 12.34 gives "12.3" and
            // 5.0 gives "5".
            distanceFormatCoarse = new DecimalFormat("0.#");
            // Animator that takes mRecyclerView's alpha to 1.0 over 600 ms; it is built once per
            // adapter against the fragment's recycler view.
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(
                    "alpha", 1.0f);
            recyclerViewShowAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    mRecyclerView, alpha);
            recyclerViewShowAnimator.setDuration(600);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Every view type inflates the same row layout; the holder injects its views and
            // registers itself as the row's click listener.
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.row_station_simple, viewGroup, false);
            SharedHolder condensedHolder = new SharedHolder(view);
            return condensedHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
            // mStations is non-null here, because getItemCount reports 0 while it is null and
            // RecyclerView then binds nothing.
            final PetrolStation item = mStations.get(pos);
            final SharedHolder condensedHolder = (SharedHolder)holder;
            setSharedFields(condensedHolder, pos, item);
        }

        private void setSharedFields(SharedHolder holder, int pos, PetrolStation item) {

            // A positive road distance is shown as it is. Otherwise an estimate is built from the
            // straight-line distance to mUserLatLng, scaled by DistanceFetcher.AIR_TO_ROAD_RATIO
            // and divided by 1000; for example, a product of 2345 gives "ca. 2.3km".
            String distance = "";
            if(item.getRoadDistance() > 0)
                distance = distanceFormatCoarse.format(item.getRoadDistance()) + "km";
            else
                distance = "ca. " + distanceFormatCoarse.format(
                        (item.getAirDistanceTo(mUserLatLng) * DistanceFetcher.AIR_TO_ROAD_RATIO) / 1000) + "km";
            boolean isOpen = item.isOpenAt(System.currentTimeMillis());
            int fuelPrice;

            // A missing price record becomes 0, which sends the row to the text-span branch.
            Price price = item.getMostRecentPrice();
            if (price == null) {
                fuelPrice = 0;
            } else {
                fuelPrice = price.get(currentFuelType);
            }

            // The digit display is used only for a positive price at a station that is open now.
            // Closed stations or unknown prices show the LayoutUtils span instead, and exactly one
            // of the two views is visible.
            if (fuelPrice > 0 && isOpen) {
                holder.priceDigital.setNumber(fuelPrice);
                holder.priceDigital.setVisibility(View.VISIBLE);
                holder.price.setVisibility(View.GONE);
            } else {
                holder.priceDigital.setVisibility(View.GONE);
                holder.price.setVisibility(View.VISIBLE);
                holder.price.setText(LayoutUtils.getPriceSpan(getActivity(), item,
                        currentFuelType, Color.WHITE, getResources().getColor(R.color.dark_text_secondary)));
            }

            holder.line1.setText(
                    item.petrolStationBrand + "\n" + item.petrolStationName);

            // Distance and address in upper case
            String address = distance.toUpperCase(Locale.getDefault()) + " - "
                    + item.getFormattedAddress(", ").toUpperCase(Locale.getDefault());
            // The result reads, for example, "12.3KM - " followed by the address parts joined by
            // ", ", all upper-cased in the default locale.
            holder.line2.setText(address);
        }

        @Override
        public int getItemCount() {

            // A null list counts as empty, which is the state right after construction.
            return mStations != null ? mStations.size() : 0;

        }

        /**
         * Fetches the GasStation behind a given position
         * @param pos Adapter Position which is relative to the RecyclerView
         */
        public PetrolStation getItem(int pos) {
            // There is no bounds check, so a position outside the list throws from ArrayList.get.
            return mStations.get(pos);
        }

        public ArrayList<PetrolStation> getPetrolStations() {
            return mStations;
        }

        /**
         * Replaces the stations and schedules the matching insert, change and remove animations.
         */
        public void setPetrolStations(final ArrayList<PetrolStation> newStations) {
            // newStations must be non-null, because its size is read in every branch.
            Utils.v(TAG, "setPetrolStations: old count: " + getItemCount()
                    + ", new count: " + newStations.size());
            int oldCount = getItemCount();

            // Case: Stations were added while old list was empty
            if(getItemCount() == 0 && newStations.size() > 0) {
                hideNetworkError();
                mEmptyView.setVisible(false, true);
                mEmptyView.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        setNewPetrolStationList(newStations);
                    }
                });
            // Case: All stations were removed within recyclerview
            } else if(newStations.size() == 0) {
                // Removal is announced for the old count before clearing; for example, going from
                // 5 to 0 reports positions 0-4 as removed. mStations keeps its previous list
                // object, which is emptied in place.
                notifyItemRangeRemoved(0, oldCount);
                if(mStations != null)
                    mStations.clear();
            // Case: Existing stations are replaced
            } else {
                hideNetworkError();
                // Rows are compared by count only: positions present in both lists are reported
                // changed, and the tail is removed or inserted. For example, 5 to 3 gives changed
                // 0-2 and removed 3-4, while 3 to 5 gives changed 0-2 and inserted 3-4.
                mStations = newStations;

                if(oldCount == newStations.size())
                    notifyItemRangeChanged(0, newStations.size());
                else if(oldCount > newStations.size()) {
                    notifyItemRangeChanged(0, newStations.size());
                    notifyItemRangeRemoved(newStations.size(), oldCount - newStations.size());
                } else if(oldCount < newStations.size()) {
                    notifyItemRangeChanged(0, oldCount);
                    notifyItemRangeInserted(oldCount, newStations.size() - oldCount);
                    Utils.v(TAG, "Changed 0-" + (oldCount - 1) + ", inserted "
                            + oldCount + "-" + newStations.size());
                }
            }

        }

        /**
         * Runs when the empty view's animation ends and announces every row as inserted from
         * position 0, so the item animator slides them all in.
         */
        private void setNewPetrolStationList(ArrayList<PetrolStation> newStations) {
            mStations = newStations;
            notifyItemRangeInserted(0, getItemCount());

            Utils.v(TAG, "notifyItemRangeInserted");

        }

        /**
         * The hosting activity must be a StartScreen, otherwise the cast below throws
         * ClassCastException.
         */
        public void onItemClick(View view, int position)
        {
            final PetrolStation station = getItem(position);
            Utils.v("SortTest", station.getFormattedName() + ": "
                    + station.getFullSortValue(mUserLatLng, currentFuelType)
                    + ", " + station.printSortStatus(currentFuelType));
            ((StartScreen) getActivity()).openStationDetails(station);

        }

        public void updateDistanceData(ArrayList<PetrolStation> newStations) {
            for(int i = 0; i < newStations.size(); i++) {
                PetrolStation station = newStations.get(i);
                // The lookup uses PetrolStation.equals, so the incoming object may be another
                // instance of the same station. Its road distance and driving time are copied onto
                // the stored instance and only that row is rebound; stations that are not listed
                // are ignored.
                int pos = mStations.indexOf(station);
                if(pos >= 0) {
                    mStations.get(pos).setRoadDistance(mUserLatLng,
                            station.getRoadDistance());
                    mStations.get(pos).setDrivingTime(
                            station.getDrivingTime());
                    notifyItemChanged(pos);
                    Utils.v(TAG, "Updated distance for item " + pos);
                }
            }
        }

        public void setNetworkError(BaseDataEvent baseDataEvent) {
            // Hides the empty view without animation and shows a German message that names the
            // error kind from the event.
            mEmptyView.setVisible(false, false);
            mNetworkErrorView.setVisibility(View.VISIBLE);
            String errorText = "Oh oh, etwas ist schief gelaufen :(\n\n";
            SpannableStringBuilder string = new SpannableStringBuilder(errorText
                    + "Es gab einen:\n\n"
                    + baseDataEvent.getError().getKind().toString()
                    + "-ERROR\n\n"
                    + "Stell sicher, dass du mit dem Internet verbunden bist und versuch es noch einmal.");
            // The bold span ends one character before the end of errorText, so it covers the first
            // sentence and the first of its two line breaks.
            string.setSpan(new StyleSpan(Typeface.BOLD),
                    0, errorText.length() - 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mNetworkErrorText.setText(string);
        }

        public void hideNetworkError() {
            // Only the panel's visibility changes; its text stays until the next setNetworkError
            // replaces it.
            mNetworkErrorView.setVisibility(View.GONE);
        }

        /**
         * Row holder whose four views are filled by ButterKnife.inject; the whole row view acts as
         * the click target.
         */
        public class SharedHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            @InjectView(R.id.rgs_price) public
            RobotoTextView price;
            @InjectView(R.id.rgs_price_new) public
            FluidPriceTextView priceDigital;
            @InjectView(R.id.rgs_first_line) public
            RobotoTextView line1;
            @InjectView(R.id.rgs_second_line) public
            RobotoTextView line2;

            public SharedHolder(View v)
            {
                super(v);
                ButterKnife.inject(this, v);
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View view)
            {
                // getPosition gives the row's position at click time, which onItemClick uses to
                // look up mStations.
                onItemClick(view, getPosition());
            }
        }

    }

}
