/*
 * Draws a map pin: a logo bitmap in the top-left and, below it, a rounded white label with the
 * price, or a gray placeholder when there is no price or the place is closed. The constructor
 * scales the logo to the given size and prepares a bold anti-aliased paint; sizes that depend on
 * the canvas are computed on the first draw and kept. Prices are integers in thousandths, shown
 * with three decimals and the last digit drawn smaller.
 */
package de.quavanex.app.frontend.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.devspark.robototextview.util.RobotoTypefaceManager;

import de.quavanex.app.backend.Utils;

import java.text.DecimalFormat;

public class FluidPricePin extends Drawable {

    /**
     * A price of 1459 is shown as 1.459.
     */
    private final DecimalFormat priceFormat = new DecimalFormat("0.000");

    private final int mPrice;

    private final boolean mIsOpen, mHasPrice;
    private final Paint mPaint;
    private final Bitmap mLogo;

    private int mWidth, mHeight; // we simply take the size of the surface
    private int mPinHeadRadius;
    private int mTextSize;

    public FluidPricePin(Context context, int logoResId, final int price, final int width, final int height, final boolean isOpen, boolean hasPrice) {
        mPrice = price;
        mIsOpen = isOpen;
        mHasPrice = hasPrice;

        mPaint = new Paint();
        Typeface tf = RobotoTypefaceManager.obtainTypeface(context, RobotoTypefaceManager.Typeface.ROBOTO_BOLD);
        mPaint.setTypeface(tf);
        mPaint.setAntiAlias(true);

        Drawable logo = context.getResources().getDrawable(logoResId);
        mLogo = Utils.drawableToBitmap(logo, width, height);
    }

    @Override
    public void draw(Canvas canvas) {
        // some calculations depend on the size of the canvas,
        // so they are done on the first draw
        if  (mWidth == 0) {
            mWidth = canvas.getWidth();
            mHeight = canvas.getHeight();

            mPinHeadRadius = mWidth / 2;
            // For a 100 px wide canvas: head radius 50 and text size 39 (100 / 2.55 = 39.2,
            // truncated).
            mTextSize = (int) (mWidth / 2.55);
            mPaint.setTextSize(mTextSize);
        }

        final String price = getPriceString(mPrice, mIsOpen, mHasPrice);

        // Draw the logo
        canvas.drawBitmap(mLogo, 0, 0, mPaint);

        // Draw the white price container
        mPaint.setColor(Color.WHITE);
        // The label band runs from 2.4 to 3.4 head radii down, so y 120 to 170 for radius 50, with
        // corner radius radius/5 in integer division, here 10.
        canvas.drawRoundRect(new RectF(0, mPinHeadRadius * 2.4f, mWidth, mPinHeadRadius * 3.4f),
                mPinHeadRadius / 5, mPinHeadRadius / 5, mPaint);

        // Draw the price text
        mPaint.setColor(Color.BLACK);
        // Restores full size, since the previous draw may have left the paint at a smaller one.
        mPaint.setTextSize(mTextSize);

        if (mIsOpen && mHasPrice) {
            // All but the last character is measured at full size and the last at two thirds, so
            // the pair is centred as a whole: 1.459 gives a large 1.45 and a small 9.
            float firstLength = mPaint.measureText(price, 0, price.length() - 1);

            mPaint.setTextSize(mTextSize * 0.66f);
            float secondLength = mPaint.measureText(price, price.length() - 1, price.length());

            float totalLength = firstLength + secondLength;
            float textOffset = (mWidth - totalLength) * 0.5f;

            mPaint.setTextSize(mTextSize);
            // The baseline is one text size below the top of the band.
            canvas.drawText(price, 0, price.length() - 1, textOffset,
                    mPinHeadRadius * 2.4f + mTextSize, mPaint);

            mPaint.setTextSize(mTextSize * 0.66f);
            canvas.drawText(price, price.length() - 1, price.length(),
                    textOffset + firstLength, mPinHeadRadius * 2.4f + mTextSize, mPaint);
        } else {
            // The closed label is gray at three quarters size; the dash is gray at full size.
            mPaint.setColor(Color.GRAY);
            if (!mIsOpen)
                mPaint.setTextSize(mTextSize * 0.75f);
            float totalLength = mPaint.measureText(price, 0, price.length());
            float textOffset = (mWidth - totalLength) * 0.5f;
            canvas.drawText(price, 0, price.length(), textOffset,
                    mPinHeadRadius * 2.4f + mTextSize, mPaint);
        }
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

    private String getPriceString(final int price, final boolean isOpen, boolean hasPrice) {
        // Closed wins over price, so a closed place shows its label even with hasPrice set.
        if (!isOpen) {
            return "geschl.";
        } else if (!hasPrice) {
            return "-";
        } else
            return priceFormat.format(price / 1000d);
    }
}
