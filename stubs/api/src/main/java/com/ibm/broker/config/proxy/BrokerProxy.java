/*
 * Stand-in for the message broker configuration API (com.ibm.broker.config.proxy), which ships
 * only with the broker product: the members the broker monitor calls, over an in-memory topology
 * that the caller builds.
 */
package com.ibm.broker.config.proxy;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

/**
 * A broker, its queue manager and its execution groups.
 */
public class BrokerProxy extends AdministeredObject {

	private final String queueManagerName;

	public BrokerProxy(String name, String queueManagerName, Map properties) {
		super(name, properties);
		this.queueManagerName = queueManagerName;
	}

	/**
	 * Makes the broker reachable at the address of the parameters.
	 */
	public static void register(MQBrokerConnectionParameters parameters, BrokerProxy proxy) {
		register(parameters.getAddress(), proxy);
	}

	/**
	 * @throws ConfigManagerProxyLoggedException when no broker is at the address
	 */
	public static BrokerProxy getInstance(MQBrokerConnectionParameters parameters)
			throws ConfigManagerProxyLoggedException {
		// A map lookup here; the real getInstance opens an MQ connection to the broker.
		return (BrokerProxy) lookup(parameters.getAddress());
	}

	public String getQueueManagerName() throws ConfigManagerProxyPropertyNotInitializedException {
		checkInitialized();
		return queueManagerName;
	}

	public Enumeration getExecutionGroups(Properties filter) throws ConfigManagerProxyPropertyNotInitializedException {
		return children(ExecutionGroupProxy.class, filter);
	}
}
