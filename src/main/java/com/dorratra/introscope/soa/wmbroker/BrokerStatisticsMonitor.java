package com.dorratra.introscope.soa.wmbroker;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerField;
import COM.activesw.api.client.BrokerNotInTerritoryException;
import COM.activesw.api.client.NativeStruct;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.soa.wmbroker.util.IWmBrokerAgentConstants;

import java.text.MessageFormat;
import java.util.Vector;

/**
 * Agent for reporting web methods broker server statistics,
 * including Broker Territory related metrics. A warning is logged once
 * when the broker is not in a territory.
 */
public class BrokerStatisticsMonitor implements IBrokerStatisticsMonitor
{
	/*To hold the messages to avoid frequently printing the warning/error messages*/
	private Vector<String> messages = new Vector<String>();
	
	/**
	 * Reports broker statistics and territory statistics to Introscope.
	 * 
	 * @param agent with the metrics are published.
	 * @param adminclient broker admin client on which metrics will be fetched.
	 */
	public void reportBrokerStatistics(IAgent agent, BrokerAdminClient adminclient)
	{

		// Declared outside the try so the territory warning in the catch block can name the
		// broker; any that were not fetched yet stay null there.
		String broker_host = null;
		String broker_port = null;
		String broker_name = null;
		
		try
		{
			broker_host = adminclient.getBrokerHost();
			broker_port = String.valueOf(adminclient.getBrokerPort());
			broker_name = adminclient.getBrokerName();
			
			String metricPrefix = MessageFormat.format("WebMethods Broker|Broker Server on {0} at {1}|Brokers|{2}", 
						new Object[]{broker_host,broker_port,broker_name});

			// Broker stats
			BrokerEvent broker_stats = adminclient.getBrokerStats();

			// report statistical fields available in Broker statistical event.
			int nMetric = IWmBrokerAgentConstants.objStatFields.length;
			// Each row of objStatFields pairs a metric path suffix (index 0) with the property
			// name to read from the stats event (index 1).
			for (int i = 0; i < nMetric; i++)
			{
				String metricpath = metricPrefix + IWmBrokerAgentConstants.objStatFields[i][0];
				String property_name = (String) IWmBrokerAgentConstants.objStatFields[i][1];

				// The property is read as text and parsed, so any numeric type the broker returns
				// is accepted; a missing property or a non-numeric value throws and ends the whole
				// report, including territory stats.
				long brokerStatValue = new Long(broker_stats.getProperty(property_name).toString()).longValue();

				DataRecorderFactory.createLongCounterDataRecorder(metricpath).recordCurrentValue(brokerStatValue);

			}

			//metrics for broker territory
			BrokerEvent brokerEvent = adminclient.getTerritoryStats();
			// Territory stats are only reported when an event comes back; a broker outside a
			// territory reaches the BrokerNotInTerritoryException handler instead, after the
			// broker stats are already recorded.
			if (brokerEvent != null)
			{
				String territoryPath = metricPrefix+"|Territory Stats|"+ (brokerEvent.getStringField("territoryName"));
				int brokerCount = brokerEvent.getSequenceFieldSize("brokers");
				// Reads the whole "brokers" sequence, from index 0 for its full size, as one field
				// whose value is an array of structs.
				BrokerField brokerField = brokerEvent.getSequenceField("brokers", 0, brokerCount);
				NativeStruct [] struct = (NativeStruct[]) brokerField.value;
				NativeStruct nativeStruct;
				
				// Each struct holds the figures of this broker's link to one other broker of the
				// territory. They are added up over all links, and the queue's highest length is the
				// highest of any link, so that no link's values are lost.
				long numEventsForwarded = 0, numEventsReceived = 0, numEventsEnqueued = 0;
				long queueLength = 0, queueByteSize = 0, queueHighestLength = 0;
				for (int i = 0; i < struct.length; i++)
				{
					nativeStruct = struct[i];
					// Event counts arrive as Integer and queue figures as Long; a different boxed
					// type fails the cast and is logged by the generic handler.
					numEventsForwarded += ((Integer) nativeStruct.getField("numEventsForwarded").value).intValue();
					numEventsReceived += ((Integer) nativeStruct.getField("numEventsReceived").value).intValue();
					numEventsEnqueued += ((Integer) nativeStruct.getField("numEventsEnqueued").value).intValue();
					queueLength += ((Long) nativeStruct.getField("queueLength").value).longValue();
					queueByteSize += ((Long) nativeStruct.getField("queueByteSize").value).longValue();
					queueHighestLength = Math.max(queueHighestLength, ((Long) nativeStruct.getField("queueHighestLength").value).longValue());
				}
				if (struct.length > 0)
				{
					DataRecorderFactory.createLongCounterDataRecorder( territoryPath+ "|Events:Number Forwarded" ).recordCurrentValue( numEventsForwarded );
					DataRecorderFactory.createLongCounterDataRecorder( territoryPath+ "|Events:Number Received" ).recordCurrentValue( numEventsReceived );
					DataRecorderFactory.createLongCounterDataRecorder( territoryPath+ "|Events:Number Enqueued" ).recordCurrentValue( numEventsEnqueued );
					DataRecorderFactory.createLongCounterDataRecorder( territoryPath+ "|Queue:Length" ).recordCurrentValue( queueLength );
					DataRecorderFactory.createLongCounterDataRecorder( territoryPath+ "|Queue:Byte Size" ).recordCurrentValue( queueByteSize );
					DataRecorderFactory.createLongCounterDataRecorder( territoryPath+ "|Queue:Highest Length" ).recordCurrentValue( queueHighestLength );
				}
			}
		}
		catch (BrokerNotInTerritoryException e)
		{
			String errmessage = "The Broker \""+broker_name+"@"+broker_host+":"+broker_port+"\" is is not a member of a territory." +
			"Cannot report territory metrics.";

			// The warning is only logged the first time per message text; repeats on later polls
			// drop to debug. The list grows by one entry per distinct broker text.
			if (messages.contains(errmessage))
			{
				BrokerServerMonitor.logger.debug(errmessage);
			}
			else
			{
				messages.add(errmessage);
				BrokerServerMonitor.logger.warn(errmessage);
			}	
		}
		catch (Exception e)
		{
			// Any other failure is logged by message only and the poll simply ends, so one bad
			// cycle does not stop later ones.
			BrokerServerMonitor.logger.error( e.getMessage() );
		}

	}
}
