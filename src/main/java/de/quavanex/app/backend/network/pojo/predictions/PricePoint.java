package de.quavanex.app.backend.network.pojo.predictions;

import com.google.gson.annotations.Expose;

import org.joda.time.format.DateTimeFormatter;

/**
 * One predicted price of a station, tstamp as "yyyy-MM-dd HH:mm:ss".
 */
public class PricePoint {

    @Expose
    public String petrolStationID;
    @Expose
    public int fuelPriceE5;
    @Expose
    public int fuelPriceE10;
    @Expose
    public int fuelPriceDiesel;
    @Expose
    public String tstamp;

    /**
     * Same mapping as Price.get: 1 is E5, 4 is diesel, anything else E10.
     */
    public int getPrice(int fuelType) {
        switch (fuelType) {
            case 1:
                return fuelPriceE5;
            case 4:
                return fuelPriceDiesel;
            default:
                return fuelPriceE10;
        }
    }

    public long getTimestamp(DateTimeFormatter formatter) {
        return formatter.parseMillis(tstamp);
    }
}
