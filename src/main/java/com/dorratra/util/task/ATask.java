package com.dorratra.util.task;

import com.dorratra.util.thread.DefaultThreadFactory;
import com.dorratra.util.thread.IThreadFactory;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An <code>ATask</code> is an implementation of <code>ITask</code> which allows
 * for common-case behaviors such as executing the task in its own 
 * <code>Thread</code>, waiting for that <code>Thread</code> to start before it
 * returns and a notification mechanism upon completion.
 * <p>
 * A subclass of this class must implement the doTask method and throw a
 * <code>TaskException</code> in the case that an error occurs
 * while running the <code>Task</code>.
 * <p>
 * Note that this class exists to provide the majority of the functionality that
 * a <code>Task</code> will require.  If finer-grained control is needed, 
 * implement <code>ITask</code> directly in the subclass.
 * <p>
 * Unless the client actually needs to do multi-threading control over his
 * <code>Task</code>, he can simplify his interaction model by extending this 
 * class instead of <code>AAsynchTask</code>.
 * <p>
 *
 */
public abstract class ATask implements ITask
{
	private static final String kTaskThreadName = "Task Thread";
	
	private static final String kNoCurrentTaskThread = "There is not a current task thread";
	
	//	The state indicating that the task is newly created, but 
	//	not yet running.
	protected static final int kNewState = 0;

	//	The state indicating that the task is currently running.
	protected static final int kRunningState = 1;
	
	//	The state indicating that the task is finished.
	protected static final int kFinishedState = 2;

	//	The state indicating that the task has encountered an exception.
	protected static final int kExceptionState = 3;
	
	private int fState;

	private Thread fTaskThread;

//	The handlers to be notified when this task is completed.
	private Vector fTaskCompletionHandlers;

	//	The exception which occurred during the performing of the action.
	//	Will be null if no exception has occurred.
	private TaskException fTaskException;
	
