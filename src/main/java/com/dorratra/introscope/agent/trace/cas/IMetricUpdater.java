/*
 * Callback contract invoked with a trace id, the stack element and the current transaction
 * element, once at trace start and once at trace end.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

public interface IMetricUpdater {

	void doOnStartTrace(int traceId, IStackElement stackElement, ITransactionElement currentTransactionElement);

	void doOnEndTrace(int traceId, IStackElement stackElement, ITransactionElement currentTransactionElement);

}
