package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;

/**
 * An interface that allows the Agent class to call back the premain
 */
public interface IBootstrapTransformer {

	/**
	 * Initialize the premain
	 * 
	 * @param agent an IAgent implementation
	 * @param transformer an IDynamicInstrumentationTransformer implementation
	 */
	public void executePremainTransform(IAgent agent, IDynamicInstrumentationTransformer transformer);

}
