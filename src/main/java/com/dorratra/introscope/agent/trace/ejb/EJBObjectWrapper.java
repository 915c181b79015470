/*
 * Wraps an EJB object such as a stub and reaches its home by reflection, the first link of the
 * chain Ejb2StubNameFormatter follows: object, home, meta data, remote interface class.
 */
package com.dorratra.introscope.agent.trace.ejb;

import java.lang.reflect.InvocationTargetException;

/**
 * Wrapper class around the EJBObject interface
 *
 */
public class EJBObjectWrapper extends ObjectWrapper {
	
	static final String kEJBObjectInterfaceName = "javax.ejb.EJBObject";
	
	EJBObjectWrapper( EjbObjectFactory interfaceCache, Object ejbObject ) throws ClassNotFoundException
	{
		super( interfaceCache, ejbObject );
	}
	
	
	public String getInterfaceClassName()
	{
		return kEJBObjectInterfaceName;
	}

	public EJBHomeWrapper getEJBHome() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// A null home gives null, and the formatter then treats the stub itself as a home;
		// otherwise the home wrapper shares this wrapper's EjbObjectFactory.
		Object ejbHome = invokeEmptyArgumentMethodOnObject( "getEJBHome" );
		if( ejbHome == null )
			return null;
		return new EJBHomeWrapper( getInterfaceCache(), ejbHome );
	}

}
