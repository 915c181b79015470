package com.dorratra.introscope.spec.server.transactiontrace;

import java.io.DataInput;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * <p>     Subclass of {@link com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData TransactionComponentData}
 * that returns duration and startTime as longs of different magnitudes. </p>
 */
public class TransactionComponentDataEnhanced extends TransactionComponentData{
    
    /**
     * Included for serialization.
     */
    private static final long    serialVersionUID = 8887871890146845996L;
    
    /**
     * Cached duration in milliseconds and whether it has been computed.
     */
    private boolean             fDurationMilliSecsState;

    /**
     * The flag is needed because zero is a valid duration and cannot mean "not yet computed"; the
     * value counts only while fDurationMilliSecsState is true.
     */
    private long                fDurationMilliSecs;

    /**
     * Cached start time in milliseconds and whether it has been computed.
     */
    private boolean             fStartTimeMilliSecsState;

    private long                fStartTimeMilliSecs;
    
    /**
     * Duration in microseconds and its state flag.
     */
    private boolean             fDurationMicroSecsState;
    
    private long                fDurationMicroSecs;
    
    /**
     * Start time in microseconds and its state flag.
     */
    private boolean             fStartTimeMicroSecsState;
    
    private long                fStartTimeMicroSecs;
    
    /**
     * Cached duration in nanoseconds and whether it has been computed.
     */
    private boolean             fDurationNanoSecsState;

    private long                fDurationNanoSecs;
    
    /**
     * Cached start time in nanoseconds and whether it has been computed.
     */
    private boolean             fStartTimeNanoSecsState;
    
    private long                fStartTimeNanoSecs;
    
    /**
     * @param duration  number in microseconds
     * @param startTime number in microseconds
     */
    private void initialize( long duration, long startTime ) {
        fDurationMilliSecs =    duration / 1000L;
        fDurationMilliSecsState = true;
        fStartTimeMilliSecs =   startTime / 1000L;
        fStartTimeMilliSecsState = true;
        fDurationNanoSecs = duration * 1000L;
        fDurationNanoSecsState = true;
        fStartTimeNanoSecs = startTime * 1000L;
        fStartTimeNanoSecsState = true;
    }
    
    /**
     * Public constructor to support externalization. 
     */
    public TransactionComponentDataEnhanced() {}

    /**
     * Creates a component whose start time and duration are given in microseconds.
     *
     * @param resource resource information, of the form [message-type]|[message subtype]|[message label]
     * @param startTime start time in microseconds
     * @param duration duration in microseconds
     */
    public static TransactionComponentData createMicroSecTransactionComponentData( String resource, long startTime, long duration ) {
        return new TransactionComponentDataEnhanced( resource, startTime, duration );
    }
    
    /**
     * Each private constructor hands the raw values to the superclass first and only then fills
     * the caches from the same arguments.
     */
    private TransactionComponentDataEnhanced( String resource, long startTime, long duration ) {
        super( resource, startTime, duration, kNoParameters, kNoCalledComponents );
        initialize( duration, startTime );
    }
    
    /**
     * Creates a component with parameters whose start time and duration are given in microseconds.
     *
     * @param resource resource information, of the form [message-type]|[message subtype]|[message label]
     * @param startTime start time in microseconds
     * @param duration duration in microseconds
     */
    public static TransactionComponentData createMicroSecTransactionComponentData( String resource, long startTime,
                                                                                   long duration, Map parameters ) {
        return new TransactionComponentDataEnhanced( resource, startTime, duration, parameters );
    }
    
    private TransactionComponentDataEnhanced( String resource, long startTime, long duration, Map parameters ) {
        super( resource, startTime, duration, parameters, kNoCalledComponents );
        initialize( duration, startTime );
    }
    
