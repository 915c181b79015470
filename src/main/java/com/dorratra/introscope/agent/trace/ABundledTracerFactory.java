package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.properties.AttributeListing;

/**
 * The class ABundledTracerFactory is a tracer factory which passes
 * the identification given to tracer factories on to ATracerFactory
 * and reports the tracer factory version.
 */
public abstract class ABundledTracerFactory extends ATracerFactory {
	/**
	 * No-argument form; it leaves the agent, parameters and probe to be supplied some other way.
	 */
	public ABundledTracerFactory()
	{}

 
	 public ABundledTracerFactory(IAgent agent,
	 AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) 
	{
		super(agent, parameters, probe, sampleTracedObject);
	}

	 
	public final int ITracerFactory_getVersion()
	 {
		// Every bundled tracer factory reports version 1, and subclasses cannot override it.
		return 1;
	 }
}
