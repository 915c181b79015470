/*
 * Wraps EJB meta data and returns its remote interface Class, whose simple name
 * Ejb2StubNameFormatter uses as the interface name; it is reached through
 * EJBHomeWrapper.getEJBMetaData.
 */
package com.dorratra.introscope.agent.trace.ejb;

import java.lang.reflect.InvocationTargetException;

public class EJBMetaDataWrapper extends ObjectWrapper{
	static final String kEJBMetaDataInterfaceName = "javax.ejb.EJBMetaData";
	
	EJBMetaDataWrapper( EjbObjectFactory interfaceCache, Object ejbMetaData ) throws ClassNotFoundException
	{
		super( interfaceCache, ejbMetaData );
	}
	
	
	public String getInterfaceClassName()
	{
		return kEJBMetaDataInterfaceName;
	}
	
	public Class getRemoteInterfaceClass() throws  SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		// The reflective result is cast to Class, so a value of any other type throws
		// ClassCastException here.
		Object remoteInterface = invokeEmptyArgumentMethodOnObject( "getRemoteInterfaceClass" );
		return (Class)remoteInterface;
	}

}
