/*
 * Counts, per interval, calls on a ServerSocketChannel that return a new SocketChannel.
 * ITracerFactory_allocateTracer decides per call whether this shared instance traces it.
 * createDataAccumulator then turns the returned channel into a named counter, but only when
 * SocketChannelMap holds an entry for that channel that the channel configuration accepts. Calls
 * that fail any check get no counter and are not counted.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class SocketAcceptPerIntervalCounter extends ChannelPerIntervalCounter implements ITracer {

    public SocketAcceptPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
    
    /**
     * The same instance serves every accepted call, so it keeps no per-call state. Calls made
     * while SelectorOpenWatcher reports being inside selector opening are left untraced. Any
     * invocation object that is not a ServerSocketChannel is flagged through Assertion.wilyAssert
     * and also gets null.
     */
    final public ITracer ITracerFactory_allocateTracer(int classifier, InvocationData invocationData) {
        Object invocationObject = invocationData.getInvocationObject();
        if (invocationObject instanceof ServerSocketChannel) {
            if (!SelectorOpenWatcher.isInSelectorOpen()) {
	            return this;            
            }
        }
        else {
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a ServerSocketChannel");
        }
        
        return null;
    }
    
	protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData invocationData) {
        // The channel to count is the method's return value, so without a result there is nothing
        // to name.
        if (!invocationData.hasMethodResultAvailable()) {
            Assertion.wilyAssert("Instrumentation error: no method result");
            return null;
        }

        Object resultObject = invocationData.getInvocationReturnValueAsObject();     
	    
	    // A null result is passed over without an assertion, because an accept can legitimately
	    // return nothing.
	    if (resultObject == null) {
	        return null;
	    }

        if (!(resultObject instanceof SocketChannel)) {
            Assertion.wilyAssert("Instrumentation error: method result is not a SocketChannel");
            return null;
        }
        
        SocketChannel socketChannel = (SocketChannel) resultObject;
        // An accepted channel that SocketChannelMap does not know, or whose local port the server
        // port scope rejects, yields no accumulator. A null formatted name also stops counting.
        if (SocketChannelMap.isRequired(socketChannel, getAgent())) {
            String formattedName = formatParameterizedName(invocationData);
            if (formattedName != null) {
                return createDataAccumulator(formattedName);
            }
        }
        
        return null;
    }
}
