package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.Map;

/**
 * Lets a filter decide early from head parameters. A null from shouldCollectHead defers the
 * decision to the full tree.
 */
public interface IFailFastTransactionTraceFilter extends ITransactionTraceFilter {

    /**
     * returns whether the header (first 2 levels of the transaction) meet the criteria specified by a
     * transaction trace filter.
     * @param parameters the map of parameters from the header
     * @return whether the header meets the filter criteria -- true, false or null indicating that a later test
     *         will determine whether the final tree meets the criteria
     */
    Boolean shouldCollectHead(Map parameters);

    /**
     * returns whether the filter would have accepted a filter with the passed in header value.
     * @return whether this filter could possibly match any tree
     */
    boolean shouldCollectFinal();

}
