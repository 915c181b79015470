package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

/**
 * Interface representing the ability to tell whether a blame stack
 * should be traced or not, sampling across JVMs where appropriate
 */
public interface ISamplingTransactionTraceFilter extends ITransactionTraceFilter
{
}
