// Stand-in for Google Play Services' Projection: Web-Mercator (256 * 2^zoom px world) around the camera target.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {
    private final double mCx, mCy, mScale;
    private final int mWidth, mHeight;

    /**
     * The camera's bearing and tilt are not taken, so points map as on a north-up, flat view,
     * while the real Projection follows a rotated or tilted camera.
     */
    Projection(LatLng target, float zoom, int width, int height) {
        mCx = worldX(target.longitude);
        mCy = worldY(target.latitude);
        mScale = 256 * Math.pow(2, zoom);
        mWidth = width;
        mHeight = height;
    }

    static double worldX(double lng) {
        return (lng + 180) / 360;
    }

    static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((worldX(location.longitude) - mCx) * mScale + mWidth / 2.0),
                (int) Math.round((worldY(location.latitude) - mCy) * mScale + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(mCy + (point.y - mHeight / 2.0) / mScale),
                longitude(mCx + (point.x - mWidth / 2.0) / mScale));
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, mHeight)),
                fromScreenLocation(new Point(mWidth, 0))));
    }
}
