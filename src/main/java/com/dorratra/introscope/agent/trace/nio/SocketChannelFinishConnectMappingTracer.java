/*
 * Records a SocketChannel in SocketChannelMap as a client connection once a probed call on it
 * reports success. The tracer keys the entry by the channel, with this factory's name parameter as
 * the resource name and the socket's remote address as the address. The socket, backend and
 * counter tracers in this package read those entries later. One instance acts as both factory and
 * tracer, and all of its work happens in ITracer_finishTrace.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public final class SocketChannelFinishConnectMappingTracer extends ABundledTracerFactory implements ITracer {

    private final ReentrancyLevel fReentrancyLevel;

    public SocketChannelFinishConnectMappingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);

        // The reentrancy level is worked out once, with kNone as the default, and then returned
        // unchanged by ITracerFactory_getReentrancyLevel.
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    }

    /**
     * Every call is traced, because the success check happens only after the method returns.
     */
    final public ITracer ITracerFactory_allocateTracer(int classifier, InvocationData invocationData) {
        return this;
    }

    //
    // ITracer
    // 
    
    final public void ITracer_startTrace(int classifier, InvocationData invocationData) {
        // not used
    }

    /**
     * A false or absent result, or a thrown exception, records nothing. Only a true result means
     * the connection is established.
     */
    final public void ITracer_finishTrace(int classifier, InvocationData invocationData) {
        if (!invocationData.hasInvocationThrownException() && invocationData.hasMethodResultAvailable()) {
            Boolean result = (Boolean) invocationData.getInvocationReturnValueAsObject();
            if (result.booleanValue()) {
                // The remote address comes from the connected socket itself, because the probed
                // method has no address argument.
                InetSocketAddress address = (InetSocketAddress) ((SocketChannel)invocationData.getInvocationObject()).socket().getRemoteSocketAddress();
                // SocketChannelMap.put drops the entry if the address is null. An existing entry
                // for the same channel is overwritten.
                SocketChannelMap.put((SocketChannel) invocationData.getInvocationObject(), getNameParameter(), address, true);
            }
        }
    }
    
    //
    // ITracerFactory
    // 

    final public void ITracerFactory_releaseTracer(int classifier, ITracer tracer) {
        // not used
    }

    final public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReentrancyLevel;
    }
    
    /**
     * This factory never reports itself as shut off, so it keeps recording mappings.
     */
    final public boolean ITracerFactory_isShutoff() {
        return false;
    }

}
