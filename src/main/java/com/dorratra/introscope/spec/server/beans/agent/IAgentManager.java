package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.postoffice.Address;

/**
 * The server service that creates the bridge of a newly connected agent.
 */
public interface IAgentManager extends IMessageService {

    /**
     * @param asyncControlChannel the address of the agent's IAsyncAgentControlChannel pipe
     * @param syncControlChannel the agent's synchronous control service
     * @return the info through which the agent reaches its IAgentBridgeService
     */
    MessageServiceInfo createNewAgentBridgeService(Address asyncControlChannel, MessageServiceInfo syncControlChannel)
        throws ConnectionException;
}
