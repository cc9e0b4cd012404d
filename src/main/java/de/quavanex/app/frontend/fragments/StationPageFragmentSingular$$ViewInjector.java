/*
 * Binds the station page fragment's six view fields to views found by id in a source, and nulls
 * them again in reset. Each view found is cast to its field's type. The title, price and digit
 * price views use the same row ids as the station list rows, while the outer container and
 * prediction chart have page-specific ids. A missing id makes findRequiredView fail, and the
 * message names the field.
 */
package de.quavanex.app.frontend.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.devspark.robototextview.widget.RobotoTextView;

import de.quavanex.app.R;
import de.quavanex.app.frontend.components.FluidPredictionChart;
import de.quavanex.app.frontend.components.FluidPriceTextView;

public class StationPageFragmentSingular$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final de.quavanex.app.frontend.fragments.StationPageFragmentSingular target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fsp_complete_container, "field 'completeContainer'");
    target.completeContainer = (LinearLayout) view;
    // The title container is looked up on its own, so a caller can reach the whole header as well
    // as the title and price views inside it.
    view = finder.findRequiredView(source, R.id.rgs_container_inner, "field 'titleContainer'");
    target.titleContainer = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.rgs_first_line, "field 'title'");
    target.title = (RobotoTextView) view;
    view = finder.findRequiredView(source, R.id.rgs_price, "field 'price'");
    target.price = (RobotoTextView) view;
    view = finder.findRequiredView(source, R.id.rgs_price_new, "field 'priceView'");
    target.priceView = (FluidPriceTextView) view;
    view = finder.findRequiredView(source, R.id.fsp_fluidchart, "field 'predictionChart'");
    target.predictionChart = (FluidPredictionChart) view;
  }

  /**
   * After reset, the page's getters return null until inject runs again.
   */
  public static void reset(de.quavanex.app.frontend.fragments.StationPageFragmentSingular target) {
    target.completeContainer = null;
    target.titleContainer = null;
    target.title = null;
    target.price = null;
    target.priceView = null;
    target.predictionChart = null;
  }
}
