package com.dorratra.introscope.ext.dumpproperties;

import com.dorratra.util.properties.IndexedProperties;

public class KProperties {
    
    public final static String kIntroscopeSupportabilityProperty ="introscope.ext.supportability";
    public final static String kSmartStorPollingProperty = "introscope.ext.supportability.smartstor.interval";
    public final static String kMonitorPerformanceStatsInterval = "introscope.ext.supportability.perfstats.interval";
    public final static String kMonitorMemoryStatsInterval = "introscope.ext.supportability.memory.interval";
    public final static String kAgentMetricCountProperty = "introscope.ext.agent.metric.count";
    private KProperties(){}
    
    /**
     * Pulls the property from the system properties, prefixed
     * with com.dorratra., and from the provided properties, each defaulting
     * to true.   Only returns true if they both return true
     * @param property - property to check
     * @param props - properties to query besides the system properties
     * @return whether the property is enabled in both places
     */
    public static boolean propertyIsTrue(String property, IndexedProperties props) {
        // Any system value other than "true", ignoring case, disables the property.
        boolean toReturn = System.getProperty(new StringBuffer("com.dorratra.").append(property).toString(), "true").equalsIgnoreCase("true");
        toReturn = toReturn && props.getBooleanProperty(property, true);
        return toReturn;
    }
    
    /**
     * Gets an int property using the specification for EM Extension properties.  Looks
     * in the system properties, prefixed with com.dorratra, first, before defaulting to 
     * the given properties and what is passed in.
     * @param properties - properties to query if not defined in the system properties
     * @param property - property to grab
     * @param defaultValue - the value to grab if not defined in either place
     * @return the int value for the property
     */
    public static int getIntValue(IndexedProperties properties, String property, int defaultValue) {
        // The system property, prefixed with com.dorratra., wins whenever it holds a valid integer.
        if (null == System.getProperty(new StringBuffer("com.dorratra.").append(property).toString()))
            return properties.getIntProperty(property, defaultValue);
        return Integer.getInteger(new StringBuffer("com.dorratra.").append(property).toString(), properties.getIntProperty(property, defaultValue));
    }
}
