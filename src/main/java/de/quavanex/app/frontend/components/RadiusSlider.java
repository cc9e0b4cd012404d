/*
 * A floating button that the user drags to pick a map search radius. Dragging stretches and
 * rotates a line from the button toward the finger, maps the drag length onto the meter range
 * rounded down to hundreds, and draws a circle of that radius around the current location. On
 * release, a changed radius sends a search request through the map fragment, while a quick second
 * tap centers the map on the radius instead. setRadius updates the button label, the circle and
 * lastRadius, which getRadius reads back. maxUIDistance is only set after the parent's first
 * layout pass, so drag mapping depends on that pass having run.
 */
package de.quavanex.app.frontend.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.devspark.robototextview.widget.RobotoTextView;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import de.quavanex.app.R;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.frontend.fragments.UIMapFragmentSingular;
import de.quavanex.app.frontend.graphics.FluidStretchDrawable;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class RadiusSlider extends FluidFAB {

    private final UIMapFragmentSingular mFragment;
    private final int mSize;
    private final FrameLayout mParent;
    private int mMinRadius;
    private int mMaxRadius;
    private final int mDefaultRadius;
    private LinearLayout FAB;
    /**
     * Last radius in meters applied by setRadius; zero means none yet, so getRadius falls back to
     * mDefaultRadius.
     */
    private int lastRadius;
    private View gumLine;
    private final int mShadowOffset;
    private RobotoTextView radiusText;
    private FrameLayout mSearchRadiusCircle;
    private FrameLayout mSearchRadiusArrow;
    private RobotoTextView mSearchRadiusTxt;
    /**
     * Circle widths in pixels: below the minimum the distance text is hidden, and at or above the
     * cutoff it gets a label prefix.
     */
    private int mSearchRadiusTextMinimumSize;
    private int mSearchRadiusTextCutoffSize;
    private int minUIDistance;
    /**
     * Longest drag length in pixels, set once after layout to the parent width minus three side
     * margins; zero until then.
     */
    private int maxUIDistance;

    /**
     * Create this slider and place it in the frame.
     *
     * @param c                 a context
     * @param f                 the map fragment the slider controls
     * @param minRadius         min radius in meters
     * @param maxRadius         max radius in meters
     * @param defaultRadius     default initial radius
     * @param parent            the frame layout to insert it into
     * @param pixelSize         the fab size
     * @param pixelMargins      the bottom margin in pixels
     * @param pixelMarginsRight the side margin in pixels
     */
    public RadiusSlider(Context c, UIMapFragmentSingular f, int minRadius, int maxRadius, int defaultRadius,
                        FrameLayout parent, int pixelSize, int pixelMargins, int pixelMarginsRight) {

        mFragment = f;
        mParent = parent;
        mSize = pixelSize;
        mMinRadius = minRadius;
        mMaxRadius = maxRadius;

        mDefaultRadius = defaultRadius;

        // The button's height is extended by this offset, and the line's bottom margin is raised
        // by the same amount.
        mShadowOffset = (int) mFragment.getResources().getDimension(R.dimen.fab_shadow_offset);
        minUIDistance = Utils.dpToPx(c, 56.0F);

        // set radius slide up distance to match maximum window size
        ViewTreeObserver treeObserver = parent.getViewTreeObserver();
        final int parentMargin = pixelMarginsRight;
        // The listener removes itself after its first call, so the width is measured once; e.g. a
        // parent 1080 px wide with 48 px margins gives 1080 − 144 = 936.
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                maxUIDistance = parent.getWidth() - ((3 * parentMargin));
                parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The circle is added before the line and button so the frame draws it beneath them, and
        // setMargins must follow setupFAB because it reads both views' layout params.
        setupRadiusCircle(c, parent, pixelSize);
        setupFAB(c, parent, pixelSize);
        setMargins(pixelMargins, pixelMarginsRight);
    }

    private void setupFAB(Context c, FrameLayout root, int sizePixels) {

        // set up more views
        gumLine = new View(c);
        // Added before the button so it draws underneath; it starts as a square of the button's
        // size and is hidden behind it at rest.
        gumLine.setBackground(new FluidStretchDrawable(Color.BLACK));
        gumLine.setAlpha(0.67058825f);
        root.addView(gumLine, sizePixels, sizePixels);
        ((FrameLayout.LayoutParams) gumLine.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.END;

        FAB = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.fab_radius, root, false);
        FAB.setFocusableInTouchMode(true);
        FAB.setBackground(null);
        root.addView(FAB, sizePixels, sizePixels + mShadowOffset);
        ((FrameLayout.LayoutParams) FAB.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.END;

        radiusText = (RobotoTextView) FAB.findViewById(R.id.fr_text);
        radiusText.setTextColor(Color.WHITE);

        this.FAB.setOnTouchListener(new RadiusSliderTouchListener());
    }

    private void setupRadiusCircle(Context c, FrameLayout root, int sizePixels) {

        // Thresholds compared against the circle's measured width in setInterfaceSearchCircleText.
        mSearchRadiusTextMinimumSize = Utils.dpToPx(c, 112.0F);
        mSearchRadiusTextCutoffSize = Utils.dpToPx(c, 224.0F);

        mSearchRadiusCircle = (FrameLayout) LayoutInflater.from(c).inflate(R.layout.interface_search_circle, root, false);
        root.addView(mSearchRadiusCircle, sizePixels, sizePixels);
        ((FrameLayout.LayoutParams) mSearchRadiusCircle.getLayoutParams()).gravity = Gravity.CENTER;

        // set up same Textview and arrow
        mSearchRadiusTxt = (RobotoTextView) mSearchRadiusCircle.findViewById(R.id.isc_distance_txt);
        mSearchRadiusArrow = (FrameLayout) mSearchRadiusCircle.findViewById(R.id.isc_distance_arrow);

        // Stays hidden until a touch-down on the button shows it.
        mSearchRadiusCircle.setVisibility(View.GONE);
    }

    public void setMargins(int newBottomMargin, int newRightMargin) {
        mMarginBottom = newBottomMargin;
        mMarginSide = newRightMargin;
        ((FrameLayout.LayoutParams) gumLine.getLayoutParams()).bottomMargin = mShadowOffset + newBottomMargin;
        ((FrameLayout.LayoutParams) gumLine.getLayoutParams()).rightMargin = newRightMargin;
        ((FrameLayout.LayoutParams) FAB.getLayoutParams()).bottomMargin = newBottomMargin;
        ((FrameLayout.LayoutParams) FAB.getLayoutParams()).rightMargin = newRightMargin;
    }

    /**
     * Run on release: shrinks the line back to a button-sized square with no rotation and hides
     * the circle.
     */
    private void hideElements() {
        ((FrameLayout.LayoutParams) gumLine.getLayoutParams()).width = mSize;
        gumLine.setLayoutParams(gumLine.getLayoutParams());
        gumLine.setPivotX(mSize / 2);
        gumLine.setPivotY(mSize / 2);
        gumLine.setRotation(0);
        mSearchRadiusCircle.setVisibility(View.GONE);
    }

    private class RadiusSliderTouchListener implements View.OnTouchListener {

        /**
         * Upper limit for how long the second tap of a double tap may last.
         */
        public static final int DOUBLE_CLICK_DURATION = 150;// in ms
        public float startX;
        public float startY;
        public long startTime;
        public int clickCount;

        private boolean changedRadius;
        /**
         * Clamped drag length at the previous release, compared with the current one to decide on
         * enlarging.
         */
        private float previousClampedDistance;
        public float clampedDistance;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // A touch-down later than the double-tap timeout after the last one starts a new count.
                if (System.currentTimeMillis() - startTime > ViewConfiguration.getDoubleTapTimeout()) clickCount = 0;
                startTime = System.currentTimeMillis();
                clickCount++;
                startX = event.getX();
                startY = event.getY();
                // The circle is drawn for the current radius at touch-down, before any movement.
                setUICircleToCoordinates(mFragment.getCurrentLocation(), getRadius());
                mSearchRadiusCircle.setVisibility(View.VISIBLE);
                changedRadius = false;
                Utils.v("FluidWidth", "radius " + getRadius());
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {

                float dx = startX - event.getX();
                float dy = startY - event.getY();
                // Measured from the button centre, so half the button size is added; e.g. mSize
                // 168 and a 300 px move give 84 + 300 = 384.
                float distance = mSize / 2 + (float) Math.sqrt(dx * dx + dy * dy);
                // Kept between the button size and maxUIDistance so the line never shrinks below
                // the button or passes the limit.
                clampedDistance = Utils.clamp(distance, mSize, maxUIDistance);

                // Moves within the touch slop are ignored, so a plain tap leaves the radius and
                // changedRadius untouched.
                if (distance > ViewConfiguration.get(mFragment.getActivity()).getScaledTouchSlop() + mSize / 2) {
                    changedRadius = true;
                    if (gumLine.getVisibility() != View.VISIBLE) {
                        gumLine.setVisibility(View.VISIBLE);
                    }

                    // Linear map from [mSize, maxUIDistance] pixels to [mMinRadius, mMaxRadius]
                    // meters; e.g. mSize 168, max 936, range 500–10000, clamped 552 gives 384/768
                    // × 9500 + 500 = 5250, rounded to 5200.
                    float realRadius = Math.abs((clampedDistance - mSize) / (maxUIDistance - mSize) * (mMaxRadius - mMinRadius) + mMinRadius);
                    // round down to full hundreds of meters
                    int rounded = (int) (realRadius / 100.0F) * 100;
                    // Only a change of the rounded value redraws the text and circle, not every
                    // move event.
                    if (rounded != lastRadius) {
                        // Rounded values at or below the minimum snap to mMinRadius.
                        if (rounded > mMinRadius) {
                            setRadius(rounded, false);
                        } else {
                            if (lastRadius == 0) {
                                lastRadius = mMinRadius;
                            }
                            setRadius(mMinRadius, false);
                        }
                    }

                    // dx and dy run from finger to start, so at angle 0 the line extends left from
                    // the pivot at the button centre, and the clockwise rotation turns it toward
                    // the finger; a finger straight above gives 90 degrees.
                    double angle = Math.toDegrees(Math.atan2(dy, dx));
                    ((FrameLayout.LayoutParams) gumLine.getLayoutParams()).width = (int) clampedDistance;
                    gumLine.setLayoutParams(gumLine.getLayoutParams());
                    gumLine.setPivotX((int) clampedDistance - (mSize / 2));
                    gumLine.setPivotY(mSize / 2);
                    gumLine.setRotation((float) angle);

                    Utils.v("FluidWidth", "dx " + dx + ", dy " + dy + ", dist " + distance + ", gum w " + (int) clampedDistance + ", angle " + angle);
                }

            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                long duration = System.currentTimeMillis() - startTime;
                hideElements();
                // Compares this release's drag length with the previous release's.
                boolean bigger = clampedDistance > previousClampedDistance;

                // A real drag sends the search and clears the tap count, so it cannot start a
                // double tap.
                if (changedRadius) {
                    mFragment.dispatchSearchRequest(mFragment.getCurrentLocation(), getRadius());
                    clickCount = 0;
                } else if (clickCount >= 2) {
                    // The second tap counts as a double tap only if it also lasts 150 ms or
                    // less.
                    if (duration <= DOUBLE_CLICK_DURATION) {
                        mFragment.centerOnRadiusAnimated(getRadius(), false);
                    }
                    clickCount = 0;
                } else if (duration > 300) {
                    clickCount = 0;
                }

                // Separate from the branches above: a longer drag than at the last release also
                // centers the map, with the flag true.
                if (bigger)
                    mFragment.centerOnRadiusAnimated(getRadius(), true);

                previousClampedDistance = clampedDistance;
            }
            // Returning false leaves the event to the view's own handling.
            return false;
        }

    }

    public void setRadiusText(String newText) {
        radiusText.setText(newText);
    }

    public LinearLayout getButton() {
        return FAB;
    }

    public View getGumLine() {
        return gumLine;
    }

    public int getRadius() {
        return lastRadius == 0 ? mDefaultRadius : lastRadius;
    }

    /**
     * The margins shift the center-gravity circle away from the parent centre by x and y, and d
     * sets both its width and height.
     */
    private void setInterfaceSearchCircleProperties(int x, int y, int d) {

        ((FrameLayout.LayoutParams) mSearchRadiusCircle.getLayoutParams()).width = d;
        ((FrameLayout.LayoutParams) mSearchRadiusCircle.getLayoutParams()).height = d;
        mSearchRadiusCircle.requestLayout();

        ((FrameLayout.LayoutParams) mSearchRadiusCircle.getLayoutParams()).leftMargin = x;
        ((FrameLayout.LayoutParams) mSearchRadiusCircle.getLayoutParams()).topMargin = y;
    }

    private void setInterfaceSearchCircleText(int current) {
        if (mSearchRadiusTxt == null || mSearchRadiusCircle == null) {
            return;
        }

        // Reads the circle's measured width, so visibility and wording follow the size from the
        // latest layout.
        if (mSearchRadiusCircle.getWidth() > mSearchRadiusTextMinimumSize) {
            if (mSearchRadiusTxt.getVisibility() != View.VISIBLE) {
                mSearchRadiusTxt.setVisibility(View.VISIBLE);
            }

            if (mSearchRadiusCircle.getWidth() < mSearchRadiusTextCutoffSize) {
                mSearchRadiusTxt.setText(printDistance(current));
            } else {
                // Wide circles show the distance after a fixed label.
                mSearchRadiusTxt.setText("Suchradius: " + printDistance(current));
            }

        } else {
            mSearchRadiusTxt.setVisibility(View.INVISIBLE);
        }
    }

    private void setUICircleToCoordinates(LatLng center, int radiusMeters) {
        Utils.v("FluidWidth", "set ui to radius " + radiusMeters);
        int viewW = mParent.getWidth();
        int viewH = mParent.getHeight();
        // Skipped while the parent has no size yet or the radius is not positive.
        if (viewW + viewH != 0 && radiusMeters > 0) {
            Point currentMapCenter = new Point(viewW / 2, viewH / 2);
            // Projects a point radiusMeters due east of the centre; twice its horizontal pixel
            // distance from the centre is the circle diameter.
            LatLng geoEast = SphericalUtil.computeOffset(center, radiusMeters, 90.0);
            Projection projection = mFragment.getMapFragment().getMap().getProjection();
            Point centerPoint = projection.toScreenLocation(center);
            Point eastPoint = projection.toScreenLocation(geoEast);
            // circle diameter in pixels from the projected radius
            int w = Math.abs(eastPoint.x - centerPoint.x) * 2;
            // Offset of the location from the parent's centre, used as margins against the
            // circle's center gravity.
            int x = (centerPoint.x - currentMapCenter.x);
            int y = (centerPoint.y - currentMapCenter.y);
            setInterfaceSearchCircleProperties(x, y, w);
            setInterfaceSearchCircleText(radiusMeters);
        }
    }

    /**
     * One decimal place for kilometers, e.g. 5200 gives "5.2 km", while 999 stays "999 m".
     */
    private final NumberFormat radiusFormatter = new DecimalFormat("##0.0");

    private String printDistance(int radius) {
        return radius < 1000 ? radius + " m" : radiusFormatter.format(radius / 1000d) + " km";
    }

    /**
     * Updates the label and circle, then records the value that getRadius returns.
     */
    public void setRadius(int radius, boolean animate) {
        setRadiusText(printDistance(radius));
        setUICircleToCoordinates(mFragment.getCurrentLocation(), radius);
        lastRadius = radius;
    }

    @Override
    public void setTranslationX(float translationX) {
        // Moves the button and the line together rather than a single view.
        getButton().setTranslationX(translationX);
        gumLine.setTranslationX(translationX);
    }

    @Override
    public void setTranslationY(float translationY) {
        getButton().setTranslationY(translationY);
        gumLine.setTranslationY(translationY);
    }

    @Override
    public void setTranslationXAdjusted(int startViewMargin, int index, float fraction, float previousFraction) {
        // The exponent grows with index, so later items lag: index 0 moves linearly, while index 2
        // at fraction 0.5 uses 0.5^1.6 ≈ 0.33 of the margin.
        float exp = (float) Math.pow(fraction, 1d + index * 0.3);
        setTranslationX(startViewMargin * exp);
    }

    @Override
    public void setTranslationYAdjusted(int startViewMargin, float fraction, float previousFraction) {
        // Quadratic once a previous fraction exists, e.g. 0.5 gives a quarter of the margin;
        // linear when previousFraction is zero or less.
        if (previousFraction > 0) {
            float l = fraction * fraction;
            setTranslationY(startViewMargin * l);
        } else
            setTranslationY(startViewMargin * fraction);
    }
}
