/*
 * Counts DatagramChannel.send(ByteBuffer, SocketAddress) invocations per interval, grouped by
 * target. ITracerFactory_allocateTracer checks the channel and its InetSocketAddress target and
 * asks DatagramChannelMap whether the pair is required. If so, it returns this shared instance,
 * and the inherited counting later asks createDataAccumulator for the accumulator.
 * createDataAccumulator formats the metric name from the invocation and passes it to the
 * name-based overload.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * Counts the total of invocations on the instrumented EPA per interval. Here the traced
 * method is "int DatagramChannel.send(ByteBuffer src, SocketAddress target)".
 */
public final class DatagramSendMethodPerIntervalCounter extends ChannelPerIntervalCounter implements ITracer {
	public DatagramSendMethodPerIntervalCounter(
		IAgent agent, 
		AttributeListing attributeListing, 
		ProbeIdentification probeIdentification, 
		Object sampleTracedObject) {
		super(agent, attributeListing, probeIdentification, sampleTracedObject);
	}
	
	public final ITracer ITracerFactory_allocateTracer(int tracerNumber, InvocationData invocationData) {
		Object tracedObject = invocationData.getInvocationObject ();

		// The wrong object type or a target that is not an InetSocketAddress raises an assertion
		// and leaves the call uncounted.
		if (!(tracedObject instanceof DatagramChannel) || 
			!invocationData.hasInvocationParametersAvailable () ||
			!(invocationData.getInvocationParameterAsObject (1) instanceof InetSocketAddress)) {
			Assertion.wilyAssert ("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter 1 of type InetSocketAddress");
			return null;
		}
		
		DatagramChannel dc = (DatagramChannel)invocationData.getInvocationObject();
		InetSocketAddress isa = (InetSocketAddress)invocationData.getInvocationParameterAsObject (1);
		
		// check whether we want to process this channel
		if (DatagramChannelMap.isRequired(dc, isa, this.getAgent())) {
			// The same object serves every required invocation, so nothing specific to one call is
			// kept in fields.
			return this;
		}
			
		// Pairs the map does not require are skipped quietly, with no assertion.
		return null;
	}

	/**
	 * Returns null when formatParameterizedName yields no name; otherwise returns the accumulator
	 * for that name.
	 */
	protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData invocationData) {
		ILongIntervalCounterDataAccumulator dataAccumulator = null;
		String metricNameWithPath = formatParameterizedName (invocationData);
		
		if (metricNameWithPath != null) {
			dataAccumulator = createDataAccumulator (metricNameWithPath);
		}
		
		return dataAccumulator;
	}
}	// DatagramSendMethodPerIntervalCounter
