package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * An ASingleInstanceTracerFactory is a tracer factory which is also its own
 * tracer: every allocation returns this same instance and releasing does nothing.
 */
public abstract class ASingleInstanceTracerFactory
	extends ABundledTracerFactory
	implements ITracer {

	public ASingleInstanceTracerFactory() {
	}

	public ASingleInstanceTracerFactory(IAgent agent,
			 AttributeListing parameters,
			 ProbeIdentification probe,
			 Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
	}	
	
	/**
	 * The factory is its own tracer, so every allocation returns this one shared instance;
	 * per-invocation state must live in InvocationData.
	 */
	public final ITracer ITracerFactory_allocateTracer (int tracerIndex, InvocationData data)
	{ return this; }
		
	/**
	 * Nothing to release, since no tracer was created by the allocation.
	 */
	public final void ITracerFactory_releaseTracer (int tracerIndex, ITracer activeTracer)
	{ }

}