    /**
     * Creates a component with parameters whose start time and duration are given in microseconds.
     *
     * @param resource resource information, of the form [message-type]|[message subtype]|[message label]
     * @param startTime start time in microseconds
     * @param duration duration in microseconds
     */
    public static TransactionComponentData createMicroSecTransactionComponentData( String resource, long startTime,
                                                                                    long duration, HashMap parameters ) {
        // A HashMap argument binds to this overload at compile time rather than the Map one; both
        // pass the map straight to the superclass.
        return new TransactionComponentDataEnhanced( resource, startTime, duration, parameters );
    }
    
    private TransactionComponentDataEnhanced( String resource, long startTime, long duration, HashMap parameters ) {
        super( resource, startTime, duration, parameters, kNoCalledComponents );
        initialize( duration, startTime );
    }
    
    /**
     * Creates a component with called components whose start time and duration are given in microseconds.
     *
     * @param resource resource information, of the form [message-type]|[message subtype]|[message label]
     * @param startTime start time in microseconds
     * @param duration duration in microseconds
     */
    public static TransactionComponentDataEnhanced createMicroSecTransactionComponentData( String resource, long startTime,
                                                                                    long duration, TransactionComponentDataEnhanced[] calledComponents ) {
        // Unlike the parameter-only factories this returns the enhanced type, and every child must
        // also be an enhanced component.
        return new TransactionComponentDataEnhanced( resource, startTime, duration, calledComponents );
    }
    
    private TransactionComponentDataEnhanced( String resource, long startTime, long duration,
                                               TransactionComponentDataEnhanced[] calledComponents ) {
        super( resource, startTime, duration, kNoParameters, calledComponents );
        initialize( duration, startTime );
    }

    /**
     * Creates a component with parameters and called components whose start time and duration are given in microseconds.
     *
     * @param resource resource information, of the form [message-type]|[message subtype]|[message label]
     * @param startTime start time in microseconds
     * @param duration duration in microseconds
     */
    public static TransactionComponentDataEnhanced createMicroSecTransactionComponentData( String resource, long startTime,
                                                                                    long duration, Map parameters,
                                                                                    TransactionComponentDataEnhanced[] calledComponents ) {
        return new TransactionComponentDataEnhanced( resource, startTime, duration, parameters, calledComponents );
    }
    
    private TransactionComponentDataEnhanced( String resource, long startTime, long duration, Map parameters,
                                               TransactionComponentDataEnhanced[] calledComponents ) {
        super( resource, startTime, duration, parameters, calledComponents );
        initialize( duration, startTime );
        
    }
    
    /**
     * Creates a component with an explicit magnitude.
     * 
     * @param resource resource information
     * @param magnitude magnitude for start time
     * @param startTime startTime
     * @param duration duration
     * @param parameters parameters
     */
    public static TransactionComponentDataEnhanced createMicroSecTransactionComponentData( String resource, int magnitude, long startTime,
                                                                                            long duration, Map parameters,
                                                                                            TransactionComponentDataEnhanced[] calledComponents ) {
        return new TransactionComponentDataEnhanced( resource, magnitude, startTime, duration, parameters, calledComponents );
    }
    
    private TransactionComponentDataEnhanced( String resource, int magnitude, long startTime, 
                                               long duration, Map parameters,
                                               TransactionComponentDataEnhanced[] calledComponents ) {
        // The magnitude goes only to the superclass; the caches are filled from the same raw
        // startTime and duration as in the other constructors.
        super( resource, magnitude, startTime, duration, parameters, calledComponents );
        initialize( duration, startTime );
    }

    /**
     * Returns the duration of execution.
     * 
     * @return the duration in microseconds
     */
    public long getDurationInMicroSecs() {
        // The microsecond getters return the base values unchanged; no conversion or caching
        // happens here.
        return getDuration();
    }

    /**
     * Returns the net duration.
     * 
     * @return the net duration in microseconds
     */
    public long getNetDurationInMicroSecs() {
        return getNetDuration();
    }
    
    /**
     * Returns the start time.
     * 
     * @return the start time in microseconds
     */
    public long getStartTimeInMicroSecs() {
        return getStartTime();
    }

