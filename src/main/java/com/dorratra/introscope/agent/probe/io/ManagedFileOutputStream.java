/*
 * Subclasses FileOutputStream so that each successful write adds its byte count to one shared
 * Introscope rate metric, 'File System:File Output Rate (Bytes Per Second)'. Every constructor
 * first opens the file through the superclass. Once per class, under sLock, it then gets the agent
 * through AgentShim, builds the rate accumulator and registers a listener that rebuilds the
 * accumulator when its metric ages. Each write first calls com_dorratra_shouldMeterThisCall, which
 * sets a per-thread flag; the write then goes to the superclass, the bytes are recorded with a
 * blame snapshot, and a finally block clears the flag. Agent failures other than ThreadDeath are
 * passed to AgentShim.handleError or dropped, so the write's own result and any IOException reach
 * the caller unchanged.
 */
package com.dorratra.introscope.agent.probe.io;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.recording.IMetricAgedListener;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Handler for java.io.FileOutputStream
 */
public class ManagedFileOutputStream extends FileOutputStream
{
    /**
     * Listener on the shared output-rate metric. Only ageing needs action; shut-off is read from
     * the agent on every write in com_dorratra_shouldMeterThisCall, so the shut-off and turned-on
     * callbacks can stay empty.
     */
    private static final class FileOutputStreamMetricListener implements IMetricAgedListener
    {
        FileOutputStreamMetricListener()
        {
            super();
        }

        //{{{ Implement the Introscope specific APIs to receive callbacks
        //  when metric state changes.
        
        public void IMetricRecordingListener_metricIsShutOff(AgentMetric metric)
        {
            //Do nothing
        }

        public void IMetricRecordingListener_metricIsTurnedOn(AgentMetric metric)
        {
            //Do nothing
        }
        
        /**
         * When the metric is aged, recreate the accumulator and register
         * a new listener on its metric.
         */        
        public void IMetricAgedListener_metricIsAged(AgentMetric metric)
        {
            // A new accumulator replaces the aged one in sFileOutputRate and gets a fresh listener
            // of its own, so the next ageing is handled the same way. Because the fields are
            // volatile, writes on other threads see the new accumulator.
            try
            {
                sAgent = AgentShim.getAgent();
                // Nothing is rebuilt when no agent is returned or when AgentNotAvailableException
                // is thrown, since that exception is swallowed below.
                if(sAgent != null)
                {
                    sFileOutputRate = createAccumulator( sAgent );
                    AgentMetric accmetric = sFileOutputRate.IDataAccumulator_getMetric();
                    sAgent.IAgent_getMetricRecordingAdministrator().
                            addMetricRecordingListenerWithRewind( accmetric, new FileOutputStreamMetricListener() );
                }
            }
            catch( AgentNotAvailableException e )
            {
            }           
        }

        //}}}
    }

    /**
     * Guards the one-time setup in com_dorratra_initialize so that concurrent constructors build
     * only one accumulator; the volatile null check before the lock lets later constructions skip
     * it.
     */
    private static final Object                            sLock                                 = new Object();
    /**
     * Null until an agent is available. While it is null, com_dorratra_shouldMeterThisCall returns
     * false, so writes go through unmetered and each new stream retries the setup.
     */
    private static volatile IIntegerRateDataAccumulator     sFileOutputRate                       = null;

    /**
     * Assigned together with sFileOutputRate; the write path uses it to ask whether the metric is
     * shut off.
     */
    private static volatile IAgent                          sAgent;
    /**
     * When true, com_dorratra_getBlameStackSnapshot returns the empty snapshot without asking the
     * component tracer; it is only assigned when the agent is an ACommonAgent and otherwise stays
     * false.
     */
    private static volatile boolean                         sHasNewConfiguration;

    // Records whether this thread is already inside a metered write,
    // so that nested write calls are not metered again.
    private ThreadLocal                                     fIsWriting;

    // A ThreadLocal flag indicating whether we're making a nested call
    // within an Introscope unit of work, so that such writes are not metered.
    private static final ThreadLocal                        fIsInWilyCall           			= new ThreadLocal();
    
    

