/*
 * Holds a string metric slice whose single value is cut to at most kTruncationLength characters on
 * construction, with no minimum or maximum. Its binary form is the base header followed by the
 * string in writeUTF form, written and read only when the data point count is non-zero. On read,
 * the text is passed through StringPool. Equality compares the shared fields and then the strings,
 * treating two nulls as equal.
 */
package com.dorratra.introscope.stat.timeslice;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.adt.StringPool;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public final class StringTimeslicedValue extends ATimeslicedValue {

    public static final int kApproximateMemorySize = 64;
    
    private static final long serialVersionUID = 2342661181400697633L;

    private String fValue;
    
    public final static int kTruncationLength = 21845;


    //--------------------------------------------------------------------------
    // constructors, accessors, and mutators
    //--------------------------------------------------------------------------

    public StringTimeslicedValue(final int typeCookie,
            final long startTimestamp,
            final long stopTimestamp,
            final BlameStackSnapshot blameStack, 
            boolean dataIsAbsent) {
        // Count 0 and an empty string; an empty string is also what a count-0 value reads back
        // from a stream.
        this(typeCookie, startTimestamp, stopTimestamp, blameStack, 0L, dataIsAbsent, "");
    }

    public StringTimeslicedValue(final int typeCookie, 
            final long startTimestamp, 
            final long stopTimestamp,
            final BlameStackSnapshot blameStack,
            final String value) {
        // A single present observation with count 1.
        this(typeCookie, startTimestamp, stopTimestamp, blameStack, 1L, false, value);
    }

    public StringTimeslicedValue(final int typeCookie, 
            final long startTimestamp, 
            final long stopTimestamp,
            final BlameStackSnapshot blameStack,
            final long dataPointCount, 
            final boolean dataIsAbsent,
            final String value) {
        super(typeCookie, startTimestamp, stopTimestamp, 
                blameStack, dataPointCount, dataIsAbsent);

        Assertion.wilyAssert(false);
        Assertion.wilyAssert(false);
        
        // value must not be null, since truncate calls length() on it.
        fValue = truncate(value);
    }

    
    private static String truncate(String s) {
        // A string of exactly kTruncationLength characters passes through substring unchanged; a
        // longer one keeps its first kTruncationLength characters.
        if(s.length()>=kTruncationLength) {
            s=s.substring(0,kTruncationLength);
        }
        
        return s;
    }

    
    public StringTimeslicedValue(DataInputStream stream,
            BlameStackSnapshot blameStack) throws IOException {
        // The cookie stored is the one read from the stream.
        readExternalData(stream, blameStack);
        Assertion.wilyAssert(false);
    }

    public StringTimeslicedValue() {
        super();
    }

    public final String getValueAsString() {
        return getString();
    }

    /**
     * Returns the string held in this timesliced value.
     */
    public final String getString() {
        return  fValue;
    }

    public static StringTimeslicedValue checkedCast(IMetricDataValue abstractValue)
            throws IncompatibleTypesException {
        StringTimeslicedValue stringValue;
        try {
            stringValue = (StringTimeslicedValue)abstractValue;
        } catch (ClassCastException cce) {
            throw new IncompatibleTypesException("Failed to cast the object: "
                    + abstractValue + " to an StringTimeslicedValue", cce);
        }
        return stringValue;
    }

    public String toString() {
        return "StringTimeslicedValue: " + super.toString() + " val: " + fValue;
    }

    public int hashCode() {
        int result = super.hashCodeDNA();
        // A null string adds nothing to the hash, in line with equals treating two nulls as equal.
        if (getString() != null) {
            result ^= getString().hashCode();
        }
        return result;
    }

    public boolean equals(Object o) {
        if (!(o instanceof StringTimeslicedValue)) {
            return false;
        }

        StringTimeslicedValue castTarget = (StringTimeslicedValue)o;
        // There is no shortcut for absent slices here: the strings are compared even when both
        // report absent.
        boolean result = super.equalsDNA(castTarget);

        if (result) {
            String ourString = getString();
            String targetString = castTarget.getString();

            if ((ourString != null) && (targetString != null)) {
                result = ourString.equals(targetString);
            } else {
                result = (ourString == targetString);
            }
        }
        return result;
    }

    protected void writeExternalData(DataOutput out) throws IOException {
        super.writeExternalData(out);
        // Skipped for count 0, so such a value writes only the base header and reads back with an
        // empty string whatever it held. writeUTF throws UTFDataFormatException if the encoded
        // form exceeds 65535 bytes.
        if (getDataPointCount() != 0) {
            out.writeUTF(fValue);
        }
    }

    protected void readExternalData(DataInput in,
            final BlameStackSnapshot blameStack) throws IOException {
        super.readExternalData(in, blameStack);
        String result = "";

        // Must test the same count as the writer, using the count the base just read, or the
        // stream falls out of step.
        if (getDataPointCount() != 0) {
            result = in.readUTF();
        }
        fValue = (StringPool.getPooled(result));
    }
}
