/*
 * Supplies a connected handshake queue manager by calling HandshakeConnector.getQueueManager
 * repeatedly, sleeping one minute after each failure.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.handshake;

import com.ibm.mq.MQQueueManager;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceProperties;

public class HandshakeQM implements HandshakeConstants{
	private static Logger logger = Logger.getLogger(HandshakeQM.class);
	private static final String CLASS_NAME = "HandshakeQM.";
	
	/**
	 * Synchronized and static, so a second caller blocks until the first gets a connection. The
	 * method leaves its loop only with a non-null connection.
	 */
	public synchronized static MQQueueManager establishHandshakeQM() {
		String METHOD_NAME = "establishHandshakeQM ";
		MQQueueManager handhshakeQM = null;
		long countQueueConnection = 0;

		//this loop will try to get the connection to the queuemanager until it finds one.
		while (true) {
			countQueueConnection++;
			handhshakeQM = HandshakeConnector.getQueueManager();

			if (handhshakeQM == null) {
				try {
					// Attempts 1 to 9 are all logged. After that, only attempts where count % 60
					// == 10 are logged: 10, 70, 130 and so on. At one minute per attempt, that is
					// about once an hour.
					if (countQueueConnection < 10){
						logger.error(CLASS_NAME + METHOD_NAME + "Attempt #" + countQueueConnection
						+". Problem in getting connection to queue manager for handshake;" 
						+ " host: " + TraceProperties.HANDSHAKE_QM_HOST_VALUE
						+ ", port: " + TraceProperties.HANDSHAKE_QM_PORT_VALUE
						+ ". Going to sleep for "
						+ MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION
						+ " milliseconds before trying again."
					
						);
					} else {
						if (countQueueConnection %60 == 10){
							logger.error(CLASS_NAME + METHOD_NAME + " ******************** Attempt #" + countQueueConnection +
									". Problem in getting connection to queue manager for handshake;" 
									+ " host: " + TraceProperties.HANDSHAKE_QM_HOST_VALUE
									+ ", port: " + TraceProperties.HANDSHAKE_QM_PORT_VALUE
									+ ". Going to sleep for "
									+ MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION
									+ " milliseconds before trying again."
									+ " Will not print this message for every attempt."
									+ " Message will be printed for every next 60th attempt ~ at 1 hour interval."
									+ "**********************"
									);
						}
				}
					// An interrupted sleep is swallowed, and the loop simply tries again.
					Thread.sleep(MILLISECONDS_BEFORE_ATTEMPTING_CONNECTION);

				} catch (Exception ex) {
					//nothing to do
				}
			} else {
				break;
			}
		}
		
		countQueueConnection = 0;
		return handhshakeQM;
	}


}
