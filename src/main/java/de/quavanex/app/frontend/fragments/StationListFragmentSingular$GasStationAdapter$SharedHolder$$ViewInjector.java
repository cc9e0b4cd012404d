/*
 * Fills a station row holder's four view fields from a row view and nulls them again in reset.
 * ButterKnife.inject(this, v) in the SharedHolder constructor leads here, so every holder has its
 * views set before its first bind. Both price views are looked up, because binding shows one and
 * hides the other.
 */
package de.quavanex.app.frontend.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.devspark.robototextview.widget.RobotoTextView;

import de.quavanex.app.R;
import de.quavanex.app.frontend.components.FluidPriceTextView;

public class StationListFragmentSingular$GasStationAdapter$SharedHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final de.quavanex.app.frontend.fragments.StationListFragmentSingular.GasStationAdapter.SharedHolder target, Object source) {
    View view;
    // Uses the same row ids as the station page's header, so both screens share one row layout.
    view = finder.findRequiredView(source, R.id.rgs_price, "field 'price'");
    target.price = (RobotoTextView) view;
    view = finder.findRequiredView(source, R.id.rgs_price_new, "field 'priceDigital'");
    target.priceDigital = (FluidPriceTextView) view;
    view = finder.findRequiredView(source, R.id.rgs_first_line, "field 'line1'");
    target.line1 = (RobotoTextView) view;
    view = finder.findRequiredView(source, R.id.rgs_second_line, "field 'line2'");
    target.line2 = (RobotoTextView) view;
  }

  public static void reset(de.quavanex.app.frontend.fragments.StationListFragmentSingular.GasStationAdapter.SharedHolder target) {
    target.price = null;
    target.priceDigital = null;
    target.line1 = null;
    target.line2 = null;
  }
}
