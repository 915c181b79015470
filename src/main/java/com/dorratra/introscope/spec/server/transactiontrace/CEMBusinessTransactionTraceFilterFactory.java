/*
 * Builds the filter for a CEM business transaction. It creates a single request-name filter, or an
 * OR of response-name and request-name filters when a response name is given. When latencyValue is
 * positive, the result is wrapped in an AND with a ThresholdTransactionTraceFilter. Example: ("A",
 * "B", 500) gives And(Threshold(500), Or(A, B)), while (null, "B", 0) gives the bare B filter.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.LinkedList;
import java.util.List;

public final class CEMBusinessTransactionTraceFilterFactory
{
	public static ITransactionTraceFilter newCEMBusinessTransactionTraceFilter(String respBusinessTransactionName,
			String reqBusinessTransactionName, int latencyValue)
	{
		ITransactionTraceFilter fFilter;
		if (respBusinessTransactionName != null)
		{
			List BTNamefilters = new LinkedList();
			BTNamefilters.add(new CEMBusinessTransactionTraceFilter(respBusinessTransactionName));
			BTNamefilters.add(new CEMBusinessTransactionTraceFilter(reqBusinessTransactionName));
			fFilter = new OrTransactionTraceFilter((ITransactionTraceFilter[]) BTNamefilters
					.toArray(new ITransactionTraceFilter[0]));
		}
		else
		{
			fFilter = new CEMBusinessTransactionTraceFilter(reqBusinessTransactionName);
		}

		if (latencyValue > 0)
		{
			List filters = new LinkedList();
			filters.add(new ThresholdTransactionTraceFilter(latencyValue));
			filters.add(fFilter);
			fFilter = new AndTransactionTraceFilter((ITransactionTraceFilter[]) filters
					.toArray(new ITransactionTraceFilter[0]));
		}

		return fFilter;
	}
}
