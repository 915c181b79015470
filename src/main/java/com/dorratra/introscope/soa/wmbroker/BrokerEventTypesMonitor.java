/*
 * For one broker, reads the names of all document types and fetches the statistics event for each.
 * From each event it records six integer fields as long counters, under a path built from the
 * broker's host, port and name plus the type name. Any exception ends the rest of that call's
 * types and is logged by its message only, so types after the failing one get no value until the
 * next pass.
 */
package com.dorratra.introscope.soa.wmbroker;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerEvent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.api.DataRecorderFactory;

import java.text.MessageFormat;

public final class BrokerEventTypesMonitor implements IBrokerStatisticsMonitor {

	/*
	 * the following method generates and publishes metrics of 
	 * "document types"
	 */
	public final void reportBrokerStatistics(
		IAgent agent,
		BrokerAdminClient brokerAdminClient) {
		try {
			String broker_host = brokerAdminClient.getBrokerHost();
			// The port is turned into a String before formatting because MessageFormat would group
			// a number by locale. For example 6849 could become "6,849" inside the path.
			String broker_port =
				String.valueOf(brokerAdminClient.getBrokerPort());
			String broker_name = brokerAdminClient.getBrokerName();
			// Example: host "h1", port "6849" and broker "b" give "WebMethods Broker|Broker Server
			// on h1 at 6849|Brokers|b".
			String metricPrefix =
				MessageFormat.format(
					"WebMethods Broker|Broker Server on {0} at {1}|Brokers|{2}",
					new Object[] {
					broker_host,
					broker_port,
					broker_name });

			String metricPath = metricPrefix + "|Document Types";
			String subscriptionName =
				metricPrefix + ":Number of Client Subscriptions";

			// Collect event stats
			String[] eventTypeNames = brokerAdminClient.getEventTypeNames();
			// A null or empty name array records nothing for this pass.
			int nEventTypeNames = 0;
			if (eventTypeNames != null
				&& (nEventTypeNames = eventTypeNames.length) > 0) {
				String actualEvent;
				for (int i = 0; i < nEventTypeNames; i++) {
					actualEvent = eventTypeNames[i];
					// "::" is replaced first so that it becomes one underscore, not two. Example:
					// "pkg::Doc:v1" becomes "pkg_Doc:v1" here and "pkg_Doc_v1" on the next line.
					// With only the single-colon replace it would be "pkg__Doc_v1".
					String event = actualEvent.replace("::", "_");
					// Replace ":" with "_" in event type names to preserve the ":" for delimiters in metric path
					String eventMetricName =
						metricPath + "|" + event.replace(":", "_");
					// Stats are looked up with the original type name, because the underscore form
					// exists only in the metric path.
					BrokerEvent brokerEvent =
						brokerAdminClient.getEventTypeStats(actualEvent);

					// The part after ":" names the metric itself, and the part before it is the
					// path. The integer field is widened to long for the counter.
					DataRecorderFactory.createLongCounterDataRecorder(
						eventMetricName + ":Number of Client Subscriptions")
						.recordCurrentValue(brokerEvent.getIntegerField("numClientSubscriptions"));
					DataRecorderFactory.createLongCounterDataRecorder(
						eventMetricName + ":Number of Events Published")
						.recordCurrentValue(brokerEvent.getIntegerField("numEventsPublished"));
					DataRecorderFactory.createLongCounterDataRecorder(
						eventMetricName + ":Number of Events Delivered")
						.recordCurrentValue(brokerEvent.getIntegerField("numEventsDelivered"));
					DataRecorderFactory.createLongCounterDataRecorder(
						eventMetricName + ":Number of Forwards Received")
						.recordCurrentValue(brokerEvent.getIntegerField("numForwardsReceived"));
					DataRecorderFactory.createLongCounterDataRecorder(
						eventMetricName + ":Number of Groups Can Publish")
						.recordCurrentValue(brokerEvent.getIntegerField("numGroupsCanPublish"));
					DataRecorderFactory.createLongCounterDataRecorder(
						eventMetricName + ":Number of Groups Can Subscribe")
						.recordCurrentValue(brokerEvent.getIntegerField("numGroupsCanSubscribe"));

				}
			}

		} catch (Exception e) {
			BrokerServerMonitor.logger.error(e.getMessage());
		}


	}
}
