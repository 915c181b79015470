/*
 * Starts the monitor agent: reads settings from the global properties bean, checks each one, and
 * falls back to a default path or "false" with a warning when a value is missing or invalid. The
 * final locals are each assigned exactly once across these branches. After registering the SSL
 * socket factory it creates the monitor engine, and it creates the discovery engine only when
 * discovery is enabled.
 */
package com.dorratra.webservermonitor;

import com.dorratra.agentconfig.AgentConfigFactory;
import com.dorratra.agentconfig.GlobalPropertiesBean;
import com.dorratra.agentconfig.Validator;
import com.dorratra.autodiscoveryengine.AutoDiscoveryEngine;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.api.IllegalMetricNameException;

import java.io.File;

public class Main 
{
    private static String TRUE = "true";
    /**
     * Set when Main is initialized, before main runs, so it is ready when the logger's static
     * setup reads it on first use.
     */
    public static boolean isWindows = System.getProperty("os.name").indexOf("Windows") > -1;

    public static void main(String[] args) {
        final String configFile;
        final String customMetricsFile;
        final String autoDiscoveryConfig;
        final String autoDiscovery;
        final int configFileReloadFrequencyInMinutes;
        final String autoMonitor;
        
        // Raw values from the properties; they stay null when no properties bean exists, which
        // sends every check below to its default.
        String ttlConfigFile = null;
        String ttlAutoDiscoveryConfig = null;
        String ttlAutoDiscovery = null;
        String ttlAutoMonitor = null;
        String ttlCustomMetricsFile = null;

        // First logger use, which runs the logger's static configuration.
        IntroscopeLogger.getLogger().info("Starting CA APM Web Server Monitor Agent");
       
        
        // Create a data recorder up front; an illegal metric name is ignored
        try{
            DataRecorderFactory.createIntCounterDataRecorder("");
        } catch (IllegalMetricNameException e) {
        }
        
        AgentConfigFactory factory = AgentConfigFactory.instance();
        Validator validator = new Validator();
        GlobalPropertiesBean globalProps = factory.getGlobalPropertiesBean();
               
        
        // Fetching values from AgentConfig.properties file
        if (globalProps != null) {
            ttlConfigFile =  globalProps.getWebserverConfigPath();
            ttlAutoDiscoveryConfig = globalProps.getDiscoveryConfigPath();
            ttlAutoDiscovery = globalProps.getDiscovery();
            ttlAutoMonitor = globalProps.getAutoMonitor();
            ttlCustomMetricsFile = globalProps.getCustomMetricsPath();
            
            //converting paths to Windows form
            if (isWindows) {
                ttlConfigFile = factory.getValidWindowsPath(ttlConfigFile);
                ttlAutoDiscoveryConfig = factory.getValidWindowsPath(ttlAutoDiscoveryConfig);
                ttlCustomMetricsFile = factory.getValidWindowsPath(ttlCustomMetricsFile);
            }
        }
        
        //Validating webserverConfigPath
        if (ttlConfigFile != null && validator.isValidFilePath(new File(ttlConfigFile))) {
            configFile = ttlConfigFile;
        } else {
            IntroscopeLogger.getLogger().warn("Invalid value for WebServerConfig path in AgentConfig.properties file.");
            if (isWindows) {
                ttlConfigFile = factory.getValidWindowsPath("./config/WebServerConfig.xml");
            } else {
                ttlConfigFile = "./config/WebServerConfig.xml";
            }
            configFile = ttlConfigFile;
            IntroscopeLogger.getLogger().warn("Agent running with default value [./config/WebServerConfig.xml]");
        }
        
         //Validating autodiscovery
        if (ttlAutoDiscovery == null || !validator.isBoolean(ttlAutoDiscovery)) {
            IntroscopeLogger.getLogger().warn("Invalid value for autodiscovery in AgentConfig.properties file.");
            ttlAutoDiscovery = "false";
            IntroscopeLogger.getLogger().warn("Agent running with default value [" + ttlAutoDiscovery + "]");
        }
        autoDiscovery = ttlAutoDiscovery;
        
        //Validating automonitor
        if (ttlAutoMonitor == null || !validator.isBoolean(ttlAutoMonitor)) {
            IntroscopeLogger.getLogger().warn("Invalid value for automonitor in AgentConfig.properties file.");
            ttlAutoMonitor = "false";
            IntroscopeLogger.getLogger().warn("Agent running with default value [" + ttlAutoMonitor + "]");
        }
        autoMonitor = ttlAutoMonitor;
        
        //Validating discoveryConfigPath
        if (autoDiscovery.equalsIgnoreCase(TRUE)) {
            if (ttlAutoDiscoveryConfig != null && validator.isValidFilePath(new File(ttlAutoDiscoveryConfig))) {
                autoDiscoveryConfig = ttlAutoDiscoveryConfig;
            } else {
                IntroscopeLogger.getLogger().warn("Invalid value for DiscoveryConfig path in AgentConfig.properties file.");
                if (isWindows) {
                    ttlAutoDiscoveryConfig = factory.getValidWindowsPath("./config/DiscoveryConfig.xml");
                } else {
                    ttlAutoDiscoveryConfig = "./config/DiscoveryConfig.xml";
                }
                autoDiscoveryConfig = ttlAutoDiscoveryConfig;
                IntroscopeLogger.getLogger().warn("Agent running with default value [./config/DiscoveryConfig.xml]");
            }
        } else
            autoDiscoveryConfig = ttlAutoDiscoveryConfig;
        
        //Validating customMetrics path, if one is set
        if (ttlCustomMetricsFile == null || validator.isValidFilePath(new File(ttlCustomMetricsFile))) {
            customMetricsFile = ttlCustomMetricsFile;
        } else {
            IntroscopeLogger.getLogger().warn("Invalid value for customMetrics path in AgentConfig.properties file");
            if (isWindows) {
                ttlCustomMetricsFile = factory.getValidWindowsPath("./config/ApacheCustomMetrics.xml");
            } else {
                ttlCustomMetricsFile = "./config/ApacheCustomMetrics.xml";
            }
            customMetricsFile = ttlCustomMetricsFile;
            IntroscopeLogger.getLogger().warn("Agent running with default value [./config/ApacheCustomMetrics.xml]");
        }       
       
        // No property is read for this; the engine's constant is always used.
        configFileReloadFrequencyInMinutes = WebServerMonitorEngine.kDefaultConfigFileReloadFrequencyInMinutes;//default to 1 minute
       
        //Registers the SSL protocol socket factory
        AWebServerMonitor.registerSSLProtocolSocketFactory();
        
        // Created after the SSL socket factory registration, with the paths settled above.
        new WebServerMonitorEngine(configFile, customMetricsFile, configFileReloadFrequencyInMinutes);
        //if auto discovery is true
        if (autoDiscovery.equalsIgnoreCase(TRUE)) {
            // autoMonitor has already been checked to be boolean text, and new Boolean(String) is
            // true only for "true" ignoring case.
            new AutoDiscoveryEngine(autoDiscoveryConfig,configFile,new Boolean(autoMonitor));
        }
    }
}
