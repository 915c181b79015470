/*
 * Supplies the transaction element to step to from a given current element. Its start-trace and
 * end-trace variants also receive a metric id and the stack element.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

public interface ITransactionElementProvider {

	public ITransactionElement getElement(Object tunnel, ITransactionElement stackElement);

	public ITransactionElement getElementOnStartTrace(Object tunnel, int initMetricID, IStackElement trace,
			ITransactionElement stackElement);

	public ITransactionElement getElementOnEndTrace(Object tunnel, int endMetricID, IStackElement trace, ITransactionElement stackElement);
}
