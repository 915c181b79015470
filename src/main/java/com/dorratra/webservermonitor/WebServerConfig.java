package com.dorratra.webservermonitor;

/*
 * This class would be used to hold the config data corresponding to a single WebServer.
 */
public class WebServerConfig {
	String fServerURL;
	String fServerName;
	int fRefreshFrequencyInSeconds;
	String fServerType;
	String fMetricsURL;
	/**
	 * Kept as given; this class does not check it.
	 */
	String fmode;

	public WebServerConfig(String name, String serverURL,
			int refreshFrequencyInSeconds, String serverType, String metricsURL,
			String mode) {
		fServerName = name;
		fServerURL = serverURL;
		fRefreshFrequencyInSeconds = refreshFrequencyInSeconds;
		fServerType = serverType;
		fMetricsURL = metricsURL;
		fmode = mode;
	}
}
