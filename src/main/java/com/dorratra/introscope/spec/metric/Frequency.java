package com.dorratra.introscope.spec.metric;

import com.dorratra.isengard.data.IIsengardCachedData;
import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.util.adt.LongHashtable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;

/**
 * An ESE Frequency; instances are cached per period in milliseconds
 */
public final class Frequency implements Externalizable, IIsengardReadResolve, IIsengardCachedData {

    private static final long serialVersionUID = -4575905918559765771L;

    public static final int kDefaultSystemFrequencyInSeconds = 15;
    public static final long kDefaultSystemFrequencyInMillis = kDefaultSystemFrequencyInSeconds * 1000L;
    public static final long kDefaultAgentFrequencyInMillis = kDefaultSystemFrequencyInMillis / 2L;

    /**
     * The frequency stored as milliseconds in a long primitive
     */
    private long fMilliseconds;

    /**
     * A cache of frequencies so that exact ESE Frequency instances can be
     * compared
     */
    private static final LongHashtable sFrequencyCache = new LongHashtable();

    /**
     * The defaults are built after sFrequencyCache is initialized, because static initialization
     * runs in source order.
     */
    public static final Frequency[] kZeroLengthESEFrequencyArray = new Frequency[0];

    /**
     * The default system frequency (15000 ms)
     */
    public static final Frequency kDefaultSystemFrequency = addESEFrequencyToCache( kDefaultSystemFrequencyInMillis );

    /**
     * The default agent frequency (7500 ms)
     */
    public static final Frequency kDefaultAgentFrequency = addESEFrequencyToCache( kDefaultAgentFrequencyInMillis );

    /**
     * Looks for a frequency in the hashtable cache
     */
    private static Frequency lookupESEFrequencyFromCache( long milliseconds ) {
        return (Frequency)sFrequencyCache.get( milliseconds );
    }

    /**
     * Generates a frequency from the cache. First, default system frequency is
     * checked for (and returned). Second, the default agent frequency is
     * checked for (and returned). Third, the cache is checked for the
     * specified frequency which is then returned if found. If not found, the
     * specified frequency is stored in the cache and returned.
     */
    private static Frequency getESEFrequencyFromCache( long milliseconds ) {
        if( milliseconds == kDefaultSystemFrequencyInMillis ) {
            return kDefaultSystemFrequency;
        } else if( milliseconds == kDefaultAgentFrequencyInMillis ) {
            return kDefaultAgentFrequency;
        } else {
            Frequency result = lookupESEFrequencyFromCache( milliseconds );
            if( result == null ) {
                result = addESEFrequencyToCache( milliseconds );
            }
            return result;
        }
    }

    /**
     * Adds a frequency to the cache given its milliseconds representation,
     * unless one is already cached. See the
     * {@link #getESEFrequencyFromCache(long) getESEFrequencyFromCache} for
     * details.
     */
    private static synchronized Frequency addESEFrequencyToCache( long milliseconds ) {
        Frequency result = lookupESEFrequencyFromCache( milliseconds );
        if( result == null ) {
            result = new Frequency( milliseconds );
            sFrequencyCache.put( milliseconds, result );
        }
        return result;
    }

    /**
     * private constructor based on milliseconds
     */
    private Frequency( long milliseconds ) {
        this.fMilliseconds = milliseconds;
    }

    /**
     * Serialization constructor
     */
    public Frequency() {
    }

    /**
     * Returns the cached {@link Frequency Frequency} instance, given an ESE
     * Frequency specified in seconds (int)
     */
    public static Frequency getFrequencyInSeconds( int seconds ) {
        return getFrequencyInMillis( seconds * 1000L );
    }

    /**
     * Returns the cached {@link Frequency Frequency} instance, given an ESE
     * Frequency specified in seconds (long)
     */
    public static Frequency getFrequencyInSeconds( long seconds ) {
        return getFrequencyInMillis( seconds * 1000L );
    }

