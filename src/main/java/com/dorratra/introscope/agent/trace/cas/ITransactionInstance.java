/*
 * One recorded run of a transaction: its element, the start instance, its duration, its stack data
 * and any error together with its message.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

public interface ITransactionInstance {

	public ITransactionElement getTransactionElement();

	public ITransactionInstance getStartInstance();

	public long getDuration();

	public IStackElement getData();

	public Throwable getError();

	public String getErrorMessage();

}
