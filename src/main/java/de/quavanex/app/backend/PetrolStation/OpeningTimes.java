package de.quavanex.app.backend.PetrolStation;

import android.text.TextUtils;

import de.quavanex.app.backend.Holiday;
import de.quavanex.app.backend.Utils;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Opening Times in JodaTime
 */
public class OpeningTimes implements Serializable {

    public static final String TAG = "Opening Times";

    private OpeningHours monday;
    private OpeningHours tuesday;
    private OpeningHours wednesday;
    private OpeningHours thursday;
    private OpeningHours friday;
    private OpeningHours saturday;
    private OpeningHours sunday;
    /**
     * Public Holidays use the day tag -1.
     */
    private OpeningHours publicHoliday;

    /**
     * Holds up to two opening periods for one day. A null start or end means that part of the
     * period is absent.
     */
    public class OpeningHours implements Serializable {

        public LocalTime startOne;
        public LocalTime endOne;
        public LocalTime startTwo;
        public LocalTime endTwo;
        public boolean allDay;

        public OpeningHours(String startOne, String endOne, String startTwo, String endTwo) {
            this.startOne = parseOpeningTime(startOne);
            this.endOne = parseOpeningTime(endOne);
            this.startTwo = parseOpeningTime(startTwo);
            this.endTwo = parseOpeningTime(endTwo);
            // A period from 00:00 to 00:00 or to 23:59 marks the whole day as open, and either
            // period can trigger it. For example, startTwo "0:00:00" with endTwo "23:59:00" sets
            // allDay even when the first period is set.
            if (isTime(this.startOne, 0, 0) && (isTime(this.endOne, 0, 0) || isTime(this.endOne, 23, 59))) {
                this.allDay = true;
            } else {
                if (isTime(this.startTwo, 0, 0) && (isTime(this.endTwo, 0, 0) || isTime(this.endTwo, 23, 59))) {
                    this.allDay = true;
                }
            }
        }

        /**
         * Return the instance of LocalTime for the next time the
         * station opens from the given time.
         * Return null if there are no more chances for it to open, today.
         *
         * @param fromWhen the time from which to calculate.
         */
        public LocalTime getNextOpen(LocalTime fromWhen) {
            LocalTime outTime = null;
            // A start counts only if it is strictly after fromWhen. With startOne 08:00, a query
            // at exactly 08:00 moves on to startTwo, and null is returned once both starts are
            // reached or passed.
            if (this.startOne != null && fromWhen.isBefore(this.startOne)) {
                outTime = this.startOne;
            } else if (this.startTwo != null && fromWhen.isBefore(this.startTwo)) {
                outTime = this.startTwo;
            }
            return outTime;
        }

        /**
         * Return the instance of LocalTime for the next time the
         * station closes from the given time.
         * Return null if there are no more chances for it to close today.
         *
         * @param fromWhen the time from which to calculate.
         */
        public LocalTime getNextClose(LocalTime fromWhen) {
            LocalTime outTime = null;
            // All-day hours never report a closing time.
            if (!this.allDay) {
                if (this.endOne != null && fromWhen.isBefore(this.endOne)) {
                    outTime = this.endOne;
                } else if (this.endTwo != null && fromWhen.isBefore(this.endTwo)) {
                    outTime = this.endTwo;
                }
            }
            return outTime;
        }

        public boolean isOpen(LocalTime atTime) {
            // Both bounds are inclusive: with 06:00 - 22:00, the times 06:00 and 22:00 both count
            // as open. A period whose end is earlier than its start never matches.
            return this.allDay ||
                    (this.startOne != null && this.endOne != null && (!atTime.isBefore(this.startOne) && !atTime.isAfter(this.endOne)))
                    || (this.startTwo != null && this.endTwo != null && (!atTime.isBefore(this.startTwo) && !atTime.isAfter(this.endTwo)));
        }

        private boolean isTime(LocalTime localTime, int hour, int minute) {
            return localTime != null && localTime.getHourOfDay() == hour && localTime.getMinuteOfHour() == minute;
        }

