/*
 * Sends one rename request when the connection manager's queue runs it, after logging the agent's
 * current full name and the requested one.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Tells the agent's bridge the name the agent now asks for. The server answers with the name it
 * assigns through the asynchronous control channel (setActualName).
 */
class RenameAgentCommand implements IAgentCommand {
    private static final Module sModule = new Module("RenameAgentCommand");

    private final IAgentBridgeService fAgentBridge;
    private final String fNewName;
    /**
     * Used only in the log message, as the last part of host|process|name.
     */
    private final String fActualName;
    private final ClientInfo fClientInfo;
    private final IModuleFeedbackChannel fFeedback;

    public RenameAgentCommand(IAgentBridgeService agentBridge, String newName, String actualName, ClientInfo clientInfo,
                              IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
        fAgentBridge = agentBridge;
        fNewName = newName;
        fActualName = actualName;
        fClientInfo = clientInfo;
        fFeedback = feedback;
    }

    /**
     * An exception from the bridge is not caught here, so it reaches whichever queue runs the
     * command.
     */
    public void handleAgentCommand() throws Exception {
        // E.g. "Renaming host1|proc|Agent to Agent2": the host, process and current name, then the
        // requested name.
        fFeedback.debug(sModule, new StringBuffer().append("Renaming ").append(fClientInfo.getHostName()).append('|')
                .append(fClientInfo.getProcessName()).append('|').append(fActualName).append(" to ").append(fNewName).toString());
        fAgentBridge.handleRenameAgent(fNewName);
    }
}
