package com.dorratra.introscope.soa.wmbroker;

public class ClientBrokerStatisticsMonitor
{
	
	/**
	 * creates the broker statistics monitors and returns them as an array
	 */
	public static IBrokerStatisticsMonitor[] getIBrokerStatisticsMonitors()
	{
		// Order here is the order the monitors are built and returned; each is a separate instance
		// holding its own deduplicated messages.
		IBrokerStatisticsMonitor[] stats_monitor = new IBrokerStatisticsMonitor[4];
		stats_monitor[0] = new BrokerStatisticsMonitor();
		stats_monitor[1] = new BrokerEventTypesMonitor();
		stats_monitor[2] = new ClientGroupStatsMonitor();
		stats_monitor[3] = new ClientStatsMonitor();
		return stats_monitor;
	}
	
}
