/*
 * Counts how many DatagramChannel.send(ByteBuffer, SocketAddress) calls are in progress at once,
 * split by target. ITracerFactory_allocateTracer checks the channel and its InetSocketAddress
 * target, asks DatagramChannelMap whether the pair is required, and formats a metric name. It then
 * passes that name to the inherited allocateTracer, which does the counting. Returning null at any
 * step means the invocation is not counted.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * Counts the total number of concurrent invocations on the instrumented EPA. 
 * Here the traced method is "int DatagramChannel.send(ByteBuffer src, SocketAddress target)".
 */
public final class DatagramSendMethodConcurrentInvocationCounter extends ChannelConcurrentInvocationCounter {
	public DatagramSendMethodConcurrentInvocationCounter(
		IAgent agent, 
		AttributeListing attributeListing, 
		ProbeIdentification probeIdentification, 
		Object sampleTracedObject) {
		super(agent, attributeListing, probeIdentification, sampleTracedObject);
	}

	/**
	 * A mismatched object or parameter raises an assertion, while a pair that is simply not
	 * required returns null without one.
	 */
	public final ITracer ITracerFactory_allocateTracer (
		int tracerNumber, 
		InvocationData invocationData) {
		String metricNameWithPath = null;

		Object tracedObject = invocationData.getInvocationObject ();

		if ((tracedObject instanceof DatagramChannel) && 
			invocationData.hasInvocationParametersAvailable() && 
			(invocationData.getInvocationParameterAsObject (1) instanceof InetSocketAddress)) 
		{
			DatagramChannel dc = (DatagramChannel)invocationData.getInvocationObject ();
			InetSocketAddress addr = (InetSocketAddress)invocationData.getInvocationParameterAsObject (1);
			// The check uses both the channel and the target, so sends from one channel to
			// different targets can be treated differently.
			if (DatagramChannelMap.isRequired(dc, addr, getAgent())) {
				metricNameWithPath = formatParameterizedName (invocationData);
			} else {
				return null;
			}
		} else {
			Assertion.wilyAssert ("Instrumentation error: instrumented object is not a DatagramChannel or does not have parameter 1 of type InetSocketAddress");
			return null;
		}
			
		// formatParameterizedName can return null, for example when no name can be built, and then
		// the call is left untracked.
		if (metricNameWithPath != null) {
			return allocateTracer (invocationData, metricNameWithPath);
		} else {
			// No metric given this invocation - we won't bother tracking it.
			return null;
		}
	}
}
