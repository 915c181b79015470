/*
 * Holds the shared monitor object that the discovery writer notifies once agent lists are updated.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery;

public class MQDiscoveryLock  {
    public static final Integer LOCKOBJECT = new Integer(2);
}
