package com.dorratra.util.properties;

/**
 * One property change as told to an IPropertyEventListener: the key, its value before (null for
 * a new key) and after, and whether it was an indexed change.
 */
public class PropertyEvent
{
	private final int fType;
	private final String fKey;
	private final String fOriginalValue;
	private final String fValue;
	private final boolean fIndexed;

	/**
	 * originalValue is null for a key that did not exist before. All fields are final, so an event
	 * never changes once built.
	 */
	public PropertyEvent( int type, String key, String originalValue, String value, boolean indexed )
	{
		fType = type;
		fKey = key;
		fOriginalValue = originalValue;
		fValue = value;
		fIndexed = indexed;
	}
}
