package com.dorratra.webservermonitor;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebServerMonitorEngine extends Thread {
	AWebServerMonitor[] currentActiveMonitors = null;
	private boolean isStopped = false;
	private String fConfigFile;
	//custom metric file, may be null
	private String fCustomMetricsFile;
	
	//loader for the custom metrics, only present when a custom metrics file is given
	private LoadCustomMetrics lCustom = null;
	private boolean fDoneFirstConfigFileLoad;
	private int fConfigFileReloadFrequencyInMinutes; 
	public static final int  kDefaultConfigFileReloadFrequencyInMinutes = 1; 

	public WebServerMonitorEngine(String configFile,
								  String customMetricsFile,
	                              int configFileReloadFrequencyInMinutes) {
	
		fCustomMetricsFile = customMetricsFile;		
		fConfigFile = configFile;
		
		// A frequency below 1 would give a zero or negative sleep and reload window, so it is
		// replaced by the default.
		if ( configFileReloadFrequencyInMinutes < 1) {
		    IntroscopeLogger.getLogger().info("Invalid Reload frequency given "
		                                      + configFileReloadFrequencyInMinutes + " . "
		                                      + "Making it to default value, 1 minute");
            fConfigFileReloadFrequencyInMinutes = kDefaultConfigFileReloadFrequencyInMinutes;
		}
		else {
		    fConfigFileReloadFrequencyInMinutes = configFileReloadFrequencyInMinutes;
		}
		
		//Custom metrics are only loaded when a custom metrics file is given
		if(fCustomMetricsFile != null){
		
			lCustom = new LoadCustomMetrics(fCustomMetricsFile, fConfigFileReloadFrequencyInMinutes);
		}
		// The hook stops the active monitors and ends the loop when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new ShutdownThread());
		// The thread starts from inside the constructor, so every field must be set before this
		// line.
		start();
	}

	public void run() {
		//On every cycle the custom metric maps are loaded and, if loading
		//succeeded, the status of the maps is logged.
		while (!isStopped) {
			
			// A null result means the file is missing, unchanged or unreadable; the running
			// monitors are then kept as they are.
			WebServerConfig[] monitorConfigs = parseConfigFile(fConfigFile,fConfigFileReloadFrequencyInMinutes );
			if (monitorConfigs != null) {
				//reload it only if parseConfigFile reads new config file
				if (currentActiveMonitors != null) {
					//shut it down, recreate all
					IntroscopeMetricReporter.resetAll();
					for (int i = 0; i < currentActiveMonitors.length; i++) {
						if (currentActiveMonitors[i] != null) {
							currentActiveMonitors[i].stopMonitor();
						}
						
					}
					//Clean up the custom metric maps before the new monitors use them.
					if(lCustom != null)
						lCustom.clean();
				}
				//Load the custom metrics, only if lCustom is not null.
				if(lCustom != null) {
					boolean isLoaded  = lCustom.load();
					if(isLoaded) 
						IntroscopeLogger.getLogger().debug("The Map Status is: " + LoadCustomMetrics.isMapValid);
				}
				//config file changed
				currentActiveMonitors = new AWebServerMonitor[monitorConfigs.length];
				for (int i = 0; i < monitorConfigs.length; i++) {
					try {
						currentActiveMonitors[i] = createInstance(monitorConfigs[i]);
						if (currentActiveMonitors[i] != null)
							currentActiveMonitors[i].startMonitor();
					} catch (Throwable e) {
						IntroscopeLogger.getLogger().warn(
								"Could not create monitor instance for "
										+ monitorConfigs[i].fServerName, e);
					}
				}
			} else {
				//no new configuration was read - still load the custom metrics file
				if(lCustom != null)	{
					boolean isLoaded  = lCustom.load();
					if(isLoaded) 
						IntroscopeLogger.getLogger().debug("The Map Status is: " + LoadCustomMetrics.isMapValid +" independently.");
				}
					
			}
			// Collect garbage, then wait until the next reload check.
			try {
				System.gc();
				// Sleeps reload-frequency minutes between passes; at the 1-minute minimum that is
				// 60000 ms. An interrupt only ends the sleep early, so the loop runs again at once
				// unless isStopped was set.
				sleep(fConfigFileReloadFrequencyInMinutes * 60 * 1000);
			} catch (InterruptedException e) {
			}
		}//while(!isStopped)
	}
	
	private AWebServerMonitor createInstance(WebServerConfig config) throws Exception{
		String name = config.fServerType.toLowerCase();
		// The type matches a bare name or the name followed by ':' and a variant. "apache:prod"
		// selects ApacheMonitor, while "apachex" matches nothing. The type is lower-cased first,
		// so matching ignores case.
		if(name.startsWith("apache") && (name.equals("apache") || name.startsWith("apache:") ))
			return new ApacheMonitor(config);
		else if(name.startsWith("microsoft-iis") && (name.equals("microsoft-iis") || name.startsWith("microsoft-iis:")) )
			return new IISMonitor(config);
		else if(name.startsWith("sun-one") && (name.equals("sun-one") || name.startsWith("sun-one:")) )
			return new SunOneMonitor(config);
		else {
			IntroscopeLogger.getLogger().error("Server Type \""+config.fServerType+"\" for ServerURL "+config.fServerURL+"\" is not supported.");
			// A null return leaves a null slot in currentActiveMonitors, the same as a failed
			// creation.
			return null;
		}
	}

	private WebServerConfig[] parseConfigFile(String configFile,int configFileReloadFrequencyInMinutes ) {
		//-------------------------------------------------------------------------
		// Parse the configuration file using a JAXP DOM parser.
		// In case of exceptions, writes out an error message
		// and returns null, so as not to modify the existing config.
		//-------------------------------------------------------------------------
		Document doc = null;
		try {
			// Check that the file exists and has been modified within the reload time interval
			// before reading the contents
			if (!new File(configFile).exists()) {
				
			    IntroscopeLogger.getLogger().error("The specified configuration file " + configFile 
			                                       + " does not exist. Will retry after " 
			                                       + configFileReloadFrequencyInMinutes 
			                                       + " minute(s).");
			    
                return null;
                
			} else if (! fDoneFirstConfigFileLoad) {
			    
                //If this is the first time that we are attempting to load the config file, we will
			    //go through with it even if the lastModified is older than fConfigFileReloadFrequencyInMinutes
                //That could happen if the user modifies the configuration file and restarts the agent
			    //within the time frame of the reload frequency.
                fDoneFirstConfigFileLoad = true;
                
            } else if (new File(configFile).lastModified() < System.currentTimeMillis() 
						- (configFileReloadFrequencyInMinutes * 60 * 1000 + 30 * 1000))
			{
			    //Return null, so the caller can use the existing config and retry later.
				return null;
			}
		    IntroscopeLogger.getLogger().info("Loading web server configuration file...");
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs referenced by the file
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			doc = builder.parse(new FileInputStream(configFile));
			Element config = doc.getDocumentElement();
			HashSet discoveredServerNames = new HashSet(); 
				
			NodeList webServers = config.getElementsByTagName("WebServer");
			ArrayList configList = new ArrayList(webServers.getLength());
			
			for (int i = 0; i < webServers.getLength(); i++) {
				Element webServerElement = (Element) webServers.item(i);
				int variantLocation = -1;
				// Extract the "Type" attribute value.
				String serverType = webServerElement.getAttribute("Type");
				// Extract the "ServerURL" attribute value.
				String serverURL = webServerElement.getAttribute("ServerURL");
				//The Type attribute may carry a variant name after a ':'; an empty variant is rejected.
				if ((variantLocation = serverType.indexOf(":")) != -1 && serverType.substring(variantLocation+1).length() == 0)
				{
					IntroscopeLogger.getLogger().error("Invalid WebServer Type \""+serverType+"\" found for ServerURL \""+serverURL+
														"\". Skipping it!");
					continue;
				}
				
				// Extract the "DisplayName" attribute value.
				String serverName = webServerElement.getAttribute("DisplayName");
				String protocol = webServerElement.getAttribute("Protocol").toLowerCase();
                // For an https URL, a missing or unknown Protocol falls back to "ssl". For other
                // URLs the value is kept as given, lower-cased, and may be empty.
                if(serverURL.startsWith("https") && (!webServerElement.hasAttribute("Protocol"))){
					IntroscopeLogger.getLogger().error("Error Parsing protocol attribute for " + serverURL
							+ " ,Using default SSL mode");
					protocol = "ssl";
				}else if(serverURL.startsWith("https")
						&& ((!protocol.equalsIgnoreCase("ssl")) && (!protocol.equalsIgnoreCase("tls")))){
					IntroscopeLogger.getLogger().warn("Invalid protocol attribute specified for " + serverURL
											+ " ,Using default SSL mode");
					protocol = "ssl";
				}
				String mode = webServerElement.getAttribute("Mode").toLowerCase();
				// The same fallback applies to Mode, with "non-permissive" as the default for
				// https URLs.
				if(serverURL.startsWith("https") && (!webServerElement.hasAttribute("Mode"))){
					IntroscopeLogger.getLogger().error("Error Parsing mode attribute for " + serverURL
							+ " ,Using default SSL mode");
					mode = "non-permissive";
				}else if(serverURL.startsWith("https")
						&& ((!mode.equalsIgnoreCase("permissive")) && (!mode.equalsIgnoreCase("non-permissive")))){
					IntroscopeLogger.getLogger().warn("Invalid mode attribute specified for " + serverURL
											+ " ,Using default Non-permissive mode");
					mode = "non-permissive";
				}
				// if a colon or a pipe is found in the display name string, reject this entry
				if ((serverName.indexOf(":")!= -1) || (serverName.indexOf("|")!= -1)) {
					IntroscopeLogger.getLogger().error("Characters '|' and ':' are not allowed in DisplayName attribute. Will ignore configuration entry for " + 
							serverURL);
					continue;
				}
				// Extract the "Enabled" attribute value. Setting this to
				// true/false
				// determines if we should or should not create this monitor.
				String enabled = webServerElement.getAttribute("Enabled");

				// Extract the "MetricsURL" attribute value. If we don't have
				// it, a default is assumed.
				String metricsURL = webServerElement.getAttribute("MetricsURL");
				// getAttribute returns an empty string, not null, when the attribute is missing.
				// An empty MetricsURL is still passed on.
				if (metricsURL == null || metricsURL.length() == 0) {
					IntroscopeLogger.getLogger().warn("No MetricsURL attribute specified for " + serverName + 
																". Assuming default.");
				}

				int refreshFrequencyInSeconds = AWebServerMonitor.kDefaultRefreshFrequencyInSeconds;
				String refreshFrequency = webServerElement.getAttribute("RefreshFrequencyInSeconds");
				// Zero, negative or non-numeric values fall back to 15 seconds.
				if(refreshFrequency != null && refreshFrequency.length() >0) {
					try {
						refreshFrequencyInSeconds = Integer.parseInt(refreshFrequency);	
						if(refreshFrequencyInSeconds <=0){
							IntroscopeLogger.getLogger().warn("Invalid RefreshFrequencyInSeconds for server "+serverURL+". Defaulting it to 15 seconds");
							refreshFrequencyInSeconds = AWebServerMonitor.kDefaultRefreshFrequencyInSeconds;
						}
					} catch (NumberFormatException nfe) {
						IntroscopeLogger.getLogger().warn("Error parsing refresh frequency for "+serverName+". Using default value of "+AWebServerMonitor.kDefaultRefreshFrequencyInSeconds+" seconds.");
					}

				} else {
					IntroscopeLogger.getLogger().warn("RefreshFrequencyInSeconds is either not available or empty for "+serverURL+
																	". Defaulting it to 15 seconds");
				}
				// Only create monitors for those configuration sections where
				// "Enabled" attribute value is true.
				if ("true".equalsIgnoreCase(enabled)) { 
					// Only enabled entries take a name, so a disabled entry never causes a rename.
					serverName=getUniqueDisplayName(discoveredServerNames, serverURL, serverName);
					configList.add(new WebServerConfig(serverName, serverURL,
							refreshFrequencyInSeconds,serverType,metricsURL, mode.concat(protocol)));
				}
			}
			WebServerConfig[] configArr = (WebServerConfig[]) configList.toArray(new WebServerConfig[0]);
			IntroscopeLogger.getLogger().info("Loaded " + configArr.length + " valid web server configuration(s).");
			return configArr;
		} catch (Throwable t) {
			IntroscopeLogger.getLogger().error("Error parsing configuration file. Will retry after "
												  + configFileReloadFrequencyInMinutes + " minute(s).", t);

			return null;
		}

	}

	private void stopWebServerEngine() {
		isStopped = true;
	}
	private class ShutdownThread extends Thread {
		public void run() {
			IntroscopeLogger.getLogger().info("Webserver Monitor Shutting down ...");
			cleanUp();
			IntroscopeLogger.getLogger().info("Webserver Monitor Shutdown complete.");
		}
	}
	
	/**
	 * Runs on the shutdown-hook thread. It stops the monitors before it sets the stop flag.
	 */
	private void cleanUp() {
		if(currentActiveMonitors != null) {
			for (int i = 0; i < currentActiveMonitors.length; i++) {
				if (currentActiveMonitors[i] != null) {
					currentActiveMonitors[i].stopMonitor();
				}
			}
		}
		stopWebServerEngine();	
	}
	
	/**
	 * A name already taken gets "_$" and the first free number added. If "web" and "web_$1" are
	 * taken, the next "web" becomes "web_$2". The name is then recorded, so one set must be used
	 * for a whole file.
	 */
	private String getUniqueDisplayName(HashSet discoveredServerNames,String serverURL,String serverName ) {
		// If the server name has been discovered earlier, append the String "_$<n>" to the serverName.
		// Make sure that this newly appended name is also not one of the discovered names.
		int count = 1;
		if(discoveredServerNames.contains(serverName)) {
			String tempName;
			do {
				tempName = serverName + "_$" + count++;
			} while(discoveredServerNames.contains(tempName));
			IntroscopeLogger.getLogger().warn("Discovered multiple WebServer configurations with the display name " 
												+ serverName
												+ ". Renaming the server with URL=" 
												+ serverURL 
												+ " to " 
												+ tempName);
			serverName = tempName;
		}
		discoveredServerNames.add(serverName);
		return serverName;
		
	}
}
