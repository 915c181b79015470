/*
 * Records a SocketChannel in SocketChannelMap as a client connection after a connect-style call,
 * whose first argument is the target InetSocketAddress, returns true.
 * ITracerFactory_allocateTracer filters calls before the method runs, and ITracer_finishTrace
 * writes the entry afterwards. The entry uses the factory's name parameter as the resource name.
 * One instance acts as both factory and tracer.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public final class SocketConnectMappingTracer extends ABundledTracerFactory implements ITracer {

    private final ReentrancyLevel fReentrancyLevel;

    public SocketConnectMappingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);

        // Computed once, with kNone as the default, and returned by
        // ITracerFactory_getReentrancyLevel.
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
    }

    /**
     * Returns this instance only for a SocketChannel whose first argument is an InetSocketAddress.
     * The type checks here let finishTrace cast both values without checking again.
     */
    final public ITracer ITracerFactory_allocateTracer(int classifier, InvocationData invocationData) {
        Object invocationObject = invocationData.getInvocationObject();
        if (invocationObject instanceof SocketChannel) {
            // Calls made while SelectorOpenWatcher reports being inside selector opening are not
            // mapped.
            if (SelectorOpenWatcher.isInSelectorOpen()) {
                return null;
            }
            Object addressObject = invocationData.getInvocationParameterAsObject(0);
            if (addressObject instanceof InetSocketAddress) {
                return this;
            }
            else {
                Assertion.wilyAssert("Instrumentation error: method parameter is not an InetSocketAddress");
            }
        }
        else {
            Assertion.wilyAssert("Instrumentation error: instrumented object is not a SocketChannel");
        }
        
        return null;
    }

    final public void ITracer_startTrace(int classifier, InvocationData invocationData) {
        // not used
    }

    /**
     * A false result records nothing here, because the connection is still pending. The
     * finish-connect mapping tracer records such a channel when the connection later completes.
     */
    final public void ITracer_finishTrace(int classifier, InvocationData invocationData) {
        if (!invocationData.hasInvocationThrownException() && invocationData.hasMethodResultAvailable()) {
            Boolean result = (Boolean) invocationData.getInvocationReturnValueAsObject();
            if (result.booleanValue()) {
                // The address recorded is the requested target from the argument, not the socket's
                // own remote address.
                InetSocketAddress address = (InetSocketAddress) invocationData.getInvocationParameterAsObject(0);
                SocketChannelMap.put((SocketChannel) invocationData.getInvocationObject(), getNameParameter(), address, true);
            }
        }
    }
    
    final public void ITracerFactory_releaseTracer(int classifier, ITracer tracer) {
        // not used
    }

    final public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReentrancyLevel;
    }
    
    /**
     * Always reports active, so mappings keep being recorded.
     */
    final public boolean ITracerFactory_isShutoff() {
        return false;
    }

}
