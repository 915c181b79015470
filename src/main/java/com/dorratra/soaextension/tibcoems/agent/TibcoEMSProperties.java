package com.dorratra.soaextension.tibcoems.agent;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.soaextension.tibcoems.agent.encryption.AgentConfigFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is responsible to read TibcoEMSMonitor.properties file.
 * This class also stores all information which are not related with any specific server.
 */

public class TibcoEMSProperties extends Properties{
	
	/** Logs trace messages for TibcoEMSProperties. */
	private Logger logger = Logger.getLogger(TibcoEMSProperties.class);
	
	/**
	 * Lazily created and not synchronized. Concurrent first calls to getInstance could build two
	 * instances.
	 */
	private static TibcoEMSProperties properties;
	/**
	 * Starts true and is cleared only when the file cannot be opened or read.
	 */
	private boolean propFileLoaded = true;
	
	/** List of ems server names as comma seprated. */
	private String[] emsServerList;
	
	/** Contains ciphere suits. This is the common property for all EMS server. */
	private String cipherSuites;
	
	/** Contains trusted certificates. This is the common property for all EMS server. */
	private Vector trustedCertificates = new Vector();
	
	/** Contains key store. This is the common property for all EMS server. */
	private String clientIDCert;
	
	/** Contains password. This is the common property for all EMS server. */
	private String sslPassword;

	
	/**
	 * This method is used to get ciphersuits information.
	 * 
	 * @return cipherSuites ciphere suits
	 */
	public String getCiphereSuites() {
		return cipherSuites;
	}
	
	/**
	 * This method is used to get trusted certificates information.
	 * 
	 * @return Vector trustedCertificates list of trusted certificates
	 */
	public Vector getTrustedCertificates() {
		return trustedCertificates;
	}

	/**
	 * This method is used to get client identificationd certificate information.
	 * 
	 * @return client identity certificate
	 */
	public String getClientIDCert() {		
		return clientIDCert;
	}
	
	/**
	 * This method is used to get SSL password
	 * 
	 * @return SSL password
	 */
	public String getSSLPassword() {		
		return sslPassword;
	}

	/**
	 * This constructor is private. Because this class is singleton.
	 */
	private TibcoEMSProperties() {

		// The stream opened on the file is never closed in this class.
		FileInputStream fis = null;
		String agentProperties = null;

		// Try to get the ems monitor properties file location
		agentProperties = System.getProperty("Properties");
 
		//If unable to find the file log Error and return
		try {
			logger.info("Trying to load " + agentProperties + "TibcoEMSMonitor.properties" + ".");
			load(new FileInputStream(agentProperties + "TibcoEMSMonitor.properties"));
		} catch (FileNotFoundException f) {
			logger.error("Could not find " + agentProperties + "TibcoEMSMonitor.properties"
					+ ". Terminating application.");
			propFileLoaded = false;
		} catch (IOException ioe) {
			logger.error("TibcoEMSMonitor.properties" + " could not be loaded. Terminating application.");
			propFileLoaded = false;
			
		}

	}

	/**
	 * This is the singleton defination.
	 * It creates the instance if not already created
	 * else returns the existing one
	 * 
	 * @return properties
	 */
	public static TibcoEMSProperties getInstance() {
		if (properties == null) {

			properties = new TibcoEMSProperties();

		}
		return properties;
	}
	
	/**
	 * This method is used to show the state of TibcoEMSMonitor.properties file. 
	 * If agent unable to load TibcoEMSMonitor.properties file, this method returns false. 
	 * @return boolean. True if TibcoEMSMonitor.properties file is loaded, false otherwise
	 */
	public boolean isPropFileLoaded(){
		return propFileLoaded;
	}
	
	public void setPropFileLoaded(boolean propFileLoaded){
		this.propFileLoaded=propFileLoaded;
	}
	
	
	/**
	 * Reads a property from properties file and returns a String.
	 * 
	 * @param propertyName name of property to be read.
	 * @param defaultValue if no values present then this will be assigned
	 * @return String value corresponding to the property
	 */
	public String readProperty(String propertyName, String defaultValue) {

		// The default is returned as given, and both stored values and defaults are trimmed. A
		// null default with a missing key returns null.
		String value = getProperty(propertyName, defaultValue);

		if (value != null) {
			value = value.trim();
		}
		return value;
	}

	/**
	 * Reads a string value from properties file separated by ','.
	 * Eg: host,16222,host2,8010,host3,8110 <br>
	 * Reads all the values from properties file into a String array.
	 * If the property is not present and no default is given then it will return null.
	 * 
	 * @param propertyName
	 *            name of property to be read.
	 * @param defaultValue
	 *            if no values present then this will be assigned
	 */
	public String[] readListProperties(String propertyName, String defaultValue) {
		// Empty tokens are dropped, so "a,,b" gives ["a","b"] and ",," gives an empty array, not
		// null.
		String temp;
		StringTokenizer stokens;
		String[] values;

		temp = getProperty(propertyName, defaultValue);

		if (temp == null) {
			return null;
		}

		stokens = new StringTokenizer(temp, ",");

		int tokenCount = stokens.countTokens();
		values = new String[tokenCount];
		
		for (int i = 0; i < tokenCount; i++) {
			values[i] = stokens.nextToken().trim();
		}

		return values;

	}
	
