package com.dorratra.introscope.soa.wmbroker;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerEvent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.api.DataRecorderFactory;

import java.text.MessageFormat;

/**
 * Agent for reporting web methods broker client group statistics.
 */
public class ClientGroupStatsMonitor implements IBrokerStatisticsMonitor
{
	/**
	 * Reports the client group stats for all the client groups on the Broker to Introscope.
	 * 
	 * @param agent with the metrics are published.
	 * @param brokerAdminClient broker admin client on which metrics will be fetched.
	 */
	public void reportBrokerStatistics(IAgent agent, BrokerAdminClient brokerAdminClient)
	{
		try
		{
			String broker_host = brokerAdminClient.getBrokerHost();
			String broker_port = String.valueOf(brokerAdminClient.getBrokerPort());
			String broker_name = brokerAdminClient.getBrokerName();
			
			String metricPath = MessageFormat.format("WebMethods Broker|Broker Server on {0} at {1}|Brokers|{2}|Client Groups", new Object[]{broker_host,broker_port,broker_name});
			
			// If the broker has no client groups the loop does nothing and no metrics are
			// recorded.
			String[] clientGroupNames = brokerAdminClient.getClientGroupNames();
			
			for (int i = 0; i < clientGroupNames.length; i++)
			{
				String clientGroupName = clientGroupNames[i];
				String eventMetricName = metricPath + "|" + clientGroupName;
				// Stats are fetched per group, so one failing group throws into the outer catch
				// and skips every group after it.
				BrokerEvent brokerEvent = brokerAdminClient.getClientGroupStats(clientGroupName);
				
				
				// publish client group specific metrics based on the broker event properties
				DataRecorderFactory.createLongCounterDataRecorder( eventMetricName + ":Number of Events Published" ).recordCurrentValue(brokerEvent.getIntegerField("numEventsPublished"));
				
				// Both counters are recorded for every group; a missing field throws and ends the
				// loop.
				DataRecorderFactory.createLongCounterDataRecorder( eventMetricName + ":Number of Events Delivered" ).recordCurrentValue(brokerEvent.getIntegerField("numEventsDelivered"));
				
			}
		}
		catch (Exception e)
		{
			// Only the exception message is logged; a null message logs as null.
			BrokerServerMonitor.logger.error( e.getMessage() );
			
		}
	}
}
