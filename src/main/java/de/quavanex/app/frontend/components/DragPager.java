/*
 * A looping view pager that can also be dragged up and down like a sheet between a closed and an
 * open position. A Rebound spring holds the position as a value from 0 (closed) to 1 (open), and
 * its listener turns each value into a vertical translation. Touch handling locks each gesture to
 * one axis: horizontal moves go to the pager, vertical moves set the spring value directly, and
 * release gives the spring a velocity and a target end. setup must run once the view has layout
 * params and before any vertical drag, because it fixes the range that drags are scaled by. A
 * black background fades between alpha 172 and 0 on request.
 */
package de.quavanex.app.frontend.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.UIEvent;
import de.greenrobot.event.EventBus;

public class DragPager extends LoopViewPager {

    private Spring mDragSpring;
    private ValueAnimator mFadeAnimator;

    private float startX;
    private float startY;
    /**
     * Spring value at touch down, so a drag continues from where the sheet was instead of jumping.
     */
    private float startFraction;

    private boolean closeComplete;
    /**
     * At most one lock is set per gesture, and both are cleared on up or cancel.
     */
    private boolean lockHorizontal;
    private boolean lockVertical;

	private int mOpenOffset;
    private int startTranslation;
    private int translationDistance;

    /**
     * Collects the finger's movement, and both touch handlers feed it every event they see.
     */
    private FluidDistanceBuffer distanceBuffer = new FluidDistanceBuffer(getContext(), 5, 60);

    public DragPager(Context context) {
        super(context);
        internalSetup(context);
    }

