/*
 * Wraps an EJB home object so its getEJBMetaData result can be reached by reflection;
 * Ejb2StubNameFormatter uses it as the middle step between an EJBObjectWrapper and an
 * EJBMetaDataWrapper when resolving a stub's remote interface name.
 */
package com.dorratra.introscope.agent.trace.ejb;

import java.lang.reflect.InvocationTargetException;

/**
 * Wrapper class around the EJBHome interface
 *
 */
public class EJBHomeWrapper extends ObjectWrapper {
	static final String kEJBHomeInterfaceName = "javax.ejb.EJBHome";
	
	EJBHomeWrapper( EjbObjectFactory interfaceCache, Object ejbHome ) throws ClassNotFoundException
	{
		super( interfaceCache, ejbHome );
	}
	
	
	public String getInterfaceClassName()
	{
		return kEJBHomeInterfaceName;
	}

	public EJBMetaDataWrapper getEJBMetaData() throws  SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// A null result gives null instead of a wrapper; otherwise the meta data wrapper is built
		// on the same EjbObjectFactory this wrapper holds.
		Object ejbMetaData = invokeEmptyArgumentMethodOnObject( "getEJBMetaData" );
		if( ejbMetaData == null )
			return null;
		return new EJBMetaDataWrapper( getInterfaceCache(), ejbMetaData );
	}

}
