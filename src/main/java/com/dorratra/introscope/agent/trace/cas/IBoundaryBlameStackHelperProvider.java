/*
 * Supplies the boundary blame stack helper for the calling thread.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IBoundaryBlameStackHelperProvider
{
	IBoundaryBlameStackHelper getCurrentThreadHelper();
}
