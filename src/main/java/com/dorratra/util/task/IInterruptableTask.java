package com.dorratra.util.task;

/**
 * A task that can be paused, resumed, cancelled and waited for from other threads, and that may
 * report its progress.
 */
public interface IInterruptableTask extends ITask
{
	public boolean IInterruptableTask_hasProgressInfo();

	/**
	 * Progress from 0.0 to 1.0.
	 */
	public double IInterruptableTask_getProgressPercentage();

	public boolean IInterruptableTask_wasCancelled();

	/**
	 * The Asynch form only requests the pause and returns; pauseSynch is the waiting counterpart.
	 */
	public void IInterruptableTask_pauseAsynch();

	public void IInterruptableTask_pauseSynch();

	public void IInterruptableTask_resume();

	public void IInterruptableTask_cancelAsynch();

	public void IInterruptableTask_cancelSynch();

	public void IInterruptableTask_waitForTask();

	public boolean IInterruptableTask_isActive();
}
