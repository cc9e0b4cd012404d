/*
 * Shows petrol stations on a Google map as price pins, along with the user's position, a search
 * circle and a spotlight overlay that dims everything outside one spot. createAndAddMarkers
 * rebuilds all pins from a station list and keeps mMarkerList and mMarkerMetaData in step, so
 * setPriceFilter and getStationForMarker can go from a marker to its station. Camera moves to a
 * location pass through adjustForOffset, so the target sits mCenterOffsetPx pixels above screen
 * centre. The spotlight is an inner View, added to the fragment's root view on first use and
 * driven by its own animators. The fragment posts itself as a sticky EventBus event in onStart and
 * withdraws it in onDestroyView.
 */
package de.quavanex.app.frontend.fragments;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import de.quavanex.app.R;
import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.frontend.graphics.FluidPricePin;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuavaNexMapFragment extends SupportMapFragment {

    private static final String TAG = "QuavaNexMapFragment";

    /**
     * Last station list handed to setMarkerList.
     */
    private List<PetrolStation> mStations;
    /**
     * Marker-to-station lookup, cleared and refilled together with mMarkerList so that both always
     * describe the same markers.
     */
    private HashMap<Marker, PetrolStation> mMarkerMetaData;
    /**
     * Markers in the order of the station list they were built from, so getMarker(i) belongs to
     * the i-th station; stays null until the first createAndAddMarkers call.
     */
    private ArrayList<Marker> mMarkerList;

    private Circle mSearchCircle;
    private Marker mUserLocation;
    private Marker mUserLongClickMarker;

    /**
     * Pixel shift applied to camera targets: a target is moved this many pixels down on screen
     * before centring, so the requested point appears that far above the screen centre.
     */
    private int mCenterOffsetPx;
    /**
     * Fuel type of the current pins; setPriceFilter reads station prices with it.
     */
    private int mCurrentFuelType;

    /**
     * Base drop time; dropMarker scales it by a random 0.5 to 1.5, giving 150 to 449 ms.
     */
    private static final int MARKER_DROP_DURATION = 300;
    /**
     * Longest start delay, reached by pins at the right screen edge (delay grows with the square
     * of the horizontal fraction).
     */
    private static final int MARKER_DROP_DELAY = 1000;

    /**
     * Both created on first spotlight call and reused afterwards.
     */
    private SpotlightView spotlightView;
    private Bitmap spotlightMask;

    public QuavaNexMapFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Sticky so subscribers that register later still receive this instance; removed in
        // onDestroyView so the view-less fragment is not delivered any more.
        EventBus.getDefault().postSticky(this);
    }

    @Override
    public void onDestroyView(){
        EventBus.getDefault().removeStickyEvent(this);
        super.onDestroyView();
    }

    /**
     * Builds the mask and view on first use; w and h only size the view when it is added, so later
     * calls keep the first size. The fade then runs from a full-screen, unclipped spotlight toward
     * (cx, cy).
     */
    public void enableSpotlight(int w, int h, int cx, int cy, int duration){
        if(spotlightMask == null)
            spotlightMask = convertToAlphaMask(BitmapFactory.decodeResource(getResources(),
                    R.drawable.spot_mask));
        if(spotlightView == null) {
            spotlightView = new SpotlightView(getActivity(), spotlightMask);
            ((ViewGroup)getView()).addView(spotlightView, w, h);
        }
        spotlightView.setFinalCenter(cx, cy);
        // Unclipped: the whole height the view was added with.
        spotlightView.setFinalClipHeight(spotlightView.getLayoutParams().height);
        spotlightView.setVisibility(View.VISIBLE);
        spotlightView.fadeIn(duration);

        Utils.v("Spotlight", "Spotlight enabled, " +
                "w "+w+", " +
                "h "+h+", " +
                "cx "+cx+", " +
                "cy "+cy
        );
    }

    /**
     * Sets the fade to a given fraction directly instead of running the animator, so the caller
     * steps the animation itself; at fraction 1 the view is clipped to clipHeight, at 0 it covers
     * its full height.
     */
    public void animateSpotlightFraction(int w, int h, int cx, int cy, int clipHeight,
                                         float fraction){
        if(spotlightMask == null)
            spotlightMask = convertToAlphaMask(BitmapFactory.decodeResource(getResources(),
                    R.drawable.spot_mask));
        if(spotlightView == null) {
            spotlightView = new SpotlightView(getActivity(), spotlightMask);
            ((ViewGroup)getView()).addView(spotlightView, w, h);
            spotlightView.setVisibility(View.VISIBLE);
        }
        spotlightView.setFinalCenter(cx, cy);
        spotlightView.setFinalClipHeight(clipHeight);
        spotlightView.setFadeFraction(fraction);
    }

    /**
     * Reverses the fade animator, running the fraction back toward 0 where the paint alpha is 0;
     * the view stays attached. Nothing happens before the spotlight exists.
     */
    public void disableSpotlight(){
        if(spotlightView != null)
            spotlightView.fadeOut();
    }

    /**
     * ALPHA_8 keeps only the alpha channel; when such a bitmap is drawn with a Paint, the paint's
     * colour fills it, so the black shade takes the mask's shape.
     */
    public Bitmap convertToAlphaMask(Bitmap source) {
        Bitmap alphaMask = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ALPHA_8);
        Canvas c = new Canvas(alphaMask);
        c.drawBitmap(source, 0.0f, 0.0f, null);
        return alphaMask;
    }

    /**
     * Ignored until the spotlight exists; a zero x or y keeps the final centre on that axis.
     */
    public void spotlightCenterCoordinateAnimated(int x, int y, int duration){
        if(spotlightView != null)
            spotlightView.centerCoordinate(x, y, duration);
    }

    /**
     * Uses the current projection, so the result changes whenever the camera moves.
     */
    public Point getScreenCoordinates(LatLng coordinates){
        return getMap().getProjection().toScreenLocation(coordinates);
    }

    /**
     * Stores the list and rebuilds every pin; center and radius only reach the log in
     * createAndAddMarkers.
     */
    public void setMarkerList(LatLng center,
                              int radius,
                              List<PetrolStation> stations,
                              int type,
                              boolean animateEntrance){
        Utils.v(TAG, "Setting marker list, size "+stations.size());

        mStations = stations;
        createAndAddMarkers(stations, type, center, radius, animateEntrance);
    }

    /**
     * Pins priced above maxPrice drop to alpha 0.15 and all others go to 1, which also replaces
     * the 0.5 set at creation for closed or priceless stations. Example: maxPrice 1499 dims a
     * station at 1519 and keeps one at 1499 opaque.
     */
    public void setPriceFilter(int maxPrice){
        if(mMarkerList != null && mMarkerList.size() > 0){
            for(int i = 0; i < mMarkerList.size(); i++){
                Marker m = mMarkerList.get(i);
                PetrolStation s = mMarkerMetaData.get(m);

                if(s != null) {
                    int price = s.getMostRecentPrice().get(mCurrentFuelType);

                    if (price > maxPrice)
                        m.setAlpha(0.15f);
                    else
                        m.setAlpha(1f);
                }
            }
        }
    }

    /**
     * Removes the previous pins, draws one price pin per station and adds it either at its
     * position or dropping in from the top edge.
     */
    public void createAndAddMarkers(List<PetrolStation> stations,
                                    int type,
                                    LatLng center,
                                    int searchRadius,
                                    boolean animateEntrance){
        Utils.v(TAG,
                "createAndAddMarkers " +
                stations.size()+", " +
                "type "+type+", "+
                "radius "+searchRadius+", "+
                "center "+center
        );

        if(mMarkerList == null) {
            mMarkerList = new ArrayList<>();
            mMarkerMetaData = new HashMap<>();

            // if this is our first time adding a marker make sure to animateEntrance anyway
            animateEntrance = true;
        }

        // remove any previous markers to prevent misalignment with our mMarkerMetaData
        else{
            for(int i=0;i<mMarkerList.size();i++)
                mMarkerList.get(i).remove();

            mMarkerList.clear();
            mMarkerMetaData.clear();
        }

        // Set before the loop so prices on the pins and a later setPriceFilter use the same type.
        mCurrentFuelType = type;

        // 30×75 dp matches the pin drawables; the bottom-centre anchor puts the pin tip on the
        // station.
        int width = Utils.dpToPx(getActivity(), 30f);
        int height = Utils.dpToPx(getActivity(), 75f);

        // implementation of a marker-drop-from-top animation
        double topOfScreenLatitude = getMap().getProjection().getVisibleRegion()
                .latLngBounds.northeast.latitude;

        // Visible bounds are read once before the loop, so every pin shares the same top row and
        // edges.
        double leftSideOfScreenLongitude = getMap().getProjection().getVisibleRegion()
                .latLngBounds.southwest.longitude;

        double rightSideOfScreenLongitude = getMap().getProjection().getVisibleRegion()
                .latLngBounds.northeast.longitude;

        LatLng bottomLeftCorner = getMap().getProjection().getVisibleRegion()
                .latLngBounds.southwest;
        // Both points lie on the bottom latitude, so distances between them measure horizontal
        // position only.
        LatLng bottomLeft = new LatLng(bottomLeftCorner.latitude, leftSideOfScreenLongitude);
        LatLng bottomRight = new LatLng(bottomLeftCorner.latitude, rightSideOfScreenLongitude);

        for(int i=0;i<stations.size();i++){
            PetrolStation currentStation = stations.get(i);
            int source = R.drawable.marker_pin_blank_30x75;

            // The first matching substring of the lower-cased name wins, in the order below; a
            // name containing both "star" and "oil" gets the star pin, and no match keeps the
            // blank pin.
            if(currentStation.getFormattedName().toLowerCase().contains("shell"))
                source = R.drawable.marker_pin_shell_30x75;
            else if(currentStation.getFormattedName().toLowerCase().contains("aral"))
                source = R.drawable.marker_pin_aral_30x75;
            else if(currentStation.getFormattedName().toLowerCase().contains("jet"))
                source = R.drawable.marker_pin_jet_30x75;
            else if(currentStation.getFormattedName().toLowerCase().contains("star"))
                source = R.drawable.marker_pin_star_30x75;
            else if(currentStation.getFormattedName().toLowerCase().contains("total"))
                source = R.drawable.marker_pin_total_30x75;
            else if(currentStation.getFormattedName().toLowerCase().contains("esso"))
                source = R.drawable.marker_pin_esso_30x75;
            else if(currentStation.getFormattedName().toLowerCase().contains("avia"))
                source = R.drawable.marker_pin_avia_30x75;
            else if(currentStation.getFormattedName().toLowerCase().contains("oil"))
                source = R.drawable.marker_pin_oil_30x75;

            LatLng coordinates = new LatLng(currentStation.latitude, currentStation.longitude);
            // Opening state is taken at build time and not refreshed while the pins stay.
            boolean isOpen = currentStation.isOpenAt(System.currentTimeMillis());
            boolean hasPrice = currentStation.hasPrice(mCurrentFuelType);
            // Stays 0 when there is no price; hasPrice tells the pin so 0 is not shown as a price.
            int price = 0;

            if(hasPrice)
                price = currentStation.getMostRecentPrice().get(mCurrentFuelType);

            FluidPricePin icon = new FluidPricePin(getActivity(),
                            source,
                            price,
                            width,
                            height,
                            isOpen,
                            hasPrice);

            Bitmap bm = Utils.drawableToBitmap(icon, width, height);
            BitmapDescriptor bmDesc = BitmapDescriptorFactory.fromBitmap(bm);
            // Closed or priceless stations are drawn half transparent.
            float alpha = isOpen && hasPrice ? 1f : 0.5f;
            MarkerOptions mo = new MarkerOptions()
                    .alpha(alpha)
                    .icon(bmDesc)
                    .anchor(0.5f, 1.0f)
                    .title(currentStation.petrolStationID); // very useful for later reference to the actual marker

            Marker m;

            // Only pins inside the visible bounds are animated, others are placed at once.
            // currentFraction runs from 0 at the left edge to 1 at the right: a station 25% across
            // gets a 62 ms delay (1000 × 0.25²), one at the right edge 1000 ms, so pins fall in a
            // sweep from left to right.
            if(isOnScreen(coordinates) && animateEntrance){
                LatLng currentPosition = new LatLng(bottomLeftCorner.latitude, coordinates.longitude);
                double distanceFromLeftEdge = SphericalUtil.computeDistanceBetween(bottomLeft, currentPosition);

                double bottomEdgeLength = SphericalUtil.computeDistanceBetween(bottomLeft, bottomRight);

                float currentFraction = (float) (distanceFromLeftEdge / bottomEdgeLength);

                // Starts at the top-edge latitude with the station's own longitude, so the pin
                // falls straight down.
                LatLng topPosition = new LatLng(topOfScreenLatitude, currentStation.longitude);
                m = getMap().addMarker(mo.position(topPosition));
                dropMarker(m, coordinates, currentFraction);
            }else{
                m = getMap().addMarker(mo.position(coordinates));
            }

            // Added to both collections in the same iteration, keeping index order and lookup
            // aligned.
            mMarkerList.add(m);
            mMarkerMetaData.put(m, currentStation);
        }

    }

    /**
     * Strict comparisons, so a point exactly on an edge counts as off screen.
     */
    public boolean isOnScreen(LatLng coordinate){
        LatLngBounds bounds = getMap().getProjection().getVisibleRegion().latLngBounds;
        return coordinate.latitude < bounds.northeast.latitude
                && coordinate.latitude > bounds.southwest.latitude
                && coordinate.longitude < bounds.northeast.longitude
                && coordinate.longitude > bounds.southwest.longitude;
    }

    private void dropMarker(Marker mk, LatLng finalPosition, float fraction){
        dropMarker(mk, finalPosition, fraction, new AccelerateInterpolator());
    }

    /**
     * Animates the marker's position from where it is now to finalPosition; ofObject with a single
     * value takes the start from the marker's current getter.
     */
    private void dropMarker(final Marker mk,
                            final LatLng finalPosition,
                            final float fraction,
                            final Interpolator interpolator){
        // Plain linear interpolation of latitude and longitude; for a drop only the latitude
        // changes, since start and end share the longitude.
        TypeEvaluator<LatLng> evaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                double lat = (endValue.latitude - startValue.latitude) * fraction
                        + startValue.latitude;
                double lng = (endValue.longitude - startValue.longitude) * fraction
                        + startValue.longitude;
                return new LatLng(lat, lng);
            }
        };

        // Resolves getPosition/setPosition on Marker by the name "position", which the animator
        // calls on each frame.
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator animator = ObjectAnimator.ofObject(mk, property, evaluator, finalPosition);
        // Math.random() lies in [0, 1), so the factor is 0.5 to 1.5 and pins land at slightly
        // different speeds.
        animator.setDuration((int) (MARKER_DROP_DURATION*(Math.random()+0.5)));
        // Example: fraction 0.5 gives 1000 × 0.25 = 250 ms.
        animator.setStartDelay((int) (MARKER_DROP_DELAY * fraction*fraction));
        animator.setInterpolator(interpolator);
        animator.start();
    }

    /**
     * Fits the square around the search circle; no centre offset is applied here.
     */
    public void centerOnRadiusAnimated(LatLng center,
                                       int radius,
                                       int padding,
                                       int durationMS,
                                       GoogleMap.CancelableCallback callback){
        LatLngBounds bounds = getLatLngBounds(center, radius); //Rectangle
        try {
            // newLatLngBounds without a size throws IllegalStateException when the map has not
            // been laid out yet; the fallback passes the screen size instead.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            getMap().animateCamera(cu, durationMS, callback);
        }catch (IllegalStateException e){
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,
                    getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels,
                    padding);
            getMap().animateCamera(cu, durationMS, callback);
        }
    }

    /**
     * A negative zoomLevel keeps the current zoom and only moves the target.
     */
    public void centerOnLocation(LatLng center, float zoomLevel){
        CameraUpdate cu;

        if(zoomLevel < 0)
            cu = CameraUpdateFactory.newLatLng(adjustForOffset(center, mCenterOffsetPx));
        else
            cu = CameraUpdateFactory.newLatLngZoom(adjustForOffset(center, mCenterOffsetPx),
                    zoomLevel);
        getMap().moveCamera(cu);
    }

    /**
     * Same target and zoom rules as centerOnLocation, but animated and reporting to callback.
     */
    public void centerOnLocationAnimated(LatLng center,
                                         float zoomLevel,
                                         int durationMS,
                                         GoogleMap.CancelableCallback callback) {
        CameraUpdate cu;

        if(zoomLevel < 0)
            cu = CameraUpdateFactory.newLatLng(adjustForOffset(center, mCenterOffsetPx));
        else
            cu = CameraUpdateFactory.newLatLngZoom(adjustForOffset(center, mCenterOffsetPx),
                    zoomLevel);
        getMap().animateCamera(cu,durationMS,callback);
    }

    /**
     * Returns true when the circle is created or its radius grows; e.g. 5000 to 10000 gives true,
     * 10000 to 10000 or to 5000 gives false.
     */
    public boolean setSearchCircleProperties(LatLng lastLatLng, int radius){
        boolean increasedSearchRadius = false;

        if(mSearchCircle == null){
            CircleOptions circleOptions = new CircleOptions();
            // The eight-digit form is read by parseColor as alpha followed by RGB; the stroke is
            // transparent so only the fill shows.
            circleOptions.fillColor(Color.parseColor("#447755ff"));
            circleOptions.strokeColor(Color.TRANSPARENT);
            circleOptions.center(lastLatLng);
            circleOptions.radius(radius);
            mSearchCircle = getMap().addCircle(circleOptions);
            increasedSearchRadius = true;
        }else{
            double oldRadius = mSearchCircle.getRadius();
            mSearchCircle.setCenter(lastLatLng);
            mSearchCircle.setRadius(radius);
            if(oldRadius < radius)
                increasedSearchRadius = true;
        }
        return increasedSearchRadius;
    }

    /**
     * Replaces any earlier location marker; fromUser picks the manual icon. The 12 dp icon is
     * centred on the point.
     */
    public void setUserLocation(LatLng latLng, boolean fromUser){
        if(mUserLocation != null){
            mUserLocation.remove();
        }

        int locationSize = Utils.dpToPx(getActivity(), 12f);
        Bitmap iconBitmap;

        if(fromUser)
            iconBitmap = Utils.drawableToBitmap(getResources().
                    getDrawable(R.drawable.user_location_manual), locationSize, locationSize);
        else
            iconBitmap = Utils.drawableToBitmap(getResources().
                    getDrawable(R.drawable.user_location), locationSize, locationSize);

        MarkerOptions userLocationOptions = new MarkerOptions()
                .position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(iconBitmap))
                .anchor(0.5f, 0.5f);
        mUserLocation = getMap().addMarker(userLocationOptions);
    }

    /**
     * Builds the square that encloses the circle: north then west gives the north-west corner,
     * south then east the south-east one. computeOffset takes headings in degrees clockwise from
     * north, so -90 is west. A 1000 m radius gives a square about 2 km wide.
     */
    public LatLngBounds getLatLngBounds(LatLng center, int radius){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        LatLng circleRectBoundNorthWest = SphericalUtil.computeOffset(center, radius, 0);
        circleRectBoundNorthWest = SphericalUtil.computeOffset(circleRectBoundNorthWest, radius, -90);

        LatLng circleRectBoundSouthEast = SphericalUtil.computeOffset(center, radius, 180);
        circleRectBoundSouthEast =
                SphericalUtil.computeOffset(circleRectBoundSouthEast, radius, 90);

        builder.include(circleRectBoundNorthWest);
        builder.include(circleRectBoundSouthEast);

        return builder.build();
    }

    /**
     * Returns null before any markers exist or when i is past the end.
     */
    public Marker getMarker(int i){
        if(mMarkerList != null && mMarkerList.size() > i)
            return mMarkerList.get(i);
        else
            return null;
    }

    public boolean hasOffset(){
        return mCenterOffsetPx != 0;
    }

    /**
     * Only the change in offset is applied to the current camera target, so an offset already in
     * effect is not shifted twice; e.g. old 100 and new 250 moves the target 150 px down over 350
     * ms. The new offset is stored whether or not the camera moves.
     */
    public void setCenterOffset(int offset,
                                boolean adjustImmediately,
                                float zoomLevel,
                                GoogleMap.CancelableCallback callback){
        boolean adjust = (adjustImmediately && offset != mCenterOffsetPx);
        Utils.v("Offset",
                "Set offset to " + offset
                        +", old: "+mCenterOffsetPx
                        +", adjust: "+adjust
                        +", adjustVal " + (offset - mCenterOffsetPx)
        );
        if(adjust){
            LatLng newTarget = adjustForOffset(
                    getMap().getCameraPosition().target,
                    offset - mCenterOffsetPx);

            CameraUpdate cu;
            if(zoomLevel < 0)
                cu = CameraUpdateFactory.newLatLng(newTarget);
            else
                cu = CameraUpdateFactory.newLatLngZoom(newTarget, zoomLevel);

            getMap().animateCamera(cu, 350, callback);
        }
        mCenterOffsetPx = offset;
    }

    /**
     * Works in screen pixels through the current projection, so the shift is measured at the
     * camera's present zoom.
     */
    private LatLng adjustForOffset(LatLng target, int offsetDistance){
        Projection proj = getMap().getProjection();
        Point centerPixel = proj.toScreenLocation(target);
        centerPixel.y += offsetDistance;
        Utils.v("Offset",
                "OldTarget " + target
                + ", NewTarget " + getMap().getProjection().fromScreenLocation(centerPixel)
        );
        return getMap().getProjection().fromScreenLocation(centerPixel);
    }

    /**
     * Passing null only removes the existing long-click marker.
     */
    public void setUserLongClickPositionMarker(LatLng pos){
        if(mUserLongClickMarker != null)
            mUserLongClickMarker.remove();

        if(pos != null){
            int markerSizePx = Utils.dpToPx(getActivity(), 32f);
            Bitmap marker = Utils.drawableToBitmap(
                    getResources().getDrawable(R.drawable.user_location),
                    markerSizePx,
                    markerSizePx
            );

            MarkerOptions longClickMarkerOptions = new MarkerOptions()
                    .position(pos)
                    .icon(BitmapDescriptorFactory.fromBitmap(marker))
                    .anchor(0.5f, 0.5f);
            mUserLongClickMarker = getMap().addMarker(longClickMarkerOptions);
        }
    }

    /**
     * Returns null for markers this fragment did not build, such as the user location marker.
     */
    public PetrolStation getStationForMarker(Marker m){
        return mMarkerMetaData.get(m);
    }

    public int getMarkerCount(){
        // -1 tells "never built" apart from an empty list, which gives 0.
        return mMarkerList == null ? -1 : mMarkerList.size();
    }

    /**
     * Full-size overlay that shades the map in translucent black, leaving a spot shaped by the
     * mask. The final* fields are targets set from outside; the current centre, scale and clip are
     * what onDraw uses and are set by the animators.
     */
    public class SpotlightView extends View {
        private final Paint paint;
        private final Bitmap mask;
        private final ValueAnimator animator;
        private int clipHeight;
        private int clipHeightFinal;
        private int spotlightCenterFinalX;
        private int spotlightCenterFinalY;
        private int spotlightCenterX;
        private int spotlightCenterY;
        private float spotlightScaleX;
        private float spotlightScaleY;
        private Matrix spotlightMatrix = new Matrix();

        public SpotlightView(Context context, Bitmap mask) {
            super(context);
            this.mask = mask;
            paint = new Paint();
            paint.setColor(Color.BLACK);
            // The update listener reads the animated fraction, not this 1-to-0 value, so the
            // forward run moves the fraction from 0 to 1 and reverse() moves it back.
            animator = ValueAnimator.ofFloat(1.0f, 0.0f);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = animation.getAnimatedFraction();
                    setFadeFraction(fraction);
                }
            });
            animator.setDuration(400);
        }

        /**
         * Fraction 0 is the start state: spotlight at view centre, scale 3, alpha 0, clip at full
         * height. Fraction 1 is the final state: final centre, scale 1, alpha 172, clip at
         * clipHeightFinal. At 0.5 the scale is 2, alpha 86 and the centre is halfway.
         */
        private void setFadeFraction(float fraction) {
            float value = 1f - fraction;
            float scale = 1f + (2f * value);
            int cx = getWidth() / 2;
            int cy = getHeight() / 2;
            setPaintAlpha(fraction);
            setClipHeight((int) ((getHeight() - clipHeightFinal) * (1.0f - fraction) + clipHeightFinal));
            setCurrentCenter(
                    (int) (cx - (cx - spotlightCenterFinalX) * fraction),
                    (int) (cy - (cy - spotlightCenterFinalY) * fraction)
            );
            setSpotlightScale(scale, scale);
            invalidate();
        }

        public void fadeIn(int duration) {
            animator.setDuration(duration);
            animator.start();
        }

        public void fadeOut() {
            animator.reverse();
        }

        /**
         * A zero coordinate keeps the final centre on that axis. The spot swings out to (x, y) and
         * comes back to the final centre, which is never changed.
         */
        public void centerCoordinate(int x, int y, int duration){
            if(x == 0)
                x = spotlightCenterFinalX;
            if(y == 0)
                y = spotlightCenterFinalY;

            final int adjustedX = x;
            final int adjustedY = y;

            ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(duration);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = animation.getAnimatedFraction();
                    // 4 × (0.25 − (v − 0.5)²) equals 4v(1 − v): 0 at start and end, 1 at midpoint;
                    // v = 0.25 gives 0.75.
                    float xValue = 4 * (-((value - .5f) * (value - .5f)) + .25f);

                    int fx = (int) (spotlightCenterFinalX
                            + (adjustedX - spotlightCenterFinalX) * xValue);
                    int fy = (int) (spotlightCenterFinalY
                            + (adjustedY - spotlightCenterFinalY) * xValue);
                    setCurrentCenter(fx, fy);
                    invalidate();
                }
            });
            anim.start();
        }

        private void setPaintAlpha(float value) {
            // 172 of 255, about two-thirds opacity at full fade.
            paint.setAlpha((int) (172f * value));
        }

        /**
         * Clips first, then draws the scaled mask around the current centre and fills the four
         * rectangles around it with the same paint, so the area outside the mask's box is shaded
         * evenly.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            final float spotlightLeft = spotlightCenterX - mask.getWidth() * spotlightScaleX * 0.5f;
            final float spotlightTop = spotlightCenterY - mask.getHeight() * spotlightScaleY * 0.5f;
            final float spotlightRight = spotlightLeft + mask.getWidth() * spotlightScaleX;
            final float spotlightBottom = spotlightTop + mask.getHeight() * spotlightScaleY;

            // Limits every following draw; below clipHeight nothing is shaded.
            canvas.clipRect(0, 0, canvas.getWidth(), clipHeight);

            // Draw the mask
            spotlightMatrix.reset();
            // With preTranslate then preScale, the scale acts first on bitmap coordinates, so the
            // mask is scaled from its own top-left and then placed at left/top.
            spotlightMatrix.preTranslate(spotlightLeft, spotlightTop);
            spotlightMatrix.preScale(spotlightScaleX, spotlightScaleY);
            canvas.drawBitmap(mask, spotlightMatrix, paint);

            // Surrounding shade
            canvas.drawRect(0, 0, canvas.getWidth(), spotlightTop, paint); // top
            canvas.drawRect(0, spotlightTop, spotlightLeft, spotlightBottom, paint); // left
            canvas.drawRect(spotlightRight, spotlightTop, canvas.getWidth(), spotlightBottom, paint); // right
            canvas.drawRect(0, spotlightBottom, canvas.getWidth(), canvas.getHeight(), paint); // bottom
        }

        /**
         * Target clip height read by setFadeFraction at fraction 1.
         */
        public void setFinalClipHeight(int clipHeight){
            clipHeightFinal = clipHeight;
        }

        /**
         * Current clip height read by onDraw.
         */
        public void setClipHeight(int clipHeight){
            this.clipHeight = clipHeight;
        }

        /**
         * Target centre used by setFadeFraction and as the rest point in centerCoordinate.
         */
        public void setFinalCenter(int spotlightCenterX, int spotlightCenterY) {
            this.spotlightCenterFinalX = spotlightCenterX;
            this.spotlightCenterFinalY = spotlightCenterY;
        }
        
        /**
         * Centre drawn by onDraw.
         */
        public void setCurrentCenter(int spotlightCenterX, int spotlightCenterY) {
            this.spotlightCenterX = spotlightCenterX;
            this.spotlightCenterY = spotlightCenterY;
        }

        /**
         * Multiplies the mask's size in onDraw; 1 is its natural size.
         */
        public void setSpotlightScale(float spotlightScaleX, float spotlightScaleY) {
            this.spotlightScaleX = spotlightScaleX;
            this.spotlightScaleY = spotlightScaleY;
        }
    }
}
