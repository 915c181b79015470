/*
 * Stand-in for the message broker configuration API (com.ibm.broker.config.proxy), which ships
 * only with the broker product: the members the broker monitor calls, over an in-memory topology
 * that the caller builds.
 */
package com.ibm.broker.config.proxy;

/**
 * How to reach a configuration manager.
 */
public interface ConfigManagerConnectionParameters {
}
