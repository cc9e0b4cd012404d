/*
 * Lets the user drag this layout sideways and fling it shut or back open: it follows the finger,
 * then settles on a Rebound spring. The spring value maps to translation, where 1 leaves the view
 * in place and 0 moves it right by its own width. Touch events feed a FluidDistanceBuffer, and
 * dispatchTouchEvent locks into horizontal dragging once the horizontal travel passes the touch
 * slop. After that, onInterceptTouchEvent claims the gesture and onTouchEvent drives the spring
 * and releases it on lift.
 */
package de.quavanex.app.frontend.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import de.quavanex.app.backend.Utils;

public class FluidDismissableFrameLayout extends FrameLayout
{
  private static final String TAG = "FluidDismissableScrollView";
  private FluidDistanceBuffer distanceBuffer;
  private int                 touchSlop;
  /**
   * Spring value at ACTION_DOWN; each drag position is applied relative to it.
   */
  private float               startFraction;
  /**
   * Set once the horizontal travel passes the touch slop, and cleared on ACTION_UP or
   * ACTION_CANCEL in onTouchEvent.
   */
  private boolean             lockHorizontal;
  private boolean             lockVertical;
  private Spring              spring;

  public FluidDismissableFrameLayout(Context context)
  {
    super(context);
    internalSetup(context);
  }

  public FluidDismissableFrameLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    internalSetup(context);
  }

  public FluidDismissableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    internalSetup(context);
  }

  /**
   * Callers can set the spring's end value directly to open or close the view through the same
   * listener.
   */
  public Spring getSpring() {return spring;}


  private void internalSetup(Context context)
  {
    setFocusableInTouchMode(true);
    setClickable(true);

    SpringSystem springSystem = SpringSystem.create();
    spring = springSystem.createSpring();
    spring.addListener(new StationDetailSpringListener());

    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    // Keeps up to 6 raw points for distance, plus time samples spaced more than 16 ms apart for
    // velocity, also capped at 6.
    distanceBuffer = new FluidDistanceBuffer(context, 5, 10);
  }

  /**
   * Moves the view one width to the right. getWidth is 0 before layout, so call this after the
   * view is measured. The spring value is not changed, so the next spring update recomputes the
   * translation from it.
   */
  public void setup()
  {
    setTranslationX(getWidth());
  }

  private class StationDetailSpringListener implements SpringListener
  {
    @Override public void onSpringUpdate(Spring spring)
    {
      float value = (float) spring.getCurrentValue();
      float revValue = (1f - value);

      // E.g. width 1080 and value 0.25 give translationX 810. Overshoot past 1 moves the view left
      // of its place, and values below 0 move it further right.
      setTranslationX(getWidth() * revValue);
    }

    @Override public void onSpringAtRest(Spring spring) {}

    @Override public void onSpringActivate(Spring spring) {}

    @Override public void onSpringEndStateChange(Spring spring) {}
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event)
  {
    // Building this log message calls super.onInterceptTouchEvent; the value returned below does
    // not depend on it.
    Utils.d(TAG, "FluidDismissableFrameLayout onInterceptTouchEvent(), return " + super.onInterceptTouchEvent(event)
      + ", isLocked " + lockHorizontal);

    // While locked, every event is intercepted, so children get ACTION_CANCEL and this view's
    // onTouchEvent receives the rest of the gesture.
    if (lockHorizontal)
    {
      return true;
    }

    distanceBuffer.handle(event);
    int actionMasked = event.getActionMasked();
    switch (actionMasked)
    {
      case MotionEvent.ACTION_DOWN:
        startFraction = (float) spring.getCurrentValue();
    }

    return false;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    // The super call runs first, so interception and children see the event before the horizontal
    // check below.
    boolean superHandled = super.dispatchTouchEvent(event);
    Utils.d(TAG, "FluidDismissableFrameLayout dispatchTouchEvent(), return " + superHandled
      + ", isLocked " + lockHorizontal);

    boolean handled;
    // Locks once the absolute difference between the start x and the newest x, in raw screen
    // coordinates, exceeds the slop.
    if (distanceBuffer.getAbsDistanceX() > touchSlop)
    {
      Utils.d(TAG, "### Move horizontally");
      lockHorizontal = true;
      handled = true;
    }
    else
    {
      handled = superHandled;
    }

    return handled;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Building this log message calls super.onTouchEvent, so the FrameLayout's own clickable
    // handling runs on every event that reaches here.
    Utils.v(TAG, "FluidDismissableFrameLayout onTouchEvent(), return " + super.onTouchEvent(event)
      + ", isLocked " + lockHorizontal);


    distanceBuffer.handle(event);

    boolean handled = lockHorizontal;

    int actionMasked;

    if (lockHorizontal)
    {
      actionMasked = event.getActionMasked();
      switch (actionMasked)
      {
        case MotionEvent.ACTION_MOVE:
          // distanceX is start minus newest, so dragging right lowers the fraction. From 1, a 540
          // px drag right on a 1080 px width gives 0.5, which is translation 540. stubbornOverflow
          // damps values past 0 or 1.
          setDragFraction(stubbornOverflow(startFraction + (distanceBuffer.getDistanceX() / (getWidth()))));
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          int veloDeterminationTime = 16; //ms
          // Cap on the velocity passed to the spring: 8 dp in pixels.
          int maxSpeed = Utils.dpToPx(getContext(), 8); //needs px per ms

          // A net rightward drag, where the newest x is greater than the start x, settles at 0,
          // the dismissed position; any other drag settles at 1.
          boolean movedRight = distanceBuffer.getDistanceX() < 0;

          // getDistanceXIn gives newest minus older x over the last 16 ms, positive for rightward
          // motion, and the result is clamped to ±maxSpeed.
          releaseDrag(Utils.clamp(distanceBuffer.getDistanceXIn(veloDeterminationTime), -maxSpeed, maxSpeed), movedRight ? 0 : 1);
          // Flushing and unlocking here let the next ACTION_DOWN start a fresh gesture.
          distanceBuffer.flush();
          lockHorizontal = false;
      }
    }
    return handled;
  }

  private void setDragFraction(float fraction)
  {
    // With true, Rebound puts the spring at rest at this value, so the view follows the finger
    // without springing toward an earlier end value.
    spring.setCurrentValue(fraction, true);
  }

  public void releaseDrag(float endFraction)
  {
    spring.setEndValue(endFraction);
  }

  public void releaseDrag(float velocity, float endFraction)
  {
    // Negated because rightward finger motion, which has positive velocity, lowers the spring
    // value.
    spring.setVelocity(-velocity);
    spring.setEndValue(endFraction);
  }

  /**
   * Leaves values in [0, 1] as they are and compresses overflow with f^(1/(2f)): 1.5 becomes about
   * 1.145, and 2 becomes about 1.189. Negative values are mirrored through 1 - f, so -0.5 becomes
   * about -0.145. Both branches meet the unchanged values at 0 and 1.
   */
  private float stubbornOverflow(float overflowFraction)
  {
    if (overflowFraction > 1f)
    {
      overflowFraction = (float) Math.pow(overflowFraction, 1f / (2f * overflowFraction));

    }
    else if (overflowFraction < 0f)
    {
      float positive = -(overflowFraction) + 1f;
      float positiveOverflow = (float) Math.pow(positive, 1f / (2f * positive));

      overflowFraction = -(positiveOverflow - 1f);
    }
    return overflowFraction;
  }
}
