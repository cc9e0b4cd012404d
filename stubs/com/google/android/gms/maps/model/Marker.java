// Stand-in for Google Play Services' Marker: a live marker on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

import android.graphics.Point;

import com.google.android.gms.maps.Projection;

import java.util.List;

public final class Marker {
    private final List<Marker> mMap;
    private final BitmapDescriptor mIcon;
    private final float mAnchorU, mAnchorV;
    private final String mTitle;
    private LatLng mPosition;
    private float mAlpha;

    public Marker(MarkerOptions o, List<Marker> map) {
        mMap = map;
        mIcon = o.icon;
        mAnchorU = o.anchorU;
        mAnchorV = o.anchorV;
        mTitle = o.title;
        mPosition = o.position;
        mAlpha = o.alpha;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }

    public void remove() {
        mMap.remove(this);
    }

    /** Stand-in helper for the map's tap test: whether the icon, placed by its anchor, covers (x, y). */
    public boolean isHit(Projection projection, int x, int y) {
        // A marker without an icon is never hit here, while Google Maps draws and hits a default
        // pin for it.
        if (mIcon == null || mIcon.bitmap == null) return false;
        Point p = projection.toScreenLocation(mPosition);
        float left = p.x - mAnchorU * mIcon.bitmap.getWidth();
        float top = p.y - mAnchorV * mIcon.bitmap.getHeight();
        return x >= left && x < left + mIcon.bitmap.getWidth() && y >= top && y < top + mIcon.bitmap.getHeight();
    }
}
