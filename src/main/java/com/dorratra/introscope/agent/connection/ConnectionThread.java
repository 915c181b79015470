package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.NoCollectorAvailableException;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ReconnectInfo;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Responsible for managing the connected Server (EM), attempting failover if necessary,
 * and reporting data to the Server (EM).
 */
class ConnectionThread implements Runnable {
	/**
	 * Connect, send until lost, report the loss, repeat; the thread never exits on its own.
	 */
	private static final Module sModule = new Module("ConnectionThread");
	/**
	 * Beyond this many attempts, per-attempt messages are logged only when verbose is on.
	 */
	private static final int kMaxMessageCount = 10;
	
	private final IsengardServerConnectionManager fServerConnectionManager;
	private final IServerFailoverPolicy fFailoverPolicy;
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private boolean fLostConnection;
	private boolean fIsFailbackScheduled;

	/**
	 * Counts servers that have hit the message limit, so the "logging stopped" notice is logged
	 * only once every server has reached it.
	 */
	private int fServerCount = 1;

	/**
	 * Constructor for ConnectionThread
	 * @param connectionManager The Manager for the connected Server(EM)
	 */
	public ConnectionThread(IsengardServerConnectionManager connectionManager) {
		super();
		fServerConnectionManager = connectionManager;
		fFailoverPolicy = connectionManager.getFailoverPolicy();
		fFeedback = connectionManager.getFeedbackChannel();
		fLocalizer = connectionManager.getStringLocalizer();
		setLostConnection(false);
	}

	/**
	 * Repeatedly connects to the server(EM) and sends data until the connection is lost
	 */
	public void run() {
		boolean firstConnection = true;
		// Every cycle resets the lost flag so the next sendData loop starts clean.
		while (true) {
			connect(firstConnection);
			sendData();
			getServerConnectionManager().serverWentAway();
			setLostConnection(false);
			firstConnection = false;
		}
	}

	/**
	 * Records that the connection has been lost
	 * @param lostConnection Indicates whether the connection is lost.
	 */
	public synchronized void setLostConnection(boolean lostConnection) {
		fLostConnection = lostConnection;
	}

	/**
	 * Records that a failback task has been scheduled
	 * @param isScheduled Indicates whether the failback task has been scheduled.
	 */
	public synchronized void setFailbackScheduled(boolean isScheduled) {
		fIsFailbackScheduled = isScheduled;
	}

	/**
	 * Sleeps for the pause configured between connection attempts
	 */
	private void pauseBetweenAttempts() throws InterruptedException {
		long sleepTime = getFailoverPolicy().getPauseForConnectionInMillis();

		// A zero pause means retry at once, with no sleep call.
		if (sleepTime != 0) {
			Thread.sleep(sleepTime);
		}
	}

	/**
	 * Attempts connect to the server(EM)
	 * @param firstConnectionAttempt Indicates that this is the first connection attempt
	 */
	private boolean attemptConnection(boolean firstConnectionAttempt) {
		// This older path is not called from connect, which uses attemptAdvancedConnection.
		int attemptCount = getFailoverPolicy().getCycleCount();
		ServerInstanceLocator serverLocator = getFailoverPolicy().getNextFailoverServer();
		boolean attemptSucceeded = false;

		boolean verbose = getFeedbackChannel().isVerboseEnabled(sModule);
		if (verbose || attemptCount <= kMaxMessageCount) {
			getFeedbackChannel().verbose(sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
					"Agent_Enterprise_Manager_Connection_Attempt_Message", serverLocator.toString(),
					Integer.toString(attemptCount)));
		}

		ServerInstanceLocator locator = serverLocator;
		boolean isLoadBalanced = false;
		try {
			// Each ReconnectInfo sends the attempt on to another collector; a null info means the
			// connection stayed where it is.
			while (true) { // exited by success, NoCollectorAvailableException, or exception

				ReconnectInfo info;
				try {
					info = getServerConnectionManager().connectInternal(locator, isLoadBalanced);
				} catch (NoCollectorAvailableException ex) {
					getFeedbackChannel().info(sModule, getStringLocalizer().IStringLocalizer_getLocalizedString(
							"Agent_JIP_Protocol_No_Collector_Available_Message"));
					getServerConnectionManager().serverWentAway();
					setLostConnection(false);
					throw ex;
				}

				if (info == null)
					break;

				// if the reconnect info includes a host and port to reconnect to
				getServerConnectionManager().serverWentAway();
				setLostConnection(false);

				ServerInstanceLocator oldLocator = locator;
				// The new locator keeps the old locator's other settings and changes only host and
				// port.
				locator = ServerInstanceLocator.copyOf(info.getReconnectHost(), info.getReconnectPort(), locator);
				getFeedbackChannel().info(sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
						"Agent_Enterprise_Manager_Connection_Redirected_Message", locator.toString(),
						oldLocator.toString()));

				// Go back up and try to connect to the new location
				isLoadBalanced = true;
				continue;
			}
			getFailoverPolicy().notifyOfSuccessfulConnection();

