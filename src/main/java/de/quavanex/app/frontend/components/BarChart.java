/*
 * Draws fuel price predictions for one station as a red step line over a time axis, with grey grid
 * lines, time labels and price labels. queryPredictions asks DataFetcher for a station's
 * predictions, and the reply arrives as a PredictionsEvent on the EventBus, which the view listens
 * to only while attached to a window. A matching event passes the list to setPricePoints, which
 * finds the price range, measures the price legend and turns each point into pixel coordinates and
 * a label. onMeasure rebuilds those coordinates for the measured size, and onDraw only reads the
 * prepared lists.
 */
package de.quavanex.app.frontend.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import de.quavanex.app.backend.Utils;
import de.quavanex.app.backend.events.PredictionsEvent;
import de.quavanex.app.backend.network.DataFetcher;
import de.quavanex.app.backend.network.pojo.predictions.PricePoint;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class BarChart extends View {

	public static final Integer TYPE_NOT_HEAVY = 0;
	public static final Integer TYPE_HEAVY = 1;

	/**
	 * The x axis spans one day from the first timestamp. With a graph width of 800, a point six
	 * hours later lands at 0.25 * 800 = 200 pixels right of the legend, and points more than a day
	 * later fall past the graph width.
	 */
	private final float MAX_MILLIS = 86400000f; // That's the count of milliseconds per day
	
	private Paint paint;

	private ArrayList<PricePoint> pricePoints;
	/**
	 * Parallel lists built by createCoordinates: entry i of each belongs to pricePoints entry i,
	 * and onDraw relies on that shared index.
	 */
	private ArrayList<Point> coordinates;
	private ArrayList<Integer> coordinatesYTypes;
	private ArrayList<String> coordinatesYLabels;

	private DateTimeFormatter formatter;
	/**
	 * Difference between the highest and lowest price of the current set, set in setPricePoints.
	 */
	private int priceSpread;

	private int maxFuelPrice = 0;
	private int minFuelPrice = 0;
	private int legendItemYWidth;
	private int legendItemYHeight;
	private int graphPaddingTop;
	private int graphPaddingBottom;

	private String stationId;
	/**
	 * Set by erase and reset by the next onDraw once it has wiped the canvas.
	 */
	private boolean clearCanvas;

	public BarChart(final Context context) {
		super(context);
		this.createMe();
	}

	public BarChart(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.createMe();
	}

	public BarChart(final Context context, final AttributeSet attrs,
					final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.createMe();
	}

	private void createMe() {
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public void queryPredictions(String stationId) {
		this.setStationId(stationId);
		this.queryPredictions();
	}

	/**
	 * Does nothing until a station id is set; the result comes back later through onEvent.
	 */
	public void queryPredictions() {
		if (stationId != null) DataFetcher.fetchPricePredictions(stationId);
	}

	// Events
	public void onEvent(PredictionsEvent event) {
		// Failed fetches and events for other station ids are ignored, so a chart only takes
		// results for its own station.
		if (event.getId().equals(stationId) && event.isSuccess()) {
			ArrayList<PricePoint> predictions = event.getPredictions();
			this.setPricePoints(predictions);
			Utils.v("Predictions", "Got Predictions my station, size " + predictions.size());
			this.invalidate();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration follows attachment, so a detached chart gets no events, and each register
		// is paired with an unregister.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
							 final int heightMeasureSpec) {
		int minw = getDefaultSize(this.getSuggestedMinimumWidth(), widthMeasureSpec);
		int minh = getDefaultSize(this.getSuggestedMinimumHeight(), heightMeasureSpec);
		// Coordinates depend on the view size, so they are rebuilt on every measure pass. Before
		// any points arrive, createCoordinates returns at once.
		this.createCoordinates(minw, minh);
		this.setMeasuredDimension(minw, minh);
	}


	private void createCoordinates(int w, int h) {

		// Nothing to lay out until setPricePoints has run.
		if (pricePoints == null) return;

		// The left legendItemYWidth pixels and the top and bottom padding are kept out of the
		// plotted area.
		int graphW = w - legendItemYWidth;
		int graphH = h - (graphPaddingBottom + graphPaddingTop);

		// The lists are created once and reused. erase sets coordinates to null, so the next call
		// creates all three anew.
		if (coordinates == null) {
			coordinates = new ArrayList<Point>();
			coordinatesYLabels = new ArrayList<String>();
			coordinatesYTypes = new ArrayList<Integer>();
		} else {
			coordinates.clear();
			coordinatesYLabels.clear();
			coordinatesYTypes.clear();
		}

		if (pricePoints.size() > 0) {

			// The first time is point zero of x -axis
			DateTime time = formatter.parseDateTime(pricePoints.get(0).tstamp);
			// All x positions are measured from this timestamp, so the first point sits at the
			// legend's right edge.
			long zeroPoint = time.getMillis();

			int y;
			// One line per ten price units: a spread of 100 gives 10 lines. A spread under 10
			// gives 0, and lineDistance then stays 0 instead of dividing by zero.
			int lineCount = (int) (priceSpread * 0.1f);
			int lineDistance = lineCount > 0 ? (graphH - (graphPaddingTop + graphPaddingBottom)) / lineCount : 0;

			Utils.v("DrawGraph", "LineCount " + lineCount + ", LineDistance " + lineDistance);

			int x;

			for (int i = 0; i < pricePoints.size(); i++) {
				PricePoint pricePoint = pricePoints.get(i);
				time = formatter.parseDateTime(pricePoint.tstamp);
				float milli = (float) (time.getMillis() - zeroPoint);
				x = (int) ((milli / MAX_MILLIS) * graphW);
				x = x + legendItemYWidth;
				// The minimum price maps to graphPaddingTop + graphH and the maximum to
				// graphPaddingTop. With min 1400, max 1500, graphH 200 and top 32, a price of 1450
				// gives 232 - 100 = 132. Equal prices have no range; they are drawn at the minimum.
				y = (int) ((graphPaddingTop + graphH) - (((float)(pricePoint.fuelPriceE10 - minFuelPrice) / Math.max(1, maxFuelPrice - minFuelPrice)) * graphH));
				Point coordinate = new Point(x, y);
				coordinates.add(coordinate);
				// Splits at thousands, e.g. 1459 becomes "1,459" and 1045 becomes "1,045".
				coordinatesYLabels.add((pricePoint.fuelPriceE10 / 1000) + "," + String.format("%03d", pricePoint.fuelPriceE10 % 1000));
				// Every point is marked TYPE_HEAVY here.
				coordinatesYTypes.add(TYPE_HEAVY);
			}

		}
	}

	@Override
	public void onDraw(final Canvas canvas) {

		super.onDraw(canvas);

		// The clear has to happen inside a draw, so erase only sets the flag and requests a
		// redraw.
		if (clearCanvas) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			clearCanvas = false;
		}

		float w = canvas.getWidth();
		float h = canvas.getHeight();
		float graphHeight = h - (graphPaddingTop + graphPaddingBottom);

		Utils.v("FluidChart", "Drawing points present = " + (pricePoints != null) + ", h " + h + ", w " + w);

		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL);
		// At least two points are needed: one to start the step line and one to step to.
		if (this.coordinates != null && this.coordinates.size() > 1) {

			int px1, py1;
			int textWidth;
			int lastLabelEnd = 0;
			int lastYDrawPosition = 0;

			Point coordinate;
			String coorText;
			paint.setColor(Color.BLACK);

			// Print grid lines and labels first
			for (int i = 1; i < this.coordinates.size() - 1; i++) {
				coordinate = this.coordinates.get(i);
				px1 = coordinate.x;
				py1 = coordinate.y;
				// With the "YYYY-MM-dd HH:mm:ss" layout, the characters from index 11 up to three
				// before the end give "HH:mm", e.g. "14:30".
				coorText = pricePoints.get(i).tstamp.substring(11, pricePoints.get(i).tstamp.length() - 3);
				textWidth = (int) paint.measureText(coorText, 0, coorText.length());

				// Draw lines and text, if the point has a min-distance to the previously drawn line
				if (Math.abs(py1 - lastYDrawPosition) > 20) {
					// Draw vertical line itself
					paint.setColor(Color.rgb(200, 200, 200));
					canvas.drawLine(px1, 24, px1, h, paint);
					// Draw time text of vertical line
					int myLabelStart = (int)(px1 - textWidth * 0.5f);
					// A time label is centred on its line and drawn only if it starts after the
					// previous label ends. A 40-pixel label at x 100 starts at 80, so the last
					// label must end before 80.
					if (myLabelStart > lastLabelEnd) {
						paint.setColor(Color.BLACK);
						canvas.drawText(coorText, myLabelStart, legendItemYHeight, paint);
						Utils.v("FluidChart", "Draw text at " + coordinate);
						lastLabelEnd = myLabelStart + textWidth;
					} else {
						Utils.w("FluidChart", "Not drawing text at " + coordinate + ", space blocked by other label");
					}
					// Draw horizontal line and price text
					paint.setColor(Color.rgb(215, 215, 215));
					canvas.drawLine(legendItemYWidth, py1, w, py1, paint);
					paint.setColor(Color.BLACK);
					// Price text sits in the legend column at x 0, lowered by half its height so
					// it centres on the grid line.
					canvas.drawText(coordinatesYLabels.get(i), 0, py1 + legendItemYHeight * 0.5f, paint);
					lastYDrawPosition = py1;
				} else {
					Utils.w("FluidChart", "Not drawing line and text at " + coordinate + ", too little y difference");
				}
			}

			// Print Graph Lines
			paint.setColor(Color.RED);
			paint.setStrokeWidth(3);

			// Start the step line at the first coordinate
			Point last = this.coordinates.get(0);

			// Each step draws a horizontal segment at the previous price up to the new time, then
			// a vertical one to the new price, so a price holds until the next change.
			for (int i = 1; i < this.coordinates.size(); i++) {
				Point cord = this.coordinates.get(i);
				canvas.drawLine(last.x, last.y, cord.x, last.y, paint );
				canvas.drawLine(cord.x, last.y, cord.x, cord.y, paint );
				last = cord;
				Utils.v("FluidChart", "Draw line to " + cord);
			}

		}

	}

	public void setPricePoints(ArrayList<PricePoint> pricePoints) {
		// The pattern must match the tstamp strings, and onDraw's substring assumes the same
		// layout.
		formatter = DateTimeFormat.forPattern("YYYY-MM-dd HH:mm:ss");
		this.pricePoints = pricePoints;
		// Each new set of points gets its own price range.
		maxFuelPrice = 0;
		minFuelPrice = 0;

		for (int i = 0; i < this.pricePoints.size(); i++) {
			if (this.pricePoints.get(i).fuelPriceE10 > maxFuelPrice)
				maxFuelPrice = this.pricePoints.get(i).fuelPriceE10;
			// 0 stands for "no minimum yet", so the first price always becomes the minimum.
			if (this.pricePoints.get(i).fuelPriceE10 < minFuelPrice
				|| minFuelPrice == 0)
				minFuelPrice = this.pricePoints.get(i).fuelPriceE10;
		}

		graphPaddingTop = 32;
		graphPaddingBottom = 16;

		priceSpread = maxFuelPrice - minFuelPrice;

		// Before the first layout, getWidth and getHeight return 0, and the next onMeasure
		// rebuilds the coordinates with the measured size.
		createLegendY(getWidth(), getHeight());
		createCoordinates(getWidth(), getHeight());

		invalidate();
	}

	/**
	 * The legend width is the width of the sample label "1,000" plus 8 pixels, sized for labels in
	 * that format.
	 */
	private void createLegendY(int w, int h) {
		Rect bounds = new Rect();
		String sampleString = "1,000";
		paint.getTextBounds(sampleString, 0, sampleString.length(), bounds);
		legendItemYWidth = bounds.width() + 8;
		legendItemYHeight = bounds.height();
	}

	public void erase() {
		// With coordinates null, onDraw skips all drawing and leaves only the cleared canvas.
		// pricePoints is kept.
		this.coordinates = null;
		clearCanvas = true;
		invalidate();
	}

}
