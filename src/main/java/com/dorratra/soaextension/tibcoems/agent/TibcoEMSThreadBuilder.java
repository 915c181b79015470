/*
 * Runs each EMS monitor on its own thread, which polls in a loop until it is told to stop or
 * reaches its monitor's retry limit. scheduleThreads always builds queue, topic and server
 * monitors for a server instance, and adds bridge, route and channel monitors according to
 * configuration and server capabilities. It registers each thread on the instance and starts it.
 * Each loop pass reports static metrics on the first pass and then once every staticFreq passes,
 * reports dynamic metrics, and sleeps for the refresh interval. After too many admin failures the
 * thread notifies the controller, which observes every builder, passing the server instance.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.tibco.tibjms.admin.TibjmsAdmin;
import com.tibco.tibjms.admin.TibjmsAdminException;
import com.dorratra.org.apache.log4j.Logger;

import java.util.Observable;

public class TibcoEMSThreadBuilder extends Observable implements Runnable {

	private static Logger logger=Logger.getLogger(TibcoEMSThreadBuilder.class); 
	/**
	 * Set from outside, for example by the shutdown hook, and checked only at the top of each loop
	 * pass.
	 */
	private boolean threadStopSignal;
	/**
	 * Counts admin failures over the thread's whole life; successful passes do not reset it.
	 */
	private int retryCount;
	/**
	 * Pass counter kept by reportStaticMetric; 0 means no pass has run yet.
	 */
	private int freqCount;
	private int staticFreq;

	private TibcoEMSBaseMonitor monitorObject;
	private Thread thread;
	private TibcoEMSServerInstance serverIns;

	/**
	 * Private, so instances come only from scheduleThreads, which also starts them.
	 */
	private TibcoEMSThreadBuilder(TibcoEMSBaseMonitor emsMonitor,String threadName,TibcoEMSServerInstance serverIns){
		this.monitorObject=emsMonitor;
		this.serverIns=serverIns;
		thread=new Thread(this,threadName);
	}

	private void startThread(){
		// The controller is registered before the thread starts, so it can receive the failure
		// notice from run.
		this.addObserver(TibcoEMSController.getTibcoEMSController());
		staticFreq=serverIns.getStaticFreq();
		thread.start();
	}

	public void run() {
		// The refresh interval is in seconds, so 30 becomes a 30000 ms sleep.
		long serverInvl=serverIns.getRefreshInvl()*1000;
		String serverID=serverIns.toString();

		while(true)
		{
			if(threadStopSignal){
				logger.info("Terminating " + thread.getName() + " for EMS server on " +serverID);
				break;
			}
			
			try {
				if(reportStaticMetric())
					monitorObject.startStaticMonitoring();

				monitorObject.startDynamicMonitoring();
				Thread.sleep(serverInvl);
			} catch (TibjmsAdminException e) {
				retryCount++;
				logger.warn(thread.getName() +" thread is unable to get performance data. Retry count.."+ retryCount);					
				if(retryCount>=monitorObject.getMAX_RETRY_COUNT()){
					logger.warn(thread.getName() + " thread has exceeded maximum retries, ending thread for EMS server on " + serverID);		
					// Observable sends nothing unless setChanged is called first; the controller
					// receives the server instance as the argument.
					this.setChanged();
					this.notifyObservers(serverIns);
					break;
				}					
			}catch(InterruptedException ie){
				ie.printStackTrace();
			}
		}

	}

	/**
	 * Static and synchronized, so calls for different servers build their threads one at a time.
	 */
	public static synchronized void scheduleThreads(TibcoEMSServerInstance serverInstance,TibjmsAdmin tibjmsAdmin)
	{
		String serverURL = serverInstance.getServerURL();
		String serverID = serverInstance.toString();

		if(tibjmsAdmin==null){
			logger.warn("Monitor threads could not be scheduled due to connection failure for EMS server on " + serverInstance.toString());
			return;
		}

		logger.info("Scheduling monitor threads for EMS server on "+ serverID);
		// Thread names are the server URL, a "%" and the monitor kind, so URL U gives
		// "U%QueueMonitor".
		String threadName=serverURL.concat("%");

		TibcoEMSQueueMonitor qMonitor=new TibcoEMSQueueMonitor();
		qMonitor.initialize(tibjmsAdmin,serverInstance);
		TibcoEMSThreadBuilder qThreadBuilder=new TibcoEMSThreadBuilder(qMonitor, threadName.concat("QueueMonitor"), serverInstance);
		qThreadBuilder.startThread();
		serverInstance.addSingleMonitorThread(qThreadBuilder);
		logger.info("QueueMonitor thread has started for EMS server on " + serverID);

		TibcoEMSTopicMonitor tMonitor=new TibcoEMSTopicMonitor();
		tMonitor.initialize(tibjmsAdmin, serverInstance);
		TibcoEMSThreadBuilder tThreadBuilder=new TibcoEMSThreadBuilder(tMonitor, threadName.concat("TopicMonitor"), serverInstance);
		tThreadBuilder.startThread();
		serverInstance.addSingleMonitorThread(tThreadBuilder);
		logger.info("TopicMonitor thread has started for EMS server on " + serverID);

		TibcoEMSServerMonitor sMonitor=new TibcoEMSServerMonitor();
		sMonitor.initialize(tibjmsAdmin, serverInstance);
		TibcoEMSThreadBuilder sThreadBuilder=new TibcoEMSThreadBuilder(sMonitor, threadName.concat("ServerMonitor"), serverInstance);
		sThreadBuilder.startThread();
		serverInstance.addSingleMonitorThread(sThreadBuilder);
		logger.info("ServerMonitor thread has started for EMS server on " + serverID);

		if(serverInstance.isMonitorBridges()||serverInstance.isMonitorChannels()||serverInstance.isMonitorRoutes())
		{			
			if(serverInstance.isMonitorBridges()){
				TibcoEMSBridgeMonitor bMonitor=new TibcoEMSBridgeMonitor();
				bMonitor.initialize(tibjmsAdmin,serverInstance);
				TibcoEMSThreadBuilder bThreadBuilder=new TibcoEMSThreadBuilder(bMonitor, threadName.concat("BridgeMonitor"), serverInstance);
				bThreadBuilder.startThread();
				serverInstance.addSingleMonitorThread(bThreadBuilder);
				logger.info("BridgeMonitor thread has started for EMS server on " +serverID);
				// Called once for each optional monitor thread that actually starts, here and for
				// routes and channels.
				serverInstance.increaseMAX_FAILURE_COUNT();
			}
			else
				logger.info("EMSMonitor agent has not configured to monitor bridges for EMS server on " +serverID);

			if(serverInstance.isMonitorRoutes()){							
				if(isRoutingEnabled(tibjmsAdmin,serverInstance)){
					TibcoEMSRouteMonitor rMonitor=new TibcoEMSRouteMonitor();
					rMonitor.initialize(tibjmsAdmin,serverInstance);
					TibcoEMSThreadBuilder rThreadBuilder=new TibcoEMSThreadBuilder(rMonitor, threadName.concat("RouteMonitor"), serverInstance);
					rThreadBuilder.startThread();
					serverInstance.addSingleMonitorThread(rThreadBuilder);
					logger.info("RouteMonitor thread has started for EMS server on " +serverID);
					serverInstance.increaseMAX_FAILURE_COUNT();
				}
				else{
					logger.info("RouteMonitor thread can not be started as 'routing' is not enabled for EMS server on "+ serverID);
				}
			}
			else
				logger.info("EMSMonitor agent has not configured to monitor Routes for EMS server on " +serverID);

			if(serverInstance.isMonitorChannels())
			{
				// Channels need both a server version without "4.4." and multicast enabled; if
				// either check fails, the code only logs and starts no thread.
				if(!isOldVersion(serverInstance)){
					if(isMulticastEnabled(tibjmsAdmin,serverInstance)){
						TibcoEMSChannelMonitor cMonitor=new TibcoEMSChannelMonitor();
						cMonitor.initialize(tibjmsAdmin,serverInstance);
						TibcoEMSThreadBuilder cThreadBuilder=new TibcoEMSThreadBuilder(cMonitor, threadName.concat("ChannelMonitor"), serverInstance);
						cThreadBuilder.startThread();
						serverInstance.addSingleMonitorThread(cThreadBuilder);
						logger.info("ChannelMonitor thread has started for EMS server on " +serverID);
						serverInstance.increaseMAX_FAILURE_COUNT();
					}
					else{
						logger.info("ChannelMonitor thread can not be started as 'multicast' is not enabled for EMS server on "+ serverID);
					}
				}
				else{
					logger.info("ChannelMonitor thread can not be started as EMS server on "+serverID+" does not support channels.");
				}
			}
			else
				logger.info("EMSMonitor agent has not configured to monitor Channels for EMS server on " +serverID);
		}
		else
			logger.info("EMSMonitor has not configured to monitor Bridges, Channels and Routes, for EMS server on " +serverID);
	}

	public void	setThreadStopSignal(boolean kill){
		threadStopSignal=kill;
	}

	/**
	 * With staticFreq 3, successive calls return true, false, false, true, false, false, true.
	 * Static metrics therefore go out on the first pass and every third pass after it.
	 */
	public synchronized boolean reportStaticMetric(){
		if(freqCount==0){
			freqCount++;
			return true;
		}else if(freqCount==staticFreq){
			freqCount=1;
			return true;
		}
		else{
			// Resets the counter if incrementing would overflow an int. The counter only grows
			// that far when it never equals staticFreq, as with staticFreq 0, where static metrics
			// are sent only once.
			if((freqCount+1)<freqCount)
				freqCount=1;
			freqCount++;
			return false;
		}
	}

	public static boolean isRoutingEnabled(TibjmsAdmin tibAdmin,TibcoEMSServerInstance serverIns)
	{
		boolean routing=false;

		try{			
			// An admin failure is logged and reported as false, so the route thread is not
			// started.
			routing=tibAdmin.getInfo().isRoutingEnabled();
		}catch (TibjmsAdminException e1) {
			logger.warn("Failed to determine the value of 'routing' property for EMS server on " + serverIns.toString());
		}

		return	routing;
	}

	public static boolean isMulticastEnabled(TibjmsAdmin tibAdmin,TibcoEMSServerInstance serverIns)
	{
		boolean multicast=false;

		try{
			// Old servers short-circuit to false without an admin call.
			if(isOldVersion(serverIns))
				return multicast;

			multicast=tibAdmin.getInfo().isMulticastEnabled();
		}catch (TibjmsAdminException e1) {
			logger.warn("Failed to determine the value of 'multicast' property for EMS server on " + serverIns.toString());
		}

		return	multicast;
	}

	public static boolean isOldVersion(TibcoEMSServerInstance serverIns)
	{
		boolean oldVersion=false;
		String serverVersion=serverIns.getServerVersion();

		// Any version string containing "4.4." counts as old, so "4.4.3" is old and "5.1.0" is
		// not.
		if(serverVersion.contains("4.4.")){
			oldVersion=true;
		}

		return oldVersion;
	}
}
