/*
 * Holds the connection settings and monitoring options for one EMS server, plus runtime state such
 * as connection status, failure count and the monitor runnables working on it. getProperties fills
 * most fields by reading keys of the form "<prefix>.<suffix>" from the shared TibcoEMSProperties
 * instance, replacing missing or bad values with defaults and logging a warning, and finally sets
 * serverName to the prefix. getServerURL builds a tcp or ssl URL from the SSL flag, host and port,
 * and formatServerName, getServerMetricPath and showProperties build names, metric paths and a log
 * dump from these fields. Call getProperties before showProperties or getServerURL, because the
 * SSL flag is null until it runs.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.soaextension.tibcoems.agent.encryption.AgentConfigFactory;

import java.util.Vector;

public class TibcoEMSServerInstance {
	private static Logger logger = Logger.getLogger(TibcoEMSMonitor.class);
	private String emsHost;
	private int emsPort;
	private String emsUserName;
	private String emsPassword;
	private String emsServerName;
	private String queueFilterRegex;
	private String topicFilterRegex;
	private int refreshInvl;
	private int staticFreq;
	/**
	 * Starts at 0 and is changed only through increaseFailureCount and setFailureCount in this
	 * class.
	 */
	private int failureCount;
	private boolean connectionStatus;
	/**
	 * Raw Vector of the Runnable monitors added through addSingleMonitorThread; getAllThread hands
	 * out this same list, so callers that change it change this instance's list.
	 */
	private Vector allThread = new Vector();
	private boolean queueFilterIncludeDynamic;
	private boolean topicFilterIncludeDynamic;
	private String bridgeFilterRegex;
	private String channelFilterRegex;
	private String routeFilterRegex;
	private boolean monitorBridges = false;
	private boolean monitorChannels = false;
	private boolean monitorRoutes = false;
	private String serverName;
	/**
	 * Defaults to 3 and can be replaced through setMAX_FAILURE_COUNT or raised by one through
	 * increaseMAX_FAILURE_COUNT.
	 */
	private int MAX_FAILURE_COUNT = 3;
	/**
	 * After getProperties this is always the exact string "enable" or "disable", which lets
	 * getServerURL and showProperties compare it with a case-sensitive equals.
	 */
	private String isSSLEnabled;
	private boolean isVerifyHost;
	private boolean isVerifyHostName;
	/**
	 * Read only when SSL is enabled and hostname verification is on; otherwise it stays null.
	 */
	private String expectedHostname;
	private String serverMonitoringLevel;
	private String queueMonitoringLevel;
	private String topicMonitoringLevel;
	private String faultTolerantURL;
	private String serverVersion;

	public void setMAX_FAILURE_COUNT(int max) {
		this.MAX_FAILURE_COUNT = max;
	}

	public String isSSLEnabled() {
		return this.isSSLEnabled;
	}

	public boolean isVerifyHost() {
		return this.isVerifyHost;
	}

	public boolean isVerifyHostName() {
		return this.isVerifyHostName;
	}

	public String getExpectedHostname() {
		return this.expectedHostname;
	}

	public boolean isMonitorBridges() {
		return this.monitorBridges;
	}

	public boolean isMonitorChannels() {
		return this.monitorChannels;
	}

	public boolean isMonitorRoutes() {
		return this.monitorRoutes;
	}

	public boolean isQueueFilterIncludeDynamic() {
		return this.queueFilterIncludeDynamic;
	}

	public boolean isTopicFilterIncludeDynamic() {
		return this.topicFilterIncludeDynamic;
	}

	public int getStaticFreq() {
		return this.staticFreq;
	}

	public String getBridgeFilterRegex() {
		return this.bridgeFilterRegex;
	}

	public String getChannelFilterRegex() {
		return this.channelFilterRegex;
	}

	public String getRouteFilterRegex() {
		return this.routeFilterRegex;
	}

	public Vector getAllThread() {
		return this.allThread;
	}

	public void addSingleMonitorThread(Runnable mt) {
		this.allThread.add(mt);
	}

	public void clearAllthreads() {
		this.allThread.clear();
	}

	public String getServerName() {
		return this.serverName;
	}

	public int getFailureCount() {
		return this.failureCount;
	}

	public void increaseFailureCount() {
		this.failureCount += 1;
	}

	public boolean isConnectionStatus() {
		return this.connectionStatus;
	}

	public void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}

	public void setConnectionStatus(boolean connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void formatServerName(String servername) {
		this.serverName = servername.concat(" [").concat(TibcoEMSMetricReporter.replace(getServerURL())).concat("]");
	}

	public int getRefreshInvl() {
		return this.refreshInvl;
	}

	public int getMAX_FAILURE_COUNT() {
		return this.MAX_FAILURE_COUNT;
	}

	public void increaseMAX_FAILURE_COUNT() {
		this.MAX_FAILURE_COUNT += 1;
	}

	/**
	 * Stores the name in emsServerName; getProperties takes its prefix as its own argument and
	 * does not read this field.
	 */
	public TibcoEMSServerInstance(String emsServerName) {
		this.emsServerName = emsServerName;
	}

	public TibcoEMSServerInstance() {
	}

	public String getServerMonitoringLevel() {
		return this.serverMonitoringLevel;
	}

	public String getQueueMonitoringLevel() {
		return this.queueMonitoringLevel;
	}

	public String getTopicMonitoringLevel() {
		return this.topicMonitoringLevel;
	}

	/**
	 * Loads every setting for the server whose property prefix is given. Each value falls back to
	 * a default when the key is missing, and most fall back again with a warning when the value is
	 * empty, unparsable or out of range, so the method logs problems instead of throwing them.
	 */
	public void getProperties(String emsServerName) {
		TibcoEMSProperties emsProperties = TibcoEMSProperties.getInstance();

		// The second check covers a key that is present but empty, which readProperty returns as
		// "" rather than as the default.
		this.emsHost = emsProperties.readProperty(emsServerName.concat(".host"), "localhost");
		if (this.emsHost.equals("")) {
			logger.warn(emsServerName.concat(".host") + " has no value. Assuming " + "localhost"
					+ " as a default value.");
			this.emsHost = "localhost";
		}
		String portError = null;
		try {
			// Port 0 through 65535 is kept; for example "70000" falls into the range branch and
			// "abc" into the catch, and both end as 7222.
			this.emsPort = Integer.parseInt(
					emsProperties.readProperty(emsServerName.concat(".port"), String.valueOf(Integer.valueOf(7222))));
			if ((this.emsPort < 0) || (this.emsPort > 65535)) {
				logger.warn(emsServerName.concat(".port") + " has out of range value. Assuming " + Integer.valueOf(7222)
						+ " as a default value.");

				this.emsPort = 7222;
			}
		} catch (NumberFormatException e) {
			logger.warn(emsServerName.concat(".port") + " has invalid value. Assuming " + Integer.valueOf(7222)
					+ " as a default value.");

			this.emsPort = 7222;
		}
		this.emsUserName = emsProperties.readProperty(emsServerName.concat(".username"), "admin");
		if (this.emsUserName.equals("")) {
			logger.warn(emsServerName.concat(".username") + " has no value. Assuming " + "admin"
					+ " as a default value.");
			this.emsUserName = "admin";
		}
		// On a decryption failure the error is logged and the value read from the file stays in
		// emsPassword unchanged.
		this.emsPassword = emsProperties.readProperty(emsServerName.concat(".password"), "");
		if (this.emsPassword != null) {
			try {
				this.emsPassword = AgentConfigFactory.instance().getDecryptedString(this.emsPassword);
			} catch (Exception e) {
				logger.error("Unable to decrypt EMS Server admin password. Connection to " + emsServerName
						+ " will not be possible.");
			}
		}
		// Both filters default to "*" when their keys are absent.
		this.queueFilterRegex = emsProperties.readProperty(emsServerName.concat(".queue.filter.includeonly.regex"), "*");
		this.topicFilterRegex = emsProperties.readProperty(emsServerName.concat(".topic.filter.includeonly.regex"), "*");

		String intError = null;
		try {
			// A negative value is first reset to 60, which then passes the 15 to 600 range check;
			// for example "5" and "601" both become 60, while "15" and "600" are kept.
			this.refreshInvl = Integer
					.parseInt(emsProperties.readProperty(emsServerName.concat(".delaytime"), String.valueOf(Integer.valueOf(60))));
			if (this.refreshInvl < 0) {
				logger.warn(emsServerName.concat(".delaytime") + " can not be a negative value. Assuming "
						+ Integer.valueOf(60) + " Seconds as a default value.");

				this.refreshInvl = 60;
			}
			if ((this.refreshInvl < 15) || (this.refreshInvl > 600)) {
				logger.warn(emsServerName.concat(".delaytime")
						+ " can not be smaller than 15 Seconds and larger than 600 Seconds. Assuming " + Integer.valueOf(60)
						+ " Seconds as a default value.");

				this.refreshInvl = 60;
			}
		} catch (NumberFormatException e) {
			logger.warn(emsServerName.concat(".delaytime") + " has invalid value. Assuming " + Integer.valueOf(60)
					+ " Seconds as a default value.");

			this.refreshInvl = 60;
		}
		try {
			// Only negative values are rejected here, so 0 and any large number are kept as given.
			this.staticFreq = Integer.parseInt(
					emsProperties.readProperty(emsServerName.concat(".report.static.freq"), String.valueOf(Integer.valueOf(20))));

			if (this.staticFreq < 0) {
				logger.warn(emsServerName.concat(".report.static.freq") + " can not be a negative value. Assuming "
						+ Integer.valueOf(20) + " as a default value.");

				this.staticFreq = 20;
			}
		} catch (NumberFormatException e) {
			logger.warn(emsServerName.concat(".report.static.freq") + " has invalide value. Assuming "
					+ Integer.valueOf(20) + " as a default value.");

			this.staticFreq = 20;
		}
		String queueInCludeDynamic = emsProperties
				.readProperty(emsServerName.concat(".queue.filter.include.dynamic"), String.valueOf(Boolean.valueOf(false)));

		// Only "true" or "false" in any letter case is accepted; anything else, such as "yes",
		// logs a warning and becomes false. The same rule is used for the topic, bridge, channel
		// and route flags below.
		if ((queueInCludeDynamic.equalsIgnoreCase("true")) || (queueInCludeDynamic.equalsIgnoreCase("false"))) {
			this.queueFilterIncludeDynamic = Boolean.valueOf(queueInCludeDynamic).booleanValue();
		} else {
			logger.warn(emsServerName.concat(".queue.filter.include.dynamic")
					+ " has invalid value. Assuming 'false' as a default value");

			this.queueFilterIncludeDynamic = false;
		}
		String topicInCludeDynamic = emsProperties
				.readProperty(emsServerName.concat(".topic.filter.include.dynamic"), String.valueOf(Boolean.valueOf(false)));

		if ((topicInCludeDynamic.equalsIgnoreCase("true")) || (topicInCludeDynamic.equalsIgnoreCase("false"))) {
			this.topicFilterIncludeDynamic = Boolean.valueOf(topicInCludeDynamic).booleanValue();
		} else {
			logger.warn(emsServerName.concat(".topic.filter.include.dynamic")
					+ " has invalid value. Assuming 'false' as a default value");

			this.topicFilterIncludeDynamic = false;
		}
		String tmpMonitorBridges = emsProperties.readProperty(emsServerName.concat(".monitor.bridges"),
				String.valueOf(Boolean.valueOf(false)));

		if ((tmpMonitorBridges.equalsIgnoreCase("true")) || (tmpMonitorBridges.equalsIgnoreCase("false"))) {
			this.monitorBridges = Boolean.valueOf(tmpMonitorBridges).booleanValue();
		} else {
			logger.warn(emsServerName.concat(".monitor.bridges")
					+ " has invalid value. Assuming 'false' as a default value.");

			this.monitorBridges = false;
		}
		// The bridge filter is read only when bridge monitoring is on and stays null otherwise;
		// the channel and route filters follow the same rule, and showProperties prints each
		// filter only when its flag is set.
		if (this.monitorBridges) {
			this.bridgeFilterRegex = emsProperties.readProperty(emsServerName.concat(".bridge.filter.includeonly.regex"), "*");
		}

		String tmpMonitorChannels = emsProperties.readProperty(emsServerName.concat(".monitor.channels"),
				String.valueOf(Boolean.valueOf(false)));

		if ((tmpMonitorChannels.equalsIgnoreCase("true")) || (tmpMonitorChannels.equalsIgnoreCase("false"))) {
			this.monitorChannels = Boolean.valueOf(tmpMonitorChannels).booleanValue();
		} else {
			logger.warn(emsServerName.concat(".monitor.channels")
					+ " has invalid value. Assuming 'false' as a default value.");

			this.monitorChannels = false;
		}
		if (this.monitorChannels) {
			this.channelFilterRegex = emsProperties.readProperty(emsServerName.concat(".channel.filter.includeonly.regex"), "*");
		}

		String tmpMonitorRoutes = emsProperties.readProperty(emsServerName.concat(".monitor.routes"),
				String.valueOf(Boolean.valueOf(false)));

		if ((tmpMonitorRoutes.equalsIgnoreCase("true")) || (tmpMonitorRoutes.equalsIgnoreCase("false"))) {
			this.monitorRoutes = Boolean.valueOf(tmpMonitorRoutes).booleanValue();
		} else {
			logger.warn(emsServerName.concat(".monitor.routes")
					+ " has invalid value. Assuming 'false' as a default value.");

			this.monitorRoutes = false;
		}
		if (this.monitorRoutes) {
			this.routeFilterRegex = emsProperties.readProperty(emsServerName.concat(".route.filter.includeonly.regex"), "*");
		}

		// Any value other than "enable", ignoring case, becomes "disable", and "ENABLE" is
		// rewritten to lowercase "enable" so later exact comparisons match.
		this.isSSLEnabled = emsProperties.readProperty(emsServerName.concat(".ssl.connection"), "disable");
		if (!this.isSSLEnabled.equalsIgnoreCase("enable")) {
			this.isSSLEnabled = "disable";
		} else {
			this.isSSLEnabled = "enable";
		}

		if (this.isSSLEnabled.equalsIgnoreCase("enable")) {
			// Unlike the flags above, this uses Boolean.valueOf directly, so any value other than
			// "true" in some case silently becomes false without a warning about the value.
			this.isVerifyHost = Boolean
					.valueOf(emsProperties.readProperty(emsServerName.concat(".verify.host"), String.valueOf(Boolean.valueOf(true))))
					.booleanValue();

			if (!this.isVerifyHost) {
				logger.warn(emsServerName.concat(".verify.host")
						+ " is set to false, EMS Server authentication can not be performed.");
			}
			this.isVerifyHostName = Boolean.valueOf(
					emsProperties.readProperty(emsServerName.concat(".verify.hostname"), String.valueOf(Boolean.valueOf(true))))
					.booleanValue();

			// No default is given here, so expectedHostname is null when the key is absent.
			if (this.isVerifyHostName) {
				this.expectedHostname = emsProperties.readProperty(emsServerName.concat(".expected.hostname"), null);
			} else {
				logger.info(emsServerName.concat(".verify.hostname")
						+ " is set to false, Host name verification is disabled.");
			}
		}
		// Valid levels are Minimum, Recommended and Full in any case; a valid value is kept as
		// typed, so "full" stays "full", and anything else becomes "Recommended" with a warning.
		this.serverMonitoringLevel = emsProperties.readProperty(emsServerName.concat(".monitoring.level"), "Recommended");
		if (!isValidMonitoringLevel(this.serverMonitoringLevel)) {
			this.serverMonitoringLevel = "Recommended";

			logger.warn(
					emsServerName.concat(".monitoring.level") + " has invalid value. Assuming " + "Recommended"
							+ " level as a default value.");
		}
		this.queueMonitoringLevel = emsProperties.readProperty(emsServerName.concat(".queue.monitoring.level"), "Recommended");
		if (!isValidMonitoringLevel(this.queueMonitoringLevel)) {
			this.queueMonitoringLevel = "Recommended";

			logger.warn(
					emsServerName.concat(".queue.monitoring.level") + " has invalid value. Assuming " + "Recommended"
							+ " level as a default value.");
		}
		this.topicMonitoringLevel = emsProperties.readProperty(emsServerName.concat(".topic.monitoring.level"), "Recommended");
		if (!isValidMonitoringLevel(this.topicMonitoringLevel)) {
			this.topicMonitoringLevel = "Recommended";

			logger.warn(
					emsServerName.concat(".topic.monitoring.level") + " has invalid value. Assuming " + "Recommended"
							+ " level as a default value.");
		}
		formatMonitoringLevelValues();

		// This runs last, so serverName is the plain prefix after loading and any earlier
		// formatServerName result is replaced.
		setServerName(emsServerName);
	}

	public String getQueueFilterRegex() {
		return this.queueFilterRegex;
	}

	public String getTopicFilterRegex() {
		return this.topicFilterRegex;
	}

	public String getEmsHost() {
		return this.emsHost;
	}

	public int getPort() {
		return this.emsPort;
	}

	public String getUserName() {
		return this.emsUserName;
	}

	public String getPassword() {
		return this.emsPassword;
	}

	public void setEmsHost(String emsHost) {
		this.emsHost = emsHost;
	}

	public void setPort(int emsPort) {
		this.emsPort = emsPort;
	}

	public void setUserName(String emsUserName) {
		this.emsUserName = emsUserName;
	}

	public void setPassword(String emsPassword) {
		this.emsPassword = emsPassword;
	}

	public String getServerURL() {
		String url = null;
		String emsSchemeType = null;
		if (isSSLEnabled().equals("enable")) {
			emsSchemeType = "ssl";
		} else {
			emsSchemeType = "tcp";
		}
		url = emsSchemeType + ":" + "//" + this.emsHost + ":" + this.emsPort;

		return url;
	}

	/**
	 * Joins a fixed root, the host and the server name with pipes; for example, host h and name
	 * EMS1 give "Tibco EMS Servers|h|EMS1".
	 */
	public String getServerMetricPath() {
		return "Tibco EMS Servers|" + getEmsHost() + "|" + getServerName();
	}

	/**
	 * Logs the URL, then one "<serverName>.<key>=<value>" line for each setting, adding the filter
	 * lines for enabled bridges, channels and routes, and the SSL lines only when SSL is enabled.
	 */
	public void showProperties() {
		TibcoEMSProperties emsProperties = TibcoEMSProperties.getInstance();
		logger.info("Connecting EMS server on " + getServerURL());
		// The password key is written with an empty value, so the password itself never enters the
		// log.
		StringBuffer ems = new StringBuffer("\n" + getServerName() + ".username" + "=" + getUserName() + "\n"
				+ getServerName() + ".password" + "=" + "\n" + getServerName() + ".delaytime" + "=" + getRefreshInvl()
				+ " Seconds\n" + getServerName() + ".report.static.freq" + "=" + getStaticFreq()
				+ "\n" + getServerName() + ".queue.filter.includeonly.regex" + "=" + getQueueFilterRegex()
				+ "\n" + getServerName() + ".topic.filter.includeonly.regex" + "=" + getTopicFilterRegex()
				+ "\n" + getServerName() + ".queue.filter.include.dynamic" + "=" + isQueueFilterIncludeDynamic()
				+ "\n" + getServerName() + ".topic.filter.include.dynamic" + "=" + isTopicFilterIncludeDynamic()
				+ "\n" + getServerName() + ".monitor.bridges" + "=" + isMonitorBridges() + "\n"
				+ getServerName() + ".monitor.channels" + "=" + isMonitorChannels() + "\n" + getServerName()
				+ ".monitor.routes" + "=" + isMonitorRoutes());

		if (isMonitorBridges()) {
			ems = ems.append("\n" + getServerName() + ".bridge.filter.includeonly.regex" + "=" + getBridgeFilterRegex());
		}
		if (isMonitorChannels()) {
			ems = ems.append(
					"\n" + getServerName() + ".channel.filter.includeonly.regex" + "=" + getChannelFilterRegex());
		}
		if (isMonitorRoutes()) {
			ems = ems
					.append("\n" + getServerName() + ".route.filter.includeonly.regex" + "=" + getRouteFilterRegex());
		}

		ems = ems.append("\n" + getServerName() + ".monitoring.level" + "=" + getServerMonitoringLevel())
				.append("\n" + getServerName() + ".queue.monitoring.level" + "=" + getQueueMonitoringLevel())
				.append("\n" + getServerName() + ".topic.monitoring.level" + "=" + getTopicMonitoringLevel())
				.append("\n" + getServerName() + ".ssl.connection" + "=" + isSSLEnabled());

		if (isSSLEnabled().equals("enable")) {
			ems = ems.append("\n" + getServerName() + ".verify.host" + "=" + isVerifyHost()).append(
					"\n" + getServerName() + ".verify.hostname" + "=" + isVerifyHostName());

			// The expected host name is printed only when hostname checking is on and a value was
			// configured.
			if ((isVerifyHostName()) && (getExpectedHostname() != null)) {
				ems = ems
						.append("\n" + getServerName() + ".expected.hostname" + "=" + getExpectedHostname());
			}
			// Cipher suites, client identity and the SSL password come from the shared properties
			// object rather than from per-server keys; like the admin password, the SSL password
			// is printed with an empty value.
			if (emsProperties.getCiphereSuites() != null) {
				ems = ems.append("\n" + "cipher.suites=" + emsProperties.getCiphereSuites());
			}
			if (emsProperties.getClientIDCert() != null) {
				ems = ems.append("\n" + "client.identity=" + emsProperties.getClientIDCert());
			}
			if (emsProperties.getSSLPassword() != null) {
				ems = ems.append("\n" + "ssl.password=");
			}
			// The trusted certificates are listed only when host verification is on.
			if (isVerifyHost()) {
				ems = ems.append("\n" + "trusted.certificates=" + emsProperties.getTrustedCertificates());
			}
		}
		logger.info(ems.toString());
	}

	@Override
	public String toString() {
		// Gives host and port only, for example "h:7222", without the scheme or the server name.
		return getEmsHost() + ":" + getPort();
	}

	/**
	 * Compares ignoring case against the three accepted levels and returns false for any other
	 * string, including "".
	 */
	public boolean isValidMonitoringLevel(String value) {
		boolean isValid = false;

		if ((value.equalsIgnoreCase("Minimum")) || (value.equalsIgnoreCase("Recommended"))
				|| (value.equalsIgnoreCase("Full"))) {
			isValid = true;
		}
		return isValid;
	}

	private void formatMonitoringLevelValues() {
	}

	/**
	 * Set only through setFaultTolerantURL; getServerURL does not use this value.
	 */
	public String getFaultTolerantURL() {
		return this.faultTolerantURL;
	}

	public void setFaultTolerantURL(String url) {
		this.faultTolerantURL = url;
	}

	/**
	 * Set only through setServerVersion; nothing in this class reads it besides the getter.
	 */
	public String getServerVersion() {
		return this.serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}
}
