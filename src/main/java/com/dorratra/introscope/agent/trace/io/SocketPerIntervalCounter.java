/*
 * Counts socket-related calls into per-interval counters. The counters are held in a
 * SocketFormatMetricsCache that the invocation carries. Start and release do nothing. All the work
 * happens in ITracer_finishTrace, and only for invocations that require a socket and did not
 * throw. Subclasses decide which cached counter to bump through increaseCacheQuantity, and they
 * build accumulators through createDataAccumulator(InvocationData). They can get an interval
 * counter from the agent's accumulator factory by metric name through
 * createDataAccumulator(String). The reentrancy level is fixed when the object is built, and the
 * factory never reports itself as shut off.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

/**
 * Abstract class for socket per interval counters
 * 
 */
public abstract class SocketPerIntervalCounter extends ASocketCounter
{
	/**
	 * Passes kNone to the inherited calculateReentrancyLevel once, during construction.
	 * ITracerFactory_getReentrancyLevel then hands back the stored result on every call without
	 * computing it again.
	 */
	protected final ReentrancyLevel fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	
	/**
	 * Called on every counted finish, including the first, after getAccumulator has run for a
	 * cache whose accumulators were still missing. Implementations update the counters held in the
	 * given cache for one completed call.
	 */
	protected abstract void increaseCacheQuantity(SocketFormatMetricsCache metric_cache);
	@Override
	protected abstract ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData invoker);
	
	//==============================================================================================================
	public SocketPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object sampleTracedObject)
	//==============================================================================================================
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
	} // end of constructor
	
	//==============================================================================================================
	protected final ILongIntervalCounterDataAccumulator createDataAccumulator(String metricName)
	//==============================================================================================================
	{
		// Looks up, or has the factory create, a long interval counter under the given metric
		// name, so subclasses can build their accumulators from plain names.
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
	} // end of createDataAccumulator(String)

	
	
	//==============================================================================================================
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	//==============================================================================================================
	{
		return fReentrancyLevel;
	} // end of ITracerFactory_getReentrancyLevel()
	
	
	//==============================================================================================================
	public final boolean ITracerFactory_isShutoff()
	//==============================================================================================================
	{
		// Fixed at false, so the agent never treats this factory as switched off.
		return false;
	} // end of ITracerFactory_isShutoff()
	

	
	/**
	 * No startTrace processing required
	 */
	//==============================================================================================================
	public final void ITracer_startTrace(int tracerIndex, InvocationData invoker)
	//==============================================================================================================
	{
	} // end of ITracer_startTrace(int, InvocationData)
	
	
	/**
	 * Increase counter and create a metric
	 */
	//==============================================================================================================
	public final void ITracer_finishTrace(int tracerIndex, InvocationData invoker)
	//==============================================================================================================
	{
		// Calls that threw are not counted, and neither are invocations that do not need socket
		// data. Only a normal return with a required socket reaches the cache.
		if (invoker.isSocketRequired() && ((!invoker.hasInvocationThrownException())))
		{
			// The partial formatted name is expected to be the SocketFormatMetricsCache put there
			// by the socket name formatters. Any other object type makes this cast throw
			// ClassCastException.
			SocketFormatMetricsCache	metric_cache = (SocketFormatMetricsCache) invoker.getPartialSocketFormattedName();
			
			if (metric_cache != null)
			{
				// In case it's the first time the socket was collected, create the metric and increase data.
				if (metric_cache.getAccumulators(4) == null) 
				{
					// The return value is ignored. The call runs the inherited accumulator setup
					// the first time this socket's cache is seen, before increaseCacheQuantity
					// relies on those accumulators.
					getAccumulator(invoker);
				} 
				
				// Runs for every qualifying call, whether or not the accumulators were just
				// created, so the first call is counted too.
				increaseCacheQuantity(metric_cache);
			}
			else
			{
				// A missing cache only raises this assertion, which names the traced object, the
				// runtime class and the method with its descriptor. Nothing is counted for this
				// call.
				Assertion.wilyAssert("Cache should not be null if socket is required! Invocation is " + 
						invoker.getInvocationObject()   + " and method is " + invoker.getProbeInformation().getProbeIdentification().getRuntimeFullClassName() + ";" + 
						invoker.getProbeInformation().getProbeIdentification().getProbeMethodName() + invoker.getProbeInformation().getProbeIdentification().getProbeMethodDescriptor());
			}
		}
	} // end of ITracer_finishTrace(int, InvocationData)
	
	/**
	 * No release processing required
	 */
	//==============================================================================================================
	public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracerToRelease)
	//==============================================================================================================
	{
	} // end of ITracerFactory_releaseTracer(int, ITracer)
	
} // end of SocketPerIntervalCounter.java
