/*
 * Polls broker properties on its own thread and sends them as metrics, and can also fill the
 * shared BrokerList singleton with each broker's queue manager, metric path and execution groups.
 * One constructor takes a configuration manager and walks every broker in its topology; the other
 * takes a single broker proxy with its host and identifier. run reads the shared BrokerProperties,
 * picks the single-broker or topology path from isWmbV7, and repeats after the static delay until
 * setInterupt is called. The broker field is overwritten before each broker is reported, and
 * reportValue reads it to build the metric path.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import com.ibm.broker.config.proxy.AdministeredObject;
import com.ibm.broker.config.proxy.BrokerProxy;
import com.ibm.broker.config.proxy.ConfigManagerProxy;
import com.ibm.broker.config.proxy.ConfigManagerProxyPropertyNotInitializedException;
import com.ibm.broker.config.proxy.ExecutionGroupProxy;
import com.ibm.broker.config.proxy.TopologyProxy;
import com.dorratra.org.apache.log4j.Logger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public class BrokerTracer extends Thread {

	static Logger logger = Logger
			.getLogger(BrokerTracer.class);

	private AdministeredObject adminObject;

	private BrokerProperties properties;

	private long delaytime;

	private String configuration;

	private String broker;

	private String host;

	private String identifier;

	/**
	 * Checked only before each pass, so a pass already under way, including its closing delay,
	 * still runs to the end.
	 */
	private boolean interupt = false;

	/**
	 * Stops the reporting loop after the current iteration.
	 */
	public void setInterupt() {
		interupt = true;
	}

	/**
	 * Traces the brokers of a configuration manager.
	 * @param configurationManager
	 * @param threadName
	 */
	public BrokerTracer(ConfigManagerProxy configurationManager, String threadName) {
		super(threadName);
		this.adminObject = configurationManager;
		try {
			// If the name is not yet initialised, the error is logged and configuration stays
			// null, which string concatenation later turns into the text null.
			this.configuration = configurationManager.getName();
		} catch (ConfigManagerProxyPropertyNotInitializedException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Traces a single broker (v7).
	 * @param qmProps
	 * @param threadName
	 */
	public BrokerTracer(QueueManagerProperties qmProps, String threadName) {
		super(threadName);

		// adminObject holds a BrokerProxy here; populateV7BrokerList and the v7 branch of run cast
		// it back, so they need this constructor.
		this.adminObject = qmProps.getBrokerProxyObject();
		this.host = qmProps.getHostName();
		this.identifier = qmProps.getBrokerIdentifier();
		try {
			this.configuration = adminObject.getName();
		} catch (ConfigManagerProxyPropertyNotInitializedException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Registers the one broker held by adminObject in BrokerList with its host, identifier, queue
	 * manager, a path of the form 'WebSphere Message Broker |host|broker' and every execution
	 * group name mapped to false. addBroker runs only after the whole walk, so an uninitialised
	 * property leaves the broker unregistered; a group name seen twice keeps one entry.
	 */
	public void populateV7BrokerList() {

		BrokerList brokerlist = BrokerList.getInstance();
		brokerlist.setCgrmgrName(this.configuration);

		try {

			BrokerProxy brk_prx = (BrokerProxy) adminObject;

				this.broker = configuration;
				String qmgr = brk_prx.getQueueManagerName();
				String mqpath = "WebSphere Message Broker |" + this.host + "|" + this.broker;

				// Get all execution groups running under this broker
				HashMap exec_groups = new HashMap();
				Enumeration all_exec = brk_prx.getExecutionGroups(null);

				while (all_exec.hasMoreElements()) {
					ExecutionGroupProxy exeg_prx = (ExecutionGroupProxy) all_exec.nextElement();
					exec_groups.put(exeg_prx.getName(), "false");
				}
				brokerlist.addBroker(this.broker, this.host, this.identifier, qmgr, mqpath, exec_groups);
		} catch (ConfigManagerProxyPropertyNotInitializedException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Registers each broker of the configuration manager's topology, with a path built from
	 * configuration and broker name. Brokers are added one at a time, so an uninitialised property
	 * stops the walk but keeps those already added.
	 */
	public void populateBrokerList() {
		TopologyProxy tp_prx = null;
		BrokerList brokerlist = BrokerList.getInstance();
		brokerlist.setCgrmgrName(configuration);
		try {
			if(adminObject instanceof ConfigManagerProxy) {
				tp_prx = ((ConfigManagerProxy)adminObject).getTopology();
			}
			Enumeration all_brk = tp_prx.getBrokers(null);
			while (all_brk.hasMoreElements()) {
				BrokerProxy brk_prx = (BrokerProxy) all_brk.nextElement();
				broker = brk_prx.getName();
				String qmgr = brk_prx.getQueueManagerName();
				String mqpath = "WebSphere Message Broker|" + this.configuration + "|" + this.broker;

				// Get all execution groups running under this broker
				HashMap exec_groups = new HashMap();
				Enumeration all_exec = brk_prx.getExecutionGroups(null);

				while (all_exec.hasMoreElements()) {
					ExecutionGroupProxy exeg_prx = (ExecutionGroupProxy) all_exec.nextElement();
					exec_groups.put(exeg_prx.getName(), "false");

				}
				brokerlist.addBroker(this.broker, qmgr, mqpath, exec_groups);
			}
		} catch (ConfigManagerProxyPropertyNotInitializedException e) {
			logger.error(e.getMessage());
		}
	}

	public void run() {
		// properties is first set here and reportValue reads it, so reporting depends on run
		// having started.
		properties = BrokerProperties.getInstance();
		delaytime = properties.getStatic_Delay_time();
		int itr = 0;
		while(interupt == false){
			itr++;
			logger.debug("Iteration = " + itr);
			if(properties.isWmbV7()){
				this.broker = this.configuration;
				reportBroker((BrokerProxy)adminObject);
			}
			else{
				reportConfigManagerBroker();
			}
			MBTreeUtil.delay(delaytime);
		}
		logger.info("BrokerTracer thread ended.");
	}

	/**
	 * If a broker's name cannot be read, the broker field keeps its earlier value for that
	 * broker's report.
	 */
	private void reportConfigManagerBroker() {
		try {
			TopologyProxy tp_prx = ((ConfigManagerProxy) adminObject).getTopology();
			Enumeration all_brk = tp_prx.getBrokers(null);

			while (all_brk.hasMoreElements()) {
				BrokerProxy brk_prx = (BrokerProxy) all_brk.nextElement();

				try {
					this.broker = brk_prx.getName();
				} catch (ConfigManagerProxyPropertyNotInitializedException e) {
					logger.error(e.getMessage());
				}
				reportBroker(brk_prx);
			}
		} catch (ConfigManagerProxyPropertyNotInitializedException e) {
			logger.error(e.getMessage());
		}
	}

	/**
	 * Sends each mapped broker property as a metric. A subcomponent key is kept only when the text
	 * after its first dot is exactly last, e.g. subcomponent.last passes and subcomponent.a.last
	 * does not. object.runstate sends 1 for Stopped in any case and 0 otherwise, then falls
	 * through to the map lookup like any other key.
	 */
	private void reportBroker(BrokerProxy brk_prx) {
		Properties prop = brk_prx.getProperties();

		Enumeration names = prop.propertyNames();

		while (names.hasMoreElements()) {
			String m_name = names.nextElement().toString();

			if (m_name.equalsIgnoreCase("broker.qmgr"))
				continue;

			// Report whether the broker is running and warn when it is stopped
			if (m_name.equalsIgnoreCase("object.runstate")) {
				int brokerState = 0;
				if (prop.get(m_name).toString()
						.equalsIgnoreCase("Stopped")) {
					logger.warn("Broker: ["+ this.broker + "] is not running!");
					brokerState = 1;
				}
				reportValue("Component Runstate Value", String.valueOf(brokerState), "");
			}

			if (m_name.equalsIgnoreCase("lastupdate.user"))
				continue;


			if (m_name.startsWith("subcomponent")) {
				String subcmp = m_name.substring(m_name.indexOf('.') + 1);
				if (!subcmp.equals("last"))
					continue;
			}
			String value = prop.getProperty(m_name);

			if (MetricNameConstant.brokerMetricMap.containsKey(m_name)) {
				m_name = MetricNameConstant.brokerMetricMap.get(m_name)
						.toString();
				String typevalue = ExecutionGroupTracer.convert(m_name, value);

				// convert returns the very same string when the value parses as a long, so the
				// identity test picks a numeric metric; every other result, including a formatted
				// time stamp, sends the raw value as a string.
				if (typevalue == value) {
					reportValue(m_name, value, "");
				} else if (typevalue == "stringCount") {
					reportValue(m_name, value, "stringCount");
				} else {
					reportValue(m_name, value, "stringCount");
				}
			}
		}
	}

	/**
	 * Builds 'WebSphere Message Broker|configuration|broker:key', or in v7 mode the name with a
	 * trailing space and the host in place of configuration, e.g. 'WebSphere Message Broker
	 * |h1|B1:key'.
	 */
	private void reportValue(String key, String value, String dataType) {
		String wmbName = "WebSphere Message Broker";
		String adminObjectName = this.configuration;
		if(properties.isWmbV7()){
			wmbName = "WebSphere Message Broker ";
			adminObjectName = this.host;
		}
		String path = wmbName + "|" + adminObjectName + "|" + this.broker + ":" + key;
		if(!dataType.equalsIgnoreCase("stringCount")){
			MBTreeUtil.sendNumericMetric(path,value);
		}
		else{
			MBTreeUtil.sendStringMetric(path, value);
		}
	}
}
