/*
 * Holds the last-known state of one queue manager: its clusters, cluster channels, namelists and
 * cluster queues, its dead-letter queue name, its platform and its broker tree path. The four
 * object maps are refreshed by a mark-and-sweep cycle: a caller marks every entry stale,
 * re-reports each object it finds through the matching update method, then removes whatever stayed
 * stale. Queue entries also count how many instances of a queue each cluster reports, and classify
 * a cluster as workload-balanced for that queue once two or more instances are seen. Each
 * QueueInfo lazily builds moving-window aggregators for oldest message age and for enqueue and
 * dequeue counts over fixed periods.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.pcf.MQCFH;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.ibm.mq.pcf.PCFParameter;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.BrokerList;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MQClusterQMState {

	private Logger logger = Logger.getLogger(MQClusterQMState.class);
	/**
	 * Per-cluster instance states kept in QueueInfo.clusterInstanceCountInfoMap. NEW_SINGLE,
	 * OLD_WORKLOAD_NEW_SINGLE and NEW_WORKLOAD are transient states set while instances are being
	 * counted. markWorkloadClusters collapses every state to either OLD_SINGLE (0) or OLD_WORKLOAD
	 * (Integer.MAX_VALUE), and isWorkloadCluster treats any value above zero as workload. The five
	 * values must stay distinct, because incrementClusterInstanceCountInfo tests for 0 and
	 * Integer.MAX_VALUE directly.
	 */
	public static final Integer QUEUE_INSTANCE_NEW_SINGLE = new Integer(-1);
	public static final Integer QUEUE_INSTANCE_OLD_SINGLE = new Integer(0);
	public static final Integer QUEUE_INSTANCE_OLD_WORKLOAD_NEW_SINGLE = new Integer(1);
	public static final Integer QUEUE_INSTANCE_NEW_WORKLOAD = new Integer(2);
	public static final Integer QUEUE_INSTANCE_OLD_WORKLOAD = new Integer(Integer.MAX_VALUE);

	private MQProperties properties;
	private ConfigurationInstance configurationInstance;
	private String qmInstanceName;

	//Message Broker info, filled in lazily once the broker list is ready
	boolean messageBrokerConfiguredToRun = false;
	/**
	 * Fetched from BrokerList.getInstance() on demand. It stays null until a call to
	 * getQueueManagerBrokerTreePath finds an instance.
	 */
	BrokerList brokerList = null;
	/**
	 * Becomes true either when the broker is not configured to run or when the broker list reports
	 * its initialisation done. Once true, getQueueManagerBrokerTreePath stops consulting
	 * brokerList and answers only from the cached map below.
	 */
	boolean messageBrokerListReady = false;
	/**
	 * Maps a queue manager name to its broker tree path. It is read once, when the list becomes
	 * ready, and then kept; if it was null at that moment, every later lookup returns null.
	 */
	Map queueManagerToBrokerTreePathMap = null;

	//synchronized lists
	private Map clusterList = Collections.synchronizedMap(new HashMap());
	/**
	 * Each map is keyed by object name and holds the matching inner-class record. synchronizedMap
	 * locks single get and put calls, but iterating its values() view is not locked by the map.
	 * The sweep loops below therefore rely on no other thread updating a map while it is being
	 * iterated.
	 */
	private Map clusterChannelList = Collections.synchronizedMap(new HashMap());
	private Map clusterQueueList = Collections.synchronizedMap(new HashMap());
	private Map namelistList = Collections.synchronizedMap(new HashMap());

	/**
	 * Starts as an empty string, not null; only setDeadLetterQueueName changes it.
	 */
	private String deadLetterQueueName = "";

	//OS info
	private boolean checkedZOS = false;
	/**
	 * Platform found by the last successful checkIsPlatformZOS. It means something only once
	 * checkedZOS is true, and is false before that.
	 */
	private boolean isZOS = false;

	/**
	 * The broker flag decides whether getQueueManagerBrokerTreePath ever waits for a broker list
	 * or settles at once on null answers. All four object maps start empty.
	 */
	MQClusterQMState(MQProperties properties, ConfigurationInstance configurationInstance, boolean messageBrokerConfiguredToRun) {
		this.properties = properties;
		this.configurationInstance = configurationInstance;
		this.qmInstanceName = qmInstanceName;
		this.messageBrokerConfiguredToRun = messageBrokerConfiguredToRun;
	}

	void  setDeadLetterQueueName(String dlqName) {
		deadLetterQueueName = dlqName;
	}

	String  getDeadLetterQueueName() {
		return deadLetterQueueName;
	}

	/**
	 * Looks up the broker tree path for a queue manager name, waiting lazily for the broker list
	 * to finish initialising. Until the list is ready, each call retries: it obtains the
	 * BrokerList singleton if it is still missing and asks isInitDone. While either step fails, it
	 * returns null without settling anything, so a later call can succeed. Synchronized so that
	 * the readiness flag and the cached map are set together.
	 */
	public synchronized String getQueueManagerBrokerTreePath(String queueManagerName) {
		// Fast path once readiness is settled. getMBQueueManagers is not called again, so the map
		// reference taken at readiness time is used for the life of this object.
		if (messageBrokerListReady) {
			if (queueManagerToBrokerTreePathMap == null) {
				return null;
			}
			return (String)queueManagerToBrokerTreePathMap.get(queueManagerName);
		}

		//Broker list requested to run but not ready. Check if ready.
		if (!messageBrokerConfiguredToRun) {
			messageBrokerListReady = true; //they've been told Broker not configured to run, so can't be ready.
			return null;
		}

		if (brokerList == null) {
			brokerList = BrokerList.getInstance();
		}
		// If getInstance returned null, nothing is cached and the next call asks again.
		if (brokerList == null) {
			return null;
		}

		// Readiness is recorded before the map is read. If getMBQueueManagers then yields null,
		// this call returns null, and so does every later call through the fast path.
		messageBrokerListReady = brokerList.isInitDone();
		if (! messageBrokerListReady) {
			return null;
		}

		queueManagerToBrokerTreePathMap = brokerList.getMBQueueManagers();
		if (queueManagerToBrokerTreePathMap == null) {
			return null;
		}

		return (String)queueManagerToBrokerTreePathMap.get(queueManagerName);
	}

	/**
	 * Finds whether the queue manager runs on z/OS by opening a PCF client connection and sending
	 * Inquire Queue Manager. The boolean returned says whether the check has completed, not what
	 * the platform is. True means isZOS() now holds the answer; false means the check failed or
	 * found no platform attribute, and the next call tries again. Connection settings are read
	 * from configurationInstance on every call, before the cache test.
	 */
	public synchronized boolean checkIsPlatformZOS(TracerDriverThread tracerDriverThread) {
		MQQueueManager       mqQueueManager = null;
		PCFMessageAgent      agent = null;

		String channelName = configurationInstance.getPCFRequestChannelName();
		String host        = configurationInstance.getHost();
		String cipher      = configurationInstance.getCipher();
		int    port        = configurationInstance.getPort();
		int    charSet     = configurationInstance.getCharacterSet();
		String ssl         = configurationInstance.getSsl();

		// Once a check has succeeded, no new connection is made; checkedZOS is never reset, so the
		// answer holds for the life of this object.
		if (checkedZOS) {
			return checkedZOS;
		}

		try {
			// With no channel configured, two default server-connection channels are tried in
			// order. SYSTEM.DEF.SVRCONN is used only if creating the connection or the PCF agent
			// on SYSTEM.AUTO.SVRCONN throws MQException. A failure on the second channel goes to
			// the outer catch.
			if (channelName==null || channelName.length()==0) {
				channelName = "SYSTEM.AUTO.SVRCONN";
				logger.info( "Trying to connect to Configuration Instance Name =" + configurationInstance.getMQInstanceName() + "using Channel=" + channelName );

				try {
					mqQueueManager = TracerDriverThread.instantiateMQQueueManager(host,port,channelName,charSet,cipher,ssl);
					agent = TracerDriverThread.instantiatePCFMessageAgent(mqQueueManager);
				} catch (MQException e) {
					// Any agent or connection half-opened by the first attempt is closed, with
					// disconnect errors ignored, before the second attempt reuses the same
					// variables.
					try { if (agent != null) agent.disconnect(); } catch (MQException eDisconnect) {}
					agent=null;
					try { if (mqQueueManager != null)  mqQueueManager.disconnect(); }  catch (MQException eDisconnect) {}
					mqQueueManager = null;
					channelName = "SYSTEM.DEF.SVRCONN";
					logger.info( "Trying to connect to Configuration Instance Name = " + configurationInstance.getMQInstanceName() + "using Channel =" + channelName );
					mqQueueManager = TracerDriverThread.instantiateMQQueueManager(host,port,channelName,charSet,cipher,ssl);
					agent = TracerDriverThread.instantiatePCFMessageAgent(mqQueueManager);
				}
			} else {
				// A configured channel is used as is, with no fallback to the default channels.
				mqQueueManager = TracerDriverThread.instantiateMQQueueManager(host,port,channelName,charSet,cipher,ssl);
				agent = TracerDriverThread.instantiatePCFMessageAgent(mqQueueManager);
			}

			// Send the PCF 'Inquire Queue Manager' command
			MQMessage [] responses = agent.send(CMQCFC.MQCMD_INQUIRE_Q_MGR, null);
			// Each response message begins with a PCF header. A response whose reason is not
			// MQRC_NONE is skipped whole, and its parameters are never read.
			for (int i=0; i<responses.length; i++)
			{
				// We have a response from the MQ API call
				PCFParameter param;
				MQCFH cfh = new MQCFH(responses[i]);
				if (cfh.reason == CMQC.MQRC_NONE)
				{
					// nextParameter reads from the message's current position. Parameters must
					// therefore be read in order, one per loop step, up to parameterCount.
					for (int j=0; j<cfh.parameterCount; j++)
					{
						// We have recieved information about an MQ Object
						param = PCFParameter.nextParameter(responses[i]);
						int parameter = param.getParameter();
						Object value = param.getValue();
						// platform attribute; value 1 means z/OS
						if(parameter==CMQC.MQIA_PLATFORM) {
							if (value.toString().equals("1")) {
								isZOS = true;
							} else {
								isZOS = false;
							}
							// The connection is closed here because the early return bypasses the
							// shared cleanup at the end of the method.
							try { if (agent != null) agent.disconnect(); } catch (MQException eDisconnect) {}
							agent=null;
							try { if (mqQueueManager != null) mqQueueManager.disconnect(); } catch (MQException eDisconnect) {}
							mqQueueManager = null;
							// The channel that worked is written back to the configuration. Code
							// that later reads getPCFRequestChannelName sees the default channel
							// that succeeded, not a blank value. This happens only on success.
							configurationInstance.setPCFRequestChannelName(channelName);
							checkedZOS = true;
							return checkedZOS;
						}
					}
				}
			}

		} catch (MQException e) {
			// On a connection or command failure, stats and a possible driver-down message are
			// printed through the tracer thread. checkedZOS stays false, and control falls to the
			// cleanup below, so the next call retries.
			tracerDriverThread.printMonitorStats(false);
			tracerDriverThread.printErrorDriverMayBeDown(e);
			if ( logger.isDebugEnabled() ) e.printStackTrace();
		} catch (java.io.IOException e1) {
			tracerDriverThread.printMonitorStats(false);
			logger.error("MQMonitor:  An error occured sending or processing an MQ PCF command.");
			if ( logger.isDebugEnabled() ) e1.printStackTrace();
		}

		// Reached after any exception, or when no response carried the platform attribute.
		// checkedZOS is always false here, because a true value returns at the top, so this closes
		// whatever was opened and reports false.
		try { if (agent != null) agent.disconnect(); } catch (MQException eDisconnect) {}
		agent=null;
		try { if (mqQueueManager != null)  mqQueueManager.disconnect(); }  catch (MQException eDisconnect) {}
		mqQueueManager = null;
		return checkedZOS;
	}

	/**
	 * Shares this object's lock with checkIsPlatformZOS, so a reader waits while a check is in
	 * progress. Returns false until a check has succeeded.
	 */
	public synchronized boolean isZOS() { return isZOS; }

	/**
	 * Records a cluster seen in the current refresh. A new name adds a ClusterInfo, which starts
	 * up to date. A known name updates its flags and clears its stale mark, so
	 * removeClustersThatAreNotUpToDate keeps it.
	 */
	void updateClusterInfo(String ClusterName, boolean isFullRepository, boolean isSuspended) {
		ClusterInfo thisCluster = (ClusterInfo)clusterList.get(ClusterName);
		if (thisCluster == null) {
			thisCluster = new ClusterInfo(ClusterName, isFullRepository, isSuspended);
			clusterList.put(ClusterName,thisCluster);
		} else {
			thisCluster.update(isFullRepository, isSuspended);
		}
	}

	/**
	 * First step of a cluster refresh: marks every entry stale. Clusters not passed to
	 * updateClusterInfo before removeClustersThatAreNotUpToDate runs are then dropped. Skipping
	 * this step would keep clusters that have disappeared.
	 */
	void setClusterNotUpToDate() {
		Iterator clusterIterator = clusterList.values().iterator();
		while (clusterIterator.hasNext()) {
			ClusterInfo clusterInfo = (ClusterInfo)clusterIterator.next();
			clusterInfo.setIsUpToDate(false);
		}
	}

	/* remove all clusters from hashtable where isUpToDate flag is false */
	void removeClustersThatAreNotUpToDate() {
		// Entries are deleted through the iterator; calling clusterList.remove inside this loop
		// would make the iterator throw ConcurrentModificationException.
		Iterator clusterIterator = clusterList.values().iterator();
		while (clusterIterator.hasNext()) {
			ClusterInfo clusterInfo = (ClusterInfo)clusterIterator.next();
			if (! clusterInfo.isUpToDate()) {
				clusterIterator.remove(); //removes from hashtable also
			}
		}
	}

	/**
	 * Null for a cluster that was never reported or has already been swept.
	 */
	ClusterInfo getClusterInfo(String ClusterName) {
		return (ClusterInfo)clusterList.get(ClusterName);
	}

	/**
	 * Returns an iterator over the live values view, not a copy. A refresh that adds or sweeps
	 * clusters while a caller is iterating can make it throw ConcurrentModificationException.
	 */
	public Iterator getClusterIterator() {
		return clusterList.values().iterator();
	}

	/**
	 * Record of one cluster the queue manager belongs to: its repository role, its suspension
	 * state and the stale flag used by the refresh cycle. New records start up to date.
	 */
	public class ClusterInfo {

		private Logger logger = Logger.getLogger(ClusterInfo.class);

		//This is the cluster name.
		private String		clusterName;
		private boolean	isFullRepository;
		private boolean	isSuspended;
		private boolean	isUpToDate = true;

		ClusterInfo(String clusterName, boolean isFullRepository, boolean isSuspended) {
			this.clusterName = clusterName;
			this.isFullRepository = isFullRepository;
			this.isSuspended = isSuspended;
		}

		/**
		 * Sets both flags and clears the stale mark in one call, so a re-reported cluster survives
		 * the next sweep.
		 */
		void update(boolean isFullRepository, boolean isSuspended) {
			this.isFullRepository = isFullRepository;
			this.isSuspended = isSuspended;
			this.isUpToDate = true;
		}

		void setIsUpToDate(boolean isUpToDate) {
			this.isUpToDate = isUpToDate;
		}

		String	getClusterName() {
			return clusterName;
		}

		boolean	isUpToDate() {
			return isUpToDate;
		}

		boolean	isFullRepository() {
			return isFullRepository;
		}
	}

	/**
	 * Namelist counterpart of updateClusterInfo. The clusterNames array is stored by reference, so
	 * changes the caller later makes to that array show through getNames.
	 */
	void updateNamelistInfo(String namelistName, String[] clusterNames) {
		NamelistInfo thisNamelist = (NamelistInfo)namelistList.get(namelistName);
		if (thisNamelist == null) {
			thisNamelist = new NamelistInfo(namelistName, clusterNames);
			namelistList.put(namelistName, thisNamelist);
		} else {
			thisNamelist.update(clusterNames);
		}
	}

	/**
	 * Marks every namelist stale at the start of a refresh. Namelists not re-reported through
	 * updateNamelistInfo before removeNamelistsThatAreNotUpToDate runs are dropped.
	 */
	void setNamelistNotUpToDate() {
		Iterator namelistIterator = namelistList.values().iterator();
		while (namelistIterator.hasNext()) {
			NamelistInfo namelistInfo = (NamelistInfo)namelistIterator.next();
			namelistInfo.setIsUpToDate(false);
		}
	}

	/* remove all namelists from hashtable where isUpToDate flag is false */
	void removeNamelistsThatAreNotUpToDate() {
		Iterator namelistIterator = namelistList.values().iterator();
		while (namelistIterator.hasNext()) {
			NamelistInfo namelistInfo = (NamelistInfo)namelistIterator.next();
			if (! namelistInfo.isUpToDate()) {
				namelistIterator.remove(); //removes from hashtable also
			}
		}
	}

	/**
	 * Null when the namelist is unknown or has been swept.
	 */
	NamelistInfo getNamelistInfo(String namelistName) {
		return (NamelistInfo)namelistList.get(namelistName);
	}

	/**
	 * Record of one namelist: its name and the cluster names it lists, as last reported.
	 */
	public class NamelistInfo {

		private Logger logger = Logger.getLogger(NamelistInfo.class);

		private String		namelistName;
		private String		clusterNames[];
		private boolean		isUpToDate = true;

		NamelistInfo(String namelistName, String[] clusterNames) {
			this.namelistName = namelistName;
			this.clusterNames = clusterNames;
		}

		void update(String[] clusterNames) {
			this.clusterNames = clusterNames;
			this.isUpToDate = true;
		}

		void setIsUpToDate(boolean isUpToDate) {
			this.isUpToDate = isUpToDate;
		}

		boolean	isUpToDate() {
			return isUpToDate;
		}

		/**
		 * Returns the stored array itself, exactly as last passed in.
		 */
		String[] getNames() {
			return this.clusterNames;
		}
	}

	/**
	 * Channel counterpart of updateClusterInfo. A new channel name adds a ChannelInfo; a known one
	 * has both cluster references replaced and its stale mark cleared.
	 */
	void updateChannelInfo(String channelName, String clusterName, String clusterNamelistName) {
		ChannelInfo thisChannel = (ChannelInfo)clusterChannelList.get(channelName);
		if (thisChannel == null) {
			thisChannel = new ChannelInfo(channelName, clusterName, clusterNamelistName);
			clusterChannelList.put(channelName, thisChannel);
		} else {
			thisChannel.update(clusterName, clusterNamelistName);
		}
	}

	/**
	 * Marks every channel stale. Channels not re-reported through updateChannelInfo are dropped by
	 * the following removeChannelsThatAreNotUpToDate.
	 */
	void setChannelsNotUpToDate() {
		Iterator channelIterator = clusterChannelList.values().iterator();
		while (channelIterator.hasNext()) {
			ChannelInfo channelInfo = (ChannelInfo)channelIterator.next();
			channelInfo.setIsUpToDate(false);
		}
	}

	/* remove all channels from hashtable where isUpToDate flag is false */
	void removeChannelsThatAreNotUpToDate() {
		Iterator channelIterator = clusterChannelList.values().iterator();
		while (channelIterator.hasNext()) {
			ChannelInfo channelInfo = (ChannelInfo)channelIterator.next();
			if (! channelInfo.isUpToDate()) {
				channelIterator.remove(); //removes from hashtable also
			}
		}
	}

	/**
	 * Null when the channel is unknown or has been swept.
	 */
	ChannelInfo getChannelInfo(String channelName) {
		return (ChannelInfo)clusterChannelList.get(channelName);
	}

	/**
	 * Cluster membership of one channel, held as a cluster name and a cluster namelist name
	 * exactly as last reported.
	 */
	public class ChannelInfo {

		private Logger logger = Logger.getLogger(ChannelInfo.class);

		private String		channelName;
		private String		clusterName;
		private String		clusterNamelistName;
		private boolean		isUpToDate = true;

		ChannelInfo(String channelName, String clusterName, String clusterNamelistName) {
			this.channelName = channelName;
			this.clusterName = clusterName;
			this.clusterNamelistName = clusterNamelistName;
		}

		void update(String clusterName, String clusterNamelistName) {
			this.clusterName = clusterName;
			this.clusterNamelistName = clusterNamelistName;
			this.isUpToDate = true;
		}

		void setIsUpToDate(boolean isUpToDate) {
			this.isUpToDate = isUpToDate;
		}

		boolean	isUpToDate() {
			return isUpToDate;
		}

		String getClusterName() { return this.clusterName; }
		String getClusterNamelistName() { return this.clusterNamelistName; }
	}

	/**
	 * Records that a queue exists, without cluster details. A new name creates a non-cluster
	 * QueueInfo; for a known name only the stale mark is cleared. Marking a queue stale also wipes
	 * its cluster data, so a queue re-reported only through this method ends the refresh as a
	 * non-cluster queue.
	 */
	void updateQueueInfo (String queueName) {
		QueueInfo thisQueue = (QueueInfo)clusterQueueList.get(queueName);
		if (thisQueue == null) {
			thisQueue = new QueueInfo(queueName);
			clusterQueueList.put(queueName, thisQueue);
		} else {
			thisQueue.setIsUpToDate(true);
		}
	}

	/**
	 * Records a queue together with its cluster and namelist. It creates a cluster QueueInfo, or
	 * overwrites the cluster data of the existing one, and clears its stale mark.
	 */
	void updateQueueClusterInfo (String queueName, String clusterName, String clusterNamelistName) {
		QueueInfo thisQueue = (QueueInfo)clusterQueueList.get(queueName);
		if (thisQueue == null) {
			thisQueue = new QueueInfo(queueName, clusterName, clusterNamelistName);
			clusterQueueList.put(queueName, thisQueue);
		} else {
			thisQueue.updateClusterInfo(clusterName, clusterNamelistName);
		}
	}

	/**
	 * Marks every queue stale, which also clears each queue's cluster name, namelist name and
	 * cluster flag. Instance counts and metric aggregators are kept.
	 */
	void setQueuesNotUpToDate() {
		Iterator queueIterator = clusterQueueList.values().iterator();
		while (queueIterator.hasNext()) {
			QueueInfo queueInfo  = (QueueInfo)queueIterator.next();
			queueInfo.setIsUpToDate(false);
		}
	}

	/* remove all queues from hashtable where isUpToDate flag is false */
	void removeQueuesThatAreNotUpToDate() {
		// A swept queue's metric aggregators go with it, so its history starts from nothing if the
		// queue reappears.
		Iterator queueIterator = clusterQueueList.values().iterator();
		while (queueIterator.hasNext()) {
			QueueInfo queueInfo  = (QueueInfo)queueIterator.next();
			if (! queueInfo.isUpToDate()) {
				queueIterator.remove(); //removes from hashtable also
			}
		}
	}

	/**
	 * Counts one more instance of the queue in the given cluster. If the queue is unknown, a
	 * non-cluster QueueInfo is created first. markWorkloadClusters later turns the counts into
	 * settled states.
	 */
	void incrementQueueClusterInstanceCountInfo(String queueName, String clusterName) {
		QueueInfo thisQueue = (QueueInfo)clusterQueueList.get(queueName);
		if (thisQueue == null) {
			thisQueue = new QueueInfo(queueName);
			clusterQueueList.put(queueName, thisQueue);
		}
		thisQueue.incrementClusterInstanceCountInfo(clusterName);
	}

	/**
	 * Settles each queue's per-cluster counts; see QueueInfo.markWorkloadClusters for the mapping.
	 */
	void markQueuesWorkloadClusters() {
		Iterator queueIterator = clusterQueueList.values().iterator();
		while (queueIterator.hasNext()) {
			QueueInfo queueInfo  = (QueueInfo)queueIterator.next();
			queueInfo.markWorkloadClusters();
		}
	}

	/**
	 * Null when the queue is unknown or has been swept.
	 */
	QueueInfo getQueueInfo(String queueName) {
		return (QueueInfo)clusterQueueList.get(queueName);
	}

	/**
	 * State for one queue: whether it is currently a cluster queue and in which cluster or
	 * namelist, the stale flag for the refresh cycle, per-cluster instance states and eleven
	 * lazily created metric aggregators.
	 */
	public class QueueInfo {

		private Logger logger = Logger.getLogger(QueueInfo.class);


		private String		queueName;
		/**
		 * Overwritten by both constructors; the single-argument constructor sets it to false.
		 */
		private boolean		isClusterQueue = true;
		private String		clusterName;
		private String		clusterNamelistName;
		private boolean		isUpToDate = true;
		/**
		 * Maps a cluster name to one of the QUEUE_INSTANCE_* values. The Hashtable is created on
		 * the first increment, so null means no instance has ever been counted.
		 */
		Map clusterInstanceCountInfoMap = null;

		// fixed period metrics
		// Hourly and Daily
		private MetricAggregator metricAggregator_OLDEST_MSG_AGE_1_HR = null;
		private MetricAggregator metricAggregator_OLDEST_MSG_AGE_6_HR = null;
		private MetricAggregator metricAggregator_OLDEST_MSG_AGE_24_HR = null;

		private MetricAggregator metricAggregator_DEQUEUE_COUNT_1_MIN = null;
		private MetricAggregator metricAggregator_DEQUEUE_COUNT_1_HR = null;
		private MetricAggregator metricAggregator_DEQUEUE_COUNT_6_HR = null;
		private MetricAggregator metricAggregator_DEQUEUE_COUNT_24_HR = null;

		private MetricAggregator metricAggregator_ENQUEUE_COUNT_1_MIN = null;
		private MetricAggregator metricAggregator_ENQUEUE_COUNT_1_HR = null;
		private MetricAggregator metricAggregator_ENQUEUE_COUNT_6_HR = null;
		private MetricAggregator metricAggregator_ENQUEUE_COUNT_24_HR = null;

		QueueInfo(String queueName) {
			this.queueName = queueName;
			this.clusterName = null;
			this.clusterNamelistName = null;
			this.isClusterQueue = false;
		}

		QueueInfo(String queueName, String clusterName, String clusterNamelistName) {
			this.queueName = queueName;
			this.clusterName = clusterName;
			this.clusterNamelistName = clusterNamelistName;
			this.isClusterQueue = true;
		}

		void updateClusterInfo(String clusterName, String clusterNamelistName) {
			this.isClusterQueue = true;
			this.clusterName = clusterName;
			this.clusterNamelistName = clusterNamelistName;
			this.isUpToDate = true;
		}

		/**
		 * Setting false also clears the cluster data; setting true leaves the cluster data
		 * untouched.
		 */
		void setIsUpToDate(boolean isUpToDate) {
			this.isUpToDate = isUpToDate;
			if (!isUpToDate) {
				this.clusterName = null;
				this.clusterNamelistName = null;
				this.isClusterQueue = false;
			}
		}

		boolean	isUpToDate() {
			return isUpToDate;
		}

		boolean	isClusterQueue() {
			return isClusterQueue;
		}

		String getClusterName() { return this.clusterName; }
		String getClusterNamelistName() { return this.clusterNamelistName; }

		/**
		 * Collapses the counts gathered since the last call into settled states. Any value of 2 or
		 * more (NEW_WORKLOAD or OLD_WORKLOAD) becomes OLD_WORKLOAD; anything lower (-1, 0 or 1)
		 * becomes OLD_SINGLE. Clusters not counted since the last call keep their settled value,
		 * and no key is ever removed. Putting a new value under an existing key does not change
		 * the map's structure, so the key iterator stays valid.
		 */
		void markWorkloadClusters() {
			if (clusterInstanceCountInfoMap == null) return;

			Set clusterKeys = clusterInstanceCountInfoMap.keySet();
			Iterator clusterIterator = clusterKeys.iterator();
			while (clusterIterator.hasNext()) {
				Object key = clusterIterator.next();
				Integer countValue = (Integer)clusterInstanceCountInfoMap.get(key);
				if (countValue != null) {
					int countInt = countValue.intValue();
					if (countInt >= 2) {
						clusterInstanceCountInfoMap.put(key, QUEUE_INSTANCE_OLD_WORKLOAD);
					} else {
						clusterInstanceCountInfoMap.put(key, QUEUE_INSTANCE_OLD_SINGLE);
					}
				}
			}
		}

		/**
		 * Advances one cluster's state by one seen instance. From absent or OLD_SINGLE it goes to
		 * NEW_SINGLE (-1). From OLD_WORKLOAD it goes to OLD_WORKLOAD_NEW_SINGLE (1). From any
		 * other value it goes to NEW_WORKLOAD (2). Example: two instances in a fresh cycle go 0 to
		 * -1 to 2, which marking turns into OLD_WORKLOAD. In the next cycle a single instance
		 * moves it to 1, which marking turns into OLD_SINGLE.
		 */
		void incrementClusterInstanceCountInfo(String clusterName) {
			if (clusterInstanceCountInfoMap == null) {
				clusterInstanceCountInfoMap = new Hashtable();
			}
			if (clusterInstanceCountInfoMap != null) {
				Integer countValue = (Integer)clusterInstanceCountInfoMap.get(clusterName);
				if (countValue == null) {
					clusterInstanceCountInfoMap.put(clusterName, QUEUE_INSTANCE_NEW_SINGLE);
				} else {
					int countInt = countValue.intValue();
					if (countInt == 0) {
						clusterInstanceCountInfoMap.put(clusterName, QUEUE_INSTANCE_NEW_SINGLE);
					} else if (countInt == Integer.MAX_VALUE) {
						clusterInstanceCountInfoMap.put(clusterName, QUEUE_INSTANCE_OLD_WORKLOAD_NEW_SINGLE);
					} else {
						clusterInstanceCountInfoMap.put(clusterName, QUEUE_INSTANCE_NEW_WORKLOAD);
					}
				}
			}
		}

	   /**
	    * True for every positive state: NEW_WORKLOAD, OLD_WORKLOAD and OLD_WORKLOAD_NEW_SINGLE. A
	    * cluster that was workload last cycle therefore still answers true after its first
	    * instance of this cycle, until markWorkloadClusters runs. False for unknown clusters and
	    * for the states -1 and 0.
	    */
	   public boolean isWorkloadCluster(String clusterName) {
			if (clusterInstanceCountInfoMap == null) return false;

			Integer countValue = (Integer)clusterInstanceCountInfoMap.get(clusterName);
			if (countValue == null) return false;

			int countInt = countValue.intValue();
			if (countInt > 0) return true;

			return false;
		}



		// METRICS ==========================================================================

		// OLDEST_MSG_AGE Metric---------------------------------------------------------


		long reportMetric_OLDEST_MSG_AGE_1_HR(long metricValue, long currentTimeMillis) {
			// The aggregator is built on the first report and reused afterwards. Oldest-age
			// reports pass 0 where the count metrics pass the time since reset. The return value
			// is whatever reportMetric gives for this sample.
			if (metricAggregator_OLDEST_MSG_AGE_1_HR == null) {
				metricAggregator_OLDEST_MSG_AGE_1_HR =
				new MetricAggregator(
													"Oldest Message Age (1hr)",
													2,
													1000,
													3600000, /* One hour */
													20,
													true,   //takeAverages;
													true,   //cumulativeCounters;
													true,   //ignoreNegCumulative;
													false); //takeDeltaCounters;
			}

			if (metricAggregator_OLDEST_MSG_AGE_1_HR == null) return metricValue;

			return metricAggregator_OLDEST_MSG_AGE_1_HR.reportMetric(
										metricValue,
										0,
										currentTimeMillis);
		}

	 /**
	 * @return Long.MIN_VALUE if no metric or insufficient data
	 */
		long get_OLDEST_MSG_AGE_1_HR() throws Exception {
			// Before the first report there is no aggregator, hence Long.MIN_VALUE. After that,
			// both the result and any exception come from getPeriodMovingMetric.
			if (metricAggregator_OLDEST_MSG_AGE_1_HR == null) return Long.MIN_VALUE;
			return metricAggregator_OLDEST_MSG_AGE_1_HR.getPeriodMovingMetric();
		}



		long reportMetric_OLDEST_MSG_AGE_6_HR(long metricValue, long currentTimeMillis) {
			// Same scheme as the one-hour window, with a six-hour period. Each period has its own
			// aggregator, so a sample reaches a window only through that window's own report
			// method.
			if (metricAggregator_OLDEST_MSG_AGE_6_HR == null) {
				metricAggregator_OLDEST_MSG_AGE_6_HR =
				new MetricAggregator(
													"Oldest Message Age (6hr)",
													2,
													1000,
													21600000, /* Six hours */
													20,
													true,   //takeAverages;
													true,   //cumulativeCounters;
													true,   //ignoreNegCumulative;
													false); //takeDeltaCounters;
			}

			if (metricAggregator_OLDEST_MSG_AGE_6_HR == null) return metricValue;

			return metricAggregator_OLDEST_MSG_AGE_6_HR.reportMetric(
										metricValue,
										0,
										currentTimeMillis);
		}

	 /**
	 * @return Long.MIN_VALUE if no metric or insufficient data
	 */
		long get_OLDEST_MSG_AGE_6_HR() throws Exception {
			if (metricAggregator_OLDEST_MSG_AGE_6_HR == null) return Long.MIN_VALUE;
			return metricAggregator_OLDEST_MSG_AGE_6_HR.getPeriodMovingMetric();
		}


		long reportMetric_OLDEST_MSG_AGE_24_HR(long metricValue, long currentTimeMillis) {
			// Day-long oldest-age window, also created on its first report and fed independently
			// of the shorter windows.
			if (metricAggregator_OLDEST_MSG_AGE_24_HR == null) {
				metricAggregator_OLDEST_MSG_AGE_24_HR =
				new MetricAggregator(
													"Oldest Message Age (24hr)",
													2,
													1000,
													86400000, /* Day */
													24,
													true,   //takeAverages;
													true,   //cumulativeCounters;
													true,   //ignoreNegCumulative;
													false); //takeDeltaCounters;
			}

			if (metricAggregator_OLDEST_MSG_AGE_24_HR == null) return metricValue;

			return metricAggregator_OLDEST_MSG_AGE_24_HR.reportMetric(
										metricValue,
										0,
										currentTimeMillis);
		}

	 /**
	 * @return Long.MIN_VALUE if no metric or insufficient data
	 */
		long get_OLDEST_MSG_AGE_24_HR() throws Exception {
			// Long.MIN_VALUE until reportMetric_OLDEST_MSG_AGE_24_HR has been called once.
			if (metricAggregator_OLDEST_MSG_AGE_24_HR == null) return Long.MIN_VALUE;
			return metricAggregator_OLDEST_MSG_AGE_24_HR.getPeriodMovingMetric();
		}



		/*
		 * DEQUEUE_COUNT--------------------------------------------
		 *
		 */

		long reportMetric_DEQUEUE_COUNT_1_MIN(long metricValue, long currentTimeMillis, long timeSinceReset) {
			// Dequeue aggregators are built on the first report with averaging off and cumulative
			// counters on. Unlike the oldest-age windows, they receive the caller's timeSinceReset
			// with every sample.
			if (metricAggregator_DEQUEUE_COUNT_1_MIN == null) {
				metricAggregator_DEQUEUE_COUNT_1_MIN = new MetricAggregator(
						"Dequeue Count Per Hour",
						0,
						 60000,  /* 60 seconds */
						 60000,  /* One minute */
						 2,
						 false,   //takeAverages;
						 true,   //cumulativeCounters;
						 false,   //ignoreNegCumulative;
						 false  //takeDeltaCounters;
				 );
			 }

			 if (metricAggregator_DEQUEUE_COUNT_1_MIN == null) return metricValue;

			 return metricAggregator_DEQUEUE_COUNT_1_MIN.reportMetric(
										 metricValue,
										 timeSinceReset,
										 currentTimeMillis);
		 }

		long reportMetric_DEQUEUE_COUNT_1_HR(long metricValue, long currentTimeMillis, long timeSinceReset) {
			// One-hour dequeue window. It takes the same kind of input as the other dequeue
			// methods but keeps its own history.
			if (metricAggregator_DEQUEUE_COUNT_1_HR == null) {
				metricAggregator_DEQUEUE_COUNT_1_HR = new MetricAggregator(
						"Dequeue Count Per Hour",
						0,
						 60000,  /* 60 seconds */
						 3600000,  /* Hour */
						 20,
						 false,   //takeAverages;
						 true,   //cumulativeCounters;
						 false,   //ignoreNegCumulative;
						 false  //takeDeltaCounters;
				 );
			 }

			 if (metricAggregator_DEQUEUE_COUNT_1_HR == null) return metricValue;

			 return metricAggregator_DEQUEUE_COUNT_1_HR.reportMetric(
										 metricValue,
										 timeSinceReset,
										 currentTimeMillis);
		 }


	 /**
	 * @return Long.MIN_VALUE if no metric or insufficient data
	 */
		long get_DEQUEUE_COUNT_1_MIN() throws Exception {
			// Long.MIN_VALUE until reportMetric_DEQUEUE_COUNT_1_MIN has been called at least once.
			if (metricAggregator_DEQUEUE_COUNT_1_MIN == null) return Long.MIN_VALUE;
			return metricAggregator_DEQUEUE_COUNT_1_MIN.getPeriodMovingMetric();
		}

	 /**
	 * @return Long.MIN_VALUE if no metric or insufficient data
	 */
		long get_DEQUEUE_COUNT_1_HR() throws Exception {
			// Long.MIN_VALUE until the one-hour dequeue window has had its first report.
			if (metricAggregator_DEQUEUE_COUNT_1_HR == null) return Long.MIN_VALUE;
			return metricAggregator_DEQUEUE_COUNT_1_HR.getPeriodMovingMetric();
		}


		//-------------------------------

		long reportMetric_DEQUEUE_COUNT_6_HR(long metricValue, long currentTimeMillis, long timeSinceReset) {
			// Six-hour dequeue window: a separate aggregator, created on first use.
			if (metricAggregator_DEQUEUE_COUNT_6_HR == null) {
				metricAggregator_DEQUEUE_COUNT_6_HR = new MetricAggregator(
						"Dequeue Count Per 6 Hour",
						0,
						 60000,  /* 60 seconds */
						 21600000,  /* Six hours */
						 20,
						 false,   //takeAverages;
						 true,   //cumulativeCounters;
						 false,   //ignoreNegCumulative;
						 false  //takeDeltaCounters;
				 );
			 }

			 if (metricAggregator_DEQUEUE_COUNT_6_HR == null) return metricValue;

			 return metricAggregator_DEQUEUE_COUNT_6_HR.reportMetric(
										 metricValue,
										 timeSinceReset,
										 currentTimeMillis);
		 }


	 /**
	 * @return Long.MIN_VALUE if no metric or insufficient data
	 */
		long get_DEQUEUE_COUNT_6_HR() throws Exception {
			// Long.MIN_VALUE until the six-hour dequeue window has had its first report.
			if (metricAggregator_DEQUEUE_COUNT_6_HR == null) return Long.MIN_VALUE;
			return metricAggregator_DEQUEUE_COUNT_6_HR.getPeriodMovingMetric();
		}

		//-------------------------------

		long reportMetric_DEQUEUE_COUNT_24_HR(long metricValue, long currentTimeMillis, long timeSinceReset) {
			// Day-long dequeue window: a separate aggregator, created on first use.
			if (metricAggregator_DEQUEUE_COUNT_24_HR == null) {
				metricAggregator_DEQUEUE_COUNT_24_HR = new MetricAggregator(
						"Dequeue Count Per Day",
						0,
						 60000,  /* 60 seconds */
						 86400000,  /* Day */
						 24,
						 false,   //takeAverages;
						 true,   //cumulativeCounters;
						 false,   //ignoreNegCumulative;
						 false  //takeDeltaCounters;
				 );
			 }

			 if (metricAggregator_DEQUEUE_COUNT_24_HR == null) return metricValue;

			 return metricAggregator_DEQUEUE_COUNT_24_HR.reportMetric(
										 metricValue,
										 timeSinceReset,
										 currentTimeMillis);
		 }

	 /**
	 * @return Long.MIN_VALUE if no metric or insufficient data
	 */
		long get_DEQUEUE_COUNT_24_HR() throws Exception {
			// Long.MIN_VALUE until the day-long dequeue window has had its first report.
			if (metricAggregator_DEQUEUE_COUNT_24_HR == null) return Long.MIN_VALUE;
			return metricAggregator_DEQUEUE_COUNT_24_HR.getPeriodMovingMetric();
		}


		/*
		 * ENQUEUE_COUNT--------------------------------------------
		 *
		 */

		long reportMetric_ENQUEUE_COUNT_1_MIN(long metricValue, long currentTimeMillis, long timeSinceReset) {
			// Enqueue aggregators mirror the dequeue ones period for period, each created on its
			// first report and fed only by its own method.
			if (metricAggregator_ENQUEUE_COUNT_1_MIN == null) {
				metricAggregator_ENQUEUE_COUNT_1_MIN = new MetricAggregator(
						"Enqueue Count Per Hour",
						0,
						 60000,  /* 60 seconds */
						 60000,  /* One minute */
						 2,
						 false,   //takeAverages;
						 true,   //cumulativeCounters;
						 false,   //ignoreNegCumulative;
						 false  //takeDeltaCounters;
				 );
			 }

			 if (metricAggregator_ENQUEUE_COUNT_1_MIN == null) return metricValue;

			 return metricAggregator_ENQUEUE_COUNT_1_MIN.reportMetric(
										 metricValue,
										 timeSinceReset,
										 currentTimeMillis);
		 }

		long reportMetric_ENQUEUE_COUNT_1_HR(long metricValue, long currentTimeMillis, long timeSinceReset) {
			if (metricAggregator_ENQUEUE_COUNT_1_HR == null) {
				metricAggregator_ENQUEUE_COUNT_1_HR = new MetricAggregator(
						"Enqueue Count Per Hour",
						0,
						 60000,  /* 60 seconds */
						 3600000,  /* Hour */
						 20,
						 false,   //takeAverages;
						 true,   //cumulativeCounters;
						 false,   //ignoreNegCumulative;
						 false  //takeDeltaCounters;
				 );
			 }

			 if (metricAggregator_ENQUEUE_COUNT_1_HR == null) return metricValue;

			 return metricAggregator_ENQUEUE_COUNT_1_HR.reportMetric(
										 metricValue,
										 timeSinceReset,
										 currentTimeMillis);
		 }


	 /**
	 * @return Long.MIN_VALUE if no metric or insufficient data
	 */
		long get_ENQUEUE_COUNT_1_MIN() throws Exception {
			// Long.MIN_VALUE until reportMetric_ENQUEUE_COUNT_1_MIN has been called at least once.
			if (metricAggregator_ENQUEUE_COUNT_1_MIN == null) return Long.MIN_VALUE;
			return metricAggregator_ENQUEUE_COUNT_1_MIN.getPeriodMovingMetric();
		}

	 /**
	 * @return Long.MIN_VALUE if no metric or insufficient data
	 */
		long get_ENQUEUE_COUNT_1_HR() throws Exception {
			// Long.MIN_VALUE until the one-hour enqueue window has had its first report.
			if (metricAggregator_ENQUEUE_COUNT_1_HR == null) return Long.MIN_VALUE;
			return metricAggregator_ENQUEUE_COUNT_1_HR.getPeriodMovingMetric();
		}


		//-------------------------------

		long reportMetric_ENQUEUE_COUNT_6_HR(long metricValue, long currentTimeMillis, long timeSinceReset) {
			// Six-hour enqueue window: a separate aggregator, created on first use.
			if (metricAggregator_ENQUEUE_COUNT_6_HR == null) {
				metricAggregator_ENQUEUE_COUNT_6_HR = new MetricAggregator(
						"Enqueue Count Per 6 Hour",
						0,
						 60000,  /* 60 seconds */
						 21600000,  /* Six hours */
						 20,
						 false,   //takeAverages;
						 true,   //cumulativeCounters;
						 false,   //ignoreNegCumulative;
						 false  //takeDeltaCounters;
				 );
			 }

			 if (metricAggregator_ENQUEUE_COUNT_6_HR == null) return metricValue;

			 return metricAggregator_ENQUEUE_COUNT_6_HR.reportMetric(
										 metricValue,
										 timeSinceReset,
										 currentTimeMillis);
		 }


	 /**
	 * @return Long.MIN_VALUE if no metric or insufficient data
	 */
		long get_ENQUEUE_COUNT_6_HR() throws Exception {
			// Long.MIN_VALUE until the six-hour enqueue window has had its first report.
			if (metricAggregator_ENQUEUE_COUNT_6_HR == null) return Long.MIN_VALUE;
			return metricAggregator_ENQUEUE_COUNT_6_HR.getPeriodMovingMetric();
		}

		//-------------------------------

		long reportMetric_ENQUEUE_COUNT_24_HR(long metricValue, long currentTimeMillis, long timeSinceReset) {
			// Day-long enqueue window: a separate aggregator, created on first use.
			if (metricAggregator_ENQUEUE_COUNT_24_HR == null) {
				metricAggregator_ENQUEUE_COUNT_24_HR = new MetricAggregator(
						"Enqueue Count Per Day",
						0,
						 60000,  /* 60 seconds */
						 86400000,  /* Day */
						 24,
						 false,   //takeAverages;
						 true,   //cumulativeCounters;
						 false,   //ignoreNegCumulative;
						 false  //takeDeltaCounters;
				 );
			 }

			 if (metricAggregator_ENQUEUE_COUNT_24_HR == null) return metricValue;

			 return metricAggregator_ENQUEUE_COUNT_24_HR.reportMetric(
										 metricValue,
										 timeSinceReset,
										 currentTimeMillis);
		 }

	 /**
	 * @return Long.MIN_VALUE if no metric or insufficient data
	 */
		long get_ENQUEUE_COUNT_24_HR() throws Exception {
			// Long.MIN_VALUE until the day-long enqueue window has had its first report.
			if (metricAggregator_ENQUEUE_COUNT_24_HR == null) return Long.MIN_VALUE;
			return metricAggregator_ENQUEUE_COUNT_24_HR.getPeriodMovingMetric();
		}



	}
}
