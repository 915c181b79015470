/*
 * Reads the monitor agent's configuration from a Properties object into public static fields, once
 * per JVM. load() makes a throwaway instance whose loadProperties runs the handshake, discovery
 * and hidden loaders in that order. Each loader trims the raw text, falls back to a default for
 * blank, non-numeric or unrecognised values, and logs the fallback through
 * UtilityLogger.printDebug. That logger writes only when MQ_DISCOVERY_UTILITY_REPORT_ENABLED_VALUE
 * is "true", and that value is itself set by the last loader.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility;

import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQConstants;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery.MQDiscoveryDataConstants;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceConstants;

import java.util.Properties;

public final class MQMonitorProperties implements TraceConstants,
		MQDiscoveryDataConstants {

	private static final String CLASS_NAME = "TraceProperties.";

	public static String HANDSHAKE_MQAGENT_ID_VALUE = null;
	public static String HANDSHAKE_QM_HOST_VALUE = null;
	public static String HANDSHAKE_QM_CHANNEL_VALUE = null;
	public static Integer HANDSHAKE_QM_PORT_VALUE = null;
	public static Integer HANDSHAKE_QM_CHARACTER_SET_VALUE = null;
	public static String HANDSHAKE_QM_SSL_VALUE = null;
	/**
	 * Keeps "Not Applicable" unless SSL is "enable" and the cipher spec property is a key in
	 * MQConstants.cipherMap. In that case the mapped value replaces it.
	 */
	public static String HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE = "Not Applicable";
	/**
	 * Raw cipher spec text as read. It is kept even when cipherMap has no entry for it, and it is
	 * what toString shows.
	 */
	public static String handshake_qm_channel_cipherspec_prop_value = "";
	public static boolean isValidMQAgentId = false;
	/**
	 * Set only after a non-null Properties object has been loaded. A call with null leaves it
	 * false, so a later call can still load.
	 */
	private static boolean loaded = false;

	// Auto discovery properties

	public static String MQ_MONITOR_AGENT_ID_VALUE = null;
	public static String MQ_AUTODISCOVERY_ENABLED_VALUE = null;
	public static boolean ismqDiscoveryEnabled = false;
	public static String MQ_AUTODISCOVERY_QUEUE_NAME_VALUE = null;
	public static String MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE = null;
	public static boolean isValidMQMonitorAgentId = false;
	public static String MQ_DISCOVERY_UTILITY_REPORT_ENABLED_VALUE="false";

	/**
	 * Returns true once loading has succeeded. After that, later calls ignore their argument and
	 * keep the first values. For example, load(null) returns false and leaves the fields
	 * untouched, and a following load(props) then loads.
	 */
	public static synchronized boolean load(Properties mqProps) {
		if (!loaded) {
			MQMonitorProperties tp = new MQMonitorProperties();
			// loadProperties returns true in every case, so success here depends only on mqProps
			// being non-null.
			if (mqProps != null && tp.loadProperties(mqProps)) {
				// By this point loadHiddenProperties has set the report flag, so this summary is
				// written only if the file enabled it.
				UtilityLogger.printDebug("******************************************************");
				UtilityLogger.printDebug(tp.toString());
				UtilityLogger.printDebug("******************************************************");
				loaded = true;
			}
		}
		return loaded;
	}

	/**
	 * Loads the properties for agents
	 * 
	 * @return true once all properties are loaded
	 */
	private boolean loadProperties(Properties mqProps) {
		// The hidden properties come last. Debug messages from the first two loaders therefore see
		// the flag's earlier value, and on a first load that value is "false", so those messages
		// are not written.
		loadHandshakeProperties(mqProps);
		loadDiscoveryProperties(mqProps);//loads Auto discovery properties
		loadHiddenProperties(mqProps);
		return true;
	}

	/**
	 * Loads Handshake Properties
	 */
	private void loadHandshakeProperties(Properties mqProps) {
		// The getProperty default covers only a missing key. A key that is present but blank gives
		// "" after trim, which the length check below catches.
		HANDSHAKE_QM_HOST_VALUE = mqProps.getProperty("handshake.qm.host",
				"localhost").trim();
		if (0 == HANDSHAKE_QM_HOST_VALUE.length()) {
			UtilityLogger
					.printDebug("handshake.qm.host value is null or blank. System will pick up default value: localhost");
			HANDSHAKE_QM_HOST_VALUE = "localhost";
		}

		HANDSHAKE_QM_CHANNEL_VALUE = mqProps.getProperty(
				"handshake.qm.channelname", "SYSTEM.AUTO.SVRCONN")
				.trim();
		if (0 == HANDSHAKE_QM_CHANNEL_VALUE.length()) {
			UtilityLogger
					.printDebug("handshake.qm.channelname value is null or blank. System will pick up default value: SYSTEM.AUTO.SVRCONN");
			HANDSHAKE_QM_CHANNEL_VALUE = "SYSTEM.AUTO.SVRCONN";
		}

		// A blank or non-numeric value makes Integer.valueOf throw NumberFormatException, so
		// "14x4" or "" both become HANDSHAKE_QM_PORT_DEFAULT.
		try {
			HANDSHAKE_QM_PORT_VALUE = Integer.valueOf(mqProps.getProperty(
					"handshake.qm.port",
					String.valueOf(HANDSHAKE_QM_PORT_DEFAULT)).trim());
		} catch (NumberFormatException nfe) {
			UtilityLogger
					.printDebug("handshake.qm.port value is not a number. System will pick up default value: "
							+ HANDSHAKE_QM_PORT_DEFAULT);
			HANDSHAKE_QM_PORT_VALUE = HANDSHAKE_QM_PORT_DEFAULT;
		}

		// parseInt's int result is boxed into the Integer field. The same default path applies as
		// for the port.
		try {
			HANDSHAKE_QM_CHARACTER_SET_VALUE = Integer
					.parseInt(mqProps
							.getProperty(
									"handshake.qm.character.set",
									String.valueOf(HANDSHAKE_QM_CHARACTER_SET_DEFAULT))
							.trim());
		} catch (NumberFormatException nfe) {
			UtilityLogger
					.printDebug("handshake.qm.character.set value is not a number. System will pick up default value: "
							+ HANDSHAKE_QM_CHARACTER_SET_DEFAULT);
			HANDSHAKE_QM_CHARACTER_SET_VALUE = HANDSHAKE_QM_CHARACTER_SET_DEFAULT;
		}

		HANDSHAKE_QM_SSL_VALUE = mqProps.getProperty("handshake.qm.ssl",
				"disable").trim();
		if (0 == HANDSHAKE_QM_SSL_VALUE.length()) {
			UtilityLogger
					.printDebug("handshake.qm.ssl value is null or blank. System will pick up default value: disable");
			HANDSHAKE_QM_SSL_VALUE = "disable";
		}

		// The comparison is case-sensitive: "Enable" or "ENABLE" leaves SSL off, and the cipher
		// spec is then never read.
		if ("enable".equals(HANDSHAKE_QM_SSL_VALUE)) {
			handshake_qm_channel_cipherspec_prop_value = mqProps.getProperty(
					"handshake.qm.channel.ssl.cipherspec", "").trim();

			if (0 == handshake_qm_channel_cipherspec_prop_value.length()) {
				UtilityLogger
						.printDebug("SSL is enabled for handshake queue manager but, cipherspec handshake.qm.channel.ssl.cipherspec value is null or blank.");
			} else if (MQConstants.cipherMap
					.get(handshake_qm_channel_cipherspec_prop_value) != null) {
				HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE = (String) MQConstants.cipherMap
						.get(handshake_qm_channel_cipherspec_prop_value);
			} else {
				UtilityLogger
						.printDebug("SSL is enabled for handshake queue manager but, cipherspec handshake.qm.channel.ssl.cipherspec = "
								+ handshake_qm_channel_cipherspec_prop_value
								+ " value is not a valid one.");
			}
		}

	}
	
	/***************************************************************************
	 * Loads the Discovery Properties
	 * 
	 * @param mqProps
	 *            - the properties object
	 ***************************************************************************/
	private void loadDiscoveryProperties(Properties mqProps) {

		// Validate the MQ monitor agent id

		try {
			// A missing key gives "101". A present but blank key fails parsing and lands in the
			// catch below, which leaves MQ_MONITOR_AGENT_ID_VALUE null.
			int mqMonitorAgentId = Integer.parseInt(mqProps.getProperty(
					"mq.monitor.agent.id", "101").trim());

			// Accepts 1 through 999999999. For example, "0" or "-5" is logged and rejected. Text
			// beyond int range fails parseInt instead and goes to the catch.
			if (mqMonitorAgentId <= 999999999
					&& mqMonitorAgentId >= 1) {
				isValidMQMonitorAgentId = true;
				MQ_MONITOR_AGENT_ID_VALUE = String.valueOf(mqMonitorAgentId);
			} else {
				UtilityLogger.printDebug("mq.monitor.agent.id = "
						+ mqMonitorAgentId + " is not in range of ["
						+ 1 + " - "
						+ 999999999
						+ " MQ Auto discovery will not be started"
						+ " without valid vlaue.");
			}
		} catch (NumberFormatException nfe) {
			UtilityLogger
					.printDebug("mq.monitor.agent.id"
							+ " value is blank or not a number. "
							+ "This is mandatory property for MQ autodiscovery. MQ discovery will not "
							+ "be started without valid vlaue.");
		}

		// end of MQ agent id validation

		MQ_AUTODISCOVERY_ENABLED_VALUE = mqProps.getProperty("mq.autodiscovery.enabled",
				"true").trim();
		// Normalises case, so "TRUE" becomes "true". Blank or unrecognised text such as "yes" also
		// switches discovery on.
		if (0 == MQ_AUTODISCOVERY_ENABLED_VALUE.length()) {
			MQ_AUTODISCOVERY_ENABLED_VALUE = "true";
			UtilityLogger
					.printDebug("mq.autodiscovery.enabled"
							+ " value is null or blank. System will pick up default value: true");
			ismqDiscoveryEnabled = true;
		} else if ("true".equalsIgnoreCase(MQ_AUTODISCOVERY_ENABLED_VALUE)) {
			MQ_AUTODISCOVERY_ENABLED_VALUE = "true";
			ismqDiscoveryEnabled = true;
		} else if ("false".equalsIgnoreCase(MQ_AUTODISCOVERY_ENABLED_VALUE)) {
			MQ_AUTODISCOVERY_ENABLED_VALUE = "false";
			ismqDiscoveryEnabled = false;
		} else { // if the value is something other than true/false

			UtilityLogger
					.printDebug("mq.autodiscovery.enabled"
							+ " value is NOT true/false. System will pick up default value: true");
			MQ_AUTODISCOVERY_ENABLED_VALUE = "true";
			ismqDiscoveryEnabled = true;
		}

		// Load value of property mq.autodiscovery.properties.update
		MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE = mqProps.getProperty(
				"mq.autodiscovery.properties.update",
				"false").trim();
		// Only "true" in any letter case yields "true". Blank and unrecognised values fall back to
		// "false", without changing any boolean field.
		if (0 == MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE.length()) {
			UtilityLogger
					.printDebug("mq.autodiscovery.properties.update"
							+ " value is null or blank. System will pick up default value: false");
			MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE = "false";
		} else if ("false".equalsIgnoreCase(MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE)) {
			MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE = "false";
		} else if ("true".equalsIgnoreCase(MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE)) {
			MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE = "true";
		} else { // if the value is something other than true/false

			UtilityLogger
					.printDebug("mq.autodiscovery.properties.update"
							+ " value is NOT true/false. System will pick up default value: false");
			MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE = "false";
		}

		// Load queue name used for Auto Discovery
		MQ_AUTODISCOVERY_QUEUE_NAME_VALUE = mqProps.getProperty("mq.autodiscovery.queue",
				"CA_WILY_AUTODISCOVERY").trim();
		// A blank value falls back to the same queue name as a missing key.
		if (0 == MQ_AUTODISCOVERY_QUEUE_NAME_VALUE.length()) {
			UtilityLogger
					.printDebug("mq.autodiscovery.queue"
							+ " value is not provided. Taking the default autodiscovery queue name: "
							+ "CA_WILY_AUTODISCOVERY");
			MQ_AUTODISCOVERY_QUEUE_NAME_VALUE = "CA_WILY_AUTODISCOVERY";
		}

	}
	
	
	
	/***************************************************************************
	 * Loads the Hidden Properties
	 * 
	 * @param mqProps
	 *            - the properties object
	 ****************************************************************************/
	private void loadHiddenProperties(Properties mqProps) {
		
		// Normalised to exactly "true" or "false". printDebug compares against this value to
		// decide whether anything is written.
		MQ_DISCOVERY_UTILITY_REPORT_ENABLED_VALUE = mqProps.getProperty(
					"mq.autodiscovery.utility.log.enabled",
					"false").trim();
		if (0 == MQ_DISCOVERY_UTILITY_REPORT_ENABLED_VALUE.length()) {
			MQ_DISCOVERY_UTILITY_REPORT_ENABLED_VALUE = "false";
		} else if ("false".equalsIgnoreCase(MQ_DISCOVERY_UTILITY_REPORT_ENABLED_VALUE)) {
			MQ_DISCOVERY_UTILITY_REPORT_ENABLED_VALUE = "false";
		} else if ("true".equalsIgnoreCase(MQ_DISCOVERY_UTILITY_REPORT_ENABLED_VALUE)) {
			MQ_DISCOVERY_UTILITY_REPORT_ENABLED_VALUE = "true";
		} else { // if the value is something other than true/false
				MQ_DISCOVERY_UTILITY_REPORT_ENABLED_VALUE = "false";
		}
		// Written only when the value just loaded is "true". toString does not include this
		// property.
		UtilityLogger.printDebug(printHiddenProperties());
	}

	/**
	 * Lists the handshake values and the agent id, enabled flag and queue name. It omits the
	 * properties update flag and the mapped cipher value.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\n\thandshake.qm.host: "
				+ HANDSHAKE_QM_HOST_VALUE);
		sb.append("\n\thandshake.qm.channelname: "
				+ HANDSHAKE_QM_CHANNEL_VALUE);
		sb.append("\n\thandshake.qm.port: "
				+ HANDSHAKE_QM_PORT_VALUE);
		sb.append("\n\thandshake.qm.character.set: "
				+ HANDSHAKE_QM_CHARACTER_SET_VALUE);
		sb.append("\n\thandshake.qm.ssl: "
				+ HANDSHAKE_QM_SSL_VALUE);
		sb.append("\n\thandshake.qm.channel.ssl.cipherspec: "
				+ handshake_qm_channel_cipherspec_prop_value);

		// discovery properties
		sb.append("\n\tmq.monitor.agent.id: "
				+ MQ_MONITOR_AGENT_ID_VALUE);
		sb.append("\n\tmq.autodiscovery.enabled: "
				+ MQ_AUTODISCOVERY_ENABLED_VALUE);
		sb.append("\n\tmq.autodiscovery.queue: "
				+ MQ_AUTODISCOVERY_QUEUE_NAME_VALUE);

		return sb.toString();
	}
	
	/*
	* It is used for printing to log the hidden values of an agent
	*/
	public String printHiddenProperties() {
		// Kept apart from toString so that the hidden property is logged on its own from
		// loadHiddenProperties.
		StringBuffer sb = new StringBuffer();
		sb.append("\n\tmq.autodiscovery.utility.log.enabled: "
				+ MQ_DISCOVERY_UTILITY_REPORT_ENABLED_VALUE);
		return sb.toString();
	}
}
