/*
 * Names the system properties and defaults for the WebSphere probe. WASAutoProbe reads the enable
 * key, default true, and both plugin keys, whose values are comma-separated class names loaded and
 * instantiated in listed order.
 */
package com.dorratra.introscope.api.websphere;

interface KWASAutoProbeKeys {
	  public static final String kKey_Enable = "com.dorratra.introscope.probebuilder.websphere.enable";
	  public static final String kKey_HomeDirectory = "com.dorratra.introscope.probebuilder.websphere.homeDirectory";
	  public static final String kDefaultHomeDirectory = "wily";
	  public static final String kKey_PropertiesFileName = "com.dorratra.introscope.probebuilder.websphere.propertiesFile";
	  public static final String kDefaultPropertiesFileName = "AutoProbe.properties";
	  public static final String kClassLoaderPlugins = "com.dorratra.introscope.api.websphere.classloaderPlugins";
	  public static final String kWASPreprocessorPlugins = "com.dorratra.introscope.api.websphere.waspreprocessorPlugins";
	}
