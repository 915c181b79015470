/*
 * Shared element with a clean, dirty or read status; several of the status changes return a
 * boolean result.
 */
package com.dorratra.introscope.agent.trace.cas;

public interface IStatusBasedSharedElement extends ISharedElement {

	public void markClean();

	public boolean markDirty();

	public boolean markRead();

	public void forceDirty();

	public boolean isRead();
}
