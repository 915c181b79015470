/*
 * Publishes metric clamp and unclamp events for an agent through one shared instance. getInstance
 * stores the agent and copies its name into the static event source, so it has to run before
 * publishClampEvent. Each event is first logged to the agent's feedback channel, then sent through
 * the event service reached from the agent's connected server.
 */
package com.dorratra.introscope.agent;

import com.dorratra.apm.spec.server.beans.clamp.AgentMonitorEventContext;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.spec.server.beans.clamp.IAgentEventService;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;

public class AgentEventPublisher
{
	//IAgentEventService constants
	private static final String kAgentMetricClampEventType = "introscope.agent.metricClamp";
	
	/**
	 * Overwritten with the agent's name on every getInstance call; it is static, so all callers
	 * share the name of the last agent passed in.
	 */
	private static String fAgentMetricClampEventSource = "<AgentName>";

	private static final String EVENT_METRIC_CLAMP_MSG = "CLAMP EVENT: Agent was not clamped before; New metric has been created and agent has hit the metric clamp.";
	private static final String EVENT_METRIC_UNCLAMP_MSG = "UNCLAMP EVENT: Agent was clamped before; Metric ageing occured or metric clamp size is increased, now agent is not clamped anymore.";
	
	public static final byte EVENT_METRIC_CLAMPED = 1;
	public static final byte EVENT_METRIC_UNCLAMPED = 2;
	
	private static AgentEventPublisher instance = new AgentEventPublisher();
	
	
	private volatile IAgent fAgent;
	
	
	private AgentEventPublisher ()
	{
	}
	
	
	public static AgentEventPublisher getInstance(IAgent agent)
	{
		// Each call replaces the agent on the single shared instance.
		instance.fAgent = agent;
		fAgentMetricClampEventSource = agent.IAgent_getName();
		return instance;
	}
	
	
	public void publishClampEvent (int threshold, int currValue, boolean isClamped)
	{
		AgentMonitorEventContext eventContext = null;
		// Any failure while building, logging or sending is swallowed by the empty catch below, so
		// the caller never learns whether the event went out.
		try
		{
			// Threshold and current value are boxed into the event, and this one builder is then
			// finished with either the clamp or the unclamp message.
			AgentMonitorEventContext.Builder eventContextBuilder = new AgentMonitorEventContext.Builder(fAgentMetricClampEventSource, kAgentMetricClampEventType, new Integer(threshold), new Integer(currValue));
			if(isClamped)
			{
				eventContext = eventContextBuilder
					.context(EVENT_METRIC_CLAMP_MSG)
					.build();
				fAgent.IAgent_getModuleFeedback().info(EVENT_METRIC_CLAMP_MSG);
			}
			else
			{
				eventContext = eventContextBuilder
					.context(EVENT_METRIC_UNCLAMP_MSG)
					.build();
				fAgent.IAgent_getModuleFeedback().info(EVENT_METRIC_UNCLAMP_MSG);
			}
			
			if (eventContext!=null)
			{
               IsengardServerConnectionManager isengardManager = fAgent.IAgent_getIsengardServerConnection();
               // The service is looked up again on every publish, from the post office of
               // whichever server is connected at that moment.
               IAgentEventService agentEventService = (IAgentEventService) MessageServiceFactory.getServiceSafe((isengardManager.getConnectedServer().getPostOffice()), IAgentEventService.class);
               agentEventService.publishEvent(eventContext);
            }
            else
            {
            	fAgent.IAgent_getModuleFeedback().warn("Could not build event context to generate the metric clamp/unclamp events.");
            }
		}
		catch(Exception e)
		{
		}
	}
}
