/*
 * Binds the station list fragment's views to its public fields and clears them again. inject looks
 * up five views by id in the given source, casts each to the field's declared type and assigns it
 * to the fragment. reset sets the same five fields back to null. A view missing from the source
 * makes findRequiredView fail, and the quoted field name is included in its error message.
 */
package de.quavanex.app.frontend.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.devspark.robototextview.widget.RobotoTextView;

import de.quavanex.app.R;
import de.quavanex.app.frontend.components.EmptyListView;
import de.quavanex.app.frontend.components.ShadowRecyclerView;

public class StationListFragmentSingular$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final de.quavanex.app.frontend.fragments.StationListFragmentSingular target, Object source) {
    View view;
    // The order of lookups has no effect, because each id is found and cast on its own.
    view = finder.findRequiredView(source, R.id.ad_container, "field 'adContainer'");
    target.adContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.fsl_empty_view, "field 'mListEmptyView'");
    target.mListEmptyView = (EmptyListView) view;
    view = finder.findRequiredView(source, R.id.fsl_recycler_view, "field 'mRecyclerView'");
    target.mRecyclerView = (ShadowRecyclerView) view;
    view = finder.findRequiredView(source, R.id.fsl_network_error_view, "field 'mNetworkErrorView'");
    target.mNetworkErrorView = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.fsl_network_error_text, "field 'mNetworkErrorText'");
    target.mNetworkErrorText = (RobotoTextView) view;
  }

  /**
   * After reset, any access to these fields throws a NullPointerException until inject runs again.
   */
  public static void reset(de.quavanex.app.frontend.fragments.StationListFragmentSingular target) {
    target.adContainer = null;
    target.mListEmptyView = null;
    target.mRecyclerView = null;
    target.mNetworkErrorView = null;
    target.mNetworkErrorText = null;
  }
}
