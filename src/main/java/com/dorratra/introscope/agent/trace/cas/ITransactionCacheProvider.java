package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

/**
 * The implementations of this class should provide the specific concrete cache associated with an instance of either
 * {@link IStackElement} or {@link ITransactionInstance}
 *
 */
public interface ITransactionCacheProvider {

	/**
	 * Get the concrete current {@link ITransactionCache} associated with either 
	 * {@link IStackElement} or {@link ITransactionInstance} that uses this instance of {@link ITransactionCacheProvider}
	 * @return an {@link ITransactionCache} instance
	 */
	public ITransactionCache getCurrentCache();

	/**
	 * In case this instance of {@link ITransactionCacheProvider} is used inside an {@link IStackElement},
	 * the top of the invocation stack <strong>for the corresponding thread at that point</strong>
	 * should be here
	 * @return an {@link IStackElement} instance
	 */
	public IStackElement getTopOfStack();
}
