/*
 * Declares the accessors and setters for a behavior registered with heartbeat thread management:
 * its name, runnable, enable state, period, run-first flag, countdown flag and count, plus closing
 * through ICloseable.
 */
package com.dorratra.util.heartbeat;

import com.dorratra.util.ICloseable;

/**
 * Interface to describe a heart beat thread management registered behavior.
 */
public interface IRegisteredBehavior 
extends ICloseable
{
	public String IRegisteredBehavior_getName();
	public ITimestampedRunnable IRegisteredBehavior_getRunnable();
	public boolean IRegisteredBehavior_isActive();
	public long IRegisteredBehavior_getPeriod();
	public boolean IRegisteredBehavior_getRunFirst();
	public boolean IRegisteredBehavior_isCountdown();
	public int IRegisteredBehavior_getCountdown();
	public void IRegisteredBehavior_setEnableState(boolean enableState);
	public void IRegisteredBehavior_setPeriod(long period);
}
