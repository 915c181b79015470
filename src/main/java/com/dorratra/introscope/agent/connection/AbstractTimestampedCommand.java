/*
 * Runs a periodic command on the agent's common heartbeat and forwards its result to the agent
 * bridge service. Each heartbeat tick calls ITimestampedRunnable_execute. While no connection
 * observer is registered, the tick only tries to register one. Otherwise, if no cycle is running,
 * the tick queues a RefresherInBehavior on the shared async queue. That item asks the subclass
 * whether to broadcast, and if so puts an AAgentBridgeCommand on the server connection's command
 * queue. The completion status then runs the success or failure hook on the async queue.
 * fIsBroadcasting marks a running cycle, so at most one cycle is started at a time.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.task.IExecutableItem;

public abstract class AbstractTimestampedCommand implements ITimestampedRunnable {
	
	private IAgent fAgent;
	private IModuleFeedbackChannel fFeedback;
	private boolean hasRegisteredConnectionListener;
	/**
	 * True from the moment a refresh is queued until its outcome is handled. A tick that sees it
	 * set never starts another refresh.
	 */
	private boolean fIsBroadcasting;
	/**
	 * Set by registerBehavior and cleared on first use. It forces the next non-broadcasting tick
	 * to refresh and makes the refresher call executeOnAgentWhenRegistered once instead of
	 * executeOnAgent.
	 */
	private boolean fHasJustRegistered = false;
	/**
	 * Set only when a failed broadcast asks for a retry. fIsBroadcasting then stays true, so the
	 * next tick resends instead of starting a new refresh.
	 */
	private boolean fRetry;
	
	/**
	 * The command handed to the server connection's queue. It calls the subclass broadcast, and
	 * the queue reports the outcome through onAgentCommandCompletion.
	 */
	private final class AAgentBridgeCommand implements IAgentBridgeCommand {
		/**
		 * Holds the last completion status; 0 means success.
		 */
		public int fSuccess;
		

		public void handleAgentCommand(IAgentBridgeService agentBridgeService) throws ConnectionException {
			if(getFeedback().isTraceEnabled(kModule)) getFeedback().trace(kModule, "Brodcasting to bridge service");
			brodcastToAgentBridgeService(agentBridgeService);
			if(getFeedback().isTraceEnabled(kModule)) getFeedback().trace(kModule, "Done Brodcasting to bridge service");
		}

		/**
		 * Both outcomes are pushed onto the shared async queue rather than handled in the caller.
		 * The subclass hooks and the release of fIsBroadcasting therefore run as queue items, just
		 * like the refresher.
		 */
		public void onAgentCommandCompletion(final int status) {
			
			// The completion handling is dispatched to the agent's shared async queue.
			fSuccess = status;
			// Only a status of 0 counts as success; any other value takes the failure path.
			if (0 == status) {
				
				// success!
				fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new IExecutableItem() {

					public boolean IExecutableItem_shouldStillExecute() {
						return true;
					}

					public void IExecutableItem_execute() {
						onBroadcastSuccess();
						if(getFeedback().isTraceEnabled(kModule))getFeedback().trace(kModule, "Setting Brodcasting");
						setBroadcasting(false);
						if(getFeedback().isTraceEnabled(kModule))getFeedback().trace(kModule, "Brodcasting set to false");
					}

					public void IExecutableItem_executionAborted() {
					}
					
				});
				
			} else {
				// failure.
				// The subclass handles the failure; unless it asks for a retry,
				// the broadcasting state is released.
				fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new IExecutableItem() {

					public boolean IExecutableItem_shouldStillExecute() {
						return true;
					}

					public void IExecutableItem_execute() {
						onBroadcastFailure();
						// Without a forced retry the cycle ends here. With one, fIsBroadcasting
						// stays set, which blocks a fresh refresh, and fRetry makes the next tick
						// resend the same broadcast.
						if(! forceRetry()) {
							if(getFeedback().isTraceEnabled(kModule))getFeedback().trace(kModule, "Setting Brodcasting");
							setBroadcasting(false);
							if(getFeedback().isTraceEnabled(kModule))getFeedback().trace(kModule, "Brodcasting set to false");
						} else {
							fRetry = true;
						}
					}

					public void IExecutableItem_executionAborted() {
					}
					
				});
			}
		}
	}
	
	/**
	 * Runs on the shared async queue after a tick has set fIsBroadcasting. It decides between the
	 * once-after-registration call and the regular call.
	 */
	private final class RefresherInBehavior implements IExecutableItem {
		AbstractTimestampedCommand fRunnable;
		public RefresherInBehavior(AbstractTimestampedCommand runnable) {
			fRunnable = runnable;
		}

		public void IExecutableItem_execute() {
			if(getFeedback().isTraceEnabled(kModule))getFeedback().trace(kModule, "Executing Refresh Behavior");
			boolean addToBroadcast = false;
			// The flag is cleared before the subclass is called, so executeOnAgentWhenRegistered
			// runs only once per registration.
			if(fHasJustRegistered) {
				fHasJustRegistered = false;
				addToBroadcast = executeOnAgentWhenRegistered(fAgent);
			} else {
				addToBroadcast = executeOnAgent(fAgent);
			}

			// A false result from the subclass ends the cycle at once by releasing
			// fIsBroadcasting, so a later tick can start another.
			if(addToBroadcast) {
				if(getFeedback().isTraceEnabled(kModule))getFeedback().trace(kModule, "Adding for brodcast");
				fAgent.IAgent_getIsengardServerConnection().addToCommandQueue(new AAgentBridgeCommand());
			} else {
				setBroadcasting(false);
			}
		}

		public void IExecutableItem_executionAborted() {
		}

		public boolean IExecutableItem_shouldStillExecute() {
			return true;
		}
	}

	/**
	 * Used both as the feedback module name and as the behavior name when getName returns null.
	 */
	private static final String kDIStatusCheckedBehaviorName = "AbstractTimestampedRunnable";
	private static final Module kModule = new Module(kDIStatusCheckedBehaviorName);
	/**
	 * Non-null while registered with the heartbeat. registerBehavior checks it so that repeated
	 * start or connectionUp calls add only one behavior.
	 */
	private IRegisteredBehavior fBehaviorHandle;


	/**
	 * Returns true when a broadcast should follow. It is called on the async queue for every
	 * refresh except the first one after registration.
	 */
	protected abstract boolean executeOnAgent(IAgent agent);
	
	protected abstract boolean executeOnAgentWhenRegistered(IAgent agent);
	
	protected abstract void onUnregister();
	
	/**
	 * Called through the connection's command queue; a ConnectionException propagates out of
	 * handleAgentCommand.
	 */
	protected abstract void brodcastToAgentBridgeService(IAgentBridgeService agentBridgeService) throws ConnectionException ;
	
	/**
	 * Consulted on a tick only when no cycle is running and the behavior was not just registered.
	 */
	protected abstract boolean checkExecuteCondition();
	
	protected abstract String getName();
	
	protected abstract void onRegister();
	
	protected abstract void onBroadcastSuccess();
	
	protected abstract void onBroadcastFailure();
	
	/**
	 * Consulted right after onBroadcastFailure; true keeps the cycle open and schedules a resend
	 * on the next tick.
	 */
	protected abstract boolean forceRetry();
	
	/**
	 * getFeedback is used on every path, so the feedback channel is taken from the agent here,
	 * before start can be called.
	 */
	protected AbstractTimestampedCommand(IAgent agent) {
		fAgent = agent;
		setFeedback(agent.IAgent_getModuleFeedback());
	 }
	
	
	protected IAgent getAgent() {
		return fAgent;
	}
	
	/**
	 * Has no effect if the agent has no common heartbeat or if the behavior is already registered.
	 */
	public void start() {
		registerBehavior();
	}
	
	public void stop() {
		unregisterBehavior();
	}
	
	public void ITimestampedRunnable_execute(long ourPreviousTimeStamp) {
		if(getFeedback().isTraceEnabled(kModule))getFeedback().trace(kModule, "Executing Behavior");
		// Registration is tried on every tick until addConnectionObserver succeeds. Exceptions are
		// dropped and retried on the next tick, and such a tick does no other work.
		if (!hasRegisteredConnectionListener) {
			// we couldn't register previously, we need to do it now
			IsengardServerConnectionManager ims = fAgent.IAgent_getIsengardServerConnection();
			if (ims != null) {
				try {
					ims.addConnectionObserver(new IServerConnectionNotification() {

						// Losing the connection closes the heartbeat handle, which stops the
						// ticks, and resets the cycle state. connectionUp registers again.
						public void connectionDown() {
						
							unregisterBehavior();
							
						}

						public void connectionUp() {
							registerBehavior();
						}
					
					});
					hasRegisteredConnectionListener = true;
				} catch (Exception e) {
				}	

			}
		} else if(isBroadcasting()) {
			if(getFeedback().isTraceEnabled(kModule))getFeedback().trace(kModule, "Executing Behavior: Is Brodcasting");
			// here we need to check if we need to broadcast this again
			if(fRetry) {
				if(getFeedback().isTraceEnabled(kModule))getFeedback().trace(kModule, "Executing Behavior: Is Retrying");
				fRetry = false;
				fAgent.IAgent_getIsengardServerConnection().addToCommandQueue(new AAgentBridgeCommand());
			}
			
		} else {
			if(getFeedback().isTraceEnabled(kModule))getFeedback().trace(kModule, "Executing Behavior: Is Not Broadcasting");
			// Right after registration this is true without calling checkExecuteCondition. For
			// example, start then a tick queues a refresh even if the condition would return
			// false.
			if (fHasJustRegistered || checkExecuteCondition()) {
				if(getFeedback().isTraceEnabled(kModule))getFeedback().trace(kModule, "Executing Behavior: Executing refresh");
				// Set before the refresher is queued, so a tick arriving before it runs takes the
				// broadcasting branch and does not queue a second refresher.
				setBroadcasting(true);
				fAgent.IAgent_getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new RefresherInBehavior(this));
			} 
		}
	}
	
	
	
	/**
	 * Synchronized because the flag is written by async queue items and read by the heartbeat
	 * callback.
	 */
	private synchronized void setBroadcasting(boolean b) {
		fIsBroadcasting = b;
	}

	private synchronized boolean isBroadcasting() {
		return fIsBroadcasting;
	}
	
	
	private void unregisterBehavior() {
		if(getFeedback().isTraceEnabled(kModule))getAgent().IAgent_getModuleFeedback().trace(kModule, "Unregistering Behavior");
		if (fBehaviorHandle != null) {
			fBehaviorHandle.close();
			fBehaviorHandle = null;
		}
		// we want to make sure we are in a good state if we come back up
		setBroadcasting(false);
		fHasJustRegistered = false;
		onUnregister();
	}
	

	private void registerBehavior() {
		if(getFeedback().isTraceEnabled(kModule))getFeedback().trace(kModule, "Registering Behavior");
		IntervalHeartbeat heartbeat = fAgent.IAgent_getCommonHeartbeat();
		if (heartbeat != null && fBehaviorHandle == null) {
			// Passed to addBehavior as the interval between ticks.
			long period = 7500L;
			String behaviorName = getName();
			fBehaviorHandle = heartbeat.addBehavior(this, (null == behaviorName ? kDIStatusCheckedBehaviorName : behaviorName), true, period, false);
			// Set only on an actual registration, so the forced first refresh happens once per
			// successful addBehavior.
			fHasJustRegistered = true;
			onRegister();
		}
		
	}


	protected void setFeedback(IModuleFeedbackChannel feedback) {
		fFeedback = feedback;
	}


	protected IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}
	
}
