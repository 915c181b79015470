/*
 * Reports EMS route metrics through TibjmsAdmin under "<server path>|Routes|<route>|", with
 * "Status:" or "Configuration:" before each metric name. initialize must run first to set the
 * admin handle, server instance and path. startDynamicMonitoring fetches the routes and reruns
 * startStaticMonitoring when their count grows. It then sends status values for each non-null
 * route that passes the optional-component filter. Metric names here are fixed in the code, not
 * taken from a table.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.tibco.tibjms.admin.RouteInfo;
import com.tibco.tibjms.admin.StatData;
import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.dorratra.org.apache.log4j.Logger;

public class TibcoEMSRouteMonitor implements TibcoEMSBaseMonitor {
	
	private static Logger logger = Logger.getLogger(TibcoEMSRouteMonitor.class);

	/***************************************************************************************
	 * Fields
	 ***************************************************************************************/
	private int MAX_RETRY_COUNT = 3;
	private TibjmsAdmin tibjmsAdmin;
	private TibcoEMSServerInstance serverIns;
	private String routeMetricPath;
	/**
	 * Holds the highest route count seen so far, starting at 0, so static metrics are resent only
	 * when the count rises above it.
	 */
	private int numberOfRoutes;

	@Override
	public int getMAX_RETRY_COUNT() {
		return MAX_RETRY_COUNT;
	}

	@Override
	public void initialize(TibjmsAdmin adm, TibcoEMSServerInstance pServerIns) {
		tibjmsAdmin = adm;
		this.serverIns = pServerIns;
		this.routeMetricPath = pServerIns.getServerMetricPath();
		// For server path "Srv" this gives "Srv|Routes|".
		routeMetricPath = this.routeMetricPath.concat("|Routes|");
	}

	@Override
	public void startDynamicMonitoring() throws TibjmsAdminException {

		RouteInfo[] routes = tibjmsAdmin.getRoutes();
		if (routes.length > this.numberOfRoutes) {
			startStaticMonitoring();
			// Unlike the queue monitor, this loop keeps using the array fetched at the start of
			// this method, even though startStaticMonitoring does its own fetch.
			this.numberOfRoutes = routes.length;

		}
		for (int i = 0; i < routes.length; i++) {

			if (routes[i] != null
					&& com.dorratra.soaextension.tibcoems.agent.TibcoEMSFilter
							.applyRegexOnOptionalComponents(routes[i],
									serverIns)) {
				getDynamicRouteMetrics(routes[i]);
			}
		}
	}
  public void getDynamicRouteMetrics(RouteInfo currRoute) throws TibjmsAdminException
{
  String routeName = currRoute.getName();
  // '|' separates metric path segments, so names containing it or ':' are rewritten first.
  if(routeName.indexOf(':')!= -1||routeName.indexOf('|')!= -1)
    routeName = TibcoEMSMetricReporter.replace(routeName);
  String currRoutePrefix = routeMetricPath.concat(routeName+"|"+"Status:");
  // The numeric value is inverted: a connected route reports 0 and a disconnected one reports 1,
  // so any nonzero value marks a down route.
  int isConnectedValue  = 1; // false
  if(currRoute.isConnected())
    isConnectedValue = 0; // true
  TibcoEMSMetricReporter.sendStringMetric(currRoutePrefix.concat("Is Connected"),String.valueOf(currRoute.isConnected()));
  TibcoEMSMetricReporter.sendNumericMetric(currRoutePrefix.concat("Is Connected Value"), isConnectedValue);
  TibcoEMSMetricReporter.sendStringMetric(currRoutePrefix.concat("Stalled Destinations"),String.valueOf(currRoute.isStalled()));
  // Backlog count and size are sent only when isOldVersion reports false for this server.
  if(!TibcoEMSThreadBuilder.isOldVersion(serverIns))
  {	  
   TibcoEMSMetricReporter.sendNumericMetric(currRoutePrefix.concat("Backlog Count"), currRoute.getBacklogCount());
   TibcoEMSMetricReporter.sendNumericMetric(currRoutePrefix.concat("Backlog Size"), currRoute.getBacklogSize());
  }
  
  // statistics from the route
  StatData inboundStat = currRoute.getInboundStatistics();
  StatData outboundStat = currRoute.getOutboundStatistics(); 
  // The inbound and outbound byte and message rates are all sent as average metrics.
  TibcoEMSMetricReporter.sendAverageMetric(currRoutePrefix.concat("Inbound Byte Rate"), inboundStat.getByteRate());
  TibcoEMSMetricReporter.sendAverageMetric(currRoutePrefix.concat("Inbound Message Rate"), inboundStat.getMessageRate());
  TibcoEMSMetricReporter.sendAverageMetric(currRoutePrefix.concat("Outbound Byte Rate"), outboundStat.getByteRate());
  TibcoEMSMetricReporter.sendAverageMetric(currRoutePrefix.concat("Outbound Message Rate"), outboundStat.getMessageRate());
}


	@Override
	public void startStaticMonitoring() throws TibjmsAdminException {

		RouteInfo[] routes = tibjmsAdmin.getRoutes();
		for (int i = 0; i < routes.length; i++) {

			if (routes[i] != null
					&& com.dorratra.soaextension.tibcoems.agent.TibcoEMSFilter
							.applyRegexOnOptionalComponents(routes[i],
									serverIns)) {
				getStaticRouteMetrics(routes[i]);
			}
		}
	}

	public void getStaticRouteMetrics(RouteInfo currRoute)
			throws TibjmsAdminException {

		String routeName = currRoute.getName();
		if (routeName.indexOf(':') != -1 || routeName.indexOf('|') != -1)
			routeName = TibcoEMSMetricReporter.replace(routeName);

		String currRoutePrefix = routeMetricPath.concat(routeName
				+ "|" + "Configuration:");

		String zoneType = null;
		// Zone code 0 maps to "mhop" and 1 to "1hop"; any other code is reported as "Unknown"
		// rather than failing.
		short t = currRoute.getZoneType();
		if (t == 0) // MHOP
			zoneType = "mhop";
		else if (t == 1) // 1 - HOP
			zoneType = "1hop";
		else
			zoneType = "Unknown";

		TibcoEMSMetricReporter.sendStringMetric(currRoutePrefix
				.concat("Zone Type"), zoneType);
		TibcoEMSMetricReporter.sendStringMetric(currRoutePrefix
				.concat("Zone Name"), currRoute.getZoneName());
		TibcoEMSMetricReporter.sendStringMetric(currRoutePrefix
				.concat("Remote Server URL"), currRoute.getURL());
		String routeType = "Passive";
		// Configured routes are reported as "Active" and all others as "Passive".
		if (currRoute.isConfigured())
			routeType = "Active";
		TibcoEMSMetricReporter.sendStringMetric(currRoutePrefix
				.concat("Route Type"), routeType);
	}
}
