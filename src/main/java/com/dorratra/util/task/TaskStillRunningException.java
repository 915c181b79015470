package com.dorratra.util.task;

/**
 * Thrown when a task that is still running is reset.
 */
public class TaskStillRunningException extends TaskException
{
	static final long serialVersionUID = 1L;

	/**
	 * Declared by ITask_resetTask; carries no message of its own.
	 */
	public TaskStillRunningException()
	{
		super();
	}
}
