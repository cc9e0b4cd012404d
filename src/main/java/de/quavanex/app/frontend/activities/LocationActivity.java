package de.quavanex.app.frontend.activities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;

import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.LocationEvent;
import de.greenrobot.event.EventBus;

/**
 * Registers the activity on the EventBus while it is visible and posts every device position as a
 * sticky LocationEvent while it is resumed.
 */
public class LocationActivity extends ActionBarActivity {

    private static final String TAG = "QuavaNex.LocationActivity";
    private static final int REQUEST_LOCATION_PERMISSION = 1;
    private static final long MIN_UPDATE_TIME = 5000;
    private static final float MIN_UPDATE_DISTANCE = 10f;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LocationManager locationManager;
    private final LocationListener locationListener = new FixListener();
    /**
     * The permission is asked once per activity, so a refusal does not bring the dialog back on
     * every resume.
     */
    private boolean permissionRequested;

    @Override
    protected void onStart() {
        // Registered before the fragments start, so the map fragment posting itself during
        // super.onStart() and the first search request reach the activity.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onStart();
    }

    /**
     * Fragments register in their onResume, which runs inside super.onPostResume(). Posting the
     * fixes after it lets the map fragment receive itself first and then the location.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }

    /**
     * Asks for the permission when it is missing (runtime permissions only exist from SDK 23;
     * before that checkSelfPermission reports it granted). Otherwise it requests updates from the
     * GPS and network providers and posts the newest last known fix right away.
     */
    private void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionRequested) {
                permissionRequested = true;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            }
            return;
        }

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location lastKnown = null;
        for (String provider : PROVIDERS) {
            if (!locationManager.getAllProviders().contains(provider)) continue;

            locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, MIN_UPDATE_DISTANCE, locationListener);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (lastKnown == null || location.getTime() > lastKnown.getTime())) {
                lastKnown = location;
            }
        }

        if (lastKnown != null) {
            postLocation(lastKnown);
        }
    }

    private void postLocation(Location location) {
        Utils.d(TAG, "New position from " + location.getProvider() + ": " + location.getLatitude() + ", " + location.getLongitude());
        EventBus.getDefault().postSticky(LocationEvent.make(location));
    }

    private class FixListener implements LocationListener {
        @Override public void onLocationChanged(Location location) { postLocation(location); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
        @Override public void onProviderEnabled(String provider) {}
        @Override public void onProviderDisabled(String provider) {}
    }
}
