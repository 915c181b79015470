package com.dorratra.introscope.agent.connection;

import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

/**
 * While the agent is connected to a server other than the failback server, drops the connection
 * every failback retry interval, so that the connection thread starts over at the first server of
 * the list. Stops once the agent is connected to the failback server.
 */
class FailbackTask implements ITimestampedRunnable {
    private final IServerFailoverPolicy fFailoverPolicy;
    private final ConnectionThread fConnectionThread;
    private final IsengardServerConnectionManager fConnectionManager;
    private final IntervalHeartbeat fHeartbeat;
    private IRegisteredBehavior fBehaviorHandle;

    public FailbackTask(IServerFailoverPolicy failoverPolicy, ConnectionThread connectionThread,
                        IsengardServerConnectionManager connectionManager, IntervalHeartbeat heartbeat) {
        fFailoverPolicy = failoverPolicy;
        fConnectionThread = connectionThread;
        fConnectionManager = connectionManager;
        fHeartbeat = heartbeat;
    }

    /**
     * Synchronized, so an execute that the heartbeat runs right away waits until fBehaviorHandle
     * is set. The flag is set before the task is added.
     */
    public synchronized void scheduleFailbackAttempts() {
        fConnectionThread.setFailbackScheduled(true);
        // Seconds times 1000L: 60 s gives 60000 ms. The long literal makes the product a long, not
        // an int.
        fBehaviorHandle = fHeartbeat.addBehavior(this, "Failback Task", true,
                                                 fFailoverPolicy.getFailbackRetryIntervalInSeconds() * 1000L, false);
    }

    public synchronized void ITimestampedRunnable_execute(long nowInMillis) {
        if (fConnectionManager.isConnectedToPrimaryEM()) {
            fFailoverPolicy.notifyOfSuccessfulFailbackConnection();
            fBehaviorHandle.close();
            fConnectionThread.setFailbackScheduled(false);
        } else if (fConnectionManager.isConnected()) {
            fConnectionThread.setLostConnection(true);
        }
    }
}
