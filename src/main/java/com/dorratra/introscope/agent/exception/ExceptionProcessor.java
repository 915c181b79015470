package com.dorratra.introscope.agent.exception;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.ReentrancyHandler;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.wilyassert.Assertion;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Records the stack traces of thrown and caught exceptions as string events
 * in the "Exceptions:Thrown Exceptions Log" and "Exceptions:Caught Exceptions Log"
 * accumulators.  Each exception instance is logged at most once.
 */
public final class ExceptionProcessor
{
	/**
	 * Passed as the throwOrCatch flag: true selects the thrown-exception accumulator, false the
	 * caught one.
	 */
	public static final boolean kExceptionThrow = true;
	public static final boolean kExceptionCatch = false;
	
	/**
	 * Single shared instance, so the logged-exception table and reentrancy handler cover every
	 * thread.
	 */
	private static final ExceptionProcessor sExceptionProcessor;

	// Reused objects to reduce memory allocations.
	private static final StackTracePrintStream sStackTracePrintStream;

	static
	{
		// One buffer serves all threads; getStackTrace locks on it, so stack traces are rendered
		// one at a time. The byte stream is never written, since every print override writes into
		// the char buffer.
		sStackTracePrintStream = new StackTracePrintStream(new ByteArrayOutputStream(), 1024);
		// Created after the print stream so the shared buffer already exists when the instance is
		// first used.
		sExceptionProcessor = new ExceptionProcessor();
	}

	// Hashtable used to reduce spurious tracing due to nested or faulting
	// exception tracing
	private final Map fExceptionLoggedTable;
	private final ReentrancyHandler fExceptionReentrancyHandler = new ReentrancyHandler();
	// IStringEveryEventDataAccumulator IDataAccumulators used to log the data collected at the points of throw or catch.
	private IStringEveryEventDataAccumulator fCatchCollector;
	private IStringEveryEventDataAccumulator fThrowCollector;

	/**
	 * Trace an "Exception Throw".
	 */
	public static void traceThrownException(Throwable theException, String className, String methodName)
	{
		try
		{
			// Every failure except ThreadDeath stays here, so tracing never passes a new exception
			// to the instrumented code.
			sExceptionProcessor.reentrancyManagingTraceException(
				theException,
				className,
				methodName,
				kExceptionThrow);
		}
		catch (ThreadDeath theDeath)
		{
			// ThreadDeath is rethrown so that Thread.stop still ends the thread.
			throw theDeath;
		}
		catch (Throwable theThrowable)
		{
			try
			{
				// If error reporting fails as well, that failure is dropped, for the same reason.
				AgentShim.handleError("A problem occurred " + "while tracing a thrown exception", theThrowable);
			}
			catch (ThreadDeath theInnerDeath)
			{
				throw theInnerDeath;
			}
			catch (Throwable theInnerThrowable)
			{
				// Do nothing...
			}
		}
	}

	/**
	 * Trace an "Exception Catch."
	 */
	public static void traceCaughtException(Throwable theException, String className, String methodName)
	{
		try
		{
			sExceptionProcessor.reentrancyManagingTraceException(
				theException,
				className,
				methodName,
				kExceptionCatch);
		}
		catch (ThreadDeath theDeath)
		{
			throw theDeath;
		}
		catch (Throwable theThrowable)
		{
			try
			{
				// This message says "thrown" even though this path traces caught exceptions.
				AgentShim.handleError("A problem occurred " + "while tracing a thrown exception", theThrowable);
			}
			catch (ThreadDeath theInnerDeath)
			{
				throw theInnerDeath;
			}
			catch (Throwable theInnerThrowable)
			{
				// Do nothing...
			}
		}
	}

    /**
     * Get thrown exception metric.
     */
	static AgentMetric debug_getThrowMetric()
	{
        // Assertions here take a constant false argument.
        Assertion.wilyAssert(false);
	    
	    final IStringEveryEventDataAccumulator accumulator = 
				sExceptionProcessor.getAccumulator(kExceptionThrow);
	    Assertion.wilyAssert(false);
	    
		return accumulator.IDataAccumulator_getMetric();
	}

    /**
     * Get caught exception metric.
     */
	static AgentMetric debug_getCatchMetric()
	{
        Assertion.wilyAssert(false);
	    
	    final IStringEveryEventDataAccumulator accumulator = 
				sExceptionProcessor.getAccumulator(kExceptionCatch);
	    Assertion.wilyAssert(false);
	    
		return accumulator.IDataAccumulator_getMetric();
	}

	/**
	 * Private constructor.  Used by static method to create an exception
	 * processor object.
	 */
	private ExceptionProcessor()
	{
		// Exceptions already logged; weak keys let them be collected.
		fExceptionLoggedTable = Collections.synchronizedMap(new WeakHashMap());
	}

	/**
	 * Create a throw collector.  Lazily initialized.
	 */
	private synchronized void createThrowCollector()
	{
		// Checked again under the lock because getThrowCollector reads the field without it, so
		// two threads may both get here.
		if (fThrowCollector == null)
		{
	        try
	        {
	            DataAccumulatorFactory	theFactory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
	            
	            // If creation fails, the field stays null and the next call tries again.
	            fThrowCollector = theFactory.safeGetThrownExceptionDataAccumulator("Exceptions:Thrown Exceptions Log");
	        }
	        catch (ThreadDeath theDeath)
	        {
	            throw theDeath;
	        }
	        catch (Throwable theThrowable)
	        {
	        	try
	        	{
	        		AgentShim.handleError(
						"A problem occurred while creating the accumulator" + " for thrown exceptions",
						theThrowable);
	        	}
		        catch (ThreadDeath theInnerDeath)
		        {
		            throw theInnerDeath;
		        }
	        	catch (Throwable theInnerThrowable)
	        	{
	        		// Do nothing...
	        	}
	        }
		}
	}

