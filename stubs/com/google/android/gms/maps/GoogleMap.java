// Stand-in for Google Play Services' GoogleMap: keeps markers, circles and the camera; draws nothing.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface CancelableCallback { void onFinish(); void onCancel(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng latLng); }

    private final View mView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2f;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapLongClickListener mLongClickListener;

    GoogleMap(View view) {
        mView = view;
        final GestureDetector detector = new GestureDetector(view.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Projection p = getProjection();
                // The marker drawn last is on top, so it is hit first.
                for (int i = mMarkers.size() - 1; i >= 0; i--) {
                    Marker m = mMarkers.get(i);
                    if (m.isHit(p, (int) e.getX(), (int) e.getY())) {
                        // The listener's result is ignored and the map itself never moves the
                        // camera or opens an info window here, while Google Maps does both when
                        // the listener returns false or none is set.
                        if (mMarkerClickListener != null) mMarkerClickListener.onMarkerClick(m);
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mLongClickListener != null)
                    mLongClickListener.onMapLongClick(getProjection()
                            .fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
            }
        });
        view.setOnTouchListener((v, e) -> detector.onTouchEvent(e));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, mMarkers);
        mMarkers.add(m);
        return m;
    }

    public Circle addCircle(CircleOptions options) {
        Circle c = new Circle(options);
        mCircles.add(c);
        return c;
    }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target;
        float zoom = Float.isNaN(update.zoom) ? mZoom : update.zoom;
        if (update.bounds != null) {
            int w = update.width > 0 ? update.width : mView.getWidth();
            int h = update.height > 0 ? update.height : mView.getHeight();
            if (w == 0 || h == 0)
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            double west = Projection.worldX(update.bounds.southwest.longitude);
            double east = Projection.worldX(update.bounds.northeast.longitude);
            if (east < west) east += 1;
            double north = Projection.worldY(update.bounds.northeast.latitude);
            double south = Projection.worldY(update.bounds.southwest.latitude);
            double fitW = Math.max(1, w - 2 * update.padding) / (256 * Math.max(east - west, 1e-12));
            double fitH = Math.max(1, h - 2 * update.padding) / (256 * Math.max(south - north, 1e-12));
            zoom = (float) (Math.log(Math.min(fitW, fitH)) / Math.log(2));
            target = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
        }
        mTarget = target;
        // Zoom is always held to 2 to 21 here, while Google Maps takes its limits from the map
        // type and the place shown.
        mZoom = Math.max(2f, Math.min(21f, zoom));
    }

    /** Applies the update at once; the callback's onFinish follows on the main thread. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(callback::onFinish);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(mTarget, mZoom);
    }

    public Projection getProjection() {
        return new Projection(mTarget, mZoom, mView.getWidth(), mView.getHeight());
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mLongClickListener = listener;
    }
}
