package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.Map;

/**
 * Checked against the parameter map gathered for a trace instead of its call tree. Implementations
 * must handle keys that are missing from the map.
 */
public interface ITailParameterTransactionTraceFilter 
{
	/**
	 * Executes the filter against a candidate transaction trace at the parameter level.
	 * 
	 * Tail filters are those that act at the parameter level (memory, errors, etc) rather
	 * than at the transaction call graph (time of call, all nodes match a criterion, etc).
	 * 
	 * @param parameters the actual parameters gathered (perhaps only those of interest for the snapshot are gathered)
	 * @return whether this snapshot shall be considered a match of the filter
	 */
	public boolean ITailParameterTransactionTraceFilter_passesFilter(Map parameters);
}
