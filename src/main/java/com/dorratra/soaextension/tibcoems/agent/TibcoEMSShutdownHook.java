/*
 * Runs at JVM shutdown and tears the agent down. For every registered EMS server it raises the
 * stop flag of each monitor thread and kills that server's admin connection. It then destroys the
 * connection pool and the server collector, and finally stops the controller.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.dorratra.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class TibcoEMSShutdownHook extends Thread
{
	public static Logger logger=Logger.getLogger(TibcoEMSShutdownHook.class);

	@SuppressWarnings("unchecked")
	public void run() {
		logger.info("Ending EMSMonitor agent wait...");
		logger.info("EMSMonitor is closing all resources.");

		HashMap<String, TibcoEMSServerInstance> emsServerInstances = TibcoEMSServerCollector.getEMSServerInstances();
		// When there is nothing to close, the hook returns and lets the JVM exit.
		if(emsServerInstances==null||emsServerInstances.size()==0){
			logger.debug("EMSServerInstances object is either null or empty.");
			return;
		}

		TibcoEMSConnectionManager connectionManager=TibcoEMSConnectionManager.getConnectionManager();		

		Iterator<String> iterator=emsServerInstances.keySet().iterator();
		while(iterator.hasNext())
		{		
			TibcoEMSServerInstance serverIns=emsServerInstances.get(iterator.next().toString());
			Vector<TibcoEMSThreadBuilder> vt=serverIns.getAllThread();

			for(TibcoEMSThreadBuilder tmb:vt){
				// Only sets a flag; each thread leaves its loop the next time it checks the flag,
				// which can be after its current poll and sleep finish.
				tmb.setThreadStopSignal(true);
			}

			if(vt.size()!=0){
				logger.info("All monitor threads are stopped for EMS server on "+ serverIns.toString());				
			}

			connectionManager.killServerConnection(serverIns);
		}

		// Runs after the loop, so the pool is destroyed only once every server connection has been
		// killed.
		connectionManager.destroyConnectionPool();
		TibcoEMSServerCollector.destroyServerInstanceCollector();
		logger.info("Connection Pool and ServerInstanceCollector objects are closed.");
		TibcoEMSController.getTibcoEMSController().setThreadStopSignal(true);
		logger.info("Controller is stopped.");	
	}
}
