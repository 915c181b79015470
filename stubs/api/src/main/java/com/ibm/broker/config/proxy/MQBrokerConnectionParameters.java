/*
 * Stand-in for the message broker configuration API (com.ibm.broker.config.proxy), which ships
 * only with the broker product: the members the broker monitor calls, over an in-memory topology
 * that the caller builds.
 */
package com.ibm.broker.config.proxy;

/**
 * A broker reached through its queue manager; the security and advanced arguments are kept but not
 * used.
 */
public class MQBrokerConnectionParameters extends MQConfigManagerConnectionParameters {

	public MQBrokerConnectionParameters(String host, int port, String queueManager) {
		super(host, port, queueManager);
	}

	public MQBrokerConnectionParameters(String host, int port, String queueManager, String securityExit,
			String securityExitJar, String cipherSuite, String distinguishedNames, String keyStore,
			String trustStore, String crlList) {
		super(host, port, queueManager);
	}

	/**
	 * Empty here; the real class applies these settings.
	 */
	public void setAdvancedConnectionParameters(String channel, String receiveExit, String sendExit,
			int receiveExitLength, int sendExitLength, String userId) {
	}
}
