package com.dorratra.util.concurrent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.util.exception.UnexpectedExceptionError;

/**
 * Static utilities for working with executors.
 *
 */
public class ExecutorUtils
{
	/**
	 * Waits until all enqueued actions in a thread have been performed.
	 * This is most often used to perform a sync operation. Once this command
	 * returns, any prior actions will have executed.
	 */
	public static void syncWithExecutor(Executor e) throws InterruptedException
	{
		final Latch l = new Latch();

		// The release runs only after every task queued before it, assuming the executor runs
		// tasks in order.
		e.execute(new Runnable() { public void run() { l.release(); } });

		// Blocks until that marker task has run.
		l.acquire();
	}

	/**
	 * Waits until all enqueued actions in a thread have been performed.
	 * This is most often used to perform a sync operation. Once this command
	 * returns, any prior actions will have executed.
	 */
	public static void syncWithExecutorSafe(Executor e)
	{
		// Turns an interruption into an unchecked error so callers need not handle
		// InterruptedException.
		try
		{
			syncWithExecutor(e);
		}
		catch(InterruptedException exc)
		{
			throw new UnexpectedExceptionError(exc);
		}
	}
}
