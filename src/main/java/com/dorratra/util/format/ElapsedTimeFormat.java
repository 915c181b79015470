package com.dorratra.util.format;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats a value in ms to something like 01:02:44.023, where 1 is hours, 2 is minutes, 44 is
 * seconds and 023 is ms.
 * 
 * If this number format is configured to do so, it will display the fraction of a second in
 * addition to hours, minutes and seconds. The number being formatted may be given in milliseconds
 * or in microseconds.
 * 
 * E.g. "he took 1:30:42.45 of his day to complete the task".
 * 
 */
public class ElapsedTimeFormat extends NumberFormat {
    /**
     * Default <code>serialVersionUID</code>.
     */
    private static final long serialVersionUID = 1L;

    /**
     * When true, the input is taken as microseconds and divided by 1000 before formatting.
     */
    private boolean fFormatMicroseconds;

    private DecimalFormat fTwoDigitFormat;
    private DecimalFormat fSecondsAndMillisFormat;
    private boolean fShowMillisPart;

    /**
     * Constructor for this object.
     */
    public ElapsedTimeFormat() {
        this(Locale.getDefault(), false);
    }

    /**
     * Constructor for this object.
     * 
     * @param useMicroseconds Whether to treat the number being formatted as being in Microseconds,
     *        if false milliseconds are assumed
     */
    public ElapsedTimeFormat(boolean useMicroseconds) {
        this(Locale.getDefault(), useMicroseconds);
    }

    /**
     * Constructor for this object.
     * 
     * @param locale The locale used for formatting
     * @param useMicroseconds Whether to treat the number being formatted as being in Microseconds,
     *        if false milliseconds are assumed
     */
    public ElapsedTimeFormat(Locale locale, boolean useMicroseconds) {
        fFormatMicroseconds = useMicroseconds;
        // Microsecond input shows the sub-second part by default; millisecond input hides it until
        // setShowMillisPart is called.
        fShowMillisPart = fFormatMicroseconds;

        fTwoDigitFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        fTwoDigitFormat.applyPattern("00"); //$NON-NLS-1$

        fSecondsAndMillisFormat = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        // Seconds are shown at least two digits wide with at least three decimals, up to six. For
        // example 4.5 shows as "04.500".
        fSecondsAndMillisFormat.applyPattern("00.000###"); //$NON-NLS-1$
    }

    /**
     * Set whether time units smaller than seconds should be formatted.
     * 
     * @param v Whether to show millis
     * @return this, for chaining configuration calls
     */
    public ElapsedTimeFormat setShowMillisPart(boolean v) {
        fShowMillisPart = v;
        return this;
    }

    /**
     * Formats a long value, given a string buffer, a format position and a field position.
     * 
     * @param number a long value to format ms
     * @param toAppendTo the string buffer formatted string will be appended to
     * @param pos the position of the field to follow
     * @return the formatted string
     */
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        // The field covers the whole output appended by this call, starting at the buffer's
        // current end.
        pos.setBeginIndex(toAppendTo.length());
        double milliseconds;
        if (fFormatMicroseconds) {
            milliseconds = number / 1000.0;
        } else {
            milliseconds = number;
        }
        double secondsPart = milliseconds / 1000.0;
        // The cast truncates sub-millisecond parts before the division. For example 3,764,023 ms
        // gives minutes (3,764,023 / 60,000) % 60 = 2.
        long minutesPart = ((long) milliseconds / (60 * 1000)) % 60;
        // Hours are not wrapped at 24, so long durations show as a large hour count such as
        // "30:00:00".
        long hoursPart = ((long) milliseconds / (60 * 60 * 1000));
        // The hour field is left out when zero, so short durations start at the minutes, as in
        // "02:44.023".
        if (hoursPart > 0) {
            toAppendTo.append(hoursPart).append(":");
        }
        fTwoDigitFormat.format(minutesPart, toAppendTo, pos);
        toAppendTo.append(":");
        if (fShowMillisPart == true) {
            fSecondsAndMillisFormat.format((secondsPart % 60), toAppendTo, pos);
        } else {
            // The seconds are truncated to whole seconds, like the minutes, so 59.6 s shows as "59".
            fTwoDigitFormat.format((long) (secondsPart % 60), toAppendTo, pos);
        }
        // The end index is set to the last character, not one past it as FieldPosition normally
        // uses.
        pos.setEndIndex(toAppendTo.length() - 1);
        return toAppendTo;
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
        // The cast drops any fraction, so 1500.9 is formatted as 1500.
        return format((long) number, toAppendTo, pos);
    }

    /**
     * Throws an UnsupportedOperationException because parsing is meaningless in this class.
     * 
     * @param input message to parse
     * @param parsePosition position for parsing
     * @return nothing, always throws UnsupportedOperationException
     */
    public Number parse(String input, ParsePosition parsePosition) {
        throw new UnsupportedOperationException(com.dorratra.utilities.properties.Messages
                        .getString("ElapsedTimeFormat.UnsupportedOperationError_Log")); //$NON-NLS-1$
    }
}