	/**
	 * Create a catch collector.  Lazily initialized.
	 */
	private synchronized void createCatchCollector()
	{
		if (fCatchCollector == null)
		{
	        try
	        {
	            DataAccumulatorFactory	theFactory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
	            
	            // If creation fails, the field stays null and the next call tries again.
	            fCatchCollector = theFactory.safeGetCaughtExceptionDataAccumulator("Exceptions:Caught Exceptions Log");
	        }
	        catch (ThreadDeath theDeath)
	        {
	            throw theDeath;
	        }
	        catch (Throwable theThrowable)
	        {
	        	try
	        	{
	        		AgentShim.handleError(
						"A problem occurred while creating the accumulator" + " for caught exceptions",
						theThrowable);
	        	}
		        catch (ThreadDeath theInnerDeath)
		        {
		            throw theInnerDeath;
		        }
	        	catch (Throwable theInnerThrowable)
	        	{
	        		// Do nothing...
	        	}
	        }
		}
	}

	/**
	 * Get the throw collector.
	 */
	private IStringEveryEventDataAccumulator getThrowCollector()
	{
		// Unsynchronized fast path; the synchronized create method checks again before building.
		if (fThrowCollector == null)
		{
			createThrowCollector();
		}
		
		return fThrowCollector;
	}

	/**
	 * Get the catch collector.
	 */
	private IStringEveryEventDataAccumulator getCatchCollector()
	{
		if (fCatchCollector == null)
		{
			createCatchCollector();
		}
		
		return fCatchCollector;
	}

	/**
	 * Vector to throw or catch collectors.
	 */
	private IStringEveryEventDataAccumulator getAccumulator(boolean throwOrCatch)
	{
		// true selects the thrown accumulator and false the caught one, matching kExceptionThrow
		// and kExceptionCatch.
		if (throwOrCatch)
		{
			return getThrowCollector();
		}
		else
		{
			return getCatchCollector();
		}
	}
	
	private ReentrancyHandler getExceptionReentrancyHandler()
	{
		return fExceptionReentrancyHandler;
	}

	/**
	 * Trace the exception unless tracing is shut off or the current thread
	 * is already tracing one.
	 */
	public final void reentrancyManagingTraceException(
		Throwable theException,
		String className,
		String methodName,
		boolean throwOrCatch)
	{
		// If tracing is disabled, return immediately.

		if (!isShutoff(throwOrCatch))
		{
			final Thread currentThread = Thread.currentThread();
			
			// Refused when this thread is already tracing, for example when tracing itself throws.
			// Entry must be left only if it was granted, which the finally block relies on.
			boolean	doingWork = this.getExceptionReentrancyHandler().allowsEntry(currentThread);

			try
			{
				if (doingWork)
				{
					// Failures inside tracing are swallowed here as well; only ThreadDeath
					// escapes.
					traceException(theException, className, methodName, throwOrCatch);
				}
			}
			catch (ThreadDeath theDeath)
			{
				throw theDeath;
			}
			catch (Throwable theThrowable)
			{
				// Tracing failures are ignored.
			}
			finally
			{
				// Only a thread that was granted entry may leave, or another trace on this thread
				// would be unmarked.
				if (doingWork)
				{
					// Unmark the nested traversal series for this thread...
					this.getExceptionReentrancyHandler().leave(currentThread);
				}
			}
		}
	}

	/**
	 * Check if tracing is shutoff.
	 */
	private boolean isShutoff(boolean throwOrCatch)
	{
		// If the accumulator cannot be created, getAccumulator returns null and this throws a
		// NullPointerException. The public trace entry points report that through handleError.
		final AgentMetric	theMetric = this.getAccumulator(throwOrCatch).IDataAccumulator_getMetric();
		
		return AgentShim.getAgentShim().IAgentShim_isMetricShutOff(theMetric);
	}

	/**
	 * Record the stack trace of this exception with the matching accumulator.
	 */
	private void traceException(
		Throwable theException,
		String className,
		String methodName,
		boolean throwOrCatch)
	{
		// Prevent repeated internal (caught and rethrown) exceptions
		if (fExceptionLoggedTable.get(theException) != null)
		{
			// An exception instance already logged, for example when it is caught and rethrown, is
			// skipped whether it was thrown or caught.
			return;
		}
		
		// The table is emptied once it holds more than 100 entries. An exception seen before the
		// clear may then be logged a second time.
		if (fExceptionLoggedTable.size() > 100)
		{
			fExceptionLoggedTable.clear();
		}

		// Save entry that this exception has been processed.
		fExceptionLoggedTable.put(theException, "");
		
		// Obtain a stack trace of the exception and all of its nested causes.
		String stackTrace = this.getStackTrace(theException);
		
		// Write data.
		IStringEveryEventDataAccumulator thisIDataAccumulator = this.getAccumulator(throwOrCatch);
		// The collector may still be null if creating it failed.
		if ( thisIDataAccumulator != null )
		{
			thisIDataAccumulator.IStringEveryEventDataAccumulator_addString(stackTrace);
		}
	}

	/**
	 * Get a stack trace for the provided exception.
	 */
	private final String getStackTrace(Throwable exception)
	{
		// The lock spans reset, print and read so that two threads cannot mix their traces in the
		// shared buffer.
		synchronized (sStackTracePrintStream)
		{
			sStackTracePrintStream.reset();
            exception.printStackTrace(sStackTracePrintStream);
            return sStackTracePrintStream.getString();
		}
	}
	
}
