/*
 * Package-private sub-interface of ITransactionTraceFilter adding only a constant, no methods.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

interface ICustomTransactionTraceFilter extends ITransactionTraceFilter
{
	public static final int kTypeMarker = -999;// custom filter marker.
}
