package com.dorratra.util.task;

import com.dorratra.util.exception.AChainingException;

/**
 * Thrown by a task's work when it cannot run to completion.
 */
public class TaskException extends AChainingException
{
	static final long serialVersionUID = 1L;

	/**
	 * Built with no message; the subclasses shown here use this constructor too.
	 */
	public TaskException()
	{
		super();
	}
}
