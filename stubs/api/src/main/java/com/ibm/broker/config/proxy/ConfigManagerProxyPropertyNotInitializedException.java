/*
 * Stand-in for the message broker configuration API (com.ibm.broker.config.proxy), which ships
 * only with the broker product: the members the broker monitor calls, over an in-memory topology
 * that the caller builds.
 */
package com.ibm.broker.config.proxy;

/**
 * An object was asked for a property it does not have yet.
 */
public class ConfigManagerProxyPropertyNotInitializedException extends Exception {
	public ConfigManagerProxyPropertyNotInitializedException(String message) {
		super(message);
	}
}
