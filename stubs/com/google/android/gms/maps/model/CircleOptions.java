// Stand-in for Google Play Services' CircleOptions.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng center;
    double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    /** Nothing is drawn, so the colours are not kept. */
    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }
}
