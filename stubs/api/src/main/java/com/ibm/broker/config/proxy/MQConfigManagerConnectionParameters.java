/*
 * Stand-in for the message broker configuration API (com.ibm.broker.config.proxy), which ships
 * only with the broker product: the members the broker monitor calls, over an in-memory topology
 * that the caller builds.
 */
package com.ibm.broker.config.proxy;

/**
 * A configuration manager reached through its queue manager; the security arguments are kept but
 * not used.
 */
public class MQConfigManagerConnectionParameters implements ConfigManagerConnectionParameters {

	private final String address;

	public MQConfigManagerConnectionParameters(String host, int port, String queueManager) {
		this.address = host + ":" + port + "/" + queueManager;
	}

	/**
	 * The real class uses these; here they are dropped.
	 */
	public MQConfigManagerConnectionParameters(String host, int port, String queueManager, String securityExit,
			String securityExitJar, String cipherSuite, String distinguishedNames, String keyStore,
			String trustStore, String crlList) {
		this(host, port, queueManager);
	}

	String getAddress() {
		return address;
	}
}
