/*
 * Builds a two-state toggle from a cross-fading background, a centred label and a draggable
 * slider. All three are driven by one Rebound spring whose value runs from 0 (off) to 1 (on).
 * Taps, drags and the public switch methods only set the spring's end or current value.
 * SliderMovementListener turns each spring update into slider and label movement, background fade
 * and label text, and reports the end value to the OnSwitchListener once the spring rests. The on
 * state is read back from the spring's end value, and a one-shot blockListener flag lets callers
 * change state without a callback.
 */
package de.quavanex.app.frontend.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import de.quavanex.app.R;
import de.quavanex.app.backend.Utils;

public class FluidSwitch extends FrameLayout {

    /**
     * Background states compared in setBackgroundState; currentBackgroundState starts at 0, which
     * matches STATE_OFF and the transition drawable showing its first layer.
     */
    private static final int STATE_ON = 1;
    private static final int STATE_OFF = 0;

    private String onString = "EIN";
    private String offString = "AUS";

    private View background;
    private ImageView slider;

    /**
     * Fixed size in dp that onAttachedToWindow applies; the slider travel and label offset are all
     * derived from this width, not from the measured width.
     */
    private final int defaultWidthDp = 90;
    private final int defaultHeightDp = 45;

    /**
     * Margin in pixels, set in internalSetup before getDefaultSliderSize and getOnTranslationX
     * read it.
     */
    private int sliderMargin;

    private TransitionDrawable mTransitionBackground;
    private Spring mSpring;

    private OnSwitchListener listener;

    private TextView btnTxt;
    /**
     * One-shot flag set by switchOn(false) or switchOff(false); the next notifyListener call
     * clears it instead of calling the listener.
     */
    private boolean blockListener = false;

    public FluidSwitch(Context context) {
        super(context);
        internalSetup();
    }

