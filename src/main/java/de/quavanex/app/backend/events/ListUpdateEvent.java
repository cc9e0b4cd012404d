/*
 * Publishes a station list as an Event of type LIST_UPDATE. It also records the fuel type the list
 * is sorted by, whether the order is reversed, and whether a fuel type change caused the update.
 * The three extra keys are declared here because only this event uses them. make sets every value,
 * so each getter's cast and unboxing has something to read.
 */
package de.quavanex.app.backend.events;

import de.quavanex.app.backend.PetrolStation.PetrolStation;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unchecked")
public class ListUpdateEvent extends Event {

    public static final String SORT_FUEL_TYPE = "sort_fuel_type";
    public static final String SORT_IS_REVERSE = "sort_is_reverse";
    public static final String IS_FUEL_TYPE_CHANGE = "fuel_type_change";

    /**
     * The list is stored as given, not copied, so later changes to it show through getList.
     */
    public static ListUpdateEvent make(ArrayList<PetrolStation> list, int sortFuelType, boolean sortReverse, boolean fuelTypeChange) {
        ListUpdateEvent event = new ListUpdateEvent();
        event.type     = LIST_UPDATE;
        event.data     = new HashMap<>();
        event.put(PAYLOAD, list);
        event.put(SORT_FUEL_TYPE, sortFuelType);
        event.put(SORT_IS_REVERSE, sortReverse);
        event.put(IS_FUEL_TYPE_CHANGE, fuelTypeChange);
        return event;
    }

    public ArrayList<PetrolStation> getList() {
        return (ArrayList<PetrolStation>) this.data.get(PAYLOAD);
    }

    /**
     * Lets a receiver tell a fuel-type switch apart from other list refreshes.
     */
    public boolean fromFuelTypeChange() {
        return (boolean) this.data.get(IS_FUEL_TYPE_CHANGE);
    }

    public int getFuelType() {
        return (int) this.data.get(SORT_FUEL_TYPE);
    }

    public boolean isReverse() {
        return (boolean) this.data.get(SORT_IS_REVERSE);
    }

}
