/*
 * Adapts the EJB 2.x bean name formatting inherited from Ejb2BeanNameFormatter to the
 * ICachedNameFormatter entry point.
 */
package com.dorratra.introscope.agent.trace.ejb.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICachedNameFormatter;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ejb.Ejb2BeanNameFormatter;

/**
 * Name formatter for an EJB 2.x Session or Message-Driving Bean.
 * 
 */
public class Ejb2BeanCachingNameFormatter extends Ejb2BeanNameFormatter implements ICachedNameFormatter
{
	public Ejb2BeanCachingNameFormatter(IAgent theAgent)
	{
		super(theAgent);
	}

	/**
	 * Passes the arguments to the inherited format in its order, with the traced object before the
	 * probe identification, and returns the result unchanged.
	 */
	public String ICachedNameFormatter_format(String theOriginalName, ProbeIdentification thePrb, Object theTracedObject)
	{
		return format(theOriginalName, theTracedObject, thePrb);
	}	
	

}
