/*
 * Binds and unbinds the four views of MapUISettingsFragmentSingular. inject looks up each view by
 * its layout id through the ButterKnife finder, casts it to the field's declared type and stores
 * it on the target. reset sets the same four fields back to null.
 */
package de.quavanex.app.frontend.fragments;

import android.view.View;

import butterknife.ButterKnife;

import de.quavanex.app.R;

public class MapUISettingsFragmentSingular$$ViewInjector {
  /**
   * findRequiredView throws, naming the quoted field, when an id is absent. Every id used here
   * must therefore exist in the view hierarchy passed as source.
   */
  public static void inject(ButterKnife.Finder finder, final de.quavanex.app.frontend.fragments.MapUISettingsFragmentSingular target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fmuis_price_range_seekbar, "field 'mPriceRangeSeekBar'");
    target.mPriceRangeSeekBar = (android.widget.SeekBar) view;
    view = finder.findRequiredView(source, R.id.fmuis_price_range_start, "field 'mPriceRangeStart'");
    target.mPriceRangeStart = (de.quavanex.app.frontend.components.PriceTextView) view;
    view = finder.findRequiredView(source, R.id.fmuis_price_range_end, "field 'mPriceRangeEnd'");
    target.mPriceRangeEnd = (de.quavanex.app.frontend.components.PriceTextView) view;
    view = finder.findRequiredView(source, R.id.fmuis_switch_hide_closed, "field 'mHideClosedSwitch'");
    target.mHideClosedSwitch = (de.quavanex.app.frontend.components.FluidSwitch) view;
  }

  public static void reset(de.quavanex.app.frontend.fragments.MapUISettingsFragmentSingular target) {
    target.mPriceRangeSeekBar = null;
    target.mPriceRangeStart = null;
    target.mPriceRangeEnd = null;
    target.mHideClosedSwitch = null;
  }
}
