package com.dorratra.util.task;

import com.dorratra.util.thread.IThreadFactory;

/**
 * A piece of work that runs on its own thread (or on an execution queue) and tells completion
 * handlers how it ended.
 */
public interface ITask
{
	/**
	 * A task starts once. A second start throws TaskAlreadyStartedException until ITask_resetTask
	 * is called.
	 */
	public void ITask_startTask() throws TaskAlreadyStartedException;

	public void ITask_startTask(boolean isDaemon) throws TaskAlreadyStartedException;

	public void ITask_startTask(String name, boolean isDaemon) throws TaskAlreadyStartedException;

	public void ITask_startTask(String name, IThreadFactory threadFactory) throws TaskAlreadyStartedException;

	public boolean ITask_isStarted();

	public boolean ITask_wasSuccessful();

	public boolean ITask_wasFailed();

	public boolean ITask_isCompleted();

	/**
	 * The exception the task failed with, or null.
	 */
	public TaskException ITask_getException();

	/**
	 * Makes the task available as if newly created.
	 */
	public void ITask_resetTask() throws TaskStillRunningException;

	public void ITask_addTaskCompletionHandler(ITaskCompletionHandler taskCompletionHandler);

	/**
	 * With a queue set, the work runs on that queue rather than on a thread of its own.
	 */
	public void ITask_setExecutionQueue(IExecutionQueue executionQueue);

	public IExecutionQueue ITask_getExecutionQueue();
}
