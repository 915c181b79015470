package com.dorratra.introscope.agent.event;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.HashMap;
import java.util.Map;

final public class AgentEventFactory {

	/**
	 * Insert an event into the transaction.
	 * @param resource the point in the namespace
	 * @param eventType used for display
	 * @param timestamp when the event happened.
	 * @param eventAttributes name value pairs
	 *
     * @exception AgentNotAvailableException if the agent from {@link AgentShim} is not available
	 */
	static public void insertEvent(String resource,String eventType,long timestamp,Map eventAttributes) 
			throws AgentNotAvailableException {
		// Copies the caller's map so adding the trace type leaves it unchanged; a null map throws
		// here.
		Map componentAttributes = new HashMap(eventAttributes);
		componentAttributes.put("Trace Type",eventType);
		// Events are recorded with zero duration.
		TransactionComponentData componentData = new TransactionComponentData(resource,timestamp,0l,componentAttributes);
		AgentShim.getAgent().IAgent_queueEvent(componentData);		
	}
}
