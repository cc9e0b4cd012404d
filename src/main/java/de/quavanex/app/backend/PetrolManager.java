/*
 * Keeps the app's petrol station list in step with events on the default EventBus and sends sorted
 * results back out. Base data replaces the list and starts a price fetch, or, when the list is
 * empty, builds one fake station at the last position. Price data is attached to stations by id,
 * then the list is re-sorted and posted, and road distances are fetched for the stations that got
 * a price. Distance updates are copied into the list by id and posted on. The handlers share
 * stationList, mostRecentPosition and currentFuelType.
 */
package de.quavanex.app.backend;

import com.google.android.gms.maps.model.LatLng;

import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.comparator.PriceDistanceComparator;
import de.quavanex.app.backend.events.BaseDataEvent;
import de.quavanex.app.backend.events.DistanceDistributionEvent;
import de.quavanex.app.backend.events.DistanceUpdateEvent;
import de.quavanex.app.backend.events.Event;
import de.quavanex.app.backend.events.ListUpdateEvent;
import de.quavanex.app.backend.events.LocationEvent;
import de.quavanex.app.backend.events.PriceDataEvent;
import de.quavanex.app.backend.events.PriceTypeSelectedEvent;
import de.quavanex.app.backend.network.DataFetcher;
import de.quavanex.app.backend.network.DistanceFetcher;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PetrolManager {

    private static final String TAG = "PetrolManager";
    /**
     * Gates setTestData: while true, an empty base data result is replaced by one generated
     * station.
     */
    private boolean testMode = true;
    private ArrayList<PetrolStation> stationList = new ArrayList<PetrolStation>();
    /**
     * Set only by LocationEvent and null until the first one arrives; used as the origin for
     * sorting, for the fake station and for DistanceFetcher.
     */
    private LatLng mostRecentPosition;
    /**
     * Starts at the int default 0, so selecting type 0 first counts as no change and triggers no
     * re-sort.
     */
    private int currentFuelType;
    /**
     * Replaced by a new fetcher on every successful price event.
     */
    private DistanceFetcher distanceFetcher;

    /**
     * Registering in the constructor means a new instance receives events at once; stop and start
     * can later pause and resume delivery.
     */
    public PetrolManager() { start(); }

    public void start() {
        EventBus.getDefault().register(this);
    }

    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    public void destroy() {
        stop();
        // Called after unregistering, so no handler runs on the nulled list unless start is called
        // again.
        this.stationList = null;
    }

    // Respond to new location updates
    public void onEvent(LocationEvent e) {
        mostRecentPosition = e.getLatLng();
    }

    // Respond to a change of the selected fuel type
    public void onEvent(PriceTypeSelectedEvent e) {
        sortForFuelTypeAndDistribute(e.getPriceType());
    }

    private void sortForFuelTypeAndDistribute(int newFuelType) {
        // Re-selecting the current type posts nothing. With an empty list only the type is stored,
        // and the next price event sorts by it.
        if (currentFuelType != newFuelType) {
            Utils.d(TAG, "New focus fuel type " + newFuelType);
            currentFuelType = newFuelType;
            if (stationList.size() > 0) {
                // The true flag travels into ListUpdateEvent, so receivers can tell a re-sort for
                // a new fuel type from a data update.
                setSortAndDistribute(stationList, currentFuelType, false, true);
            }
        }
    }

    // Respond to new base data, i.e. fetched station data
    public void onEvent(BaseDataEvent e) {
        if (e.isSuccess()) {
            // Unchecked cast: the payload must be an ArrayList of PetrolStation.
            ArrayList<PetrolStation> newList = (ArrayList<PetrolStation>) e.get(Event.PAYLOAD);
            Utils.w(TAG, "::: New base data received, count " + newList.size() + ", old list size " + stationList.size());
            // Replaces the list wholesale, so prices and distances on the old entries are dropped.
            stationList = newList;
            if (stationList.size() == 0) {
                setTestData();
            } else {
                // The fetched prices come back as a PriceDataEvent.
                DataFetcher.fetchPreisDaten(stationList);
            }
        }
    }

    private void setTestData() {
        if (testMode) {
            // Reads latitude from mostRecentPosition, so a LocationEvent must have arrived before
            // an empty base data result.
            PetrolStation newFakeStation = PetrolStation.generateFake(mostRecentPosition.latitude, mostRecentPosition.longitude);
            ArrayList<PetrolStation> fakeStationList = new ArrayList<PetrolStation>();
                fakeStationList.add(newFakeStation);
            setSortAndDistribute(fakeStationList, currentFuelType, false, false);
        }
    }

    // Respond to new price data, i.e. new prices and times for the fetched stations
    public void onEvent(PriceDataEvent e) {
        if (e.isSuccess()) {
            List<Price> newPrices = (List<Price>) e.get(Event.PAYLOAD);
            Utils.d(TAG, "New price data received, count " + newPrices.size());

            // Updates the stations in place. A station matched by two prices is added to the
            // changed list twice, e.g. prices for ids A, A and B give [A, A, B].
            ArrayList<PetrolStation> changedPetrolStations = addNewPrices(stationList, newPrices);
            setSortAndDistribute(stationList, currentFuelType, false, false);

            // Only stations that received a price are sent for road distances.
            fetchRoadDistances(changedPetrolStations);
        }
    }

    public void onEvent(DistanceUpdateEvent e) {
        if (e.isSuccess()) {
            ArrayList<PetrolStation> newList = e.getStations();
            // Both positions are only logged.
            int listPosFrom = e.getListPosFrom();
            int listPosUntil = e.getListPosUntil();
            Utils.d(TAG, "New distance update received, count "
                    + newList.size() + ", from " + listPosFrom + " to " + listPosUntil);
            // Entries are matched by id and updated in place; the list is not re-sorted here.
            addDistanceDataAndDistribute(stationList, newList);
        }
    }

    private void setSortAndDistribute(
            ArrayList<PetrolStation> list, int fuelType, boolean reverse, boolean newFuelType) {
        // Sorting happens in place and the same list is returned, so stationList becomes the
        // passed list, such as the fake list.
        stationList = getStationsSorted(list, fuelType, reverse);
        distributeOfficialList(stationList, fuelType, reverse, newFuelType);
        for (int i = 0; i < stationList.size(); i++) {
            PetrolStation ps = stationList.get(i);
            // EventBus keeps one sticky event per class, so after the loop only the last station
            // stays sticky as a PetrolStation.
            EventBus.getDefault().postSticky(ps);
        }
    }

    // Send out event containing the new (sorted) list
    private void distributeOfficialList(ArrayList<PetrolStation> list, int fuelType, boolean reverse, boolean newFuelType) {
        Utils.w(TAG, "### Distributing new list, size " + list.size() + " ###");

        ListUpdateEvent newListEvent = ListUpdateEvent.make(list, fuelType, reverse, newFuelType);
        // Sticky, so subscribers that register later still receive the latest list.
        EventBus.getDefault().postSticky(newListEvent);
    }

    private ArrayList<PetrolStation> getStationsSorted(ArrayList<PetrolStation> list, int fuelType, boolean reverse) {
        if (!reverse) {
            // A new comparator is built each time, so it uses the position and fuel type current
            // at the time of sorting.
            Collections.sort(list, new PriceDistanceComparator(mostRecentPosition, fuelType));
        } else {
            // reverseOrder inverts the whole comparator, so price and distance order both flip.
            Collections.sort(list, Collections.reverseOrder(new PriceDistanceComparator(mostRecentPosition, fuelType)));
        }
        return list;
    }

    private void fetchRoadDistances(ArrayList<PetrolStation> list) {
        distanceFetcher = new DistanceFetcher();
        distanceFetcher.start(mostRecentPosition, list);
    }

    /**
     * Appends the extra entries that equals() finds no match for in mainList. It changes mainList
     * itself and costs O(n*m) comparisons.
     */
    private ArrayList<PetrolStation> combineUnique(ArrayList<PetrolStation> mainList, ArrayList<PetrolStation> extraList) {
        for (int i = 0; i < extraList.size(); i++) {
            PetrolStation ps = extraList.get(i);
            if (!mainList.contains(ps)) {
                mainList.add(ps);
            }
        }
        Utils.d(TAG, "Done adding unique stations, new size " + mainList.size());
        return mainList;
    }

    // Check each new price to see if there is a station with a matching
    // station ID, if so attach it to that station. Return the changed stations.
    private ArrayList<PetrolStation> addNewPrices(List<PetrolStation> stations, List<Price> newPrices) {
        ArrayList<PetrolStation> changed = new ArrayList<>();
        for (int i = 0; i < newPrices.size(); i++) {
            Price price = newPrices.get(i);
            for (int ii = 0; ii < stations.size(); ii++) {
                PetrolStation station = stations.get(ii);
                // The first station with the same id takes the price; getId() must be non-null.
                if (station.getId().equals(price.getStationId())) {
                    station.setMostRecentPrice(price);
                    changed.add(station);
                    break;
                }
            }
        }

        return changed;
    }

    private void addDistanceDataAndDistribute(ArrayList<PetrolStation> stations, ArrayList<PetrolStation> distanceData) {
        for (int i = 0; i < distanceData.size(); i++) {
            PetrolStation withDistance = distanceData.get(i);
            for (int ii = 0; ii < stations.size(); ii++) {
                PetrolStation toUpdateStation = stations.get(ii);
                if (withDistance.getId().equals(toUpdateStation.getId())) {
                    toUpdateStation.setRoadDistance(
                            withDistance.getRoadDistanceStart(), withDistance.getRoadDistance());
                    toUpdateStation.setDrivingTime(withDistance.getDrivingTime());
                    break;
                }
            }
        }
        // Posted non-sticky and carries the incoming distance list, not the merged stationList
        // entries.
        EventBus.getDefault().post(DistanceDistributionEvent.make(distanceData));
    }
}
