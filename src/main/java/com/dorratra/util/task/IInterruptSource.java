package com.dorratra.util.task;

/**
 * What the code doing a task's work uses to report progress and to learn of pause and cancel
 * requests.
 */
public interface IInterruptSource
{
	public void IInterruptSource_setProgress(double percentage);

	public void IInterruptSource_setProgress(int currentCount, int totalCount);

	/**
	 * Blocks while the task is paused.
	 */
	public void IInterruptSource_pauseIfNecessary();

	/**
	 * Polled by the work between steps, so a cancel request takes effect only where it is checked.
	 */
	public boolean IInterruptSource_shouldStop();

	public void IInterruptSource_hasFinished();

	public void IInterruptSource_hasCancelled();
}
