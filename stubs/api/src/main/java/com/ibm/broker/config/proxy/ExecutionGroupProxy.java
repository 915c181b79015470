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
 * An execution group of a broker and the message flows deployed to it.
 */
public class ExecutionGroupProxy extends AdministeredObject {

	public ExecutionGroupProxy(String name, Map properties) {
		super(name, properties);
	}

	public Enumeration getMessageFlows(Properties filter) throws ConfigManagerProxyPropertyNotInitializedException {
		return children(MessageFlowProxy.class, filter);
	}
}
