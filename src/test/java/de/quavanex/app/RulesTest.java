/*
 * Robolectric tests of the rules that station data follows, using stations built in code rather
 * than loaded. station() places each one due north of FROM and writes its opening-hour fields by
 * reflection from per-day string arrays. The tests check the order produced by the two
 * comparators, isOpenAt in Berlin time with regional holidays, the condensed opening-times text,
 * price, name and address formatting, DistanceFetcher's batches, and PetrolManager's reply to
 * empty base data. After each test the default EventBus is cleared, so subscribers and sticky
 * events cannot carry over into the next test.
 */
package de.quavanex.app;

import com.google.android.gms.maps.model.LatLng;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import de.greenrobot.event.EventBus;
import de.quavanex.app.backend.Holiday;
import de.quavanex.app.backend.LayoutUtils;
import de.quavanex.app.backend.PetrolManager;
import de.quavanex.app.backend.PetrolStation.PetrolStation;
import de.quavanex.app.backend.Price;
import de.quavanex.app.backend.comparator.PriceComparator;
import de.quavanex.app.backend.comparator.PriceDistanceComparator;
import de.quavanex.app.backend.events.BaseDataEvent;
import de.quavanex.app.backend.events.DistanceUpdateEvent;
import de.quavanex.app.backend.events.ListUpdateEvent;
import de.quavanex.app.backend.events.LocationEvent;
import de.quavanex.app.backend.network.DistanceFetcher;
import de.quavanex.app.frontend.components.PriceTextView;

