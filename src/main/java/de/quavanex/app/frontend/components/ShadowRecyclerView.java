/*
 * Shows a list as a RecyclerView and paints a dark top shadow gradient over its children while the
 * adapter has items. The shadow's opacity starts at 0 and changes only through setShadowAlpha.
 */
package de.quavanex.app.frontend.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import de.quavanex.app.backend.Utils;

public class ShadowRecyclerView extends RecyclerView{

    private Paint paint;
    private int shadowHeight;

    public ShadowRecyclerView(Context context) {
        super(context);
        internalSetup();
    }

    public ShadowRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        internalSetup();
    }

    public ShadowRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        internalSetup();
    }

    private void internalSetup() {
        shadowHeight = Utils.dpToPx(getContext(), 36);
        paint = new Paint();
        // The gradient fades from mostly opaque black at the top to transparent at shadowHeight
        // (36dp); CLAMP keeps it transparent below that height.
        LinearGradient gradient = new LinearGradient(0.0f, 0.0f, 0.0f, shadowHeight, 0xAC000000, Color.TRANSPARENT, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
        paint.setAlpha(0);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The shadow is drawn after the children so that it lies on top; nothing is drawn when
        // there is no adapter or no items.
        super.dispatchDraw(canvas);
        if(getAdapter() != null && getAdapter().getItemCount() > 0){
            canvas.drawRect(0.0f, 0.0f, canvas.getWidth(), shadowHeight, paint);
        }
    }

    /**
     * Paint alpha runs from 0 to 255; no invalidate is issued here, so the change shows on the
     * next draw.
     */
    public void setShadowAlpha(int alpha) {
        paint.setAlpha(alpha);
    }
}
