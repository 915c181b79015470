/*
 * Reports newly discovered queue managers as 'WhatsInteresting' events. Calling start runs one
 * pass on a new thread. The pass takes the repository's pending list and turns each entry into
 * event parameters for the recorder. It clears the list once the loop ends. Each entry is an
 * '@'-separated record of queue manager, host, port, channel and CCSID, which may be followed by
 * '*' and a start time.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.MQQueueManagerRepository;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events.EventRecorder;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events.EventRecorderFactory;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceProperties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MQDiscoveryNotifier implements Runnable {
	
	private static Logger logger = Logger.getLogger(MQDiscoveryNotifier.class);
	private String hostName = "";
	private Thread myThread;

	/**
	 * The host name is resolved once here. If the lookup fails it stays empty, and the Application
	 * field then reads 'MQMonitor on '.
	 */
	public MQDiscoveryNotifier() {
		try {
			InetAddress addr = InetAddress.getLocalHost();
			addr.getAddress();
			this.hostName = addr.getHostName();
		} catch (UnknownHostException e) {
		}
	}

	public void run() {
		getDiscoveredQMandReport();
	}

	/**
	 * Each call creates and starts a new thread, which runs one report pass.
	 */
	public void start() {
		String threadQMInstance = "MQDiscoveryTracer-";
		myThread = new Thread(this, threadQMInstance);
		myThread.start();
	}
	
	public String getDriverString()
    {
		String moduleName="DiscoveryEvent";
        return moduleName;
    }

	protected void getDiscoveredQMandReport() {
		sendQueueManagerNotification();
	}

	
	private void sendQueueManagerNotification() {
		MQQueueManagerRepository mqQmgrRepos = MQQueueManagerRepository.getInstance();
		List qmgrListToReport = mqQmgrRepos.getQmgrListToReport();
		
		// A single parameter map is built once and then refilled for every entry in the loop.
		Map eventParameters = new HashMap();
		String dscvrQMStr =null;
		EventRecorder recorder = EventRecorderFactory
				.getEventRecorder("WhatsInteresting");
		eventParameters.put("Trace Type","WhatsInteresting");
		eventParameters.put("Application", "MQMonitor on " + hostName);
		eventParameters.put("Isolated To", "( mq.monitor.agent.id="
				+ TraceProperties.MQ_MONITOR_AGENT_ID_VALUE + " )");

		
		for (Iterator itQMList = qmgrListToReport.iterator(); itQMList.hasNext();) {
			String dateTime=null;
			dscvrQMStr = itQMList.next().toString();
			// the part after the last '*' is the time stamp
			int iDelimit = dscvrQMStr.lastIndexOf('*');
			// A '*' at index 0 is not treated as a delimiter. For example,
			// 'QM1@h1@1414@CH1@819*T1' gives dateTime 'T1' and leaves the record
			// 'QM1@h1@1414@CH1@819'.
			if(iDelimit >0){
				dateTime= dscvrQMStr.substring(iDelimit+1);
				dscvrQMStr=dscvrQMStr.substring(0, iDelimit);
			}
			String[] mqMonitorList = null;
			if (dscvrQMStr != null && !dscvrQMStr.equals("")) {
				// A negative limit keeps trailing empty fields, so an empty CCSID still takes
				// index 4.
				mqMonitorList = dscvrQMStr.split("@", -2);
			}
			
			String channelName=mqMonitorList[3];
			String state="";
			// Both a null channel and the literal text 'null' count as no channel. Entries with a
			// channel are marked Yellow, and entries without one are marked Red.
			if (null!=channelName && !"null".equals(channelName)) {
			    state="Yellow";
            } else{
            	state="Red";
            }
			
			eventParameters.put("resource", state);
			dscvrQMStr = getReportString(mqMonitorList);
			eventParameters.put("Message", dscvrQMStr);
			if(dateTime!=null){
				eventParameters.put("starttime",dateTime);
			}
			recorder.addEventData(eventParameters);
		}
		 // Clears the repository's pending list after the loop has recorded every entry.
		 mqQmgrRepos.clearQmgrListToReport();
		
	}

	/**
	 * Builds the alert text from the record fields in order: queue manager, host and port, then
	 * the channel and character set when they are present.
	 */
	private String getReportString(String[] mqMonitorList) {
		
		final StringBuilder reportStr = new StringBuilder();
		
		reportStr.append("MQ Discovery Alert").append(". ").append(
				"Queue Manager").append(": ").
				append(mqMonitorList[0]).append(", ").append("Host").
				append(": ").append(mqMonitorList[1]).append(", ").append("Port").
				append(": ").append(mqMonitorList[2]);
		
		//adding channel name in discovery alerts UI
		String channelName=mqMonitorList[3];
		if(null !=channelName && !"null".equals(channelName)){
			reportStr.append(", ").append("Channel").append(": ").append(channelName);
		}
		
		//adding ccsid in discovery alerts UI
		int ccsid=mqMonitorList[4].length()==0 ? -1 : Integer.valueOf(mqMonitorList[4]);
		String ccsidStr="";
		if(ccsid!=-1){
		ccsidStr =   String.valueOf(ccsid);
		reportStr.append(", ").append("Character Set").append(": ").append(ccsidStr);
		}
		reportStr.append(". ");
		return reportStr.toString();
	}
}
