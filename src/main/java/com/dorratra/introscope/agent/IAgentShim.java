package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * The agent shim is permanently connected to the class loader to which the Agent was originally
 * attached to when it was started.  It mainly is used by the instrumented code, when it is loaded
 * by the dynamic class loader.  When it calls into the shim, and we find that the original agent
 * has been torn down, have the shim throw an exception, rather than trying to run outdated code
 * against uninitialized, redirected tracer lists.
 */
public interface IAgentShim {
	/**
	 * Declared to throw AgentNotAvailableException, so every caller must handle the case where no
	 * agent is available.
	 */
	public IAgent IAgentShim_getAgent() throws AgentNotAvailableException;
	/**
	 * Unlike IAgentShim_getAgent, this method and IAgentShim_isMetricShutOff declare no checked
	 * exception.
	 */
	public IModuleFeedbackChannel IAgentShim_getModuleFeedback();
	
	public boolean IAgentShim_isMetricShutOff(AgentMetric metric);
	
    //This method is for **test use only** -- ordinary code will never look up the 
	//current Agent and then call this method! (:
	public void debug_forceAgentNotAvailable(boolean forced);
}
