package com.dorratra.introscope.agent.probe.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.recording.IMetricAgedListener;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Wily FileInputStream replacement. Counts Bytes Read.
 * 
 * <br>
 * "File System:File Input Rate (Bytes Per Second)" can be added/monitored
 * through the File System/File Input Rate entry in the metric tree.
 * 
 * <br>
 * The read operations on this class have been instrumented to post values to
 * the File System \ File Input Rate metric.
 */
public class ManagedFileInputStream extends FileInputStream
{
    /**
     * When the file input metric ages out, this listener creates a new accumulator and registers a
     * new listener on it, so metering continues after aging.
     */
    private static final class FileInputStreamMetricListener implements IMetricAgedListener
    {
        public void IMetricRecordingListener_metricIsShutOff( @SuppressWarnings("unused")
        AgentMetric aItem)
        {
        }

        public void IMetricRecordingListener_metricIsTurnedOn( @SuppressWarnings("unused")
        AgentMetric aItem)
        {
        }

        public void IMetricAgedListener_metricIsAged(AgentMetric aItem)
        {
            // Ignores metrics other than the current file input rate.
            if (aItem.equals(sFileInputRate.IDataAccumulator_getMetric()))
            {
                try
                {
                    sFileInputRate = createAccumulator();
                    AgentMetric accmetric = sFileInputRate.IDataAccumulator_getMetric();
                    AgentShim.getAgent().IAgent_getMetricRecordingAdministrator().addMetricRecordingListenerWithRewind(
                            accmetric, new FileInputStreamMetricListener());
                }
                catch (AgentNotAvailableException anae)
                {
                    // ignore
                }
            }
        }
    }

    private static final Object sLock = new Object();
    /**
     * Volatile so the double-checked creation in com_dorratra_initialize publishes a fully set
     * accumulator to other threads.
     */
    private volatile static IIntegerRateDataAccumulator sFileInputRate = null;

    {
    	try {
    		com_dorratra_initialize();
    	} catch (ThreadDeath td) {
    		throw td;
    	} catch (Throwable t) {
    		// ignore
    	}
    }

	/**
	 * Per-thread reentry guard; it keeps a read nested inside another metered read on the same
	 * thread from counting its bytes twice.
	 */
	private ThreadLocal fIsReading;

    public ManagedFileInputStream(FileDescriptor descriptor)
    {
        super(descriptor);
    }

    public ManagedFileInputStream(String path) throws FileNotFoundException
    {
        super(path);
    }

    public ManagedFileInputStream(File file) throws FileNotFoundException
    {
        super(file);
    }

    private final void com_dorratra_initialize() 
    {
    	try {
	    	// Created before anything else that can throw, so later reads can use it once
	    	// initialization starts.
	    	fIsReading = new ThreadLocal();
	
	        // Double-checked locking: only the first stream creates the shared accumulator and
	        // registers its listener.
	        if (sFileInputRate == null)
	        {
	            synchronized (sLock)
	            {
	                if (sFileInputRate == null)
	                {
	                    sFileInputRate = createAccumulator();
	
	                    // We want to be informed every rewind when our
	                    // metric is turned on.
	                    AgentMetric metric = sFileInputRate.IDataAccumulator_getMetric();
	
	                    AgentShim.getAgent().IAgent_getMetricRecordingAdministrator().addMetricRecordingListenerWithRewind(
	                            metric, new FileInputStreamMetricListener());
	                }
	            }
	        }
    	} catch (ThreadDeath td) {
    		// chain
    		throw td;
        } catch (Throwable t) {
            try {
        		AgentShim.handleError( "Exception initializing ManagedFileInputStream", t);
        	} catch (ThreadDeath td) {
        		throw td;
        	} catch (Throwable t2) {
        		// ignore
        	}
        }
    }

    private static IIntegerRateDataAccumulator createAccumulator() throws AgentNotAvailableException
    {
        DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();

        IIntegerRateDataAccumulator result = factory.safeGetIntegerRateDataAccumulator("File System:File Input Rate (Bytes Per Second)");
        return result;
    }

