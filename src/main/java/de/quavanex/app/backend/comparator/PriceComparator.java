package de.quavanex.app.backend.comparator;

import de.quavanex.app.backend.PetrolStation.PetrolStation;

import java.util.Comparator;

/**
 * Orders stations by their most recent price for one fuel type, cheapest first.
 */
public class PriceComparator implements Comparator<PetrolStation> {
    private final int fuelType;

    public PriceComparator(final int fuelType) {
        this.fuelType = fuelType;
    }

    @Override
    public int compare(final PetrolStation ps0, final PetrolStation ps1) {
        // fuelType picks the entry from the station's most recent prices, so both stations are
        // read for the same fuel. A station without a price for it sorts after the priced ones.
        final int ps0Price = ps0.getMostRecentPrice().isValid(this.fuelType) ? ps0.getMostRecentPrice().get(this.fuelType) : Integer.MAX_VALUE;
        final int ps1Price = ps1.getMostRecentPrice().isValid(this.fuelType) ? ps1.getMostRecentPrice().get(this.fuelType) : Integer.MAX_VALUE;

        // The sign of the difference is the order: 1459 against 1499 gives -40, so the first
        // station sorts ahead.
        return ps0Price - ps1Price;
    }
}
