/*
 * Polls the server's storage statistics at the configured broker interval. On each pass it reads
 * the "sessions" sequence. For each session it records the session URL as a string metric and four
 * KB values as long counters. For each file in that session's "stats" sequence, it records the
 * file name and three KB values under a "File Statistics" branch named after the file's base name.
 * Paths start with the server host and active port. A BrokerException skips the rest of that pass,
 * and each pass, failed or not, ends with a sleep.
 */
package com.dorratra.introscope.soa.wmbroker;

import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerField;
import COM.activesw.api.client.BrokerServerClient;
import COM.activesw.api.client.NativeSequence;
import COM.activesw.api.client.NativeSequenceField;
import COM.activesw.api.client.NativeStruct;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.api.DataRecorderFactory;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.soa.wmbroker.util.WmBrokerAgentConfig;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;

import java.text.MessageFormat;

/**
 * This class runs a polling loop on the BrokerServerClient at the configured
 * broker interval to get data from the getStorageStats method
 */
public class BrokerServerStorageStatsMonitor implements Runnable {
    /**
     * The shared server connection, which is also used by BrokerServerMonitor for destroy.
     */
    private final BrokerServerClient brokerServerClient;
    /**
     * Used only to get the data accumulator factory for string metrics.
     */
    private final IAgent fAgent;
    
    /** Sleep interval between two reports */
    private final long sleepTime;

	public BrokerServerStorageStatsMonitor(BrokerServerClient brokerServerClient, IAgent agent)
	{
		this.brokerServerClient=brokerServerClient;
		this.fAgent=agent;
		// Read once at construction, in milliseconds for Thread.sleep.
		sleepTime = WmBrokerAgentConfig.createInstance().getBroker_interval();
		
	}
	
