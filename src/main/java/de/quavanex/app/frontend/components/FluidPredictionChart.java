/*
 * Draws a step chart of predicted fuel prices for one petrol station across a 25-hour window that
 * starts at the current time. While attached, the view takes events from the default EventBus. A
 * matching PredictionsEvent stores the price points, finds the min, max and spread for the
 * selected fuel type, and asks for a redraw. A PriceTypeSelectedEvent switches the fuel type and
 * recomputes the range. onDraw measures the grid lazily, draws the price and hour grid, and traces
 * the series. A station must be set before predictions are queried or events arrive, because both
 * paths read its id.
 */
package de.quavanex.app.frontend.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import de.quavanex.app.R;
import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.PredictionsEvent;
import de.quavanex.app.backend.events.PriceTypeSelectedEvent;
import de.quavanex.app.backend.network.DataFetcher;
import de.quavanex.app.backend.network.pojo.predictions.PricePoint;
import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.MutableDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class FluidPredictionChart extends View {


    /* Config */
    private static final int TOTAL_TIMESPAN = 1000 * 60 * 60 * 25;
    /**
     * Vertical hour lines are 4 hours apart, inside the 25-hour window that spans the grid width.
     * Both values are in milliseconds and fit in an int, since 25 h is 90,000,000 ms.
     */
    private static final int LINE_TIME_DISTANCE = 1000 * 60 * 60 * 4;

    /* Config */
    private float gridStrokeWidth = 1f;
    private float graphStrokeWidth = 4f;
    private float textPriceSize;
    private float textTimeSize;

    /**
     * These defaults apply only to the one-argument constructor; setAttributes replaces them when
     * the view is inflated from XML.
     */
    private int graphColor = Color.parseColor("#ffeb3535");
    private int gridColorDark = Color.BLACK;
    private int gridColorLight = Color.parseColor("#cccccc");

    private static final String TAG = "FluidPredictionChart";

    private Paint paint;
    /**
     * A null list means nothing has arrived yet, and onDraw shows the loading text. An empty list
     * means constant prices.
     */
    private ArrayList<PricePoint> predictionData;

    /**
     * When this is false, the next onDraw recomputes the grid. It is reset on new data, on a fuel
     * type change and on every onMeasure.
     */
    private boolean chartMeasured;

    private Point priceItemPadding, timeItemPadding;
    private Rect priceItemDimensions, timeItemDimensions;
    /**
     * Stays 0 until a PriceTypeSelectedEvent arrives. It selects which price of each PricePoint is
     * read.
     */
    private int currentFuelType;
    private DecimalFormat priceFormatter;

    private DateTimeFormatter longDateFormatter;
    private DateTimeFormatter timeFormatter;
    private MutableDateTime startDateTime;

    private long startTime, endTime;
    private int startHourLineTime, timeSpan;

    private PredictionListener predictionListener;
    /**
     * Prices are integers that the legend divides by 1000, so a stored 1459 prints as 1.459.
     */
    private int maxFuelPrice;
    private int minFuelPrice;
    private int priceSpread;

    private Rect gridDimens;
    private PetrolStation station;

    /**
     * Counts intervals, not lines, so drawGrid draws lineYCount + 1 horizontal lines.
     */
    private int lineYCount;
    private int lineYDistance;

    /**
     * Recorded once, on the first onMeasure where both fields are still zero.
     */
    private int originalWidth;
    private int originalHeight;
    /**
     * Set by erase and consumed by the next onDraw.
     */
    private boolean clearCanvas;

    public FluidPredictionChart(Context context) {
        super(context);
        prepare();
    }

    public FluidPredictionChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(context, attrs);
        prepare();
    }

    public FluidPredictionChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttributes(context, attrs);
        prepare();
    }

    private void setAttributes(Context context, AttributeSet attrs) {
        // The TypedArray is recycled right after the three colours are read, as the Android API
        // requires.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FluidPredictionChart);
        graphColor = a.getColor(R.styleable.FluidPredictionChart_chartGraphColor, Color.parseColor("#ffeb3535"));
        gridColorDark = a.getColor(R.styleable.FluidPredictionChart_chartGridColorDark, Color.BLACK);
        gridColorLight = a.getColor(R.styleable.FluidPredictionChart_chartGridColorLight, Color.parseColor("#cccccc"));
        a.recycle();
    }

    /**
     * EventBus finds this method by its onEvent name. Because registration is sticky, the last
     * posted fuel type is delivered again on attach. Without data, only the type is stored, and it
     * is used when predictions arrive.
     */
    public void onEvent(PriceTypeSelectedEvent event) {
        currentFuelType = event.getPriceType();
        if(predictionData != null) {
            setMaxMinPrice();
            chartMeasured = false;
        }
        invalidate();
    }

    public void setPredictionListener(PredictionListener predictionListener) {
        this.predictionListener = predictionListener;
    }

    public void onEvent(PredictionsEvent event) {
        // Events for other stations and failed requests are ignored, so any chart already shown
        // stays unchanged. This line needs a non-null station.
        if(event.getId().equals(station.getId()) && event.isSuccess()){
            ArrayList<PricePoint> predictions = event.getPredictions();
            setPredictionData(predictions);
        }
    }

    public void setPriceItemPadding(int x, int y) {
        this.priceItemPadding = new Point(x, y);
    }

    public void setTimeItemPadding(int x, int y) {
        this.timeItemPadding = new Point(x, y);
    }

    public void setPetrolStation(PetrolStation station) {
        this.station = station;
    }

    public void queryPredictions() {
        // This checks only the id; a null station fails earlier with a NullPointerException.
        if(station.getId() == null)
            throw new IllegalStateException("Need to set a station Id before querying predictions");
        DataFetcher.fetchPricePredictions(station.getId());
    }

    public void queryPredictions(PetrolStation station) {
        setPetrolStation(station);
        queryPredictions();
    }

    private void prepare() {
        paint = new Paint();
        paint.setAntiAlias(true);

        // Only a reusable holder. drawGrid resets it to the current time on every frame.
        startDateTime = new MutableDateTime(System.currentTimeMillis());

        textPriceSize = Utils.dpToPx(getContext(), 12);
        textTimeSize = Utils.dpToPx(getContext(), 12);

        longDateFormatter = DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss");
        timeFormatter = DateTimeFormat.forPattern("HH:mm");

        priceFormatter = new DecimalFormat("0.000");

        int standardPricePadding = Utils.dpToPx(getContext(), 10);
        int standardTimePadding = Utils.dpToPx(getContext(), 10);

        setPriceItemPadding(standardPricePadding, standardPricePadding);
        setTimeItemPadding(standardTimePadding, standardTimePadding);

        // Sample strings give the space that price and time labels take. getGridDimensions and the
        // label positions depend on these sizes, which are measured once here.
        priceItemDimensions = measureTextDimensions("1.000", textPriceSize);
        timeItemDimensions = measureTextDimensions("00:00", textTimeSize);

    }

    private void setPredictionData(ArrayList<PricePoint> predictionData) {
        if(predictionListener != null) {
            // The listener is called before the field changes. The second argument is true only
            // for the first delivery, when the old list is still null.
            predictionListener.onPrediction(predictionData, this.predictionData == null);
        }
        this.predictionData = predictionData;

        // An empty list keeps the previous range, which is harmless because onDraw shows the
        // constant-price text instead of the grid.
        if(this.predictionData.size() > 0) {
            setMaxMinPrice();
        }

        chartMeasured = false;

        invalidate();
    }

    /**
     * Zero is the starting value for both bounds, and the min check also accepts any price while
     * the min is still 0, so the first price seeds it. Example: 1489, 1459, 1499 gives min 1459,
     * max 1499 and spread 40.
     */
    private void setMaxMinPrice() {
        minFuelPrice = 0;
        maxFuelPrice = 0;
        for(int j = 0; j < predictionData.size(); j++) {
            int price = predictionData.get(j).getPrice(currentFuelType);
            if(price > maxFuelPrice)
                maxFuelPrice = price;
            if(price < minFuelPrice || minFuelPrice == 0)
                minFuelPrice = price;
        }
        priceSpread = maxFuelPrice - minFuelPrice;
        Utils.d(TAG, "Station " + station.getId() +
                ": " + minFuelPrice +
                " - " + maxFuelPrice +
                ", spread " + priceSpread);
    }

    private Point getPriceLegendPadding() {
        return priceItemPadding;
    }

    private Point getTimeLegendPadding() {
        return timeItemPadding;
    }

    private Rect getPriceLegendItemDimensions() {
        return priceItemDimensions;
    }

    private Rect getTimeLegendItemDimensions() {
        return timeItemDimensions;
    }

    /**
     * A spread of 0, where all prices are equal, leaves the count and distance at 0. Then drawGrid
     * draws only the bottom line, and every point sits on it.
     */
    private void measureChart(int w, int h) {
        Utils.d(TAG, "Measuring chart, pd available "+(predictionData != null)+", w " + w + ", h " + h);
        gridDimens = getGridDimensions(w, h);
        if(priceSpread > 0) {
            // There is one grid interval per 10 price units. A spread of 40 gives 4 intervals, and
            // on a 400 px grid they are 100 px apart. A spread under 10 gives one interval.
            lineYCount = Math.max(1, priceSpread / 10);
            // Integer division: any leftover pixels stay unused at the top of the grid.
            lineYDistance = gridDimens.height() / lineYCount;
        } else {
            lineYCount = 0;
            lineYDistance = 0;
        }
    }

    private Rect getGridDimensions(int w, int h) {
        Rect gridRect = new Rect();

        // Leaves room on the left for one price label plus its horizontal gap.
        gridRect.left = getPaddingLeft() + getPriceLegendItemDimensions().width() + getPriceLegendPadding().x;

        // Leaves half a time label on the right, so a label centred on a line near the edge still
        // fits.
        gridRect.right = w - (getPaddingRight() + (getTimeLegendItemDimensions().width() / 2));

        // Half a price label fits the label centred on the top line. Above that sits the row of
        // time labels that onDraw writes above the grid, plus its gap.
        gridRect.top = getPaddingTop() + (getPriceLegendItemDimensions().height() / 2) + getTimeLegendItemDimensions().height() + getTimeLegendPadding().y;

        // Leaves room below the grid for the hour labels that drawGrid writes.
        gridRect.bottom = h - (getPaddingBottom() + getTimeLegendItemDimensions().height() + getTimeLegendPadding().y);

        Utils.d(TAG, "Measured grid: " + gridRect + " (w " + w + ", h " + h + ")");
        Utils.d(TAG, "bottom: " +h+" - (" + getPaddingBottom() +" + " + getTimeLegendItemDimensions().height() +" + "+ getTimeLegendPadding().y +")");

        return gridRect;
    }

    private Rect measureTextDimensions(String text, float textSize) {
        Rect legendItemBounds = new Rect();
        paint.setTextSize(textSize);
        paint.getTextBounds(text, 0, text.length(), legendItemBounds);
        Utils.d(TAG, "Text measured: " + text + ", w "+legendItemBounds.width() + ", h "+legendItemBounds.height());
        return legendItemBounds;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Sticky registration replays the most recent sticky events at once, so a chart attached
        // after the fetch still gets its data.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this, the bus would keep delivering events to a detached view.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(),
                heightMeasureSpec);
        Utils.d(TAG, "onMeasure, w " + width + ", h " + height);

        // Remember the first measured size
        setOriginalDimensions(width, height);

        setMeasuredDimension(width, height);
        // The size may have changed, so the grid must be rebuilt from the new canvas size on the
        // next draw.
        chartMeasured = false;
    }

    private void setOriginalDimensions(int width, int height) {
        // Both fields start at 0, so only the first call with a non-zero size stores it.
        if(originalHeight + originalWidth == 0) {
            originalWidth = width;
            originalHeight = height;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(clearCanvas) {
            // The canvas is cleared once, and then the normal drawing below runs in the same
            // frame.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            clearCanvas = false;
        }

        if(predictionData != null) {
            int width = canvas.getWidth();
            int height = canvas.getHeight();

            if(predictionData.size() > 0) {

                if(!chartMeasured) {
                    // drawGrid runs before any getGraphPoint call, because it sets startTime,
                    // which the x positions are measured from.
                    measureChart(width, height);
                }

                drawGrid(canvas);

                paint.setColor(graphColor);
                paint.setStrokeWidth(graphStrokeWidth);

                // A value of 0 means no upper time label has been drawn yet in this frame.
                int oldX = 0;
                for(int i = 0; i < predictionData.size()-1; i++) {
                    PricePoint currentP = predictionData.get(i);
                    PricePoint nextP = predictionData.get(i + 1);

                    Point current = getGraphPoint(currentP);
                    Point next = getGraphPoint(nextP);

                    Utils.v(TAG, "Draw lines "+ current +", "+next);

                    // The label's left edge, chosen so the label is centred on the point's x.
                    int newX = next.x - (timeItemDimensions.width() / 2);

                    // A label is drawn only if it starts past the end of the previous one and
                    // before the grid's right edge. Example: with a width of 30 and oldX 100, a
                    // newX of 125 fails because 130 is not below 125.
                    if((oldX == 0 || oldX + timeItemDimensions.width() < newX) && newX < gridDimens.right) {
                        paint.setStrokeWidth(gridStrokeWidth);
                        paint.setColor(gridColorDark);
                        canvas.drawLine(
                                next.x,
                                gridDimens.top - (timeItemPadding.y * 0.4f),
                                next.x,
                                gridDimens.bottom,
                                paint
                        );

                        // Characters 11 to 15 of the timestamp are the HH:mm part of the pattern
                        // that longDateFormatter parses.
                        canvas.drawText(nextP.tstamp.substring(11,16),
                                newX,
                                gridDimens.top - timeItemPadding.y,
                                paint
                        );

                        oldX = newX;
                    }

                    // The label branch changed the paint, so graph settings are restored before
                    // each segment.
                    paint.setColor(graphColor);
                    paint.setStrokeWidth(graphStrokeWidth);

                    if(i == 0) {
                        // draw fromStart
                        canvas.drawLine(
                                gridDimens.left,
                                current.y,
                                current.x,
                                current.y,
                                paint
                        );
                    }
                    // The x position is clamped to the grid's right edge, so points past the
                    // window stop at the border.
                    int nextX = Math.min(gridDimens.right, next.x);
                    // Each segment is a step: it holds the current price horizontally, then jumps
                    // vertically to the next price.
                    canvas.drawLine(current.x, current.y, nextX, current.y, paint);

                    canvas.drawLine(nextX, current.y, nextX, next.y, paint);

                }
            }
            else {
                // An empty list shows a centred constant-price message. The alignment is then set
                // back to LEFT, because every other drawText call expects left alignment.
                paint.setColor(gridColorDark);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(textTimeSize);
                canvas.drawText("Preis bleibt konstant",
                        getWidth()/2,
                        getHeight()/2 + timeItemDimensions.height()/2,
                        paint
                );
                paint.setTextAlign(Paint.Align.LEFT);
            }
        }
        else {
            paint.setColor(gridColorDark);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(textTimeSize);
            canvas.drawText("Lade...",
                    getWidth()/2,
                    getHeight()/2 + timeItemDimensions.height()/2,
                    paint
            );
            paint.setTextAlign(Paint.Align.LEFT);
        }

    }

    private void drawGrid(Canvas canvas) {
        paint.setStrokeWidth(gridStrokeWidth);

        /* Y */
        SparseArray<Boolean> priceDrawingMap = createPriceDrawingMap(predictionData);

        paint.setTextSize(textPriceSize);

        // Line i stands for the price min + 10·i. It is dark only if some prediction has exactly
        // that price. Example: min 1459 and i=2 make it 1479.
        for(int i = 0; i <= lineYCount; i++) {
            int currentPrice = minFuelPrice + (i * 10);
            if(priceDrawingMap.get(currentPrice) != null)
                paint.setColor(gridColorDark);
            else
                paint.setColor(gridColorLight);
            int y =  gridDimens.bottom - (lineYDistance * i);
            canvas.drawLine(
                    gridDimens.left,
                    y,
                    gridDimens.right,
                    y,
                    paint
            );

            // Adding half the label height to y centres the text baseline on the line.
            canvas.drawText(priceFormatter.format((minFuelPrice + (i * 10)) / 1000f),
                    gridDimens.left - (priceItemDimensions.width() + priceItemPadding.x),
                    getPriceLegendItemDimensions().height() / 2 + y,
                    paint);
        }

        /* X */
        paint.setColor(gridColorLight);

        startTime = System.currentTimeMillis();
        startDateTime.setMillis(startTime);
        // Rounds up to the next full hour. For 14:20:35, the first hour line falls at 15:00:00,
        // about 39.4 minutes after now; the millisecond field is not reset.
        startDateTime.addHours(1);
        startDateTime.setMinuteOfHour(0);
        startDateTime.setSecondOfMinute(0);


        startHourLineTime = (int) (startDateTime.getMillis() - startTime);


        Utils.v(TAG, "Vertical: startHourTime " + startHourLineTime);

        paint.setTextSize(textTimeSize);

        /* Vertical bars */
        for(int time = startHourLineTime;
            time <= startHourLineTime + TOTAL_TIMESPAN;
            time += LINE_TIME_DISTANCE)
        {
            float fraction = time / (float) TOTAL_TIMESPAN;
            int x = (int) (gridDimens.left + (gridDimens.width() * fraction));
            Utils.v(TAG, "Vertical: frac " + fraction + ", x " + x);
            // Converts the offset back to an absolute time so the label shows the clock hour.
            final long printTime = time + startTime;
            if(x < gridDimens.right) {
                canvas.drawLine(x, gridDimens.top, x, gridDimens.bottom, paint);
                canvas.drawText(timeFormatter.print(printTime),
                        x - (timeItemDimensions.width()/2),
                        gridDimens.bottom + timeItemDimensions.height() + timeItemPadding.y,
                        paint
                );
            }
        }


        /* Horizontal axis */
        paint.setColor(gridColorDark);
        canvas.drawLine(gridDimens.left, gridDimens.bottom, gridDimens.right, gridDimens.bottom, paint);

    }

    private Point getGraphPoint(PricePoint p) {
        // Points before startTime give a negative offset and therefore an x left of the grid.
        int time = (int) (p.getTimestamp(longDateFormatter) - startTime);
        float fraction = time / (float) TOTAL_TIMESPAN;
        int x = (int) (gridDimens.width() * fraction + gridDimens.left);

        int priceDist = p.getPrice(currentFuelType) - minFuelPrice;
        // Integer division snaps each price down to a grid line. Example: min 1459 and price 1478
        // give a distance of 19, one step, so the point sits one line above the bottom.
        int priceStep = priceDist / 10;
        int y = gridDimens.bottom - (lineYDistance * priceStep);


        return new Point(x, y);
    }

    private SparseArray<Boolean> createPriceDrawingMap(List<PricePoint> priceData){
        // This holds each distinct price, and drawGrid uses it to darken the grid lines that match
        // a predicted price.
        SparseArray<Boolean> drawingMap = new SparseArray<>();

        for(int i = 0; i < priceData.size(); i++) {
            int price = priceData.get(i).getPrice(currentFuelType);
            drawingMap.put(
                    price,
                    true
            );
        }

        return drawingMap;
    }

    public void erase() {
        // The canvas is cleared on the next draw, not right away.
        clearCanvas = true;
        invalidate();
    }

    public boolean hasPredictions() {
        return predictionData != null;
    }

    /**
     * False both before any data arrives and for an empty prediction list.
     */
    public boolean hasNonEmptyPredictions() {
        return hasPredictions() && predictionData.size() > 0;
    }

    public interface PredictionListener {
        /**
         * lazyInit is true only when this is the first prediction data the view has received.
         */
        void onPrediction(ArrayList<PricePoint> predictionData, boolean lazyInit);

    }

}
