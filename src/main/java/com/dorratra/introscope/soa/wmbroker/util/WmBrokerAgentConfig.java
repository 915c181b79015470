/*
 * Holds the agent's Broker Server connection settings in one shared instance, filled from a
 * properties resource on the classpath. setWmBrokerAgentConfig loads the resource, gets the
 * instance through createInstance, and passes each property string to a private setter that
 * applies its own defaulting. The getters then expose the stored values. If the resource cannot be
 * read, or anything fails while the values are applied, setDefaults fills the host, port, client
 * group and SSL fields instead. The load must run before the getters are used, because a new
 * instance has null strings, a zero interval and encryption off.
 */
package com.dorratra.introscope.soa.wmbroker.util;

import com.dorratra.introscope.soa.wmbroker.BrokerServerMonitor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

public class WmBrokerAgentConfig {

	/**
	 * The single shared instance. createInstance creates it on first use, and every later load
	 * reuses it.
	 */
	private static WmBrokerAgentConfig config;

	public static final String def_broker_server_host = "localhost",
								def_broker_server_port = "6849",
								def_broker_server_clientgroup = "admin",
								def_broker_client_stat_clientgroups = "IntegrationServer";
	/**
	 * Values are in milliseconds. A parsed interval below 7000 is replaced by 14000; it is not
	 * raised to the minimum.
	 */
	public static final int def_broker_interval = 14000, min_broker_interval = 7000;
	public static final boolean def_ssl_encrypted = false;

	private String broker_server_host; // Host on which Broker Server is listening [default = localhost]
	private String broker_server_port; // Port at which Broker Server is listening [default = 6849]
	private String broker_server_clientgroup; // Broker Server client group  [default : admin]
	private String broker_client_stat_clientgroups; // Client groups to get stat about [default : IntegrationServer]
	private long broker_interval; // Time interval [ms]  for polling Data from Broker
	private boolean ssl_encrypted;  //  Ssl Encrypted Connection Value [default  : FALSE]
	private String ssl_cert_file,ssl_password, ssl_dist_name; // SSL Settings
	public String ssl_cipher_suites;
	private String ssl_keystore_file, ssl_truststore_file; // SSL Settings

	public long getBroker_interval() {
		return broker_interval;
	}

	/**
	 * Falls back to 14000 on either kind of bad input. "5000" is below 7000, so it becomes 14000
	 * with a warning. "7000" is kept. "abc", or a missing key (Long.parseLong throws
	 * NumberFormatException for null), becomes 14000 with an error.
	 */
	private void setBroker_interval(String str_broker_interval) {
		try {
			broker_interval = Long.parseLong(str_broker_interval);
			if (broker_interval < min_broker_interval) {
				broker_interval = def_broker_interval;
				BrokerServerMonitor.logger.warn("Sleep duration in milliseconds to poll metrics from Broker is too low. " + "Setting to default value of " + def_broker_interval + " milliseconds");
			}
		} catch (NumberFormatException e) {
			BrokerServerMonitor.logger.error("Invalid minimum sleep duration in milliseconds to poll metrics from Broker." + "Setting  to default value of " + def_broker_interval + " milliseconds");
			broker_interval = def_broker_interval;
		}
	}

	private WmBrokerAgentConfig() {

	}

	public String getBroker_server_host() {
		return broker_server_host;
	}

	/**
	 * Default method will set default broker_server_host
	 * 
	 * @param broker_server_host
	 *            the broker_server_host to set
	 */
	private void setBroker_server_host(String broker_server_host) {

		// A missing or blank host becomes localhost, which the next step then resolves.
		if (broker_server_host == null
				|| broker_server_host.trim().length() == 0) {
			broker_server_host = def_broker_server_host;
		}

		if (broker_server_host != null && (broker_server_host.equalsIgnoreCase("localhost") || broker_server_host.equals("127.0.0.1"))) {

			try {
				broker_server_host = InetAddress.getLocalHost().getCanonicalHostName();
				broker_server_host = broker_server_host.toLowerCase();
			} catch (UnknownHostException e) {
				BrokerServerMonitor.logger.error(e.getMessage());
			}
		}
		this.broker_server_host = broker_server_host;
	}

