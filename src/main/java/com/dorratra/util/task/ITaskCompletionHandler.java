/*
 * Callbacks through which a task reports how it ended: finished, failed with its exception, or
 * cancelled.
 */
package com.dorratra.util.task;

/**
 * Told how a task ended.
 */
public interface ITaskCompletionHandler
{
	public void ITaskCompletionHandler_taskFinished();

	public void ITaskCompletionHandler_taskFailed(TaskException exception);

	public void ITaskCompletionHandler_taskCancelled();
}
