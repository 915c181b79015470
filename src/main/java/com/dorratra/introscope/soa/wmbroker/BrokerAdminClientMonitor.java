/*
 * Combines a broker admin connection with a polling task that runs forever. On each pass it gives
 * itself and the current agent to every statistics monitor from ClientBrokerStatisticsMonitor,
 * then sleeps for the configured broker interval. An interrupted sleep is caught and logged, so
 * the loop keeps going.
 */
package com.dorratra.introscope.soa.wmbroker;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerConnectionDescriptor;
import COM.activesw.api.client.BrokerException;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.soa.wmbroker.util.WmBrokerAgentConfig;

public class BrokerAdminClientMonitor extends BrokerAdminClient implements Runnable {
	/**
	 * Fetched once when the client is built, so every pass reuses the same set of monitors.
	 */
	private final IBrokerStatisticsMonitor[] stats_monitor = ClientBrokerStatisticsMonitor.getIBrokerStatisticsMonitors();
	/**
	 * Read once from the config at construction and passed to Thread.sleep, so the value is in
	 * milliseconds.
	 */
	private final long sleepTime = WmBrokerAgentConfig.createInstance().getBroker_interval();

	/*
	 * This is a wrapper class for BrokerAdminClient 
	 */
	public BrokerAdminClientMonitor(
		String broker_host,
		String broker_name,
		String client_id,
		String client_group,
		String app_name,
		BrokerConnectionDescriptor desc)
		throws BrokerException {
		super(broker_host, broker_name, client_id, client_group, app_name, desc);
	}

	/*
	 * This objects runs a thread for individual  Brokers to generate and publish the metrics
	 */
	public void run() {
			int i;
			while (true) {
				for (i = 0; i < stats_monitor.length; i++) {
					try {
						// The agent is looked up again for each monitor on each pass, so an agent
						// that becomes available later is picked up. A missing agent skips only
						// that monitor for this pass.
						stats_monitor[i].reportBrokerStatistics(AgentShim.getAgent(), this);
					} catch (AgentNotAvailableException e) {
						BrokerServerMonitor.logger.error(e.getMessage());
					}
				}
				try 
				{
					Thread.sleep(sleepTime);
				} catch (Exception e) {
					BrokerServerMonitor.logger.error(e.getMessage());
				}
			}
				
	}
}
