/*
 * Records, for each DatagramChannel.send call, the tracer's name parameter as the resource name
 * for that channel and target address in DatagramChannelMap. The work happens in
 * ITracerFactory_allocateTracer, which runs before the other datagram tracers use the map, so
 * startTrace, finishTrace and releaseTracer have nothing to do. Calls whose object or parameter 1
 * is the wrong type raise an assertion and are not recorded.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/*
 * This tracer records in DatagramChannelMap a resource name (provided by a tracer 
 * parameter) for a datagram channel and its target address. This map is used in
 * other tracers to get the resource name associated with a channel.
 */
public final class DatagramSendMethodMappingTracer extends ABundledTracerFactory implements ITracer {
	public DatagramSendMethodMappingTracer(
		IAgent agent, 
		AttributeListing attributeListing, 
		ProbeIdentification probeIdentification, 
		Object sampleTracedObject) {
		super(agent, attributeListing, probeIdentification, sampleTracedObject);
		// Fixed at construction from the kNone default and reported unchanged by
		// ITracerFactory_getReentrancyLevel.
		fReentrancyLevel = calculateReentrancyLevel (ReentrancyLevel.kNone);
	}
	
	/**
	 * Returns an integer rate accumulator for a metric name, although the tracing methods here
	 * never request one.
	 */
	protected final IDataAccumulator createDataAccumulator(String metricName) {
		return getDataAccumulatorFactory().safeGetIntegerRateDataAccumulator(metricName);
	}

	private final ReentrancyLevel fReentrancyLevel;
	
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel () {
		return fReentrancyLevel;
	}

	public final boolean ITracerFactory_isShutoff() {
		// Always false, so mapping is never switched off by this factory.
		return false;
	}

	public final ITracer ITracerFactory_allocateTracer(int tracerNumber, InvocationData invocationData) {
		Object tracedObject = invocationData.getInvocationObject();
			
		if (!(tracedObject instanceof DatagramChannel) || 
			(!invocationData.hasInvocationParametersAvailable()) ||
			!(invocationData.getInvocationParameterAsObject (1) instanceof InetSocketAddress)) {
			Assertion.wilyAssert ("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter 1 of type InetSocketAddress");
			return null;
		}
			
		DatagramChannel dc = (DatagramChannel)invocationData.getInvocationObject ();
		InetSocketAddress addr = (InetSocketAddress)invocationData.getInvocationParameterAsObject (1);
		// Runs on every send to a valid target, so a later send to the same channel and target
		// stores the name again; the target serves both as part of the key and as the recorded
		// address.
		DatagramChannelMap.put (dc, addr, getNameParameter(), addr, true);

		// The shared instance is returned so the framework has a tracer, but its trace callbacks
		// do nothing.
		return this;
	}

	/**
	 * Nothing to release because the tracer handed out is this factory itself.
	 */
	public final void ITracerFactory_releaseTracer(int tracerNumber, ITracer tracer) {
	}

	public final void ITracer_startTrace(int tracerNumber, InvocationData invocationData) {
	}

	public final void ITracer_finishTrace(int tracerNumber, InvocationData invocationData) {
	}
}	// DatagramSendMethodMappingTracer
