/*
 * Counts, per interval, successful connect-style calls on a SocketChannel whose first argument is
 * an InetSocketAddress. ITracerFactory_allocateTracer screens calls before they run.
 * ITracer_finishTrace then, for calls that returned true, gets a counter from
 * createDataAccumulator and adds one incident. The counter exists only when SocketChannelMap has
 * an entry for the channel that the channel configuration accepts.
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
import java.nio.channels.SocketChannel;

public final class SocketConnectPerIntervalCounter extends ChannelPerIntervalCounter implements ITracer {

	public SocketConnectPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
    
    /**
     * This shared instance is returned only when the object is a SocketChannel, no selector
     * opening is in progress, and the first argument is an InetSocketAddress. Type mismatches are
     * flagged through Assertion.wilyAssert.
     */
    final public ITracer ITracerFactory_allocateTracer(int classifier, InvocationData invocationData) {
        Object invocationObject = invocationData.getInvocationObject();
        if (invocationObject instanceof SocketChannel) {
            if (!SelectorOpenWatcher.isInSelectorOpen()) {
                Object addressObject = invocationData.getInvocationParameterAsObject(0);
                if (addressObject instanceof InetSocketAddress) {
                	return this;
                }
                else {
                    Assertion.wilyAssert("Instrumentation error: method parameter is not an InetSocketAddress");
                }
            }
        }
        else {
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a SocketChannel");
        }
        
        return null;
    }
    
    /**
     * Only a normal return with a true result counts. A pending non-blocking connect that returns
     * false adds nothing.
     */
    public final void ITracer_finishTrace(int classifier, InvocationData invocationData) {
        if(!invocationData.hasInvocationThrownException()
                && invocationData.hasMethodResultAvailable()
                && ((Boolean)invocationData.getInvocationReturnValueAsObject()).booleanValue() == true){
            ILongIntervalCounterDataAccumulator count = createDataAccumulator(invocationData);
            // Nothing is added when the channel yields no accumulator or the accumulator is shut
            // off.
            if(count != null && !count.IDataAccumulator_isShutOff()){
                count.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
        }
    }

    /**
     * The cast relies on ITracerFactory_allocateTracer having already checked that the object is a
     * SocketChannel.
     */
    protected final ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData invocationData) {
        Object invocationObject = invocationData.getInvocationObject();
        SocketChannel channel = (SocketChannel) invocationObject;
        // A channel that is not yet in SocketChannelMap fails this check, so counting depends on
        // the mapping having been recorded.
        if(SocketChannelMap.isRequired(channel, getAgent())){
            String formattedName = formatParameterizedName(invocationData);
            if(formattedName != null){
                return createDataAccumulator(formattedName);
            }
        }
        return null;
    }

}
