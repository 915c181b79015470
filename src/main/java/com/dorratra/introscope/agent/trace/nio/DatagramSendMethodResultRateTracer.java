package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

/**
 * Counts the total number of bytes sent per instrumented EPA, by adding the number
 * of bytes sent in a single invocation. Here the traced method is
 * "int DatagramChannel.send(ByteBuffer byteBuffer, SocketAddress)". If there are multiple
 * send invocations on the same invocationObject, the individual sums
 * are accumulated together.
 * This data accumulator is event based, and the data accumulator is
 * chosen by the target address of each send invocation.
 */
public final class DatagramSendMethodResultRateTracer extends ChannelMethodResultRateTracer implements ITracer {
	public DatagramSendMethodResultRateTracer (
		IAgent agent, 
		AttributeListing attributeListing, 
		ProbeIdentification probeIdentification, 
		Object sampleTracedObject) {
		super (agent, attributeListing, probeIdentification, sampleTracedObject);
	}
	
	public final ITracer ITracerFactory_allocateTracer(int tracerNumber, InvocationData invocationData) {
		Object tracedObject = invocationData.getInvocationObject ();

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
			return this;
		}
			
		return null;
	}

	protected final IIntegerRateDataAccumulator createDataAccumulator (InvocationData invocationData) {
		IIntegerRateDataAccumulator dataAccumulator = null;
		// A null name gives a null accumulator, and nothing is counted for that send.
		String metricNameWithPath = formatParameterizedName (invocationData);
		
		if (metricNameWithPath != null) {
			dataAccumulator = createDataAccumulator (metricNameWithPath);
		}
		
		return dataAccumulator;
	}	// createDataAccumulator			
}