    public DragPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalSetup(context);
    }

    private void internalSetup(Context context) {

        setBoundaryCaching(true);

        // Create dragging spring
        SpringSystem system = SpringSystem.create();
        mDragSpring = system.createSpring();
        mDragSpring.addListener(new DragSpringListener());

        // Setup background alpha animator
        setBackgroundColor(Color.BLACK);
        // 172 of 255 matches the fade animator's start value, so fading out begins from the
        // current alpha.
        getBackground().setAlpha(172);
        mFadeAnimator = ValueAnimator.ofInt(172, 0);
        mFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                getBackground().setAlpha((Integer) animation.getAnimatedValue());
            }
        });

    }

	/**
	 * translationDistance works out to pageHeight minus the offset. With parentHeight 1000,
	 * pageHeight 600 and offset 100, startTranslation is 400 and translationDistance is 500, so
	 * closed sits at 900 with 100 pixels showing and open sits at 400. Needs layout params, so the
	 * view must already be in a parent.
	 */
	public void setup(int pageClosedOffset, float pageHeight, int parentHeight) {
		mOpenOffset = pageClosedOffset;

		startTranslation = (int) (parentHeight - pageHeight);
        translationDistance = (int) ((startTranslation + pageHeight) - (mOpenOffset + startTranslation));

		getLayoutParams().height = parentHeight;
		// Starts in the closed position without running the spring.
		setTranslationY(startTranslation + translationDistance);
	}

    public int getClosedTranslationY() {
        return translationDistance + startTranslation;
    }

    /**
     * Translation for spring value 1.
     */
    public int getHalfOpenedTranslationY() {
        return startTranslation;
    }

    public void addDragSpringListener(SpringListener listener) {
        mDragSpring.addListener(listener);
    }

    public void removeDragSpringListener(SpringListener listener) {
        mDragSpring.removeListener(listener);
    }

    private class DragSpringListener implements SpringListener {
        @Override
        public void onSpringUpdate(Spring spring) {
            float value = (float) spring.getCurrentValue();
            // 0: Closed, everything is down
            // 1: Open, everything is up
            // Set translation
            setTranslationY(translationDistance * (1 - value) + startTranslation);
            Utils.v("Translation", "Translation " + (translationDistance * (1 - value) + startTranslation));
        }

        @Override
        public void onSpringActivate(Spring spring) {
            // zilch
        }

        @Override
        public void onSpringEndStateChange(Spring spring) {
            // nothing to do
        }

        @Override
        public void onSpringAtRest(Spring spring) {
            // Posted each time the spring settles, whatever its end value.
            EventBus.getDefault().post(UIEvent.pagerOpenedEvent());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = super.onInterceptTouchEvent(ev);
        distanceBuffer.handle(ev);
        final int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getRawX();
                startY = ev.getRawY();
                // Captured here so a vertical drag is measured relative to the spring value at the
                // start of the gesture.
                startFraction = (float) mDragSpring.getCurrentValue();
                Utils.v("DragPagerMove", "Start x: " + startX + ", start y: " + startY);
            break;
        }
        Utils.v("DragPager", "DragPager onInterceptTouchEvent " + result);
        return result;
    }

    @Override
	public boolean onTouchEvent(final MotionEvent ev) {
        boolean result = true;
        int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
		distanceBuffer.handle(ev);

		final int action = ev.getActionMasked();
		switch (action) {
			case MotionEvent.ACTION_MOVE:

                if (!lockHorizontal && !lockVertical) {

                    // Check direction by sliding amount
                    if (Math.abs(distanceBuffer.getAbsDistanceY()) > touchSlop) {
                        lockHorizontal = false;
                        lockVertical = true;
                    } else if (Math.abs(distanceBuffer.getAbsDistanceX()) > touchSlop) {
                        lockHorizontal = true;
                        lockVertical = false;
                    }

                }

                if (lockHorizontal) {
                    result = super.onTouchEvent(ev);
                } else if (lockVertical) {
                    // Distance is divided by translationDistance, so dragging the full distance
                    // moves the value by 1. A start of 0.2 and a distance of 250 out of 500 gives
                    // 0.7.
                    setDragFraction(stubbornOverflow(startFraction + (distanceBuffer.getDistanceY() / translationDistance)));
                }

			break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
                if (lockVertical) {
                    // Velocity is the distance covered in the last 16 ms. A negative total
                    // distance aims for 0 (closed), anything else for 1 (open).
                    releaseDrag(distanceBuffer.getDistanceYIn(16), distanceBuffer.getDistanceY() < 0f ? 0f : 1f);
                }
                // Invoke default event handling of super (swipe right/left/ etc)
                Utils.v("DistanceBuffer", "speed (16ms) " + distanceBuffer.getDistanceYIn(16));
                // Up and cancel always reach the pager too, even after a vertical drag.
                result = super.onTouchEvent(ev);
                lockVertical = false;
                lockHorizontal = false;
			break;
		}

        Utils.v("DragPager", "DragPager onTouchEvent " + result);
        return result;
	}

    public void toggle() {
        if (isOpen()) {
            close();
        } else {
            open();
        }
    }

    public boolean isOpen() {
        // Reads the target rather than the current value, so the answer changes as soon as open or
        // close is called.
        return mDragSpring.getEndValue() >= 1;
    }

    public void open() {
        mDragSpring.setEndValue(1);
    }

    public void close() {
        mDragSpring.setEndValue(0);
    }

    public void setDragFraction(float fraction) {
        mDragSpring.setCurrentValue(fraction);
    }

    public void releaseDrag(float velocity, float endValue) {
        boolean sameDirection =
                (mDragSpring.getCurrentValue() <= 1 && mDragSpring.getCurrentValue() >= 0) ||
                (velocity > 0 && endValue < 1) ||
                (velocity < 0 && endValue > 0);

        if (sameDirection) {
            // Velocity is clamped to ±5 dp in pixels. On a density of 2 that is ±10, so 30 becomes
            // 10.
            int maxVelocity = Utils.dpToPx(getContext(), 5);
            mDragSpring.setVelocity(Math.max(-maxVelocity, Math.min(maxVelocity, velocity)));
        }

        mDragSpring.setEndValue(endValue);
    }

    /**
     * Fake-resistance function to give the user the impression that
     * the dragging area has a strong threshold below and above. Normally,
     * the allowed area would be X = { f: 0 <= f <= 1 }, however this is not necessarily
     * true, for example if swiped out too deep.
     * This results in ugly 'at rest' states where the drawer is not fully open or closed.
     *
     * Therefore, values outside of that range are damped more the further they go,
     * similar to moving your finger into a block of jelly: strong
     * resistance that lets go when the finger is pulled out again.
     */
    private float stubbornOverflow(float f) {
        // Worked values: 1.2 becomes 1.2^(1/2.4) ≈ 1.079, and 2 becomes 2^0.25 ≈ 1.19. Below zero,
        // -0.2 is mirrored to 1.2 and comes back as -0.079.
        if (f > 1f) {

            float out = (float)(Math.pow(f, 1/(2f * f)));
            Utils.v("Overflow", "f " + f + ", out " + out);

            return out;

        } else if (f < 0) {

            float x = -f + 1f;
            float y = (float)(Math.pow(x, 1 / (2f * x)));
            float out = -(y - 1f);
            Utils.v("Overflow", "f " + f + ", fx " + x + ", fo " + y + ", out " + out);

            return out;

        } else {
            return f;
        }
    }

    public void fadeOutBackground(int duration) {
        mFadeAnimator.setDuration(duration);
        // Runs alpha from 172 down to 0, and fadeInBackground reverses it back up to 172.
        mFadeAnimator.start();
    }

    public void fadeInBackground(int duration) {
        mFadeAnimator.setDuration(duration);
        mFadeAnimator.reverse();
    }

}
