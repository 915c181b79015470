/*
 * Declares a task's lifecycle of init, collect and stop, plus its name.
 */
package com.dorratra.rave.agent.task;

public interface IRaveTask
{
	public void init();
	public void collect();
	public void stop();
	
	public String getTaskName();
}
