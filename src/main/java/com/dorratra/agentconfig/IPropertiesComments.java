/*
 * Comment lines written above each key in the profile. Every constant begins with '#', so
 * Properties.load skips it. The global and truststore beans insert these lines into both their
 * value arrays and their commented template arrays.
 */
package com.dorratra.agentconfig;

public interface IPropertiesComments
{
    public static final String COMMENT_WEBSERVER_CONFIG_PATH = "# Defines the path to the Web Server Config file";
    public static final String COMMENT_DISCOVERY_CONFIG_PATH = "# Defines the path to the discovery config file";
    public static final String COMMENT_DISCOVERY = "# Defines whether discovery would occur or not. Valid values true/false";
    public static final String COMMENT_AUTOMONITOR = "# Defines whether monitoring would occur or not. Valid values true/false";
    public static final String COMMENT_CUSTOMMETRICS_PATH = "# Defines the path to the custom metric configuration file to be used while monitoring (supported only for Apache)";
    public static final String COMMENT_TRUSTSTORE_PATH = "# Defines the truststore file path containing the web server certificates";
    public static final String COMMENT_TRUSTSTORE_PASS = "# Truststore password (in encrypted form) to unlock the truststore file";

}
