/*
 * Packs a batch of agent metric bindings for serialization by storing the start time, stop time
 * and frequency once, taken from the first binding, and keeping per binding only what differs. The
 * constructor sorts each binding that shares those three values into absent, all-zero, integer or
 * long lists, and keeps any other binding whole. writeExternal and the ObjectInput constructor
 * move the shared header, the four counted lists and the whole bindings in one fixed order.
 * toArray rebuilds full AgentMetricData by reattaching the shared times and frequency to each
 * compressed entry.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.beans.agent.ICompressedTimesliceData;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CompressingAgentMetricDataSet2 implements IConstructorExternalizable, ICompressedTimesliceData {

    private static final long serialVersionUID = -5097803348005109597L;

    /**
     * Shared window and frequency for every compressed entry; all three are zero or null when the
     * set is built from an empty array, and nothing is compressed then.
     */
    private final long fStartTime;
    private final long fEndTime;
    private final Frequency fFrequency;

    /**
     * Each list holds only one entry class, and writeExternal casts every element to that class,
     * so entries must not be mixed between lists.
     */
    private final List fAbsent;
    private final List fIntegers;
    private final List fLongs;
    private final List fZeros;
    /**
     * Bindings that did not match the shared window and frequency, or whose value class is not
     * handled, kept intact and written as a single object.
     */
    private final AgentMetricData[] fUncompressedBindings;

    public CompressingAgentMetricDataSet2( AgentMetricData[] bindings ) {
        // The first binding sets the reference values; for example, with start 1000 and stop 16000
        // there, a later binding stopping at 31000 goes to the uncompressed list.
        if( bindings.length > 0 ) {
            fStartTime = bindings[0].getDataValue().getStartTimestampInMillis();
            fEndTime = bindings[0].getDataValue().getStopTimestampInMillis();
            fFrequency = bindings[0].getFrequency();
        } else {
            fStartTime = 0;
            fEndTime = 0;
            fFrequency = null;
        }

        fIntegers = new ArrayList( bindings.length );
        fLongs = new ArrayList( bindings.length );
        fZeros = new ArrayList( bindings.length );

        List uncompressed = new ArrayList( bindings.length );

        fAbsent = new ArrayList( bindings.length );
        for( int iter = 0; iter < bindings.length; iter++ ) {
            IMetricDataValue value = bindings[iter].getDataValue();

            // Frequency does not override equals, so this compares instances; its cache hands out
            // one instance per period, so equal periods obtained from it match. Only bindings
            // matching all three shared values drop their own times.
            if( bindings[iter].getFrequency().equals( fFrequency ) && value.getStartTimestampInMillis() == fStartTime && value.getStopTimestampInMillis() == fEndTime ) {
                // Absence is tested before the value class, so an absent value of any class keeps
                // only its metric and type.
                if( value.dataIsAbsent() ) {
                    fAbsent.add( new AbsentTimeslice( bindings[iter].getAgentMetric(), value ) );
                } else if( value instanceof IntegerTimeslicedValue ) {
                    IntegerTimeslicedValue intValue = (IntegerTimeslicedValue)value;
                    // A zero count, value, minimum and maximum together mark an empty slice,
                    // stored as metric and type only and rebuilt later with zeros.
                    if( intValue.getDataPointCount() == 0 && intValue.getValue() == 0 && intValue.getMinimum() == 0 && intValue.getMaximum() == 0 ) {
                        fZeros.add( new ZeroTimeslice( bindings[iter].getAgentMetric(), intValue) );
                    } else {
                        fIntegers.add( new CompressedIntegerTimeslice( bindings[iter].getAgentMetric(),
                                                                   (IntegerTimeslicedValue)value ) );
                    }
                } else if( value instanceof LongTimeslicedValue ) {
                    // Same split as the integer branch, using the long accessors.
                    LongTimeslicedValue longValue = (LongTimeslicedValue)value;
                    if( longValue.getDataPointCount() == 0 && longValue.getValue() == 0 && longValue.getMinimum() == 0 && longValue.getMaximum() == 0 ) {
                        fZeros.add( new ZeroTimeslice( bindings[iter].getAgentMetric(), longValue ) );
                    } else {
                        fLongs.add( new CompressedLongTimeslice( bindings[iter].getAgentMetric(),
                                                                 (LongTimeslicedValue)value ) );
                    }
                } else {
                    // Any other value class keeps its whole binding, including its own times and
                    // frequency.
                    uncompressed.add( bindings[iter] );
                }
            } else {
                // Bindings with a different frequency or window keep their own timing this way.
                uncompressed.add( bindings[iter] );
            }
        }

        this.fUncompressedBindings = (AgentMetricData[])uncompressed.toArray( new AgentMetricData[uncompressed.size()] );
    }

    /**
     * Reads exactly what writeExternal writes and in the same order: start, stop, frequency, then
     * counted absent, zero, integer and long sections, then the uncompressed array. Changing the
     * order on one side alone misaligns the stream.
     */
    public CompressingAgentMetricDataSet2( ObjectInput in ) throws IOException, ClassNotFoundException {
        fStartTime = in.readLong();
        fEndTime = in.readLong();
        fFrequency = (Frequency)in.readObject();

        int num = in.readInt();
        fAbsent = new ArrayList();
        for( int i = 0; i < num; i++ ) {
            fAbsent.add( new AbsentTimeslice( in ) );
        }

        num = in.readInt();
        fZeros = new ArrayList();
        for( int i = 0; i < num; i++ ) {
            fZeros.add( new ZeroTimeslice( in ) );
        }

        num = in.readInt();
        fIntegers = new ArrayList();
        for( int i = 0; i < num; i++ ) {
            fIntegers.add( new CompressedIntegerTimeslice( in ) );
        }

        num = in.readInt();
        fLongs = new ArrayList();
        for( int i = 0; i < num; i++ ) {
            fLongs.add( new CompressedLongTimeslice( in ) );
        }

        this.fUncompressedBindings = (AgentMetricData[])in.readObject();
    }

    /**
     * Each section is preceded by its size so the reading constructor knows how many entries to
     * read before the next section starts; an empty section writes just a zero.
     */
    public void writeExternal( ObjectOutput out ) throws IOException {
        out.writeLong( fStartTime );
        out.writeLong( fEndTime );
        out.writeObject( fFrequency );

        out.writeInt( fAbsent.size() );
        Iterator absentIterator = fAbsent.iterator();
        while( absentIterator.hasNext() ) {
            ((AbsentTimeslice)absentIterator.next()).writeExternal( out );
        }

        out.writeInt( fZeros.size() );
        Iterator zerosIterator = fZeros.iterator();
        while( zerosIterator.hasNext() ) {
            ((ZeroTimeslice)zerosIterator.next()).writeExternal( out );
        }

        out.writeInt( fIntegers.size() );
        Iterator integersIterator = fIntegers.iterator();
        while( integersIterator.hasNext() ) {
            ((CompressedIntegerTimeslice)integersIterator.next()).writeExternal( out );
        }

        out.writeInt( fLongs.size() );
        Iterator longsIterator = fLongs.iterator();
        while( longsIterator.hasNext() ) {
            ((CompressedLongTimeslice)longsIterator.next()).writeExternal( out );
        }

        // Written last and read back with readObject, matching the final step of the reading
        // constructor.
        out.writeObject( fUncompressedBindings );
    }

    /**
     * Gives every entry of one list the shared start, stop and frequency; every element must
     * implement ICompressedMetric.
     */
    private List convertToMetricData( List data, long startTime, long endTime, Frequency frequency ) {
        ArrayList result = new ArrayList( data.size() );
        Iterator iterator = data.iterator();
        while( iterator.hasNext() ) {
            result.add( ((ICompressedMetric)iterator.next()).getAgentMetric( startTime, endTime, frequency ) );
        }
        return result;
    }

    /**
     * The result is grouped by category, not in input order: for input long L, absent A, integer
     * I, the result is A, I, L, with uncompressed bindings last. 2048 is only the initial
     * capacity.
     */
    public AgentMetricData[] toArray() {
        List bindings = new ArrayList( 2048 );
        bindings.addAll( convertToMetricData( fAbsent, fStartTime, fEndTime, fFrequency ) );
        bindings.addAll( convertToMetricData( fZeros, fStartTime, fEndTime, fFrequency ) );
        bindings.addAll( convertToMetricData( fIntegers, fStartTime, fEndTime, fFrequency ) );
        bindings.addAll( convertToMetricData( fLongs, fStartTime, fEndTime, fFrequency ) );
        if( fUncompressedBindings.length > 0 ) {
            bindings.addAll( Arrays.asList( fUncompressedBindings ) );
        }

        return (AgentMetricData[])bindings.toArray( new AgentMetricData[bindings.size()] );
    }

    /**
     * Implemented by each compressed entry to turn its stored fields back into a full binding once
     * the shared window and frequency are supplied.
     */
    public interface ICompressedMetric {
        public AgentMetricData getAgentMetric( long startTime, long endTime, Frequency frequency );
    }

    /**
     * Keeps only the metric and value type; getAgentMetric rebuilds a hole value spanning the
     * shared window through ATimeslicedValue.createHoleValue.
     */
    private static final class AbsentTimeslice implements IConstructorExternalizable, ICompressedMetric {
        private final AgentMetric fMetric;
        private final int fType;

        /**
         * Reads metric then type, the same order writeExternal writes them.
         */
        public AbsentTimeslice( ObjectInput in ) throws IOException, ClassNotFoundException {
            fMetric = (AgentMetric)in.readObject();
            fType = in.readInt();
        }
        
        public AbsentTimeslice( AgentMetric metric, IMetricDataValue value ) {
            fMetric = metric;
            fType = value.getType();
        }

        public void writeExternal( ObjectOutput out ) throws IOException {
            out.writeObject( fMetric );
            out.writeInt( fType );
        }

        public AgentMetricData getAgentMetric( long startTime, long endTime, Frequency frequency ) {
            return new AgentMetricData( fMetric, frequency, ATimeslicedValue.createHoleValue( fType, startTime, endTime ) );
        }
    }

    /**
     * Stores metric and type for all-zero integer or long slices, so the statistics need not be
     * sent.
     */
    private static final class ZeroTimeslice implements IConstructorExternalizable, ICompressedMetric {
        private final AgentMetric fMetric;
        private final int fType;
        
        public ZeroTimeslice( ObjectInput in ) throws IOException, ClassNotFoundException {
            fMetric = (AgentMetric)in.readObject();
            fType = in.readInt();
        }
        
        public ZeroTimeslice( AgentMetric metric, IMetricDataValue value ) {
            fMetric = metric;
            fType = value.getType();
        }

        public void writeExternal( ObjectOutput out ) throws IOException {
            out.writeObject( fMetric );
            out.writeInt( fType );
        }

        /**
         * Zero entries come only from integer or long slices, so the type selects an
         * IntegerTimeslicedValue or else a LongTimeslicedValue, each with zero count, value,
         * minimum and maximum.
         */
        public AgentMetricData getAgentMetric( long startTime, long endTime, Frequency frequency ) {
            if( TypeInquisitor.isInteger( fType ) ) {
                return new AgentMetricData( fMetric, frequency, new IntegerTimeslicedValue( fType, startTime, endTime, null /*which timeslice*/, 0 /*count*/, false, 0, 0, 0 ) );
            }
            
            return new AgentMetricData( fMetric, frequency, new LongTimeslicedValue( fType, startTime, endTime, null /*which timeslice*/, 0 /*count*/, false, 0, 0, 0 ) );
        }
    }
    
    /**
     * Holds the statistics of one integer slice; on the stream each entry is the metric object,
     * then type as int, count as long, and value, minimum and maximum as three ints.
     */
    private static final class CompressedIntegerTimeslice implements IConstructorExternalizable, ICompressedMetric {
        private final AgentMetric fMetric;
        private final int fValue;
        private final int fMin;
        private final int fMax;
        private final long fCount;
        private final int fType;
        
        /**
         * Field read order must mirror writeExternal: metric, type, count, value, minimum,
         * maximum.
         */
        public CompressedIntegerTimeslice( ObjectInput in ) throws IOException, ClassNotFoundException {
            fMetric = (AgentMetric)in.readObject();
            
            fType = in.readInt();
            fCount = in.readLong();
            fValue = in.readInt();
            fMin = in.readInt();
            fMax = in.readInt();
        }

        public CompressedIntegerTimeslice( AgentMetric metric, IntegerTimeslicedValue intTslice ) {
            fMetric = metric;
            
            fType = intTslice.getType();
            fCount = intTslice.getDataPointCount();
            fValue = intTslice.getValue();
            fMin = intTslice.getMinimum();
            fMax = intTslice.getMaximum();
        }

        public void writeExternal( ObjectOutput out ) throws IOException {
            out.writeObject( fMetric );
            
            out.writeInt( fType );
            out.writeLong( fCount );
            out.writeInt( fValue );
            out.writeInt( fMin );
            out.writeInt( fMax );
        }

        public AgentMetricData getAgentMetric( long startTime, long endTime, Frequency frequency ) {
            // Only the five stored fields carry over; the rebuilt value always gets null and false
            // in the remaining positions, whatever the source value held there.
            return new AgentMetricData( fMetric, frequency, new IntegerTimeslicedValue( fType, startTime, endTime, null, fCount, false, fValue, fMin, fMax ) );
        }
    }
    
    /**
     * Long counterpart of the integer entry: value, minimum and maximum are kept and written as
     * longs, while type stays an int and count a long.
     */
    private static final class CompressedLongTimeslice implements IConstructorExternalizable, ICompressedMetric {
        private final AgentMetric fMetric;
        private final long fValue;
        private final long fMin;
        private final long fMax;
        private final long fCount;
        private final int fType;
        
        /**
         * Read order must match writeExternal: metric, type, count, value, minimum, maximum.
         */
        public CompressedLongTimeslice( ObjectInput in ) throws ClassNotFoundException, IOException {
            fMetric = (AgentMetric)in.readObject();
            
            fType = in.readInt();
            fCount = in.readLong();
            fValue = in.readLong();
            fMin = in.readLong();
            fMax = in.readLong();
        }
        
        public CompressedLongTimeslice( AgentMetric metric, LongTimeslicedValue longTslice ) {
            fMetric = metric;
            
            fType = longTslice.getType();
            fCount = longTslice.getDataPointCount();
            fValue = longTslice.getValue();
            fMin = longTslice.getMinimum();
            fMax = longTslice.getMaximum();
        }

        public void writeExternal( ObjectOutput out ) throws IOException{
            out.writeObject( fMetric );
            
            out.writeInt( fType );
            out.writeLong( fCount );
            out.writeLong( fValue );
            out.writeLong( fMin );
            out.writeLong( fMax );
        }

        public AgentMetricData getAgentMetric( long startTime, long endTime, Frequency frequency ) {
            // As with the integer entry, null and false fill the positions that are not stored.
            return new AgentMetricData( fMetric, frequency, new LongTimeslicedValue( fType, startTime, endTime, null, fCount, false, fValue, fMin, fMax ) );
        }
    }
}
