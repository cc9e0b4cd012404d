package de.quavanex.app.frontend.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import de.quavanex.app.backend.Utils;

/**
 * A ScrollView that logs the results of its touch callbacks. Each override returns what the
 * ScrollView implementation returns.
 */
public class FluidScrollView extends ScrollView {
    private static final String TAG = "FluidDismissableScrollView";

    public FluidScrollView(Context context) {
        super(context);
    }

    public FluidScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FluidScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning true here takes the gesture away from child views, so the result from ScrollView
     * is passed through unchanged.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Utils.v(TAG, "FluidScrollView onInterceptTouchEvent(), return " + super.onInterceptTouchEvent(ev));
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Utils.d(TAG, "FluidScrollView dispatchTouchEvent(), return " + super.dispatchTouchEvent(ev));
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Utils.d(TAG, "FluidScrollView onTouchEvent(), return " + super.onTouchEvent(ev));
        return super.onTouchEvent(ev);
    }
}
