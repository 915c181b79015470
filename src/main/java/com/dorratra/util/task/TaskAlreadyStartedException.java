package com.dorratra.util.task;

/**
 * Thrown when a task that was already started is started again.
 */
public class TaskAlreadyStartedException extends TaskException
{
	static final long serialVersionUID = 1L;

	/**
	 * Carries no message; the type itself tells the caller what went wrong.
	 */
	public TaskAlreadyStartedException()
	{
		super();
	}
}
