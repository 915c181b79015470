/*
 * Decides for each servlet request whether to record it. When recording is enabled and at least
 * one session is live, the factory hands out a new tracer instance that carries the session
 * snapshot. It keeps that instance in a thread-local until release, which blocks nested
 * allocations on the same thread.
 */
package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.trace.ATracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.util.Map;

public class BizRecordingServletTracer extends ATracerFactory {

	private final BizRecordingAdministrator fAdministrator;
	private static final ThreadLocal fThreadLocalInstance = new ThreadLocal();

	public BizRecordingServletTracer(IAgent agent, AttributeListing parameters,
			ProbeIdentification id, Object firstTraceObject) {
		super(agent, parameters, id, firstTraceObject);

		// Null when recording is disabled, in which case ITracerFactory_isShutoff returns true.
		fAdministrator = ((EnterpriseAgent)getAgent()).getBizRecordingAdministrator();
	}

	public int ITracerFactory_getVersion() {
		return 1;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return ReentrancyLevel.kNone;
	}

	public boolean ITracerFactory_isShutoff() {
		// Shut off when recording is disabled or another instance is active on this thread;
		// nested transactions are dropped.
		return (fAdministrator == null || fThreadLocalInstance.get() != null);
	}

	public ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data) {
		if (ITracerFactory_isShutoff())
			return null;

		// Check if there are any record requests
		Map sessions = fAdministrator.getBizRecordingSessions();
		if (sessions.size() > 0) {
			final BizRecordingServletTracerInstance instance = 
				new BizRecordingServletTracerInstance(getAgent(), sessions);
			// Set only when a tracer is returned, so a request with no sessions leaves the thread
			// free.
			fThreadLocalInstance.set(instance);
			return instance;
		}
		return null;
	}

	public void ITracerFactory_releaseTracer(int tracerIndex, ITracer tracer) {
		// The released tracer must be the one recorded for this thread. Clearing the thread-local
		// lets the next request on this thread be traced.
		Assertion.wilyAssert(tracer == fThreadLocalInstance.get());
		// there should be only one outstanding tracer at any time.
		fThreadLocalInstance.set(null);
	}

}
