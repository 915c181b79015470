package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.Map;

/**
 * Like the fail-fast filter, but the per-trace state is passed in and returned rather than kept in
 * the filter. Callers should use the object returned by initializeFilterState, because it may
 * differ from the one passed in.
 */
public interface IStatefulTransactionTraceFilter extends ITransactionTraceFilter {

    /**
     * Take a state (possibly null) and return the state that would reflect the state of the filter if the provided
     * state is used as a starting point (possibly null)
     * @param previous the provided state
     * @return the new state
     */
    Object initializeFilterState(Object previous);

    /**
     * returns whether the header (first 2 levels of the transaction) meet the criteria specified by a
     * transaction trace filter.  Also, will modify the supplied state.
     * @param parameters the map of parameters from the header
     * @param state The state to modify
     * @return whether the header meets the filter criteria -- true, false or null indicating that a later test
     *         will determine whether the final tree meets the criteria
     */
    Boolean shouldCollectHead(Map parameters, Object state);

    /**
     * returns whether the filter would have accepted a filter with the passed in header value.  
     * 
     * The state is modified to perform a final test on the trace transaction node tree.
     * 
     * @param state the state
     * @return whether this filter could possibly match any tree
     */
    boolean shouldCollectFinal(Object state);

}
