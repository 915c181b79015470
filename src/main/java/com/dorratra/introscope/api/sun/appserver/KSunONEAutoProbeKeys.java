/*
 * Names the system property read to switch the Sun auto probe.
 */
package com.dorratra.introscope.api.sun.appserver;

interface KSunONEAutoProbeKeys {
	  public static final String kKey_Enable = "com.dorratra.introscope.probebuilder.sun.appserver.enable";
}