    /**
     * Returns the cached {@link Frequency Frequency} instance, given an ESE
     * Frequency specified in milliseconds (long)
     */
    public static Frequency getFrequencyInMillis( long milliseconds ) {
        if( milliseconds > Integer.MAX_VALUE ) {
            // clamp to a period that fits in an int
            milliseconds = 2147475000L;
        }
        return getESEFrequencyFromCache( milliseconds );
    }

    /**
     * Returns the cached {@link Frequency Frequency} instance, given an ESE
     * Frequency specified in milliseconds (int)
     */
    public static Frequency getFrequencyInMillis( int milliseconds ) {
        return getFrequencyInMillis( (long)milliseconds );
    }

    /**
     * Returns the period in seconds
     */
    public int getPeriodInSeconds() {
        return (int)( this.getPeriodInMilliseconds() / 1000 );
    }

    /**
     * Returns the period in millis
     */
    public long getPeriodInMilliseconds() {
        return this.fMilliseconds;
    }

    /**
     * Returns the object as a <code>String</code>
     */
    @Override
    public String toString() {
        return new StringBuffer().append( "Frequency: " ).append( getPeriodInSeconds() ).append( " (s) " ).toString();
    }

    /**
     * Deserialization method
     */
    public Object readResolve() throws ObjectStreamException {
        // Swaps the deserialized copy for the cached instance so that frequencies can be compared
        // by identity.
        return Frequency.getFrequencyInMillis( this.fMilliseconds );
    }

    /**
     * Externalizable - stores the frequency as one int, or as two ints when
     * the high 32 bits are not zero; in that case the high-order bit of the
     * first int is set to mark that a second int follows
     */
    public void writeExternal( ObjectOutput out ) throws IOException {
        // Example: 15000 ms has high bits 0 and is written as one int. A period of 2^32 ms writes
        // 0x80000001 followed by 0.
        int hiOrder = (int)( this.fMilliseconds >> 32 );
        if( hiOrder != 0 ) {
            out.writeInt( hiOrder | 0x80000000 );
        }
        out.writeInt( (int)( this.fMilliseconds & 0xFFFFFFFF ) );
    }

    /**
     * Externalizable- initialize frequency from one or two ints. If the
     * frequency is less than MAX_INT milliseconds, then only one int is read.
     * See {@link #writeExternal(java.io.ObjectOutput) writeExternal} for
     * details.
     */
    public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        int hiOrder = in.readInt();
        // A clear top bit means one int holds the whole value. Negative single values cannot
        // round-trip because their top bit is set.
        if( ( hiOrder & 0x80000000 ) == 0 ) {
            this.fMilliseconds = hiOrder;
        } else {
            hiOrder = hiOrder & 0x7FFFFFFF;
            this.fMilliseconds = ( (long)hiOrder << 32 ) | ( in.readInt() & 0xFFFFFFFFL );
        }
    }

    /**
     * Computes the frequency of a data value given the startTime, endTime and
     * dataPointCount.
     * 
     * @param startTime
     *            the start time of the timerange
     * @param endTime
     *            the end time of the timerange
     * @param dataPointCount
     *            the number of data values within the specified timerange
     * @return The computed Frequency.
     */
    public static Frequency computeFrequencyForTimeRange( long startTime, long endTime, long dataPointCount ) {
        // Rounds the interval up to a multiple of 15 seconds.
        long frequencyInSeconds = ( ( endTime - startTime ) / ( dataPointCount * 1000L ) );
        frequencyInSeconds = (int)Math.ceil( (float)frequencyInSeconds / (float)kDefaultSystemFrequencyInSeconds )
                * (long)kDefaultSystemFrequencyInSeconds;
        // A zero or negative range falls back to the 15 s default.
        if( frequencyInSeconds > 0 ) {
            return getFrequencyInSeconds( frequencyInSeconds );
        }
        return kDefaultSystemFrequency;
    }
}
