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
			// logger is still null and the message goes to standard error instead.
			String message = "Unable to start WmBrokerAgent due to missing libraries. Please refer documentation for configuration details.";
			if( logger != null )
				logger.error( message );
			else
				System.err.println( message );
		}
		catch( Throwable e )
		{
			// Also reached before logger is assigned, when the agent is not available.
			if( logger != null )
				logger.error( e.getMessage() );
			else
				System.err.println( e );
		}
	}
}
