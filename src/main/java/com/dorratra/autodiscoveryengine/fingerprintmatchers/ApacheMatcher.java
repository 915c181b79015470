package com.dorratra.autodiscoveryengine.fingerprintmatchers;

import com.dorratra.webservermonitor.GlobalConstants;

public class ApacheMatcher extends AWebServerMatcher {

	private String fServerType;

	public ApacheMatcher(String serverType) {
		super();
		fServerType = serverType;
	}

	public String getServerTypeName() {
		return fServerType;
	}

	protected String getDefaultEPMonitorConfigFile() {
		return "WebServerConfig.xml";
	}

	public String getCategoryDisplayName() {
		return GlobalConstants.apacheFamily;
	}
	
	/**
	 * For "a:b:c" this returns "b.c"; without a colon the type is returned whole.
	 */
	public String getSubCategoryDisplayName() {
		
		// Standard server type case
		if(fServerType.indexOf(':') == -1) return fServerType;
		
		// Qualified type: the part after the first colon, with colons turned into dots
		else return fServerType.substring(fServerType.indexOf(':')+1).replace(':', '.');
	}
}