    public FluidSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalSetup();
    }

    public FluidSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        internalSetup();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Overrides any size from the layout, so the view matches the geometry the slider maths is
        // computed for.
        getLayoutParams().width = dpToPx(defaultWidthDp);
        getLayoutParams().height = dpToPx(defaultHeightDp);
    }

    private void internalSetup() {
        // general settings
        setSwitchEnabled(true);
        // Clicks on the switch outside the slider toggle it; touches on the slider itself go to
        // its own touch listener below.
        setOnClickListener(new ToggleClickListener());

        // toggle animation
        mSpring = SpringSystem.create().createSpring();
        // Clamping stops the spring at its end value instead of bouncing past it, so the slider
        // stays inside its track.
        mSpring.setOvershootClampingEnabled(true);
        mSpring.addListener(new SliderMovementListener());

        // transition background
        mTransitionBackground = (TransitionDrawable) getResources().getDrawable(R.drawable.fluidswitch_bg);
        mTransitionBackground.setCrossFadeEnabled(true);

        // background view
        background = new View(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            background.setBackground(mTransitionBackground);
        } else {
            background.setBackgroundDrawable(mTransitionBackground);
        }
        // Children are added background, label, slider, so the slider draws on top of the other
        // two.
        addView(background, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        LayoutParams lp = (LayoutParams) background.getLayoutParams();
        final int backgroundMargin = dpToPx(4);
        lp.topMargin = backgroundMargin;
        lp.bottomMargin = backgroundMargin;
        lp.leftMargin = backgroundMargin;
        lp.rightMargin = backgroundMargin;
        background.setLayoutParams(lp);

        btnTxt = new TextView(getContext());
        btnTxt.setTextColor(Color.WHITE);
        btnTxt.setText(offString);
        btnTxt.setAllCaps(true);
        addView(btnTxt, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams lpt = (LayoutParams) btnTxt.getLayoutParams();
        lpt.gravity = Gravity.CENTER;

        // slider view
        slider = new ImageView(getContext());
        // Example at density 2: margin 24 px, slider size 90 - 24 = 66 px, on translation 180 -
        // (48 + 66) = 66 px, so the halfway point is 33 px.
        sliderMargin = dpToPx(12);
        Drawable sliderIcon = getResources().getDrawable(R.drawable.fluidswitch_slider);
        slider.setBackground(sliderIcon);
        int sliderPadding = dpToPx(4);
        slider.setPadding(sliderPadding, sliderPadding, sliderPadding, sliderPadding);
        int sliderSize = getDefaultSliderSize();
        addView(slider, sliderSize, sliderSize);
        LayoutParams slp = (LayoutParams) slider.getLayoutParams();
        slp.topMargin = sliderMargin;
        slp.bottomMargin = sliderMargin;
        slp.leftMargin = sliderMargin;
        slp.rightMargin = sliderMargin;
        slider.setLayoutParams(slp);
        slp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;

        slider.setOnTouchListener(new OnTouchListener() {
            private float startTranslationX;
            private PointF startPoint;
            private boolean startOn;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While disabled the slider returns false and so does not claim the gesture.
                if (isSwitchEnabled()) {
                    Log.v("FluidSwitch", "TouchEvent");

                    int action = event.getActionMasked();
                    switch(action) {
                        case MotionEvent.ACTION_DOWN:
                            // Raw screen coordinates are used because the slider's own coordinates
                            // shift as it moves under the finger.
                            startPoint = new PointF(event.getRawX(), event.getRawY());
                            startTranslationX = slider.getTranslationX();
                            startOn = isOn();
                            break;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            float dragDistanceX = event.getRawX() - startPoint.x;
                            Log.v("FluidSwitch", "End drag: trans: " + slider.getTranslationX() + ", width: " + dpToPx(defaultWidthDp) + ", dragDistance " + dragDistanceX);
                            // A drag beyond touch slop snaps to whichever half the slider is in. A
                            // shorter movement counts as a tap and toggles the state at touch down,
                            // since a move sets the spring's end value. A cancelled touch, e.g.
                            // taken over by a scrolling parent, puts back that state silently.
                            if (action == MotionEvent.ACTION_CANCEL) {
                                setStateInstantlyWithoutListener(startOn);
                            } else if (Math.abs(dragDistanceX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                                if (isDraggedOn()) {
                                    switchOn();
                                }else {
                                    switchOff();
                                }
                            } else {
                                setState(!startOn);
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // Finger travel is added to the translation at touch down, clamped to
                            // the track and stored as a fraction of it: with a 66 px track,
                            // starting off and moving 40 px gives 40 / 66 ≈ 0.61, while moving 100
                            // px clamps to 1.
                            float targetTranslation = startTranslationX + (event.getRawX() - startPoint.x);
                            float minTranslation = getOffTranslationX();
                            float maxTranslation = getOnTranslationX();
                            float newTranslationX = Math.min(Math.max(targetTranslation, minTranslation), maxTranslation);
                            mSpring.setCurrentValue(newTranslationX / getOnTranslationX(), true);
                            break;
                    }
                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Updates the label at once from the current end state; later changes pick their text in
     * setBackgroundState.
     */
    public void setOnOffText(String onString, String offString) {
        this.onString = onString;
        this.offString = offString;

        if (isOn()) {
            btnTxt.setText(onString);
        }else {
            btnTxt.setText(offString);
        }
    }

    public interface OnSwitchListener {
        public void onToggled(FluidSwitch fluidSwitch, boolean isOn);
    }

    private class ToggleClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            if (isSwitchEnabled()) {
                toggle();
            }
        }
    }

    private class SliderMovementListener implements SpringListener {
        @Override
        public void onSpringUpdate(Spring spring) {
            // Progress 0 puts the slider at the start and 1 at getOnTranslationX, while the label
            // moves the other way: at 180 px width, (0 - 0.5) * -45 = 22.5 px and (1 - 0.5) * -45
            // = -22.5 px.
            float progress = (float) spring.getCurrentValue();
            slider.setTranslationX(getOnTranslationX() * progress);
            btnTxt.setTranslationX((progress - 0.5f) * -(dpToPx(defaultWidthDp) / 4));
            // Background and text follow the slider's position against the halfway point, not the
            // end value, so they flip mid-drag or mid-animation.
            if (isDraggedOn()) {
                setBackgroundState(STATE_ON);
            }else {
                setBackgroundState(STATE_OFF);
            }
        }

        @Override
        public void onSpringAtRest(Spring spring) {
            // Reports only when the spring settles, not on every frame.
            Utils.v("FluidSwitch", "Spring at rest, notifying listener of value: " + spring.getEndValue());
            notifyListener(spring.getEndValue());
        }


        @Override
        public void onSpringActivate(Spring spring) {
        }

        @Override
        public void onSpringEndStateChange(Spring spring) {
        }
    }

    /**
     * This flag is checked by both the click listener and the slider's touch listener; it does not
     * change the View's own enabled state.
     */
    public void setSwitchEnabled(boolean enabled) {
        switchEnabled = enabled;
    }

    public boolean isSwitchEnabled() {
        return switchEnabled;
    }

    private boolean switchEnabled;

    /**
     * Toggles the view.
     */
    public void toggle() {
        if (isOn()) {
            switchOff();
        } else {
            switchOn();
        }
    }

    public void switchOn() {
        switchOn(true);
    }

    public void switchOff() {
        switchOff(true);
    }

    public void switchOn(boolean notify) {
        // With notify false, the next notification is swallowed once; notifyListener clears the
        // flag. A spring already resting there sends none, so no flag is left behind.
        blockListener = !notify && !(mSpring.getEndValue() == 1 && mSpring.isAtRest());
        mSpring.setEndValue(1);
    }

    public void switchOff(boolean notify) {
        blockListener = !notify && !(mSpring.getEndValue() == 0 && mSpring.isAtRest());
        mSpring.setEndValue(0);
    }

    /**
     * Reads the target, not the position, so it turns true as soon as switchOn is called; during a
     * drag the end value is the dragged fraction, so this stays false unless the slider sits
     * exactly at the end.
     */
    public boolean isOn() {
        return mSpring.getEndValue() == 1;
    }

    /**
     * Compares pixels with the halfway point; with 66 px of travel a translation of 33 or more
     * counts as on.
     */
    private boolean isDraggedOn() {
        return slider.getTranslationX() >= getSwitchTranslationX();
    }

    private int dpToPx(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 45 dp at density 1.5 is 67.5, and 67.5 + 0.5 truncates to
        // 68.
        return (int) (dp * scale + 0.5);
    }

    private float getSwitchTranslationX() {
        // The off position is 0, so this is half the slider's travel.
        return 0.5f * (getOnTranslationX() - getOffTranslationX());
    }

    private float getOnTranslationX() {
        return dpToPx(defaultWidthDp) - (sliderMargin * 2 + getDefaultSliderSize());
    }

    private float getOffTranslationX() {
        return 0;
    }

    private int getDefaultSliderSize() {
        // sliderMargin is already in pixels.
        return dpToPx(defaultHeightDp) - sliderMargin;
    }

    private int currentBackgroundState;
    /**
     * Acts only on a change, so each 250 ms cross-fade starts once per crossing rather than on
     * every spring frame; reverseTransition fades back to the first layer.
     */
    private void setBackgroundState(int backgroundState) {
        if (currentBackgroundState != backgroundState) {
            if (backgroundState == STATE_ON) {
                btnTxt.setText(onString);
                mTransitionBackground.startTransition(250);
                Log.v("FluidSwitch", "Switched ON");
            } else {
                btnTxt.setText(offString);
                mTransitionBackground.reverseTransition(250);
                Log.v("FluidSwitch", "Switched OFF");
            }

            currentBackgroundState = backgroundState;
        }
    }

    /**
     * Sets the image drawable for the slider.
     *
     * @param icon a drawable for the slider button.
     */
    public void setIcon(Drawable icon) {
        slider.setImageDrawable(icon);
    }


    /**
     * Set the listener to be called when the switch is toggled.
     *
     * @param listener the listener being set.
     */
    public void setOnSwitchListener(OnSwitchListener listener) {
        this.listener = listener;
    }

    /**
     * Jumps without animation and then reports directly; a pending blockListener flag still
     * swallows this report.
     */
    public void setStateInstantly(boolean on){
        Utils.v("FluidSwitch", "setStateInstantly, notifying listener of value: " + (on ? 1 : 0));

        setStateInstantlyWithoutListener(on);

        notifyListener(on ? 1.0 : 0.0);
    }

    public void setStateInstantlyWithoutListener(boolean on){
        // Setting the value at rest moves the slider through onSpringUpdate without animating and
        // leaves the end value at 0 or 1, so isOn follows.
        mSpring.setCurrentValue(on ? 1 : 0, true);
    }
    public void setState(boolean on){
        if(on){
            switchOn();
        }else{
            switchOff();
        }
    }

    /**
     * Values other than exactly 0 or 1, such as a dragged fraction, call nothing; a blocked call
     * or one with no listener only clears blockListener.
     */
    private void notifyListener(double endValue){
        // notify listener
        if (listener != null && !blockListener) {
            if (endValue == 0) {
                listener.onToggled(FluidSwitch.this, false);
            } else if (endValue == 1) {
                listener.onToggled(FluidSwitch.this, true);
            }
        }else {
            blockListener = false;
        }
    }
}
