/*
 * Picks which server the agent tries next, and how long to wait before each try. Each call to
 * getNextFailoverServer first returns servers from a downloaded reconnect list, if there is one.
 * After that it returns the configured locators in array order, and then returns null to mark the
 * end of a cycle. The notify methods and resetFailoverCounters move the cursors back to the start.
 * getPauseForConnectionInMillis reads flags that those calls set, so it is meant to be called
 * between picking a server and connecting to it. The attempt count survives resets, and only
 * setAttemptCount lowers it.
 */
package com.dorratra.introscope.agent.connection.failover;

import com.dorratra.introscope.agent.connection.IServerFailoverPolicy;
import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ReconnectInfo;
import com.dorratra.isengard.api.ServerInstanceLocator;

/**
 * Implements a round-robin failover policy for the Agent Connection Manager.
 */
public class RoundRobinServerFailoverPolicy implements IServerFailoverPolicy {
    private final ServerInstanceLocator[] fServerInstanceLocators;
    private final long fPauseBetweenCyclesInMillis;
    /**
     * Base locator that downloaded host/port entries are copied from; it is set only through
     * setAdditionalFailoverServers.
     */
    private ServerInstanceLocator fLastAuthortativeServer;
    /**
     * Cursor into the downloaded list; it is zeroed whenever a new list arrives or the counters
     * reset.
     */
    private volatile int fNextDownloadedLocatorToReturnIndex;
    private AdvancedReconnectInfo fDownloadedInstanceLocators;
    private ServerInstanceLocator fLastDisallowedServer;
    private volatile boolean fBounceBackToLastAuthoritativeServer = true;
    /**
     * Cursor into the configured array; when it equals the array length, the cycle is exhausted.
     */
    private volatile int fNextLocatorToReturnIndex;
    private volatile int fCycleCount;
    /**
     * Starts at 1 and goes up by one each time a full cycle returns null.
     */
    private int fAttemptCount = 1;
    /**
     * Set when a cycle ends, so the next pause query returns the between-cycles pause once.
     */
    private volatile boolean fPauseOnNextConnection;
    private final int fReconnectDelayInSeconds;
    private final int fFailbackRetryIntervalInSeconds;
    /**
     * Set on a successful connection, so a setup with one server waits the reconnect delay once
     * before trying again.
     */
    private boolean fPreviouslyConnected;

    /**
     * Index of the configured locator most recently handed out; -1 after a failure, 0 after a
     * failback.
     */
    private volatile int fCurrentConnectionIndex = -1;

    public RoundRobinServerFailoverPolicy(final ServerInstanceLocator[] serverInstanceLocators,
            final long pauseBetweenCyclesInMillis, final int reconnectDelayInSeconds,
            final int failbackRetryIntervalInSeconds) {
        fServerInstanceLocators = serverInstanceLocators;
        fPauseBetweenCyclesInMillis = pauseBetweenCyclesInMillis;
        fReconnectDelayInSeconds = reconnectDelayInSeconds;
        fFailbackRetryIntervalInSeconds = failbackRetryIntervalInSeconds;
        fPreviouslyConnected = false;
        reset();
    }

    public void resetFailoverCounters() {
    	fCycleCount = 0;
        fNextDownloadedLocatorToReturnIndex = 0;
        fNextLocatorToReturnIndex = 0;
    }
    
    public ServerInstanceLocator getNextFailoverServer() {
        // Downloaded entries are used only when a base locator is also known, because each one is
        // built by copying that base with the entry's host and port.
        if (fDownloadedInstanceLocators != null && fLastAuthortativeServer != null && fNextDownloadedLocatorToReturnIndex < fDownloadedInstanceLocators.getNumConnections()) {
            final ReconnectInfo info = fDownloadedInstanceLocators.getConnection(fNextDownloadedLocatorToReturnIndex++);
            final ServerInstanceLocator nextServerLocator = ServerInstanceLocator.copyOf(info.getReconnectHost(), info.getReconnectPort(), fLastAuthortativeServer);
            return nextServerLocator;
        }

        if (fNextLocatorToReturnIndex < fServerInstanceLocators.length) {
            final ServerInstanceLocator nextServerLocator = fServerInstanceLocators[fNextLocatorToReturnIndex];
            fCurrentConnectionIndex = fNextLocatorToReturnIndex;
            fNextLocatorToReturnIndex++;
            return nextServerLocator;
        }

        // Both sources are exhausted. Later calls keep returning null and keep counting cycles
        // until a reset moves the cursors back to the start.
        fCycleCount++;
        fAttemptCount++;
        fPauseOnNextConnection = true;
        return null;
    }

