/*
 * Stand-in for the message broker configuration API (com.ibm.broker.config.proxy), which ships
 * only with the broker product: the members the broker monitor calls, over an in-memory topology
 * that the caller builds.
 */
package com.ibm.broker.config.proxy;

import java.util.Map;

/**
 * A message flow deployed to an execution group.
 */
public class MessageFlowProxy extends AdministeredObject {

	public MessageFlowProxy(String name, Map properties) {
		super(name, properties);
	}
}
