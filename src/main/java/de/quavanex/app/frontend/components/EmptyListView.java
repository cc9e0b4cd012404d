/*
 * Shows a placeholder for an empty list: a pulsing radar circle and a status text, faded and
 * scaled in or out as a whole. The inflate step sets up two animators, one for this view's alpha
 * and scale and one that repeatedly grows and fades the radar circle. It also registers a pre-draw
 * listener that sizes the circle once the view has a real size. While attached, the view listens
 * on the default EventBus for sticky LocationEvents and changes the text when a position arrives.
 * setVisible drives the show and hide transitions, and addListener and removeAllListeners reach
 * the same visibility animator.
 */
package de.quavanex.app.frontend.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.devspark.robototextview.widget.RobotoTextView;
import com.google.android.gms.maps.model.LatLng;

import de.quavanex.app.R;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.LocationEvent;
import de.greenrobot.event.EventBus;

public class EmptyListView extends RelativeLayout
{
  /**
   * Animates this view's alpha, scaleX and scaleY toward 0 over 600 ms: start() hides the view,
   * and reverse() runs the same animation backwards to show it.
   */
  private ObjectAnimator visibilityAnimator;
  /**
   * Loops forever at 1000 ms per pulse: the radar circle grows to scale 1 while fading to alpha 0,
   * then restarts from its starting values.
   */
  private ObjectAnimator radarAnimator;
  private View           radarView;
  private RobotoTextView loadingTxt;
  private LatLng         location;
  /**
   * Upper bound for the circle's diameter in pixels: 250 dp converted for the screen density.
   */
  private int            maxCircleSize;

  public EmptyListView(Context context)
  {
    super(context);
    inflateLayout(context);
  }

