package com.dorratra.rave.agent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IStringEveryEventDataAccumulator;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;

/**
 * This behavior sends metrics which contains information about the Introscope agent that this RAVE Agent
 * is connected to. 
 *
 */
class RaveAgentNameMappingHandler implements INameChangeListener {

	/**
	 * The heartbeat period in milliseconds, giving one metric every 15 seconds.
	 */
	private static final long MAPPING_NOTIF_PERIOD = 15000;
	private static final String AGENT_MAPPING_BEHAVIOR_NAME = "Rave agent id mapping notification";
	
	/**
	 * Bumped on every start; a stop request carrying an older id is ignored.
	 */
	private int agentNameMappingNotifReqId = 0;
	private IntervalHeartbeat heartbeat;
	private IAgent agent;
	private String raveAgentName;
	private IRegisteredBehavior agentNameMappingNotifBehav;
	private IModuleFeedbackChannel feedback;

	RaveAgentNameMappingHandler(IAgent introscopeAgent, IntervalHeartbeat h, IModuleFeedbackChannel feedbackChannel, String raveAgentName) {
		// Registration runs under the lock so that a name-change callback cannot run before the
		// fields are set.
		synchronized (this) {
			heartbeat = h;
			this.agent = introscopeAgent;
			this.feedback = feedbackChannel;
			this.raveAgentName = raveAgentName;
			agent.IAgent_addNameChangeListener(this);
		}
	}

	
	/**
	 * Each agent rename restarts notification with a new request id.
	 */
	public synchronized void INameChangeListener_nameChanged(String newName) {
		feedback.debug("Introscope agent name changed to: " + newName);
		startAgentNameMappingNotification();
	}


	synchronized void destroy() {
		agent.IAgent_removeNameChangeListener(this);
	}


	/**
	 * Starts sending events to the associated Introscope Agent, with information about which
	 * Introscope agent this RAVE Agent is connected to. 
	 */
	synchronized void startAgentNameMappingNotification() {
		//request id is incremented every time the name of agent is changed
		agentNameMappingNotifReqId = (agentNameMappingNotifReqId == Integer.MAX_VALUE) ? 0 : agentNameMappingNotifReqId + 1;

		// Only one behavior is ever registered; later starts only change the request id that is
		// sent.
		if (agentNameMappingNotifBehav == null) {
			agentNameMappingNotifBehav = heartbeat.addBehavior(createAgentNameMappingNotifBehav(),
					AGENT_MAPPING_BEHAVIOR_NAME, true, MAPPING_NOTIF_PERIOD, true);
		}
	}
	
	/**
	 * Stop sending events to the associated Introscope Agent.
	 * 
	 * @param reqId The ChangeDetector instance to stop sending events with.  This prevents an old
	 * ChangeDetector instance from stopping the notification.
	 */
	synchronized void stopAgentNameMappingNotification(
			int reqId) {
		if (agentNameMappingNotifBehav != null) {
			// Stale ids are only logged, so an older caller cannot cancel a newer request.
			if (agentNameMappingNotifReqId == reqId) {
				heartbeat.removeBehavior(
						agentNameMappingNotifBehav);
				agentNameMappingNotifBehav = null;
			} else {
				feedback.info("Ignoring request to stop ChangeDetector id notif svc. [" + reqId + "/" +
						agentNameMappingNotifReqId + "]");
			}
		} else {
			feedback.info("Ignoring request to stop ChangeDetector id notif svc, as this is not running!");
		}
	}

	private synchronized void sendMetricValue(int counter) {
		try {
			IStringEveryEventDataAccumulator dataAccum = agent.IAgent_getDataAccumulatorFactory().
			getStringEveryEventDataAccumulator("ChangeDetector.AgentID");
			
			// The value has the form "name|reqId|counter", for example "agentA|3|17".
			dataAccum.IStringEveryEventDataAccumulator_addString(raveAgentName + "|" + agentNameMappingNotifReqId + "|" + counter);
		} catch (BadlyFormedNameException e) {
			feedback.error("Failed sending metric with rave agent Id.", e);
		} catch (ConflictingTypesException e) {
			feedback.error("Failed sending metric with rave agent Id.", e);
		}
	}

	private ITimestampedRunnable createAgentNameMappingNotifBehav() {
		return new ITimestampedRunnable() {
			// Each new behavior instance starts counting from 0, so its first value sent is 1.
			private int counter = 0;
			public void ITimestampedRunnable_execute(long nowInMillis) {
				// Wraps to 0 at Integer.MAX_VALUE, so the counter never goes negative.
				counter = (counter+1) % Integer.MAX_VALUE;
				
				sendMetricValue(counter);
			}
		};
	}
}
