package com.dorratra.util.properties;

import java.util.Enumeration;

/**
 * Gives a PropertyChangeNotifier access to the properties it reports on.
 */
public interface IPropertiesHandler
{
	/**
	 * True if a new listener is to be given the current values first.
	 */
	boolean IPropertiesHandler_supportsRewind();

	/**
	 * The keys to report; each is looked up with IPropertiesHandler_getValue.
	 */
	Enumeration IPropertiesHandler_getKeys();

	String IPropertiesHandler_getValue( String key );
}
