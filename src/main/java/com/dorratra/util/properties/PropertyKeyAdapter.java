package com.dorratra.util.properties;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/** Encapsulate the renaming of property keys in a
  * <TT>Properties</TT> object so that the values
  * of some properties can be moved from one key
  * to another.
  */
public class PropertyKeyAdapter
{
	private final Properties fProperties;
	private final Map fUpdatedPropertyKeys = new Hashtable();

	/** Wrap a copy of a Properties object in an adapter.
	  *
	  * @param propertiesToAdapt source properties
	  */
	public PropertyKeyAdapter(Properties propertiesToAdapt)
	{
		// Copying means later changes to the caller's Properties do not affect this adapter.
		Properties properties = new Properties();
		properties.putAll(propertiesToAdapt);
		fProperties = properties;
	}

	/** Test to see if the specified property exists in the Properties object.
	  *
	  * @param key comparison key
	  * @return true if key exists, false otherwise
	  */
	public boolean propertyExists(String key)
	{
		if (key == null)
			return false;
		return fProperties.containsKey(key);
	}

	/** Add a mapping between an existing property key
	  * and a new property key.
	  *
	  * @param existingKey existing key in Properties object
	  * @param newKey new key mapped to the value of the existing key
	  */
	public void setKeyMapping(String existingKey, String newKey)
	{
		fUpdatedPropertyKeys.put(existingKey, newKey);
	}

	public Properties getAdaptedProperties()
	{
		// The work is done on a fresh copy, so repeated calls return the same result and the
		// stored properties are never renamed.
		Properties copy = new Properties();
		copy.putAll(fProperties);
		updatePropertyKeys(copy);
		return copy;
	}

	private void updatePropertyKeys(Properties properties)
	{
		Iterator iter = fUpdatedPropertyKeys.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();

			String existingKey = (String)entry.getKey();
			String newKey = (String)entry.getValue();

			// Mappings whose old key is absent are skipped, so a system property alone never
			// creates the new key.
			if (!properties.containsKey(existingKey))
				continue;

			// A system property with the existing key takes precedence over the stored value.
			Object propertyValue =
				System.getProperty(existingKey, (String)properties.remove(existingKey));

			// If newKey already exists it is overwritten, and the order in which mappings run is
			// not defined by the Hashtable.
			properties.put(newKey, propertyValue);
		}
	}
}
