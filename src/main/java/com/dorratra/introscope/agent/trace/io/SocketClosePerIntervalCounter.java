/*
 * Counts socket closes per interval. This instance is handed out for any Socket or ServerSocket.
 * For socket-required invocations that finished without an exception, finishTrace increments the
 * close counter on the invocation's SocketFormatMetricsCache. Before that, it makes sure the
 * position-4 accumulators exist for the cache.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

import java.net.ServerSocket;
import java.net.Socket;

public class SocketClosePerIntervalCounter extends ASocketCounter implements ITracer {

	/**
	 * Computed once from the probe parameters, with kNone as the default.
	 */
	protected final ReentrancyLevel fReentrancyLevel;


	public SocketClosePerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
	}

	
	@Override
	protected final int getMetricPosition() {
		// Selects the close slot, position 4, when the metric name is formatted.
		return 4;
	}

	
	public final ITracer ITracerFactory_allocateTracer(int thisProbeMethodIndex, InvocationData invocationData) {	

		Object invocationObject = invocationData.getInvocationObject();
		// A null object gets no tracer.
		if (invocationObject == null) {
			return null;
		}
		
		if ( !(invocationObject instanceof Socket) && !(invocationObject instanceof ServerSocket)) {
			// The request is ignored -- the instance is of a wrong class
			return null;
		}
		
		return this;
	}


	protected final ILongIntervalCounterDataAccumulator createDataAccumulator( InvocationData invocationData ) {

		// The metric name comes from formatting position 4. A null name gives no accumulator.
		String metricName = quickFormat(invocationData, getMetricPosition());	

		ILongIntervalCounterDataAccumulator accumulator = null;
		if (metricName != null) {
			accumulator = getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(metricName);
		}
		return accumulator;
	}

	
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	
	public final boolean ITracerFactory_isShutoff() {
		return false;
	}


	public final void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracerToRelease) {
	}


	
	public final void ITracer_startTrace(int thisProbeMethodIndex, InvocationData invocationData) {
	}
	

	public final void ITracer_finishTrace(int thisProbeMethodIndex, InvocationData invocationData) {
	
		// Skipped unless socket tracking applies to the call and it carries a socket resource.
		if ((! invocationData.isSocketRequired()) || ! invocationData.hasSocketResource() ) {
			return;
		}

		// A close that threw is not counted.
		if (invocationData.hasInvocationThrownException()) {
			return;
		}

		SocketFormatMetricsCache cachedResource = (SocketFormatMetricsCache) invocationData.getPartialSocketFormattedName();

		// The close accumulators may not exist yet for this resource
		if (cachedResource.getAccumulators(4) == null) {
			// Index 4 matches getMetricPosition. Only the side effect matters; the returned
			// accumulator is ignored.
			getAccumulator(invocationData);		// forces population
		}

		// The close is recorded on the cached resource, not through the accumulator looked up
		// above.
		cachedResource.addToCloseCounter();

		return;

	}
	
}
