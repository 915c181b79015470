package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * The single test applied to a completed transaction tree. A true result means the tree is kept.
 */
public interface ITransactionSubscriptionFilter
{
    /**
     * Checks whether a transaction event tree meets the user's selection criteria. I.e., whether it is
     * interesting enough to store
     *
     * @param root the root, or starting point or head, of the tree to evaluate
     * @return if the tree shall be recorded
     */
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root);

}
