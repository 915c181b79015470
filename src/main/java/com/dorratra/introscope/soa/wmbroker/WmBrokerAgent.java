package com.dorratra.introscope.soa.wmbroker;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

/**
 * Agent that reports webMethods broker server
 * statistics to Introscope.
 */
public class WmBrokerAgent
{
	public static void main( String[] args)
	{	
		IModuleFeedbackChannel logger = null;
		
		try
		{	
			IAgent	fAgent = AgentShim.getAgent();
			// Fetches the agent again rather than reusing fAgent; the feedback channel is wrapped
			// with the "WmBrokerAgent" label.
			IModuleFeedbackChannel agentChannel = AgentShim.getAgent().IAgent_getModuleFeedback();
			logger = new SimpleModuleFeedbackChannel(agentChannel, "WmBrokerAgent");
			
			// Logger is assigned before this call, so startup errors raised here can be logged.
			BrokerServerMonitor.main(fAgent, logger);
		}
		catch( NoClassDefFoundError e )
		{
			// If the error happens before logger is assigned, such as a missing agent class,
			// logger is still null and this line throws.
			logger.error( "Unable to start WmBrokerAgent due to missing libraries. Please refer documentation for configuration details." );
		}
		catch( Throwable e )
		{
			logger.error( e.getMessage() );
		}
	}
}
