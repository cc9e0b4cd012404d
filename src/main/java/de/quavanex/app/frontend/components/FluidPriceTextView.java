/*
 * Draws a non-negative integer of up to four digits as white seven-segment figures that fill the
 * whole view. onDraw passes the canvas size and the stored number to drawNumber. drawNumber splits
 * the width into equal digit cells with gaps between them, takes digits most-significant first and
 * hands each to drawDigit; the last cell gets a narrower, shorter box in the upper part. drawDigit
 * maps a digit to the segments it lights, and getPath builds one closed polygon per segment from
 * the cell bounds. Zero is shown as four dashes, and setNumber stores a new value and requests a
 * redraw.
 */
package de.quavanex.app.frontend.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import de.quavanex.app.backend.Utils;

@SuppressWarnings("deprecation")
public class FluidPriceTextView extends View {

    /**
     * Shared by every draw pass and handed down to drawNumber and drawDigit; onDraw resets its
     * colour to white before each pass.
     */
    final Paint paint = new Paint();
    private static final int SIZE_DIVIDER = 10;
    /**
     * Divides segmentThickness into the gap left at each segment end in getPath, and divides
     * spacing into the top offset of the smaller last digit.
     */
    private static final int SPACING_DIVIDER = 6;

    /**
     * Value shown until setNumber is called; the default 1269 fills all four digit slots.
     */
    private int number = 1269;

    public FluidPriceTextView(Context context) { super(context); }
    public FluidPriceTextView(Context context, AttributeSet attrs) { super(context, attrs); }
    public FluidPriceTextView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(Color.WHITE);

