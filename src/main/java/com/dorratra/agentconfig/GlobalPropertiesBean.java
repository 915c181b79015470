/*
 * Holds the five global agent settings as strings and converts them between java.util.Properties
 * and the text lines of a profile file. setPropertiesToBean fills the fields from loaded
 * properties. getPropertiesKeyValuesInArray renders the current fields as comment, key=value and
 * blank lines. getCommentedKeyValuesInArray renders the same layout with each key commented out
 * and set to its default. Every key is AGENT_PROP_ID, a dot and one of the PROP_ names, so reading
 * and writing use the same composed key.
 */
package com.dorratra.agentconfig;

import java.util.Properties;

public class GlobalPropertiesBean
{
    /**
     * Joined with a dot to each PROP_ name. For example, 'agent' and 'webserverconfig.path' give
     * the key 'agent.webserverconfig.path'.
     */
    public static final String AGENT_PROP_ID = "agent";
    private String webserverConfigPath;
    private String discoveryConfigPath;
    /**
     * Discovery and autoMonitor are kept as text, not parsed, and the editor compares discovery
     * with equalsIgnoreCase.
     */
    private String discovery;
    private String autoMonitor;
    private String customMetricsPath;

    /**
     * Defaults that serve both as the editor's fallbacks on an empty answer and as the values in
     * the commented template lines.
     */
    public final static String WEBSERVER_CONFIG_PATH_DEFAULT = "./config/WebServerConfig.xml";
    public final static String DISCOVERY_CONFIG_PATH_DEFAULT = "./config/DiscoveryConfig.xml";
    public final static String DISCOVERY_DEFAULT = "false";
    public final static String AUTOMONITOR_DEFAULT = "false";
    public final static String CUSTOMMETRICS_PATH_DEFAULT = "./config/ApacheCustomMetrics.xml";

    // webserverConfigPath
    public static String PROP_WEBSERVER_CONFIG_PATH = "webserverconfig.path";
    // discoveryConfigPath
    public static String PROP_DISCOVERY_CONFIG_PATH = "discoveryconfig.path";
    // discovery
    public static String PROP_DISCOVERY = "discovery";
    // autoMonitor
    public static String PROP_AUTOMONITOR = "automonitor";
    // customMetricsPath
    public static String PROP_CUSTOMMETRICS_PATH = "custommetrics.path";

    /**
     * Three-line banner in which every line starts with '#', so it reads as a comment in a
     * properties file.
     */
    public static String[] globComments =
        {
            "#************************************************************************************#",
            "#                                  Global Settings                                   #",
            "#************************************************************************************#" };

    /**
     * Copies the global properties found in the given Properties into this bean
     */

    public void setPropertiesToBean(Properties props)
    {
        // Each field is set only when its key is present, so keys missing from props leave the
        // existing field untouched. Present values are trimmed, so 'agent.discovery= true ' stores
        // 'true'.
        if (props.containsKey(AGENT_PROP_ID + "." + PROP_WEBSERVER_CONFIG_PATH))
        {
            webserverConfigPath = props.getProperty(AGENT_PROP_ID + "." + PROP_WEBSERVER_CONFIG_PATH).trim();
        }
        if (props.containsKey(AGENT_PROP_ID + "." + PROP_DISCOVERY_CONFIG_PATH))
        {
            discoveryConfigPath = props.getProperty(AGENT_PROP_ID + "." + PROP_DISCOVERY_CONFIG_PATH).trim();
        }
        if (props.containsKey(AGENT_PROP_ID + "." + PROP_DISCOVERY))
        {
            discovery = props.getProperty(AGENT_PROP_ID + "." + PROP_DISCOVERY).trim();
        }
        if (props.containsKey(AGENT_PROP_ID + "." + PROP_AUTOMONITOR))
        {
            autoMonitor = props.getProperty(AGENT_PROP_ID + "." + PROP_AUTOMONITOR).trim();
        }
        if (props.containsKey(AGENT_PROP_ID + "." + PROP_CUSTOMMETRICS_PATH))
        {
            customMetricsPath = props.getProperty(AGENT_PROP_ID + "." + PROP_CUSTOMMETRICS_PATH).trim();
        }
    }