    /**
     * Reads data from the underlying FileInputStream. If metrics have been enabled,
     * increments "File System:File Input Rate" before returning.
     * 
     * @return Value, same as underlying FileInputStream.
     */
    public int read() throws IOException
    {
        // Starts as false so a failure while deciding just skips metering and the read still runs.
        boolean shouldMeter = false;
        
    	try {
            shouldMeter = this.com_dorratra_shouldMeterThisCall();
    	} catch (ThreadDeath td) {
    		throw td;
        } catch (Throwable t) {
            try {
        		AgentShim.handleError( "Exception recording read() from file input stream", t);
        	} catch (ThreadDeath td) {
        		throw td;
        	} catch (Throwable t2) {
        		// ignore
        	}
        }
        
        try {
            int byteRead = super.read();
            
            try {
	            if (shouldMeter)
	            {
	                // Counts one incident per call, including at end of stream when the result is
	                // -1.
	                sFileInputRate.IIntegerRateDataAccumulator_addSingleIncident(this.com_dorratra_getBlameStackSnapshot());
	            }
            } catch (ThreadDeath td) {
        		throw td;
            } catch (Throwable t) {
                try {
            		AgentShim.handleError( "Exception recording read() from file input stream", t);
            	} catch (ThreadDeath td) {
            		throw td;
            	} catch (Throwable t2) {
            		// ignore
            	}
            }
            
            // The stream's own result is returned even if recording the metric failed.
            return byteRead;
        }
        finally
        {
            // Runs on both normal and exceptional exit so the reentry guard is reset whenever it
            // was set.
            try {
	            if (shouldMeter)
	            {
	                this.com_dorratra_doneMeteringThisCall();
	            }
            } catch (ThreadDeath td) {
        		throw td;
            } catch (Throwable t) {
                try {
            		AgentShim.handleError( "Exception recording read() from file input stream", t);
            	} catch (ThreadDeath td) {
            		throw td;
            	} catch (Throwable t2) {
            		// ignore
            	}
            }
        }
    }

    /**
     * Calls the underlying FileInputStream's <code>read(byte[] b)</code> method.
     * If metrics have been enabled, increments "File System:File Input Rate"
     * before returning.
     * 
     * @param b
     *            b, same as underlying FileInputStream version of this method.
     * @return Value, same as underlying FileInputStream version of this method.
     */
    public int read(byte[] b) throws IOException
    {
        boolean shouldMeter = false;
        
    	try {
            shouldMeter = this.com_dorratra_shouldMeterThisCall();
    	} catch (ThreadDeath td) {
    		throw td;
        } catch (Throwable t) {
            try {
        		AgentShim.handleError( "Exception recording read(byte[]) from file input stream", t);
        	} catch (ThreadDeath td) {
        		throw td;
        	} catch (Throwable t2) {
        		// ignore
        	}
        }
        
        try {
            int bytesRead = super.read(b);
            
            try {
	            if (shouldMeter)
	            {
	                // bytesRead can be -1 at end of stream and is passed on unchanged.
	                sFileInputRate.IIntegerRateDataAccumulator_addBatchIncidents(bytesRead, this.com_dorratra_getBlameStackSnapshot());
	            }
            } catch (ThreadDeath td) {
        		throw td;
            } catch (Throwable t) {
                try {
            		AgentShim.handleError( "Exception recording read(byte[]) from file input stream", t);
            	} catch (ThreadDeath td) {
            		throw td;
            	} catch (Throwable t2) {
            		// ignore
            	}
            }
            
            return bytesRead;
        }
        finally
        {
            try {
	            if (shouldMeter)
	            {
	                this.com_dorratra_doneMeteringThisCall();
	            }
            } catch (ThreadDeath td) {
        		throw td;
            } catch (Throwable t) {
                try {
            		AgentShim.handleError( "Exception recording read(byte[]) from file input stream", t);
            	} catch (ThreadDeath td) {
            		throw td;
            	} catch (Throwable t2) {
            		// ignore
            	}
            }
        }
    }

