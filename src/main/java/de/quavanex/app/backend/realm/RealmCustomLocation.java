package de.quavanex.app.backend.realm;

import io.realm.RealmObject;

/**
 * A custom search location stored in Realm. Managed instances are RealmCustomLocationRealmProxy
 * objects whose accessors read and write the table row instead of these fields.
 */
public class RealmCustomLocation extends RealmObject {

    private long timeStamp;
    private String addressString;
    private double latitude;
    private double longitude;
    private boolean active;

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getAddressString() {
        return addressString;
    }

    public void setAddressString(String addressString) {
        this.addressString = addressString;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
