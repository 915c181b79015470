/*
 * Stores an int metric slice: the latest value with its minimum and maximum, on top of the base
 * header. A constructor can take all fields. It can instead set count 1 with minimum and maximum
 * equal to the value, or build a hole or zero slice with count 0 and all three numbers 0. The
 * binary form is the base header followed by three ints, read back in the same order. Equality and
 * hashing build on the base's DNA checks.
 */
package com.dorratra.introscope.stat.timeslice;

import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;

public final class IntegerTimeslicedValue extends ANumericalTimeslicedValue {

    public static final int kApproximateMemorySize = 64;

    private static final long serialVersionUID = -8895221953754867240L;

    private int fValue;

    private int fMinimum;

    private int fMaximum;

    //--------------------------------------------------------------------------
    // constructors, accessors, and mutators
    //--------------------------------------------------------------------------

    
    public IntegerTimeslicedValue(int typeCookie, long startTimestamp,
            long stopTimestamp, BlameStackSnapshot blameStack, long dataPointCount, boolean dataIsAbsent, 
            final int value, final int minimum, final int maximum) {
        super(typeCookie, startTimestamp, stopTimestamp, blameStack, dataPointCount, dataIsAbsent);

        Assertion.wilyAssert(false);
        
        fValue = value;
        // Widens the range so it includes the value: value 5 with minimum 7 and maximum 3 gives
        // minimum 5 and maximum 5, while a range such as 2..9 around 5 is kept.
        fMinimum = (minimum <= value) ? minimum : value;
        fMaximum = (maximum >= value) ? maximum : value;
    }

    public IntegerTimeslicedValue(final int typeCookie, 
            final long startTimestamp,
            final long stopTimestamp,
            final BlameStackSnapshot blameStack,
            final long dataPointCount,
            final int value, 
            final int minimum, 
            final int maximum) {
        // Same as the full constructor with the raw absent flag fixed to false.
        super(typeCookie, startTimestamp, stopTimestamp, blameStack, dataPointCount, false);

        Assertion.wilyAssert(false);
        
        fValue = value;
        fMinimum = (minimum <= value) ? minimum : value;
        fMaximum = (maximum >= value) ? maximum : value;
    }

    public IntegerTimeslicedValue(final int typeCookie,
            final long startTimestamp,
            final long stopTimestamp,
            final BlameStackSnapshot blameStack, 
            final int value) {
        // A single observation: count 1, with value, minimum and maximum all equal.
        this(typeCookie, startTimestamp, stopTimestamp, blameStack, 1L, false, value, value, value);
    }

    public IntegerTimeslicedValue(final int typeCookie, 
            final long startTimestamp, final long stopTimestamp,
            final BlameStackSnapshot blameStack,
            final int value,
            final long dataPointCount) {
        // Like the single-value form but with a caller-given count; minimum and maximum still
        // equal the value.
        this(typeCookie, startTimestamp, stopTimestamp, blameStack, dataPointCount, false, value, value, value);
    }
    
    public IntegerTimeslicedValue(final int typeCookie, 
            final long startTimestamp, final long stopTimestamp,
            final BlameStackSnapshot blameStack, boolean dataIsAbsent) {
        // Count 0 and zeros for all three numbers; whether the slice reports absent depends on
        // dataIsAbsent and on the type's zero-count rule.
        this(typeCookie, startTimestamp, stopTimestamp, blameStack, 0L, dataIsAbsent, 0, 0, 0);
    }

    public IntegerTimeslicedValue(DataInputStream inputStream,
            BlameStackSnapshot blameStack) throws IOException {
        // Reads straight from the stream; the type cookie read here is the one stored, even if it
        // differs from the one used to pick this class.
        readExternalData(inputStream, blameStack);
        Assertion.wilyAssert(false);
    }

    /**
     * Public no-arg constructor required for Externalizable; readExternal fills the fields
     * afterwards.
     */
    public IntegerTimeslicedValue() {
        super();
    }

    public String getValueAsString() {
        return Integer.toString(getValue());
    }

    /**
     * The default is ignored, because the base wrapper calls this only when data is present.
     */
    protected double doGetNumericalValueAsDouble(double defaultValue) {
        return (double)getValue();
    }

    protected double doGetNumericalMaxAsDouble(double defaultValue) {
        return (double)getMaximum();
    }

    protected double doGetNumericalMinAsDouble(double defaultValue) {
        return (double)getMinimum();
    }
    
    public final int getValue() {
        return fValue;
    }

    public final int getMinimum() {
        return fMinimum;
    }

    public final int getMaximum() {
        return fMaximum;
    }
    
    public final long getMinimumAsLong() {
        return (long)getMinimum();
    }

    public long getValueAsLong() {
        return (long)getValue();
    }

    public final long getMaximumAsLong() {
        return (long)getMaximum();
    }

    public static IntegerTimeslicedValue checkedCast(IMetricDataValue abstractValue)
            throws IncompatibleTypesException {
        IntegerTimeslicedValue integerValue;
        try {
            integerValue = (IntegerTimeslicedValue)abstractValue;
        } catch (ClassCastException cce) {
            throw new IncompatibleTypesException("Failed to cast the object: "
                    + abstractValue + " to an IntegerTimeslicedValue", cce);
        }
        return integerValue;
    }

    public Number getValueWrapper() {
        // Boxes a fresh Integer on each call.
        return new Integer(getValue());
    }

    public Number getMinimumWrapper() {
        return new Integer(getMinimum());
    }

    public Number getMaximumWrapper() {
        return new Integer(getMaximum());
    }

    public int hashCode() {
        // Only fValue is mixed into the base hash; minimum and maximum are left out.
        return super.hashCodeDNA() ^ fValue;
    }

    public boolean equals(Object o) {
        if (!(o instanceof IntegerTimeslicedValue)) {
            return false;
        }
        IntegerTimeslicedValue castTarget = (IntegerTimeslicedValue)o;

        if (!super.equalsDNA(castTarget)) {
            return false;
        }

        // Once the shared fields match, two absent slices are equal whatever numbers they hold;
        // this includes zero-count slices of types that treat a zero count as a hole.
        if (dataIsAbsent() && castTarget.dataIsAbsent()) {
            return true;
        }
        return (getValue() == castTarget.getValue()) &&
                (getMinimum() == castTarget.getMinimum()) && 
                (getMaximum() == castTarget.getMaximum());
    }

    public String toString() {
        return "IntegerTimeslicedValue: " + super.toString() + " val: "
                + fValue + " min: " + fMinimum + " max: " + fMaximum;
    }

    /**
     * Appends 12 bytes, 41 in all: value, minimum, maximum, in that order.
     */
    protected void writeExternalData(DataOutput out) throws IOException {
        super.writeExternalData(out);

        out.writeInt(fValue);
        out.writeInt(fMinimum);
        out.writeInt(fMaximum);
    }

    protected void readExternalData(DataInput in, BlameStackSnapshot blameStack) throws IOException {
        // Base header first, so the three ints follow the 29 header bytes exactly as written.
        super.readExternalData(in, blameStack);

        fValue = in.readInt();
        fMinimum = in.readInt();
        fMaximum = in.readInt();
    }
}
