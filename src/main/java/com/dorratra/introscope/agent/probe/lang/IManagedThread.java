package com.dorratra.introscope.agent.probe.lang;

/**
 * ThreadMonitor calls com_dorratra_checkStatus on each heartbeat.
 */
public interface IManagedThread
{
    /**
     * Provides a method to allow another managed object to check the
     * status of a managed object, for example in response to a heartbeat 
     * to ensure that threads which have died without cleanly
     * finishing have cleared their state from other managing lists.
     */
    public void com_dorratra_checkStatus();
}
