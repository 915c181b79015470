package com.dorratra.introscope.agent.connection;

/**
 * What the connection manager harvests each reporting interval while it may send data.
 */
public interface IAgentHarvester {

    /**
     * @param nowInMillis the time of the harvest
     * @param initialTimeslice true for the first harvest after a connection is made
     */
    void harvest(long nowInMillis, boolean initialTimeslice);

    /**
     * The time between harvests in milliseconds; 15000 means every 15 seconds.
     */
    int getHarvestPeriodInMillis();
}