    // Constructors simply delegate to existing constructors.
    public ManagedFileOutputStream( FileDescriptor fd )
    {
        // The superclass wraps the descriptor first; setup failures after that are swallowed so
        // the stream stays usable, and only ThreadDeath propagates.
        super( fd );
        try
        {
            com_dorratra_initialize();
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch (Throwable t)
        {

        }
    }

    public ManagedFileOutputStream( String file ) throws IOException
    {
        // If opening the file throws IOException, the agent setup never runs and the exception
        // reaches the caller.
        super( file );
        try
        {
            com_dorratra_initialize();
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch (Throwable t)
        {

        }
    }

    public ManagedFileOutputStream( File file ) throws IOException
    {
        super( file );
        try
        {
            com_dorratra_initialize();
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch (Throwable t)
        {

        }
    }

    public ManagedFileOutputStream( String file, boolean append ) throws IOException
    {
        super( file, append );
        try
        {
            com_dorratra_initialize();
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch (Throwable t)
        {

        }
    }

    public ManagedFileOutputStream( File file, boolean append ) throws IOException
    {
        super( file, append );
        try
        {
            com_dorratra_initialize();
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch (Throwable t)
        {

        }
    }

    private void com_dorratra_initialize()
    {
        try
        {
            // Each stream gets its own flag, so the nested-write guard works per stream and per
            // thread; it is created before the agent lookup, so it exists even if the setup below
            // fails.
            fIsWriting = new ThreadLocal();

            if ( sFileOutputRate == null )
            {
                synchronized ( sLock )
                {
                    // Checked again under the lock because another constructor may have finished
                    // the setup while this one waited.
                    if ( sFileOutputRate == null )
                    {
                        sAgent = AgentShim.getAgent();
                        if ( sAgent != null )
                        {
                            sFileOutputRate = createAccumulator( sAgent );

                            AgentMetric accmetric = sFileOutputRate.IDataAccumulator_getMetric();
                            // The listener registered here is what replaces the accumulator when
                            // its metric ages.
                            sAgent
                                    .IAgent_getMetricRecordingAdministrator()
                                    .addMetricRecordingListenerWithRewind( accmetric, new FileOutputStreamMetricListener() );
                            
                            if ( sAgent instanceof ACommonAgent )
                            {
                                // If reading this property throws, the catch below reports the
                                // error, but the accumulator and listener already set above stay
                                // in place.
                                sHasNewConfiguration = ((Boolean)((ACommonAgent)sAgent).fAgentBlameConfigurationOldProperty.getValue()).booleanValue();
                            }
                        }
                    }
                }
            }
            
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch (Throwable t)
        {
            try
            {
                // Reporting is wrapped again so that a failing error handler cannot break stream
                // construction.
                AgentShim.handleError( "Exception initializing ManagedFileOutputStream", t );
            }
            catch (ThreadDeath ig2)
            {
                throw ig2;
            }
            catch (Throwable t2)
            {

            }
        }
    }

    private static IIntegerRateDataAccumulator createAccumulator( IAgent agent )
    {
        //Place the metric at the root
        DataAccumulatorFactory factory = sAgent.IAgent_getDataAccumulatorFactory();
        // Every stream records into the accumulator built under this fixed name.
        return factory.safeGetIntegerRateDataAccumulator("File System:File Output Rate (Bytes Per Second)");            
    }

    // Overrides of java.io.FileOutputStream.
    public void write( int b ) throws IOException
    {
        // Determine whether we should meter this call.
        boolean shouldMeter = false;
        try
        {
            // If this check throws, shouldMeter stays false, so the write proceeds unmetered and
            // the finally block does not clear a flag it never set.
            shouldMeter = com_dorratra_shouldMeterThisCall();
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError( "Exception recording write(int) to file output stream", t );
            }
            catch (ThreadDeath ig2)
            {
                throw ig2;
            }
            catch (Throwable t2)
            {

            }
        }

        // Do the work, and make sure that we call our metering routines
        // appropriately.
        try
        {
            // Metering comes after the real write, so a write that throws IOException is not
            // counted, while the finally block still clears the flag.
            super.write( b );
            try
            {
                if ( shouldMeter )
                {
                    // Each call adds one incident, so write(65) adds 1 byte to the rate.
                    sFileOutputRate.IIntegerRateDataAccumulator_addSingleIncident( com_dorratra_getBlameStackSnapshot() );
                }
            }
            catch (ThreadDeath ignore)
            {
                throw ignore;
            }
            catch (Throwable t)
            {
                try
                {
                    AgentShim.handleError( "Exception recording write(int) to file output stream", t );
                }
                catch (ThreadDeath ig2)
                {
                    throw ig2;
                }
                catch (Throwable t2)
                {

                }
            }
        }
        finally
        {
            try
            {
                if ( shouldMeter )
                {
                    // Clearing the flag here lets the next write on this thread be metered;
                    // without the finally, one failed write would leave this stream unmetered on
                    // this thread from then on.
                    com_dorratra_doneMeteringThisCall();
                }
            }
            catch (ThreadDeath ignore)
            {
                throw ignore;
            }
            catch (Throwable t)
            {
                try
                {
                    AgentShim.handleError( "Exception recording write(int) to file output stream", t );
                }
                catch (ThreadDeath ig2)
                {
                    throw ig2;
                }
                catch (Throwable t2)
                {

                }
            }
        }
    }

    public void write( byte[] b ) throws IOException
    {
        // Determine whether we should meter this call.
        boolean shouldMeter = false;
        try
        {
            shouldMeter = com_dorratra_shouldMeterThisCall();
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError( "Exception recording write(byte[]) to file output stream", t );
            }
            catch (ThreadDeath ig2)
            {
                throw ig2;
            }
            catch (Throwable t2)
            {

            }
        }

        // Do the work, and make sure that we call our metering routines
        // appropriately.
        try
        {
            // If super.write calls back into an overridden write on this thread, the flag set
            // earlier makes that inner call skip metering, so the bytes are counted once, here.
            super.write( b );
            try
            {
                if ( shouldMeter )
                {
                    // The whole array is counted, so writing a 16-byte array adds 16.
                    sFileOutputRate.IIntegerRateDataAccumulator_addBatchIncidents( b.length, com_dorratra_getBlameStackSnapshot() );
                }
            }
            catch (ThreadDeath ignore)
            {
                throw ignore;
            }
            catch (Throwable t)
            {
                try
                {
                    AgentShim.handleError( "Exception recording write(byte[]) to file output stream", t );
                }
                catch (ThreadDeath ig2)
                {
                    throw ig2;
                }
                catch (Throwable t2)
                {

                }
            }
        }
        finally
        {
            try
            {
                if ( shouldMeter )
                {
                    com_dorratra_doneMeteringThisCall();
                }
            }
            catch (ThreadDeath ignore)
            {
                throw ignore;
            }
            catch (Throwable t)
            {
                try
                {
                    AgentShim.handleError( "Exception recording write(byte[]) to file output stream", t );
                }
                catch (ThreadDeath ig2)
                {
                    throw ig2;
                }
                catch (Throwable t2)
                {

                }
            }
        }
    }

    public void write( byte[] b, int offset, int len ) throws IOException
    {
        // Determine whether we should meter this call.
        boolean shouldMeter = false;
        try
        {
            shouldMeter = com_dorratra_shouldMeterThisCall();
        }
        catch (ThreadDeath ignore)
        {
            throw ignore;
        }
        catch (Throwable t)
        {
            try
            {
                AgentShim.handleError( "Exception recording write(byte[],int,int) to file output stream", t );
            }
            catch (ThreadDeath ig2)
            {
                throw ig2;
            }
            catch (Throwable t2)
            {

            }
        }

        // Do the work, and make sure that we call our metering routines
        // appropriately.
        try
        {
            // Only len bytes are counted, not the array length: write(b, 4, 10) on a 100-byte
            // array adds 10.
            super.write( b, offset, len );
            try
            {
                if ( shouldMeter )
                {
                    sFileOutputRate.IIntegerRateDataAccumulator_addBatchIncidents( len, com_dorratra_getBlameStackSnapshot() );
                }
            }
            catch (ThreadDeath ignore)
            {
                throw ignore;
            }
            catch (Throwable t)
            {
                try
                {
                    AgentShim.handleError( "Exception recording write(byte[],int,int) to file output stream", t );
                }
                catch (ThreadDeath ig2)
                {
                    throw ig2;
                }
                catch (Throwable t2)
                {

                }
            }
        }
        finally
        {
            try
            {
                if ( shouldMeter )
                {
                    com_dorratra_doneMeteringThisCall();
                }
            }
            catch (ThreadDeath ignore)
            {
                throw ignore;
            }
            catch (Throwable t)
            {
                try
                {
                    AgentShim.handleError( "Exception recording write(byte[],int,int) to file output stream", t );
                }
                catch (ThreadDeath ig2)
                {
                    throw ig2;
                }
                catch (Throwable t2)
                {

                }
            }
        }
    }

    private final BlameStackSnapshot com_dorratra_getBlameStackSnapshot( )
    {
        // While the flag is set, no tracer lookup happens and every write records the empty
        // snapshot.
        if ( sHasNewConfiguration )
        {
            return BlameStackSnapshot.kEmptyBlameStackSnapshot;
        }

        try
        {
            // A failed agent lookup is reported and falls through to the empty snapshot, so the
            // byte count is still recorded.
            ComponentTracer componentTracer = AgentShim.getAgent().IAgent_getComponentTracer();
            if ( componentTracer != null )
            {
                return componentTracer.getSnapshot( ComponentTracer.kNoComponent );
            }
        }
        catch (AgentNotAvailableException anae)
        {
            AgentShim.handleError("Unable to access component tracer", anae);
        }
        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    /**
     * The checks run in this order: accumulator exists, thread is not inside an Introscope call,
     * this stream is not already metering on this thread, metric is not shut off. Only when all
     * pass is the in-progress flag set, and the caller must then call
     * com_dorratra_doneMeteringThisCall.
     */
    private final boolean com_dorratra_shouldMeterThisCall()
    {
        boolean shouldMeter = ( sFileOutputRate != null );
        if ( shouldMeter )
        {
            // fIsInWilyCall is static and shared by all streams, so a thread marked by
            // setInWilyCallInThread skips metering on every stream until the flag is unset.
            shouldMeter = ( fIsInWilyCall.get() != Boolean.TRUE );

            if ( shouldMeter )
            {
                // The check is per stream, so a second stream written from inside this stream's
                // write on the same thread still gets its own metering.
                shouldMeter = ( fIsWriting.get() != Boolean.TRUE );
                if ( shouldMeter )
                {
                    AgentMetric metric = sFileOutputRate.IDataAccumulator_getMetric();
                    shouldMeter = ( !sAgent.IAgent_isMetricShutOff( metric ) );
                    if ( shouldMeter )
                    {
                        // The flag is set only when true is returned, which is why callers clear
                        // it only when shouldMeter is true.
                        fIsWriting.set( Boolean.TRUE );
                    }
                }
            }
        }
        return shouldMeter;
    }

    private final void com_dorratra_doneMeteringThisCall()
    {
        // This holds because callers reach here only after com_dorratra_shouldMeterThisCall
        // returned true on the same thread.
        Assertion.wilyAssert( fIsWriting.get() == Boolean.TRUE );
        // Set to FALSE rather than removed, because any value other than Boolean.TRUE counts as
        // not writing.
        fIsWriting.set( Boolean.FALSE );
    }

    public static void setInWilyCallInThread()
    {
        // The flag stays on the thread until unsetInWilyCallInThread is called, so callers must
        // pair the two.
        fIsInWilyCall.set( Boolean.TRUE );
    }

    public static void unsetInWilyCallInThread()
    {
        fIsInWilyCall.set( Boolean.FALSE );
    }

    public static boolean isInWilyCallInThread()
    {
        Object o = fIsInWilyCall.get();
        // Compares by reference with Boolean.TRUE, so a thread that never set the flag (null)
        // reads as false.
        return ( Boolean.TRUE == o );
    }
}