import static de.quavanex.app.backend.PetrolStation.PetrolStation.DIESEL;
import static de.quavanex.app.backend.PetrolStation.PetrolStation.E10;
import static de.quavanex.app.backend.PetrolStation.PetrolStation.E5;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules jobs 1, 3, 5 and 9 rest on: sorting, opening times and holidays, formatting, distance batches, the fake station. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    static final DateTimeZone BERLIN = DateTimeZone.forID("Europe/Berlin");
    /**
     * The order matches the hours arguments of station(): index 0 is Monday, 6 is Sunday and 7 is
     * the public-holiday entry.
     */
    static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday", "publicHoliday"};
    static final LatLng FROM = new LatLng(49.0, 8.4);

    /** A station north of FROM; hours[d] = {start1, end1[, start2, end2]} per DAYS entry, null = closed that day. */
    static PetrolStation station(String id, double metresNorth, Price price, String[]... hours) {
        PetrolStation s = new PetrolStation();
        s.petrolStationID = id;
        // One degree of latitude is about 111195 m on a 6371 km Earth, so 1000 m north adds about
        // 0.009 degrees; longitude stays fixed.
        s.latitude = FROM.latitude + metresNorth / 111195.0;
        s.longitude = FROM.longitude;
        s.setMostRecentPrice(price);
        for (int d = 0; d < DAYS.length; d++) {
            // Missing trailing days reuse the last array given: a single ALL_DAY covers all eight
            // entries, and seven arrays give the holiday Sunday's hours.
            String[] h = hours[Math.min(d, hours.length - 1)];
            // A null array sets no fields, leaving that day closed; indexes 0 to 3 map to Start1,
            // End1, Start2 and End2, so i = 2 on Monday writes mondayStart2.
            for (int i = 0; h != null && i < h.length; i++)
                ReflectionHelpers.setField(s, DAYS[d] + (i % 2 == 0 ? "Start" : "End") + (i / 2 + 1), h[i]);
        }
        return s;
    }

    static final String[] ALL_DAY = {"0:00:00", "23:59:00"};
    /**
     * Passing CLOSED as a day's array makes station() skip every hour field for that day.
     */
    static final String[] CLOSED = null;

    /**
     * Gives the instant of a wall-clock time in Berlin; utc() below does the same in UTC, so tests
     * can state instants in either zone.
     */
    static long berlin(int y, int mo, int d, int h, int mi) {
        return new DateTime(y, mo, d, h, mi, BERLIN).getMillis();
    }

    static long utc(int y, int mo, int d, int h, int mi) {
        return new DateTime(y, mo, d, h, mi, DateTimeZone.UTC).getMillis();
    }

    @After
    public void newBus() {
        // Nulls the static default instance by reflection, so the next EventBus.getDefault()
        // creates a fresh bus without old subscribers or sticky events.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
    }

    @Test
    public void sortingPutsOpenPricedFirstByPriceThenDistanceThenOpenUnpricedThenClosed() {
        List<PetrolStation> list = new ArrayList<>(Arrays.asList(
                station("closedCheap", 1000, new Price(0, 1399, 0), CLOSED),
                station("closedNear", 200, new Price(0, 0, 0), CLOSED),
                station("openUnpriced", 50, new Price(1500, 0, 1400), ALL_DAY),
                station("nearDear", 100, new Price(0, 1649, 0), ALL_DAY),
                station("farCheap", 2000, new Price(0, 1559, 0), ALL_DAY),
                station("nearCheap", 500, new Price(0, 1559, 0), ALL_DAY)));
        // Expected order: open stations with an E10 price come first, ranked by price and then
        // distance, so nearCheap (500 m) beats farCheap (2000 m) at 1559. The open station with no
        // E10 price follows them, and the closed stations come last, where closedNear precedes
        // closedCheap even though only closedCheap has a price.
        Collections.sort(list, new PriceDistanceComparator(FROM, E10));
        assertEquals(Arrays.asList("nearCheap", "farCheap", "nearDear", "openUnpriced", "closedNear", "closedCheap"),
                list.stream().map(PetrolStation::getId).collect(Collectors.toList()));

        // Same price: the road distance (km, from the route matrix) decides where known, else the air distance.
        PetrolStation road29 = station("road2.9km", 500, new Price(0, 1559, 0), ALL_DAY);
        // The road distance is given in kilometres and tied to the origin it was measured from.
        road29.setRoadDistance(FROM, 2.9);
        PetrolStation road21 = station("road2.1km", 2000, new Price(0, 1559, 0), ALL_DAY);
        road21.setRoadDistance(FROM, 2.1);
        PetrolStation air1 = station("air1km", 1000, new Price(0, 1559, 0), ALL_DAY);
        list = new ArrayList<>(Arrays.asList(road29, road21, air1));
        // The compared distances are 1.0 km by air, then 2.1 and 2.9 km by road. The station 2000
        // m north by air therefore ranks by its 2.1 km road distance.
        Collections.sort(list, new PriceDistanceComparator(FROM, E10));
        assertEquals(Arrays.asList("air1km", "road2.1km", "road2.9km"),
                list.stream().map(PetrolStation::getId).collect(Collectors.toList()));

        // By price alone: a station without a price for the fuel type sorts after the priced ones.
        list = new ArrayList<>(Arrays.asList(station("unpriced", 0, new Price(1399, 0, 1289), ALL_DAY),
                station("dear", 0, new Price(0, 1649, 0), ALL_DAY), station("cheap", 0, new Price(0, 1559, 0), ALL_DAY)));
        // PriceComparator ignores distance and opening hours and only ranks by the E10 price, with
        // a zero price placed last.
        Collections.sort(list, new PriceComparator(E10));
        assertEquals(Arrays.asList("cheap", "dear", "unpriced"),
                list.stream().map(PetrolStation::getId).collect(Collectors.toList()));
    }

    @Test
    public void openingTimesFollowBerlinTimePeriodsAndHolidays() {
        // Weekdays run 6:00 to 22:00, Saturday has two periods, Sunday is closed, and the holiday
        // entry is 8:00 to 12:00.
        PetrolStation s = station("s", 0, new Price(), new String[]{"6:00:00", "22:00:00"}, new String[]{"6:00:00", "22:00:00"},
                new String[]{"6:00:00", "22:00:00"}, new String[]{"6:00:00", "22:00:00"}, new String[]{"6:00:00", "22:00:00"},
                new String[]{"7:00:00", "12:00:00", "14:00:00", "20:00:00"}, CLOSED, new String[]{"8:00:00", "12:00:00"});
        s.petrolStationPublicHolidayIdentifier = "BW";
        // Monday 2016-03-14: both ends inclusive.
        assertFalse(s.isOpenAt(berlin(2016, 3, 14, 5, 59)));
        assertTrue(s.isOpenAt(berlin(2016, 3, 14, 6, 0)));
        assertTrue(s.isOpenAt(berlin(2016, 3, 14, 22, 0)));
        assertFalse(s.isOpenAt(berlin(2016, 3, 14, 22, 1)));
        // Checked in Berlin time whatever the instant's zone: 21:30 UTC is 22:30 there, 05:30 UTC is 06:30.
        assertFalse(s.isOpenAt(utc(2016, 3, 14, 21, 30)));
        assertTrue(s.isOpenAt(utc(2016, 3, 14, 5, 30)));
        // Saturday's second period, the gap between, and closed all Sunday.
        assertTrue(s.isOpenAt(berlin(2016, 3, 12, 11, 0)));
        assertFalse(s.isOpenAt(berlin(2016, 3, 12, 13, 0)));
        assertTrue(s.isOpenAt(berlin(2016, 3, 12, 15, 0)));
        assertFalse(s.isOpenAt(berlin(2016, 3, 12, 20, 30)));
        assertFalse(s.isOpenAt(berlin(2016, 3, 13, 12, 0)));
        // Good Friday 2016 (national) and Corpus Christi 2016 (BW, not Bremen): holiday hours replace the weekday's.
        assertFalse(s.isOpenAt(berlin(2016, 3, 25, 14, 0)));
        assertTrue(s.isOpenAt(berlin(2016, 3, 25, 10, 0)));
        assertFalse(s.isOpenAt(berlin(2016, 5, 26, 14, 0)));
        // With code "HB" the same Thursday is no holiday, so the weekday hours of 6:00 to 22:00
        // apply.
        assertTrue(s.getOpeningTimes().isOpen(berlin(2016, 5, 26, 14, 0), "HB"));
        // With a null code even Good Friday falls back to the Friday hours.
        assertTrue(s.getOpeningTimes().isOpen(berlin(2016, 3, 25, 14, 0), null));

        // Open all day (00:00-23:59 or 00:00-00:00) covers the last minute and the day boundary; Sunday stays closed.
        PetrolStation day = station("d", 0, new Price(), ALL_DAY, ALL_DAY, ALL_DAY, ALL_DAY, ALL_DAY, ALL_DAY, CLOSED);
        // 23:59:30 still counts as open, so the closing minute covers its seconds.
        assertTrue(day.isOpenAt(new DateTime(2016, 3, 14, 23, 59, 30, BERLIN).getMillis()));
        assertTrue(day.isOpenAt(utc(2016, 3, 13, 23, 30)));   // Monday 00:30 in Berlin
        assertFalse(day.isOpenAt(utc(2016, 3, 13, 22, 30)));  // Sunday 23:30 in Berlin
        // A single 0:00 to 0:00 array is used for every day, and it is read as open around the
        // clock.
        PetrolStation midnight = station("m", 0, new Price(), new String[]{"0:00:00", "0:00:00"});
        assertTrue(midnight.isOpenAt(berlin(2016, 3, 15, 12, 0)));

        // Holiday lists: national for every code, regional only where listed, unknown codes none.
        assertTrue(Holiday.inId(new LocalDate(2015, 12, 25), "HH"));
        assertTrue(Holiday.inId(new LocalDate(2015, 11, 1), "NW"));
        assertFalse(Holiday.inId(new LocalDate(2015, 11, 1), "BE"));
        assertFalse(Holiday.inId(new LocalDate(2015, 12, 25), "XX"));
        assertTrue(Holiday.inId(new LocalDate(2016, 1, 6), "BW"));     // Epiphany
        assertFalse(Holiday.inId(new LocalDate(2016, 1, 16), "BW"));
        assertTrue(Holiday.inId(new LocalDate(2016, 11, 16), "SN"));   // Repentance Day 2016
        assertFalse(Holiday.inId(new LocalDate(2015, 11, 16), "SN"));
    }

    @Test
    public void openingTimesCondenseEqualDaysAndKeepSundaysOwnHours() {
        String[] week = {"5:30:00", "23:00:00"}, sat = {"6:00:00", "23:00:00"}, sun = {"7:00:00", "22:00:00"};
        // Equal consecutive days merge into one range, and a lone Saturday is still written as a
        // range. The holiday line repeats Sunday's hours because the holiday entry reuses Sunday's
        // array.
        assertEquals(Arrays.asList("Mo - Fr: 05:30 - 23:00", "Sa - Sa: 06:00 - 23:00", "So: 07:00 - 22:00", "Feiertag: 07:00 - 22:00"),
                station("ka11", 0, null, week, week, week, week, week, sat, sun).getOpeningTimes().getOpeningTimesHumanCondensed());
        // With Sunday closed, the holiday entry also reuses the null array, so no holiday line
        // appears.
        assertEquals(Arrays.asList("Mo - Fr: 05:30 - 23:00", "Sa - Sa: 06:00 - 23:00", "So: k.A."),
                station("ka09", 0, null, week, week, week, week, week, sat, CLOSED).getOpeningTimes().getOpeningTimesHumanCondensed());
        // Six arrays give Sunday and the holiday Saturday's hours, so Saturday and Sunday merge
        // into one range.
        assertEquals(Arrays.asList("Mo - Fr: 05:30 - 23:00", "Sa - So: 06:00 - 23:00", "Feiertag: 06:00 - 23:00"),
                station("weekend", 0, null, week, week, week, week, week, sat).getOpeningTimes().getOpeningTimesHumanCondensed());
        assertEquals(Arrays.asList("Mo - So: Durchg\u00e4ngig", "Feiertag: Durchg\u00e4ngig"),
                station("allDay", 0, null, ALL_DAY).getOpeningTimes().getOpeningTimesHumanCondensed());
        // A period with a missing time is left out whole, so the known period keeps its own start.
        assertEquals(Arrays.asList("Mo - So: 14:00 - 20:00", "Feiertag: 14:00 - 20:00"),
                station("gap", 0, null, new String[]{"", "12:00:00", "14:00:00", "20:00:00"}).getOpeningTimes().getOpeningTimesHumanCondensed());
    }

    @Test
    public void pricesNamesAndAddressesAreFormattedForDisplay() {
        Price price = new Price(1459, 1399, 1289);
        // Price takes its values in E5, E10 and Diesel order; index 3 returns the E10 value, 1399.
        assertEquals(Arrays.asList(1459, 1399, 1289, 1399),
                Arrays.asList(price.get(E5), price.get(E10), price.get(DIESEL), price.get(3)));

        // E10 is 0, which means no price, and Diesel is Integer.MAX_VALUE; each gets its own
        // placeholder text below.
        PetrolStation open = station("o", 0, new Price(1459, 0, Integer.MAX_VALUE), ALL_DAY);
        PriceTextView view = new PriceTextView(RuntimeEnvironment.getApplication());
        view.setPetrolStation(open);
        view.setPriceType(E5);
        assertEquals("1.459", view.getText().toString());
        view.setPriceType(E10);
        assertEquals("k.A.", view.getText().toString());
        view.setPriceType(DIESEL);
        assertEquals("-", view.getText().toString());
        // drawPrice formats the given value directly, in the same three-decimal form as the
        // station's own price.
        view.drawPrice(1609);
        assertEquals("1.609", view.getText().toString());
        // getFormattedPrice returns a pair, and its first element is the display text.
        assertEquals("1.459", LayoutUtils.getFormattedPrice(open, E5, true).first);

        // Never open (no closing time), opens next at 09:15 whatever the day.
        PetrolStation closed = station("c", 0, new Price(1459, 1399, 1289), new String[]{"9:15:00"});
        view.setPetrolStation(closed);
        assertEquals("geschl.", view.getText().toString());
        assertEquals("geschl. bis \n09:15", LayoutUtils.getFormattedPrice(closed, E5, true).first);
        assertEquals("geschl.", LayoutUtils.getFormattedPrice(closed, E5, false).first);

        PetrolStation a = station("a", 0, null, ALL_DAY);
        a.petrolStationBrand = "ARAL";
        a.petrolStationName = "Aral Tankstelle";
        a.petrolStationStreet = "KRIEGSSTRASSE";
        a.petrolStationHouseNumber = " 140 ";
        a.petrolStationPostCode = 76133;
        a.petrolStationPlace = "karlsruhe";
        // A non-empty brand is used as the name in title case, the street's "strasse" shortens to
        // "Str.", the house number is trimmed and the place is capitalised.
        assertEquals("Aral", a.getFormattedName());
        assertEquals("Kriegsstr. 140, 76133 Karlsruhe", a.getFormattedAddress(", "));
        PetrolStation b = station("b", 0, null, ALL_DAY);
        // The literal text "null" counts as no brand, so the name is used instead and title-cased
        // word by word.
        b.petrolStationBrand = "null";
        b.petrolStationName = "freie tankstelle weiss";
        b.petrolStationStreet = "ettlinger strasse";
        assertEquals("Freie Tankstelle Weiss", b.getFormattedName());
        assertEquals("Ettlinger Str.", b.getFormattedStreet());
        PetrolStation c = station("c", 0, null, ALL_DAY);
        c.petrolStationBrand = "";
        c.petrolStationName = "OIL!/star";
        c.petrolStationStreet = "reinhold-frank-strasse";
        // An empty brand also falls back to the name, and capitalisation restarts after "/" and,
        // in the street below, after "-".
        assertEquals("Oil!/Star", c.getFormattedName());
        assertEquals("Reinhold-Frank-Str.", c.getFormattedStreet());
        PetrolStation d = station("d", 0, null, ALL_DAY);
        // A street of literal "null" formats as an empty string.
        d.petrolStationStreet = "null";
        assertEquals("", d.getFormattedStreetAndNumber(" "));
    }

    /**
     * Collects every DistanceUpdateEvent posted on the default bus, in arrival order.
     */
    public static class Catcher {
        public final List<DistanceUpdateEvent> got = new ArrayList<>();

        public void onEvent(DistanceUpdateEvent e) {
            got.add(e);
        }
    }

    @Test
    public void roadDistancesAreFetchedInBatchesOfTen() throws Exception {
        AppRunner.server();
        ArrayList<PetrolStation> list = new ArrayList<>();
        // 25 stations at 300 m, 400 m and so on north, so each should get a larger road distance
        // than the one before.
        for (int i = 0; i < 25; i++)
            list.add(station("s" + i, 300 + 100 * i, new Price(0, 1559, 0), ALL_DAY));
        Catcher catcher = new Catcher();
        EventBus.getDefault().register(catcher);
        new DistanceFetcher().start(FROM, list);
        assertTrue(AppRunner.runUntil(() -> catcher.got.size() == 3, 20000));
        // Keeps the loop running a little longer so any extra event would be caught by the count
        // check below.
        AppRunner.run(300);
        assertEquals("one event per batch", 3, catcher.got.size());
        // The bounds are inclusive list positions: 25 stations split as 10 + 10 + 5.
        int[][] ranges = {{0, 9}, {10, 19}, {20, 24}};
        for (int b = 0; b < 3; b++) {
            assertEquals(ranges[b][0], catcher.got.get(b).getListPosFrom());
            assertEquals(ranges[b][1], catcher.got.get(b).getListPosUntil());
        }
        // Each station gets its own distance: they lie farther and farther out.
        for (int i = 0; i < 25; i++) {
            assertTrue(list.get(i).hasRoadDistanceFromAround(FROM));
            assertTrue(i == 0 || list.get(i).getRoadDistance() > list.get(i - 1).getRoadDistance());
        }
    }

    @Test
    public void emptySearchResultDistributesOneFakeStationAtTheLastPosition() {
        // The manager is created before the events are posted, and the sticky ListUpdateEvent read
        // below is checked as its reply.
        new PetrolManager();
        LatLng here = new LatLng(52.52, 13.405);
        // The location is posted sticky before the base data, and the fake station's position is
        // later compared with it.
        EventBus.getDefault().postSticky(LocationEvent.make(here));
        EventBus.getDefault().post(BaseDataEvent.make(new ArrayList<PetrolStation>()));
        // greenrobot EventBus delivers on the posting thread by default, so the sticky list can be
        // read without running a loop.
        List<PetrolStation> list = EventBus.getDefault().getStickyEvent(ListUpdateEvent.class).getList();
        assertEquals(1, list.size());
        assertEquals(here, list.get(0).getLatLng());
        // The fake station carries a valid E10 price, so it is treated as priced rather than
        // unpriced.
        assertTrue(list.get(0).getMostRecentPrice().isValid(E10));
    }
}
