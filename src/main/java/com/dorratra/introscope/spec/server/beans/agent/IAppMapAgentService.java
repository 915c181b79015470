package com.dorratra.introscope.spec.server.beans.agent;

import com.dorratra.isengard.messageprimitives.service.IMessageService;

/**
 * The server service that receives the agent's application map commands.
 */
public interface IAppMapAgentService extends IMessageService {
}
