/*
 * After each accept call on a ServerSocket, records SocketMap entries for both the server socket
 * and the accepted Socket. Each entry holds the probe's name parameter and an address built from
 * the server's local port. The socket name formatters later read these entries back through
 * SocketMap to build metric names. The class is its own tracer: start does nothing, and the
 * mapping happens only in finishTrace, once the accepted socket is available as the method result.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class SocketAcceptMappingTracer extends ABundledTracerFactory implements ITracer {

	private final ReentrancyLevel fReentrancyLevel;


	public SocketAcceptMappingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);	
		// Computed once from the probe parameters, with kNone as the default.
		fReentrancyLevel = calculateReentrancyLevel( ReentrancyLevel.kNone );
	}
	
	public final ITracer ITracerFactory_allocateTracer(int thisProbeMethodIndex, InvocationData invocationData) {

		Object invocationObject = invocationData.getInvocationObject();
		// A non-ServerSocket only raises an assertion and this instance is still returned. The
		// cast in finishTrace depends on the instrumented object being a ServerSocket.
		if (!(invocationObject instanceof ServerSocket)) {
			Assertion.wilyAssert("Instrumentation error: instrumented object is not a ServerSocket");
		}
		
		return this;
	}

	public final void ITracer_startTrace(int thisProbeMethodIndex, InvocationData invocationData) {

	}
	
	public final void ITracer_finishTrace(int thisProbeMethodIndex, InvocationData invocationData) {
		
		// Without a result there is no accepted socket to map, so the call is reported and
		// skipped.
		if (!invocationData.hasMethodResultAvailable()) {
			Assertion.wilyAssert("Instrumentation error: no method result");
			return;
		}

		Object resultObject = invocationData.getInvocationReturnValueAsObject();
		// A null result produces no mapping and no assertion.
		if (resultObject == null) {
			return;
		}
	
		// Any non-Socket result is reported, and nothing is mapped for it.
		if (!(resultObject instanceof Socket)) {
			Assertion.wilyAssert("Instrumentation error: method result is not a Socket");
			return;
		}
	
		Socket socket = (Socket)resultObject;
		ServerSocket serverSocket = (ServerSocket)invocationData.getInvocationObject();
		
		// both the server socket and the accepted socket are mapped to the server's local port
		InetSocketAddress localAddress = new InetSocketAddress(serverSocket.getLocalPort());
		
		// Both entries use the same name parameter, address and flag, so a lookup on either socket
		// returns the same resource name and port.
		SocketMap.put(serverSocket, getNameParameter(), localAddress, false);

		SocketMap.put(socket, getNameParameter(), localAddress, false);

	}

	public final void ITracerFactory_releaseTracer(int thisProbeMethodIndex, ITracer tracer) {
	}

	public final ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}	
	
	public final boolean ITracerFactory_isShutoff() {
		return false;
	};
}
