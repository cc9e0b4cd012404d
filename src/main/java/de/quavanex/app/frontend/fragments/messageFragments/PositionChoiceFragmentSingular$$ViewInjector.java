/*
 * Binds the yes and no buttons of the inflated layout into PositionChoiceFragmentSingular's public
 * fields and unbinds them again. inject finds each view by id through the finder and casts it to
 * RobotoButton; reset sets both fields to null so the fragment no longer holds the views.
 */
package de.quavanex.app.frontend.fragments.messageFragments;

import android.view.View;

import butterknife.ButterKnife;

import com.devspark.robototextview.widget.RobotoButton;

import de.quavanex.app.R;

public class PositionChoiceFragmentSingular$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final de.quavanex.app.frontend.fragments.messageFragments.PositionChoiceFragmentSingular target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.btn_yes, "field 'btnYes'");
    target.btnYes = (RobotoButton) view;
    view = finder.findRequiredView(source, R.id.btn_no, "field 'btnNo'");
    target.btnNo = (RobotoButton) view;
  }

  public static void reset(de.quavanex.app.frontend.fragments.messageFragments.PositionChoiceFragmentSingular target) {
    target.btnYes = null;
    target.btnNo = null;
  }
}
