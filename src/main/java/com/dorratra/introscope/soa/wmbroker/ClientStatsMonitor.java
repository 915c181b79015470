/*
 * Collects per-client statistics for a chosen set of client groups on one broker and records each
 * figure as a counter under a path built from the broker's host, port and name, the group and the
 * client id. The groups come from configuration or, when that names none specifically, from the
 * broker itself. Each group is read inside its own try block, so a failure for one group is logged
 * and the loop goes on to the next. The messages vector lives as long as the instance, so a
 * missing group is warned about once and later repeats go to debug.
 */
package com.dorratra.introscope.soa.wmbroker;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerClientInfo;
import COM.activesw.api.client.BrokerClientSession;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerUnknownClientGroupException;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.soa.wmbroker.util.WmBrokerAgentConfig;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

//*
//* Monitoring client stats for all the clients of a client group
//* 
//* The config property "BrokerClientStatClientgroups" holds a comma separated list of the client groups 
//* for which the admin client stats will be collected. If this field is not configured (or) set to value "*" 
//* or "ALL", all client groups on the specified Broker will be taken for monitoring metrics.
//*
//*/
public class ClientStatsMonitor implements IBrokerStatisticsMonitor
{
	/*To hold the messages to avoid frequently printing the warning/error messages*/
	private Vector<String> messages = new Vector<String>();
	
	
	/**
	 * Reports the client stats for all the clients on the Broker to Introscope.
	 * 
	 * @param agent with the metrics are published.
	 * @param brokerAdminClient broker admin client on which metrics will be fetched.
	 */
	public void reportBrokerStatistics(IAgent agent, BrokerAdminClient brokerAdminClient)
	{
		// This outer try covers the broker identity lookups, the configuration read and the group
		// listing; a failure in any of them skips every group for this call.
		try
		{
			String broker_host = brokerAdminClient.getBrokerHost();
			String broker_port = String.valueOf(brokerAdminClient.getBrokerPort());
			String broker_name = brokerAdminClient.getBrokerName();
			
			String[] arrClientGroups = null;
			
			String configClientGroups=WmBrokerAgentConfig.createInstance().getBrokerClientStatClientgroups();
			// A null value, exactly "*", or "ALL" in any letter case selects every group the
			// broker reports; any other value is read as a list of names.
			if( configClientGroups==null || configClientGroups.equals("*") || configClientGroups.equalsIgnoreCase("ALL") )
			{
				arrClientGroups = brokerAdminClient.getClientGroupNames();
			}
			else
			{        
				ArrayList<String> lstClientGroups = new ArrayList<String>();
				// Tokens are kept as they stand, so "a, b" gives "a" and " b" with its leading
				// space. A value made only of commas gives no tokens, and then no group is
				// reported.
				StringTokenizer client_group_tokens = new StringTokenizer(configClientGroups,",");
				while( client_group_tokens.hasMoreTokens() )
				{
					lstClientGroups.add(client_group_tokens.nextToken());
				};	
				arrClientGroups = lstClientGroups.toArray(new String[0]);
			}
			    
			
			
			for(int m=0;m<arrClientGroups.length;m++)
			{
				String client_group_name = arrClientGroups[m];
				BrokerServerMonitor.logger.debug( "Getting client stat for ClientGroup:" + client_group_name );
				
			    String metricPath = MessageFormat.format("WebMethods Broker|Broker Server on {0} at {1}|Brokers|{2}|Client Groups|{3}|Clients", new Object[]{broker_host,broker_port,broker_name,client_group_name});
				
				try
				{
					// For a name the broker lacks this throws BrokerUnknownClientGroupException,
					// which is handled below for this group alone.
					String[] client_ids = brokerAdminClient.getClientIdsByClientGroup( client_group_name );
					for (int i = 0; i < client_ids.length; i++)
					{
						String client_id = client_ids[i];
						BrokerEvent brokerEvent = brokerAdminClient.getClientStatsById(client_id);
						BrokerClientInfo clientInfo = brokerAdminClient.getClientInfoById(client_id);
						BrokerClientSession[] client_sessions = clientInfo.sessions;
						
						// Each colon in the client id becomes an underscore before the id goes
						// into the metric path, so "host:1234" is recorded as "host_1234".
						String metricClientName = client_id.replace(":","_");
						String eventMetricName = metricPath + "|" + metricClientName;
						
						
						// publish client specific metrics based on the broker event properties
						DataRecorderFactory.createLongCounterDataRecorder( eventMetricName + "|Events:Published" ).recordCurrentValue( brokerEvent.getIntegerField("numEventsPublished") );
						DataRecorderFactory.createLongCounterDataRecorder( eventMetricName + "|Events:Delivered" ).recordCurrentValue( brokerEvent.getIntegerField("numEventsDelivered") );
						// Published, Delivered and the three queue figures are always recorded;
						// the fields checked with isFieldSet are recorded only when the event
						// carries them, so their metrics are absent for that client rather than
						// zero.
						if( brokerEvent.isFieldSet("numEventsQueued") )
							DataRecorderFactory.createLongCounterDataRecorder( eventMetricName + "|Events:Queued" ).recordCurrentValue( brokerEvent.getIntegerField("numEventsQueued") );
						
						if( brokerEvent.isFieldSet("numEventsUnacked") )
							DataRecorderFactory.createLongCounterDataRecorder( eventMetricName + "|Events:Unacked" ).recordCurrentValue( brokerEvent.getIntegerField("numEventsUnacked") );
						
						if( brokerEvent.isFieldSet("numEventsRetrieved") )
							DataRecorderFactory.createLongCounterDataRecorder( eventMetricName + "|Events:Retrieved" ).recordCurrentValue( brokerEvent.getIntegerField("numEventsRetrieved") );
						
						if( brokerEvent.isFieldSet("lastRetrieveSession") )
							DataRecorderFactory.createLongCounterDataRecorder( eventMetricName + "|Session:Last Retrieve" ).recordCurrentValue( brokerEvent.getIntegerField("lastRetrieveSession") );
						if( brokerEvent.isFieldSet("lastConnectSession") )
							DataRecorderFactory.createLongCounterDataRecorder( eventMetricName + "|Session:Last Connect" ).recordCurrentValue( brokerEvent.getIntegerField("lastConnectSession") );
						if( brokerEvent.isFieldSet("lastDisconnectSession") )
							DataRecorderFactory.createLongCounterDataRecorder( eventMetricName + "|Session:Last Disconnect" ).recordCurrentValue( brokerEvent.getIntegerField("lastDisconnectSession"));
						
						
						// The queue figures are read as long fields, while the event and session
						// figures above are read as integers.
						DataRecorderFactory.createLongCounterDataRecorder( eventMetricName + "|Queue:Length" ).recordCurrentValue( brokerEvent.getLongField("queueLength") );
						DataRecorderFactory.createLongCounterDataRecorder( eventMetricName + "|Queue:Byte Size" ).recordCurrentValue( brokerEvent.getLongField("queueByteSize") );
						DataRecorderFactory.createLongCounterDataRecorder( eventMetricName + "|Queue:Highest Length" ).recordCurrentValue( brokerEvent.getLongField("queueHighestLength") );
						
						if( brokerEvent.isFieldSet("queueScans") )
							DataRecorderFactory.createLongCounterDataRecorder( eventMetricName + "|Queue:Scans" ).recordCurrentValue( brokerEvent.getLongField("queueScans") );
						
					}
					
				}
				catch (BrokerUnknownClientGroupException unknownCGEx)
				{
					// The text names both the group and the broker, so the check against messages
					// suppresses repeats per group and per broker; the same missing group on
					// another broker still gets its own warning.
					String errmessage = "Client Group '"+client_group_name+"' is not found on the Broker \""+broker_name+"@"+broker_host+":"+broker_port+"\"." +
														"Cannot report metrics for this Client group.";
					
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
					// Any other failure for this group logs only the exception's message, and the
					// loop moves on to the next group.
					BrokerServerMonitor.logger.error( e.getMessage() );
					
				}
				
			}
			
			
		}
		catch (Exception e)
		{
			BrokerServerMonitor.logger.error( e.getMessage() );
			
		}
	}
}
