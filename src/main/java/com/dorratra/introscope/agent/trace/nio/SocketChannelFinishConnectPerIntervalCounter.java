/*
 * Counts, per interval, successful calls on a SocketChannel whose boolean result is true. Each
 * successful call asks createDataAccumulator for a counter named from the invocation and adds one
 * incident to it. Channels with no SocketChannelMap entry, or that the channel configuration
 * rejects, produce no counter and are not counted.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.nio.channels.SocketChannel;

public class SocketChannelFinishConnectPerIntervalCounter extends ChannelPerIntervalCounter implements ITracer {
	
	public SocketChannelFinishConnectPerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * The invocation object is cast to SocketChannel without a type check, so this depends on the
     * probe being placed only on SocketChannel methods.
     */
    protected ILongIntervalCounterDataAccumulator createDataAccumulator(InvocationData invocationData) {
        Object invocationObject = invocationData.getInvocationObject();
        SocketChannel channel = (SocketChannel) invocationObject;
        if(SocketChannelMap.isRequired(channel, getAgent())){
            String formattedName = formatParameterizedName(invocationData);
            if(formattedName != null){
                return createDataAccumulator(formattedName);
            }
        }
        return null;
    }
    

    /**
     * Every call gets this shared instance, and filtering is deferred to finishTrace, where the
     * result is known.
     */
    public ITracer ITracerFactory_allocateTracer(int classifier, InvocationData invocationData) {
        return this;
    }
    
    /**
     * Only a normal return with a true result counts, so a finishConnect-style call that returns
     * false while the connection is still pending adds nothing.
     */
    public void ITracer_finishTrace(int classifier, InvocationData invocationData) {
        if(!invocationData.hasInvocationThrownException()
                && invocationData.hasMethodResultAvailable()
                && ((Boolean)invocationData.getInvocationReturnValueAsObject()).booleanValue() == true){
            ILongIntervalCounterDataAccumulator count = createDataAccumulator(invocationData);
            // Nothing is added when the accumulator is missing or shut off.
            if(count != null && !count.IDataAccumulator_isShutOff()){
                count.ILongIntervalCounterDataAccumulator_addSingleIncident();
            }
        }
    }

}
