package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ATracerFactory;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.properties.AttributeListing;

/**
 * This tracer is used to mark the start and end of a Selector.open() call on the current thread.
 * It allows us to differentiate between a user-initiated accept and an internal one by Selector.open().
 */
public class SelectorOpenWatcher extends ATracerFactory implements ITracer {
	public SelectorOpenWatcher(IAgent agent, AttributeListing attributeListing, 
		ProbeIdentification probeIdentification, Object sampleTracedObject) {
		super(agent, attributeListing, probeIdentification, sampleTracedObject);
		fReentrancyLevel = calculateReentrancyLevel (ReentrancyLevel.kNone);
	}

	public final ITracer ITracerFactory_allocateTracer(int tracerNumber, InvocationData invocationData) {
		// Never fails placing a tracer
		return this;
	}

	/********* BEGIN IMPLEMENT ITracerFactory *************/
	private final ReentrancyLevel fReentrancyLevel;
	
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel () {
		return fReentrancyLevel;
	}

	public final boolean ITracerFactory_isShutoff() {
		return false;
	}
	
	public final void ITracerFactory_releaseTracer(int tracerNumber, ITracer tracer) {
	}
	
	/********* END IMPLEMENT ITracerFactory *************/
	
	public final void ITracer_startTrace(int tracerNumber, InvocationData invocationData) {
		// The flag is per thread, so an open on one thread does not hide accepts made on other
		// threads.
		inSelectorOpen.set(Boolean.TRUE);
	}

	public final void ITracer_finishTrace(int tracerNumber, InvocationData invocationData) {
		// The flag is reset to false rather than restored, so nested Selector.open calls on one
		// thread would clear it early.
		inSelectorOpen.set(Boolean.FALSE);
	}
	
	private static ThreadLocal inSelectorOpen = new ThreadLocal() {
		protected final Object initialValue() {
			return Boolean.FALSE;
		}
		public final void set(Object value) {
			// Any non-Boolean value, including null, is stored as FALSE, so the cast in
			// isInSelectorOpen never fails.
			super.set (value instanceof Boolean ? value : Boolean.FALSE );
		}
	};
	
	public static final boolean isInSelectorOpen() {
		return ((Boolean) inSelectorOpen.get()).booleanValue();
	}
	
	public final int ITracerFactory_getVersion() {
		return 1;
	}
}
