/*
 * Launches the app at a GPS fix read from the system properties lat and lng, waits up to 20
 * seconds for the first list row, and prints the toolbar title, the selected fuel type and one
 * line per station with its name, price and second line. Every adapter item is printed, including
 * rows that are not on screen, because a fresh view holder is bound for each position.
 */
package de.quavanex.app;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.ShadowGeocoder;

/**
 * The start command (README): launches the app with a GPS fix (-Dlat, -Dlng) and prints what the
 * start screen shows once the station list has arrived.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGeocoder.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // These defaults apply when -Dlat or -Dlng is absent; they are the same coordinates
        // AppTest launches at.
        double lat = Double.parseDouble(System.getProperty("lat", "49.0069"));
        double lng = Double.parseDouble(System.getProperty("lng", "8.4037"));
        Activity screen = AppRunner.launch(lat, lng);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.fsl_recycler_view);
        // This is false when 20 seconds pass without a row; printing still goes ahead, and the
        // note below marks the empty result.
        boolean arrived = AppRunner.runUntil(() -> list.getChildCount() > 0, 20000);
        // Two more seconds of looper time let animations settle before any view is read.
        AppRunner.run(2000);

        TextSwitcher title = (TextSwitcher) screen.findViewById(R.id.toolbar_title);
        Spinner fuelType = (Spinner) screen.findViewById(R.id.toolbar_fueltype);
        System.out.println("== " + ((TextView) title.getCurrentView()).getText()
                + " | " + fuelType.getSelectedItem() + " | GPS " + lat + ", " + lng);
        if (!arrived) System.out.println("(no stations arrived)");
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row is bound by the list's own adapter, also those scrolled out of the screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            View digital = row.findViewById(R.id.rgs_price_new);
            // When the digital price view is visible, its private int field number holds the price
            // in thousandths, so 1659 prints as 1.659 in a locale with a decimal point; otherwise
            // the text price is printed with its line breaks turned into spaces.
            String price = digital.getVisibility() == View.VISIBLE
                    ? String.format("%.3f", (int) ReflectionHelpers.getField(digital, "number") / 1000.0)
                    : ((TextView) row.findViewById(R.id.rgs_price)).getText().toString().replace('\n', ' ');
            System.out.println(((TextView) row.findViewById(R.id.rgs_first_line)).getText().toString()
                    .replace('\n', ' ') + " | " + price + " | "
                    + ((TextView) row.findViewById(R.id.rgs_second_line)).getText());
        }
    }
}
