/*
 * Connects to every broker named in the comma-separated "mq.broker.monitor.list" property, builds
 * one QueueManagerProperties per entry and then monitors them without end. The constructor parses
 * the list, opening a BrokerProxy for each entry as its name is resolved. Connected entries get a
 * BrokerTracer and their execution groups. It then registers a shutdown hook and loops forever: it
 * starts tracer threads, validates JMS queues before starting the message flow statistics thread,
 * launches MBRestart for entries that qualify for reconnection, and sleeps for the configured
 * delay. The per-broker QueueManagerProperties objects carry the proxy, threads and flags shared
 * by these steps and by the shutdown hook.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.v7;

import com.ibm.broker.config.proxy.BrokerProxy;
import com.ibm.broker.config.proxy.ConfigManagerConnectionParameters;
import com.ibm.broker.config.proxy.ConfigManagerProxy;
import com.ibm.broker.config.proxy.ConfigManagerProxyLoggedException;
import com.ibm.broker.config.proxy.ConfigManagerProxyPropertyNotInitializedException;
import com.ibm.broker.config.proxy.MQBrokerConnectionParameters;
import com.ibm.broker.config.proxy.MQConfigManagerConnectionParameters;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.BrokerList;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.BrokerProperties;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.BrokerTracer;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.ExecutionGroupTracer;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.JMSQueueValidator;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.MBRestart;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.MBStatisticsCleanup;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.MBTreeMsgflowStatistics;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.MBTreeUtil;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.QueueManagerProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

/**
 * This is the main entry point of MQMonitor program.
 *
 */
public class MBTreeConfigMain {
	static Logger logger = Logger.getLogger(MBTreeConfigMain.class);

	/**
	 * root objects of monitoring
	 */
	private BrokerProperties properties;
	private String configHostName;
	private String configQmgrName;
	private int configPort;
	private int cleanupCounter = 0;
	private ConfigManagerProxy cmp_prx = null;
	private ConfigManagerConnectionParameters cmp_param = null;
	MBStatisticsCleanup cleanup = null;
	/**
	 * Mode values passed to processCleaning; the shutdown hook passes CLEAN_SHUTDOWN.
	 */
	private int CLEAN_RECYCLE = 0;
	private int CLEAN_SHUTDOWN = 1;

	// ssl related stuff
	private String broker_cipherSpec;
	private String trustStore;
	private String keyStore;

	/**
	 * Results of the latest JMS queue check, overwritten for each broker in turn, so they only
	 * describe the broker just checked.
	 */
	private boolean jmsQueuesExist;
	private boolean getputAllowed;

	/**
	 * Raw list whose elements are QueueManagerProperties, read by the setup loop, the monitoring
	 * loop, the reconnect loop and the shutdown hook.
	 */
	private ArrayList monitoredBroker;

	// variable that indicates if connection successful
	private boolean isSuccessfulConnection = false;

	/**
	 * object of the QueueManagerProperties
	 */
	private QueueManagerProperties qmProperties;

