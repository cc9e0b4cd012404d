// Stand-in for Google Play Services' LatLngBounds.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {
        private double mSouth = Double.POSITIVE_INFINITY, mNorth = Double.NEGATIVE_INFINITY;
        private double mWest = Double.POSITIVE_INFINITY, mEast = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng p) {
            mSouth = Math.min(mSouth, p.latitude);
            mNorth = Math.max(mNorth, p.latitude);
            // Plain min/max here, while Google Maps extends the bounds across the antimeridian
            // when that span is narrower.
            mWest = Math.min(mWest, p.longitude);
            mEast = Math.max(mEast, p.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (mSouth > mNorth) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