    public String[] getPropertiesKeyValuesInArray()
    {
        // Returns fourteen lines: for each setting a comment, a key=value line and a blank line,
        // with no blank after the last. A null field is written as the text 'null' through string
        // concatenation. Discovery comes before its config path in this order.
        return new String[]
            {
                IPropertiesComments.COMMENT_WEBSERVER_CONFIG_PATH,
                AGENT_PROP_ID + "." + PROP_WEBSERVER_CONFIG_PATH + "=" + webserverConfigPath,
                "",

                IPropertiesComments.COMMENT_DISCOVERY,
                AGENT_PROP_ID + "." + PROP_DISCOVERY + "=" + discovery,
                "",

                IPropertiesComments.COMMENT_DISCOVERY_CONFIG_PATH,
                AGENT_PROP_ID + "." + PROP_DISCOVERY_CONFIG_PATH + "=" + discoveryConfigPath,
                "",

                IPropertiesComments.COMMENT_AUTOMONITOR,
                AGENT_PROP_ID + "." + PROP_AUTOMONITOR + "=" + autoMonitor,
                "",

                IPropertiesComments.COMMENT_CUSTOMMETRICS_PATH,
                AGENT_PROP_ID + "." + PROP_CUSTOMMETRICS_PATH + "=" + customMetricsPath,

            };

    }

    public static String[] getCommentedKeyValuesInArray()
    {
        // Uses the same fourteen-line layout, but is static and needs no instance. Each key=value
        // line is prefixed with '#' and holds its default, so Properties.load ignores all five
        // settings.
        return new String[]
            {
                IPropertiesComments.COMMENT_WEBSERVER_CONFIG_PATH,
                "#" + AGENT_PROP_ID + "." + PROP_WEBSERVER_CONFIG_PATH + "=" + WEBSERVER_CONFIG_PATH_DEFAULT,
                "",

                IPropertiesComments.COMMENT_DISCOVERY,
                "#" + AGENT_PROP_ID + "." + PROP_DISCOVERY + "=" + DISCOVERY_DEFAULT,
                "",

                IPropertiesComments.COMMENT_DISCOVERY_CONFIG_PATH,
                "#" + AGENT_PROP_ID + "." + PROP_DISCOVERY_CONFIG_PATH + "=" + DISCOVERY_CONFIG_PATH_DEFAULT,
                "",

                IPropertiesComments.COMMENT_AUTOMONITOR,
                "#" + AGENT_PROP_ID + "." + PROP_AUTOMONITOR + "=" + AUTOMONITOR_DEFAULT,
                "",

                IPropertiesComments.COMMENT_CUSTOMMETRICS_PATH,
                "#" + AGENT_PROP_ID + "." + PROP_CUSTOMMETRICS_PATH + "=" + CUSTOMMETRICS_PATH_DEFAULT,

            };

    }

    public String getWebserverConfigPath()
    {
        return webserverConfigPath;
    }

    public void setWebserverConfigPath(String webserverConfigPath)
    {
        this.webserverConfigPath = webserverConfigPath;
    }

    public String getDiscoveryConfigPath()
    {
        return discoveryConfigPath;
    }

    public void setDiscoveryConfigPath(String discoveryConfigPath)
    {
        this.discoveryConfigPath = discoveryConfigPath;
    }

    public String getDiscovery()
    {
        return discovery;
    }

    public void setDiscovery(String discovery)
    {
        this.discovery = discovery;
    }

    public String getAutoMonitor()
    {
        return autoMonitor;
    }

    public void setAutoMonitor(String autoMonitor)
    {
        this.autoMonitor = autoMonitor;
    }

    public String getCustomMetricsPath()
    {
        return customMetricsPath;
    }

    public void setCustomMetricsPath(String customMetricsPath)
    {
        this.customMetricsPath = customMetricsPath;
    }

}
