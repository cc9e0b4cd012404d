/*
 * Binds the station detail fragment's view fields to the views in its layout, and clears them
 * again. inject asks the ButterKnife finder for each required view in source by resource id and
 * casts it into the matching public field of target. reset sets the same thirteen fields to null.
 * Call inject before the fragment touches these fields; after reset they are null until the next
 * inject.
 */
package de.quavanex.app.frontend.fragments;

import android.view.View;

import butterknife.ButterKnife;

import de.quavanex.app.R;

public class StationDetailFragmentSingular$$ViewInjector {
  /**
   * Each cast assumes the layout declares that id with that view type (or a subclass); any other
   * type fails with a ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final de.quavanex.app.frontend.fragments.StationDetailFragmentSingular target, Object source) {
    View view;
    // The quoted text names the field it is looked up for, so the finder's report points at the
    // right field when the id is absent from source.
    view = finder.findRequiredView(source, R.id.fsd_header_container, "field 'headerContainer'");
    target.headerContainer = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.fsd_timestamp, "field 'timestamp'");
    target.timestamp = (com.devspark.robototextview.widget.RobotoTextView) view;
    view = finder.findRequiredView(source, R.id.fsd_name, "field 'stationName'");
    target.stationName = (com.devspark.robototextview.widget.RobotoTextView) view;
    view = finder.findRequiredView(source, R.id.fsd_address, "field 'stationAddress'");
    target.stationAddress = (com.devspark.robototextview.widget.RobotoTextView) view;
    view = finder.findRequiredView(source, R.id.fsd_opening_times, "field 'stationOpeningTimes'");
    target.stationOpeningTimes = (com.devspark.robototextview.widget.RobotoTextView) view;
    view = finder.findRequiredView(source, R.id.fsd_station_logo, "field 'stationLogo'");
    target.stationLogo = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.fsd_price_e5, "field 'stationPriceE5'");
    target.stationPriceE5 = (de.quavanex.app.frontend.components.PriceTextView) view;
    view = finder.findRequiredView(source, R.id.fsd_price_e10, "field 'stationPriceE10'");
    target.stationPriceE10 = (de.quavanex.app.frontend.components.PriceTextView) view;
    view = finder.findRequiredView(source, R.id.fsd_price_diesel, "field 'stationPriceDiesel'");
    target.stationPriceDiesel = (de.quavanex.app.frontend.components.PriceTextView) view;
    view = finder.findRequiredView(source, R.id.fsd_complaints_btn, "field 'btnComplaints'");
    target.btnComplaints = (com.devspark.robototextview.widget.RobotoButton) view;
    view = finder.findRequiredView(source, R.id.fsd_btn_navigate, "field 'btnNavigate'");
    target.btnNavigate = (android.widget.ImageButton) view;
    view = finder.findRequiredView(source, R.id.fsd_btn_location, "field 'btnLocation'");
    target.btnLocation = (android.widget.ImageButton) view;
    view = finder.findRequiredView(source, R.id.fsd_prediction_chart, "field 'predictionChart'");
    target.predictionChart = (de.quavanex.app.frontend.components.FluidPredictionChart) view;
  }

  /**
   * Nulls every field that inject assigns, so target stops holding views from a hierarchy that is
   * gone. Any use of these fields before the next inject sees null.
   */
  public static void reset(de.quavanex.app.frontend.fragments.StationDetailFragmentSingular target) {
    target.headerContainer = null;
    target.timestamp = null;
    target.stationName = null;
    target.stationAddress = null;
    target.stationOpeningTimes = null;
    target.stationLogo = null;
    target.stationPriceE5 = null;
    target.stationPriceE10 = null;
    target.stationPriceDiesel = null;
    target.btnComplaints = null;
    target.btnNavigate = null;
    target.btnLocation = null;
    target.predictionChart = null;
  }
}
