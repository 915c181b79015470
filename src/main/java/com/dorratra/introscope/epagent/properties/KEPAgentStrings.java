/*
 * Builds names under the "EPAgent" root joined with "|", e.g. "EPAgent|Config".
 */
package com.dorratra.introscope.epagent.properties;

public interface KEPAgentStrings
{
	String kMetricNode = "EPAgent"; 
	String kConfigNode = kMetricNode + "|Config"; 
	String kPluginNode = kMetricNode + "|Plugins";
	String kNetworkServerNode = kMetricNode + "|Network Data";
	String kHttpServerNode = kMetricNode + "|HTTP Server";  
}
