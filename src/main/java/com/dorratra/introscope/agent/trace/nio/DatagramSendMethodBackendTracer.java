/*
 * Supplies the backend details for DatagramChannel.send(ByteBuffer, SocketAddress), whose
 * parameter 1 is the target address. isRequired decides whether the call is tracked: only sends
 * that DatagramChannelMap treats as client connections, and then only if isClientRequired agrees.
 * getComponentName gives the metric name, and getResourceAddress gives the address that the
 * mapping tracer stored for the channel and target. getAnnotationTitle builds a label from the
 * probed method name.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * Backend tracer for the instrumented DatagramChannel.send method.
 * The annotation title is <i>Datagram</i> followed by the probed method name, and the
 * resource name and address are the ones recorded in DatagramChannelMap
 * (filled in by DatagramSendMethodMappingTracer) for the channel and its target address.
 */
public final class DatagramSendMethodBackendTracer extends ChannelBackendTracer {
	public DatagramSendMethodBackendTracer (	
		IAgent agent, 
		AttributeListing attributeListing, 
		ProbeIdentification probeIdentification, 
		Object sampleTracedObject) {
		super (agent, attributeListing, probeIdentification, sampleTracedObject);
	}

	/**
	 * Returns null when the object is not a DatagramChannel or the channel and target are not
	 * required; otherwise returns the formatted name, which may itself be null.
	 */
	protected final String getComponentName (InvocationData invocationData) {
		Object tracedObject = invocationData.getInvocationObject ();
		
		if (!(tracedObject instanceof DatagramChannel)) {
			Assertion.wilyAssert ("Instrumentation error: invocation object not a DatagramChannel");
			return null;
		}
		DatagramChannel dc = (DatagramChannel)tracedObject;
		InetSocketAddress addr = (InetSocketAddress)invocationData.getInvocationParameterAsObject (1);
		if (DatagramChannelMap.isRequired(dc, addr, getAgent())) {
			String metricNameWithPath = formatParameterizedName (invocationData);
			return metricNameWithPath;
		}
		return null;
	}

	protected final boolean isRequired (InvocationData invocationData) {
		Object tracedObject = invocationData.getInvocationObject ();
		// A wrong object type, missing parameters, or a non-InetSocketAddress target makes the
		// call untracked, and no assertion is raised.
		if (!(tracedObject instanceof DatagramChannel) || 
			!invocationData.hasInvocationParametersAvailable() ||
			!(invocationData.getInvocationParameterAsObject (1) instanceof InetSocketAddress))
		{
			return false;
		}
			
		DatagramChannel dc = (DatagramChannel)invocationData.getInvocationObject ();
		InetSocketAddress isa = (InetSocketAddress)invocationData.getInvocationParameterAsObject (1);
		
		// Any channel and target pair the map does not treat as a client connection is never
		// tracked here.
		if (DatagramChannelMap.isClientConnection(dc, isa)) {
			return DatagramChannelMap.isClientRequired(dc, isa, getAgent());
		} else {
			return false;
		}
	}

	protected String getAnnotationTitle (InvocationData invocationData) {
		// Example: a probe on the method send gives the title "Datagram send".
		return "Datagram " + invocationData.getProbeInformation().getProbeIdentification().getProbeMethodName();
	}	// getAnnotationTitle			

	protected InetSocketAddress getResourceAddress (InvocationData invocationData) {
		DatagramChannel dc = (DatagramChannel)invocationData.getInvocationObject();
		InetSocketAddress dest = (InetSocketAddress)invocationData.getInvocationParameterAsObject (1);
		// The map's stored address for this channel and target is returned, not the target
		// parameter itself.
		return DatagramChannelMap.getAddress (dc, dest);
	}	// getResourceAddress
}	// DatagramSendMethodBackendTracer
