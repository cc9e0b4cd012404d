/*
 * Builds styled Android text for showing petrol stations: names with addresses, prices with
 * distances or names, and two-line addresses. getFormattedPrice is the shared step for three of
 * the span builders: it asks the station whether it is open now and returns a price text or a
 * closed label together with that flag. The builders then colour and resize ranges of that text
 * with ForegroundColorSpan and RelativeSizeSpan. The second getPriceSpan repeats the same decision
 * steps itself so it can size each label differently. Times use the device clock and default time
 * zone, and prices use the default locale's decimal separator.
 */
package de.quavanex.app.backend;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;

import de.quavanex.app.R;
import de.quavanex.app.backend.PetrolStation.PetrolStation;

import java.text.DecimalFormat;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

public class LayoutUtils {

    // long names are shortened to their first word plus initials of the remaining words
    public static Spannable getNameAddressSpan(Context c, String name, String address, String delimiter, int nameColor, int addressColor) {
        // Only names over 20 characters are shortened, and the split breaks at each hyphen or
        // whitespace: "Tankstelle am Nordring GmbH" becomes "Tankstelle a. N. GmbH". An empty
        // piece between two breaks adds a lone ".".
        if (name.length() > 20) {
            String[] subStrings = name.split("(-)|(\\s)");
            name = subStrings[0];
            for (int i=1; i< subStrings.length; i++) {
                String part = subStrings[i];
                // A GmbH piece is kept whole, compared ignoring case.
                if (part.equalsIgnoreCase("GmbH")) {
                    name += " " + part;
                } else {
                    name += " " + part.substring(0, Math.min(1, part.length())) + ".";
                }
            }
        }
        String fullString = name + delimiter + address;

        int firstStart = 0;
        // The name range ends one character before the delimiter ends, so the delimiter's last
        // character takes the address colour and half size: with name "Aral" and delimiter " | ",
        // the name gets [0,6) and the address [6,end).
        int firstEnd = name.length() + delimiter.length() - 1;
        int secondStart = firstEnd;
        int secondEnd = fullString.length();

        SpannableStringBuilder SB = new SpannableStringBuilder(fullString);
        SB.setSpan(new ForegroundColorSpan(nameColor), firstStart, firstEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        SB.setSpan(new ForegroundColorSpan(addressColor), secondStart, secondEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        SB.setSpan(new RelativeSizeSpan(0.5f), secondStart, secondEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return SB;
    }

    public static Spannable getPriceDistanceSpan(Context c, PetrolStation p, int fuelType, String distance, String delimiter) {
        Pair<String, Boolean> priceInfo = getFormattedPrice(p, fuelType, true);
        // A closed station's whole text is shrunk.
        boolean isOpen = priceInfo.second;
        String price = priceInfo.first;

        String fullString = price + delimiter + distance;

        int firstStart = 0;
        // The delimiter falls inside the distance range, so it is drawn at half size in the
        // distance colour.
        int firstEnd = price.length();
        int secondStart = firstEnd;
        int secondEnd = fullString.length();

        int priceColor = c.getResources().getColor(R.color.dark_text_primary);
        int distanceColor = c.getResources().getColor(R.color.dark_text_secondary);

        SpannableStringBuilder SB = new SpannableStringBuilder(fullString);
        SB.setSpan(new ForegroundColorSpan(priceColor), firstStart, firstEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        if (!isOpen) {
            SB.setSpan(new RelativeSizeSpan(0.5f), firstStart, firstEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            // A five-character price such as "1.459" has its last digit at index 4 shrunk; longer
            // texts like "10.000" and the labels "-" and "k.A." keep full size.
            if (price.length() == 5) SB.setSpan(new RelativeSizeSpan(0.75f), 4, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        SB.setSpan(new ForegroundColorSpan(distanceColor), secondStart, secondEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        SB.setSpan(new RelativeSizeSpan(0.5f), secondStart, secondEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return SB;
    }

    public static Spannable getPriceSpan(Context c, PetrolStation p, int fuelType, int priceColor, int secondaryColor) {
        Pair<String, Boolean> priceInfo = getFormattedPrice(p, fuelType, true);
        boolean isOpen = priceInfo.second;
        String price = priceInfo.first;

        int firstStart = 0;
        int firstEnd = price.length();

        SpannableStringBuilder SB = new SpannableStringBuilder(price);
        SB.setSpan(new ForegroundColorSpan(priceColor), firstStart, firstEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        if (!isOpen) {
            String[] parts = price.split("\n");
            // For "geschl. bis \n09:30" the first part is "geschl. bis " (12 characters), so
            // secondStart is 13: the label and the newline get 0.34 and the time "09:30" gets 0.8.
            int secondStart = parts[0].length() + 1;
            Utils.v("SizeSpan", "first start " + firstStart + ", second start " + secondStart + " first end " + firstEnd);
            SB.setSpan(new RelativeSizeSpan(0.34f), firstStart, secondStart, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            SB.setSpan(new RelativeSizeSpan(0.8f), secondStart, firstEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            if (price.length() == 5) SB.setSpan(new RelativeSizeSpan(0.75f), 4, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return SB;
    }

    public static Spannable getAddressSpanTwoLines(String firstLine, String secondLine) {
        String fullString = firstLine + "\n" + secondLine;
        Spannable addressSpan = new SpannableString(fullString);
        // The second line is shrunk only when it is non-empty; an empty one still leaves the
        // newline at the end of the text.
        if (!TextUtils.isEmpty(secondLine)) addressSpan.setSpan(new RelativeSizeSpan(0.75f), firstLine.length() + 1, fullString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return addressSpan;
    }

    public static Spannable getPriceNameSpan(Context c, PetrolStation p, int fuelType) {
        Pair<String, Boolean> priceInfo = getFormattedPrice(p, fuelType, true);
        boolean isOpen = priceInfo.second;
        String price = priceInfo.first;

        String name = p.getFormattedName();

        int firstStart = 0;
        int firstEnd = price.length();
        // The name starts after the single space inserted between price and name below.
        int secondStart = firstEnd + 1;
        int secondEnd = firstEnd + 1 + name.length();

        SpannableStringBuilder SB = new SpannableStringBuilder(price + " " + name);
        if (!isOpen) {
            SB.setSpan(new RelativeSizeSpan(0.5f), firstStart, firstEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            // For an open five-character price the shrink runs from the last price digit through
            // the space and the whole name: "1.459 Aral" gets [4,10) at 0.75. When the station is
            // closed, only the price is halved and the name keeps full size.
            if (price.length() == 5) SB.setSpan(new RelativeSizeSpan(0.75f), 4, secondEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return SB;
    }

    public static Pair<String, Boolean> getFormattedPrice(PetrolStation p, int fuelType, boolean askUntilOpensAgain) {
        String text;
        // Openness is checked at the current instant, and the returned flag lets callers choose
        // sizes without asking the station again.
        boolean isOpen = p.isOpenAt(System.currentTimeMillis());

        if (!isOpen) {
            if (askUntilOpensAgain) {
                DateTime dateTime = new DateTime(System.currentTimeMillis(), DateTimeZone.getDefault());
                // The next opening is found from now using the station's holiday identifier; only
                // hour and minute are printed, so an opening on a later day shows just its time.
                dateTime = p.getOpeningTimes().getNextOpenFrom(dateTime, p.petrolStationPublicHolidayIdentifier);
                text = "geschl. bis \n" + DateTimeFormat.forPattern("HH:mm").print(dateTime);
            } else {
                text = "geschl.";
            }
        } else {
            // Order matters: a station with no price for the fuel gets "k.A.", and one whose
            // latest price is not valid for it gets "-".
            if (p.hasPrice(fuelType)) {
                if (p.getMostRecentPrice().isValid(fuelType)) {
                    int price = p.getMostRecentPrice().get(fuelType);
                    // Prices are integers in thousandths: 1459 becomes "1.459", or "1,459" under a
                    // German default locale.
                    text = new DecimalFormat("0.000").format(price / 1000d);
                } else {
                    text = "-";
                }
            } else {
                text = "k.A.";
            }
        }
        return new Pair<>(text, isOpen);
    }

    public static Spannable getPriceSpan(PetrolStation p, int fuelType, boolean askUntilOpensAgain) { //"geschl. bis, \n 09:30, Uhr" etc.
        SpannableStringBuilder SB;
        boolean isOpen = p.isOpenAt(System.currentTimeMillis());

        if (!isOpen) {
            if (askUntilOpensAgain) {
                DateTime dateTime = new DateTime(System.currentTimeMillis(), DateTimeZone.getDefault());
                dateTime = p.getOpeningTimes().getNextOpenFrom(dateTime, p.petrolStationPublicHolidayIdentifier);
                // Unlike getFormattedPrice, this text has no space before the newline and ends in
                // " Uhr".
                String text = "geschl. bis\n" + DateTimeFormat.forPattern("HH:mm").print(dateTime) + " Uhr";
                SB = new SpannableStringBuilder(text);
                // The first span stops before the newline and the second starts after it, so the
                // newline itself keeps full size; the label gets 0.46 and the time 0.53.
                SB.setSpan(new RelativeSizeSpan(0.46f), 0, text.indexOf("\n"), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                SB.setSpan(new RelativeSizeSpan(0.53f), text.indexOf("\n") + 1, SB.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                SB = new SpannableStringBuilder("geschl.");
                SB.setSpan(new RelativeSizeSpan(0.62f), 0, SB.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        } else {
            if (p.hasPrice(fuelType)) {
                if (p.getMostRecentPrice().isValid(fuelType)) {
                    int price = p.getMostRecentPrice().get(fuelType);
                    SB = new SpannableStringBuilder(new DecimalFormat("0.000").format(price / 1000d));
                    // Index 4 is shrunk whatever the length; for a price below 10000 thousandths
                    // that is the last digit.
                    SB.setSpan(new RelativeSizeSpan(0.62f), 4, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    SB = new SpannableStringBuilder("-");
                    SB.setSpan(new RelativeSizeSpan(0.62f), 0, SB.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            } else {
                SB = new SpannableStringBuilder("k.A.");
                SB.setSpan(new RelativeSizeSpan(0.62f), 0, SB.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }
        return SB;
    }
}
