/*
 * Gives access to a parameter map, a copy, a uniqueness key and an IAppMapOwner.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.server.appmap.IAppMapOwner;

import java.util.Map;

public interface IAppMapStackCollectDataStructure 
{
	Map getParameters();
	Object cloneObject();
	Object getUniqueKeyObject();
	IAppMapOwner getOwner();
}