        /**
         * Never throws. Input in "H:mm:ss" form parses directly. On failure, an empty value or one
         * containing "none" or "null" gives null. A comma-separated value is retried on its last
         * part, so "Mo, 7:30:00" gives 07:30. Anything else gives null.
         */
        private LocalTime parseOpeningTime(String time) {
            LocalTime outTime = null;
            DateTimeFormatter parser = getLocalTimeFormatter();
            try {
                outTime = parser.parseLocalTime(time);
            } catch (Exception e) {
                Utils.w("OpeningTimes", "Malformed time: " + time + ", attempting to compensate... ( " + e.toString() + " )");
                if (TextUtils.isEmpty(time)) {
                    Utils.w("OpeningTimes", "Time " + time + " is empty, returning null");
                    return outTime;
                }
                if (time.toLowerCase().contains("none")) {
                    Utils.w("OpeningTimes", "Time " + time + " contains 'none', returning null");
                    return outTime;
                }
                if (time.toLowerCase().contains("null")) {
                    Utils.w("OpeningTimes", "Time " + time + " contains 'null', returning null");
                    return outTime;
                }
                if (time.contains(",")) {
                    Utils.w("OpeningTimes", "Time " + time + " contains ',', trying to parse number content..");
                    String[] dirtyTimeSplit = time.split(",");
                    time = dirtyTimeSplit[dirtyTimeSplit.length - 1].trim();
                    // An empty last part also passes this check and then ends in the parse failure
                    // below.
                    if (!time.matches("^[0-9:]*$")) {
                        Utils.w("OpeningTimes", "Time " + time + " contains no numbers, returning null");
                        return null;
                    } else {
                        try {
                            outTime = parser.parseLocalTime(time);
                        } catch (Exception e1) {
                            Utils.e("OpeningTimes", "Malformed time: " + time + ", unable to compensate");
                            return outTime;
                        }
                    }
                }
            }
            // Nothing could be parsed
            if (outTime == null) {
                return null;
            }
            Utils.v("OpeningTimes", "Time " + time + " successfully parsed to " + outTime.getHourOfDay() + ":" + outTime.getMinuteOfHour());
            return outTime;
        }

        /**
         * Return a list of only non-null times for this object's periods whose start and
         * end are both known.
         */
        public ArrayList<LocalTime> getNonNullTimes() {
            // Keeps the order start, end, start, end, because formatHours pairs the entries by
            // position; a period with a missing time is left out whole, like isOpen does.
            ArrayList<LocalTime> list = new ArrayList<>();
            if (this.startOne != null && this.endOne != null) {
                list.add(this.startOne);
                list.add(this.endOne);
            }
            if (this.startTwo != null && this.endTwo != null) {
                list.add(this.startTwo);
                list.add(this.endTwo);
            }
            return list;
        }

        public boolean isAllDay() {
            return this.allDay;
        }

        /**
         * Return whether this part is open all day or has at least one period with both times known.
         */
        public boolean hasOpeningHours() {
            return isAllDay() || (getNonNullTimes().size() > 0);
        }

    }

    /**
     * All eight day entries are parsed here; malformed values become null instead of throwing.
     */
    public OpeningTimes(PetrolStation petrolStation) {

        this.monday = new OpeningHours(petrolStation.mondayStart1,
                petrolStation.mondayEnd1,
                petrolStation.mondayStart2,
                petrolStation.mondayEnd2);
        this.tuesday = new OpeningHours(petrolStation.tuesdayStart1,
                petrolStation.tuesdayEnd1,
                petrolStation.tuesdayStart2,
                petrolStation.tuesdayEnd2);
        this.wednesday = new OpeningHours(petrolStation.wednesdayStart1,
                petrolStation.wednesdayEnd1,
                petrolStation.wednesdayStart2,
                petrolStation.wednesdayEnd2);
        this.thursday = new OpeningHours(petrolStation.thursdayStart1,
                petrolStation.thursdayEnd1,
                petrolStation.thursdayStart2,
                petrolStation.thursdayEnd2);
        this.friday = new OpeningHours(petrolStation.fridayStart1,
                petrolStation.fridayEnd1,
                petrolStation.fridayStart2,
                petrolStation.fridayEnd2);
        this.saturday = new OpeningHours(petrolStation.saturdayStart1,
                petrolStation.saturdayEnd1,
                petrolStation.saturdayStart2,
                petrolStation.saturdayEnd2);
        this.sunday = new OpeningHours(petrolStation.sundayStart1,
                petrolStation.sundayEnd1,
                petrolStation.sundayStart2,
                petrolStation.sundayEnd2);
        this.publicHoliday = new OpeningHours(petrolStation.publicHolidayStart1,
                petrolStation.publicHolidayEnd1,
                petrolStation.publicHolidayStart2,
                petrolStation.publicHolidayEnd2);
    }


