/*
 * Keeps the active recording sessions for the agent and makes the agent's recording service
 * reachable from the server. One administrator is built on the first request, and only if the
 * enabled property is true at that moment. Its constructor schedules a heartbeat task that waits
 * for a server connection manager and then subscribes to it. On each connection up the task
 * registers the service bean, and on each connection down it drops every session. The service bean
 * adds and removes sessions, and the servlet tracer reads them as a pruned snapshot.
 */
package com.dorratra.introscope.agent.bizrecording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.spec.server.beans.bizrecording.EMBizRecordingCallbackWrapper;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BizRecordingAdministrator {

	private static final long			kDefaultTimeoutInMillis	= 1 * 60 * 1000;			// 1 minute

	private static volatile boolean		initialized				= false;
	private static BizRecordingAdministrator	instance				= null;

	private final IAgent				fAgent;
	private final HashMap				fSessions;

	public synchronized static BizRecordingAdministrator getBizRecordingAdministrator(IAgent agent) {
		// The flag is set before the property is read, so the decision is made only once. If
		// recording is disabled at that moment, every later call returns null, even if the
		// property changes afterwards.
		if (!initialized) {
			initialized = true;

			// Construct the administrator
			BooleanConfigurationProperty bizRecordingEnabledProp = new BooleanConfigurationProperty(
					"introscope.agent.bizRecording.enabled",
					Boolean.TRUE, "Agent_BizRecording_Enabled", false, false,
					agent.IAgent_getModuleFeedback(),
					new Module("BizRecordingAdministrator"),
					agent.IAgent_getStringLocalizer()) {
			};
			agent.IAgent_getConfigurationManager().add(bizRecordingEnabledProp);

			boolean bizRecordingEnabled = ((Boolean) bizRecordingEnabledProp
					.getValue()).booleanValue();
			if (bizRecordingEnabled) {
				instance = new BizRecordingAdministrator(agent);
			}
		}
		return instance;
	}

	private BizRecordingAdministrator(IAgent agent) {
		fAgent = agent;
		fSessions = new HashMap();

		// Schedule a registration runnable
		BizRecordingRegistrationRunnable target = new BizRecordingRegistrationRunnable();
		// Passes 1000 ms and a first-run time two seconds from now. The returned behavior is
		// handed to the runnable so that it can close it itself.
		IRegisteredBehavior behavior = fAgent.IAgent_getCommonHeartbeat().addBehavior
			(target, "Register BizRecording Bean", true, 
			1000L, System.currentTimeMillis() + 2000L);
		target.setBehavior(behavior);
	}

	public IAgent getAgent() {
		return fAgent;
	}

	public Map getBizRecordingSessions() {
		// The time is read once, before locking, so every session in this pass is judged against
		// the same instant.
		long currentTime = System.currentTimeMillis();
		synchronized (fSessions) {
			// Check if any sessions have timed out, and remove them
			Iterator itr = fSessions.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry) itr.next();
				BizRecordingSession params = (BizRecordingSession) entry.getValue();
				// Example: a session created at 10000 with a timeout of 60000 survives through
				// 70000 and is removed on any call after that.
				if (currentTime > params.getCreationTime() + params.getTimeout()) {
					itr.remove();
				}
			}
			// Returns a shallow copy so that callers can iterate over it without holding the lock
			// while sessions are added or removed.
			return (Map)fSessions.clone();
		}
	}

	public void addBizRecordingSession(String sessionId, String ipFilter, String languageFilter,
			String timeout, EMBizRecordingCallbackWrapper callback) {
		long timeoutInMillis = kDefaultTimeoutInMillis;
		try {
			// The timeout string is read as milliseconds. A null or non-numeric value keeps the
			// 60000 ms default.
			timeoutInMillis = Integer.parseInt(timeout);
		} catch (NumberFormatException nfe) {
			/* Use default timeout */
		}

		BizRecordingSession param = new BizRecordingSession(fAgent, sessionId,
				ipFilter, languageFilter, timeoutInMillis, callback);
		synchronized (fSessions) {
			// For a duplicate id the existing session is kept and the new one is discarded, but
			// the debug message below is still logged.
			if (!fSessions.containsKey(sessionId))
				fSessions.put(sessionId, param);
		}
		fAgent.IAgent_getModuleFeedback().debug(
			"BizRecording session " + sessionId + "(" + ipFilter + ", " +
			languageFilter + ") added");
	}

	public void removeBizRecordingSession(String sessionId) {
		synchronized (fSessions) {
			fSessions.remove(sessionId);
		}
		fAgent.IAgent_getModuleFeedback().debug("BizRecording session " + sessionId + " removed");
	}

	private void debug_addBizRecordingSessions() {
		addBizRecordingSession("001", "127.0.0.1", "*", "100000", null);
		addBizRecordingSession("002", "127.0.0.1", "en-us", "100000", null);
		addBizRecordingSession("003", "127.0.0.1", "en-wilycem", "100000", null);
	}

	class BizRecordingRegistrationRunnable implements
			ITimestampedRunnable, IServerConnectionNotification {

		private IRegisteredBehavior fBehavior		= null;
		private boolean				fInitialized	= false;


		public void ITimestampedRunnable_execute(long nowInMillis) {
			// If no connection manager exists yet, the method returns without closing the
			// behavior, so the heartbeat tries again on its next run. Once the observer is added,
			// fInitialized prevents a second subscription.
			if (!fInitialized) {
				IsengardServerConnectionManager connection = fAgent
					.IAgent_getIsengardServerConnection();
				if (connection == null)
					return;
				connection.addConnectionObserver(this);
				fInitialized = true;
			}

			synchronized (this) {
				// Closes the heartbeat behavior after subscribing, because later connection events
				// arrive through the observer rather than through polling.
				if (fBehavior != null)
					fBehavior.close();
			}
		}

		public void connectionUp() {
			try {
				IsengardServerConnectionManager connection = fAgent
						.IAgent_getIsengardServerConnection();
				if (connection == null)
					return;
				ConnectedServer server = connection.getConnectedServer();
				if (server == null)
					return;
				// Registers the service bean with the agent as its instance data. An activation
				// failure is swallowed, so the bean is simply absent for that connection.
				server.addBean(BizRecordingServiceBean.class, fAgent);
			} catch (BeanActivationException bae) {
			}
		}

		public void connectionDown() {
			synchronized (fSessions) {
				// Sessions do not outlive the connection, so recording stops until new sessions
				// are started.
				fSessions.clear();
			}
		}

		/**
		 * Synchronized with the close in ITimestampedRunnable_execute, because the behavior is set
		 * only after addBehavior returns.
		 */
		public synchronized void setBehavior(IRegisteredBehavior behavior) {
			fBehavior = behavior;
		}
	}
}
