/*
 * Holds map display settings (hiding closed stations and a maximum price), with chaining setters
 * and a comparison of both settings. It is Serializable, so it can travel in serialized form.
 */
package de.quavanex.app.backend.events;

import java.io.Serializable;

public class MapUIOptions implements Serializable {

    // TRUE = hide closed
    private boolean hideClosed;
    /**
     * Integer.MAX_VALUE by default, so a new instance excludes no price.
     */
    private int maxPrice = Integer.MAX_VALUE;


    public MapUIOptions setHideClosed(final boolean hideClosed) {
        this.hideClosed = hideClosed;
        return this;
    }

    public boolean isHideClosed() {
        return this.hideClosed;
    }


    public MapUIOptions setMaxPrice(final int maxPrice) {
        this.maxPrice = maxPrice;
        return this;
    }

    public int getMaxPrice() {
        return this.maxPrice;
    }


    /**
     * Compares the two settings field by field instead of overriding equals; opts must not be
     * null.
     */
    public boolean hasSameSettings(final MapUIOptions opts) {

        final boolean maxPriceIsEqual = opts.getMaxPrice() == this.getMaxPrice();
        final boolean hideClosedIsEqual = opts.isHideClosed() == this.isHideClosed();

        return maxPriceIsEqual && hideClosedIsEqual;
    }
}
