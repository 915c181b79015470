/*
 * Stand-in for the message broker configuration API (com.ibm.broker.config.proxy), which ships
 * only with the broker product: the members the broker monitor calls, over an in-memory topology
 * that the caller builds.
 */
package com.ibm.broker.config.proxy;

/**
 * The configuration manager or broker could not be reached.
 */
public class ConfigManagerProxyLoggedException extends Exception {
	public ConfigManagerProxyLoggedException(String message) {
		super(message);
	}
}
