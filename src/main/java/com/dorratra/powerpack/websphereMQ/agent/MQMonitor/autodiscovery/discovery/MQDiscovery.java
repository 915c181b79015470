/*
 * Contract for a discovery step that maps an input to a result and may block.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

public abstract interface MQDiscovery < A, V > {
	public abstract V process(A input) throws InterruptedException;
}
