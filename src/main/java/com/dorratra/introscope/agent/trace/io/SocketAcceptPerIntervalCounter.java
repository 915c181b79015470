/*
 * Counts accepted connections per interval for ServerSocket accept calls, using the inherited
 * SocketPerIntervalCounter flow with metric position 3. The accumulator is chosen from the
 * accepted Socket that the call returns. It is created only when SocketMap reports that socket as
 * required for this agent. The shared cache records each accept through its own accept counter.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.ServerSocket;
import java.net.Socket;

public final class SocketAcceptPerIntervalCounter extends SocketPerIntervalCounter implements ITracer {

	
	public SocketAcceptPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}

	
	@Override
	protected int getMetricPosition() {
		// Selects the accept slot, position 3, when the metric name is formatted.
		return 3;
	}

	
	public final ITracer ITracerFactory_allocateTracer(int thisProbeMethodIndex, InvocationData invocationData) {

		Object invocationObject = invocationData.getInvocationObject();
		
		if (invocationObject instanceof ServerSocket) {
			return this;
		}
		
		// Other objects raise an assertion and get no tracer, so nothing is counted for them.
		Assertion.wilyAssert("Instrumentation error: instrumented object is not a ServerSocket");
		return null;
	}

	
	@Override
	protected final ILongIntervalCounterDataAccumulator createDataAccumulator( InvocationData invocationData ) {

		if (!invocationData.hasMethodResultAvailable()) {
			Assertion.wilyAssert("Instrumentation error: no method result");
			return null;
		}

		Object resultObject = invocationData.getInvocationReturnValueAsObject();
		// A null result yields no accumulator and raises no assertion.
		if (resultObject == null) {
			return null;
		}
	
		if (!(resultObject instanceof Socket)) {
			Assertion.wilyAssert("Instrumentation error: method result is not a Socket");
			return null;
		}
	
		Socket socket = (Socket)resultObject;
		// Sockets that SocketMap does not mark as required fall through to null and are not
		// counted.
		if (SocketMap.isRequired(socket,getAgent())) {

			// A null formatted name also gives no accumulator.
			String metricName = quickFormat(invocationData, getMetricPosition());

			if (metricName != null) {
				return createDataAccumulator(metricName);
			}
		}			

		return null;
	}

	/**
	 * Increases the accept counter, rather than another counter, on the SocketFormatMetricsCache
	 * supplied by the inherited flow.
	 */
	protected void increaseCacheQuantity( SocketFormatMetricsCache cache ) {
		cache.addToAcceptCounter();
	}
}
