package com.dorratra.introscope.soa.wmbroker;

import COM.activesw.api.client.BrokerAdminClient;

import com.dorratra.introscope.agent.IAgent;

/**
 * Interface to be implemented by broker server monitors
 */
public interface IBrokerStatisticsMonitor
{
	/**
	 * Reports broker statistics to Introscope.
	 * 
	 * @param agent with the metrics are published.
	 * @param brokerAdminClient broker admin client on which metrics will be fetched.
	 */
	public void reportBrokerStatistics(IAgent agent, BrokerAdminClient brokerAdminClient);
}
