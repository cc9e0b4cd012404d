/*
 * Answers whether a date is a public holiday for a region code found inside an id string, using
 * hard-coded date lists rather than any calculation. inId scans the id for two-letter codes in a
 * fixed order and passes the date to the matching inXX method. Each of those checks the shared
 * national list and, for regions that have one, a region-specific list. Every list is a static
 * field that its getter fills on the first call and returns unchanged afterwards. The lists only
 * cover the years written into the getters, so a date outside them is never reported as a holiday.
 */
package de.quavanex.app.backend;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

public class Holiday {

    /**
     * Shared by every inXX method and holds the days that count in all regions; it stays null
     * until getNationals first runs.
     */
    private static ArrayList<LocalDate> nationals;
    /**
     * Each regional list is null until its getter runs once, then holds only that region's extra
     * days; BE, HB, HH, NI and SH have no list and use the national days alone.
     */
    private static ArrayList<LocalDate> badenWuerttembergHolidays;
    private static ArrayList<LocalDate> bavariaHolidays;
    private static ArrayList<LocalDate> brandenburgHolidays;
    private static ArrayList<LocalDate> hesseHolidays;
    private static ArrayList<LocalDate> mecklenburgVorpommernHolidays;
    private static ArrayList<LocalDate> nordrheinWestfalenHolidays;
    private static ArrayList<LocalDate> rhinelandPalatinateHolidays;
    private static ArrayList<LocalDate> saarlandHolidays;
    private static ArrayList<LocalDate> saxonyHolidays;
    private static ArrayList<LocalDate> saxonyAnhaltHolidays;
    private static ArrayList<LocalDate> thuringiaHolidays;

    /**
     * Codes are matched as case-insensitive substrings, not exact values, and the first hit in
     * this order wins: "de-bw" and "BW" both reach inBW, and an id containing both "BE" and "SN"
     * goes to inBE. If no code matches, the result is false even on a national holiday; a null id
     * matches nothing, because StringUtils.containsIgnoreCase returns false for null.
     */
    public static boolean inId(LocalDate date, String id) {
        return StringUtils.containsIgnoreCase(id, "BW") ? inBW(date) :
                StringUtils.containsIgnoreCase(id, "BY") ? inBY(date) :
                StringUtils.containsIgnoreCase(id, "BE") ? inBE(date) :
                StringUtils.containsIgnoreCase(id, "BB") ? inBB(date) :
                StringUtils.containsIgnoreCase(id, "HB") ? inHB(date) :
                StringUtils.containsIgnoreCase(id, "HH") ? inHH(date) :
                StringUtils.containsIgnoreCase(id, "HE") ? inHE(date) :
                StringUtils.containsIgnoreCase(id, "MV") ? inMV(date) :
                StringUtils.containsIgnoreCase(id, "NI") ? inNI(date) :
                StringUtils.containsIgnoreCase(id, "NW") ? inNW(date) :
                StringUtils.containsIgnoreCase(id, "RP") ? inRP(date) :
                StringUtils.containsIgnoreCase(id, "SL") ? inSL(date) :
                StringUtils.containsIgnoreCase(id, "SN") ? inSN(date) :
                StringUtils.containsIgnoreCase(id, "ST") ? inST(date) :
                StringUtils.containsIgnoreCase(id, "SH") ? inSH(date) :
                StringUtils.containsIgnoreCase(id, "TH") ? inTH(date) :
                false;
    }

    /**
     * Same pattern as every inXX method that has a regional list: true when the date is in the
     * national list or in this region's list, with both lists built on demand by their getters. A
     * null date is simply not found, since no list holds null.
     */
    public static boolean inBW(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        boolean regionalHoliday = getBW().contains(date);
        return nationalHoliday || regionalHoliday;
    }

    public static boolean inBY(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        boolean regionalHoliday = getBY().contains(date);
        return nationalHoliday || regionalHoliday;
    }

    /**
     * Regions without their own list check only the national days, so any day to add for them must
     * go into a new list and getter.
     */
    public static boolean inBE(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        return nationalHoliday;
    }

    /**
     * Both lookups run before the OR, so both getters are triggered on the first call even when
     * the national check already matched.
     */
    public static boolean inBB(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        boolean regionalHoliday = getBB().contains(date);
        return nationalHoliday || regionalHoliday;
    }

    public static boolean inHB(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        return nationalHoliday;
    }

    public static boolean inHH(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        return nationalHoliday;
    }

    public static boolean inHE(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        boolean regionalHoliday = getHE().contains(date);
        return nationalHoliday || regionalHoliday;
    }

    public static boolean inMV(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        boolean regionalHoliday = getMV().contains(date);
        return nationalHoliday || regionalHoliday;
    }

    /**
     * Behaves exactly like inBE, inHB, inHH and inSH; the result depends only on getNationals.
     */
    public static boolean inNI(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        return nationalHoliday;
    }

    public static boolean inNW(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        boolean regionalHoliday = getNW().contains(date);
        return nationalHoliday || regionalHoliday;
    }

