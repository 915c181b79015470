/*
 * Decides from the per-server regular expressions which destinations, routes, bridges and channels
 * get monitored. It also decides whether a metric is reported, using its visibility and how its
 * level compares with the server's monitoring level.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.tibco.tibjms.admin.BridgeInfo;
import com.tibco.tibjms.admin.ChannelInfo;
import com.tibco.tibjms.admin.DestinationInfo;
import com.tibco.tibjms.admin.QueueInfo;
import com.tibco.tibjms.admin.RouteInfo;

import java.util.regex.Pattern;

public class TibcoEMSFilter
{
	/**
	 * Queues are checked against the queue regex and every other destination against the topic
	 * regex. Pattern.matches must match the whole name: "orders.*" accepts "orders.in", but
	 * "orders" does not.
	 */
	public static boolean applyRegexFilterOnDestination(DestinationInfo destinationInfo, TibcoEMSServerInstance server)
	{
		String destinationName = destinationInfo.getName();
		String inclusionString = null;
		if (destinationInfo instanceof QueueInfo)
		{
			inclusionString = server.getQueueFilterRegex();
		}
		else
		{
			inclusionString = server.getTopicFilterRegex();
		}

		// A null regex or "*" accepts every destination.
		if (inclusionString != null && !inclusionString.equals("*"))
			return Pattern.matches(inclusionString, destinationName);
		else
			return true;
	}
	
	/**
	 * Picks the route, bridge or channel regex that fits the component's type, then matches the
	 * component's whole name against it.
	 */
	public static boolean applyRegexOnOptionalComponents(Object component, TibcoEMSServerInstance server)
	{
		String routeName;
		String regex = null;
		String dest = null;
		if(component instanceof RouteInfo)
		{
			regex = server.getRouteFilterRegex();
			routeName = ((RouteInfo) component).getName();
			dest = routeName;
		}
		else if(component instanceof BridgeInfo)
		{
			BridgeInfo bridge = (BridgeInfo)component;
			regex = server.getBridgeFilterRegex();
			String brName = bridge.getName();
			dest = brName;
		}
		else if(component instanceof ChannelInfo)
		{
			ChannelInfo channel = (ChannelInfo)component;
			regex = server.getChannelFilterRegex();
			dest = channel.getName();
		}
		
		// "*" is compared without regard to case and accepts every name.
		if(regex.equalsIgnoreCase("*"))
				return true;
		
		return Pattern.matches(regex, dest);
	}
	
	/**
	 * Each component type whose regex is non-empty adds a letter, always in the order B, C, R.
	 * Example: bridge and route set with the channel regex empty gives "BR".
	 */
	public static String getOptionalMonitorThreads(TibcoEMSServerInstance server)
	{
		String monitoredThreads = "";
		if(!server.getBridgeFilterRegex().equalsIgnoreCase(""))
			monitoredThreads = "B";
		if(!server.getChannelFilterRegex().equalsIgnoreCase(""))
			monitoredThreads = monitoredThreads.concat("C");
		if(!server.getRouteFilterRegex().equalsIgnoreCase(""))
			monitoredThreads = monitoredThreads.concat("R");		
		return monitoredThreads;
	}
	
	/**
	 * Starts from true, and each rule can only turn it false.
	 */
	public static boolean shouldReportMetric(int visibility, String serverLevel, String metricLevel)
	{
		boolean reportMetric = true;
		// The visibility rule applies only when the XML metric list loaded without error; then a
		// visibility of 0 hides the metric whatever its level.
		if(TibcoEMSContext.isMLXMLLoaded() && !TibcoEMSContext.isErrorWithXMLFile())
		{
			if (visibility == 0)
			reportMetric = false;
		}
		// Example: server level "Minimum" with metric level "Recommended" gives false. Server
		// level "Recommended" hides only "Full" metrics. Any other server level leaves just the
		// visibility rule.
		if(serverLevel.equalsIgnoreCase("Recommended"))
		{
			if (metricLevel.equalsIgnoreCase("Full"))
				reportMetric = false;
		}
		else if(serverLevel.equalsIgnoreCase("Minimum"))
		{
			if ((!metricLevel.equalsIgnoreCase("Minimum")))
				reportMetric = false;
		}
		return reportMetric;
	}
}
