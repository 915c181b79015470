package com.dorratra.util.task;

/**
 * An <code>AAsynchTask</code> is a <code>Task</code> that provides capabilities
 * to interact with it asynchronously after it has been started.  These 
 * capabilities include calling IInterruptableTask#waitForTask to wait for it,
 * ITask#addTaskCompletionHandler to add a ITaskCompletionHandler to be 
 * notified when it completes, pause it, resume it, cancel it and provide
 * progress information.
 * <p>
 * This is generally good for when the <code>Task</code> will be executing for
 * an unknown (or relatively too long) period of time.  The most common example
 * of this is when a <code>Task</code> needs to be done off the 
 * user-interface thread.  Non-<code>ATask</code> and non-<code>Runnable</code>
 * objects can provide progress information, pause, resume or cancel by being
 * wrapped by the <code>InterruptableTask</code> class.
 * <p>
 * Note that a subclass of this class can simulate the idea of a synchronous
 * <code>Task</code> by overriding the 
 * IInterruptSource#setProgress method. To pause, it would override the 
 * IInterruptSource#pauseIfNecessary method.  To cancel, it would override
 * the IInterruptSource#shouldStop method.  To check for completion, it would 
 * override the ITask#ITask_isCompleted method.  To wait for it to 
 * complete, it would override the IInterruptableTask#waitForTask method.
 * This is not the most elegant solution, but to change this class to throw a 
 * synchronous event at the points above would be to re-invent the ATask class; 
 * wrapping a <code>Runnable</code> with a <code>InterruptableTask</code> is the
 * more desirable approach.  However, under some circumstances, for example
 * threading or concurrency, that option may not be available.
 * <p>
 * @see IInterruptableTask
 */
public abstract class AAsynchTask extends ATask implements IInterruptableTask, IInterruptSource
{
	private static final String kTaskThreadName = "Asynchronous Task Thread";
	
	//	The state indicating that the task is currently paused
	protected static final int kPausedState = 4;
	
	//	The state indicating that the task was cancelled
	protected static final int kCancelledState = 5;

	private boolean fIsPaused = false;
	
	//	Set by the task thread once the task's work has returned
	private boolean fIsStopped = false;
	
	private double fPercentage;
	
	private int fTotalCount;
	
