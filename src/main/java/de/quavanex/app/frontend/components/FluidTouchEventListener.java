package de.quavanex.app.frontend.components;

import android.view.MotionEvent;
import android.view.View;

/**
 * Callback for forwarded touches; a FluidDistanceBuffer is passed along for distance calculations.
 */
public interface FluidTouchEventListener {

    /**
     * Handle a touch event passed to a view component.
     *
     * @param v Receiving view
     * @param ev Receiving MotionEvent
     * @param manager FluidDistanceBuffer for calculation purposes
     */
    void onTouchEvent(View v, MotionEvent ev, FluidDistanceBuffer manager);

}
