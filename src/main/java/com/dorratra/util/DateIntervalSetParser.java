package com.dorratra.util;

import com.dorratra.utilities.properties.Messages;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * This class contains parsing code to turn a String duration into a DateInterval container. The
 * durations are broken into one hour ("Hour"), one day ("Day"), one week ("Week"), or one month ("Month") 
 * subintervals. The intervals begin and end at the precise hour that the user specifies.
 */
public class DateIntervalSetParser {

    /**
     * Fixed-length units; subtracting them ignores daylight saving shifts.
     */
    private final static long kMilliSecondsInHour = 1000 * 60 * 60;
    private final static long kMilliSecondsInDay = kMilliSecondsInHour * 24;
    private final static long kMilliSecondsInWeek = kMilliSecondsInDay * 7;

    private final static String kMonthKey = "m";//$NON-NLS-1$
    private final static String kYearKey = "y";//$NON-NLS-1$
    private final static String kWeekKey = "w";//$NON-NLS-1$
    private final static String kDayKey = "d";//$NON-NLS-1$
    private final static String kHourKey = "h";//$NON-NLS-1$

    /** 
     * Intervals, with an index for iterator style access. 
     */
    private final ArrayList fList;
    /**
     * Cursor for getNext; it is not bounds-checked there.
     */
    private int fIndex = 0;

    /** 
     * Default private constructor to hide the instantiation mechanism for the class.
     */
    private DateIntervalSetParser() throws ParseException {

        fList = new ArrayList();
    }

    /** 
     * Constructor strings, and an interval which will be one of the k...Key constants.
     */
    public DateIntervalSetParser(
        String startDate,
        String endDate,
        String format,
        String interval)
        throws ParseException {

        this();

        SimpleDateFormat dateformat = new SimpleDateFormat(format);
        Date start = dateformat.parse(startDate);
        Date end = dateformat.parse(endDate);

        fList.addAll(constructDateIntervals(start, end, interval));
    }

    /** 
     * Constructor strings, broken into week intervals.  The 
     * startDay value is a Calendar day of week value, such as
     * Calendar.SUNDAY, Calendar.MONDAY, etc.
     */
    public DateIntervalSetParser(
        String startDate,
        String endDate,
        String format,
        int startDay)
        throws ParseException {

        this();

        SimpleDateFormat dateformat = new SimpleDateFormat(format);

        Calendar start = Calendar.getInstance();
        start.setTime(dateformat.parse(startDate));
        Calendar end = Calendar.getInstance();
        end.setTime(dateformat.parse(endDate));

        fList.addAll(generateDateIntervalsInWeeks(start, end, startDay));
    }

    /** 
     * Constructor date data, and an interval which will be one of the k...Key constants.
     */
    public DateIntervalSetParser(Date startDate, Date endDate, String interval) {

        // This constructor does not go through this(), so fList is the generated list itself.
        fList = constructDateIntervals(startDate, endDate, interval);
    }

    /** 
     * Will return the next interval, can only be called once per iteration through the container.
     * You can rewind an iteration by calling rewind(). 
     */

    public DateInterval getNext() {

        // Past the end this throws IndexOutOfBoundsException; check hasNext first.
        return (DateInterval) fList.get(fIndex++);
    }

    /** 
     * Will return true if getNext() would return another interval.  False otherwise.
     */
    public boolean hasNext() {

        if (fIndex < fList.size()) {
            return true;
        } else {
            return false;
        }
    }

    public void rewind() {
        fIndex = 0;
    }

    /** 
     * Will return an indexed date interval.
     */
    public DateInterval getDateIntervalAt(int x) {
        if (x < fList.size() && x >= 0) {
            return (DateInterval) fList.get(x);
        } else {
            throw new IndexOutOfBoundsException();
        }
    }

    public int getSize() {
        return fList.size();
    }

    /**
     * Keys are matched case-sensitively here, unlike getHistoricalDateBasedOnPeriod; "y" is
     * rejected.
     */
    private final ArrayList constructDateIntervals(
        Date startDate,
        Date endDate,
        String intervalBase) {
        ArrayList list = null;

        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);

