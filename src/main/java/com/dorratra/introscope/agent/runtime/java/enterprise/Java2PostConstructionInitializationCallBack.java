package com.dorratra.introscope.agent.runtime.java.enterprise;

import com.dorratra.introscope.agent.IAgent;

/**
 * Interface for plugins that need to do some initialization after the agent has been constructed,
 * but before it has been initialized.
 */
public interface Java2PostConstructionInitializationCallBack {

	/**
	 * Called once, from the agent's post-construction step.
	 */
	public void onPostConstructionInitialize(IAgent agent);
}
