package com.dorratra.rave.agent.config.parser;

import com.dorratra.rave.agent.config.ConfigException;
import com.dorratra.util.PropertyNotFoundException;
import com.dorratra.util.PropertySubstitutionStringParser;
import com.dorratra.util.properties.IndexedProperties;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * This class helps parse config properties file elements.
 *
 */
public class ElementParserHelper
{
	/**
	 * A single static lock guards agentProps. It is shared by every reader so that substitution
	 * never sees the properties being replaced partway through.
	 */
	private static final Object kLockingObject = new Object();
	/**
	 * This stays null until setAgentProps is called, so callers of getAgentProps must allow for
	 * null.
	 */
	private static IndexedProperties agentProps;

	/**
	 * Sets the Agent properties from the property file.
	 * @param props indexed properties.
	 */
	public static final void setAgentProps(IndexedProperties props)
	{
		synchronized (kLockingObject) {
			agentProps = props;
		}
	}
	
	public static final IndexedProperties getAgentProps() {
		synchronized (kLockingObject) {
			return agentProps;
		}
	}

	/**
	 * Get the named required attribute from the given element.
	 *
	 * @param element the element to get the attribute from
	 * @param attributeName the attribute to retrieve
	 * @return the value of the given attribute in the given element
	 * @exception ConfigException
	 */
	public static final String getRequiredAttribute(Element element, String attributeName) throws ConfigException {
		return getRequiredAttribute(element, attributeName, true);
	}

	/**
	 * Get the named required attribute from the given element.
	 *
	 * @param element the element to get the attribute from
	 * @param attributeName the attribute to retrieve
	 * @param substituteProperties
	 * @return the value of the given attribute in the given element
	 * @exception ConfigException
	 */
	public static final String getRequiredAttribute(Element element, String attributeName, boolean substituteProperties) throws ConfigException {
		String val = getOptionalAttribute(element, attributeName, substituteProperties);
		if (val == null) throw new ConfigException("Missing Required Attribute: " + attributeName);
		return val;
	}
	
	/**
	 * Get the named attribute from the given element, defaulting to the given value if not found.
	 *
	 * @param element the element to get the attribute from
	 * @param attributeName the attribute to retrieve
	 * @param defaultValue the value to return if the attribute isn't set
	 * @return the value of the given attribute in the given element, or the given default value if not found
	 * @exception ConfigException
	 */
	public static final String getAttribute(Element element, String attributeName, String defaultValue) throws ConfigException {
		return getAttribute(element, attributeName, defaultValue, true);
	}

	/**
	 * Get the named attribute from the given element, defaulting to the given value if not found.
	 *
	 * @param element the element to get the attribute from
	 * @param attributeName the attribute to retrieve
	 * @param defaultValue the value to return if the attribute isn't set
	 * @param substituteProperties
	 * @return the value of the given attribute in the given element, or the given default value if not found
	 * @exception ConfigException
	 */
	public static final String getAttribute(Element element, String attributeName, String defaultValue, boolean substituteProperties) throws ConfigException {
		String val = getOptionalAttribute(element, attributeName, substituteProperties);
		if (val == null) {
			val = defaultValue;
		}
		return val;
	}

	/**
	 * Get the named optional attribute from the given element.
	 *
	 * @param element the element to get the attribute from
	 * @param attributeName the attribute to retrieve
	 * @return the value of the given attribute in the given element
	 * @exception ConfigException
	 */
	public static final String getOptionalAttribute(Element element, String attributeName) throws ConfigException {
		return getOptionalAttribute(element, attributeName, true);
	}

	/**
	 * Get the named optional attribute from the given element.
	 *
	 * @param element the element to get the attribute from
	 * @param attributeName the attribute to retrieve
	 * @param substituteProperties true if property substitution should be used.
	 * @return the value of the given attribute in the given element
	 * @exception ConfigException
	 */
	public static final String getOptionalAttribute(Element element, String attributeName, boolean substituteProperties) throws ConfigException {
		Attr attribute;
		// The lookup and substitution both run under the lock, so they see one consistent
		// agentProps value while setAgentProps may be swapping it.
		synchronized (kLockingObject) {
			attribute = element.getAttributeNode(attributeName);
			if (attribute == null) return null;

			//check for parameter substitution
			if (substituteProperties) {
				PropertySubstitutionStringParser parser;
				try {
					parser = new PropertySubstitutionStringParser(attribute.getValue(), agentProps);
				}
				catch (PropertyNotFoundException e) {
					throw new ConfigException("Property not found: " + e.getPropertyName());
				}
				return parser.getPropertySubstitutedString();
			}
			else {
				return attribute.getValue();
			}
		}
	}


