/*
 * Holds the common state of one metric timeslice: type cookie, start and stop time in
 * milliseconds, data point count, an absent flag and a blame stack snapshot. It also defines the
 * binary form of that state. Factories pick the Integer, Long or String subclass from the type
 * cookie, both when building hole or zero values and when reading from a DataInputStream.
 * Subclasses extend writeExternalData and readExternalData by calling super first and then
 * appending their own fields, so the base header always leads. equalsDNA and hashCodeDNA give
 * subclasses the shared part of equality and hashing.
 */
package com.dorratra.introscope.stat.timeslice;

import com.dorratra.introscope.spec.metric.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class ATimeslicedValue implements Externalizable,
        IMetricDataValue {

    private static final long serialVersionUID = -5118661875535113365L;

    private int fTypeCookie;

    private long fStartTimestampInMillis;

    private long fStopTimestampInMillis;

    /**
     * Not part of the written form; readers supply it, and readExternal always sets the empty
     * snapshot.
     */
    private BlameStackSnapshot fBlameStackSnapshot;

    private long fDataPointCount;

    /**
     * Raw flag as given or read; callers should use dataIsAbsent(), which also treats zero-count
     * slices of some types as absent.
     */
    private boolean fDataIsAbsent;
    
    /**
     * Derived from the type cookie in the full constructor and when reading from a stream; the
     * no-arg constructor leaves it false.
     */
    private boolean fTreatZeroAsHole;

    public static final boolean kDataIsAbsent = true;

    public static final boolean kDataIsPresent = false;

    public static final ATimeslicedValue[] kZeroLengthTimeslicedValueArray = new ATimeslicedValue[0];

    //--------------------------------------------------------------------------
    // constructors, accessors, and mutators
    //--------------------------------------------------------------------------

    protected ATimeslicedValue(final int typeCookie,
            final long startTimestamp, final long stopTimestamp, 
            final BlameStackSnapshot blameStack,
            final long dataPointCount, final boolean dataIsAbsent) {
        super();

        fTypeCookie = typeCookie;
        fStartTimestampInMillis = startTimestamp;
        fStopTimestampInMillis = stopTimestamp;
        fBlameStackSnapshot = blameStack;
        fDataPointCount = dataPointCount;
        fDataIsAbsent = dataIsAbsent;
        fTreatZeroAsHole = TypeInquisitor.isTreatZeroCountAsHole(typeCookie);
    }

    protected ATimeslicedValue() {
        super();
        // protected ctor
    }

    public final long getStartTimestampInMillis() {
        return fStartTimestampInMillis;
    }

    public final long getStopTimestampInMillis() {
        return fStopTimestampInMillis;
    }

    public final int getType() {
        return fTypeCookie;
    }

    public BlameStackSnapshot getBlameStackSnapshot() {
        return fBlameStackSnapshot;
    }

    public final long getDataPointCount() {
        return fDataPointCount;
    }

    /**
     * True for any non-zero count, including a negative one.
     */
    public final boolean hasDataPoints() {
        return (fDataPointCount != 0);
    }

    public abstract String getValueAsString();

    /**
     * Returns the default value if the value is not numerical.
     */
    public double getValueAsDouble(double defaultValue) {
        return defaultValue;
    }

    /**
     * Returns the default value if the value is not numerical.
     */
    public double getMaxAsDouble(double defaultValue) {
        return defaultValue;
    }

    /**
     * Returns the default value if the value is not numerical.
     */
    public double getMinAsDouble(double defaultValue) {
        return defaultValue;
    }

    /**
     * Absent when the raw flag is set, or when the type treats a zero count as a hole and the
     * count is 0. For example, createZeroValue builds a value with the flag false and count 0; for
     * such a type this still returns true.
     */
    public final boolean dataIsAbsent() {
        if (fDataIsAbsent || (fTreatZeroAsHole && 
                getDataPointCount() == 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Provides a screening "do not answer" test for the equals method. Useful
     * for aborting equals tests before the subclass of the timesliced value
     * says its too late...
     * 
     * @param toCompare
     *            takes a timeslicedvalue so that it doesn't have to do any work
     *            to determine subclass compatibility
     */
    protected boolean equalsDNA(ATimeslicedValue toCompare) {
        // Compares the raw flags, not dataIsAbsent(), so a zero-count value with the flag false
        // never matches one built with the flag true, even when both report absent.
        if (fDataIsAbsent != toCompare.fDataIsAbsent) {
            return false;
        }
        // When both raw flags are set the counts are not compared.
        return (fTypeCookie == toCompare.fTypeCookie
                && fStartTimestampInMillis == toCompare.fStartTimestampInMillis
                && fStopTimestampInMillis == toCompare.fStopTimestampInMillis
                && (getDataPointCount() == toCompare.getDataPointCount() || 
                        (fDataIsAbsent && toCompare.fDataIsAbsent)));
        // relaxed count since dataIsAbsent == TRUE forces count == 0!
    }

    protected int hashCodeDNA() {
        // The long timestamps and count are cast to int, keeping only their low 32 bits before the
        // XOR.
        return fTypeCookie ^ (int)fStartTimestampInMillis
                ^ (int)fStopTimestampInMillis ^ (int)getDataPointCount();
    }

    public abstract boolean equals(Object o);

    public abstract int hashCode();

    public String toString() {
        return "type: 0x" + Integer.toHexString(fTypeCookie) + " absent: "
                + dataIsAbsent() + " count: " + getDataPointCount() + " start: "
                + getStartTimestampInMillis() + " stop: "
                + getStopTimestampInMillis();
    }

    public void write(DataOutputStream stream) throws IOException {
        writeExternalData(stream);
    }

    /**
     * Uses the empty blame stack snapshot.
     */
    public static ATimeslicedValue newFromStream(int typeCookie,
            DataInputStream inputStream) throws IOException {
        return newFromStream(typeCookie, inputStream,
                BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }

    /**
     * The subclass is chosen from the typeCookie argument, but the cookie stored in the value is
     * the one read from the stream, because readExternalData reads it first. Integer is checked
     * before Long, then String; any other cookie raises IOException before a byte is read.
     */
    public static ATimeslicedValue newFromStream(int typeCookie,
            DataInputStream inputStream, BlameStackSnapshot blameStack)
            throws IOException {
        if (TypeInquisitor.isInteger(typeCookie)) {
            return new IntegerTimeslicedValue(inputStream, blameStack);
        } else if (TypeInquisitor.isLong(typeCookie)) {
            return new LongTimeslicedValue(inputStream, blameStack);
        } else if (TypeInquisitor.isString(typeCookie)) {
            return new StringTimeslicedValue(inputStream, blameStack);
        } else {
            throw new IOException("unsupported type");
        }
    }

    public static ATimeslicedValue createHoleValue(final int typeCookie,
            long startTime, long endTime) {
        return createValue(typeCookie, startTime, endTime, kDataIsAbsent);
    }

    public static ATimeslicedValue createZeroValue(final int typeCookie,
            long startTime, long endTime) {
        return createValue(typeCookie, startTime, endTime, kDataIsPresent);
    }

    /**
     * Builds a slice with count 0 and the empty blame stack; dataIsAbsent selects a hole (true) or
     * a zero (false). For a cookie matching none of the three types, null is returned if the
     * assertion does not stop execution.
     */
    private static ATimeslicedValue createValue(final int typeCookie,
            long startTime, long endTime, boolean dataIsAbsent) {
        if (TypeInquisitor.isInteger(typeCookie)) {
            return new IntegerTimeslicedValue(typeCookie, startTime, endTime,
                    BlameStackSnapshot.kEmptyBlameStackSnapshot, dataIsAbsent);
        } else if (TypeInquisitor.isLong(typeCookie)) {
            return new LongTimeslicedValue(typeCookie, startTime, endTime,
                    BlameStackSnapshot.kEmptyBlameStackSnapshot, dataIsAbsent);
        } else if (TypeInquisitor.isString(typeCookie)) {
            return new StringTimeslicedValue(typeCookie, startTime, endTime,
                    BlameStackSnapshot.kEmptyBlameStackSnapshot, dataIsAbsent);
        } else {
            Assertion.wilyAssert ("Unsupported type.");
        }
        return null;
    }

    /**
     * Writes a 29-byte header: the int cookie (4), three longs (24) and the raw absent flag (1).
     * The blame stack and the derived hole flag are not written.
     */
    protected void writeExternalData(DataOutput out) throws IOException {
        out.writeInt(fTypeCookie);
        out.writeLong(fStartTimestampInMillis);
        out.writeLong(fStopTimestampInMillis);
        out.writeLong(fDataPointCount);
        out.writeBoolean(fDataIsAbsent);
    }

    /**
     * Reads the fields in exactly the order they are written; changing either side's order breaks
     * every stored stream. The hole flag is recomputed from the cookie just read.
     */
    protected void readExternalData(DataInput in,
            final BlameStackSnapshot blameStack) throws IOException {
        fTypeCookie = in.readInt();
        fStartTimestampInMillis = in.readLong();
        fStopTimestampInMillis = in.readLong();
        fDataPointCount = in.readLong();
        fDataIsAbsent = in.readBoolean();
        fTreatZeroAsHole = TypeInquisitor.isTreatZeroCountAsHole(fTypeCookie);
        fBlameStackSnapshot = blameStack;
    }

    public final void writeExternal(ObjectOutput out) throws IOException {
        writeExternalData(out);
    }

    /**
     * Externalizable entry point; the blame stack is always the empty snapshot here, unlike
     * newFromStream, which can take one.
     */
    public final void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        readExternalData(in, BlameStackSnapshot.kEmptyBlameStackSnapshot);
    }
}