    /**
     * Return whether the described object is open at given time.
     *
     * Makes conversion to DateTime and calls: isOpen(DateTime dt)
     *
     * @param unixTime     - time which needs to be checked(as unix time)
     * @param iso2 - holiday identifier for the current region
     */
    public boolean isOpen(long unixTime, String iso2) {
        DateTime dateTime = new DateTime(unixTime, DateTimeZone.getDefault());
        return isOpen(dateTime, iso2);
    }

    /**
     * Return whether the described object is open at given time.
     *
     * @param instant      - time which needs to be checked (as DateTime instant)
     * @param publicHolidayIdentifier - holiday identifier for the current region
     */
    public boolean isOpen(DateTime instant, String publicHolidayIdentifier) {
        // Checked in Europe/Berlin time whatever the device zone is. The long overload only builds
        // the DateTime, and the instant itself is unchanged by the zone switch.
        instant = instant.withZone(DateTimeZone.forID("Europe/Berlin"));
        boolean outBool;
        // On a public holiday the holiday hours replace the weekday hours entirely.
        if (isPublicHoliday(instant, publicHolidayIdentifier)) {
            outBool = this.publicHoliday.isOpen(instant.toLocalTime());
        } else {
            OpeningHours instantsPart = getOpeningHoursForDay(instant.getDayOfWeek());
            outBool = instantsPart.isOpen(instant.toLocalTime());
        }
        return outBool;
    }

    public static DateTimeFormatter getLocalTimeFormatter() {
        // The pattern requires seconds, so "7:30:00" parses but "7:30" does not. A new formatter
        // is built on each call.
        return DateTimeFormat.forPattern("H:mm:ss");
    }

    public DateTime getNextOpenFrom(long unixTime, String publicHolidayIdentifier) {
        DateTime dateTime = new DateTime(unixTime, DateTimeZone.getDefault());
        return getNextOpenFrom(dateTime, publicHolidayIdentifier);
    }

    /**
     * Calculate the DateTime instant for the next time this station opens.
     * Only calculate up to seven days ahead of the given instant.
     *
     * @param fromInstant - Instant from which to calculate
     * @param publicHolidayIdentifier - holiday identifier for the current region
     * @return DateTime instant for the next chance for this station to open at.
     * Return null if there are no more chances for it to open, one week from the given time.
     */
    public DateTime getNextOpenFrom(DateTime fromInstant, String publicHolidayIdentifier) {
        DateTime outInstant = null;
        fromInstant = fromInstant.withZone(DateTimeZone.forID("Europe/Berlin"));
        // Eight iterations cover today plus the next seven days, for example from one Monday up to
        // the following Monday.
        for (int i = 0; i < 8; i++) {
            OpeningHours instantsPart = null;
            if (isPublicHoliday(fromInstant.plusDays(i), publicHolidayIdentifier)) {
                instantsPart = getOpeningHoursForDay(-1); // Being day -1 means that it's the public holiday part
            } else {
                instantsPart = getOpeningHoursForDay(fromInstant.plusDays(i).getDayOfWeek());
            }
            LocalTime startT = null;
            if (i == 0) {
                // Only the first day looks for a start later than the given time. Each following
                // day uses startOne alone.
                startT = instantsPart.getNextOpen(fromInstant.toLocalTime());
            } else {
                if (instantsPart.startOne != null) {
                    startT = instantsPart.startOne;
                }
            }
            // Check for null to make sure that there's a chance the place opens that day.
            // On the first day, an opening at midnight is skipped.
            if (startT != null && !(i == 0 && instantsPart.isTime(startT, 0, 0))) {
                outInstant = dateWithTime(fromInstant.plusDays(i), startT);
                break;
            }
        }
        return outInstant;
    }