	private int fCurrentCount;
/**
 * Default constructor.
 */
public AAsynchTask()
{
	super();
	
	initialize();
}

protected void initialize()
{
	super.initialize();
	
	// Clearing the queue makes ITask_getExecutionQueue create a default queue on next use.
	ITask_setExecutionQueue(null);
	
	// Minus one marks "no progress reported"; IInterruptableTask_hasProgressInfo tests for values
	// of zero or more.
	fPercentage = -1.0;
	fTotalCount = -1;
	fCurrentCount = -1;
	fIsStopped = false;
}

/**
 * Start the task.  Will not return until the task has been started.
 * @exception TaskAlreadyStartedException
 */
public void ITask_startTask() throws TaskAlreadyStartedException
{
	super.ITask_startTask(kTaskThreadName, false);
}

/**
 * Start the task.  Will not return until the task has been started.
 * @exception TaskAlreadyStartedException
 */
public void ITask_startTask(boolean isDaemon) throws TaskAlreadyStartedException
{
	super.ITask_startTask(kTaskThreadName, isDaemon);
}

protected void forceFinished()
{
	// Unlike the base version, a cancelled task is left cancelled rather than being marked
	// finished.
	synchronized (getStateLock())
	{
		int state = getState();

		//	If the current state is not finished or done
		//	and not cancelled, then the task is now done
		//	to the best of this task's knowledge.
		if (!isFinishedState(state) && (state != kCancelledState))
			setState(kFinishedState);
		fIsStopped = true;
		getStateLock().notifyAll();
	}
}

protected boolean isFinishedState(int state)
{
	//	The cancelled state is equivalent to 
	//	the finished state in that they are both
	//	end states for this task.
	if (super.isFinishedState(state) ||
		(state == kCancelledState) )
		return true;
	else
		return false;
}

/*
 * @see IInterruptableTask#hasProgressInfo()
 */
public boolean IInterruptableTask_hasProgressInfo()
{
	if ( (fPercentage >= 0.0) ||
		(fTotalCount >= 0) )
		return true;
	else
		return false;
}

/*
 * @see IInterruptableTask#getProgressPercentage()
 */
public double IInterruptableTask_getProgressPercentage()
{
	if (fPercentage >= 0.0)
		return fPercentage;
	else if (fTotalCount >= 0)
		return ((double)fCurrentCount) / ((double)fTotalCount);
	else
		return 0.0;
}

/*
 * @see ATask#ITask_wasSuccessful()
 */
public boolean IInterruptableTask_wasCancelled()
{
	if (getState() == kCancelledState)
		return true;
	else
		return false;
}

public void IInterruptableTask_pauseAsynch()
{
	synchronized (getStateLock())
	{
		pause();
	}
}

public void IInterruptableTask_pauseSynch()
{
	synchronized (getStateLock())
	{
		//	If actually pausing this task
		if (pause())
		{
			//	Can not return until the task has started pausing
			while (!fIsPaused && (getState() == kPausedState))
			{
				try
				{
					//	Wait for the paused flag to change
					getStateLock().wait();
				}
				catch (InterruptedException ie)
				{}
			}
		}
	}
}

/**
 * Pause this <code>IInterruptableTask</code>.
 * <p>
 * Will check that it can be paused.  Assumes that if that check succeeds,
 * that the pause will actually occur.  Whether or not the pause
 * actually occurs, upon return from this method, the 
 * <code>Task</code> will move to being paused.
 * <p>
 * @return Will return <code>true</code> if the task was successfully paused.
 * <code>false</code> otherwise.
 */
private boolean pause()
{
	int state = getState();
	
	//	Force to state-machine to the paused state if is running
	if (state == kRunningState)
	{
		// setState notifies waiters, which wakes any thread blocked on the state lock.
		setState(kPausedState);
		
		//	Pausing was successful
		return true;
	}
	else
		return false;
}

public void IInterruptableTask_resume()
{
	synchronized (getStateLock())
	{
		int state = getState();
	
		// Switch back to running state when paused
		if (state == kPausedState)
			setState(kRunningState);
	}
}

public void IInterruptableTask_cancelAsynch()
{
	synchronized (getStateLock())
	{
		cancel();
	}
}

public void IInterruptableTask_cancelSynch()
{
	synchronized (getStateLock())
	{
		//	A task already cancelled asynchronously is waited for as well
		if (cancel() || (getState() == kCancelledState))
		{
			//	The cancelled state counts as completed at once, so will not
			//	return until a started task's thread has stopped its work
			while (ITask_isStarted() && !fIsStopped && (getState() == kCancelledState))
			{
				try
				{
					//	Wait for the task thread to stop or fail
					getStateLock().wait();
				}
				catch (InterruptedException ie)
				{}
			}
		}
	}
}

/**
 * Called only with the state lock held; a finished, failed or already cancelled task is left as it
 * is.
 */
private boolean cancel()
{
	int curState = getState();
	
	//	Only interested in cancelling tasks which have not yet
	//	started and tasks which have started, whether or not
	//	they have been paused.
	if ( (curState == kNewState) ||
		(curState == kPausedState) ||
		(curState == kRunningState) )
	{
		//	The task was cancelled, so unpause it and move
		//	it into a cancellation state.
		setState(kCancelledState);

		//	Cancelling was successful
		return true;
	}
	else
		return false;
}

public void IInterruptableTask_waitForTask()
{
	synchronized (getStateLock())
	{
		//	While the task has not completed
		while (!ITask_isCompleted())
		{
			try
			{
				//	Wait for the state to change (to the finished state)
				getStateLock().wait();
			}
			catch (InterruptedException ie)
			{}
		}
	}
}

public boolean IInterruptableTask_isActive()
{
	if (!ITask_isStarted() ||
		ITask_isCompleted())
		return false;
	else
		return true;
}

/*
 * @see IInterruptSource#setProgress(double)
 */
public void IInterruptSource_setProgress(double percentage)
{
	// Clamped to the range 0.0 to 1.0, so 1.5 is stored as 1.0.
	if (percentage < 0.0)
		percentage = 0.0;
	
	if (percentage > 1.0)
		percentage = 1.0;
	
	fPercentage = percentage;
}

/*
 * @see IInterruptSource#setProgress(int, int)
 */
public void IInterruptSource_setProgress(int currentCount, int totalCount)
{
	if (totalCount < 0)
		totalCount = 0;
	
	if (currentCount < 0)
		currentCount = 0;
	
	// The current count never exceeds the total, so (15, 10) is stored as 10 of 10.
	if (currentCount > totalCount)
		currentCount = totalCount;
	
	fCurrentCount = currentCount;
	fTotalCount = totalCount;
}

/*
 * @see IInterruptSource#pauseIfNecessary()
 */
public void IInterruptSource_pauseIfNecessary()
{
	//	Allow other synchronized method calls to occur
	Thread.yield();
	
	// Only the task thread is expected to call this, between units of work.
	synchronized (getStateLock())
	{
		//	While in the paused state
		while (getState() == kPausedState)
		{
			//	Set the paused flag
			fIsPaused = true;
			
			try
			{
				//	Signal that pausing has started
				getStateLock().notifyAll();

				// wait releases the lock, so pause, resume and cancel can run while this thread is
				// parked.
				try
				{
					//	Wait for a resume
					getStateLock().wait();
				}
				catch (InterruptedException ie)
				{}
			}
			finally
			{
				//	Clear the paused flag
				fIsPaused = false;
			}
		}
	}
}

/*
 * @see IInterruptSource#shouldStop()
 */
public boolean IInterruptSource_shouldStop()
{
	if (getState() == kCancelledState)
		return true;
	else
		return false;
}

/*
 * @see IInterruptSource#hasFinished()
 */
public void IInterruptSource_hasFinished()
{
	synchronized (getStateLock())
	{
		setState(kFinishedState);
	}
}

/*
 * @see IInterruptSource#hasCancelled()
 */
public void IInterruptSource_hasCancelled()
{
	synchronized (getStateLock())
	{
		setState(kCancelledState);
	}
}

protected boolean isValidState(int state)
{
	if (super.isValidState(state) ||
		(state == kPausedState) ||
		(state == kCancelledState) )
		return true;
	else
		return false;
}

/*
 * Note that ITask_wasSuccessful(), ITask_wasFailed() and
 * IInterruptableTask_wasCancelled() cover the possible
 * outcomes when this method returns true.
 */
public boolean ITask_isCompleted()
{
	if (super.ITask_isCompleted() ||
		(getState() == kCancelledState) )
		return true;
	else
		return false;
}

/*
 * @see ATask#notifyCompletionHandler(ITaskCompletionHandler)
 */
protected void notifyCompletionHandler(ITaskCompletionHandler taskCompletionHandler)
{
	// Cancelled tasks get taskCancelled; every other state goes to the base mapping.
	if (getState() == kCancelledState)
		taskCompletionHandler.ITaskCompletionHandler_taskCancelled();
	else
		super.notifyCompletionHandler(taskCompletionHandler);
}

/*
 * @see ATask#ITask_resetTask()
 */
public void ITask_resetTask()
{
	synchronized (getStateLock())
	{
		// Unlike ATask, a running task is cancelled here instead of causing an exception;
		// initialize then runs under the same lock.
		if (ITask_isStarted() &&
			(!ITask_isCompleted()) )
			IInterruptableTask_cancelSynch();
			
		initialize();
	}
}

}
