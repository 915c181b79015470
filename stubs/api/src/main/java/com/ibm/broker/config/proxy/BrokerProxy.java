/*
 * Stand-in for the message broker configuration API (com.ibm.broker.config.proxy), which ships
 * only with the broker product: the members the broker monitor calls, over an in-memory topology
 * that the caller builds.
 */
package com.ibm.broker.config.proxy;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A broker, its queue manager and its execution groups.
 */
public class BrokerProxy extends AdministeredObject {

	private static final Map instances = new HashMap();

	private final String queueManagerName;

	public BrokerProxy(String name, String queueManagerName, Map properties) {
		super(name, properties);
		this.queueManagerName = queueManagerName;
	}

	/**
	 * Makes the broker reachable at the address of the parameters.
	 */
	public static synchronized void register(MQBrokerConnectionParameters parameters, BrokerProxy proxy) {
		instances.put(parameters.getAddress(), proxy);
	}

	/**
	 * @throws ConfigManagerProxyLoggedException when no broker is at the address
	 */
	public static synchronized BrokerProxy getInstance(MQBrokerConnectionParameters parameters)
			throws ConfigManagerProxyLoggedException {
		BrokerProxy proxy = (BrokerProxy) instances.get(parameters.getAddress());
		if (proxy == null) {
			throw new ConfigManagerProxyLoggedException("No broker at " + parameters.getAddress());
		}
		return proxy;
	}

	public String getQueueManagerName() throws ConfigManagerProxyPropertyNotInitializedException {
		checkInitialized();
		return queueManagerName;
	}

	public Enumeration getExecutionGroups(Properties filter) throws ConfigManagerProxyPropertyNotInitializedException {
		return children(ExecutionGroupProxy.class, filter);
	}
}
