// Stand-in for Google Play Services' Circle: a live circle on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng mCenter;
    private double mRadius;

    public Circle(CircleOptions o) {
        mCenter = o.center;
        mRadius = o.radius;
    }

    public LatLng getCenter() {
        return mCenter;
    }

    public void setCenter(LatLng center) {
        mCenter = center;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }
}
