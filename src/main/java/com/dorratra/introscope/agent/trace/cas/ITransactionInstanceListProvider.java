/*
 * Gives a list of transaction instances, decides for each stack element whether instances are
 * traced, and validates an instance.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.IStackElement;

import java.util.List;

public interface ITransactionInstanceListProvider {

	public List getTransactionInstanceList();

	public boolean shouldTraceTransactionInstances(IStackElement e);

	public boolean validateTransaction(ITransactionInstance instance);

}
