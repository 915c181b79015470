/*
 * Supervises one queue manager's broker tracing threads and rebuilds them after the execution
 * group tracer stops. run polls while the execution group thread held in the shared
 * QueueManagerProperties is alive, and periodically asks MBStatisticsCleanup whether the
 * subscriber queues need purging. Once that thread dies or the queue manager refuses connections,
 * it interrupts and joins the broker and message flow threads, disconnects the broker proxy, and
 * retries a new BrokerProxy connection until one succeeds. It then clears every thread slot in
 * QueueManagerProperties, stores a new BrokerTracer there and sets shouldReconnect.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import com.ibm.broker.config.proxy.BrokerProxy;
import com.ibm.broker.config.proxy.MQBrokerConnectionParameters;
import com.dorratra.org.apache.log4j.Logger;

public class MBRestart extends Thread{
    private QueueManagerProperties qmProperties;
    
    private int CLEAN_RECYCLE = 0;
    private int CLEAN_SHUTDOWN = 1;
    private BrokerProperties properties;
    private static Logger logger = Logger.getLogger(MBRestart.class);

    /**
     * Counts 15-second polls; the cleanup check only runs once this passes 40, so about every 41 ×
     * 15 s = 615 s.
     */
    private int cleanupCounter = 0;
    private BrokerTracer broker_thread;
    public MBRestart(QueueManagerProperties qmProperties,BrokerProperties properties){
    	this.qmProperties = qmProperties;
    	this.properties = properties;
    }
    @Override
    public void run(){
    	while (qmProperties.getExecutionGroupThread().isAlive()){
			MBTreeUtil.delay(15000L);
			cleanupCounter++;
			MBStatisticsCleanup cleanup = new MBStatisticsCleanup(qmProperties);
		// Polls 1 to 40 skip the check; on the 41st the counter is reset to 0 and both queue
		// depths are queried.
		if (cleanupCounter <= 40){
				continue;
		}
			cleanupCounter=0;
			int result = cleanup.cleanIsNeeded();
			if (result == MBStatisticsCleanup.CLEAN_NEEDED) {
				processCleaning(cleanup, CLEAN_RECYCLE);
			} else if (result == MBStatisticsCleanup.CONNECTION_ERROR) {
				// A refused connection ends monitoring: interrupting the execution group thread
				// and leaving the loop leads straight into the teardown and reconnect below.
				qmProperties.getExecutionGroupThread().setInterupt();
				break;
			}
		}
		if(qmProperties.getBrokerThread() != null)
			qmProperties.getBrokerThread().setInterupt();
		if(qmProperties.getMsgFlowThread() != null)
			qmProperties.getMsgFlowThread().setInterupt();
		// Both joins wait for the threads to finish before the shared broker proxy is
		// disconnected.
		try {
			if(qmProperties.getMsgFlowThread() != null)
			qmProperties.getMsgFlowThread().join();
			qmProperties.getBrokerThread().join();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		try{
			logger.info("CMP disconnect.");
			qmProperties.getBrokerProxyObject().disconnect();
			qmProperties.setIsconnected(false);
		}catch(RuntimeException e){
			logger.error(e.getMessage());
		}
		logger.info("Try to reestablish connection");
		boolean connection_reestablished = false;
		// Retries every 30 s with no upper limit; the delay also runs once after the successful
		// attempt.
		while (!connection_reestablished) {
			connection_reestablished = createSampleConnection(qmProperties);
			MBTreeUtil.delay(30000L);
		}
		qmProperties.setshouldReconnect(true);
		logger.info("Connection reestablished!");
		// All four thread slots are cleared so no stopped thread stays reachable from
		// QueueManagerProperties; only the new BrokerTracer is stored back.
		qmProperties.setExecutionGroupThread(null);
		qmProperties.setMsgFlowThread(null);
		qmProperties.setBrokerThread(null);
		qmProperties.setBrokerStatsThread(null);
		broker_thread = new BrokerTracer(qmProperties,"MBMonitor-BrokerTracer");
		qmProperties.setBrokerThread(broker_thread);
    }
		
    /**
     * Interrupts and joins the message flow thread if there is one, clears the message flow and
     * broker statistics slots, then purges both subscriber queues.
     */
    private void processCleaning(MBStatisticsCleanup cleanup, int mode) {
		int numofwaits = 0;
		if(qmProperties.getMsgFlowThread() != null)
			qmProperties.getMsgFlowThread().setInterupt();
		try {
			if(qmProperties.getMsgFlowThread() != null)
				qmProperties.getMsgFlowThread().join();
		} catch (InterruptedException e) {
		}
		qmProperties.setMsgFlowThread(null);
		qmProperties.setBrokerStatsThread(null);
		cleanup.doCleanup();
		if (mode == CLEAN_SHUTDOWN) {
			return;
		}
    }
    /**
     * Opens a BrokerProxy to the queue manager's host, port and name, adding the cipher spec, key
     * store and trust store from BrokerProperties when this queue manager enables CMP SSL, and a
     * channel only when one is configured. Any exception, including one from the getName probe,
     * returns false; on success the proxy and connected flag are stored in qmProperties.
     */
    private boolean createSampleConnection(QueueManagerProperties qmProperties) {
 		try {
 			BrokerProxy b =null;
 			if (qmProperties.gettEnableCMPSSL()) {
 				String broker_cipherSpec = properties.getBrokerCipherSpec();
 				String trustStore = properties.getTrustStore();
 				String keyStore = properties.getKeyStore();
 				String sslCRLLdapList = null;
 				MQBrokerConnectionParameters bcp = new MQBrokerConnectionParameters(
 						qmProperties.getHostName(), qmProperties.getPort(),
 						qmProperties.getQueueManagerName(), null, null,
 						broker_cipherSpec, null, keyStore, trustStore,
 						sslCRLLdapList);
 				String channelName = qmProperties.getChannelName();
 				if (!(channelName.equalsIgnoreCase(""))) {
 					bcp.setAdvancedConnectionParameters(channelName, null, null,
 							-1, -1, null);
 				}
 				b = BrokerProxy.getInstance(bcp);
 				// probe the connection
 				b.getName();
 				qmProperties.setBrokerProxyObject(b);
 				qmProperties.setIsconnected(true);
 				return true;
 			}
 			else
 			{
 			        MQBrokerConnectionParameters bcp = new MQBrokerConnectionParameters(
 					qmProperties.getHostName(), qmProperties.getPort(),
 					qmProperties.getQueueManagerName());
 				String channelName = qmProperties.getChannelName();
 				if (!(channelName.equalsIgnoreCase(""))) {
 					bcp.setAdvancedConnectionParameters(channelName, null, null,
 							-1, -1, null);
 				}
 				b = BrokerProxy.getInstance(bcp);
 				// probe the connection
 				b.getName();
 				qmProperties.setBrokerProxyObject(b);
 				qmProperties.setIsconnected(true);
 				return true;
 			}
 		}
 			catch (Exception e) {
 			logger.debug("MBRestart createsamleconnection Exception "+e);
 			return false;
 		}
 	}
}
