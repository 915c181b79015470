/*
 * Applies the channel backend annotation to DatagramChannel calls. An invocation counts only when
 * its channel and remote address pass the DatagramChannelMap filter and the map treats the call as
 * a client connection. The address used for the default backend also comes from the map.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public final class DatagramBackendTracer extends ChannelBackendTracer
{
	public DatagramBackendTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	@Override
	protected final String getComponentName(InvocationData data)
	{
		// A target that is not a DatagramChannel raises an instrumentation assertion; both that
		// case and a filtered-out channel return null.
		Object invocationObject = data.getInvocationObject();
		if (invocationObject instanceof DatagramChannel)
		{

			DatagramChannel channel = (DatagramChannel) invocationObject;

			// This is null for an unconnected channel, and the map receives that null unchanged.
			InetSocketAddress remoteAddress = (InetSocketAddress)channel.socket().getRemoteSocketAddress();

			if (DatagramChannelMap.isRequired(channel, remoteAddress, getAgent()))
			{
				return formatParameterizedName(data);
			}
		}
		else
		{
			Assertion.wilyAssert("Instrumentation error: invocation object not a DatagramChannel");
		}

		return null;
	}

	@Override
	protected final boolean isRequired(InvocationData data)
	{

		if (data.getInvocationObject() instanceof DatagramChannel)
		{
			DatagramChannel channel = (DatagramChannel)data.getInvocationObject();
			InetSocketAddress remoteAddress = (InetSocketAddress)channel.socket().getRemoteSocketAddress();			
			if (DatagramChannelMap.isRequired(channel, remoteAddress, getAgent()))
			{
				// Channels that pass the filter are annotated only when the map treats the call as
				// a client connection.
				return DatagramChannelMap.isClientConnection(channel, remoteAddress);
			}
		}
		return false;
	}

	@Override
	protected String getAnnotationTitle(InvocationData data)
	{
		return "Datagram " + data.getProbeInformation().getProbeIdentification().getProbeMethodName();
	}

	@Override
	protected InetSocketAddress getResourceAddress(InvocationData data)
	{
		// The unchecked cast holds because this is reached only after isRequired has confirmed a
		// DatagramChannel.
		DatagramChannel channel = (DatagramChannel)data.getInvocationObject();
		InetSocketAddress remoteAddress = (InetSocketAddress)channel.socket().getRemoteSocketAddress();
		return DatagramChannelMap.getAddress(channel, remoteAddress);
	}
}
