package com.dorratra.util.format;

import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats a value in ms to something like '1 hour, 2 minutes, 44 seconds', where 1 is hours, 2 is
 * minutes and 44 is seconds. Units that are zero are left out, except that seconds are shown when
 * nothing else would be shown or when millis are requested. This class is not able to parse its
 * own output in the reverse.
 * 
 */
public class NaturalElapsedTimeFormat extends NumberFormat {
    /**
     * Default <code>serialVersionUID</code>.
     */
    private static final long serialVersionUID = 1L;

    private final boolean fVerbose;
    private boolean fShowMillis = false;
    private Locale fLocale = Locale.getDefault();

    /**
     * Constructor for this object that creates a verbose format object.
     */
    public NaturalElapsedTimeFormat() {
        fVerbose = true;
    }

    /**
     * Constructor for this object.
     * 
     * @param verbose If true, message fragments will be separated by a comma, if false they will be
     *        separated by a single space.
     */
    public NaturalElapsedTimeFormat(boolean verbose) {
        fVerbose = verbose;
    }

    /**
     * Constructor for this object.
     * 
     * @param locale locale
     * @param verbose If true, message fragments will be separated by a comma, if false they will be
     *        separated by a single space.
     */
    public NaturalElapsedTimeFormat(Locale locale, boolean verbose) {
        fLocale = locale;
        fVerbose = verbose;
    }

    /**
     * Set whether units smaller than seconds should be formatted.
     * 
     * @param v Whether to show millis
     * @return this, for chaining configuration calls
     */
    public NaturalElapsedTimeFormat setShowMillisPart(boolean v) {
        fShowMillis = v;
        return this;
    }

    /**
     * Formats a long value, given a string buffer, a format position and a field position.
     * 
     * @param milliseconds a long value to format
     * @param toAppendTo the string buffer formatted string will be appended to
     * @param pos the position of the field to follow
     * @return the formatted string
     */
    public StringBuffer format(long milliseconds, StringBuffer toAppendTo, FieldPosition pos) {
        pos.setBeginIndex(toAppendTo.length());

        // Seconds keep their fraction so the millisecond pattern can show it; the larger units use
        // truncated whole values.
        double seconds = milliseconds / 1000.0;
        long minutes = ((long) seconds / 60);
        long hours = minutes / 60;
        long days = hours / 24;
        // The remainders are taken only after all the larger units were computed from the full
        // values. For example 93,784,000 ms gives 1 day, 2 hours, 3 minutes, 4 seconds.
        seconds %= 60;
        minutes %= 60;
        hours %= 24;

        // Keys get the "Short_" prefix in compact mode, so both key sets must exist in the bundle.
        String prefix = fVerbose ? "" : "Short_"; //$NON-NLS-1$ //$NON-NLS-2$
        // The capacity is only a starting size; the buffer grows as fragments are appended.
        StringBuffer pattern = new StringBuffer(14);
        if (days > 0) {
            pattern.append(Messages.getString(fLocale, prefix + "ElapsedTime_DaysFormat")); //$NON-NLS-1$
        }
        if (hours > 0) {
            if (pattern.length() > 0) {
                pattern.append(fVerbose ? ", " : " "); //$NON-NLS-1$//$NON-NLS-2$
            }
            pattern.append(Messages.getString(fLocale, prefix + "ElapsedTime_HoursFormat")); //$NON-NLS-1$
        }
        if (minutes > 0) {
            if (pattern.length() > 0) {
                pattern.append(fVerbose ? ", " : " "); //$NON-NLS-1$//$NON-NLS-2$
            }
            pattern.append(Messages.getString(fLocale, prefix + "ElapsedTime_MinutesFormat")); //$NON-NLS-1$
        }
        // Show seconds when non-zero, when nothing else has been shown, or when millis are
        // requested
        if (seconds > 0 || pattern.length() == 0 || fShowMillis) {
            if (pattern.length() > 0) {
                pattern.append(fVerbose ? ", " : " "); //$NON-NLS-1$//$NON-NLS-2$
            }
            if (fShowMillis) {
                pattern.append(Messages.getString(fLocale, prefix // $NON-NLS-1$
                                + "ElapsedTime_MSSecondsFormat")); // $NON-NLS-1$
            } else {
                pattern.append(Messages.getString(fLocale, prefix // $NON-NLS-1$
                                + "ElapsedTime_SecondsFormat")); // $NON-NLS-1$
            }
        }
        // Each fragment selects its value by argument index from the fixed array below: days,
        // hours, minutes, then seconds.
        MessageFormat format = new MessageFormat(pattern.toString(), fLocale);
        return format.format(new Object[] {new Long(days), new Long(hours), new Long(minutes),
                        new Double(fShowMillis ? seconds : Math.floor(seconds))}, toAppendTo, pos);
    }

    /**
     * Throws an UnsupportedOperationException because parsing is meaningless in this class.
     * 
     * @param input message to parse
     * @param parsePosition position for parsing
     * @return nothing, always throws UnsupportedOperationException
     */
    public Number parse(String input, ParsePosition parsePosition) {
        throw new UnsupportedOperationException(Messages
                        .getString("NaturalElapsedTimeFormat.UnsupportedOperationError_Log")); //$NON-NLS-1$
    }

    /**
     * Formats a double value, given a string buffer, a format position and a field position.
     * 
     * @param number a double value to format
     * @param toAppendTo the string buffer formatted string will be appended to
     * @param pos the position of the field to follow
     * @return the formatted string
     */
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        // Truncates toward zero, so fractions of a millisecond are dropped.
        return format((long) number, toAppendTo, pos);
    }
}