  public EmptyListView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    inflateLayout(context);
  }

  public EmptyListView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
    inflateLayout(context);
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    // Sticky registration makes EventBus deliver the last posted LocationEvent at once, so a
    // position found before attach still updates the text.
    EventBus.getDefault().registerSticky(this);
  }

  @Override
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    // Pairs with the registration in onAttachedToWindow, so a detached view receives no further
    // events.
    EventBus.getDefault().unregister(this);
  }

  public void onEvent(LocationEvent event)
  {
    location = event.getLatLng();
    setLoadingTxt("Position gefunden\nLade Tankstellen...");
  }

  private void setLoadingTxt(String txt)
  {
    loadingTxt.setText(txt);
  }

  private void inflateLayout(Context context)
  {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Computed before any layout pass; LayoutSizeListener later caps the circle at this size.
    maxCircleSize = Utils.dpToPx(context, 250);

    // Attaches the inflated children to this view, so the findViewById calls below can find them.
    inflater.inflate(R.layout.layout_empty_list, this, true);
    radarView = findViewById(R.id.lel_radial_container);
    loadingTxt = (RobotoTextView) findViewById(R.id.lel_loading_txt);

    // With one value per property, the animation runs from the property's current value to 0.
    PropertyValuesHolder alphaPV = PropertyValuesHolder.ofFloat("alpha", 0);
    PropertyValuesHolder scaleXPV = PropertyValuesHolder.ofFloat("scaleX", 0);
    PropertyValuesHolder scaleYPV = PropertyValuesHolder.ofFloat("scaleY", 0);

    visibilityAnimator = ObjectAnimator.ofPropertyValuesHolder(this, alphaPV, scaleXPV, scaleYPV);
    visibilityAnimator.setDuration(600);
    visibilityAnimator.setInterpolator(new AnticipateOvershootInterpolator());
    visibilityAnimator.reverse();

    PropertyValuesHolder scalingXPV = PropertyValuesHolder.ofFloat("scaleX", 1);
    PropertyValuesHolder scalingYPV = PropertyValuesHolder.ofFloat("scaleY", 1);
    PropertyValuesHolder fadingPV   = PropertyValuesHolder.ofFloat("alpha", 0);

    radarAnimator = ObjectAnimator.ofPropertyValuesHolder(radarView,
      scalingXPV, scalingYPV, fadingPV);
    radarAnimator.setInterpolator(new DecelerateInterpolator());
    radarAnimator.setRepeatMode(ValueAnimator.RESTART);
    radarAnimator.setRepeatCount(ValueAnimator.INFINITE);
    radarAnimator.setDuration(1000);
    // Size-dependent setup waits for the first pre-draw, when getWidth and getHeight are known.
    getViewTreeObserver().addOnPreDrawListener(new LayoutSizeListener());
  }

  /**
   * Without animation, only switches between VISIBLE and GONE. Showing with animation makes the
   * view visible at alpha 0 and clears every listener on the visibility animator, including
   * pending hide listeners and those added through addListener. It then reverses the animator and
   * starts the radar. Hiding with animation adds an end listener that sets GONE and stops the
   * radar, then starts the animator.
   */
  public void setVisible(boolean isVisible, boolean performAnimation)
  {
    if (!performAnimation)
    {
      if (isVisible)
      {
        setVisibility(VISIBLE);
      }
      else
      {
        setVisibility(GONE);
      }
    }
    else if (isVisible)
    {
      setVisibility(View.VISIBLE);
      // Starts from transparent so the view does not flash at full alpha before the reversed
      // animation runs.
      setAlpha(0);

      visibilityAnimator.removeAllListeners();
      visibilityAnimator.reverse();

      radarAnimator.start();
    }
    else
    {
      visibilityAnimator.addListener(new AnimatorListenerAdapter()
      {
        @Override public void onAnimationEnd(Animator animation)
        {
          super.onAnimationEnd(animation);
          // GONE is set only at the end of the shrink, so the animation stays visible while it
          // plays; the radar stops at the same moment.
          EmptyListView.this.setVisibility(View.GONE);
          radarAnimator.cancel();
        }
      });
      visibilityAnimator.start();
    }
  }

  /**
   * Listeners added here are dropped by the next animated show, which clears all listeners.
   */
  public void addListener(Animator.AnimatorListener animatorListener)
  {
    visibilityAnimator.addListener(animatorListener);
  }

  public void removeAllListeners()
  {
    visibilityAnimator.removeAllListeners();
  }


  /**
   * Runs before each draw until the view has a positive size, then sets up the radar circle once
   * and removes itself.
   */
  private class LayoutSizeListener implements ViewTreeObserver.OnPreDrawListener
  {
    @Override public boolean onPreDraw()
    {
      int width = getWidth();
      int height = getHeight();

      int size;
      // The circle fits the smaller dimension minus the padding along it. E.g. 1080x1920 with 32
      // px padding on each side gives 1016, which is then capped at maxCircleSize (750 at 3x
      // density).
      if (width < height) //Portrait
      {
        size = width - (getPaddingStart() + getPaddingEnd());
      }
      else
      {
        size = height - (getPaddingTop() + getPaddingBottom());
      }

      if (size > 0)
      {
        size = Math.min(maxCircleSize, size);

        float r = size * 0.5f;
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());

        int[] colors = {Color.TRANSPARENT, Color.WHITE};

        float[] pos = {0.f, 1.0f};

        // The gradient centre is the circle's centre (r, r), but its radius is the full size. At
        // the oval's edge, r from the centre, the colour is therefore only halfway from
        // transparent to white.
        Shader radialGradient = new RadialGradient(r, r, size, colors, pos, Shader.TileMode.CLAMP);
        circle.getPaint().setShader(radialGradient);
        radarView.setBackground(circle);

        // The cast assumes the radar view sits in a LinearLayout in the inflated layout; other
        // layout params would throw ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) radarView.getLayoutParams();
        layoutParams.height = size;
        layoutParams.width = size;
        radarView.setLayoutParams(layoutParams);

        // Scale 0 is the radar animator's start value, so each pulse grows from nothing.
        radarView.setScaleX(0);
        radarView.setScaleY(0);

        radarAnimator.start();

        // Removed so the circle is built only once; later size changes do not rebuild it.
        getViewTreeObserver().removeOnPreDrawListener(this);
      }
      // Returning false cancels the current draw pass, so the frame where the circle is set up is
      // drawn again with its new size. Before that, frames are drawn as they are.
      return size <= 0;
    }
  }
}
