/*
 * Exposes the EJB 3 bean name formatting inherited from Ejb3BeanNameFormatter through the
 * ICachedNameFormatter entry point.
 */
package com.dorratra.introscope.agent.trace.ejb.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICachedNameFormatter;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ejb.Ejb3BeanNameFormatter;

public class Ejb3BeanCachingNameFormatter extends Ejb3BeanNameFormatter implements ICachedNameFormatter
{
	public Ejb3BeanCachingNameFormatter(IAgent theAgent)
	{
		super(theAgent);
	}

	/**
	 * Calls the superclass format directly, passing the traced object before the probe
	 * identification, and returns its result as is.
	 */
	public String ICachedNameFormatter_format(String theOriginalName, ProbeIdentification thePrb, Object theTracedObject)
	{
		return super.format(theOriginalName, theTracedObject, thePrb);
	}
}
