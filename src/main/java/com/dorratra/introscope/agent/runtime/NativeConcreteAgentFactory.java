package com.dorratra.introscope.agent.runtime;

import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2EnterpriseAgent;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.feedback.AApplicationFeedbackChannel;

/**
 * Base class for the class factory used by IAgent to choose a concrete agent
 * class to instantiate.
 * <p>
 * 
 * A Java2EnterpriseAgent will be instantiated.
 */
public abstract class NativeConcreteAgentFactory {
	
	/**
	 * Return a new instance of the EnterpriseAgent.
	 * 
     * @param af            The feedback channel for messages that are ready to
     *                      be displayed to administrators.
     * @param mainClassName The name of the main class for the application being
     *                      agented.
	 */
	public static EnterpriseAgent newConcreteAgent(AApplicationFeedbackChannel af,String mainClassName)
	throws BadlyFormedNameException, InterruptedException {
		// Always builds a Java2EnterpriseAgent; the factory makes no choice among agent classes.
		return new Java2EnterpriseAgent(af,mainClassName);
	}
}
