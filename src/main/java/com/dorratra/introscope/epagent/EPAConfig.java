/*
 * Loads the agent properties file and turns it into plugin objects and a few scalar settings: the
 * network data port, the HTTP server port, the stalled-plugin timeout and metric case sensitivity.
 * parseConfigFile must run before the getters return configured values. It builds stateful plugins
 * first, then stateless ones, all into one shared list. It then reads the scalar settings, rejects
 * a negative timeout and publishes each of the four settings as a string event metric. A port of
 * -1 means that server is not created, and a timeout of 0 turns off stalled-plugin detection.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.StringEventDataRecorder;
import com.dorratra.util.StringUtils;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

class EPAConfig {
    static final String kPrefsFileName = "IntroscopeEPAgent.properties";

    static final String kPrefsKey = "com.dorratra.fieldeng.epagent.properties";
    static final String kPrefsKey2 = "com.dorratra.introscope.epagent.properties";

    static final String kStatefulPrefixKey = "introscope.epagent.stateful";
    /**
     * Holds a comma-separated list of plugin names; each name N is configured under keys beginning
     * introscope.epagent.stateful.N. and likewise for the stateless pair below.
     */
    static final String kStatefulNamesKey = "introscope.epagent.plugins.stateful.names";
    static final String kStatelessPrefixKey = "introscope.epagent.stateless";
    static final String kStatelessNamesKey = "introscope.epagent.plugins.stateless.names";
    private static final String kPluginTimeout = "introscope.epagent.config.stalledStatelessPluginTimeoutInSeconds";
	private static final String kNetworkPort = "introscope.epagent.config.networkDataPort";
    private static final String kHttpPort = "introscope.epagent.config.httpServerPort";
	private static final String kMetricCaseSensitive = "introscope.epagent.metricscasesensitive";
	/**
	 * A plugin whose key root has a command subkey becomes a ProcessPlugin, and one with a class
	 * subkey becomes a ClassPlugin; command is checked first, so it wins when both are present.
	 */
	static final String kCommandSubKey = "command";
    private static final String kClassSubKey = "class";

    /**
     * Appended to by parseConfig and never cleared; stateful plugins come before stateless ones,
     * each in the order their names are listed.
     */
    private Vector /* EPAPlugin */ fPlugins = new Vector();
    // default is 1 minute, specified in seconds in the prefs file
    private int fPluginTimeout = 60*1000;
    /**
     * -1 is the "not configured" sentinel that createNetworkServer tests, so leaving the key out
     * means no network server; fHttpPort below works the same way.
     */
    private int fNetworkPort = -1;
    private int fHttpPort = -1;
    private boolean fMetricCaseSensitive = false;

    private StringEventDataRecorder fNetworkPortRecorder;
    private StringEventDataRecorder fHttpPortRecorder;
    private StringEventDataRecorder fPluginTimeoutRecorder;
    private StringEventDataRecorder fMetricCaseSensitiveRecorder;

    Vector getPlugins() {
        return fPlugins;
    }

    int getPluginTimeout() {
        return fPluginTimeout;
    }

    /**
     * A timeout of 0 seconds in the file gives 0 here, and EPAPlugin.run then runs stateless
     * plugins without any time limit.
     */
    boolean detectStalledPlugins() {
        return 0 != fPluginTimeout;
    }
    
    int getNetworkPort() {
        return fNetworkPort;
    }

    boolean createNetworkServer() {
		return -1 != fNetworkPort;
	}
	
	int getHttpPort() {
		return fHttpPort;
	}
	
	boolean createHttpServer() {
		return -1 != fHttpPort;
	}

	boolean getMetricCaseSensitive() {
		return fMetricCaseSensitive;
	}

    void parseConfigFile(File prefsFile) throws IOException, IllegalConfigurationException {
         // Get the configuration properties file.
        IndexedProperties properties = new IndexedProperties();
        
        // A missing or unreadable file fails here with an IOException, before any plugin is built.
        properties.load(new FileInputStream(prefsFile));

         // Read the stateful plugin configuration data.
        parseConfig(kStatefulNamesKey, kStatefulPrefixKey, properties);
        // Read in the stateless plugin configuration data.
        parseConfig(kStatelessNamesKey, kStatelessPrefixKey, properties);

		// Get the configured port.
		fNetworkPort = properties.getIntProperty(kNetworkPort, fNetworkPort);

        // Get the HTTP server port.
		fHttpPort = properties.getIntProperty(kHttpPort, fHttpPort);
				
              // get the plugin timeout (in milliseconds), default is 60 seconds
        fPluginTimeout = 1000 * properties.getIntProperty(kPluginTimeout, 60);
        // The check happens after scaling, so the message divides by 1000 to report seconds again:
        // -5 in the file becomes -5000 here and is reported as -5.
        if(fPluginTimeout < 0) {
            String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("invalid_plugin_timeout_1P", String.valueOf(fPluginTimeout/1000));
            throw new IllegalConfigurationException(s);
        }

        // Left at false unless the key is present.
        fMetricCaseSensitive = properties.getBooleanProperty(kMetricCaseSensitive, fMetricCaseSensitive);

		// A metric name rejected by the recorder factory is rewrapped, so callers only have to
		// handle configuration errors.
		try {
            fNetworkPortRecorder = DataRecorderFactory.createStringEventDataRecorder("EPAgent|Config:Network Data Port");
            fNetworkPortRecorder.recordDataPoint(String.valueOf(fNetworkPort));
            fHttpPortRecorder = DataRecorderFactory.createStringEventDataRecorder("EPAgent|Config:HTTP Server Port");
            fHttpPortRecorder.recordDataPoint(String.valueOf(fHttpPort));
            fPluginTimeoutRecorder = DataRecorderFactory.createStringEventDataRecorder("EPAgent|Config:Plugin Timeout");
            // Recorded in milliseconds, so the default shows as 60000 rather than 60.
            fPluginTimeoutRecorder.recordDataPoint(String.valueOf(fPluginTimeout));
            fMetricCaseSensitiveRecorder = DataRecorderFactory.createStringEventDataRecorder("EPAgent|Config:Metric Case Sensitive");
            fMetricCaseSensitiveRecorder.recordDataPoint(String.valueOf(fMetricCaseSensitive));
        } catch(IllegalMetricNameException x) {
            throw new IllegalConfigurationException(x);
        }
    }

         // Fill in plugin configuration data.
    private void parseConfig(String nameListKey, String prefixKey, IndexedProperties properties) throws IllegalConfigurationException {
        // Only the stateful and stateless name-list keys are expected here.
        Assertion.wilyAssert(nameListKey.equals(kStatefulNamesKey) || nameListKey.equals(kStatelessNamesKey));

        // An absent name-list key means there are no plugins of that kind, and this is not an
        // error.
        String tmp = properties.getProperty(nameListKey);
        if (tmp != null) {
                // Parse plugin names.
            String nameList[] = StringUtils.parseAndTrimList(tmp, ",");
            for (int i = 0; i < nameList.length; ++i) {
                String name = nameList[i];
                // For example, name "disk" in the stateless list gives
                // "introscope.epagent.stateless.disk."; EPAPlugin searches the key root for
                // ".stateless." to decide how the plugin runs, and the trailing dot lets subkeys
                // be appended directly.
                String keyRoot = prefixKey + "." + name + ".";
                String command;
                EPAPlugin p;
                if (null != (command = properties.getProperty(keyRoot + kCommandSubKey))) {
                    p = new ProcessPlugin(properties, keyRoot, name, command);
                } else if (null != (command = properties.getProperty(keyRoot + kClassSubKey))) {
                    p = new ClassPlugin(properties, keyRoot, name, command);
                } else {
                    // Neither subkey is present, so configuration stops here; plugins already
                    // added for earlier names stay in fPlugins.
                    String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("invalid_plugin_type_1P", name);
                    throw new IllegalConfigurationException(s);
                }
                fPlugins.add(p);
            }
        }
    }
}
