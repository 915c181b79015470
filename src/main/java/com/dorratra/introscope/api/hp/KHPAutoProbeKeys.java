/*
 * System property names and their defaults for the HP auto probe, covering the enable switch, home
 * directory and properties file name, plus an argument name for the properties file.
 */
package com.dorratra.introscope.api.hp;

interface KHPAutoProbeKeys {
	public static final String kKey_Enable = "com.dorratra.introscope.probebuilder.hp.enable";
	public static final String kKey_HomeDirectory = "com.dorratra.introscope.probebuilder.hp.homeDirectory";
	public static final String kDefaultHomeDirectory = "wily";
	public static final String kKey_PropertiesFileName = "com.dorratra.introscope.probebuilder.hp.propertiesFile";
	public static final String kDefaultPropertiesFileName = "AutoProbe.properties";
		
	public static final String kArgumentPropertiesFileName = "propertiesFile";
	
}
