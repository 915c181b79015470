/*
 * Wraps one DOM element that describes a named property and reads its attributes through
 * ElementParserHelper, each call reading the element again with nothing cached. The name and value
 * come from the required "name" and "value" attributes. Optional unit attributes are turned into
 * integer multipliers, and a caller-supplied default is used when the attribute is absent.
 */
package com.dorratra.rave.agent.config.parser;

import com.dorratra.rave.agent.config.ConfigException;

import org.w3c.dom.Element;

public final class PropertyParser {

    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String SECOND = "second";

    private static final String BYTES = "bytes";
    private static final String KBYTES = "kbytes";
    private static final String MBYTES = "mbytes";

    private Element element;

    public PropertyParser(Element element)
            throws ConfigException {
        this.element = element;
    }

    public String getName()
            throws ConfigException {
        return getAttributeValue("name");
    }

    public String getValue()
            throws ConfigException {
        return getAttributeValue("value");
    }

    public String getAttributeValue(String attributeName,
            String defaultAttributeVal)
            throws ConfigException {
        return ElementParserHelper.getAttribute(element, attributeName, defaultAttributeVal);
    }

    public String getAttributeValue(String attributeName)
            throws ConfigException {
        return ElementParserHelper.getRequiredAttribute(element, attributeName);
    }

    public String getOptionalAttributeValue(String attributeName)
            throws ConfigException {
        return ElementParserHelper.getOptionalAttribute(element, attributeName);
    }

    public boolean getBooleanValue()
            throws ConfigException {
        return ElementParserHelper.getBooleanAttribute(element, "value");
    }

    public int getIntValue()
            throws ConfigException {
        return ElementParserHelper.getRequiredIntegerAttribute(element, "value");
    }

    /**
     * The lowercased attribute value is accepted if it is a leading part of "second", "minute" or
     * "hour", tested in that order. For example, "Min" becomes "min", which starts "minute", so
     * the result is 60, and "h" gives 3600. An empty value is a prefix of "second", so it yields
     * 1.
     */
    public int getTimeUnitMultiplier(String attributeName,
            int defaultMultiplier)
            throws ConfigException {
        String val = getOptionalAttributeValue(attributeName);

        if (val == null) {
            return defaultMultiplier;
        }
        if (SECOND.startsWith(val.toLowerCase())) {
            return 1;
        }
        if (MINUTE.startsWith(val.toLowerCase())) {
            return 60;
        }
        if (HOUR.startsWith(val.toLowerCase())) {
            return 60 * 60;
        }

        // The message calls getName(), so a missing "name" attribute surfaces as that
        // ConfigException instead of this one.
        throw new ConfigException("Invalid unit for time for property  '" + getName() + "'; Value: " + val);
    }

    /**
     * This uses the same case-insensitive prefix rule as the time units, against "bytes", "kbytes"
     * and "mbytes". For example, "KB" gives 1024 and "mb" gives 1048576, while "b" matches "bytes"
     * first and gives 1.
     */
    public int getDataSizeUnitMultilplier(String attributeName,
            int defaultMultiplier)
            throws ConfigException {
        String val = getOptionalAttributeValue(attributeName);

        if (val == null) {
            return defaultMultiplier;
        }
        if (BYTES.startsWith(val.toLowerCase())) {
            return 1;
        }
        if (KBYTES.startsWith(val.toLowerCase())) {
            return 1024;
        }
        if (MBYTES.startsWith(val.toLowerCase())) {
            return 1024 * 1024;
        }

        throw new ConfigException("Invalid unit for data size for property  '" + getName() + "'; Value: " + val);
    }

    /**
     * A missing name or value turns into the exception's message rather than a thrown
     * ConfigException.
     */
    public String toString() {
        try {
            return "'" + getName() + "' / '" + getValue() + "'";
        } catch (ConfigException e) {
            return e.getMessage();
        }
    }
}
