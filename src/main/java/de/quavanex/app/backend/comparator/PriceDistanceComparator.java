/*
 * Orders petrol stations by one combined sort value that each station computes from a reference
 * position and a fuel type, lowest first. Both stations are measured against the same fromPos and
 * fuelType, fixed when the comparator is built.
 */
package de.quavanex.app.backend.comparator;

import com.google.android.gms.maps.model.LatLng;

import de.quavanex.app.backend.PetrolStation.PetrolStation;

import java.util.Comparator;

public class PriceDistanceComparator implements Comparator<PetrolStation> {
    private final LatLng fromPos;
    private final int fuelType;

    public PriceDistanceComparator(final LatLng fromPos, final int fuelType) {
        this.fromPos = fromPos;
        this.fuelType = fuelType;
    }

    @Override
    public int compare(final PetrolStation ps0, final PetrolStation ps1) {
        // getFullSortValue does the whole weighing, so this comparator only compares the two
        // results.
        final int ps0Val = ps0.getFullSortValue(this.fromPos, this.fuelType);
        final int ps1Val = ps1.getFullSortValue(this.fromPos, this.fuelType);

        return ps0Val - ps1Val;
    }
}
