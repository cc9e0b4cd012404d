/*
 * Holds a bottom margin and a side margin in public fields, which the getters return unchanged;
 * callers can also set the fields directly.
 */
package de.quavanex.app.frontend.components;

public class FluidFAB
{
  public  int mMarginBottom;
  public  int mMarginSide;

  public void setTranslationX(float transX) {}

  public void setTranslationY(float transY) {}

  public void setTranslationYAdjusted(int maxTranslation, float value, float endValue)
  {
  }

  public void setTranslationXAdjusted(int maxTranslation, int totalScroll,
                                      float scrim, float t)
  {
  }

  public int getMarginBottom()
  {
    return mMarginBottom;
  }

  public int getMarginSide()
  {
    return mMarginSide;
  }
}
