package com.dorratra.util.properties;

import java.util.EventListener;

/**
 * Implementers will be called when interesting property changes are made.
 */

public interface IPropertyEventListener extends EventListener
{
	/**
	 * Provides a new set of property values.
	 */
	void preferenceValuesChanged( PropertyEvent values[] );
}