	public String getBroker_server_port() {
		return broker_server_port;
	}

	/**
	 * @param broker_server_port
	 *            the broker_server_port to set
	 */
	private void setBroker_server_port(String broker_server_port) {
		// Stored without checks: a missing key leaves the port null, and non-numeric text is kept
		// as it is.
		this.broker_server_port = broker_server_port;
	}

	public String getBroker_server_clientgroup() {
		return broker_server_clientgroup;
	}

	private void setBroker_server_clientgroup(String broker_server_clientgroup) {
		this.broker_server_clientgroup = broker_server_clientgroup;
	}

	public String getBrokerClientStatClientgroups() {
		return broker_client_stat_clientgroups;
	}

	private void setBrokerClientStatClientgroups(String broker_clientgroups) {
		broker_client_stat_clientgroups = broker_clientgroups;
	}

	/**
	 * @param ssl_cert_file
	 * Certificate file for SSL Connection
	 */
	private void setBroker_ssl_certificate(String ssl_cert_file) {
		this.ssl_cert_file = ssl_cert_file;
	}

	/**
	 * @param ssl_password
	 * Password for SSL Connection
	 */
	private void setBroker_ssl_password(String ssl_password) {
		this.ssl_password = ssl_password;
	}

	/**
	 * @param ssl_dist_name
	 * Distinguished Name for SSL Connection (Certificate Subject Name)
	 */
	private void setBroker_ssl_distname(String ssl_dist_name) {
		this.ssl_dist_name = ssl_dist_name;
	}

	/**
	 * @param ssl_keystore_file
	 * Keystore File for SSL Connection (Java KEYSTORE)
	 */
	public void setBroker_ssl_keystore(String ssl_keystore_file) {
		this.ssl_keystore_file = ssl_keystore_file;
	}

	/**
	 * @param ssl_truststore_file
	 * Truststore File for SSL Connection (Java TrustStore)
	 */
	public void setBroker_ssl_truststore(String ssl_truststore_file) {
		this.ssl_truststore_file = ssl_truststore_file;
	}

	/**
	 * @param ssl_encrypted
	 * Flag for SSL Encrypted; null means encrypted
	 */
	private void setBroker_ssl_encrypted(Boolean ssl_encrypted) {
		// A null argument selects encryption. The callers shown here never pass null: setDefaults
		// passes false, and the load passes the result of Boolean.parseBoolean.
		if (ssl_encrypted != null) {
			this.ssl_encrypted = ssl_encrypted;
		} else {
			this.ssl_encrypted = true;
		}
	}

	public String getBroker_ssl_certificate() {
		return ssl_cert_file;
	}

	public String getBroker_ssl_password() {
		return ssl_password;
	}

	public String getBroker_ssl_distname() {
		return ssl_dist_name;
	}

	public boolean getBroker_ssl_encrypted() {
		return ssl_encrypted;
	}
	
	public String getBroker_ssl_keystore() {
		return ssl_keystore_file;
	}

