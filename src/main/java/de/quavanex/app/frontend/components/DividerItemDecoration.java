package de.quavanex.app.frontend.components;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the rows of a vertical list: px below every row and above the first one.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public DividerItemDecoration(int px) {
        mSpace = px;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, parent.getChildAdapterPosition(view) == 0 ? mSpace : 0, 0, mSpace);
    }
}