    public static boolean inRP(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        boolean regionalHoliday = getRP().contains(date);
        return nationalHoliday || regionalHoliday;
    }

    public static boolean inSL(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        boolean regionalHoliday = getSL().contains(date);
        return nationalHoliday || regionalHoliday;
    }

    public static boolean inSN(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        boolean regionalHoliday = getSN().contains(date);
        return nationalHoliday || regionalHoliday;
    }

    public static boolean inST(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        boolean regionalHoliday = getST().contains(date);
        return nationalHoliday || regionalHoliday;
    }

    /**
     * SH is checked after ST in inId, so an id holding both codes never reaches this method.
     */
    public static boolean inSH(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        return nationalHoliday;
    }

    public static boolean inTH(LocalDate date) {
        boolean nationalHoliday = getNationals().contains(date);
        boolean regionalHoliday = getTH().contains(date);
        return nationalHoliday || regionalHoliday;
    }

    /**
     * Filled on the first call and returned as the same live list afterwards, so anything added to
     * it changes every later answer for this region.
     */
    private static ArrayList<LocalDate> getBW() {
        if (badenWuerttembergHolidays == null) {
            badenWuerttembergHolidays = new ArrayList<>();
            // Leading-zero literals such as 01 and 06 are octal in Java; they equal their decimal
            // values only below 8, so writing 08 or 09 here would not compile.
            badenWuerttembergHolidays.add(new LocalDate(2015, 01, 06));
            // all saints' day
            badenWuerttembergHolidays.add(new LocalDate(2015, 11, 01));
            // corpus christi
            badenWuerttembergHolidays.add(new LocalDate(2015, 6, 4));

            // Each year's days are listed one by one; no rule derives them, so a year with no
            // entries gives false for every regional day.
            badenWuerttembergHolidays.add(new LocalDate(2016, 01, 06));
            // all saints' day
            badenWuerttembergHolidays.add(new LocalDate(2016, 11, 01));
            // corpus christi
            badenWuerttembergHolidays.add(new LocalDate(2016, 05, 26));
        }
        return badenWuerttembergHolidays;
    }

    /**
     * Holds the same six dates as the BW list, but as a separate list, so editing one does not
     * change the other.
     */
    private static ArrayList<LocalDate> getBY() {
        if (bavariaHolidays == null) {
            bavariaHolidays = new ArrayList<>();
            bavariaHolidays.add(new LocalDate(2015, 01, 06));
            // all saints' day
            bavariaHolidays.add(new LocalDate(2015, 11, 01));
            // corpus christi
            bavariaHolidays.add(new LocalDate(2015, 6, 4));

            bavariaHolidays.add(new LocalDate(2016, 01, 06));
            // all saints' day
            bavariaHolidays.add(new LocalDate(2016, 11, 01));
            // corpus christi
            bavariaHolidays.add(new LocalDate(2016, 05, 26));
        }
        return bavariaHolidays;
    }

    /**
     * Only one day per year is listed for this region, and nothing outside the listed years.
     */
    private static ArrayList<LocalDate> getBB() {
        if (brandenburgHolidays == null) {
            brandenburgHolidays = new ArrayList<>();
            // reformation holiday
            brandenburgHolidays.add(new LocalDate(2015, 10, 31));

            // reformation holiday
            brandenburgHolidays.add(new LocalDate(2016, 10, 31));

        }
        return brandenburgHolidays;
    }

    /**
     * The two entries differ between years because each year's date is written out by hand rather
     * than computed.
     */
    private static ArrayList<LocalDate> getHE() {
        if (hesseHolidays == null) {
            hesseHolidays = new ArrayList<>();
            // corpus christi
            hesseHolidays.add(new LocalDate(2015, 6, 4));

            // corpus christi
            hesseHolidays.add(new LocalDate(2016, 5, 26));

        }
        return hesseHolidays;
    }

    private static ArrayList<LocalDate> getMV() {
        if (mecklenburgVorpommernHolidays == null) {
            mecklenburgVorpommernHolidays = new ArrayList<>();
            // reformation holiday
            mecklenburgVorpommernHolidays.add(new LocalDate(2015, 10, 31));

            // reformation holiday
            mecklenburgVorpommernHolidays.add(new LocalDate(2016, 10, 31));

        }
        return mecklenburgVorpommernHolidays;
    }

    /**
     * Listed in a different order from the BW list; order has no effect, since lookups use
     * contains.
     */
    private static ArrayList<LocalDate> getNW() {
        if (nordrheinWestfalenHolidays == null) {
            nordrheinWestfalenHolidays = new ArrayList<>();
            // corpus christi
            nordrheinWestfalenHolidays.add(new LocalDate(2015, 6, 4));
            // all saints' day
            nordrheinWestfalenHolidays.add(new LocalDate(2015, 11, 01));
            // corpus christi
            nordrheinWestfalenHolidays.add(new LocalDate(2016, 5, 26));
            // all saints' day
            nordrheinWestfalenHolidays.add(new LocalDate(2016, 11, 01));
        }
        return nordrheinWestfalenHolidays;
    }

