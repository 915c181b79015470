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
 * The brokers a configuration manager knows.
 */
public class TopologyProxy extends AdministeredObject {

	public TopologyProxy(String name, Map properties) {
		super(name, properties);
	}

	public Enumeration getBrokers(Properties filter) throws ConfigManagerProxyPropertyNotInitializedException {
		return children(BrokerProxy.class, filter);
	}
}