        if (intervalBase.equals(kHourKey)) {
            list = generateDateIntervalsInHours(startCal, endCal);
        } else if (intervalBase.equals(kDayKey)) {
            list = generateDateIntervalsInDays(startCal, endCal);
        } else if (intervalBase.equals(kWeekKey)) {
            list = generateDateIntervalsInWeeks(startCal, endCal);
        } else if (intervalBase.equals(kMonthKey)) {
            list = generateDateIntervalsInMonths(startCal, endCal);
        } else {
            throw new IllegalArgumentException(
                Messages.getString(
                    "DateIntervalSetParser.IntervalBaseNotSupportedMsg_Log",
                    intervalBase)); //$NON-NLS-1$
        }

        return list;
    }

    /** 
     * The only difference in this algorithm than the algorithm for days and weeks is that
     * the hour of day is not set back to zero.
     */
    private final ArrayList generateDateIntervalsInHours(
        Calendar start,
        Calendar end) {

        ArrayList list = new ArrayList();

        // newStart aliases the caller's Calendar, so the passed start is mutated as intervals
        // advance.
        Calendar newStart = start;
        Calendar newEnd = Calendar.getInstance();
        newEnd.setTime(newStart.getTime());
        // add carries into the day, so from 23:xx this yields 00:00 of the next day.
        newEnd.add(Calendar.HOUR_OF_DAY, 1);
        newEnd.set(Calendar.MILLISECOND, 0);
        newEnd.set(Calendar.MINUTE, 0);
        newEnd.set(Calendar.SECOND, 0);

        for (;;) {
            // Every interval but the last ends on a boundary; the last is cut at the exact end, so
            // an end at or before the first boundary yields one interval.
            if (newEnd.getTime().before(end.getTime())) {
                list.add(
                    new DateInterval(
                        newStart.getTime(),
                        newEnd.getTime(),
                        kHourKey));

                // The next interval starts one second after the previous end, so adjacent
                // intervals do not share an endpoint; e.g. 10:00:00 then 10:00:01.
                newEnd.set(Calendar.SECOND, 1);

                newStart.setTime(newEnd.getTime());
                newEnd.add(Calendar.HOUR_OF_DAY, 1);

                // Move it back a second if it is too much.
                newEnd.set(Calendar.SECOND, 0);

                // Guards against an end that falls before the new start.
                if (newEnd.getTime().before(newStart.getTime())) {
                    throw new IllegalStateException(
                        Messages.getString(
                            "DateIntervalSetParser.EndTimeError_Log",
                            newEnd.getTime() /* new end */
                            ,
                            newStart.getTime() /* new start */
                        ));

                }
            } else {
                list.add(
                    new DateInterval(
                        newStart.getTime(),
                        end.getTime(),
                        kHourKey));
                break;
            }

        }

        return list;
    }

    /** 
     * frame interval will start from start date and run until the end of the day.  It will continue in
     * day intervals until the last day.  The last day will be broken off if necessary.
     */
    private final ArrayList generateDateIntervalsInDays(
        Calendar start,
        Calendar end) {

        ArrayList list = new ArrayList();

        Calendar newStart = start;
        Calendar newEnd = Calendar.getInstance();
        newEnd.setTime(newStart.getTime());
        // The first end is midnight after the start day.
        newEnd.add(Calendar.DAY_OF_YEAR, 1);
        newEnd.set(Calendar.HOUR_OF_DAY, 0);
        newEnd.set(Calendar.MILLISECOND, 0);
        newEnd.set(Calendar.MINUTE, 0);
        newEnd.set(Calendar.SECOND, 0);

        for (;;) {
            if (newEnd.getTime().before(end.getTime())) {
                list.add(
                    new DateInterval(
                        newStart.getTime(),
                        newEnd.getTime(),
                        kDayKey));
                newEnd.set(Calendar.SECOND, 1);

                newStart.setTime(newEnd.getTime());
                newEnd.roll(Calendar.DAY_OF_YEAR, 1);

                // Rolling DAY_OF_YEAR wraps within the year, so on reaching day 1 the year is
                // rolled forward by hand; e.g. Dec 31 rolls to Jan 1 of the same year, then to the
                // next year.
                if (newEnd.get(Calendar.DAY_OF_YEAR) == 1) {
                    newEnd.roll(Calendar.YEAR, 1);
                }

                // handle DST. 
                // Set the hour to one, then roll back one.
                newEnd.set(Calendar.HOUR, 1);
                newEnd.roll(Calendar.HOUR, -1);

                // get rid of second.
                // Move it back a second if it is too much.
                newEnd.set(Calendar.SECOND, 0);

                if (newEnd.getTime().before(newStart.getTime())) {
                    throw new IllegalStateException(
                        Messages.getString(
                            "DateIntervalSetParser.EndTimeError_Log",
                            newEnd.getTime() /* new end */
                            ,
                            newStart.getTime() /* new start */
                        ));

                }
            } else {
                list.add(
                    new DateInterval(
                        newStart.getTime(),
                        end.getTime(),
                        kDayKey));
                break;
            }

        }

        return list;
    }

    /** 
     * Weeks start on Sunday and end on Saturday. 
     * This will break into weeks and will end exactly on the given time.
     */
    private final ArrayList generateDateIntervalsInWeeks(
        Calendar start,
        Calendar end) {
        // Defaults the week boundary to Sunday.
        return generateDateIntervalsInWeeks(start, end, Calendar.SUNDAY);
    }

    private final ArrayList generateDateIntervalsInWeeks(
        Calendar start,
        Calendar end,
        int beginDay) { // see Calendar.DAY_OF_WEEK

        ArrayList list = new ArrayList();

        Calendar newStart = start;
        Calendar newEnd = Calendar.getInstance();
        newEnd.setTime(newStart.getTime());
        newEnd.add(Calendar.WEEK_OF_YEAR, 1);
        // Forces the calendar fields to be recomputed before the day is set.
        newEnd.get(Calendar.DAY_OF_WEEK);
        newEnd.set(Calendar.DAY_OF_WEEK, beginDay);
        newEnd.set(Calendar.HOUR_OF_DAY, 0);
        newEnd.set(Calendar.MILLISECOND, 0);
        newEnd.set(Calendar.MINUTE, 0);
        newEnd.set(Calendar.SECOND, 0);

        for (;;) {
            if (newEnd.getTime().before(end.getTime())) {
                list.add(
                    new DateInterval(
                        newStart.getTime(),
                        newEnd.getTime(),
                        kWeekKey));
                newEnd.set(Calendar.SECOND, 1);

                newStart.setTime(newEnd.getTime());

                newEnd.add(Calendar.WEEK_OF_YEAR, 1);

                // get rid of second.
                // Move it back a second if it is too much.
                newEnd.set(Calendar.SECOND, 0);

                if (newEnd.getTime().before(newStart.getTime())) {
                    throw new IllegalStateException(
                        Messages.getString(
                            "DateIntervalSetParser.EndTimeError_Log",
                            newEnd.getTime() /* new end */
                            ,
                            newStart.getTime() /* new start */
                        ));

                }
            } else {
                list.add(
                    new DateInterval(
                        newStart.getTime(),
                        end.getTime(),
                        kWeekKey));
                break;
            }

        }

        return list;
    }

    /** 
     * frame interval will start from start date and run until the end of the month.  It will continue in
     * one month intervals until the last month.  The last month will be broken off if necessary.
     */
    private final ArrayList generateDateIntervalsInMonths(
        Calendar start,
        Calendar end) {

        ArrayList list = new ArrayList();

        Calendar newStart = start;
        Calendar newEnd = Calendar.getInstance();
        newEnd.setTime(newStart.getTime());
        newEnd.add(Calendar.MONTH, 1);
        newEnd.set(Calendar.DAY_OF_MONTH, 1);
        newEnd.set(Calendar.HOUR_OF_DAY, 0);
        newEnd.set(Calendar.MILLISECOND, 0);
        newEnd.set(Calendar.MINUTE, 0);
        newEnd.set(Calendar.SECOND, 0);

        for (;;) {
            if (newEnd.getTime().before(end.getTime())) {
                list.add(
                    new DateInterval(
                        newStart.getTime(),
                        newEnd.getTime(),
                        kMonthKey));
                newEnd.set(Calendar.SECOND, 1);

                newStart.setTime(newEnd.getTime());

                // Rolling MONTH wraps within the year, so from December the year is advanced
                // first; e.g. Dec 1 becomes Jan 1 of the next year.
                if (newEnd.get(Calendar.MONTH) == Calendar.DECEMBER) {
                    newEnd.roll(Calendar.YEAR, 1);
                }

                newEnd.roll(Calendar.MONTH, 1);

                // get rid of second.
                // Move it back a second if it is too much.
                newEnd.set(Calendar.SECOND, 0);

                if (newEnd.getTime().before(newStart.getTime())) {
                    throw new IllegalStateException(
                        Messages.getString(
                            "DateIntervalSetParser.EndTimeError_Log",
                            newEnd.getTime() /* new end */
                            ,
                            newStart.getTime() /* new start */
                        ));

                }
            } else {
                list.add(
                    new DateInterval(
                        newStart.getTime(),
                        end.getTime(),
                        kMonthKey));
                break;
            }

        }

        return list;
    }

    /** 
     * This functions converts a passed interval into a historical date.  This
     * date will be exactly period iterations times.  The "period" parameter will use the k...Key constants.
     */
    public static final Date getHistoricalDateBasedOnPeriod(
        int count,
        String period) {

        // Counts below 1 are rejected, so the result is always in the past.
        if (count < 1) {
            throw new IllegalArgumentException(
                Messages.getString(
                    "DateIntervalSetParser.IllegalCountValueMsg_Log",
                    Integer.toString(count)));
        }

        period = period.intern();

        Calendar cal = Calendar.getInstance();
        long mill = cal.getTime().getTime();

        // Year and month use calendar rolls, so month lengths and leap years apply; week, day and
        // hour subtract fixed milliseconds.
        if (period.equalsIgnoreCase(kYearKey)) {
            int negcount = -1 * count;
            cal.roll(Calendar.YEAR, negcount);
        } else if (period.equalsIgnoreCase(kMonthKey)) {
            for (int x = 0; x < count; x++) {
                // Each step rolls back one month; landing on December means January was crossed,
                // so the year is decremented by hand.
                cal.roll(Calendar.MONTH, -1);

                if (cal.get(Calendar.MONTH) == Calendar.DECEMBER) {
                    cal.roll(Calendar.YEAR, -1);
                }
            }
        } else if (period.equalsIgnoreCase(kWeekKey)) {
            // count is promoted to long by the multiplication, so large counts do not overflow
            // int.
            mill = mill - (count * kMilliSecondsInWeek);
            cal.setTime(new Date(mill));
        } else if (period.equalsIgnoreCase(kDayKey)) {
            mill = mill - (count * kMilliSecondsInDay);
            cal.setTime(new Date(mill));
        } else if (period.equalsIgnoreCase(kHourKey)) {
            mill = mill - (count * kMilliSecondsInHour);
            cal.setTime(new Date(mill));
        } else {
            throw new IllegalArgumentException(
                Messages.getString(
                    "DateIntervalSetParser.UnknownCalendarPeriodError_Log",
                    period));
        }

        return cal.getTime();
    }

    /**
     * Converts an English day name, compared case-insensitively, into a
     * Calendar day of week value.  Returns -1 if the day is not recognized.
     */
    public static final int convertToCalendarWeekDay(String day) {

        // Null or an unrecognized name yields -1, which is not a valid Calendar day.
        if (day != null) {
            if (day.equalsIgnoreCase("saturday")) //$NON-NLS-1$
                {
                return Calendar.SATURDAY;
            } else if (
                day.equalsIgnoreCase("sunday")) //$NON-NLS-1$
                {
                return Calendar.SUNDAY;
            } else if (
                day.equalsIgnoreCase("monday")) //$NON-NLS-1$
                {
                return Calendar.MONDAY;
            } else if (
                day.equalsIgnoreCase("tuesday")) //$NON-NLS-1$
                {
                return Calendar.TUESDAY;
            } else if (
                day.equalsIgnoreCase("wednesday")) //$NON-NLS-1$
                {
                return Calendar.WEDNESDAY;
            } else if (
                day.equalsIgnoreCase("thursday")) //$NON-NLS-1$
                {
                return Calendar.THURSDAY;
            } else if (
                day.equalsIgnoreCase("friday")) //$NON-NLS-1$
                {
                return Calendar.FRIDAY;
            }
        }
        return -1;
    }

}