	public String getBroker_ssl_truststore() {
		return ssl_truststore_file;
	}
	/**
	 * Sets the Default Values in place of missing WilyWMBrokerMonitor.properties file
	 */
	public void setDefaults() {
		BrokerServerMonitor.logger.warn("Setting default values.");
		setBroker_server_host(def_broker_server_host);
		setBroker_server_port(def_broker_server_port);
		setBroker_server_clientgroup(def_broker_server_clientgroup);
		setBrokerClientStatClientgroups(def_broker_client_stat_clientgroups);
		setBroker_ssl_encrypted(def_ssl_encrypted);
		setBroker_ssl_certificate(null);
		setBroker_ssl_password(null);
		setBroker_ssl_distname(null);
		setBroker_ssl_keystore(null);
		setBroker_ssl_truststore(null);
	}

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards, so
	 * each load overwrites the fields of one instance.
	 */
	public static WmBrokerAgentConfig createInstance() {

		if (config == null) {
			config = new WmBrokerAgentConfig();
		}
		return config;
	}

	
	/**
	 * Reads the resource named by configFileName; the fileName argument appears only in the SSL
	 * debug message. Every exception is caught inside, so failures show up as log entries and
	 * default values rather than as thrown exceptions.
	 */
	public static void setWmBrokerAgentConfig(String fileName) throws FileNotFoundException, IOException {
		final Properties props = new Properties();
		WmBrokerAgentConfig wm_broker_config = null;

		try {
			
			// A missing or unreadable resource is logged here and the defaults, including the
			// default interval, are applied in its place.
			try {
				InputStream configInput = WmBrokerAgentConfig.class.getClassLoader().getResourceAsStream(IWmBrokerAgentConstants.configFileName);
				// If the resource is absent, getResourceAsStream returns null and Properties.load
				// throws NullPointerException, which goes to the catch below.
				props.load(configInput);
				// Only the keys are printed so the SSL password does not reach the console
				System.out.println("WmBrokerAgentConfig.setWmBrokerAgentConfig(props):"+props.stringPropertyNames());
			} catch (Exception e) {
				BrokerServerMonitor.logger.error( e.getMessage());
				BrokerServerMonitor.logger.debug( e);
				wm_broker_config = createInstance();
				wm_broker_config.setDefaults();
				// setDefaults leaves the interval alone, so it is set here directly. 14000 is
				// already above the 7000 minimum.
				wm_broker_config.broker_interval = def_broker_interval;
				return;
			}

			wm_broker_config = createInstance();

			// Each key is handed to its setter even when it is absent. props.get then returns
			// null, and the setter's own defaulting decides the value.
			wm_broker_config.setBroker_server_host((String) props.get("wily.webmethods.broker.server.host"));
			wm_broker_config.setBroker_server_port((String) props.get("wily.webmethods.broker.server.port"));
			wm_broker_config.setBroker_server_clientgroup((String) props.get("wily.webmethods.broker.server.clientgroup"));
			wm_broker_config.setBrokerClientStatClientgroups((String) props.get("wily.webmethods.broker.clientstat.clientGroups"));
			wm_broker_config.setBroker_interval((String) props.get("wily.webmethods.broker.interval"));

			BrokerServerMonitor.logger.debug("Reading SSL properties from config file:" + fileName);
			// The certificate file and the distinguished name are read under broker65 keys; the
			// other SSL settings are read under broker keys.
			wm_broker_config.setBroker_ssl_certificate((String) props.get("wily.webmethods.broker65.ssl.certificate_file"));
			wm_broker_config.setBroker_ssl_keystore((String) props.get("wily.webmethods.broker.ssl.keystore_file"));
			wm_broker_config.setBroker_ssl_truststore((String) props.get("wily.webmethods.broker.ssl.truststore_file"));
			wm_broker_config.setBroker_ssl_password((String) props.get("wily.webmethods.broker.ssl.password"));
			wm_broker_config.setBroker_ssl_distname((String) props.get("wily.webmethods.broker65.ssl.distinguished_name"));

			String ssl_encrypted = (String) props.get("wily.webmethods.broker.connection.ssl_encrypted");

			// Boolean.parseBoolean returns true only for "true" in any case, so a missing key or
			// any other text turns encryption off.
			wm_broker_config.setBroker_ssl_encrypted(Boolean.parseBoolean(ssl_encrypted));

		} catch (Exception e) {
			BrokerServerMonitor.logger.error( e.getMessage());
			BrokerServerMonitor.logger.debug( e);
			BrokerServerMonitor.logger.info("Connecting to BrokerServer at localhost:6849");
			// The instance is still null here only if the failure happened before createInstance
			// was reached.
			if (wm_broker_config == null) {
				wm_broker_config = createInstance();
			}
			// Overwrites any values applied before the failure, except the interval.
			wm_broker_config.setDefaults();
		}
	}
}