	//	The queue on which this task should be executed.  Can be null if this
	//	task utilizes a dedicated thread.
	private IExecutionQueue fExecutionQueue;
	
private static final class TaskQueueLock
{}

/**
 * Separate lock objects keep execution-queue access from contending with state changes and
 * waiters.
 */
private final Object fQueueLock = new TaskQueueLock();	

private static final class TaskStateLock
{}

private final Object fStateLock = new TaskStateLock();
	
/**
 * Initialize this task.
 */
public ATask()
{
	initialize();
}

private Object getQueueLock()
{
	return fQueueLock;
}

protected Object getStateLock()
{
	return fStateLock;
}

/**
 * Put this task into a newly-created state.
 */
protected void initialize()
{
	// Completion handlers and the execution queue are not cleared here, so they persist across a
	// reset.
	fState = kNewState;
	
	//	No task thread has yet been started
	fTaskThread = null;

	//	No task exception has yet occurred
	fTaskException = null;
}

/**
 * These start methods synchronize on this object, not on the state lock.
 */
public synchronized void ITask_startTask()
throws TaskAlreadyStartedException
{
	ITask_startTask(kTaskThreadName, false);
}

public synchronized void ITask_startTask(boolean isDaemon)
throws TaskAlreadyStartedException
{
	ITask_startTask(kTaskThreadName, isDaemon);
}

/**
 * Launch a <code>Thread</code> with the given name.
 * <p>
 * If the task was already started, a <code>TaskAlreadyStartedException</code> 
 * will be thrown.
 * <p>
 * @see ITask_startTask(boolean)
 */
public synchronized void ITask_startTask(String name, boolean isDaemon)
throws TaskAlreadyStartedException
{
	ITask_startTask(name, new DefaultThreadFactory(isDaemon));
}

/**
 * Launch a <code>Thread</code> with the given name and created from the given
 * <code>IThreadFactory</code>.
 * <p>
 * If the task was already started, a <code>TaskAlreadyStartedException</code> 
 * will be thrown.
 * <p>
 * @see ITask_startTask(boolean)
 */
public synchronized void ITask_startTask(String name, IThreadFactory threadFactory)
throws TaskAlreadyStartedException
{
	// fTaskThread is set once per start and only initialize clears it, so a second start before a
	// reset throws.
	if (fTaskThread != null)
		throw new TaskAlreadyStartedException();
	else
	{
		// Create the task thread
		fTaskThread = threadFactory.IThreadFactory_createNewThread(name, new CoreTask());
		
		// Start the task thread
		fTaskThread.start();
	}		
}

/**
 * Perform the task's action.
 * <p>
 * Throw a <code>TaskException</code> if the task will not execute to completion.
 */
protected abstract void doTask() throws TaskException;
	
private class CoreTask implements Runnable
{	
	public void run()
	{
		try
		{
			//	Task is running when we get here
			setAsRunning();
					
			// Any other exception from doTask moves the task into the exception state,
			// notifies the handlers and is then rethrown.
			doTask();
			
			//	Task is finished when we get here
			forceFinished();
		}
		catch (TaskException te)
		{
			//	Task has caught an exception
			hasException(te);
		}
		catch (RuntimeException re)
		{
			//	Task has failed without a task exception
			synchronized (getStateLock())
			{
				setState(kExceptionState);
			}
			
			notifyTaskCompletionHandlers();
			
			throw re;
		}
		
		//	Task has finished, so all completion handlers are now
		//	capable of being notified.
		notifyTaskCompletionHandlers();
	}
}

public boolean ITask_isStarted()
{
	if (fTaskThread != null)
		return true;
	else
		return false;
}

/*
 * @see ITask#wasSuccessful()
 */
public boolean ITask_wasSuccessful()
{
	if (getState() == kFinishedState)
		return true;
	else
		return false;
}

/*
 * @see ITask#wasFailed()
 */
public boolean ITask_wasFailed()
{
	if (getState() == kExceptionState)
		return true;
	else
		return false;
}

public boolean ITask_isCompleted()
{
	int state = getState();

	return isFinishedState(state);
}

/*
 * @see ITask#getException()
 */
public TaskException ITask_getException()
{
	return fTaskException;
}

/**
 * Set this task for reuse.  Throws a TaskStillRunningException if the task is 
 * currently running.
 * <p>
 * Otherwise, the task becomes available as if newly-created.  All data 
 * associated with the task (such as exceptions) is cleared or set as it would
 * be for a newly-created task.
 */
public void ITask_resetTask()
throws TaskStillRunningException
{
	synchronized (getStateLock())
	{
		if (ITask_isStarted() &&
			(!ITask_isCompleted()) )
			throw new TaskStillRunningException();
			
		initialize();
	}
}

/**
 * Add a handler to be notified of this task's task completion events (success,
 * failure or cancellation).
 * <p>
 * Note that the handler may not be notified synchronously with this method's
 * return.  If some form of synchronization must occur with the completion
 * of this task, poll on this task's ITask#isCompleted result or, if this
 * task implements <code>IInterruptableTask</code>, block via
 * IInterruptableTask#waitForTask.
 * <p>
 * @see IInterruptableTask
 */
public synchronized void ITask_addTaskCompletionHandler(ITaskCompletionHandler taskCompletionHandler)
{
	// Created on first use; a Vector is synchronized, so handlers can be added while the task
	// thread enumerates them.
	if (fTaskCompletionHandlers == null)
		fTaskCompletionHandlers = new Vector(1);
	
	fTaskCompletionHandlers.addElement(taskCompletionHandler);
}

/**
 * Notify all of the task's TaskCompletionHandlers.
 * <p>
 * This method will only be called by the thread that runs this task.
 */
void notifyTaskCompletionHandlers()
{	
	// Runs on the task thread after the final state is set, so every handler sees a completed
	// state.
	if (fTaskCompletionHandlers != null)
	{		
		Enumeration taskCompletionHandlers = fTaskCompletionHandlers.elements();
		
		//	Notify each task completion handler of the task state (appropriately,
		//	asynchronously or serially)
		while (taskCompletionHandlers.hasMoreElements())
		{
			ITaskCompletionHandler taskCompletionHandler = 
				(ITaskCompletionHandler)taskCompletionHandlers.nextElement();
				
			notifyCompletionHandler(taskCompletionHandler);
		}
	}
}

/**
 * Notify the given completion handler of the task state appropriately
 * (what specific method of <code>ITaskCompletionHandler</code> to call) 
 * based upon the current state.
 * <p>
 * Subclasses should override this method if they have additional states
 * that can make a task complete, besides success or failure.
 */
protected void notifyCompletionHandler(ITaskCompletionHandler taskCompletionHandler)
{
	switch (getState())
	{
		case kFinishedState :
			taskCompletionHandler.ITaskCompletionHandler_taskFinished();
			
			break;
		case kExceptionState :
			taskCompletionHandler.ITaskCompletionHandler_taskFailed(fTaskException);
			
			break;
		// New and running states produce no notification.
		default :
			//	No notification should be done
	}
}

protected boolean isValidState(int state)
{
	// Only 0 to 3 are accepted here; setState silently ignores any other value.
	if ((state < kNewState) ||
		(state > kExceptionState) )
		return false;
	else
		return true;
}

/**
 * Throws IllegalArgumentException until the task has been started.
 */
protected synchronized int getPriority()
{	
	if (fTaskThread == null)
		throw new IllegalArgumentException(kNoCurrentTaskThread);
	else
		return fTaskThread.getPriority();
}

protected synchronized void setPriority(int newPriority)
{	
	if (fTaskThread == null)
		throw new IllegalArgumentException(kNoCurrentTaskThread);
	else
		fTaskThread.setPriority(newPriority);
}

protected synchronized void interruptTask()
{
	if (fTaskThread == null)
		throw new IllegalArgumentException(kNoCurrentTaskThread);
	else
		fTaskThread.interrupt();
}

protected void hasException(TaskException te)
{
	//	Remember the task exception
	fTaskException = te;
	
	synchronized (getStateLock())
	{
		//	Move into the exception state
		setState(kExceptionState);
	}
}

protected void forceFinished()
{
	synchronized (getStateLock())
	{
		int state = getState();

		//	If the current state is not finished or done,
		//	then the task is now done to the best of this
		//	task's knowledge.
		if (!isFinishedState(state))
			setState(kFinishedState);
	}
}

protected void setAsRunning()
{
	synchronized (getStateLock())
	{
		int state = getState();
		
		//	If the current state is new, then
		//	the task can now move into the running state.
		if (state == kNewState)
			setState(kRunningState);
	}
}

/**
 * Callers must hold the state lock: notifyAll without its monitor throws
 * IllegalMonitorStateException.
 */
protected void setState(int state)
{
	if (isValidState(state))
	{
		fState = state;
		
		//	Notify any threads waiting for a state change
		getStateLock().notifyAll();
	}
}

protected int getState()
{
	return fState;
}

protected boolean isFinishedState(int state)
{
	if ( (state == kFinishedState) ||
		(state == kExceptionState) )
		return true;
	else
		return false;
}

/*
 * @see ITask#ITask_setExecutionQueue(IExecutionQueue)
 */
public void ITask_setExecutionQueue(IExecutionQueue executionQueue)
{
	synchronized (getQueueLock())
	{
		fExecutionQueue = executionQueue;
	}
}

/*
 * @see ITask#ITask_getExecutionQueue()
 */
public IExecutionQueue ITask_getExecutionQueue()
{
	synchronized (getQueueLock())
	{
		//	If no execution queue was defined, use the default one
		if (fExecutionQueue == null)
			fExecutionQueue = new AsynchExecutionQueue();
	}	
	
	return fExecutionQueue;
}

}
