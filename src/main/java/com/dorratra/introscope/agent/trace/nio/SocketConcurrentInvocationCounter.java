/*
 * Tracks how many calls are in progress at once on SocketChannels that SocketChannelMap has
 * recorded and the channel configuration accepts. Each accepted call gets a tracer from the
 * inherited allocateTracer, keyed by a name formatted from the invocation.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.nio.channels.SocketChannel;

public final class SocketConcurrentInvocationCounter extends ChannelConcurrentInvocationCounter {

    public SocketConcurrentInvocationCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
    
    /**
     * Returns null, so the call is not traced, for unmapped or rejected channels and when no name
     * can be formatted. A non-SocketChannel invocation object is also flagged through
     * Assertion.wilyAssert.
     */
    final public ITracer ITracerFactory_allocateTracer(int classifier, InvocationData invocationData) {
        Object invocationObject = invocationData.getInvocationObject();
        if (invocationObject instanceof SocketChannel) {
            SocketChannel channel = (SocketChannel) invocationObject;
            if(SocketChannelMap.isRequired(channel, getAgent())){
                String formattedName = formatParameterizedName(invocationData);
                if (formattedName != null) {
                    return allocateTracer(invocationData, formattedName);
                }
            }
        }
        else {
            Assertion.wilyAssert("Instrumentation error: invocation object not a SocketChannel");
        }
        
        return null;
    }

}
