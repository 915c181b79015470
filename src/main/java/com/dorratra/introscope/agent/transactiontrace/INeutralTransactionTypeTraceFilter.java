package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;

/**
 * Defines an interface for transaction trace filters that
 * don't care about whether or not they're being traced in a URL
 * or EJB context.
 */
public interface INeutralTransactionTypeTraceFilter extends ITransactionTraceFilter
{

}
