package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.util.LinkedList;

/**
 * Holds the commands that report data to the agent's bridge until the connection thread sends them,
 * in the order they were added. Commands are kept only while there is a bridge to send them to; a
 * lost connection drops what is still queued.
 */
class ReportingQueue implements IServerConnectionNotification {

    private static final Module sModule = new Module("ReportingQueue");

    /**
     * Raw list of IAgentCommand, read and written only under this object's lock.
     */
    private final LinkedList fQueue = new LinkedList();
    private final IModuleFeedbackChannel fFeedback;

    public ReportingQueue(IStringLocalizer localizer, IModuleFeedbackChannel feedback) {
        fFeedback = feedback;
    }

    /**
     * @param agentBridge the bridge the command will use; null before the first handshake
     * @return false when the command was dropped because there is no bridge
     */
    public synchronized boolean add(IAgentCommand command, IAgentBridgeService agentBridge) {
        // Before the first handshake commands are refused, not queued, so nothing piles up with
        // nowhere to go.
        if (agentBridge == null) {
            fFeedback.trace(sModule, "No agent bridge: command dropped");
            return false;
        }
        fQueue.addLast(command);
        return true;
    }

    /**
     * Runs the oldest command on the caller's thread; a command that throws is not queued again.
     * @return false when the queue was empty
     */
    public boolean handleNextAgentCommand() throws Exception {
        IAgentCommand command;
        synchronized (this) {
            if (fQueue.isEmpty()) {
                return false;
            }
            // Taken under the lock but run outside it, so add and connectionDown do not wait on a
            // slow command.
            command = (IAgentCommand) fQueue.removeFirst();
        }
        command.handleAgentCommand();
        return true;
    }

    public void connectionUp() {
    }

    public synchronized void connectionDown() {
        // Commands still queued were built against the lost bridge and are dropped.
        fQueue.clear();
    }
}
