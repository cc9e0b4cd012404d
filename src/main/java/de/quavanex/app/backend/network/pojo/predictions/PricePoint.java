package de.quavanex.app.backend.network.pojo.predictions;

import de.quavanex.app.backend.Price;

import org.joda.time.format.DateTimeFormatter;

/**
 * One predicted price of a station: the fields of a Price, tstamp as "yyyy-MM-dd HH:mm:ss".
 */
public class PricePoint extends Price {

    public int getPrice(int fuelType) {
        return get(fuelType);
    }

    public long getTimestamp(DateTimeFormatter formatter) {
        return formatter.parseMillis(tstamp);
    }
}
