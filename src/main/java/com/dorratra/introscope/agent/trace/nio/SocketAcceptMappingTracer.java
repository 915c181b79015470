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
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/*
 * This tracer records in SocketChannelMap a resource name (provided by a tracer 
 * parameter) and the local port for a ServerSocketChannel and for each channel it accepts. 
 * This map is used in other tracers to get the resource name associated with a socket channel. 
 * Accepts made inside Selector.open() are ignored.
 */
public final class SocketAcceptMappingTracer extends ABundledTracerFactory implements ITracer {

	public SocketAcceptMappingTracer(IAgent agent, AttributeListing attributeListing, ProbeIdentification probeIdentification, Object sampleTracedObject) {
		super(agent, attributeListing, probeIdentification, sampleTracedObject);
		fReentrancyLevel = calculateReentrancyLevel (ReentrancyLevel.kNone);
	}

	public final ITracer ITracerFactory_allocateTracer(int tracerNumber, InvocationData invocationData) {
		Object tracedObject = invocationData.getInvocationObject();
			
		if (!(tracedObject instanceof ServerSocketChannel)) {
			Assertion.wilyAssert ("Instrumentation error: instrumented object is not a ServerSocketChannel");
			return null;
		}
		// Accepts made while Selector.open runs on this thread are internal and must not create
		// mappings.
		if (!SelectorOpenWatcher.isInSelectorOpen()) {
			return this;
		} else {
			return null;
		}
	}

	public final void ITracerFactory_releaseTracer(int tracerNumber, ITracer tracer) {
	}

	public final void ITracer_startTrace(int tracerNumber, InvocationData invocationData) {
	}

	public final void ITracer_finishTrace(int tracerNumber, InvocationData invocationData) {
		if (!invocationData.hasMethodResultAvailable()) {
			Assertion.wilyAssert ("Instrumentation error: no method result");
			return;
		}
			
		Object ret = invocationData.getInvocationReturnValueAsObject();
		// A non-blocking accept with no pending connection returns null, so there is nothing to
		// map.
		if (ret == null) {
			// a non-blocking accept with no pending connection returns null
			return;
		}
		if (!(ret instanceof SocketChannel)) {
			Assertion.wilyAssert ("Instrumentation error: method result is not a SocketChannel");
			return;
		}

		SocketChannel newCon = (SocketChannel)ret;
		ServerSocketChannel conServer = (ServerSocketChannel)invocationData.getInvocationObject();
		// Both channels are keyed to the server's local port on the wildcard address, so accepted
		// connections share the server's resource entry.
		InetSocketAddress isa = new InetSocketAddress (conServer.socket().getLocalPort());   // wildcard address with the server's local port
		// The server channel is mapped again on each accept; which entry wins on repeated puts is
		// decided by SocketChannelMap.
		SocketChannelMap.put (conServer, getNameParameter(), isa, false);
		SocketChannelMap.put (newCon, getNameParameter(), isa, false);
	}	// ITracer_finishTrace
	
	private final ReentrancyLevel fReentrancyLevel;
	
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}
	
	public final boolean ITracerFactory_isShutoff() {
		return false;
	}
}	// SocketAcceptMappingTracer