	/**
	 * Starts the MB Agent and runs the monitoring loop.
	 */
	public MBTreeConfigMain() {
		super();
		logger.debug("******************************************************");
		logger.debug("****        Message Broker Agent Started          ****");
		logger.debug("******************************************************");

		this.properties = BrokerProperties.getInstance();
		// Without initialised properties the constructor returns before any broker is read, so no
		// threads or shutdown hook are created.
		if (!this.properties.getInitok()) {
			logger.fatal("BrokerProperties failed to initiate.");
			logger.fatal("Message Broker Agent will not start.");
			return;
		}

		this.monitoredBroker = this.readMQBrokerListProperties(this.properties);

		// a single iteration
		boolean firstTime = true;
		Iterator itr = this.monitoredBroker.iterator();
		while (itr.hasNext()) {
			QueueManagerProperties qmProperties = (QueueManagerProperties) itr
					.next();

			// On the first pass every connected broker qualifies; on later passes only those whose
			// shouldReconnect flag is true.
			boolean XFactor = true;
			if (firstTime) {
				XFactor = true;
			} else {
				XFactor = qmProperties.getshouldReconnect();

			}

			// isConnected is only set true by getBrokerNameFromBrokerProxy after a successful
			// getName, so brokers that failed to connect are skipped here.
			if (qmProperties.getIsconnected() && XFactor) {
				// successful connection, prepare monitoring
				BrokerTracer broker_thread = new BrokerTracer(qmProperties,
						"MBMonitor-BrokerTracer"
								+ qmProperties.getBrokerName());
				// The broker list is populated before the tracer is stored, so later readers of
				// getBrokerThread see a prepared tracer.
				broker_thread.populateV7BrokerList();
				qmProperties.setBrokerThread(broker_thread);

				// initialize execution groups
				this.properties.initExecGroups(qmProperties);
			}

		}

		// read and initiate all message flow rest object's properties
		this.properties.initRest();

		BrokerList brokerlist = BrokerList.getInstance();
		if (logger.isDebugEnabled()) {
			// dump out broker list info
			brokerlist.debugPrint();
			brokerlist.debugPrintQmgrs();
		}
		// Initialisation is marked done only after the optional debug dump, once every connected
		// broker and the rest objects are set up.
		brokerlist.setInitDone();
		logger.info("Completed processing MBMonitor_7.properties file.");

		// The monitoring loop below never exits normally, so cleanup of every broker happens only
		// in this hook when the JVM shuts down.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				logger.info("\nEnding MBMonitor, wait...");
				Iterator itr3 = monitoredBroker.iterator();
				while (itr3.hasNext()) {
					QueueManagerProperties qmProperties_clean = (QueueManagerProperties) itr3
							.next();
					MBStatisticsCleanup cleanup = new MBStatisticsCleanup(
							qmProperties_clean);
					processCleaning(cleanup, qmProperties_clean, CLEAN_SHUTDOWN);
				}
			}
		});

		// One validator is reused for all brokers; each use is bracketed by init and finish.
		JMSQueueValidator jmsQueueValidator = new JMSQueueValidator();

		// start monitoring
		while (true) {
			Iterator itr1 = monitoredBroker.iterator();
			while (itr1.hasNext()) {
				QueueManagerProperties qmProperties = (QueueManagerProperties) itr1
						.next();

				boolean XFactor = true;
				if (firstTime) {
					XFactor = true;
				} else {
					XFactor = qmProperties.getshouldReconnect();

				}

				// The same first-pass and shouldReconnect rule as the setup loop decides whether
				// this broker's threads are started on this pass.
				if (qmProperties.getIsconnected() && XFactor) {

					logger.info("start monitoring "
							+ qmProperties.getBrokerName()
							+ "as initial connection is successful");

					// start broker thread
					qmProperties.getBrokerThread().start();

					// start execution group thread
					ExecutionGroupTracer eg_thread = new ExecutionGroupTracer(
							qmProperties, "MBMonitor-ExecutionGroupTracer");
					qmProperties.setExecutionGroupThread(eg_thread);
					eg_thread.start();

					// start JMS Queue validator
					jmsQueueValidator.init(qmProperties);
					// Both checks must run between init and finish, because finish ends the
					// validator's use for this broker.
					jmsQueuesExist = jmsQueueValidator.checkJMSQueues();
					getputAllowed = jmsQueueValidator.checkGETPUTStatus();
					jmsQueueValidator.finish();

					// The message flow thread is created only when the JMS queues exist and
					// GET/PUT is allowed, and it is started only if its construction reported no
					// error.
					if (jmsQueuesExist && getputAllowed) {
						// start message flow thread
						MBTreeMsgflowStatistics mf_thread = new MBTreeMsgflowStatistics(
								qmProperties, "MBMonitor-MBTreeMsgflowStatistics"
										+ qmProperties.getBrokerName());
						qmProperties.setMsgFlowThread(mf_thread);
						if (!mf_thread.isErrorExist()) {
							mf_thread.start();
						}
					}
				}
			} // End of broker list
			if (firstTime) {
				logger.info("Message Broker monitoring has started.");
			}
			
			//Reconnect
			Iterator itr2 = monitoredBroker.iterator();
			// An entry is eligible only if an execution group thread was created for it, which
			// means it passed the monitoring start above.
			while (itr2.hasNext()) {
				QueueManagerProperties qmProperties = (QueueManagerProperties) itr2
						.next();

				boolean XFactor = true;
				// Because every entry qualifies on the first pass, an MBRestart is launched on the
				// first pass for each broker that has an execution group thread.
				if (firstTime) {
					XFactor = true;
				} else {
					XFactor = qmProperties.getshouldReconnect();

				}

				if ((qmProperties.getExecutionGroupThread() != null)
						&& XFactor) {
					// Reconnection thread
					MBRestart mbRestart = new MBRestart(qmProperties,
							this.properties);
					
					mbRestart.start();
					// Clearing the flag stops the next pass from starting threads or another
					// MBRestart for this broker until the flag is set true again.
					qmProperties.setshouldReconnect(false);
				}
			}

			// Sleep
			firstTime = false;
			// firstTime is cleared before sleeping, so every later pass depends on the
			// shouldReconnect flags.
			long delaytime = this.properties.getStatic_Delay_time();
			MBTreeUtil.delay(delaytime);
		}

	}

	/**
	 * Reads the monitored Broker list
	 * 
	 * @param properties
	 *            contains monitored broker list
	 * @return array list of the QueueManagerProperties which contains
	 *         information about the qmanagers
	 */
	private ArrayList readMQBrokerListProperties(BrokerProperties properties) {
		// Each entry is connected while it is parsed, because its broker name comes from
		// getBrokerNameFromBrokerProxy.
		ArrayList allBrokers = new ArrayList();
		String tempList = properties.getProperty("mq.broker.monitor.list");

		if (tempList == null || tempList.length() == 0) {
			logger.info("No Queue Broker name found in mq.broker.monitor.list. Ending applicaiton since "
					+ "'mq.broker.monitor.list' must be configured with at least one queue manager to run.");
			// Returns null rather than an empty list when the property is missing or empty.
			return null;
		} else {
			// The negative limit keeps trailing empty strings, so "A, B," gives "A", " B" and "",
			// which become the identifiers "A", "B" and "" after trimming.
			String[] brokerMonitorList = tempList.split(",", -2);

			for (int i = 0; i < brokerMonitorList.length; i++) {
				System.out.println("Broker name " + brokerMonitorList[i].trim());
				QueueManagerProperties qmProperties = new QueueManagerProperties();

				String brokerName = brokerMonitorList[i].trim();
				// Keys are built from the trimmed identifier, e.g. "A.host", which defaults to
				// "localhost" when absent.
				String Hostname = readProperty(properties, brokerName
						.concat(".host"), "localhost");
				qmProperties.setHostName(Hostname);

				// A non-numeric port value makes Integer.parseInt throw NumberFormatException,
				// which is not caught here; absent, the port is 1414.
				int port = Integer.parseInt(readProperty(properties,
						brokerName.concat(".port"), "1414"));
				qmProperties.setPort(port);

				String channelName = readProperty(properties, brokerName
						.concat(".channelname"), "");
				String qmName = readProperty(properties, brokerName
						.concat(".queue.manager"), "");

				// Defaults to -1, the same value QueueManagerProperties starts with.
				int characterSet = Integer.parseInt(readProperty(properties,
						brokerName.concat(".character.set"), "-1"));
				qmProperties.setCharacterSet(characterSet);

				// Both SSL strings are read from the same "<identifier>.ssl" key, defaulting to
				// "disable".
				String CmpSsl = readProperty(properties, brokerName
						.concat(".ssl"), "disable");
				String JmsSsl = readProperty(properties, brokerName
						.concat(".ssl"), "disable");

				qmProperties.setCmpSsl(CmpSsl);
				qmProperties.setJmsSsl(JmsSsl);

				qmProperties.setQueueManagerName(qmName);
				qmProperties.setChannelName(channelName);
				qmProperties.setBrokerIdentifier(brokerName);

				// On any connection failure the stored name is "BROKER NAME NOT FOUND" and the
				// entry stays disconnected, but it is still added to the list.
				qmProperties
						.setBrokerName(getBrokerNameFromBrokerProxy(qmProperties));
				allBrokers.add(qmProperties);
			}

		}
		return allBrokers;
	}

	
	/**
	 * checks for a successful connection to Configuration Manager
	 */
	public boolean getCMPConnection(boolean firsttime) {
		// Builds connection parameters with or without SSL, then reads the Configuration Manager
		// name to confirm the proxy is initialised; returns false, after disconnecting, if either
		// the name is not initialised or a logged exception occurs. firsttime only adds the hint
		// to restart the Configuration Manager.
		String cfg_name = null;
		try {
			// do the connection
			this.cmp_param = null;
			// enable SSL in connecting configuration manager
			if (this.properties.isEnableBrokerSSL()) {
				this.broker_cipherSpec = properties.getBrokerCipherSpec();
				this.trustStore = properties.getTrustStore();
				this.keyStore = properties.getKeyStore();
				// The SSL CRL LDAP list is passed as null.
				String sslCRLLdapList = null;
				this.cmp_param = new MQConfigManagerConnectionParameters(
						this.configHostName, this.configPort,
						this.configQmgrName, null, null,
						this.broker_cipherSpec, null, this.keyStore,
						this.trustStore, sslCRLLdapList);
			} else {
				this.cmp_param = new MQConfigManagerConnectionParameters(
						this.configHostName, this.configPort,
						this.configQmgrName);
			}
			this.cmp_prx = null;
			// The old proxy reference is cleared first so that the catch block disconnects only a
			// proxy created in this call.
			this.cmp_prx = ConfigManagerProxy.getInstance(this.cmp_param);
			// get the name to verify if CMP is properly initialized
			try {
				cfg_name = this.cmp_prx.getName();
			}

			catch (ConfigManagerProxyPropertyNotInitializedException e) {
				// tell user to start the CMP
				logger.debug(e.getMessage(), e);
				if (this.cmp_prx != null)
					this.cmp_prx.disconnect();
				logger.fatal("Configuration Manager is not initialized.");
				if (firsttime)
					logger
							.fatal("Start the Configuration Manager and run MB Agent again.");
				return false;
			}

		}

		catch (ConfigManagerProxyLoggedException e) {
			logger.debug(e.getMessage());
			if (this.cmp_prx != null)
				this.cmp_prx.disconnect();

			logger.fatal("Configuration Manager broken connection!");
			if (firsttime)
				logger
						.fatal("Start the Configuration Manager and run MB Agent again.");
			return false;

		}

		logger.info("Succeeded to connect to " + cfg_name);
		return true;

	}

	/**
	 * Reads a property value, trimmed, or the default if it is not set
	 */
	private static String readProperty(Properties properties, String key,
			String defaultValue) {
		// The default is returned when the key is absent; trimming turns a whitespace-only value
		// into "" and strips spaces such as " 1414 " before parseInt.
		String value = properties.getProperty(key, defaultValue);
		value = value.trim();
		return value;
	}

	/**
	 * returns QueueManagerProperties
	 */
	public QueueManagerProperties getQueueManagerProperties() {
		return this.qmProperties;
	}

	/**
	 * Gets the Broker name using BrokerProxy object
	 */
	public String getBrokerNameFromBrokerProxy(QueueManagerProperties qmProp) {
		// The SSL branch below depends on qmProp's CMP SSL flag, which defaults to false;
		// initSSLSettings is given this entry before the flag is read.
		this.properties.initSSLSettings(qmProp);

		// create a BrokerProxy to connect to the Message Broker
		try {
			if (qmProp.gettEnableCMPSSL()) {
				this.broker_cipherSpec = properties.getBrokerCipherSpec();
				this.trustStore = properties.getTrustStore();
				this.keyStore = properties.getKeyStore();
				String sslCRLLdapList = null;

				MQBrokerConnectionParameters bcp = new MQBrokerConnectionParameters(
						qmProp.getHostName(), qmProp.getPort(), qmProp
								.getQueueManagerName(), null, null,
						this.broker_cipherSpec, null, this.keyStore,
						this.trustStore, sslCRLLdapList);
				String channelName = qmProp.getChannelName();

				// An empty channel name, the default from readProperty, leaves the parameters as
				// constructed; otherwise only the channel is set and the other advanced values are
				// left null or -1.
				if (!channelName.equalsIgnoreCase("")) {
					bcp
							.setAdvancedConnectionParameters(channelName, null,
									null, -1, -1, null);
				}

				BrokerProxy b = BrokerProxy.getInstance(bcp);
				qmProp.setBrokerProxyObject(b);
				// getName can throw ConfigManagerProxyPropertyNotInitializedException, so
				// isConnected is set true only after a name has been read.
				String brokerName = b.getName();
				qmProp.setIsconnected(true);
				return brokerName;
			} else {

				MQBrokerConnectionParameters bcp = new MQBrokerConnectionParameters(
						qmProp.getHostName(), qmProp.getPort(), qmProp
								.getQueueManagerName());
				String channelName = qmProp.getChannelName();
				if (!channelName.equalsIgnoreCase("")) {
					bcp
							.setAdvancedConnectionParameters(channelName, null,
									null, -1, -1, null);
				}

				BrokerProxy b = BrokerProxy.getInstance(bcp);
				qmProp.setBrokerProxyObject(b);
				String brokerName = b.getName();
				qmProp.setIsconnected(true);
				return brokerName;
			}
		} catch (ConfigManagerProxyLoggedException e) {
			logger.debug(e.getMessage());
			logger.fatal("Broker " + qmProp.getBrokerIdentifier()
					+ " broken connection!");
		} catch (ConfigManagerProxyPropertyNotInitializedException e) {
			logger.debug(e.getMessage());
			logger.fatal("Broker " + qmProp.getBrokerIdentifier()
					+ " is not initialized.");
			logger.fatal("Start the Broker " + qmProp.getBrokerIdentifier()
					+ " and run MB Agent again.");
		} catch (Exception e) {
			logger.debug(e.getMessage());
			logger.fatal(e);
			logger.debug("unexpected exception");
		}

		// Reached only through one of the catch blocks; isConnected is not changed on this path.
		return ("BROKER NAME NOT FOUND");
	}

	/**
	 * Handles cleaning process of MB Agent
	 */
	private void processCleaning(MBStatisticsCleanup cleanup,
			QueueManagerProperties qmprops, int mode) {
		// Order matters: the message flow thread is told to stop and is joined before its
		// reference and the stats thread are dropped, so doCleanup runs only after that thread has
		// finished. The join has no timeout, and an InterruptedException while waiting is ignored.
		int numofwaits = 0;

		// stop the message flow thread before the stats are removed
		if (qmprops.getMsgFlowThread() != null)
			qmprops.getMsgFlowThread().setInterupt();

		try {
			// wait for the msg flow thread to interrupt and exit
			if (qmprops.getMsgFlowThread() != null)
				qmprops.getMsgFlowThread().join();
		} catch (InterruptedException e) {

		}
		// destroy the exisiting msg thread
		qmprops.setMsgFlowThread(null);

		// drop the broker stats thread
		qmprops.setBrokerStatsThread(null);

		cleanup.doCleanup();

		if (mode == CLEAN_SHUTDOWN) {
			return;
		}

	}
}
