/*
 * Names the system properties and defaults for the WebLogic probe; PreProcessor reads the enable
 * key with a default of true, so only a value other than true (ignoring case) disables it.
 */
package com.dorratra.introscope.api.weblogic;

interface KIntroscopeClassLoaderHookKeys {
	  public static final String kKey_Enable = "com.dorratra.introscope.probebuilder.weblogic.enable";
	  public static final String kKey_HomeDirectory = "com.dorratra.introscope.probebuilder.weblogic.homeDirectory";
	  public static final String kDefaultHomeDirectory = "wily";
	  public static final String kKey_PropertiesFileName = "com.dorratra.introscope.probebuilder.weblogic.propertiesFile";
	  public static final String kDefaultPropertiesFileName = "AutoProbe.properties";
	}
