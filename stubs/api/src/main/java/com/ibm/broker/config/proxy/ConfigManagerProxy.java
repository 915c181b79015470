/*
 * Stand-in for the message broker configuration API (com.ibm.broker.config.proxy), which ships
 * only with the broker product: the members the broker monitor calls, over an in-memory topology
 * that the caller builds.
 */
package com.ibm.broker.config.proxy;

import java.util.Map;

/**
 * A configuration manager, holding the topology of its brokers.
 */
public class ConfigManagerProxy extends AdministeredObject {

	private final TopologyProxy topology;

	public ConfigManagerProxy(String name, Map properties, TopologyProxy topology) {
		super(name, properties);
		this.topology = topology;
	}

	/**
	 * Makes the configuration manager reachable at the address of the parameters.
	 */
	public static void register(MQConfigManagerConnectionParameters parameters, ConfigManagerProxy proxy) {
		register(parameters.getAddress(), proxy);
	}

	/**
	 * @throws ConfigManagerProxyLoggedException when no configuration manager is at the address
	 */
	public static ConfigManagerProxy getInstance(ConfigManagerConnectionParameters parameters)
			throws ConfigManagerProxyLoggedException {
		// Only finds a registered proxy; the real class connects over MQ.
		return (ConfigManagerProxy) lookup(((MQConfigManagerConnectionParameters) parameters).getAddress());
	}

	public TopologyProxy getTopology() throws ConfigManagerProxyPropertyNotInitializedException {
		checkInitialized();
		return topology;
	}
}
