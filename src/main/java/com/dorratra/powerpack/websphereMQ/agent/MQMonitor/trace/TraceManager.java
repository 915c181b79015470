package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.ConfigurationInstance;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQMonitor;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.handshake.HandshakeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Starts the transaction tracing: for each configured queue manager a reader of its activity queue
 * and, when enabled, of its dead letter queue; once, the thread that polls destination queues and
 * the handshake with the client agents.
 */
public final class TraceManager {
	private static Logger logger = Logger.getLogger(TraceManager.class);
	private static final String CLASS_NAME = "TraceManager.";

	/** Instances whose readers run, keyed "<queue manager>|<host>" as in MQMonitor. */
	private static final Set startedInstances = new HashSet();
	/** The up flag each reader reported, keyed by its thread name. */
	private static final Map allQMUpFlags = new HashMap();
	private static boolean sharedThreadsStarted = false;

	private TraceManager() {
	}

	/**
	 * Starts the readers of the instances added since the last call; runs again on every reload of
	 * the properties.
	 */
	public static synchronized void startUp() {
		String METHOD_NAME = "startUp ";
		if (!TraceProperties.load()) {
			logger.warn(CLASS_NAME + METHOD_NAME + "Trace properties could not be loaded. Transaction tracing is not started.");
			return;
		}
		List instances;
		// Copied under the map's lock, so MQMonitor can change the map while the threads start.
		synchronized (MQMonitor.configuredQMInstancesMap) {
			instances = new ArrayList(MQMonitor.configuredQMInstancesMap.entrySet());
		}
		for (Iterator it = instances.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// add returns false for an instance already started, so a reload starts only the new
			// ones.
			if (!startedInstances.add(entry.getKey())) {
				continue;
			}
			ConfigurationInstance configInstance = (ConfigurationInstance) entry.getValue();
			logger.debug(CLASS_NAME + METHOD_NAME + "Starting the activity readers of configuration instance: " + entry.getKey());
			startThread(new MQActivityQueueReader(configInstance), "MQActivityQueueReader-" + entry.getKey());
			// The DLQ flag is read as each instance is added; readers started earlier are not
			// changed by a later value.
			if ("true".equalsIgnoreCase(TraceProperties.DLQ_ACTIVITY_ENABLED_VALUE)) {
				startThread(new MQDLQReader(configInstance), "MQDLQReader-" + entry.getKey());
			}
		}
		if (!sharedThreadsStarted) {
			// Set first, so the poller and the handshake start at most once for the life of the
			// class.
			sharedThreadsStarted = true;
			if ("true".equalsIgnoreCase(TraceProperties.POLLING_ENABLED_VALUE)) {
				startThread(new QueueBrowserThread("QueueBrowserThread"), "QueueBrowserThread");
			}
			new HandshakeManager().start();
		}
	}

	/**
	 * Records whether the reader of the given thread sees every monitored queue manager. When one
	 * no longer does, the traces collected so far are dropped, so none is sent half done after a
	 * reconnect.
	 */
	public static synchronized void setAllQMUpFlag(boolean allQMUp, String threadName) {
		Boolean previous = (Boolean) allQMUpFlags.put(threadName, Boolean.valueOf(allQMUp));
		// Cleans up only on a change to false, including a first report of false: true then false
		// cleans, false then false does not.
		if (!allQMUp && !Boolean.FALSE.equals(previous)) {
			MQTransactionTraceCreator.cleanUp();
		}
	}

	private static void startThread(Runnable runnable, String name) {
		new Thread(runnable, name).start();
	}
}
