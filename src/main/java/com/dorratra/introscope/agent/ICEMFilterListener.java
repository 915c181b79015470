package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.server.transactiontrace.CEMBusinessTransactionTraceFilter;

/**
 * The CEM Filters are set by the server via bookmark lists and in order to determine if a CEM
 * trace is requested the agent needs to respond through the IAgent to see if the metric
 * matches the bookmark list.  For this to happen the IAgent needs to register itself as 
 * a CEMFilterForwardingReceiver to the TraceFilter.  However, the IAgent cannot be put into
 * the filter package without causing a circular dependency loop in compilation.  This 
 * interface breaks that loop given that the IAgent can register itself by implementing this
 * interface and passing a reference to itself down into the CEM Filter objects.
 *
 */
public interface ICEMFilterListener {
	/**
	 * Both callbacks take the same array type, so a removal delivers a set of filters rather than
	 * the single filter removed.
	 */
	void cemFilterCreated(CEMBusinessTransactionTraceFilter[] activeFilters);
	void cemFilterRemoved(CEMBusinessTransactionTraceFilter[] activeFilters);
	/**
	 * The lookup is keyed by metric name, not by filter object.
	 */
	boolean isTraceRequestedFor(String metricName);
}