    /**
     * Returns the duration.
     * 
     * @return the duration in milliseconds
     */
    public long getDurationInMilliSecs() {
        // Computed once and then reused, so a later change to the base duration is not reflected
        // here.
        if ( !fDurationMilliSecsState ) {
            fDurationMilliSecs = getDuration() / 1000L;
            fDurationMilliSecsState = true;
        }
        return fDurationMilliSecs;
    }

    /**
     * Returns the net duration.
     *
     * @return the net duration in milliseconds
     */
    public long getNetDurationInMilliSecs() {
        // Not cached: divided again on every call, truncating toward zero like the other
        // millisecond values.
        return getNetDuration() / 1000L;
    }
    
    /**
     * Returns the start time.
     * 
     * @return the start time in milliseconds
     */
    public long getStartTimeInMilliSecs() {
        if ( !fStartTimeMilliSecsState ) {
            fStartTimeMilliSecs = getStartTime() / 1000L;
            fStartTimeMilliSecsState = true;
        }
        return fStartTimeMilliSecs;
    }

    /**
     * Returns the duration.
     * 
     * @return the duration in nanoseconds
     */
    public long getDurationInNanoSecs() {
        // Only instances made by the no-arg constructor reach this branch, since every other
        // constructor sets the flag in initialize.
        if ( !fDurationNanoSecsState ) {
            fDurationNanoSecs = getDuration() * 1000L;
            fDurationNanoSecsState = true;
        }
        return fDurationNanoSecs;
    }

    /**
     * Returns the start time.
     * 
     * @return the start time in nanoseconds
     */
    public long getStartTimeInNanoSecs() {
        if ( !fStartTimeNanoSecsState ) {
            fStartTimeNanoSecs = getStartTime() * 1000L;
            fStartTimeNanoSecsState = true;
        }
        return fStartTimeNanoSecs;
    }

    /**
     * Returns the net duration.
     * 
     * @return the net duration in nanoseconds
     */
    public long getNetDurationInNanoSecs() {
        return getNetDuration() * 1000L;
    }
    
    /** 
     * Equal only to other enhanced components that are equal as component data.
     */
    public boolean equals( Object o ) {
        // A plain TransactionComponentData is never equal to an enhanced one from this side, even
        // with the same contents.
        if ( o instanceof TransactionComponentDataEnhanced ) {
            return super.equals( o );
        }
        return false;
    }

    /**
     * Reads using the {@code DataInput} interface.
     * 
     * @param in an input-class based on the {@code DataInput} interface
     * @throws IOException
     */
    protected void readInternal( DataInput in ) throws IOException {
        LinkedList stack = new LinkedList();
        
        stack.addLast( this );
        do {
            // Taking from the end makes the list a LIFO stack, so a tree of any depth is walked
            // without recursion.
            Object top = stack.removeLast();
            // walks the tree iteratively, creating a child for each free called-component slot
            if ( top instanceof BoundaryOnlyTransactionData.TTCalledComponentData ) {
                BoundaryOnlyTransactionData.TTCalledComponentData children = (BoundaryOnlyTransactionData.TTCalledComponentData) top;
                // fNextIndex advances on every visit, so each slot is filled once; once it reaches
                // the array length the holder is not pushed back and leaves the stack.
                int index = children.fNextIndex++;
                TransactionComponentData[] calledComponents = children.fCalledComponents;
                if ( index < calledComponents.length ) {
                    TransactionComponentDataEnhanced child = new TransactionComponentDataEnhanced();
                    calledComponents[ index ] = child;
                    // The holder goes back beneath its new child, so the child's subtree finishes
                    // before the next sibling slot is filled.
                    stack.addLast( children );
                    stack.addLast( child );
                }
            } else if ( top instanceof TransactionComponentDataEnhanced ) {
                TransactionComponentDataEnhanced current = (TransactionComponentDataEnhanced) top;
                BoundaryOnlyTransactionData.TTCalledComponentData children = new BoundaryOnlyTransactionData.TTCalledComponentData();
                stack.addLast( children );
            }
        } while ( !stack.isEmpty() );
     }

}
