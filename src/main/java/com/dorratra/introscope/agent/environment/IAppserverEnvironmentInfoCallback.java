/*
 * Supplies the app-server generated agent name and classifies its failures as temporary or
 * permanent.
 */
package com.dorratra.introscope.agent.environment;

public interface IAppserverEnvironmentInfoCallback 
{
	public String IAppserverEnvironmentInfoCallback_getAgentName() throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException;
}