			if (getFailoverPolicy().failbackEnabled() && !isFailbackScheduled()) {
				getFailoverPolicy().getFailbackServer();
				getFeedbackChannel().info(
						sModule,
						getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
								"Agent_Enterprise_Manager_Failback_Attempt_Begin_Message",
								Integer.toString(getFailoverPolicy().getFailbackRetryIntervalInSeconds())));
				
				// Failback attempts run on the agent's config heartbeat rather than on this
				// thread.
				IntervalHeartbeat heartbeat = AgentShim.getAgent().IAgent_getConfigHeartbeat();
				FailbackTask task = new FailbackTask(getFailoverPolicy(), this, getServerConnectionManager(),
						heartbeat);
				task.scheduleFailbackAttempts();
			}
			attemptSucceeded = true;
		} catch (Throwable t) {
			if (verbose || attemptCount <= kMaxMessageCount) {
				String protocolFailedMessage;
				if (!firstConnectionAttempt) {
					protocolFailedMessage = "Agent_JIP_Protocol_Reconnect_Failed_Message";
				} else {
					protocolFailedMessage = "Agent_JIP_Protocol_Connect_Failed_Message";
				}
				getFeedbackChannel().warn(sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
						protocolFailedMessage, locator.toString(), Integer.toString(attemptCount)));
			}
			// Logged exactly once, on the attempt where the per-attempt messages stop.
			if (!verbose && attemptCount == kMaxMessageCount) {
				String loggingStoppedMessage;
				if (!firstConnectionAttempt) {
					loggingStoppedMessage = "Agent_JIP_Protocol_Reconnect_Logging_Stopped_Message";
				} else {
					loggingStoppedMessage = "Agent_JIP_Protocol_Connect_Logging_Stopped_Message";
				}
				getFeedbackChannel().info(sModule,
						getStringLocalizer().IStringLocalizer_getLocalizedString(loggingStoppedMessage));
			}
			getFeedbackChannel().debug(t);
			getFailoverPolicy().notifyOfConnectionFailure();
		}
		return attemptSucceeded;
	}

	
	/**
	 * Returns true only when the server allows sending, or in the first cycle when failback is
	 * off; every other outcome disconnects and returns false.
	 */
	private boolean attemptAdvancedConnection(boolean firstConnectionAttempt)
	{
		ServerInstanceLocator serverLocator = fFailoverPolicy.getNextFailoverServer();
		int cycleCount = fFailoverPolicy.getCycleCount();
		int attemptCount = fFailoverPolicy.getAttemptCount();
		boolean verbose = getFeedbackChannel().isVerboseEnabled(sModule);
		
		// A null locator means the failover list is exhausted, so a new cycle starts from the last
		// server that answered.
		if(serverLocator == null)
		{
			// Pause before starting a new failover cycle
			try
			{
				pauseBetweenAttempts();
			} catch (InterruptedException e) {
                getFeedbackChannel().trace(sModule,"ConnectionThread interrupted while pausing between connection attempts" );
			}

			// After the first cycle with failback enabled, wait for the
			// failback retry interval before starting over
			if(cycleCount==1 && fFailoverPolicy.failbackEnabled())
			{
				if(verbose || attemptCount <= kMaxMessageCount)
				{
					getFeedbackChannel().info(sModule,
						getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
						"Agent_Enterprise_Manager_Failback_Attempt_Begin_Message",
						Integer.toString(getFailoverPolicy().getFailbackRetryIntervalInSeconds())));
				}
				try
				{
					Thread.sleep(getFailoverPolicy().getFailbackRetryIntervalInSeconds() * 1000);
				}
				catch(InterruptedException ex)
				{
					// do nothing
				}					
			}		
				
			fFailoverPolicy.resetFailoverCounters();
			serverLocator = fFailoverPolicy.getLastAvailableServer();
			// With no server remembered, the cycle count is zeroed and the list is walked from its
			// start.
			if(serverLocator == null)
			{
				cycleCount = 0;
				serverLocator = fFailoverPolicy.getNextFailoverServer();
			}
		}
		if (verbose || attemptCount <= kMaxMessageCount) 
		{
			getFeedbackChannel().verbose(sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
					"Agent_Enterprise_Manager_Connection_Attempt_Message", serverLocator.toString(),
					Integer.toString(attemptCount)));
		}
		

		try
		{
			boolean sendData; 			
			AdvancedReconnectInfo infoList = getServerConnectionManager().connectInternalAdvanced(
					serverLocator, fFailoverPolicy.hasHardcodedFallbackServers()); 
			// Any answer resets the attempt count to 1 and merges the server list that came back.
			fFailoverPolicy.setAttemptCount(1);
			fFailoverPolicy.setAdditionalFailoverServers(serverLocator, infoList);
			// A non-empty list from the server restarts cycle counting.
			if(infoList.getNumConnections() > 0)
			{
				cycleCount = 0;
			}
			getFeedbackChannel().debug(
					sModule, new StringBuffer().append("New list ").append(infoList).
					append(" downloaded from ").append(serverLocator).toString());
			sendData = infoList.getAllowSend();
			
			fFailoverPolicy.setLastAvailableServer(serverLocator);
			
			// If the agent is allowed to send data to a server, then we 
			// break out of the connection loop which will go into the harvestTask.
			if(sendData || cycleCount == 1)
			{
				if(sendData || !fFailoverPolicy.failbackEnabled())
				{
					fFailoverPolicy.notifyOfSuccessfulConnection();
					if(sendData)
					{
						getFeedbackChannel().info(sModule,
												   new StringBuffer().append(
				   "Connected to ").append(serverLocator).append(" in allowed mode.").toString());
					}
					else
					{
						getFeedbackChannel().info(sModule,
													new StringBuffer().append(
				   "Connected to ").append(serverLocator).append(" in disallowed mode.").toString());
					}
					return true;			
				}
				else
				{
					// if failback is enabled then we need to sleep since we got back a disallow message
					getFeedbackChannel().info(
						sModule,
						getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
								"Agent_Enterprise_Manager_Failback_Attempt_Begin_Message",
								Integer.toString(getFailoverPolicy().getFailbackRetryIntervalInSeconds())));
					// With failback on, a disallowed server is retried after the retry interval
					// instead of being kept.
					Thread.sleep(getFailoverPolicy().getFailbackRetryIntervalInSeconds() * 1000);					
				}
			}			
			// Reached when the attempt does not succeed; the connection is torn down so the next
			// attempt starts clean.
			getServerConnectionManager().serverWentAway();
			setLostConnection(false);
		} catch (Throwable t) {
			if (verbose || attemptCount <= kMaxMessageCount) {
				String protocolFailedMessage;
				
				if (!firstConnectionAttempt) {
					protocolFailedMessage = "Agent_JIP_Protocol_Reconnect_Failed_Message";
				} else {
					protocolFailedMessage = "Agent_JIP_Protocol_Connect_Failed_Message";
				}
				
				getFeedbackChannel().warn(sModule, 
										  getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
										  protocolFailedMessage, 
										  serverLocator.toString(), Integer.toString(attemptCount)));																  
			}
			if (!verbose && attemptCount == kMaxMessageCount) {
				if(fServerCount == fFailoverPolicy.getServerCount())
				{	
					String loggingStoppedMessage;
					if (!firstConnectionAttempt) {
						loggingStoppedMessage = "Agent_JIP_Protocol_Reconnect_Logging_Stopped_Message";
					} else {
						loggingStoppedMessage = "Agent_JIP_Protocol_Connect_Logging_Stopped_Message";
					}
					getFeedbackChannel().info(sModule,
											  getStringLocalizer().
											  IStringLocalizer_getLocalizedString(loggingStoppedMessage));
				}
				fServerCount++;
			}
			getFeedbackChannel().debug(t);
			fFailoverPolicy.notifyOfConnectionFailure();
		}
		return false;
	}
	
	/* can throw AgentNotAvailableException */
	private void scheduleFailbackAttempts() throws AgentNotAvailableException {
		fFailoverPolicy.notifyOfSuccessfulConnection();
		
		if (fFailoverPolicy.failbackEnabled() && !isFailbackScheduled()) {
			fFailoverPolicy.getFailbackServer();
			getFeedbackChannel().info(
					sModule,
					getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"Agent_Enterprise_Manager_Failback_Attempt_Begin_Message",
							Integer.toString(getFailoverPolicy().getFailbackRetryIntervalInSeconds())));
		
			IntervalHeartbeat heartbeat = AgentShim.getAgent().IAgent_getConfigHeartbeat();
			FailbackTask task = new FailbackTask(
					fFailoverPolicy, 
					this, 
					getServerConnectionManager(), 
					heartbeat);
			task.scheduleFailbackAttempts(); // can throw AgentNotAvailableException
		}
	}
	
	/**
	 * Loops until an attempt succeeds; any throwable only logs and retries, so this never returns
	 * disconnected.
	 */
	private void connect(boolean firstConnection) {
		boolean connected = false;
		while (!connected) {
			try {
				int previousCycleCount = getFailoverPolicy().getCycleCount();

				// Pause before each connection attempt
				try {
					pauseBetweenAttempts();
				} catch (InterruptedException ie) {
					getFeedbackChannel().trace(
							sModule, "ConnectionThread interrupted while pausing between connection attempts");
				}
				
				connected = attemptAdvancedConnection(firstConnection);
				if (!connected) {
					// Observers are told only when the policy's cycle count changed during this
					// attempt, meaning a full cycle ended.
					notifyObserversOfFailedConnectionCycle(previousCycleCount);
				}
			} catch (Throwable t) {
				getFeedbackChannel().debug(
						sModule, "ConnectionThread caught throwable while attempting a server connection");
			}
		}
	}

	private void notifyObserversOfFailedConnectionCycle(int previousCycleCount) {
		int currentCycleCount = getFailoverPolicy().getCycleCount();

		if (currentCycleCount != previousCycleCount) {
			getServerConnectionManager().tellObserversAboutFailedConnectionCycle(previousCycleCount);
		}
	}

	/**
	 * Sleeps for the rest of the harvest interval, clamped between 1 ms and the full interval.
	 * With a 7500 ms interval and a 2000 ms harvest it sleeps 5500 ms; with a 9000 ms harvest it
	 * sleeps 1 ms.
	 */
	private void sendData() {
		try {
			// Keep track of the time that harvest processing starts and sleep
			// only for the rest of the harvest interval.
			boolean keepSending = true;
			// Stops when harvest returns false or the lost flag is set from another thread.
			while (keepSending && !lostConnection()) {
				long startTime = MasterClock.currentTimeMillis();
				keepSending = getServerConnectionManager().harvest();
				if (!lostConnection()) {
					long sleepTime = getServerConnectionManager().getAgentHarvestTimeMillis()
							- (MasterClock.currentTimeMillis() - startTime);
					if (sleepTime < 1) {
						sleepTime = 1;
					} else if (sleepTime > getServerConnectionManager().getAgentHarvestTimeMillis()) {
						sleepTime = getServerConnectionManager().getAgentHarvestTimeMillis();
					}
					Thread.sleep(sleepTime);
				}
			}
		} catch (Throwable t) {
			getFeedbackChannel().debug(
					sModule, "ConnectionThread caught throwable while sending data", t);
		}
	}

	/**
	 * Indicates whether the failback task has been scheduled.
	 * @return true if the failback task has been scheduled
	 */
	private synchronized boolean isFailbackScheduled() {
		return fIsFailbackScheduled;
	}

	/**
	 * Indicates whether the connection to the server(EM) has been lost.
	 * @return true if the connection has been lost, otherwise false
	 */
	private synchronized boolean lostConnection() {
		return fLostConnection;
	}

	/**
	 * Returns the connection manager for the server(EM)
	 * @return The connection manager for the server
	 */
	private IsengardServerConnectionManager getServerConnectionManager() {
		return fServerConnectionManager;
	}

	/**
	 * Returns the failover policy for the connection with the server.
	 * @return The failover policy for the connection.
	 */
	private IServerFailoverPolicy getFailoverPolicy() {
		return fFailoverPolicy;
	}

	private IModuleFeedbackChannel getFeedbackChannel() {
		return fFeedback;
	}

	private IStringLocalizer getStringLocalizer() {
		return fLocalizer;
	}
}
