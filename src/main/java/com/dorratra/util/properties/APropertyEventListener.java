/*
 * Splits each batch of property events into single calls to the abstract per-event method, in
 * array order.
 */
package com.dorratra.util.properties;

abstract public class APropertyEventListener implements IPropertyEventListener
{
	@Override public void preferenceValuesChanged( PropertyEvent events[] )
	{
		for ( int i = 0; i < events.length; i++ )
		{
			IPropertyEventListener_preferenceValueChanged( events[i] );
		}
	}

	abstract public void IPropertyEventListener_preferenceValueChanged( PropertyEvent event );
}
