/*
 * Binds seventeen views of the start screen to fields of StartScreen, and clears them again.
 * inject looks up each id in source through the finder, casts the view to the field's declared
 * type and stores it on target. reset sets the same fields to null. The two methods share only
 * target's fields, so inject must run before any field is read, and after reset every field stays
 * null until inject runs again.
 */
package de.quavanex.app.frontend.activities;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextSwitcher;

import butterknife.ButterKnife;

import com.devspark.robototextview.widget.RobotoButton;
import com.devspark.robototextview.widget.RobotoEditText;

import de.quavanex.app.R;
import de.quavanex.app.frontend.components.FluidDismissableFrameLayout;
import de.quavanex.app.frontend.components.FluidSwitch;
import de.quavanex.app.frontend.components.RecentCustomLocationsLayout;

public class StartScreen$$ViewInjector {
  /**
   * Every lookup is required. If an id is missing, findRequiredView fails, and the quoted string
   * names the field in that failure. If a view's class does not match its field, the cast throws
   * ClassCastException, and the fields after it stay unassigned.
   */
  public static void inject(ButterKnife.Finder finder, final StartScreen target, Object source) {
    View view;
    // The one local view is reused for every lookup. Each pair of lines reads one id and assigns
    // one field, so adding a binding means adding a matching pair here and a null assignment in
    // reset.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = (Toolbar) view;
    view = finder.findRequiredView(source, R.id.toolbar_title, "field 'toolbarTitle'");
    target.toolbarTitle = (TextSwitcher) view;
    view = finder.findRequiredView(source, R.id.toolbar_btn_map, "field 'toolbarButtonMap'");
    target.toolbarButtonMap = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.toolbar_fueltype, "field 'toolbarSpinnerType'");
    target.toolbarSpinnerType = (Spinner) view;
    // drawer_layout is bound to completeContainer, whose name differs from its id.
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'completeContainer'");
    target.completeContainer = (DrawerLayout) view;
    view = finder.findRequiredView(source, R.id.ad_container, "field 'adContainer'");
    target.adContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.list_container, "field 'listContainer'");
    target.listContainer = (FrameLayout) view;
    // The layout must declare this id as the custom dismissable layout and not a plain
    // FrameLayout, or this cast fails.
    view = finder.findRequiredView(source, R.id.list_overlay_container, "field 'listOverlayContainer'");
    target.listOverlayContainer = (FluidDismissableFrameLayout) view;
    view = finder.findRequiredView(source, R.id.map_container, "field 'mapContainer'");
    target.mapContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.left_drawer_container, "field 'leftDrawer'");
    target.leftDrawer = (ScrollView) view;
    view = finder.findRequiredView(source, R.id.dm_btn_feedback, "field 'menuFeedbackBtn'");
    target.menuFeedbackBtn = (RobotoButton) view;
    view = finder.findRequiredView(source, R.id.dm_btn_settings, "field 'menuSettingsBtn'");
    target.menuSettingsBtn = (RobotoButton) view;
    view = finder.findRequiredView(source, R.id.dm_loc_action_btn, "field 'menuLocationBtn'");
    target.menuLocationBtn = (ImageButton) view;
    view = finder.findRequiredView(source, R.id.dm_loc_progress_spinner, "field 'menuLocationProgressSpinner'");
    target.menuLocationProgressSpinner = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.dm_loc_et, "field 'menuLocationField'");
    target.menuLocationField = (RobotoEditText) view;
    view = finder.findRequiredView(source, R.id.dm_location_history, "field 'menuRecentCustomLocations'");
    target.menuRecentCustomLocations = (RecentCustomLocationsLayout) view;
    view = finder.findRequiredView(source, R.id.dm_switch_hide_closed, "field 'menuHideClosedSwitch'");
    target.menuHideClosedSwitch = (FluidSwitch) view;
  }

  /**
   * Nulls the same seventeen fields that inject assigns, in the same order. It only drops the
   * references and does not change the views themselves.
   */
  public static void reset(StartScreen target) {
    target.toolbar = null;
    target.toolbarTitle = null;
    target.toolbarButtonMap = null;
    target.toolbarSpinnerType = null;
    target.completeContainer = null;
    target.adContainer = null;
    target.listContainer = null;
    target.listOverlayContainer = null;
    target.mapContainer = null;
    target.leftDrawer = null;
    target.menuFeedbackBtn = null;
    target.menuSettingsBtn = null;
    target.menuLocationBtn = null;
    target.menuLocationProgressSpinner = null;
    target.menuLocationField = null;
    target.menuRecentCustomLocations = null;
    target.menuHideClosedSwitch = null;
  }
}