    /**
     * Return true if a given instant is marked in our list of public holidays.
     *
     * @param instant - instant to check
     * @param iso2    - iso2 abbreviation (internal key value) for country to check against
     */
    private boolean isPublicHoliday(DateTime instant, String iso2) {
        // A null or empty identifier means no day is ever treated as a public holiday.
        return !TextUtils.isEmpty(iso2) && Holiday.inId(instant.toLocalDate(), iso2);
    }

    /**
     * Compare the time of an instant with an opening period on the same date.
     * Return -1 if the instant is before the start, 1 if it is after the end
     * or if start or end is null, and 0 otherwise.
     *
     * @deprecated with new approach in '/getOpeningHoursForDay(int day)' / 'isOpen()'
     */
    @Deprecated
    public int checkOpeningTimeRelation(DateTime instant, LocalTime openStart, LocalTime openEnd) {
        int outCheck;

        if (openStart == null || openEnd == null) {
            outCheck = 1; // instant is after openEnd, station is closed by default
        } else if (openStart.equals(LocalTime.MIDNIGHT) && openEnd.equals(LocalTime.MIDNIGHT)
                || (openEnd.getHourOfDay() == 23 && openEnd.getMinuteOfHour() == 59
                && instant.getHourOfDay() == 23 && instant.getMinuteOfHour() == 23)) {
            outCheck = 0; // if the times are 00:00 - 00:00 or end 23:59 with the instant at 23:23
        } else if (instant.isBefore(dateWithTime(instant, openStart))) {
            outCheck = -1; // instant is before openStart
        } else if (instant.isAfter(dateWithTime(instant, openEnd))) {
            outCheck = 1; // instant is after openEnd
        } else {
            outCheck = 0; // instant is inbetween or equal
        }
        return outCheck;
    }

