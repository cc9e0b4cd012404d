/*
 * Holds one station's E5, E10 and diesel prices as ints, with @Expose marking the fields Gson
 * includes when it is set to exclude unannotated ones. get maps a fuel type to one price, and
 * isValid rejects 0 and Integer.MAX_VALUE.
 */
package de.quavanex.app.backend;

import com.google.gson.annotations.Expose;

import de.quavanex.app.backend.PetrolStation.PetrolStation;

import java.io.Serializable;

public class Price implements Serializable {

    /**
     * Compared with PetrolStation.getId() to attach this price to a station.
     */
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
     * Leaves the id and tstamp null and every price 0, so isValid is false for all types until
     * fields are set.
     */
    public Price() {

    }

    @Deprecated
    public Price(int price) {
        // Sets no station id, so such a price matches no station by id.
        this.fuelPriceE5 = price;
        this.fuelPriceE10 = price;
        this.fuelPriceDiesel = price;
    }

    public Price(int e5price, int e10price, int dieselPrice) {
        this.fuelPriceE5 = e5price;
        this.fuelPriceE10 = e10price;
        this.fuelPriceDiesel = dieselPrice;
    }

    public Price(String stationID, int e5price, int e10price, int dieselPrice) {
        this.petrolStationID = stationID;
        this.fuelPriceE5 = e5price;
        this.fuelPriceE10 = e10price;
        this.fuelPriceDiesel = dieselPrice;
    }

    /**
     * Fuel type E5 selects E5 and DIESEL selects diesel. Every other value, including unknown
     * ones, falls back to E10.
     */
    public int get(int fuelType) {
        int price;
        switch (fuelType) {
            case PetrolStation.E5:
                price = fuelPriceE5;
                break;
            case PetrolStation.DIESEL:
                price = fuelPriceDiesel;
                break;
            default:
                price = fuelPriceE10;
                break;
        }
        return price;
    }

    public String getStationId() {
        return petrolStationID;
    }

    public long getTimeStampMillis() {
        // TODO: Get timestamp millis
        return 0;
    }

    public boolean isValid(int fuelType) {
        int price = get(fuelType);
        // E.g. fuelPriceE5 = 0 gives isValid(E5) false, while 1459 gives true.
        return !(price == 0) && !(price == Integer.MAX_VALUE);
    }
}
