/*
 * Stand-in for the message broker configuration API (com.ibm.broker.config.proxy), which ships
 * only with the broker product: the members the broker monitor calls, over an in-memory topology
 * that the caller builds.
 */
package com.ibm.broker.config.proxy;

import java.util.HashMap;
import java.util.Map;

/**
 * A configuration manager, holding the topology of its brokers.
 */
public class ConfigManagerProxy extends AdministeredObject {

	private static final Map instances = new HashMap();

	private final TopologyProxy topology;

	public ConfigManagerProxy(String name, Map properties, TopologyProxy topology) {
		super(name, properties);
		this.topology = topology;
	}

	/**
	 * Makes the configuration manager reachable at the address of the parameters.
	 */
	public static synchronized void register(MQConfigManagerConnectionParameters parameters, ConfigManagerProxy proxy) {
		instances.put(parameters.getAddress(), proxy);
	}

	/**
	 * @throws ConfigManagerProxyLoggedException when no configuration manager is at the address
	 */
	public static synchronized ConfigManagerProxy getInstance(ConfigManagerConnectionParameters parameters)
			throws ConfigManagerProxyLoggedException {
		ConfigManagerProxy proxy = (ConfigManagerProxy) instances.get(((MQConfigManagerConnectionParameters) parameters).getAddress());
		if (proxy == null) {
			throw new ConfigManagerProxyLoggedException("No configuration manager at " + ((MQConfigManagerConnectionParameters) parameters).getAddress());
		}
		return proxy;
	}

	public TopologyProxy getTopology() throws ConfigManagerProxyPropertyNotInitializedException {
		checkInitialized();
		return topology;
	}
}
