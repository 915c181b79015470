/*
 * Reports whether the current trace runs in a URL or EJB context.
 */
package com.dorratra.introscope.agent.transactiontrace;

public interface ITransactionEnvironment
{
	public boolean isURLTracingContext();

	public boolean isEJBTracingContext();
}
