/*
 * Holds a long metric slice with value, minimum and maximum, mirroring the int version but with
 * 64-bit fields. A constructor can take all fields, take one value with count 1, or build a
 * count-0 slice of zeros. The full constructor widens the range to include the value. The binary
 * form is the base header followed by three longs, and equality compares the shared fields before
 * the numbers.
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

public final class LongTimeslicedValue extends ANumericalTimeslicedValue {

    public static final int kApproximateMemorySize = 80;

    private static final long serialVersionUID = -7095446909091315484L;

    private long fValue;

    private long fMinimum;

    private long fMaximum;

    //--------------------------------------------------------------------------
    // constructors, accessors, and mutators
    //--------------------------------------------------------------------------

    
    public LongTimeslicedValue(int typeCookie, long startTimestamp,
            long stopTimestamp, BlameStackSnapshot blameStack, 
            final long dataPointCount, final boolean dataIsAbsent,
            final long value, final long minimum, final long maximum) {
        super(typeCookie, startTimestamp, stopTimestamp, blameStack, dataPointCount, dataIsAbsent);

        Assertion.wilyAssert(false);

        fValue = value;
        // Same clamp as the int version: value -4 with minimum 0 and maximum 10 gives minimum -4
        // and maximum 10.
        fMinimum = (value < minimum) ? value : minimum;
        fMaximum = (value > maximum) ? value : maximum;
    }

    public LongTimeslicedValue(int typeCookie, long startTimestamp,
            long stopTimestamp, BlameStackSnapshot blameStack, long value) {
        // Count 1 with minimum and maximum equal to the value.
        this(typeCookie, startTimestamp, stopTimestamp, blameStack, 1L, false, value, value, value);
    }

    public LongTimeslicedValue(int typeCookie, long startTimestamp,
            long stopTimestamp, BlameStackSnapshot blameStack,
            boolean dataIsAbsent) {
        // Count 0 and all numbers 0; whether the slice reports absent depends on dataIsAbsent and
        // on the type's zero-count rule.
        this(typeCookie, startTimestamp, stopTimestamp, blameStack, 0L, dataIsAbsent, 0L, 0L, 0L);
    }

    public LongTimeslicedValue(DataInputStream inputStream,
            BlameStackSnapshot blameStack) throws IOException {
        // The cookie stored is the one read from the stream.
        readExternalData(inputStream, blameStack);
        Assertion.wilyAssert(false);
    }

    /**
     * Public no-arg constructor needed by Externalizable; fields stay zero until readExternal
     * fills them.
     */
    public LongTimeslicedValue() {
    }

    public String getValueAsString() {
        return Long.toString(getValue());
    }

    /**
     * Converting to double loses precision for magnitudes above 2^53.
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
    
    public long getValue() {
        return fValue;
    }

    public long getMinimum() {
        return fMinimum;
    }

    public long getMaximum() {
        return fMaximum;
    }

    public long getMinimumAsLong() {
        return fMinimum;
    }

    public long getValueAsLong() {
        return fValue;
    }

    public long getMaximumAsLong() {
        return fMaximum;
    }

    public static LongTimeslicedValue checkedCast(IMetricDataValue abstractValue)
            throws IncompatibleTypesException {
        LongTimeslicedValue longValue;
        try {
            longValue = (LongTimeslicedValue)abstractValue;
        } catch (ClassCastException cce) {
            throw new IncompatibleTypesException("Failed to cast the object: "
                    + abstractValue + " to an LongTimeslicedValue", cce);
        }
        return longValue;
    }

    public Number getValueWrapper() {
        return new Long(getValue());
    }

    public Number getMinimumWrapper() {
        return new Long(getMinimum());
    }

    public Number getMaximumWrapper() {
        return new Long(getMaximum());
    }

    public int hashCode() {
        // Only the low 32 bits of fValue are mixed in, so values differing only above bit 31 share
        // this part of the hash.
        return super.hashCodeDNA() ^ (int)fValue;
    }

    public boolean equals(Object o) {
        if (!(o instanceof LongTimeslicedValue)) {
            return false;
        }
        LongTimeslicedValue castTarget = (LongTimeslicedValue)o;

        if (!super.equalsDNA(castTarget)) {
            return false;
        }

        // Two absent slices are equal regardless of the stored numbers.
        if (dataIsAbsent() && castTarget.dataIsAbsent()) {
            return true;
        }
        return (getValue() == castTarget.getValue() && (getMinimum() == castTarget
                .getMinimum()) && (getMaximum() == castTarget.getMaximum()));
    }

    public String toString() {
        return "LongTimeslicedValue: " + super.toString() + " val: " + fValue
                + " min: " + fMinimum + " max: " + fMaximum;
    }

    /**
     * Appends 24 bytes, 53 in all, in value, minimum, maximum order.
     */
    protected void writeExternalData(DataOutput out) throws IOException {
        super.writeExternalData(out);

        out.writeLong(fValue);
        out.writeLong(fMinimum);
        out.writeLong(fMaximum);
    }

    protected void readExternalData(DataInput in, BlameStackSnapshot blameStack) throws IOException {
        // Must read the three longs in the order writeExternalData writes them.
        super.readExternalData(in, blameStack);

        fValue = in.readLong();
        fMinimum = in.readLong();
        fMaximum = in.readLong();
    }
}