	/**
	 * This method genereates all server instances.
	 * 
	 * @return validServerList boolean valid or invalid server list 
	 */
	public boolean readServerInstances() {
		
		boolean validServerList = true;
		
		validServerList = true;

		emsServerList = readListProperties("ems.server.list", null);		
		
		if (emsServerList != null && emsServerList.length != 0) {
			
			
			readCommonProperties();
			TibcoEMSServerCollector.getEMSServerInstances();
			
			for (int i = 0; i < emsServerList.length; i++) {
				String serverName = emsServerList[i];
				TibcoEMSServerInstance serverInstance = new TibcoEMSServerInstance();			
				serverInstance.getProperties(serverName);		
				TibcoEMSServerCollector.addServerInstance(serverInstance);
			}
		} else {
			logger.error("No EMS Server is configured in 'ems.server.list' "
					+ "property. Ending EMSMonitor agent.");
			validServerList = false;
		}
		return validServerList;
	}
	
	/**
	 * This method validates the values for common properties. And generates error and
	 * warning messages in case of misconfiguration.
	 */
	public void readCommonProperties() {
		
		// The SSL settings are read only when at least one server enables SSL, so they stay null
		// otherwise. This needs emsServerList to be loaded already.
		if(!isSSLEnabledOnAnyServer()){
			return;
		}
		
		cipherSuites = properties.readProperty("cipher.suites", null);
		if ((cipherSuites == null) || (cipherSuites.equals(""))) {			
			logger.warn("cipher.suites has no value, EMSMonitor agent will use the "
							+ "Cipher Suite which is supported by EMS server.");
			cipherSuites = null;
		}
		
		String[] certificatesArray = 
			properties.readListProperties("trusted.certificates", null);
		if ((certificatesArray == null) || (certificatesArray.length == 0)) {			
			logger
					.warn("trusted.certificates has no value, "
							+ "EMS Server authentication can not be performed.");
		} else {
			for (int i = 0; i < certificatesArray.length; i++) {
				// Certificate paths that do not exist are left out with a warning; only existing
				// files are kept. Repeated calls append again, because the Vector is never
				// cleared.
				File f = new File(certificatesArray[i]);
				if (f.exists()) {
					trustedCertificates.add(certificatesArray[i]);
				} else {					
					logger.warn(certificatesArray[i]
							+ " is not a valid Trusted Certificate.");
				}
			} 
		}	
		
		clientIDCert = properties.readProperty("client.identity", null);
		if ((clientIDCert == null) || (clientIDCert.equals(""))) {
			logger.warn("client.identity has no value, "
							+ "client authentication can not be performed.");
			clientIDCert = null;
		} else {
			
			File f = new File(clientIDCert);
			if (!f.exists()) {				
				logger.warn(clientIDCert
						+ " is not a valid Client Certificate.");
				clientIDCert = null;
			} else {
				sslPassword = properties.readProperty("ssl.password", null);
				// An empty string is not caught here, unlike the other SSL settings.
				if (sslPassword == null) {					
					logger.error("ssl.password has not value. Client "
									+ "Indentity Certificate can not be read.");
				} else {
					//decrypt ssl.password
					try {
						// If decryption fails, sslPassword keeps the undecrypted value.
						sslPassword = AgentConfigFactory.instance()
								.getDecryptedString(sslPassword);
					} catch (Exception e) {						
						logger.error("Unable to decrypt SSL password, "
								+ "SSL connection can not be established.");
					}
					
				}
			}			
		}		
	}
	

	/**
	 * This method finds out whether SSL is enabled on any EMS server or not.
	 */
	public boolean isSSLEnabledOnAnyServer() {
		// Throws NullPointerException if emsServerList has not been read. A server counts as SSL
		// only when "<name>.ssl.connection" equals "enable", in any letter case.
		String sslConnectionValue = "";

		for (int i = 0; i < emsServerList.length; i++) {
			sslConnectionValue = properties.readProperty(emsServerList[i]
					+ ".ssl.connection", null);
			if (sslConnectionValue != null
					&& sslConnectionValue.equalsIgnoreCase("enable")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Checks whether any EMS server in configured are not.
	 */
	public boolean isAnyServerConfigured() {
		
		// Loads emsServerList as a side effect, and later checks depend on it.
		emsServerList = readListProperties("ems.server.list", null);		
		
		if (emsServerList != null && emsServerList.length != 0) {
			return true;
		} else {
			logger.error("No EMS Server is configured in 'ems.server.list' "
					+ "property. Ending EMSMonitor agent.");
			return false;
		}		
	}
}