    public ArrayList<String> getOpeningTimesHumanCondensed() {
        // Index 0 is the holiday label, so indexes 1 to 7 line up with Joda day-of-week numbers
        // (Monday 1, Sunday 7).
        String[] names = {"Feiertag", "Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
        ArrayList<String> outStringList = new ArrayList<>();

        String daysString = "";
        String hoursString = "";

        // Groups consecutive days with identical formatted hours into one line. For example,
        // Monday to Friday 06:00 - 22:00 and Saturday and Sunday 08:00 - 20:00 give "Mo - Fr:
        // 06:00 - 22:00" and "Sa - So: 08:00 - 20:00". A Sunday with other hours than Saturday
        // gets its own line, such as "So: 07:00 - 22:00".
        for (int i = 1; i <= 7; i++) {
            OpeningHours day = getOpeningHoursForDay(i);
            if (i == 1) {
                daysString = names[i];
                hoursString = formatHours(day);
            } else {
                String newHoursString = formatHours(day);
                if (!newHoursString.equals(hoursString)) {
                    daysString += " - " + names[i - 1] + ": ";
                    outStringList.add(daysString + hoursString);
                    daysString = names[i];
                    hoursString = newHoursString;
                }
                if (i == 7) {
                    outStringList.add(daysString + (daysString.equals(names[i]) ? ": " : " - " + names[i] + ": ") + hoursString);
                }
            }
        }

        OpeningHours holiday = getOpeningHoursForDay(-1);
        // The holiday line is added only when the holiday is open all day or has at least one
        // period with both times known.
        if (holiday.hasOpeningHours()) {
            outStringList.add(names[0] + ": " + formatHours(holiday));
        }
        return outStringList;
    }

    private String formatHours(OpeningHours opHours) {
        DateTimeFormatter shortTimeFormatter = DateTimeFormat.forPattern("HH:mm");
        ArrayList<LocalTime> times = opHours.getNonNullTimes();
        String outString = "";
        if (opHours.isAllDay()) {
            outString += "Durchg\u00e4ngig";
        } else {
            if (times.size() == 0) {
                outString += "k.A.";
            } else {
                // Consecutive times are joined as "start - end", with a comma between the first
                // and second pair, for example "06:00 - 12:00, 14:00 - 22:00".
                for (int i = 0; i < times.size(); i += 2) {
                    if (i == 2) {
                        outString += ", ";
                    }
                    outString += shortTimeFormatter.print(times.get(i)) + " - " + shortTimeFormatter.print(times.get(i + 1));
                }
            }
        }

        return outString;
    }

    /**
     * Return a DateTime with the date of 'butThisDate'
     * and the time of 'hasThisTime'
     */
    private DateTime dateWithTime(DateTime butThisDate, LocalTime hasThisTime) {
        // Keeps the date and zone of butThisDate and replaces only the time of day.
        return butThisDate.withTime(hasThisTime.getHourOfDay(), hasThisTime.getMinuteOfHour(),
                hasThisTime.getSecondOfMinute(), hasThisTime.getMillisOfSecond());
    }

    /**
     * Day numbers follow Joda's day of week. -1 selects the holiday hours, and any other value
     * falls back to Monday.
     */
    private OpeningHours getOpeningHoursForDay(int day) {
        OpeningHours outHours;
        switch (day) {
            case -1:
                outHours = this.publicHoliday;
                break;
            case DateTimeConstants.MONDAY:
                outHours = this.monday;
                break;
            case DateTimeConstants.TUESDAY:
                outHours = this.tuesday;
                break;
            case DateTimeConstants.WEDNESDAY:
                outHours = this.wednesday;
                break;
            case DateTimeConstants.THURSDAY:
                outHours = this.thursday;
                break;
            case DateTimeConstants.FRIDAY:
                outHours = this.friday;
                break;
            case DateTimeConstants.SATURDAY:
                outHours = this.saturday;
                break;
            case DateTimeConstants.SUNDAY:
                outHours = this.sunday;
                break;
            default:
                outHours = this.monday;
                break;
        }
        return outHours;
    }

    /**
     * Text for logging. Only periods with both start and end present are printed, and minutes are
     * not zero-padded, so 07:05 prints as 7:5.
     */
    public String printComplete() {
        String outString = "";

        for (int i = 1; i < 8; i++) {
            OpeningHours part = getOpeningHoursForDay(i);
            outString += i + " AllDay: " + part.allDay;
            if (part.startOne != null && part.endOne != null) {
                outString += ", " + part.startOne.getHourOfDay() + ":" + part.startOne.getMinuteOfHour();
                outString += " - " + part.endOne.getHourOfDay() + ":" + part.endOne.getMinuteOfHour();
            }
            if (part.startTwo != null && part.endTwo != null) {
                outString += ", " + part.startTwo.getHourOfDay() + ":" + part.startTwo.getMinuteOfHour();
                outString += " - " + part.endTwo.getHourOfDay() + ":" + part.endTwo.getMinuteOfHour();
            }
            outString += " | ";
        }
        OpeningHours part = getOpeningHoursForDay(-1);
        outString += "Holiday: AllDay: " + part.allDay;
        if (part.startOne != null && part.endOne != null) {
            outString += ", " + part.startOne.getHourOfDay() + ":" + part.startOne.getMinuteOfHour();
            outString += " - " + part.endOne.getHourOfDay() + ":" + part.endOne.getMinuteOfHour();
        }
        if (part.startTwo != null && part.endTwo != null) {
            outString += ", " + part.startTwo.getHourOfDay() + ":" + part.startTwo.getMinuteOfHour();
            outString += " - " + part.endTwo.getHourOfDay() + ":" + part.endTwo.getMinuteOfHour();
        }
        outString += " | ";

        return outString;
    }

}