        // The gap between digit cells is a fifteenth of the canvas width, e.g. 20 px on a 300 px
        // canvas; integer division makes it 0 on canvases narrower than 15 px.
        drawNumber(canvas, paint, canvas.getWidth(), canvas.getHeight(), number, canvas.getWidth() / 15);
    }

    /**
     * invalidate() only schedules a redraw, so the new value is read in the next onDraw.
     */
    public void setNumber(int number) {
        this.number = number;
        invalidate();
    }

    private void drawNumber(Canvas canvas, Paint paint, int width, int height, int number, int spacing) {
        // Negative values are rejected before log10 is applied, since the digit arithmetic below
        // assumes a non-negative number.
        if (number < 0) {
            throw new IllegalArgumentException("Can only draw positive numbers for now");
        }
        // log10 plus one, truncated, gives the decimal length: log10(1269) = 3.10 gives 4 and
        // log10(7) = 0 gives 1; the count is capped at four slots. For zero the result is not
        // used, because the zero branch lays out its own four slots.
        int digitCount = Math.min(4, (int)(Math.log10(number) + 1));

        Utils.v("FluidPriceTextView", "Digit count for " + number + ", is " + digitCount);
        // Holds the digits not yet drawn; each pass strips the leading digit with a modulo.
        int nextNumber = number;

        if (number == 0) {
            // Zero is shown as four dashes
            int drawWidth = width - (3 * spacing);
            // Three gaps between four cells: on a 300 px canvas with 20 px spacing each cell is
            // (300 - 60) / 4 = 60 px wide.
            final int digitWidth = drawWidth / 4;

            for (int i = 0; i < 4; i++) {
                if (i != 3) {
                    // Passing -1 reaches drawDigit's default case, which draws only the middle
                    // bar, so each cell shows a dash.
                    drawDigit(canvas, paint, 0, (i + 1) * digitWidth + spacing * i, height, digitWidth * i + spacing * i, -1);
                } else {
                    // The fourth dash uses the same reduced box as the last digit of a non-zero
                    // number.
                    drawDigit(canvas, paint, (spacing / SPACING_DIVIDER), digitWidth * i + (int)(digitWidth * 0.66f) + spacing * i, (int)(height * 0.55f), digitWidth * i + spacing * i, -1);
                }
            }
        } else {

            // Same gap arithmetic as in the zero branch, but for digitCount cells; a single digit
            // gets the whole width with no gap.
            int drawWidth = width - ((digitCount - 1) * spacing);
            final int digitWidth = drawWidth / digitCount;

            for (int i = 0; i < digitCount; i++) {
                // The integer part of dividing by the current place value: for 1269 this gives
                // 1269 / 1000 = 1, then 269 / 100 = 2, 69 / 10 = 6 and 9 / 1 = 9.
                int digit = (int) (nextNumber / Math.pow(10, digitCount - (i + 1)));
                // Drops the digit just taken, leaving 269, 69, 9 and finally 0 in the example
                // above.
                nextNumber = (int) (nextNumber % Math.pow(10, digitCount - (i + 1)));
                Utils.v("FluidPriceTextView", "digit is " + digit + ", number " + number + ", currentDigitCount " + (digitCount - i) + ", digitCount " + digitCount + ", mathPow " + Math.pow(10, digitCount - (i + 1)) + ", nextNumber " + nextNumber);

                // Only the final slot differs: its box starts spacing / 6 from the top, ends at
                // 55% of the height and is 66% of a cell wide; for the fourth 60 px cell with 20
                // px gaps this is left 240, right 279, top 3.
                if (i < digitCount - 1) {
                    // Cell i runs from left = i * (digitWidth + spacing) to left + digitWidth over
                    // the full height; with 60 px cells and 20 px gaps, i = 1 spans 80 to 140.
                    drawDigit(canvas, paint, 0, (i + 1) * digitWidth + spacing * i, height, digitWidth * i + spacing * i, digit);
                } else {
                    // The last digit is drawn smaller
                    drawDigit(canvas, paint, (spacing / SPACING_DIVIDER), digitWidth * i + (int)(digitWidth * 0.66f) + spacing * i, (int)(height * 0.55f), digitWidth * i + spacing * i, digit);
                }
            }
        }
    }

    /**
     * Names the seven segments of a figure; POS_TOP_CENTER has no case of its own in getPath and
     * is drawn by its default branch as the top bar.
     */
    private enum Position {
        POS_TOP_CENTER,
        POS_TOP_RIGHT,
        POS_BOTTOM_RIGHT,
        POS_BOTTOM_CENTER,
        POS_BOTTOM_LEFT,
        POS_TOP_LEFT,
        POS_CENTER
    }

    /**
     * Lights the segments of one digit inside the box from left to right and from top to bottom,
     * calling getPath once per segment and filling each closed path with the given paint; the
     * bounds arrive in the order top, right, bottom, left.
     */
    public void drawDigit(Canvas canvas, Paint paint, int top, int right, int bottom, int left, int digit) {
        switch (digit) {
            case 0:
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_RIGHT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_RIGHT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_LEFT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_LEFT), paint);
                break;
            case 1:
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_RIGHT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_RIGHT), paint);
                break;
            case 2:
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_RIGHT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_LEFT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_CENTER), paint);
                break;
            case 3:
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_RIGHT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_RIGHT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_CENTER), paint);
                break;
            case 4:
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_LEFT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_RIGHT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_RIGHT), paint);
                break;
            case 5:
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_LEFT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_RIGHT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_CENTER), paint);
                break;
            case 6:
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_LEFT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_RIGHT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_LEFT), paint);
                break;
            case 7:
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_RIGHT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_RIGHT), paint);
                break;
            case 8:
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_RIGHT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_RIGHT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_LEFT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_LEFT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_CENTER), paint);
                break;
            case 9:
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_RIGHT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_RIGHT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_BOTTOM_CENTER), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_TOP_LEFT), paint);
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_CENTER), paint);
                break;
            // Any value outside 0 to 9, such as the -1 passed for the zero display, draws only the
            // middle bar.
            default:
                canvas.drawPath(getPath(top, right, bottom, left, Position.POS_CENTER), paint);
        }
    }

    /**
     * Builds one closed polygon for a segment inside the box. Horizontal bars are trapezoids, the
     * four vertical bars are pentagons whose inner end comes to a point at the vertical middle,
     * and the centre bar is a hexagon pointed at both ends.
     */
    public Path getPath(int top, int right, int bottom, int left, Position position) {

        Path path = new Path();
        int height = bottom - top;
        int width = right - left;

        int segmentThickness;
        // Tall boxes take their thickness from the width and the others from the height: a 60 x
        // 200 cell gives 60 * 3 / 10 = 18, and a 100 x 50 box gives 50 / 10 = 5.
        if (height * 1.3f > width) {
            segmentThickness = (width * 3) / 10;
        } else {
            segmentThickness = height / 10;
        }

        // Inset applied at segment ends so that neighbouring segments leave a small gap, e.g. 18 /
        // 6 = 3 px; any thickness below 6 leaves no gap.
        int extra = segmentThickness / SPACING_DIVIDER;

        switch (position) {
            // The outer edge lies on the right border, and the inner edge, one thickness further
            // in, starts lower so its diagonal lines up with the top bar's bevelled end.
            case POS_TOP_RIGHT:
                path.moveTo(right, top + extra);
                path.lineTo(right, (height / 2) + top - ((segmentThickness / 2) + extra));
                path.lineTo(right - (segmentThickness / 2), (height / 2) + top - extra);
                path.lineTo(right - segmentThickness, (height / 2) + top - ((segmentThickness / 2) + extra));
                path.lineTo(right - segmentThickness, top + segmentThickness + extra);
                path.close();
                break;
            case POS_BOTTOM_RIGHT:
                path.moveTo(right, (height / 2) + top + (segmentThickness / 2) + extra);
                path.lineTo(right, bottom - extra);
                path.lineTo(right - segmentThickness, bottom - (segmentThickness + extra));
                path.lineTo(right - segmentThickness, (height / 2) + top + (segmentThickness / 2) + extra);
                path.lineTo(right - (segmentThickness / 2), (height / 2) + top + extra);
                path.close();
                break;
            // Mirror of the top bar: the long side sits on the bottom edge and the short side is
            // one thickness higher.
            case POS_BOTTOM_CENTER:
                path.moveTo(left + extra, bottom);
                path.lineTo(right - extra, bottom);
                path.lineTo(right - (segmentThickness + extra), bottom - segmentThickness);
                path.lineTo(left + segmentThickness + extra, bottom - segmentThickness);
                path.close();
                break;
            // Mirror of POS_BOTTOM_RIGHT, built from the left border inward.
            case POS_BOTTOM_LEFT:
                path.moveTo(left, (height / 2) + top + (segmentThickness / 2) + extra);
                path.lineTo(left, bottom - extra);
                path.lineTo(left + segmentThickness, bottom - (segmentThickness + extra));
                path.lineTo(left + segmentThickness, (height / 2) + top + (segmentThickness / 2) + extra);
                path.lineTo(left + (segmentThickness / 2), (height / 2) + top + extra);
                path.close();
                break;
            // Mirror of POS_TOP_RIGHT, built from the left border inward.
            case POS_TOP_LEFT:
                path.moveTo(left, top + extra);
                path.lineTo(left, (height / 2) + top - ((segmentThickness / 2) + extra));
                path.lineTo(left + (segmentThickness / 2), (height / 2) + top - extra);
                path.lineTo(left + segmentThickness, (height / 2) + top - ((segmentThickness / 2) + extra));
                path.lineTo(left + segmentThickness, top + segmentThickness + extra);
                path.close();
                break;
            // Centred on the vertical middle, top + height / 2, and reaching half a thickness
            // above and below it.
            case POS_CENTER:
                path.moveTo(left + (segmentThickness / 2) + extra, (height / 2) + top);
                path.lineTo(left + segmentThickness + extra, (height / 2) + top - (segmentThickness / 2));
                path.lineTo(right - (segmentThickness + extra), (height / 2) + top - (segmentThickness / 2));
                path.lineTo(right - ((segmentThickness / 2) + extra), (height / 2) + top);
                path.lineTo(right - (segmentThickness + extra), (height / 2) + top + (segmentThickness / 2));
                path.lineTo(left + segmentThickness + extra, (height / 2) + top + (segmentThickness / 2));
                path.close();
                break;

            // implicit TOP_CENTER
            default:
                // Top bar: the long edge lies along top, and the short inner edge sits one
                // thickness lower, inset by thickness + extra at both ends.
                path.moveTo(left + extra, top);
                path.lineTo(right - extra, top);
                path.lineTo(right - (segmentThickness + extra), top + segmentThickness);
                path.lineTo(left + segmentThickness + extra, top + segmentThickness);
                path.close();
        }

        return path;
    }
}
