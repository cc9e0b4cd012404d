package de.quavanex.app.frontend.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Horizontal streamlined shape: a small circle on the left, a large one on the right, joined by a
 * waisted body.
 */
public class FluidStretchDrawable extends Drawable {

    private final Paint mPaint = new Paint();
    private Path mPath;

    /**
     * A streamlined shape filled with the given color.
     */
    public FluidStretchDrawable(int fillColor) {
        mPaint.setColor(fillColor);
    }

    @Override
    public void draw(Canvas canvas) {
        final float width = canvas.getWidth();
        final float height = canvas.getHeight();

        final float radius = height * 0.5f;
        final float smallRadius = radius * 0.5f;
        final float center = width * 0.5f;
        // Wider drawables get a smaller shift and a deeper waist. The cap keeps the control points
        // between 0.15h and 0.85h. Example: 200x40 gives min(34, 10.4) = 10.4.
        final float centerShift = Math.min(height * 0.85f, (1.3f * height * height) / width);

        // The body ends at width - radius - smallRadius, inside the large circle. Example: 200 -
        // 30 = 170, with that circle spanning x 160 to 200.
        Path path = constructPath(mPath, width - (radius + smallRadius), height, smallRadius, center, centerShift);

        canvas.drawPath(path, mPaint);

        // The small circle is centered at x = smallRadius, where the path starts and ends, so the
        // left end is rounded.
        canvas.drawCircle(smallRadius, radius, smallRadius, mPaint);
        canvas.drawCircle(width - radius, radius, radius, mPaint);
    }

    /**
     * Returns a Path for a streamlined shape for the given width.
     *
     * @param rectWidth The x position where the shape ends on the right
     * @param height    The height of the drawable
     * @param center    The x position of the control point of the curves
     * @return The Path of the streamlined shape
     */
    public Path constructPath(Path path, float rectWidth, float height, float smallRadius, float center, float centerShift) {
        // Rewinding lets a caller reuse one Path across draws. A null path gets a fresh one.
        if (path == null) {
            path = new Path();
        } else {
            path.rewind();
        }
        // Top edge from the small circle to 7.5% height, then a straight right edge to 92.5%. The
        // bottom edge mirrors the top through centerShift.
        path.moveTo(smallRadius, height * 0.5f - smallRadius);
        path.quadTo(center, height - centerShift, rectWidth, height * 0.075f);
        path.lineTo(rectWidth, height * 0.925f);
        path.quadTo(center, centerShift, smallRadius, height * 0.5f + smallRadius);
        path.close();

        return path;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
