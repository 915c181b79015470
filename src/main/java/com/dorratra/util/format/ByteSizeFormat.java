package com.dorratra.util.format;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats a byte size value to something like "x.yMB", where x is the number of megabytes and y is
 * the tenths of megabytes (rounded). E.g: if a large number such as 23,900,100 is passed in to the
 * format routine, it will output this: "22.8MB". The opposing parse is not supported.
 * 
 */
public class ByteSizeFormat extends NumberFormat {
    /**
     * Default <code>serialVersionUID</code>.
     */
    private static final long serialVersionUID = 1L;

    NumberFormat formatDelegate;

    /**
     * The MB threshold is decimal (10^6) but the divisor below is binary. So 1,000,000 bytes shows
     * as about "1MB" (0.95 rounded to one digit), and 23,900,100 shows as "22.8MB".
     */
    static final long pivotMB = 1000 * 1000;
    /**
     * 1024^3 = 1,073,741,824 still fits in int, so this product does not overflow.
     */
    static final long pivotGB = 1024 * 1024 * 1024;
    /**
     * Values below 9900 are printed as plain bytes. 9900 / 1024 ≈ 9.67, so the smallest K output
     * is about "9.7K".
     */
    static final long pivotKB = 9900;

    /**
     * Public constructor that creates a format object.
     * 
     * @param locale a locale
     */
    public ByteSizeFormat(Locale locale) {
        formatDelegate = NumberFormat.getNumberInstance(locale);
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
        if (number >= pivotGB) {
            number = number / pivotGB;
            formatDelegate.format(number, toAppendTo, pos);
            toAppendTo.append("GB"); //$NON-NLS-1$
            // Adds one to the end index even though "GB" and "MB" are two characters, so the field
            // ends one short of the suffix.
            pos.setEndIndex(pos.getEndIndex() + 1);
        } else if (number >= pivotMB) {
            number = number / (1024 * 1024);
            formatDelegate.format(number, toAppendTo, pos);
            toAppendTo.append("MB"); //$NON-NLS-1$
            pos.setEndIndex(pos.getEndIndex() + 1);
        } else if (number >= pivotKB) {
            number = number / 1024;
            formatDelegate.format(number, toAppendTo, pos);
            toAppendTo.append("K"); //$NON-NLS-1$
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
                        .getString("ByteSizeFormat.UnsupportedOperationError_Log")); //$NON-NLS-1$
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
     * Sets the maximum number of fraction digits of the format delegate.
     * 
     * @param newValue a max fraction digit setting
     */
    public void setMaximumFractionDigits(int newValue) {
        formatDelegate.setMaximumFractionDigits(newValue);
    }

    /**
     * Sets the maximum number of integer digits to use.
     * 
     * @param newValue a max integer digit setting
     */
    public void setMaximumIntegerDigits(int newValue) {
        formatDelegate.setMaximumIntegerDigits(newValue);
    }

    /**
     * Sets the minimum number of fraction digits of the format delegate.
     * 
     * @param newValue a min fraction digit setting
     */
    public void setMinimumFractionDigits(int newValue) {
        formatDelegate.setMinimumFractionDigits(newValue);
    }

    /**
     * Sets the minimum number of integer digits to use.
     * 
     * @param newValue a min integer digit setting
     */
    public void setMinimumIntegerDigits(int newValue) {
        formatDelegate.setMinimumIntegerDigits(newValue);
    }
}
