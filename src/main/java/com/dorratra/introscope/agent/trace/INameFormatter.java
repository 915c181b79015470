package com.dorratra.introscope.agent.trace;

/**
 * Formats a name given the data from a method invocation.
 */
public interface INameFormatter 
{
	/**
	 * Formats a name given the data from a method invocation.
	 * 
	 * @param nodeValue The reference name of the node, for example: "State Machine Reports".
	 * @param data The data from an invocation.
	 * @return The formatted name.
	 */
	String INameFormatter_format(String nodeValue, InvocationData data);
}
