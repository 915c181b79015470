package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.IAgent;

/**
 * Formatter for Ejb beans.
 * Supported formats: Replaces tokens "{bean}" with the name of the bean,
 * "{interface}" with the name of the interface of the bean, and
 * "{method}" with the name of the method being invoked.
 */
public class Ejb2BeanNameFormatter extends AEjbNameFormatter {

	/**
	 * Agent supplies the feedback channel, localizer and shared maps.
	 */
	public Ejb2BeanNameFormatter(IAgent agent) {
		super(agent);
	}

	/**
	 * Does not resolve an interface name for EJB2 beans; always returns null.
	 * 
	 * @param beanObject is the object subject of the EJB invocation
	 * @param beanClass is the class of the bean
	 * @param classLoader is the classloader of the bean
	 */
	protected String findInterfaceName( Object beanObject, Class beanClass, ClassLoader classLoader )
	{
		// Null makes the caller fall back to the unknown-interface placeholder.
		String interfaceName = null;

		
		return interfaceName;
	}	

}
