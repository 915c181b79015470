/*
 * Callbacks that receive the agent and the current stack element when a transaction starts, when
 * components are added or removed, and just before and after the transaction ends.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * Callbacks for transaction lifecycle events.
 */
public interface ITransactionEventListener
{
	public void transactionComponentAddCallback(IAgent agent, IStackElement stackElement);

	public void transactionComponentRemoveCallback(IAgent agent, IStackElement stackElement); 

	public void transactionStartedCallback(IAgent agent, IStackElement stackElement);

	public void preTransactionEndCallback(IAgent agent, IStackElement stackElement);

	public void postTransactionEndCallback(IAgent agent, IStackElement stackElement);
}