	// This method runs the thread 
	@Override
	public void run() 
	{
		while (true){
			try {
					// Fetched again on each pass instead of being kept in a field.
					DataAccumulatorFactory fDataAccFactory = fAgent.IAgent_getDataAccumulatorFactory();
					BrokerEvent brokerEvent = brokerServerClient.getStorageStats();
					int sessionCounter = brokerEvent.getSequenceFieldSize("sessions");
					// Reads the whole sequence, from index 0 to its full size.
					BrokerField brokerField = brokerEvent.getSequenceField("sessions", 0, sessionCounter);
					// Example: host "h1" and port 6849 give "...|Broker Server on h1 at
					// 6849|Utilization|Storage Statistics|". The trailing "|" lets session_usage
					// become the next path segment.
					String metricPathPrefix =
					MessageFormat.format("WebMethods Broker|Broker Server on {0} at {1}|Utilization|Storage Statistics|",
									new Object[] { 
									brokerServerClient.getHostName(),
									String.valueOf(brokerServerClient.getActivePort())});
					
					
					String metricPath =null;
					NativeStruct[] struct = (NativeStruct[])brokerField.value;

					for(int i = 0; i < struct.length; i++){
						NativeStruct nativeStruct = struct[i];
						// Reset for each session so a path from the previous session is never
						// reused.
						metricPath=null;
						try{
							// Example: session_usage "Log" gives ".../Storage Statistics|Log", and
							// its URL is recorded under ".../Log:Session URL".
							metricPath = metricPathPrefix + (String)nativeStruct.getField("session_usage").value;
							BrokerServerMonitor.logger.debug("BrokerServerStorageStatsMonitor.metricPath" + metricPath + ":Session URL" + " " + (String)nativeStruct.getField("session_url").value);
							fDataAccFactory.getStringEveryEventDataAccumulator(metricPath + ":Session URL").IStringEveryEventDataAccumulator_addString((String)nativeStruct.getField("session_url").value);
						
						}
						catch(BadlyFormedNameException e )
						{
							BrokerServerMonitor.logger.error(e.getMessage());
						}
						catch (ConflictingTypesException e) {
							BrokerServerMonitor.logger.error(e.getMessage());
						}
						
						// record logs its own failures, so one missing or wrongly typed field does
						// not stop the other metrics.
						record(metricPath + ":Max Transaction (KB)", "max_transaction_kbytes", nativeStruct, fDataAccFactory);
						
						
						
						record(metricPath + ":Max KB Available", "max_kbytes_available", nativeStruct, fDataAccFactory);
						
						
						
						record(metricPath + ":Current KB Reserved", "current_kbytes_reserved", nativeStruct, fDataAccFactory);
						
						
						record(metricPath + ":Current KB in Use", "current_kbytes_inuse", nativeStruct, fDataAccFactory);
						
						NativeSequenceField statsField = (NativeSequenceField)nativeStruct.getField("stats");
						NativeSequence sequence = (NativeSequence)statsField.value;
						// Takes every file entry of this session's statistics sequence.
						NativeStruct[] structArray = (NativeStruct[])sequence.getElements(0, sequence.getLength());

						for(int j = 0; j < structArray.length; j++)
						{
							String statsPath = null;
							NativeStruct fileStruct = structArray[j];
							String fileName=(String)fileStruct.getField("file_name").value;
							
							// Finds the base name. "/data/broker/log.qs" has its last "/" at 12,
							// which gives "log.qs". "C:\qs\a.qs" has no "/", so the last "\" at 5
							// is used, which gives "a.qs". A name whose only separator is at
							// position 0, such as "/a.qs", is kept whole.
							int fileSeperatorPosition=fileName.lastIndexOf("/");
							
							if(fileSeperatorPosition <= 0)
							{
								fileSeperatorPosition=fileName.lastIndexOf("\\");
							}
							
							statsPath = metricPath + "|File Statistics|" + fileName;
							
							if(fileSeperatorPosition >0)
							{
								statsPath = metricPath + "|File Statistics|" + fileName.substring(fileSeperatorPosition+1);
							}
														
							try
							{
								BrokerServerMonitor.logger.debug("BrokerServerStorageStatsMonitor.statsPath" + statsPath + ":File " + (String)fileStruct.getField("file_name").value);
								// The full file name is recorded as the value, while the path uses
								// only the base name.
								fDataAccFactory.getStringEveryEventDataAccumulator(statsPath + ":File").IStringEveryEventDataAccumulator_addString((String)fileStruct.getField("file_name").value);

							}
							catch(BadlyFormedNameException e )
							{
								BrokerServerMonitor.logger.error(e.getMessage());
							}
							catch (ConflictingTypesException e) {
								BrokerServerMonitor.logger.error(e.getMessage());
							}
							
							
							
							record(statsPath + ":Current KB in Use", "current_kbytes_inuse", fileStruct, fDataAccFactory);
							

							
							record(statsPath + ":Max KB Available", "max_kbytes_available", fileStruct, fDataAccFactory);
							

							
							record(statsPath + ":Current KB Reserved", "current_kbytes_reserved", fileStruct, fDataAccFactory);
							
						}

					}
			} catch (BrokerException e) {
				BrokerServerMonitor.logger.error(e.getMessage());
			}
			// Sleeps after a failed pass too, so an unreachable server is not polled in a busy loop.
			try {
				// An interrupted sleep is logged and the loop continues.
				Thread.sleep(sleepTime);
			} catch (InterruptedException e) {
				BrokerServerMonitor.logger.error(e.getMessage());
			}

		}
	}
	
	/**
	 * Records one long counter from a field of nativeStruct. The field value must be a boxed Long.
	 * A missing field, another type or a recorder failure is logged by its message, and only that
	 * metric is skipped.
	 */
	public void record(String metricPath, String key, NativeStruct nativeStruct, DataAccumulatorFactory dataAccFactory)
	{
		try
		{
			long brokerStatValue=(Long)nativeStruct.getField(key).value;
			BrokerServerMonitor.logger.debug("BrokerServerStorageStatsMonitor.record.metricPath" + metricPath+ " "+ brokerStatValue);
			DataRecorderFactory.createLongCounterDataRecorder(metricPath).recordCurrentValue(brokerStatValue);
			
		}
		catch(Exception e)
		{
			BrokerServerMonitor.logger.error(e.getMessage());
		}
	}
}
