/*
 * A FrameLayout whose three constructors pass their arguments straight to the parent, so it can be
 * built from code or inflated from XML like a plain FrameLayout.
 */
package de.quavanex.app.frontend.components;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DragActionRow extends FrameLayout {

    private PointF startPoint;

    public DragActionRow(Context context) {
        super(context);
    }

    public DragActionRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragActionRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
