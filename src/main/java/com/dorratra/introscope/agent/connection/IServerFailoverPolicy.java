package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.isengard.api.ServerInstanceLocator;

/**
 * Decides which server the agent connects to next, and how long it pauses between attempts.
 */
public interface IServerFailoverPolicy {

    /**
     * @return the next server to try, or null when a cycle through all servers has ended
     */
    ServerInstanceLocator getNextFailoverServer();

    int getCycleCount();

    int getAttemptCount();

    void setAttemptCount(int attemptCount);

    /**
     * @return the server the agent goes back to when failback is enabled
     */
    ServerInstanceLocator getFailbackServer();

    ServerInstanceLocator getLastAvailableServer();

    void setLastAvailableServer(ServerInstanceLocator server);

    void notifyOfSuccessfulConnection();

    void notifyOfConnectionFailure();

    /**
     * FailbackTask calls this once the agent is connected to the failback server again.
     */
    void notifyOfSuccessfulFailbackConnection();

    /**
     * The delay before the next connection attempt.
     */
    long getPauseForConnectionInMillis();

    boolean failbackEnabled();

    /**
     * In seconds. FailbackTask multiplies it by 1000 for the heartbeat interval, so 30 gives 30000
     * ms.
     */
    int getFailbackRetryIntervalInSeconds();

    void resetFailoverCounters();

    /**
     * @param primaryServer the server that sent the list
     * @param extraServers the servers to try before the configured ones
     */
    void setAdditionalFailoverServers(ServerInstanceLocator primaryServer, AdvancedReconnectInfo extraServers);

    /**
     * The servers from the last setAdditionalFailoverServers call.
     */
    AdvancedReconnectInfo getAdditionalFailoverServers();

    ServerInstanceLocator getAuthoritativeServer();

    boolean hasHardcodedFallbackServers();

    int getServerCount();
}
