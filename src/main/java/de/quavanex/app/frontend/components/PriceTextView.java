/*
 * Shows a petrol station's current price for one fuel type, or a short status text, as a spanned
 * string. setPetrolStation and setPriceType each redraw from the station held through a soft
 * reference, while drawPrice(int) formats a given price directly.
 */
package de.quavanex.app.frontend.components;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;

import com.devspark.robototextview.widget.RobotoTextView;

import de.quavanex.app.backend.PetrolStation.PetrolStation;

import java.lang.ref.SoftReference;
import java.text.DecimalFormat;

public class PriceTextView extends RobotoTextView {

	/**
	 * Soft reference, so the view does not keep the station alive; once it is cleared, drawPrice
	 * leaves the text unchanged.
	 */
	private SoftReference<PetrolStation> myStation;
	private int priceType = PetrolStation.E10;

	/**
	 * Prices are integers in thousandths: 1459 / 1000.0 formats as 1.459, with the decimal
	 * separator taken from the default locale.
	 */
	private final DecimalFormat priceFormat = new DecimalFormat("0.000");
	private boolean drawPriceType;

	public PriceTextView(Context context) {
		super(context);
	}

	public PriceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PriceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPriceType(int type) {
		priceType = type;
		drawPrice();
	}

	public void setPetrolStation(PetrolStation station) {
		myStation = new SoftReference<PetrolStation>(station);
		drawPrice();
	}
	
	public void drawPrice(int price){
		SpannableStringBuilder priceSpan = new SpannableStringBuilder(priceFormat.format(price / 1000.0));
		// Shrinks character index 4, the third decimal when the whole part has one digit: in
		// 1.459, the 9.
		priceSpan.setSpan(new RelativeSizeSpan(0.62f), 4, 5, Spanned.SPAN_POINT_MARK);
		
		setText(priceSpan);
	}
	
	/**
	 * Nothing is drawn until a station is set. A closed station takes precedence over any price,
	 * and a missing price type and an invalid latest price each get their own short text.
	 */
	private void drawPrice(){
		if(myStation != null){
			final PetrolStation station = myStation.get();
			if(station != null){
				if(!station.isOpenAt(System.currentTimeMillis())){
					SpannableStringBuilder txtSpan = new SpannableStringBuilder("geschl.");
					txtSpan.setSpan(new RelativeSizeSpan(0.62f), 0, txtSpan.length(), Spanned.SPAN_POINT_MARK);
					setText(txtSpan);
				}else{
					if(station.hasPrice(priceType)){
						
						if(station.getMostRecentPrice().isValid(priceType)){
							final int price = station.getMostRecentPrice().get(priceType);

							SpannableStringBuilder priceSpan = new SpannableStringBuilder(priceFormat.format(price / 1000.0));
							priceSpan.setSpan(new RelativeSizeSpan(0.62f), 4, 5, Spanned.SPAN_POINT_MARK);
							
							setText(priceSpan);							
						}else{
							SpannableStringBuilder txtSpan = new SpannableStringBuilder("-");
							txtSpan.setSpan(new RelativeSizeSpan(1.0f), 0, txtSpan.length(), Spanned.SPAN_POINT_MARK);
							setText(txtSpan);
						}
						
					}else{
						SpannableStringBuilder txtSpan = new SpannableStringBuilder("k.A.");
						txtSpan.setSpan(new RelativeSizeSpan(1.0f), 0, txtSpan.length(), Spanned.SPAN_POINT_MARK);
						setText(txtSpan);
					}
				}	
			}
		}
	}
}
