package com.dorratra.util.format;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats a "big value" number to something like "x.yM", where x is the number of millions and y is
 * the tenths of millions (rounded). E.g: if a large number such as 23,900,100 is passed in to the
 * format routine, it will output this: "23.9M". The opposing parse is not supported.
 * 
 */
public class BigValueFormat extends NumberFormat {
    /**
     * Default <code>serialVersionUID</code>.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Does the actual digit formatting; the prefix and suffix logic here only scales the number
     * and adds a letter.
     */
    NumberFormat formatDelegate;

    /**
     * The multiplication is done in int; it fits because 10^6 and 10^9 are below
     * Integer.MAX_VALUE.
     */
    static final long pivotM = 1000 * 1000;
    static final long pivotB = 1000 * 1000 * 1000;

    /**
     * Public constructor that creates a format object.
     * 
     * @param locale the locale
     */
    public BigValueFormat(Locale locale) {
        formatDelegate = NumberFormat.getNumberInstance(locale);
        // One fraction digit gives the "x.y" form. For example 23,900,100 / 10^6 = 23.9001, shown
        // as "23.9M".
        formatDelegate.setMaximumFractionDigits(1);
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
        // The billion check comes first, so 2.5e9 gives "2.5B" and not "2,500M". Negative values
        // never reach a branch with a suffix.
        if (number >= pivotB) {
            number = number / pivotB;
            formatDelegate.format(number, toAppendTo, pos);
            toAppendTo.append("B");
            // Extends the field end by one to cover the appended suffix letter.
            pos.setEndIndex(pos.getEndIndex() + 1);
        } else if (number >= pivotM) {
            number = number / pivotM;
            formatDelegate.format(number, toAppendTo, pos);
            toAppendTo.append("M");
            pos.setEndIndex(pos.getEndIndex() + 1);
        } else {
            formatDelegate.format(number, toAppendTo, pos);
        }
        return toAppendTo;
    }

    /**
     * Formats a long value, given a string buffer, a format position and a field position.
     * 
     * @param number a long value to format
     * @param toAppendTo the string buffer formatted string will be appended to
     * @param pos the position of the field to follow
     * @return the formatted string
     */
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        // Converting to double can lose precision above 2^53, which the one-digit output hides
        // anyway.
        return format((double) number, toAppendTo, pos);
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
                        .getString("BigValueFormat.UnsupportedOperationError_Log")); //$NON-NLS-1$
    }

    /**
     * Gets the maximum number of fraction digits of the format delegate.
     * 
     * @return the maximum number of fraction digits
     */
    public int getMaximumFractionDigits() {
        return formatDelegate.getMaximumFractionDigits();
    }

    /**
     * Gets the maximum number of integer digits to use.
     * 
     * @return the maximum number of integer digits
     */
    public int getMaximumIntegerDigits() {
        return formatDelegate.getMaximumIntegerDigits();
    }

    /**
     * Gets the minimum number of fraction digits of the format delegate.
     * 
     * @return the minimum number of fraction digits
     */
    public int getMinimumFractionDigits() {
        return formatDelegate.getMinimumFractionDigits();
    }

    /**
     * Gets the minimum number of integer digits to use.
     * 
     * @return the minimum number of integer digits
     */
    public int getMinimumIntegerDigits() {
        return formatDelegate.getMinimumIntegerDigits();
    }

    /**
     * Sets whether grouping separator is used.
     * 
     * @param newValue true to use, false to not use
     */
    public void setGroupingUsed(boolean newValue) {
        formatDelegate.setGroupingUsed(newValue);
    }

    /**
     * Sets the maximum number of fraction digits of the format delegate. If newValue is less than
     * the current minimum, then minimum is also adjusted.
     * 
     * @param newValue a max fraction digits setting
     */
    public void setMaximumFractionDigits(int newValue) {
        formatDelegate.setMaximumFractionDigits(newValue);
    }

    /**
     * Sets the maximum number of integer digits to use. If newValue is less than the current
     * minimum, then the minimum is also adjusted.
     * 
     * @param newValue a max integer digits setting
     */
    public void setMaximumIntegerDigits(int newValue) {
        formatDelegate.setMaximumIntegerDigits(newValue);
    }

    /**
     * Sets the minimum number of fraction digits of the format delegate.
     * 
     * @param newValue a min fraction digits setting
     */
    public void setMinimumFractionDigits(int newValue) {
        formatDelegate.setMinimumFractionDigits(newValue);
    }

    /**
     * Sets the minimum number of integer digits to use.
     * 
     * @param newValue a min integer digits setting
     */
    public void setMinimumIntegerDigits(int newValue) {
        formatDelegate.setMinimumIntegerDigits(newValue);
    }
}
