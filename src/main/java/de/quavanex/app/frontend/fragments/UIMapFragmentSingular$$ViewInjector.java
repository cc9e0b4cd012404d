/*
 * Binds four views from a layout source to the map fragment's fields and clears them again. inject
 * looks up each id through the finder and casts the view to the field's type, and reset sets the
 * same four fields back to null so the views can be released.
 */
package de.quavanex.app.frontend.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import de.quavanex.app.R;
import de.quavanex.app.frontend.components.DragPager;

public class UIMapFragmentSingular$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final UIMapFragmentSingular target, Object source) {
        View view;
        // The description string names the field that the finder reports when this required view
        // is absent from the source.
        view = finder.findRequiredView(source, R.id.fum_container, "field 'mContainer'");
        target.mContainer = (FrameLayout) view;
        view = finder.findRequiredView(source, R.id.fum_no_location_ui, "field 'mNoLocationContainer'");
        target.mNoLocationContainer = (RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.fum_pager, "field 'mPager'");
        target.mPager = (DragPager) view;
        view = finder.findRequiredView(source, R.id.fum_message_container, "field 'mMessageContainer'");
        target.mMessageContainer = (FrameLayout) view;
    }

    /**
     * Clears exactly the fields that inject set, so both methods have to change together whenever
     * a bound view is added or removed.
     */
    public static void reset(UIMapFragmentSingular target) {
        target.mContainer = null;
        target.mNoLocationContainer = null;
        target.mPager = null;
        target.mMessageContainer = null;
    }
}
