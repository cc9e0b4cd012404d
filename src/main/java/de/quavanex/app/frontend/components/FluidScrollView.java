/*
 * Extends ScrollView without changing its behaviour: each touch callback delegates to the
 * superclass, passes the returned decision together with TAG to a Utils method, and returns that
 * decision unchanged, so interception, dispatch and scrolling work as in ScrollView.
 */
package de.quavanex.app.frontend.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import de.quavanex.app.backend.Utils;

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

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A true result hands the rest of the gesture to this view instead of its children.
        boolean intercept = super.onInterceptTouchEvent(ev);
        Utils.v(TAG, "FluidScrollView onInterceptTouchEvent(), return " + intercept);
        return intercept;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        Utils.d(TAG, "FluidScrollView dispatchTouchEvent(), return " + handled);
        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        Utils.d(TAG, "FluidScrollView onTouchEvent(), return " + handled);
        return handled;
    }
}