    private static ArrayList<LocalDate> getRP() {
        if (rhinelandPalatinateHolidays == null) {
            rhinelandPalatinateHolidays = new ArrayList<>();
            // corpus christi
            rhinelandPalatinateHolidays.add(new LocalDate(2015, 6, 4));
            // all saints' day
            rhinelandPalatinateHolidays.add(new LocalDate(2015, 11, 01));
            // corpus christi
            rhinelandPalatinateHolidays.add(new LocalDate(2016, 5, 26));
            // all saints' day
            rhinelandPalatinateHolidays.add(new LocalDate(2016, 11, 01));
        }
        return rhinelandPalatinateHolidays;
    }

    /**
     * With three days per year this is the longest regional list, six entries in all.
     */
    private static ArrayList<LocalDate> getSL() {
        if (saarlandHolidays == null) {
            saarlandHolidays = new ArrayList<>();
            // corpus christi
            saarlandHolidays.add(new LocalDate(2015, 6, 4));
            // assumption of mary
            saarlandHolidays.add(new LocalDate(2015, 8, 15));
            // all saints' day
            saarlandHolidays.add(new LocalDate(2015, 11, 01));
            // corpus christi
            saarlandHolidays.add(new LocalDate(2016, 5, 26));
            // assumption of mary
            saarlandHolidays.add(new LocalDate(2016, 8, 15));
            // all saints' day
            saarlandHolidays.add(new LocalDate(2016, 11, 01));
        }
        return saarlandHolidays;
    }

    /**
     * Four entries, two per year; contains compares whole dates, so day and month must match
     * exactly for each year.
     */
    private static ArrayList<LocalDate> getSN() {
        if (saxonyHolidays == null) {
            saxonyHolidays = new ArrayList<>();
            // reformation holiday
            saxonyHolidays.add(new LocalDate(2015, 10, 31));
            // repentance day
            saxonyHolidays.add(new LocalDate(2015, 11, 18));

            // reformation holiday
            saxonyHolidays.add(new LocalDate(2016, 10, 31));
            saxonyHolidays.add(new LocalDate(2016, 11, 16));
        }
        return saxonyHolidays;
    }

    /**
     * Mixes an unlabelled entry with the labelled one for each year; both count the same for the
     * lookup.
     */
    private static ArrayList<LocalDate> getST() {
        if (saxonyAnhaltHolidays == null) {
            saxonyAnhaltHolidays = new ArrayList<>();
            saxonyAnhaltHolidays.add(new LocalDate(2015, 01, 06));
            // reformation holiday
            saxonyAnhaltHolidays.add(new LocalDate(2015, 10, 31));

            saxonyAnhaltHolidays.add(new LocalDate(2016, 01, 06));
            // reformation holiday
            saxonyAnhaltHolidays.add(new LocalDate(2016, 10, 31));

        }
        return saxonyAnhaltHolidays;
    }

    private static ArrayList<LocalDate> getTH() {
        if (thuringiaHolidays == null) {
            thuringiaHolidays = new ArrayList<>();
            // reformation holiday
            thuringiaHolidays.add(new LocalDate(2015, 10, 31));
            // reformation holiday
            thuringiaHolidays.add(new LocalDate(2016, 10, 31));
        }
        return thuringiaHolidays;
    }

    /**
     * Feeds every inXX method, so a date added here counts for all sixteen codes inId knows. It
     * holds twenty entries starting with the last days of the first listed year, and contains
     * scans them one by one.
     */
    private static ArrayList<LocalDate> getNationals() {
        if (nationals == null) {
            nationals = new ArrayList<>();
            // christmas
            nationals.add(new LocalDate(2014, 12, 25));
            // boxing day
            nationals.add(new LocalDate(2014, 12, 26));

            // new year
            nationals.add(new LocalDate(2015, 1, 1));
            // good friday
            nationals.add(new LocalDate(2015, 4, 3));
            // easter monday
            nationals.add(new LocalDate(2015, 4, 6));
            // workers day
            nationals.add(new LocalDate(2015, 5, 1));
            // ascension day
            nationals.add(new LocalDate(2015, 5, 14));
            // whitmonday
            nationals.add(new LocalDate(2015, 5, 25));
            // unification day
            nationals.add(new LocalDate(2015, 10, 3));
            // christmas
            nationals.add(new LocalDate(2015, 12, 25));
            // boxing day
            nationals.add(new LocalDate(2015, 12, 26));

            // new year
            nationals.add(new LocalDate(2016, 1, 1));
            // good friday
            nationals.add(new LocalDate(2016, 3, 25));
            // easter monday
            nationals.add(new LocalDate(2016, 3, 28));
            // workers day
            nationals.add(new LocalDate(2016, 5, 1));
            // ascension day
            nationals.add(new LocalDate(2016, 5, 5));
            // whitmonday
            nationals.add(new LocalDate(2016, 5, 16));
            // unification day
            nationals.add(new LocalDate(2016, 10, 3));
            // christmas
            nationals.add(new LocalDate(2016, 12, 25));
            // boxing day
            nationals.add(new LocalDate(2016, 12, 26));
        }
        return nationals;
    }
}
