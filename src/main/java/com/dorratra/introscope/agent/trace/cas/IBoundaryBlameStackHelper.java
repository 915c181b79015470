/*
 * Helper bound to a BoundaryBlameStack that receives push and pop signals for frontends and
 * backends by name and reports the current frontend, backend and whether a backend is active.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.blame.BoundaryBlameStack;

public interface IBoundaryBlameStackHelper
{
	void setBoundaryBlameStack(BoundaryBlameStack fBoundaryBlameStack);

	void signalNewFrontend(String frontend);

	void signalNewBackend(String backend);

	void signalFrontendPopped(String frontend);

	void signalBackendPopped(String backend);

	String getFrontend();

	String getBackend();

	boolean isInBackend();
}
