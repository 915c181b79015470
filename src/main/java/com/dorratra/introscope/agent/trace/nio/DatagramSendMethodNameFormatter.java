package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.io.ASocketNameFormatter;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * This class is used to create the Dynamic Backend Node names used
 * by Datagram send probe tracers.  The name
 * is the resource name of the Backend, which is defined by the
 * channel and the target address of the send.
 * This formatter is informed of both the resource that's being sent 
 * to (a String) and the InetSocketAddress.
 */
public class DatagramSendMethodNameFormatter extends ASocketNameFormatter {
	public DatagramSendMethodNameFormatter (IAgent agent) {
		super (agent);
	}

	//  determine resource name & address for this object
	protected ResourceAndAddress getResourceAndAddress (InvocationData invocationData) {
		Object tracedObject = invocationData.getInvocationObject ();
		InetSocketAddress addr = null;
		String resourceName = null;
		// Both the resource name and the address must be found in DatagramChannelMap for this
		// channel and target.
		if ((tracedObject instanceof DatagramChannel) &&
			invocationData.hasInvocationParametersAvailable () &&
			(invocationData.getInvocationParameterAsObject (1) instanceof InetSocketAddress)) {
			DatagramChannel dc = (DatagramChannel)tracedObject;
			InetSocketAddress dest = (InetSocketAddress)invocationData.getInvocationParameterAsObject (1);
			resourceName = DatagramChannelMap.getResourceName (dc, dest);
			addr = DatagramChannelMap.getAddress (dc, dest);
		}

		// Without a mapping no backend name is produced, and callers treat the null as meaning
		// there is no metric.
		if (resourceName == null || addr == null) {
			return null;
		}
		
		return new ResourceAndAddress (resourceName, addr);
	}
}	// DatagramSendMethodNameFormatter
