/*
 * Marker interface grouping business transaction tracers under ITracer, adding no members.
 */
package com.dorratra.introscope.agent.trace.biz.trx;

import com.dorratra.introscope.agent.trace.ITracer;

public interface IBizTrxTracer extends ITracer
{
}
