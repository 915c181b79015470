/*
 * A span between two dates that can be formatted, ordered by start and tested for whether it holds
 * a timestamp. Dates are either parsed from strings with a SimpleDateFormat pattern, which is then
 * kept for formatting, or given as Date objects, in which case formatting falls back to
 * Date.toString. An optional interval code decides whether toString shows a monthly or a weekly
 * pattern, read from Messages.
 */
package com.dorratra.util;

import com.dorratra.utilities.properties.Messages;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateInterval implements Comparable {
    private final Date fStartDate;
    private final Date fEndDate;
    /**
     * Null when the interval was built from Date objects; both formatted getters test for this.
     */
    private final SimpleDateFormat fDateFormat;

    /** 
     * Will be of "Y", "m", "W", "d", "h"
     * Could be null.
     */
    private String fInterval;

    /**
     * Both patterns are read once, when the class is initialized, so the keys must resolve before
     * first use.
     */
    private final static String kWeeklyFormat = Messages.getString("DateInterval.WeeklyFormat"); //$NON-NLS-1$
    private final static String kMonthlyFormat = Messages.getString("DateInterval.MonthlyFormat"); //$NON-NLS-1$

    public DateInterval(String startDate, String endDate, String format)
        throws ParseException {
        fDateFormat = new SimpleDateFormat(format);
        fStartDate = fDateFormat.parse(startDate);
        fEndDate = fDateFormat.parse(endDate);
    }

    public DateInterval(Date startDate, Date endDate) {
        fStartDate = startDate;
        fEndDate = endDate;
        fDateFormat = null;
    }

    /**
     * Only this constructor sets fInterval; with the others it stays null, and toString prints the
     * plain start date.
     */
    public DateInterval(Date startDate, Date endDate, String interval) {
        this(startDate, endDate);
        fInterval = interval;
    }

    public Date getStartDate() {
        return fStartDate;
    }

    public Date getEndDate() {
        return fEndDate;
    }

    public String getFormattedStartDate() {
        if (fDateFormat != null)
            return fDateFormat.format(fStartDate);
        else
            return fStartDate.toString();
    }

    public String getFormattedEndDate() {
        if (fDateFormat != null)
            return fDateFormat.format(fEndDate);
        else
            return fEndDate.toString();
    }

    public String toString() {
        if (fInterval != null) {
            // Only the start date is shown; the end date takes no part.
            return getIntervalFormat(fStartDate, fInterval);
        } else
            return fStartDate.toString();
    }

    /* (non-Javadoc)
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {

        // Only start dates are compared, so two intervals with the same start and different ends
        // compare as 0. An argument that is not a DateInterval throws ClassCastException.
        DateInterval interval = (DateInterval) o;
        return this.getStartDate().compareTo(interval.getStartDate());
    }

    public static final String getIntervalFormat(Date date, String interval) {
        // Matching ignores case. y and m both use the monthly pattern, and w and d use the weekly
        // one. Anything else, h included, gives Date.toString, and a null interval throws
        // NullPointerException.
        if (interval.equalsIgnoreCase("y") || //$NON-NLS-1$
            interval.equalsIgnoreCase("m"))//$NON-NLS-1$
            {
            return getMonthlyFormat(date);
        } else if (
            interval.equalsIgnoreCase("w") || //$NON-NLS-1$
            interval.equalsIgnoreCase("d")) //$NON-NLS-1$
            {
            return getWeeklyFormat(date);
        } else
            return date.toString();
    }

    private static final String getWeeklyFormat(Date date) {
        // A new formatter is built on each call, so no formatter state is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat(kWeeklyFormat);
        return dateFormat.format(date);
    }

    private static final String getMonthlyFormat(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(kMonthlyFormat);

        return dateFormat.format(date);
    }

    public boolean contains(long timestamp) {
        // Both ends are inclusive: with start 1000 and end 2000, the timestamps 1000 and 2000
        // return true and 2001 returns false.
        if ((timestamp >= fStartDate.getTime())
            && (timestamp <= fEndDate.getTime())) {
            return true;
        } else {
            return false;
        }
    }
}
