/*
 * Messaging service through which one event data node is published, with delivery failures
 * surfacing as ConnectionException.
 */
package com.dorratra.introscope.spec.server.beans.clamp;

import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.service.IMessageService;

public interface IAgentEventService extends IMessageService 
{
	public void publishEvent(IEventDataNode event) throws ConnectionException;
}
