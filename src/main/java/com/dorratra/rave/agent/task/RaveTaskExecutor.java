/*
 * Runs an IRaveTask on a heartbeat. The constructor registers the executor as a behavior, and each
 * tick calls ITimestampedRunnable_execute, which initializes the task on its first run and then
 * collects. For a one-run schedule it then removes the behavior. Any throwable from the task shuts
 * the whole agent down.
 */
package com.dorratra.rave.agent.task;

import com.dorratra.rave.agent.RaveAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

public class RaveTaskExecutor implements ITimestampedRunnable, ITaskId
{
	private final RaveAgent raveAgent;
	private IRaveTask task;
	private boolean initialized;
	private Schedule schedule;
	private IRegisteredBehavior behavior;
	private IntervalHeartbeat heartbeat;
	private IModuleFeedbackChannel feedback;	
	
	public RaveTaskExecutor(RaveAgent agent, IModuleFeedbackChannel feedback, IRaveTask task, Schedule schedule, IntervalHeartbeat heartbeat) {
		synchronized (this) {
			raveAgent = agent;
			this.feedback = feedback;
			this.task = task;
			this.schedule = schedule;
			initialized = false;
			this.heartbeat = heartbeat;
			// A one-run schedule has interval 0, so 1 ms is passed in its place, while a 5 second
			// repetitive schedule passes 5000.
			behavior = heartbeat.addBehavior(this, "Rave task: "+task.getTaskName(), true, (schedule.isRepetitive()) ? schedule.getIntervalInMillisec() : 1, true);
		}
	}
	
	void initTask()
	{
		task.init();
	}
	
	public void ITimestampedRunnable_execute(long nowInMillis) 
	{
		try
		{
			// Once the agent is shutting down, ticks do nothing, not even initialization.
			if (!raveAgent.raveShuttingDown())
			{
				if (!initialized)
				{
					initTask();
					initialized = true;
				}
				task.collect();
					
				if (!schedule.isRepetitive())
					stopTask();
			}
		}
		catch (Throwable t)
		{
			feedback.error("Caught unexpected exception while processing Rave task " + task.getTaskName() + ". Rave agent will be shutdown!", t);
			raveAgent.shutDown();
		}
	}

	/**
	 * The behavior is only unregistered here; task.stop() is not called.
	 */
	public void stopTask() {
		heartbeat.removeBehavior(behavior);
		
	}
}
