/*
 * Measures a rate from SocketChannel method calls, only for channels that SocketChannelMap has
 * recorded with a resource name and that the channel configuration accepts.
 * ITracerFactory_allocateTracer does the filtering. createDataAccumulator names the rate
 * accumulator from the formatted invocation.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.nio.channels.SocketChannel;

public final class SocketMethodResultRateTracer extends ChannelMethodResultRateTracer implements ITracer {

    public SocketMethodResultRateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * Returns null when no name can be formatted, so that call gets no accumulator.
     */
    protected final IIntegerRateDataAccumulator createDataAccumulator(InvocationData invocationData) {
        String formattedName = formatParameterizedName(invocationData);
        if (formattedName != null) {
            return createDataAccumulator(formattedName);
        }
        return null;
    }

    /**
     * Unlike the other socket tracers, a non-SocketChannel object here gets null without an
     * assertion.
     */
    final public ITracer ITracerFactory_allocateTracer(int classifier, InvocationData invocationData) {
        Object invocationObject = invocationData.getInvocationObject();
        if (invocationObject instanceof SocketChannel) {
            SocketChannel channel = (SocketChannel) invocationObject;
            // The resource name check is an explicit guard, because formatting the name needs that
            // name from the channel's entry.
            if (SocketChannelMap.isRequired(channel, getAgent()) && SocketChannelMap.getResourceName(channel) != null) {
                return this;
            }
        }
        
        return null;
    }
}