    /**
     * Calls the underlying FileInputStream's
     * <code>read(byte[] b, int off, int len)</code> method. If metrics have
     * been enabled, increments "File System:File Input Rate" before returning.
     * 
     * @param b
     *            b, same as underlying FileInputStream version of this method.
     * @param off
     *            off, same as underlying FileInputStream version of this method.
     * @param len
     *            len, same as underlying FileInputStream version of this method.
     * @return Value, same as underlying FileInputStream version of this method.
     */
    public int read(byte[] b, int off, int len) throws IOException
    {
        boolean shouldMeter = false;
        
    	try {
            shouldMeter = this.com_dorratra_shouldMeterThisCall();
    	} catch (ThreadDeath td) {
    		throw td;
        } catch (Throwable t) {
            try {
        		AgentShim.handleError( "Exception recording read(byte[],int,int) from file input stream", t);
        	} catch (ThreadDeath td) {
        		throw td;
        	} catch (Throwable t2) {
        		// ignore
        	}
        }
        
        try {
            int bytesRead = super.read(b, off, len);
            
            try {
	            if (shouldMeter)
	            {
	                sFileInputRate.IIntegerRateDataAccumulator_addBatchIncidents(bytesRead, this.com_dorratra_getBlameStackSnapshot());
	            }
            } catch (ThreadDeath td) {
        		throw td;
            } catch (Throwable t) {
                try {
            		AgentShim.handleError( "Exception recording read(byte[],int,int) from file input stream", t);
            	} catch (ThreadDeath td) {
            		throw td;
            	} catch (Throwable t2) {
            		// ignore
            	}
            }
            
            return bytesRead;
        }
        finally
        {
            try {
	            if (shouldMeter)
	            {
	                this.com_dorratra_doneMeteringThisCall();
	            }
            } catch (ThreadDeath td) {
        		throw td;
            } catch (Throwable t) {
                try {
            		AgentShim.handleError( "Exception recording read(byte[],int,int) from file input stream", t);
            	} catch (ThreadDeath td) {
            		throw td;
            	} catch (Throwable t2) {
            		// ignore
            	}
            }
        }
    }

    /**
     * Returns the BlameStackSnapshot that should be associated with the file
     * input rate incidents recorded by this instance.
     * 
     * @return BlameStackSnapshot
     */
    private final BlameStackSnapshot com_dorratra_getBlameStackSnapshot()
    {
        // Falls back to the empty snapshot when there is no component tracer or the agent is
        // unavailable.
        try
        {
            ComponentTracer componentTracer = AgentShim.getAgent().IAgent_getComponentTracer();
            if (componentTracer != null)
            {
                return componentTracer.getSnapshot(ComponentTracer.kNoComponent);
            }
        }
        catch (AgentNotAvailableException anae)
        {
            AgentShim.handleError("Unable to access component tracer", anae);
        }

        return BlameStackSnapshot.kEmptyBlameStackSnapshot;
    }

    /**
     * Returns true if we're in a good state & should be recording for this
     * call.
     * 
     * @return boolean
     */
    private final boolean com_dorratra_shouldMeterThisCall()
    {
        // No metering before the accumulator exists, while this thread is already inside a metered
        // read, or while the metric is shut off.
        boolean shouldMeter = (sFileInputRate != null);
        if (shouldMeter)
        {
            shouldMeter = (fIsReading.get() != Boolean.TRUE);
            if (shouldMeter)
            {
                AgentMetric metric = sFileInputRate.IDataAccumulator_getMetric();

                shouldMeter = (!AgentShim.getAgentShim().IAgentShim_isMetricShutOff(metric));
                if (shouldMeter)
                {
                    // Set only when metering will happen, which matches the finally block
                    // resetting it only when shouldMeter is true.
                    fIsReading.set(Boolean.TRUE);
                }
            }
        }
        return shouldMeter;
    }

    /**
     * This method is invoked to indicate that the read file operation is over.
     * It's called after each read on the file.
     */
    private final void com_dorratra_doneMeteringThisCall()
    {
        Assertion.wilyAssert(fIsReading.get() == Boolean.TRUE);
        fIsReading.set(Boolean.FALSE);
    }
}