    public int getAttemptCount() {
        return fAttemptCount;
    }

    public ServerInstanceLocator getFailbackServer() {
        // Assumes at least one configured locator, because it reads element 0.
        return fServerInstanceLocators[0];
    }

    public void setLastAvailableServer(final ServerInstanceLocator lastDisallowedServer) {
        fLastDisallowedServer = lastDisallowedServer;
    }

    public ServerInstanceLocator getLastAvailableServer() {
        return fLastDisallowedServer;
    }

    public void notifyOfSuccessfulFailbackConnection() {
        fCurrentConnectionIndex = 0;
        reset();
    }

    public long getPauseForConnectionInMillis() {
        long nextPause = 0;
        // The between-cycles pause is used up here, so asking again returns 0 until another cycle
        // ends.
        if (fPauseOnNextConnection) {
            fPauseOnNextConnection = false;
            nextPause = fPauseBetweenCyclesInMillis;
        } else if (fPreviouslyConnected && fServerInstanceLocators.length == 1) {
            // For example, a delay of 5 seconds gives 5000 ms; the flag is cleared, so only the
            // first reconnect after a connection waits.
            nextPause = fReconnectDelayInSeconds * 1000;
            fPreviouslyConnected = false;
        }
        return nextPause;
    }

    public boolean failbackEnabled() {
        // A zero or negative interval turns failback off.
        return fFailbackRetryIntervalInSeconds > 0;
    }

    public int getFailbackRetryIntervalInSeconds() {
        return fFailbackRetryIntervalInSeconds;
    }

    public int getCycleCount() {
        return fCycleCount;
    }

	public void notifyOfSuccessfulConnection() {
        fPreviouslyConnected = true;
        // This reset leaves the attempt count and the current index as they are.
        reset();
    }

	public void notifyOfConnectionFailure() {
        fCurrentConnectionIndex = -1;
    }

    public void setAdditionalFailoverServers(final ServerInstanceLocator primaryServer,
            final AdvancedReconnectInfo extraServers) {
        fLastAuthortativeServer = primaryServer;
        fDownloadedInstanceLocators = extraServers;
        // Restarts the downloaded cursor so that the new list is tried from its first entry.
        fNextDownloadedLocatorToReturnIndex = 0;
    }

    public AdvancedReconnectInfo getAdditionalFailoverServers() {
        return fDownloadedInstanceLocators;
    }

    public ServerInstanceLocator getAuthoritativeServer() {
        return fLastAuthortativeServer;
    }

    /**
     * Moves both cursors back and clears the cycle count and the pending pause, so the next call
     * starts at the downloaded list again.
     */
    private void reset() {
        fNextLocatorToReturnIndex = 0;
        fNextDownloadedLocatorToReturnIndex = 0;
        fCycleCount = 0;
        fPauseOnNextConnection = false;
        fBounceBackToLastAuthoritativeServer = true;
    }

    public boolean hasHardcodedFallbackServers() {
        if (fServerInstanceLocators == null) {
            return false;
        }
        // True only when more than one locator is configured; a single configured server does not
        // count as having fallbacks.
        return fServerInstanceLocators.length > 1;
    }

    public void setAttemptCount(int attemptCount) {
        fAttemptCount = attemptCount;
    }
    
    public int getServerCount() {
        if (fDownloadedInstanceLocators != null && fServerInstanceLocators != null) {
            // For example, 2 downloaded entries and 3 configured locators give 2 + 3 + 1 = 6.
            return fDownloadedInstanceLocators.getNumConnections() + fServerInstanceLocators.length + 1;
        } else {
            if (fServerInstanceLocators != null) {
                return fServerInstanceLocators.length;
            } else {
                return 0;
            }
        }
   }
}