	/**
	 * Matching ignores case and has no fallback. Values such as "yes" or "1" are rejected rather
	 * than read as false.
	 */
	private static final boolean parseBooleanValue(String attribute, String value) throws ConfigException {
		if (value.equalsIgnoreCase("true")) {
			return true;
		}
		else if (value.equalsIgnoreCase("false")) {
			return false;
		}
		else {
			throw new ConfigException("Non boolean value in boolean attribute '" + attribute + "'; Value: " + value);
		}
	}

	/**
	 * Get an optional boolean attributevalue.
	 *
	 * @param element the element to extract the attribute value from
	 * @param attributeName the name of the attribute to extract the value from
	 * @param defaultValue the default value of the attribute, if it is not set
	 * @return the value of the given attribute
	 * @exception com.dorratra.rave.agent.config.ConfigException if this attribute contains a non-boolean value
	 */
	public static final boolean getBooleanAttribute(Element element, String attributeName, boolean defaultValue) throws ConfigException {
		return getBooleanAttribute(element, attributeName, defaultValue, true);
	}

	/**
	 * Get an optional boolean attributevalue.
	 *
	 * @param element the element to extract the attribute value from
	 * @param attributeName the name of the attribute to extract the value from
	 * @param defaultValue the default value of the attribute, if it is not set
	 * @param substituteProperties
	 * @return the value of the given attribute
	 * @exception com.dorratra.rave.agent.config.ConfigException if this attribute contains a non-boolean value
	 */
	public static final boolean getBooleanAttribute(Element element, String attributeName, boolean defaultValue, boolean substituteProperties) throws ConfigException {
		String attribute = getOptionalAttribute(element, attributeName, substituteProperties);
		if (attribute == null) {
			return defaultValue;
		}
		return parseBooleanValue(attributeName, attribute);
	}

	/**
	 * Get an required boolean attributevalue.
	 *
	 * @param element the element to extract the attribute value from
	 * @param attributeName the name of the attribute to extract the value from
	 * @return the value of the given attribute
	 * @exception com.dorratra.rave.agent.config.ConfigException
	 * if the attribute is not present or it contains a non-boolean value
	 */
	public static final boolean getBooleanAttribute(Element element, String attributeName) throws ConfigException {
		String attribute = getRequiredAttribute(element, attributeName);
		return parseBooleanValue(attributeName, attribute);
	}


	/**
	 * Get a required numeric integer value.
	 *
	 * @param element the element to get the attribute from
	 * @param attributeName the attribute to retrieve
	 * @return the integer value for the named attribute.
	 * @exception com.dorratra.rave.agent.config.ConfigException if this attribute is not set or if it contains a non-numeric integer value
	 */
	public static final int getRequiredIntegerAttribute(Element element, String attributeName) throws ConfigException {
		String attribute = getRequiredAttribute(element, attributeName);

		try {
			return Integer.parseInt(attribute);

		}
		catch (NumberFormatException ex) {

			throw
					new ConfigException(
							"Invalid numeric attribute '" +
							attributeName + "'. Value: " + attribute);

		}
	}

	/**
	 * Get an optional numeric integer value.
	 *
	 * @param element the element to get the attribute from
	 * @param attributeName the attribute to retrieve
	 * @param defaultValue the value to return if not set
	 * @return the integer value for the named attribute.
	 * @exception com.dorratra.rave.agent.config.ConfigException if the attribute contains a non-numeric integer value
	 */
	public static final int getOptionalIntegerAttribute(Element element, String attributeName, int defaultValue) throws ConfigException {
		String attribute = getOptionalAttribute(element, attributeName);

		if (attribute == null) {

			return defaultValue;

		}

		try {

			return Integer.parseInt(attribute);

		}
		catch (NumberFormatException ex) {

			throw
					new ConfigException("Invalid numeric attribute '" +
										 attributeName + "'. Value: " + attribute);

		}
	}

}
