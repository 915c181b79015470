/*
 * Loads broker-monitoring settings from one properties file, chosen by a version flag
 * (MBMonitor.properties or MBMonitor_7.properties) in the directory named by the system property
 * Properties, and turns them into connection, SSL, broker list, delay and monitoring-level
 * settings. getInstance keeps one shared instance, rebuilding it when the requested version
 * differs from the loaded file and upgrading the file first in test-only mode. The constructor
 * loads and validates only the connection keys; initRest then parses the rest, and initSSLSettings
 * and initExecGroups handle SSL and execution groups globally or per broker, pushing their choices
 * into the BrokerList singleton and MBMonitoringLevel. Connection data, the validation result and
 * the version flag live in static fields, so every instance and caller shares them.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQMonitor;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation.UpgradeProperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 *  Title: Broker Properties
 *  Description: Monitoring properties read from MBMonitor.properties or MBMonitor_7.properties
 */
public class BrokerProperties extends Properties {

	static Logger logger = Logger.getLogger(BrokerProperties.class);
	/**
	 * Values for the testBrokerOnOnly argument of getInstance; ON means only the connection
	 * settings are checked, and blank CMP keys are tolerated.
	 */
	public static final boolean TEST_ONLY_ON = true;
	public static final boolean TEST_ONLY_OFF = false;	
	/**
	 * Shared instance handed out by getInstance; replaced when the version flag no longer matches
	 * the loaded file, or through setBrokerproperties.
	 */
	private static BrokerProperties brokerproperties = null;
	/**
	 * CMP connection values are static, so they outlive a rebuilt instance; validateCMPProperties
	 * fills them and initJmsConnection copies them into the JMS fields when it falls back to CMP.
	 */
	private static String host = null;
	private static String qmgr = null;
	private static int port = 0;
	/**
	 * -1 means jms.broker.character.set was not given; only initJmsConnection changes it, and only
	 * when the JMS host, queue manager and port are all present.
	 */
	private static int characterSet= -1 ;
	private static String jms_host = null;
	private static String jms_qmgr = null;
	private static int jms_port = 0;
	private static String jms_channel = null;
	/**
	 * Stays true unless initJmsConnection finds a complete JMS host, queue manager and numeric
	 * in-range port.
	 */
	private static boolean qm_shared = true;	//flag whether the jms and CMP connection data is shared
	private static boolean nodeStatistics = false;
	/**
	 * Static and only appended to by initNodeStatistics, so entries from earlier calls remain in
	 * it.
	 */
	private static Vector node_list = new Vector();	
	/**
	 * Holds milliseconds once initDelays has run, although static.delaytime is given in seconds.
	 */
	private static int static_delay_time = 0;
	private static int mf_performance_delay_time = 0;
	/**
	 * Static and only ever set to true, on the first successful open; while it is false,
	 * getInstance returns the current instance unchanged unless the version changed.
	 */
	private static boolean configFileFound = false;
	/**
	 * Static result of the last validation: validateCMPProperties for the plain file,
	 * validateMQBrokerList for the version 7 file.
	 */
	private static boolean initok = false; // Whether completed ok
	/**
	 * Static; while true, validateCMPProperties lets individual CMP keys be blank, and a later
	 * getInstance call clears it and validates strictly.
	 */
	private static boolean isTestOnly= false;
	/**
	 * Hold the configured text, such as enable in any case, once SSL is switched on; these fields
	 * are only ever changed away from disable, never back to it.
	 */
	private String cmpSSLEnable="disable";
	private String jmsSSLEnable="disable";
	/**
	 * Built by initMQList and initExecGrpList as either specific broker names or a single marker
	 * all or none; showPropertyTrace clears and nulls them at the end.
	 */
	private ArrayList mqBrokerList;
	private ArrayList statisticsBrokerList;
	/**
	 * Brokers whose message flow monitoring level BrokerList accepted, or the single marker all
	 * when every broker is monitored.
	 */
	private ArrayList monitoringLevelBrokers;
	private ArrayList validMFRecommendeMetricList;
	private ArrayList validBRKRecommendedMetricList;
	/**
	 * Raw trimmed recommended metric entries, invalid and null ones included, exactly as passed on
	 * to MBMonitoringLevel.
	 */
	private String[] MFrecommendedMetricList;
	private String[] BrokerrecommendedMetricList;
	/**
	 * Once a configured name is recognised, each cipher spec field holds the value
	 * MetricNameConstant.cipherMap maps that name to, not the name itself.
	 */
	private String cmp_sslCipherSpec;
	private String broker_sslCipherSpec;
	private String jms_sslCipherSpec;

	private String trustStoreLocation;
	private String keyStoreLocation;
	private String keyStorePassword;
	private boolean enableCMPSSL;
	private boolean enableBrokerSSL; 
	boolean enableJMSSSL; 
	/**
	 * Static version flag set by every getInstance call and read by the constructor to pick the
	 * file name and the kind of validation.
	 */
	private static boolean wmbV7;
	private String wmbPropertiesFile ;
	
	/**
	 * Reports the static flag, so it reflects the version of the latest getInstance call rather
	 * than a value kept per instance.
	 */
	public boolean isWmbV7() {
		return wmbV7;
	}

	/**
	 * Reuses whatever version flag the previous call set, false before any call, so the currently
	 * loaded file version is kept.
	 */
	public static BrokerProperties getInstance()
	{	
		return getInstance(BrokerProperties.TEST_ONLY_OFF,BrokerProperties.wmbV7);
	}

	/**
	 * Get the instance of BrokerProperties
	 * @param testBrokerOnOnly when true, the properties file is upgraded first and only the connection settings are tested.
	 * @param wmbVersion7 whether MBMonitor_7.properties is used
	 * @return BrokerProperties instance, or null if the upgrade failed
	 */
	public static BrokerProperties getInstance(boolean testBrokerOnOnly, boolean wmbVersion7)
	{
		// Set before any construction, because the constructor reads this static flag to choose
		// the file. In test-only mode the file is upgraded first and a failed upgrade returns null
		// without touching the shared instance; otherwise the instance is built once, rebuilt on a
		// version change, re-validated strictly if it was built test-only, and returned.
		wmbV7 = wmbVersion7;
		if(testBrokerOnOnly == BrokerProperties.TEST_ONLY_ON ){
			boolean upgraded = UpgradeProperty.upgradeMBProperties();
			if( upgraded == false){
				return null;
			}
		}
		if ( brokerproperties == null )
		{
			brokerproperties = new BrokerProperties(testBrokerOnOnly);
		}
		else if(brokerproperties.wmbPropertiesFile.equalsIgnoreCase("MBMonitor.properties") 
				&& wmbVersion7 == true){
			// The plain file is loaded but version 7 was asked for, so the whole instance is
			// rebuilt from MBMonitor_7.properties; the next branch handles the opposite case.
			brokerproperties = new BrokerProperties(testBrokerOnOnly);
		}
		else if(brokerproperties.wmbPropertiesFile.equalsIgnoreCase("MBMonitor_7.properties") 
				&& wmbVersion7 == false){
			brokerproperties = new BrokerProperties(testBrokerOnOnly);
		}
		else if ( !brokerproperties.configFileFound )
		{
			// No file was ever opened, so the instance is returned as it is without retrying the
			// load.
			return brokerproperties;
		}
		else if ( brokerproperties.isTestOnly )
		{
			//
			// Only config requested, so don't redo all over
			//
			brokerproperties.isTestOnly = false;

			// The earlier load was test-only; with isTestOnly now cleared, the keys already loaded
			// are validated again, this time requiring every CMP key, or the broker monitor list
			// for version 7.
			if (wmbV7) {
				if (brokerproperties.validateMQBrokerList() < 0) {
					initok = false;
				} else {
					initok = true;
				}
			} else {
				if (brokerproperties.validateCMPProperties() < 0) {
					initok = false;
				} else {
					initok = true;
				}
			}
		}
		return brokerproperties;
	}

	/**
	 * Loads the file and validates only the connection keys, recording the outcome in the static
	 * initok; on an open or read failure it logs the message and returns early with initok false.
	 */
	private BrokerProperties(boolean testBrokerOnOnly) {
		isTestOnly = testBrokerOnOnly;		
		wmbPropertiesFile = "MBMonitor.properties";
		if (wmbV7) {
			wmbPropertiesFile = "MBMonitor_7.properties";
		}
		FileInputStream file;
		try
		{
			// The Properties system property is joined directly to the file name, so it must end
			// with a path separator: /opt/conf/ gives /opt/conf/MBMonitor.properties.
			String propLoc = System.getProperty("Properties");
			file = new FileInputStream(propLoc +wmbPropertiesFile );
			if ( file == null )
			{
				initok = false;
				logger.error("Could not open file "+propLoc+wmbPropertiesFile);
					return;
			}
			// Set before load, so an I/O error while reading still counts as the file having been
			// found.
			configFileFound = true;
			load(file);
			file.close();
		}
		catch (FileNotFoundException e)
		{
			initok = false;
			logger.error(e.getMessage());
			return;
		}
		catch (IOException e)
		{
			initok = false;
			logger.error(e.getMessage());
			return;
		}

		// Version 7 only requires a non-blank mq.broker.monitor.list; the plain file requires the
		// three CMP keys.
		if (wmbV7) {
			if (validateMQBrokerList() < 0) {
				initok = false;
			} else {
				initok = true;
			}
		} else {
			if (validateCMPProperties() < 0) {
				initok = false;
			} else {
				initok = true;
			}
		}
	}
	/**
	 * @return Returns the cmpHost.
	 */
	public String getCmpHost() {
		return host;
	}
	/**
	 * @return Returns the cmpQueueManager.
	 */
	public String getCmpQueueManager() {
		return qmgr;
	}
	/**
	 * @return Returns the cmpPort.
	 */
	public int getCmpPort() {
		return port;
	}
	public int getStatic_Delay_time() {
		return static_delay_time;
	}
	public int getMF_Performance_Delay_time() {
		return mf_performance_delay_time;
	}
	/**
	 * Returns the shared static Vector itself, so changes made through it affect every caller.
	 */
	public Vector getNodeList() {
		return node_list;
	}
	public boolean getInitok() {
		return initok;
	}
	public boolean getMF_Node_Statistics() {
		return nodeStatistics;
	}
	public String getJmsHost() {
		return jms_host;
	}
	public String getJmsQmgr() {
		return jms_qmgr;
	}
	public int getJmsPort() {
		return jms_port;
	}


	public int getCharacterSet() {
		return characterSet;
	}

	public boolean isQMShared() {
		return qm_shared;
	}

	/**
	 * Null after initRest, because showPropertyTrace releases this list at its end; the same holds
	 * for getStatisticsBrokerList.
	 */
	public ArrayList getMQBrokerList(){
		return mqBrokerList;
	}
	public ArrayList getStatisticsBrokerList(){
		return statisticsBrokerList;
	}

	public String getJmsChannel() {
		return jms_channel;
	}

	/**
	 * Reads configuration.manager.host, queue.manager and port into the static CMP fields and
	 * returns 0 or -1. Normally every key is required; in test-only mode a blank key is tolerated
	 * and -1 results only when all three are blank, yet a port that is present but non-numeric or
	 * outside 0..65535 fails in both modes.
	 */
	private int validateCMPProperties()
	{	
		boolean areCMPConnectionParametersAllEmpty = true;	
		host = trimAll(getProperty("configuration.manager.host"));
		qmgr = trimAll(getProperty("configuration.manager.queue.manager"));
		String str_port = trimAll(getProperty("configuration.manager.port"));

		// trimAll turns blank values into null, so the null test also covers empty and
		// whitespace-only values.
		if (host == null || host.equalsIgnoreCase(""))
		{
			if (!isTestOnly){
				logger.fatal("configuration.manager.host Invalid.");
				return -1;
			}
		}else {
			areCMPConnectionParametersAllEmpty = false;
		}

		if (qmgr == null || qmgr.equalsIgnoreCase("")) 
		{
			if (!isTestOnly){
				logger.fatal("configuration.manager.queue.manager Invalid.");
				return -1;
			}
		}else {
			areCMPConnectionParametersAllEmpty = false;
		}

		if (str_port == null || str_port == "") 
		{
			if (!isTestOnly){
				logger.fatal("configuration.manager.port Invalid.");
				return -1;
			}
		}else {
			areCMPConnectionParametersAllEmpty = false;
			try
			{
				// Example: 1414 passes; 70000 or -1 fails the range test; 14a4 raises
				// NumberFormatException and fails.
				port = new Integer(str_port).intValue();
				if (port < 0 || port > 65535)
				{
					logger.fatal("configuration.manager.port out of range.  Value = \""+str_port+"\"");
					return -1;
				}
			}catch (NumberFormatException ex){					
				logger.fatal("configuration.manager.port Invalid.  Value = \""+str_port+"\"");
				return -1;
			}
		} 
		// In test-only mode the result depends only on whether at least one of the three keys had
		// a value.
		if(isTestOnly){
			if(areCMPConnectionParametersAllEmpty){
				return -1;
			}else {
				return 0;
			}
		}
		// Reached only in normal mode, after all three keys passed.
		logger.debug("Host = "+host);
		logger.debug("Queue Manager = "+qmgr);
		logger.debug("Port = "+port);
		if(isTestOnly){
			return 0;
		}
		return 0;
	}

	/**
	 * Parses everything beyond the connection keys, in an order that matters: initMonitoringLevels
	 * must store levels in BrokerList before initRecommendedMetricList reads them,
	 * initJmsConnection (plain file only) falls back on the CMP values set during construction,
	 * and showPropertyTrace runs last because it logs the results and then releases the lists
	 * built by the earlier steps.
	 */
	public void initRest()
	{
		initMQList();
		initExecGrpList();
		if (!wmbV7){
			initJmsConnection();
		}
		initNodeStatistics();
		initDelays();
		initMonitoringLevels();
		initRecommendedMetricList();
		showPropertyTrace();		
	} 

	/**
	 * SSL Enabling for per broker basis
	 * @param qmProperties
	 */
	public void initSSLSettings(QueueManagerProperties qmProperties) {		
		// Per-broker variant: the broker's single SSL switch from getCmpSSL turns on both CMP and
		// JMS SSL, on the QueueManagerProperties and on this instance. A blank value, or anything
		// other than enable in any case, is only logged and treated as disable. When SSL is on,
		// the cipher specs, trust store and key store are read from this file.
		logger.debug("---------SSL Configuration------------");	
		String strValue = null;
		strValue = qmProperties.getCmpSSL();
		strValue = trimAll(strValue);
		if( strValue == null || strValue.equals("") ) {
			logger.debug( ".ssl"+"for BROKER "+qmProperties.getBrokerIdentifier() +"is not specified. " +
					"Assuming default value "  +" = "+"disable");				
		} else if ( strValue.equalsIgnoreCase("enable")) {
			cmpSSLEnable = strValue;
			jmsSSLEnable = strValue;  
			qmProperties.setEnableCMPSSL(true);
			qmProperties.setEnableJMSSSL(true);
			enableJMSSSL = true;
			enableCMPSSL = true;
			logger.debug(".ssl" +" = "+cmpSSLEnable);			
			logger.debug("JMS Connection and CMP connection will be established over SSL ");
		}
		else{
			logger.debug( ".ssl"+"for BROKER "+qmProperties.getBrokerIdentifier() +" is having invalid value. " +
			"Assuming default value "  +" = "+" disable");
		}	
			
		// cmpSSLEnable and jmsSSLEnable are never set back to disable, so once any broker has
		// enabled SSL this test no longer returns early on later calls, even for a broker whose
		// own setting is disabled.
		if( cmpSSLEnable.equalsIgnoreCase("disable") && jmsSSLEnable.equalsIgnoreCase("disable")) {
			logger.debug("JMS Connection and CMP connection will be established over non SSL configuration");
			return ;
		}
		
		// The stores are only read from this file while the JVM-wide javax.net.ssl properties are
		// still unset.
		initCipherSpec();
		initTrustStore();
		initKeyStore();
		logger.debug("---------------------------------");
	}
	
	/**
	 * Global variant: cmp.ssl and jms.ssl are read independently, each accepting only enable in
	 * any case; the cipher specs and stores are read when at least one of them is on.
	 */
	public void initSSLSettings() {		
		logger.debug("---------SSL Configuration------------");	
		String strValue = null;
		strValue = getProperty("cmp.ssl");
		strValue = trimAll(strValue);
		if( strValue == null || strValue.equals("") ) {
			logger.debug( "cmp.ssl is not specified. Assuming default value  = disable");				
		} else if ( strValue.equalsIgnoreCase("enable")) {
			cmpSSLEnable = strValue;    
			enableCMPSSL = true;
		}
		else{
			logger.debug( "cmp.ssl is having invalid value. Assuming default value  =  disable");
		}  
		logger.debug("cmp.ssl" +" = "+cmpSSLEnable);	

		strValue = null;
		strValue = getProperty("jms.ssl");
		strValue = trimAll(strValue);
		if( strValue == null || strValue.equals("") ) {
			logger.debug( "jms.ssl is not specified. Assuming default value  =  disable");				
		} else if ( strValue.equalsIgnoreCase("enable")) {
			jmsSSLEnable = strValue;   
			enableJMSSSL = true;
		}
		else{
			logger.debug( "jms.ssl is having invalid value. Assuming default value  =  disable");
		}
		logger.debug("jms.ssl" +" = "+jmsSSLEnable);	
		if( cmpSSLEnable.equalsIgnoreCase("disable") && jmsSSLEnable.equalsIgnoreCase("disable")) {
			logger.debug("JMS Connection and CMP connection will be established over non SSL configuration");
			return ;
		}
		// Get the Cipher Spec for SSL Connection
		initCipherSpec();
		// Get the Trust Store for SSL Connection
		initTrustStore();
		// Get the Key Store for Two Way SSL Connection		
		initKeyStore();
		logger.debug("---------------------------------");
	}

	
	/**
	 * The broker cipher spec is read only for version 7, and only when CMP SSL is on.
	 */
	public void initCipherSpec()
	{
		if (jmsSSLEnable.equalsIgnoreCase("enable")) {
			initJMSCipherSpec();
		}

		if (cmpSSLEnable.equalsIgnoreCase("enable")) {
			initCMPCipherSpec();
			if(wmbV7){
				initBrokerCipherSpec();
			}
		}
	}

	/**
	 * Looks the configured name up as a key of MetricNameConstant.cipherMap and stores the mapped
	 * value through String.valueOf. A missing name leaves the field null and an unknown name
	 * leaves the trimmed text unmapped with enableCMPSSL unchanged; both cases are only logged.
	 */
	public void initCMPCipherSpec() {
		cmp_sslCipherSpec =  getProperty("cmp.connection.ssl.cipherspec");
		cmp_sslCipherSpec = trimAll(cmp_sslCipherSpec);
		if( cmp_sslCipherSpec == null || cmp_sslCipherSpec.equals("") ) {
			logger.debug("Missing value for cmp.connection.ssl.cipherspec");	
		}else{
			if( !( MetricNameConstant.cipherMap.containsKey( cmp_sslCipherSpec ) )) {
				logger.debug("Invalid Cipher Spec given for cmp.connection.ssl.cipherspec");
			} else {
				logger.debug("cmp.connection.ssl.cipherspec = "+cmp_sslCipherSpec);
				cmp_sslCipherSpec = String.valueOf(MetricNameConstant.cipherMap.get(cmp_sslCipherSpec));
				enableCMPSSL = true;
			}
		}	
	}
	/**
	 * Same lookup as initCMPCipherSpec for broker.connection.ssl.cipherspec, setting
	 * enableBrokerSSL only for a recognised name.
	 */
	public void initBrokerCipherSpec() {
		broker_sslCipherSpec =  getProperty("broker.connection.ssl.cipherspec");
		broker_sslCipherSpec = trimAll(broker_sslCipherSpec);
		if( broker_sslCipherSpec == null || broker_sslCipherSpec.equals("") ) {
			logger.debug("Missing value for broker.connection.ssl.cipherspec");	
		}else{
			if( !( MetricNameConstant.cipherMap.containsKey( broker_sslCipherSpec ) )) {
				logger.debug("Invalid Cipher Spec given for broker.connection.ssl.cipherspec");
			} else {
				logger.debug("broker.connection.ssl.cipherspec = "+broker_sslCipherSpec);
				broker_sslCipherSpec = String.valueOf(MetricNameConstant.cipherMap.get(broker_sslCipherSpec));
				enableBrokerSSL = true;
			}
		}	
	}

	/**
	 * Same lookup as initCMPCipherSpec for jms.connection.ssl.cipherspec, setting enableJMSSSL
	 * only for a recognised name.
	 */
	public void initJMSCipherSpec() {
		jms_sslCipherSpec =  getProperty("jms.connection.ssl.cipherspec");
		jms_sslCipherSpec = trimAll(jms_sslCipherSpec);
		if ( jms_sslCipherSpec == null || jms_sslCipherSpec.equals("") ) {
			logger.debug("Missing value for jms.connection.ssl.cipherspec");	
		}else{
			if ( !( MetricNameConstant.cipherMap.containsKey( jms_sslCipherSpec ) ) ) {
				logger.debug("Invalid Cipher Spec given for jms.connection.ssl.cipherspec");
			} else {
				logger.debug("jms.connection.ssl.cipherspec = "+jms_sslCipherSpec);	
				jms_sslCipherSpec = String.valueOf(MetricNameConstant.cipherMap.get(jms_sslCipherSpec));
				enableJMSSSL = true;
			}
		}	
	}
	
	public String getCMPCipherSpec() {
		return cmp_sslCipherSpec;
	}
	
	public String getBrokerCipherSpec() {
		return broker_sslCipherSpec;
	}
	
	public boolean isEnableCMPSSL() {
		return enableCMPSSL;
	}

	public boolean isEnableBrokerSSL() {
		return enableBrokerSSL;
	}


	public String getJMSCipherSpec() {
		return jms_sslCipherSpec;
	}
	
	public boolean isEnableJMSSSL() {
		return enableJMSSSL;
	}

	/**
	 * The key store comes from this file only when javax.net.ssl.keyStore is not yet set in the
	 * JVM. An existing keystore.path becomes that system property, and keystore.password, if
	 * present, is decrypted through MQMonitor.getDecryptedString and set as
	 * javax.net.ssl.keyStorePassword. As these properties are JVM-wide, later calls find them set
	 * and take the other branch, leaving keyStoreLocation as it was.
	 */
	private void initKeyStore() {
		String keyStoreLocValue = System.getProperty( "javax.net.ssl.keyStore" );
		if (keyStoreLocValue == null) {
			/**
			 *Read keystore.path propery from the properties file in case
			 * keystore not set by MQMonitor.
			 */
			logger.debug("Reading keystore.path property from "+wmbPropertiesFile+" as MQMonitor hasn't set it" );
			keyStoreLocation = getProperty("keystore.path");	
			keyStoreLocation = trimAll(keyStoreLocation);
			if( keyStoreLocation == null || keyStoreLocation.equals("")) {
				logger.debug("Missing value for keystore.path");	
			} else {
				//Check if file exists.
				if(new File(keyStoreLocation).exists()){
					System.setProperty("javax.net.ssl.keyStore", keyStoreLocation);
					logger.debug("keystore.path = "+keyStoreLocation);
					String encryptedPassword =getProperty("keystore.password");	
					if (encryptedPassword!=null){ 
						keyStorePassword= MQMonitor.getDecryptedString(encryptedPassword);
						System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
					}
				} else{ 
					logger.debug("keystore.path has invalid value in "+wmbPropertiesFile +" file");
				}	
			}
		}else{
			logger.debug("Reading keystore.path properties from MQMonitor.properties as MQMonitor has already set it");
			logger.debug("keystore.path:" + keyStoreLocValue);
		}
	}

	/**
	 * @return Returns the keyStore.
	 */
	public String getKeyStore(){
		// Stays null if the JVM already had a key store set when this instance read its SSL
		// settings.
		return keyStoreLocation;
	}

	/**
	 * Same rule as initKeyStore, applied to javax.net.ssl.trustStore and truststore.path, with no
	 * password.
	 */
	private void initTrustStore(){
		String trustStoreLocValue = System.getProperty( "javax.net.ssl.trustStore" );
		if (trustStoreLocValue == null) {
			/**
			 * Read truststore.path propery from the properties file in
			 * case truststore not set by MQMonitor
			 */
			logger.debug("Reading javax.net.ssl.trustStore property from "+wmbPropertiesFile+" as MQMonitor hasn't set it" );
			trustStoreLocation = getProperty("truststore.path");	
			trustStoreLocation = trimAll(trustStoreLocation);
			if( trustStoreLocation == null || trustStoreLocation.equals("")) {
				logger.debug("Missing Value for truststore.path");	
			} else {  
				/**
				 * The truststore is used only if the file exists
				 */
				if(new File(trustStoreLocation).exists()){
					System.setProperty("javax.net.ssl.trustStore", trustStoreLocation);
					logger.debug("truststore.path = "+trustStoreLocation);	
				}
				else{
					logger.debug("truststore.path has invalid value in  "+wmbPropertiesFile +"  file");            		
				}
			}
		}else{
			logger.debug("Reading truststore.path properties from MQMonitor.properties as MQMonitor has already set it");
			logger.debug("truststore.path = "+trustStoreLocValue);
		}		
	}

	public String getTrustStore() {
		return this.trustStoreLocation;
	}
	
	/**
	 * For each broker in statistics.broker.list, or every broker key in BrokerList when the list
	 * is absent or all, reads the lower-cased broker-prefixed messageflow.statistics and
	 * broker.statistics values and stores them in BrokerList, passing null when a key is absent.
	 * In list mode a broker is remembered in monitoringLevelBrokers only when BrokerList accepts
	 * its message flow level; the broker statistics level is stored regardless.
	 */
	private void initMonitoringLevels(){	
		monitoringLevelBrokers = new ArrayList();
		BrokerList brokerlist = BrokerList.getInstance();
		String statbrklist = trimAll(getProperty("statistics.broker.list"));
		/**
		 * If specific brokers are listed in statistics.broker.list, the monitoring levels
		 * are set for those brokers only; otherwise (not specified or 'all') they are
		 * set for every known broker.
		 */
		if (statbrklist != null && !(statbrklist.equalsIgnoreCase("all"))) {
			String[] stats_broker_List = getList("statistics.broker.list");
			for (int i = 0 ; i < (stats_broker_List.length) ; i++)
			{
				String msgMonitoringLevel = getMsgFlwMonitoringLevel(stats_broker_List[i]);
				String brkMonitorinLevel = getBrkStsMonitoringLevel(stats_broker_List[i]);
				if(brokerlist.setMsgFlwMonitoringLevelOnOneBroker(stats_broker_List[i], msgMonitoringLevel)){
					monitoringLevelBrokers.add(stats_broker_List[i]);
				}
				brokerlist.setBrkStsMonitoringLevelOnOneBroker(stats_broker_List[i], brkMonitorinLevel);
			}
		}else {
			// The single marker all tells showPropertyTrace to print levels for every broker known
			// to BrokerList.
			monitoringLevelBrokers.add("all");            	
			//When all the brokers are taken for monitoring. 
			Set allBrokers = brokerlist.keySet();
			Iterator iterator = allBrokers.iterator();
			while(iterator.hasNext())
			{
				String bName = iterator.next().toString();//broker name
				String msgValue = getMsgFlwMonitoringLevel(bName);
				String brkValue = getBrkStsMonitoringLevel(bName);
				brokerlist.setMsgFlwMonitoringLevelOnOneBroker(bName, msgValue);                   
				brokerlist.setBrkStsMonitoringLevelOnOneBroker(bName, brkValue);
			}                
		}
	}

	/**
	 * Each recommended list is parsed only if at least one monitored broker has that statistics
	 * type at level recommended, so this depends on initMonitoringLevels having stored the levels.
	 */
	public void initRecommendedMetricList() {
		//Checking if recommended monitoring level is set only when Message Flow Statistics is being collected.
		if(checkRecommendedMonitoringLevel("MessageFlowStatistics")){
			getMFRecommendedList();//computing recommended metrics list of message flow
		}
		//Checking if recommended monitoring level is set only when Broker Statistics is being collected.
		if(checkRecommendedMonitoringLevel("BrokerStatistics")) {
			getBrokerRecommendedList();//computing recommended metrics list of broker            	
		}		
	}
	
	/*
	 * to check if there is any recommended monitoring level 
	 * for messageflow or broker statistics on any of the brokers. 
	 */
	private boolean checkRecommendedMonitoringLevel(String statisticsType){
		// Builds the monitored broker names the same way initMonitoringLevels does, then stops at
		// the first whose level stored in BrokerList equals recommended ignoring case. Any
		// statisticsType other than BrokerStatistics is treated as message flow statistics.
		BrokerList brokerList = BrokerList.getInstance();
		String statbrklist = trimAll(getProperty("statistics.broker.list"));
		ArrayList monitoredBrokers = new ArrayList();
		boolean result = false;
		if (statbrklist != null && !(statbrklist.equalsIgnoreCase("all"))) {
			String[] stats_broker_List = getList("statistics.broker.list");
			for (int i = 0 ; i < (stats_broker_List.length) ; i++)
			{				
				monitoredBrokers.add(stats_broker_List[i].trim());	
			}
		}else {			
			//When all the brokers are taken for monitoring. 
			Set brokerKeys = brokerList.keySet();
			Iterator allBrokers = brokerKeys.iterator();
			while(allBrokers.hasNext())
			{
				monitoredBrokers.add(allBrokers.next().toString().trim());
			}                
		}
		//monitoredBrokers contains the list of monitored brokers
		Iterator all_mon_Brokers = monitoredBrokers.iterator();
		while(all_mon_Brokers.hasNext())
		{			
			String monitoringLevel = null;					
			String brokerName = all_mon_Brokers.next().toString();          
			if(statisticsType.equalsIgnoreCase("BrokerStatistics"))
			{
				monitoringLevel = brokerList.getBrkStsMonitoringLevelOnOneBroker(brokerName);	               
				if(monitoringLevel.equalsIgnoreCase("recommended")){
					result = true;
					break;
				}
			}else{
				monitoringLevel = brokerList.getMsgFlwMonitoringLevelOnOneBroker(brokerName);
				if(monitoringLevel.equalsIgnoreCase("recommended")){
					result = true;
					break;
				}
			}			
		}

		return result;
	}

	public boolean monitoringLevel() {
		return false;
	}

	/**
	 * Splits recommended.metrics.messageflow.statistics on commas, logs the entries, and keeps
	 * those accepted by checkMFStatisticsMetrics in validMFRecommendeMetricList for the trace. A
	 * missing or blank value leaves MBMonitoringLevel untouched.
	 */
	public void getMFRecommendedList() {
		validMFRecommendeMetricList = new ArrayList();
		String Logmessage = "recommended.metrics.messageflow.statistics =  [";
		String tempList = getProperty("recommended.metrics.messageflow.statistics");
		tempList = trimAll(tempList);

		if( tempList == null || tempList.equals("")) {
			logger.debug("No metrics list is provided for [recommended.metrics.messageflow." +
					"statistics]. Assuming Default list of metrics for Message Flow Statistics");					
		} else {	
			// A negative limit keeps empty fields, so A,,B, gives four entries; the empty ones
			// become null through trimAll below and fail the check without being logged.
			MFrecommendedMetricList = tempList.split(",", -2);
			//printing the recommended metric list to the logger
			for (int i = 0 ; i < MFrecommendedMetricList.length ; i++){
				Logmessage = Logmessage.concat(MFrecommendedMetricList[i].trim());
				if(i < (MFrecommendedMetricList.length - 1) ){
					Logmessage = Logmessage.concat(",");
				}
			}
			logger.debug(Logmessage+"]");
			for (int i=0;i< MFrecommendedMetricList.length;i++) {
				MFrecommendedMetricList[i] = trimAll(MFrecommendedMetricList[i]);
				if (!checkMFStatisticsMetrics(MFrecommendedMetricList[i])) {
					if (MFrecommendedMetricList[i] != null ) {
						logger.debug("Metric name ["+MFrecommendedMetricList[i]+"] is invalid in [recommended.metrics.messageflow.statistics]");
					}
					continue;
				}else{
					validMFRecommendeMetricList.add(MFrecommendedMetricList[i]);
				}
			}
			// The whole trimmed array is handed over, including entries that failed the check,
			// rather than the filtered list.
			MBMonitoringLevel.setUsrRecmdMetricMFSts(MFrecommendedMetricList);
		}		
	}

	// method to check message flow metric is present or not
	public boolean checkMFStatisticsMetrics(String metric){
		// Accepts a name found among the values of the message flow metric maps or in
		// MFCalculatedMetrics, compared case-sensitively. The two node elapsed-time names are
		// matched ignoring case and lose their prefix first, so Node.Elapsed Time is looked up as
		// Elapsed Time.
		if(metric == null ){
			return false;
		}
		if(metric.equalsIgnoreCase("Node.Elapsed Time Average") || metric.equalsIgnoreCase("Node.Elapsed Time") )
		{
			metric = metric.substring(metric.indexOf('.') + 1);
		}

		if(MetricNameConstant.metricNameMap.containsValue(metric)
				|| MetricNameConstant.cpuMetricMap.containsValue(metric)
				|| MetricNameConstant.errorMetricMap.containsValue(metric)
				|| MetricNameConstant.commitMetricMap.containsValue(metric)
				|| MetricNameConstant.messageMetricMap.containsValue(metric)
				|| MetricNameConstant.nodeMetricMap.containsValue(metric)
				|| MetricNameConstant.MFCalculatedMetrics.contains(metric)){
			return true;
		}else{
			return false;
		}
	}

	/*
	 * This method is used to verify if the recommended metric list for
	 *  broker statistics is valid and print the recommended metric list to logger file.
	 */

	public void getBrokerRecommendedList() {
		// Same steps as getMFRecommendedList for recommended.metrics.broker.statistics, with each
		// entry validated against the values of brokerPerformanceMetricMap only.
		validBRKRecommendedMetricList = new ArrayList();
		String Logmessage = "recommended.metrics.broker.statistics =  [";
		String tempList = getProperty("recommended.metrics.broker.statistics");
		tempList = trimAll(tempList);

		if( tempList == null || tempList.equals("")) {
			logger.debug("No metrics list is provided for [recommended.metrics.broker.statistics]. Assuming Default list of metrics for Broker Statistics");	
			
		} else {
			BrokerrecommendedMetricList = tempList.split(",", -2);
			//printing the recommended metrics list to the logger
			for (int i = 0 ; i < BrokerrecommendedMetricList.length ; i++){
				Logmessage = Logmessage.concat(BrokerrecommendedMetricList[i].trim());
				if(i < (BrokerrecommendedMetricList.length - 1) ){
					Logmessage = Logmessage.concat(",");
				}
			}
			logger.debug(Logmessage+"]");
			for (int i=0;i< BrokerrecommendedMetricList.length;i++) {
				BrokerrecommendedMetricList[i] = trimAll(BrokerrecommendedMetricList[i]);
				if (!checkBrokerStatisticsMetrics(BrokerrecommendedMetricList[i])) {
					if (BrokerrecommendedMetricList[i] != null ) {
						logger.debug("Metric name ["+BrokerrecommendedMetricList[i]+"] is invalid in [recommended.metrics.broker.statistics]");
					}
					continue;
				}else{
					validBRKRecommendedMetricList.add(BrokerrecommendedMetricList[i]);
				}
			}
			MBMonitoringLevel.setusrRecmdMetricBrkSts(BrokerrecommendedMetricList);
		}      
	}       

	public boolean checkBrokerStatisticsMetrics(String metric){
		boolean result = false;
		if(metric == null ){
			return false;
		}
		result = MetricNameConstant.brokerPerformanceMetricMap.containsValue(metric);
		return result;
	}

	/**
	 * Reads mq.broker.list: absent or starting with all turns MQ display on for every broker and
	 * records all; a first entry of none records none and leaves BrokerList alone; otherwise each
	 * named broker is logged and kept only when setDisplayMQonbroker accepts it. Only the first
	 * entry is tested for all or none, so A,all is treated as a list of names.
	 */
	public void initMQList() {
		mqBrokerList = new ArrayList();
		BrokerList brokerlist = BrokerList.getInstance();
		String[] mq_broker_List = getList("mq.broker.list");
		if ((mq_broker_List == null || mq_broker_List[0].equalsIgnoreCase("all"))) {
			if (mq_broker_List == null){
				logger.debug("mq.broker.list is not specified. Assuming default value  =  all");
			}
			logger.debug("mq.broker.list =  all");
			brokerlist.setDisplayMQonall();
			mqBrokerList.add("all");
		} else if (mq_broker_List[0].equalsIgnoreCase("none")) {
			logger.debug("mq.broker.list =  none");
			mqBrokerList.add("none");
		} else {
			String brokerName;
			String str_broker_list = "mq.broker.list =  [";
			int i = 0;
			for (i = 0; i < mq_broker_List.length; i++) {
				brokerName = trimAll(mq_broker_List[i]);
				if (brokerName != null){
					str_broker_list += brokerName + ",";
					if (brokerlist.setDisplayMQonbroker(brokerName) && i <= (mq_broker_List.length - 1) ) {
							mqBrokerList.add(brokerName);
					}	
				}				
			}
			// Drops the comma left after the last name before closing the bracket.
			str_broker_list = str_broker_list.substring(0,str_broker_list.length()-1)+"]";			

			logger.debug(str_broker_list);
		}
	}

	/**
	 * With specific brokers in statistics.broker.list, keeps those known to BrokerList in
	 * statisticsBrokerList, then applies each broker's executiongroup property: absent or starting
	 * with all enables statistics for the whole broker, otherwise each non-blank group is enabled
	 * on its own and the ones BrokerList accepts are logged. When the list is absent or all,
	 * statistics are enabled everywhere.
	 */
	public void initExecGrpList() {
		statisticsBrokerList = new ArrayList();
		String brokerName = "";
		BrokerList brokerList = BrokerList.getInstance();
		BrokerList brokerlist = BrokerList.getInstance();
		String statbrklist = trimAll(getProperty("statistics.broker.list"));
		// statistics.broker.list can be "all" or a comma separated list of brokers
		if (statbrklist != null && !(statbrklist.equalsIgnoreCase("all"))) {
			// BRK1.executiongroup = "EG1,EG2" , "ALL" ..etc.
			
			String[] stats_broker_List = getList("statistics.broker.list");
			// Counting from 1 lets the last name go into the log text without a trailing comma.
			for(int i = 1 ; i <= stats_broker_List.length ; i++){
				String temp = stats_broker_List[i-1].trim();
				brokerName = brokerName.concat(temp);
				if(i != stats_broker_List.length){
					brokerName	= brokerName.concat(",");
				}
				// Brokers that are not keys of BrokerList are still processed below but left out
				// of this list.
				if(brokerList.containsKey(temp)){
					statisticsBrokerList.add(temp);
				}								
			}
			logger.debug("statistics.broker.list = ["+brokerName+"]");

			for (int i = 0; i < stats_broker_List.length; i++) {
				String exeGrpValue = new String("");
				brokerName = trimAll(stats_broker_List[i]);
				String[] exeGrp = getExecution_Group(brokerName);
				if (exeGrp != null) {
					// continue skips the log line below, so a broker set to all is not logged,
					// unlike a broker with no executiongroup property.
					if (exeGrp[0].equalsIgnoreCase("all")) {
						brokerlist.setStatisticsOnForBroker(brokerName);
						exeGrpValue = "all" ;
						continue;
					} else {
						// Example: EG1, ,EG2 gives EG1, a blank entry that trimAll turns into null
						// and is skipped, and EG2.
						for (int j = 0; j < exeGrp.length; j++) {
							String one_exec_grp = exeGrp[j];
							one_exec_grp = trimAll(one_exec_grp);
							if ((one_exec_grp != null) && (!one_exec_grp.equalsIgnoreCase(""))) {
								if(brokerlist.setStatisticsOnOneExecutionGroup(brokerName, one_exec_grp)){
									if (exeGrpValue.length() == 0) {
										exeGrpValue = exeGrpValue.concat(one_exec_grp);
									}else {
										exeGrpValue = exeGrpValue.concat("," + one_exec_grp);
									}
								}
							}
						}
					}
				} else {
					// BRK1.executiongroup not specified
					brokerlist.setStatisticsOnForBroker(brokerName);
					exeGrpValue = "all" ;
				}
				if(exeGrpValue.length() != 0){
					logger.debug(brokerName +".executiongroup"+" = "+exeGrpValue);
				}	
			}
		} else {
			if (statbrklist == null){
				logger.debug("statistics.broker.list is not specified. Assuming default value  =   all");
			}
			logger.debug("statistics.broker.list =  all");
			logger.debug("statistics.broker.list is set to all,assuming value 'all' for '.executiongroup' properties for all brokers.");            
			brokerlist.setStatisticsonall();
			statisticsBrokerList.add("all");
		}
	}
	

	/**
	 * Filling the execution group details on a broker basis
	 */
	public void initExecGroups(QueueManagerProperties qmProperties){
		// Per-broker form of the execution group step of initExecGrpList, for the broker named by
		// getBrokerIdentifier; here a broker set to all is logged as well.
		BrokerList brokerlist = BrokerList.getInstance();		
		String brokerName = qmProperties.getBrokerIdentifier();		
		String exeGrpValue = new String("");
		String[] exeGrp = getExecution_Group(brokerName);
		if (exeGrp != null) {
			if (exeGrp[0].equalsIgnoreCase("all")) {
				brokerlist.setStatisticsOnForBroker(brokerName);
				exeGrpValue = "all" ;
			} else {
				for (int j = 0; j < exeGrp.length; j++) {
					String one_exec_grp = exeGrp[j];
					one_exec_grp = trimAll(one_exec_grp);
					if ((one_exec_grp != null) && (!one_exec_grp.equalsIgnoreCase(""))) {
						if(brokerlist.setStatisticsOnOneExecutionGroup(brokerName, one_exec_grp)){
							if (exeGrpValue.length() == 0) {
								exeGrpValue = exeGrpValue.concat(one_exec_grp);
							}else {
								exeGrpValue = exeGrpValue.concat("," + one_exec_grp);
							}
						}
					}
				}
			}
		} else {
			// BRK1.executiongroup not specified
			brokerlist.setStatisticsOnForBroker(brokerName);
			exeGrpValue = "all" ;
		}
		if(exeGrpValue.length() != 0){		
			logger.debug(brokerName +".executiongroup"+" = "+exeGrpValue);
		} 
	}

	/**
	 * Reads node.type.list: absent, or a first entry that is empty, defaults to JniNode; none
	 * switches node statistics off; all records all; otherwise each name passing testNodeTypeValid
	 * is added. Statistics stay on only if node_list is non-empty, and that size test also counts
	 * entries left by earlier calls.
	 */
	public void initNodeStatistics() {
		String[] str_node_list = getList("node.type.list");
		// A value made only of commas, such as a single comma, reduces to one empty entry in
		// getList and takes this default.
		if ((str_node_list == null || str_node_list[0].equalsIgnoreCase(""))) {
			logger.debug("node.type.list is not specified. Assuming default value  = JniNode");
			node_list.add("JniNode");
			nodeStatistics = true;
		} else if (str_node_list[0].equalsIgnoreCase("none")) {
			logger.debug("node.type.list = none");
			nodeStatistics = false;
		} else if (str_node_list[0].equalsIgnoreCase("all")){
			logger.debug("node.type.list = all");
			node_list.add("all");
			nodeStatistics = true;
		}		
		else {
			String one_node;
			int j = 0;
			logger.debug("node.type.list = ");
			for (int i = 0; i < str_node_list.length; i++) {
				one_node = trimAll(str_node_list[i]);
				if(testNodeTypeValid(one_node)){
					j++;
					logger.debug("Monitored node type["+j+"]"+" = "+one_node);					
					node_list.add(one_node);
				}
				else {
					logger.debug("Monitored node type = ["+one_node+"] is not valid. Ignored.");
				}
			}			
			if (node_list.size() > 0) {
				nodeStatistics = true;
			} else {
				nodeStatistics = false;
			}
		}
	}
	
	private boolean testNodeTypeValid(String nodetype)
	{
		// A node type is valid when it appears in any of the six node category collections of
		// MetricNameConstant.
		boolean result  = false;
		if(MetricNameConstant.inputOutputNode.contains(nodetype)){
			return true;
		}
		if(MetricNameConstant.messageManipulationTransformationNode.contains(nodetype)){
			return true;
		}
		if(MetricNameConstant.collatingRequestsNode.contains(nodetype)){
			return true;
		}
		if(MetricNameConstant.decisionMakingNode.contains(nodetype)){
			return true;
		}
		if(MetricNameConstant.subflowIdentificationNode.contains(nodetype)){
			return true;
		}
		if(MetricNameConstant.ErrorHandlingAndReportingNode.contains(nodetype)){
			return true;
		}

		return result;
	}


	/**
	 * static.delaytime is in seconds and must parse as an integer in 15..3600; anything else,
	 * including an absent key or trailing spaces since the value is not trimmed, becomes 1800.
	 * Example: 10 gives 1800 and then 1800000 ms; 600 gives 600000 ms.
	 */
	public void initDelays() {
		int absolute_min_value = 15;
		int absolute_max_value = 3600;
		int default_value = 1800;
		boolean isvalid = true;
		String str_static_delay_time = getProperty("static.delaytime");
		try {
			static_delay_time = new Integer(str_static_delay_time).intValue();
		}catch (NumberFormatException ex) {
			logger.debug("static.delaytime is not specified or not valid. Assuming default value  = "
					+ default_value + " Seconds.");
			static_delay_time = default_value;
			isvalid = false;
		}
		if (static_delay_time < absolute_min_value || static_delay_time > absolute_max_value) {
			logger.debug("static.delaytime not in valid range. Assuming default value  = "
					+ default_value + " Seconds.");
			static_delay_time = default_value;
			isvalid = false;
		}
		if (isvalid == true)
			logger.debug("static.delaytime" +" = "+static_delay_time + " Seconds.");
		// Conversion from seconds to milliseconds
		static_delay_time = static_delay_time * 1000;
		// The message flow performance delay is always reset to zero here; no property feeds it.
		mf_performance_delay_time = 0;
	}

	/**
	 * A separate JMS connection is used only when jms.broker.host, queue.manager and port are all
	 * non-blank and the port parses into 0..65535; otherwise the CMP host, queue manager and port
	 * are copied in and qm_shared stays true. The channel defaults to SYSTEM.DEF.SVRCONN in either
	 * case.
	 */
	public void initJmsConnection() {
		// determine the source for the JMS connection

		boolean valid = true;

		jms_host = trimAll(getProperty("jms.broker.host"));
		jms_qmgr = trimAll(getProperty("jms.broker.queue.manager"));
		String str_port = trimAll(getProperty("jms.broker.port"));
		jms_channel = trimAll(getProperty("jms.broker.channel"));
		if(jms_channel == null || jms_channel.length() == 0){
			jms_channel = "SYSTEM.DEF.SVRCONN";//Setting default receiver channel
			logger.info("JMS channel is not mentioned in MBMonitor.properties. Using SYSTEM.DEF.SVRCONN channel");
		}

		if (jms_host == null || jms_qmgr == null || str_port == null || jms_host.equalsIgnoreCase("") == true
				|| jms_qmgr.equalsIgnoreCase("") == true || str_port.equalsIgnoreCase("") == true) {
			valid = false;
			logger.debug("JMS connection not specified - using CMP for JMS connection.");
		} else {
			try {
				jms_port = new Integer(str_port).intValue();
				// An out-of-range port still lets the character set be parsed; the port itself is
				// replaced by the CMP port below.
				if (jms_port < 0 || jms_port > 65535) {
					valid = false;
					logger.debug("JMS port out of range - using CMP for JMS connection.");
				}					
				// The default -1 applies only when the key is absent; a present but blank value
				// becomes null through trimAll and parseInt then throws, which, like a non-numeric
				// value, falls back to CMP.
				String str_characterSet = trimAll(getProperty("jms.broker.character.set", "-1") );					
				characterSet = Integer.parseInt(str_characterSet);
				if (characterSet < 0) {
					logger.debug("JMS Queue Manager's characterSet not specified - using default for JMS connection.");
				}					
			} catch (NumberFormatException ex){
				valid = false;
				logger.debug("JMS port not numeric -s using CMP for JMS connection.");
			}
		}

		// The fallback relies on validateCMPProperties having filled the static CMP fields; the
		// character set keeps whatever was parsed.
		if (valid == false) {
			qm_shared = true;
			jms_port = port;
			jms_host = host;
			jms_qmgr = qmgr;
			jms_channel = getJmsChannel();
		} else {
			qm_shared = false;
		}
		logger.debug("JMS Connection = ["+jms_host+","+jms_qmgr+","+jms_port+","+jms_channel+"]");
	}

	/**
	 * Returns null when the property is absent or blank. Otherwise entries are trimmed and empty
	 * ones dropped, except that a trailing comma leaves one empty last entry: a leading-comma
	 * value such as , A , ,B gives A and B, while A,B, gives A, B and an empty string.
	 */
	private String[] getList(String name) {

		String[] trimmedList = null;
		String trimmedValue = "";
		String value = getProperty(name);
		value = trimAll(value);
		if (value == null)
			return (null);
		String[] List = value.split(",", -2);
		for (int i = 0; i < List.length; i++) {
			String temp = List[i].trim();
			trimmedValue = trimmedValue.concat(temp);
			if (!temp.equals("") && i != (List.length - 1)){				
				trimmedValue	= trimmedValue.concat(",");
			}
		}
		trimmedList = trimmedValue.split(",", -2);	
		return (trimmedList);
	}

	/**
	 * Splits the broker-prefixed executiongroup value on commas, keeping empty and untrimmed
	 * fields for the callers to clean; null when the key is absent or blank.
	 */
	private String[] getExecution_Group(String BrokerName) {
		String temp = getProperty(BrokerName+ ".executiongroup");
		temp = trimAll(temp);
		if(temp == null )
			return null;
		String exegrp[] = temp.split(",", -2);		
		return (exegrp);

	}

	/**
	 * Returns the trimmed, lower-cased level, or null when the broker-prefixed
	 * messageflow.statistics key is absent or blank.
	 */
	public String getMsgFlwMonitoringLevel(String brokerName) {            
		String level = getProperty(brokerName+ ".messageflow.statistics");
		level = trimAll(level);
		if(level != null){
			level = level.toLowerCase();
		}	
		return level;

	}

	/**
	 * Same as getMsgFlwMonitoringLevel for the broker-prefixed broker.statistics key.
	 */
	public String getBrkStsMonitoringLevel(String brokerName) {            
		String level = getProperty(brokerName+ ".broker.statistics");
		level = trimAll(level);
		if(level != null){
			level = level.toLowerCase();
		}
		return level;

	}
	/**  
     *
     * Removes all white space from the start and end of the string.
     *  
     * @param string The string to trim leading and trailing white space off
     * @return A string with any leading and trailing white space removed, or null if nothing is left.
     */           
	public static String trimAll(String string)  
    {                
		// Example: null, an empty string and a string of only spaces or tabs all give null, while
		// a padded BRK1 gives BRK1; a null result therefore covers every blank case.
		if (string == null)  
		{                        
			return null;                
		}                
		else           
		{                
			string = string.trim();                
			if (string.length() == 0)                
			{                        
				return null;                
			}                
			else                
			{                
				char[] c = string.toCharArray();                
				int length = c.length;                
				while (c[length-1] <= 0x20)                
				{                        
					length = length - 1;              
				}  
				return string.substring(0,length);
			} 
		} 
    } 

	//To check null or empty string in mq.broker.monitor.list in MBMonitor_7.properties file
	private int validateMQBrokerList(){
		// Version 7 validation only requires mq.broker.monitor.list to have a non-blank value; its
		// entries are not checked here.
		String mqBrokerList = trimAll(getProperty("mq.broker.monitor.list"));
		if(mqBrokerList != null && !mqBrokerList.equalsIgnoreCase("")){			
			return 0;
		}		
		return -1;
	}
	
	// To display all the details of Brokers
	private void showPropertyTrace() {
		// Writes one info message listing the effective settings, defaults included, then clears
		// and releases the lists built by initRest, so getMQBrokerList and getStatisticsBrokerList
		// return null afterwards.
		String newLineTab = "\n\t";
		String cmpCipherSpec = null;
		String jmsCipherSpec = null;
		String keyStorePath = null ;
		String trustStorePath = null;
		BrokerList brokerList = BrokerList.getInstance();
		StringBuilder logMessage = new StringBuilder();
		logMessage.append(newLineTab);
		
		// For version 7 the trace shows each instance's host, port and queue manager from
		// mq.broker.monitor.list in place of the CMP and JMS keys.
		if (!wmbV7) {
			logMessage.append("configuration.manager.host");
			logMessage.append(" = ");
			logMessage.append(getCmpHost());

			logMessage.append(newLineTab);
			logMessage.append("configuration.manager.queue.manager");
			logMessage.append(" = ");
			logMessage.append(getCmpQueueManager());

			logMessage.append(newLineTab);
			logMessage.append("configuration.manager.port");
			logMessage.append(" = ");
			logMessage.append(getCmpPort());
			
			logMessage.append(newLineTab);
			logMessage.append("jms.broker.channel");
			logMessage.append(" = ");
			logMessage.append(getJmsChannel());
		} else {			
			
			String mqBrokerList = trimAll(getProperty("mq.broker.monitor.list"));
			logMessage.append("mq.broker.monitor.list");
			logMessage.append(" = ");
			logMessage.append(mqBrokerList);

			// getWMBList returns null when mq.broker.monitor.list is absent; validateMQBrokerList
			// rejects that case when the instance is built.
			List<String> mqBrokerMonitorList = getWMBList();
			String wmbKey = "";
			String wmbVal = "";

			for (String wmbInstanceName : mqBrokerMonitorList) {

				logMessage.append(newLineTab);
				wmbKey = wmbInstanceName + ".host";
				logMessage.append(wmbKey);
				logMessage.append(" = ");
				wmbVal = getWMBProp(wmbKey);
				logMessage.append(wmbVal);				

				logMessage.append(newLineTab);
				wmbKey = wmbInstanceName + ".port";
				logMessage.append(wmbKey);
				logMessage.append(" = ");
				wmbVal = getWMBProp(wmbKey);
				logMessage.append(wmbVal);				

				logMessage.append(newLineTab);
				wmbKey = wmbInstanceName + ".queue.manager";
				logMessage.append(wmbKey);
				logMessage.append(" = ");
				wmbVal = getWMBProp(wmbKey);
				logMessage.append(wmbVal);				
				logMessage.append(newLineTab);
			}

		}
		logMessage.append(newLineTab);
		logMessage.append("mq.broker.list");
		logMessage.append(" = ");
		logMessage.append(getMQBrokerList());
		
		logMessage.append(newLineTab);
		logMessage.append("statistics.broker.list");
		logMessage.append(" = ");
		logMessage.append(getStatisticsBrokerList());

		if (!wmbV7) {
			logMessage.append(newLineTab);
			logMessage.append("jms.broker.host");
			logMessage.append(" = ");
			logMessage.append(getJmsHost());

			logMessage.append(newLineTab);
			logMessage.append("jms.broker.queue.manager");
			logMessage.append(" = ");
			logMessage.append(getJmsQmgr());

			logMessage.append(newLineTab);
			logMessage.append("jms.broker.port");
			logMessage.append(" = ");
			logMessage.append(getJmsPort());
		}

		// Only brokers with at least one monitored execution group in BrokerList are listed.
		Set brokerKeys = brokerList.keySet();
		Iterator allBrokers = brokerKeys.iterator();

		while(allBrokers.hasNext())
		{
			String brokerName = (String)allBrokers.next();
			Vector monitoredExeGrp = brokerList.getMonitoredExecutionGroups(brokerName);
			if(monitoredExeGrp != null && monitoredExeGrp.size() != 0){
				logMessage.append(newLineTab);
				logMessage.append(brokerName);
				logMessage.append(".executiongroup");
				logMessage.append(" = ");
				logMessage.append(monitoredExeGrp);
			}
		}

		logMessage.append(newLineTab);
		logMessage.append("node.type.list");
		logMessage.append(" = ");
		logMessage.append(getNodeList());

		logMessage.append(newLineTab);
		logMessage.append("static.delaytime");
		logMessage.append(" = ");
		logMessage.append(getStatic_Delay_time()/1000);//delay time printed in seconds
		logMessage.append(" Seconds");

		if(isEnableCMPSSL()){
			logMessage.append(newLineTab);
			logMessage.append("cmp.ssl");
			logMessage.append(" = ");
			logMessage.append("enable");
		} else {
			logMessage.append(newLineTab);
			logMessage.append("cmp.ssl");
			logMessage.append(" = ");
			logMessage.append("disable");
		}
		
		if(isEnableJMSSSL()){
			logMessage.append(newLineTab);
			logMessage.append("jms.ssl");
			logMessage.append(" = ");
			logMessage.append("enable");
		} else {
			logMessage.append(newLineTab);
			logMessage.append("jms.ssl");
			logMessage.append(" = ");
			logMessage.append("disable");
		}
		
		if(wmbV7 && isEnableBrokerSSL()){
			String brokerCipherSpec = getBrokerCipherSpec();
			if(brokerCipherSpec != null){
				logMessage.append(newLineTab);
				logMessage.append("broker.connection.ssl.cipherspec");
				logMessage.append(" = ");
				logMessage.append(brokerCipherSpec);						
			}
		}
		
		// Store paths are read back from the JVM system properties, so they show values set either
		// by MQMonitor or by this class.
		if ( isEnableCMPSSL() || isEnableJMSSSL()) {
			jmsCipherSpec = getJMSCipherSpec();
			cmpCipherSpec = getCMPCipherSpec();
			trustStorePath = System.getProperty("javax.net.ssl.trustStore");
			keyStorePath   = System.getProperty("javax.net.ssl.keyStore");	
			if (cmpCipherSpec != null ) {
				logMessage.append(newLineTab);
				logMessage.append("cmp.connection.ssl.cipherspec");
				logMessage.append(" = ");
				logMessage.append(cmpCipherSpec);		
			}		
			if (jmsCipherSpec != null ) {
				logMessage.append(newLineTab);
				logMessage.append("jms.connection.ssl.cipherspec");
				logMessage.append(" = ");
				logMessage.append(jmsCipherSpec);						
			}
			if(trustStorePath!=null){
				logMessage.append(newLineTab);
				logMessage.append("truststore.path");
				logMessage.append(" = ");
				logMessage.append(trustStorePath);	
			}
			if(keyStorePath!=null){
				logMessage.append(newLineTab);
				logMessage.append("keystore.path");
				logMessage.append(" = ");
				logMessage.append(keyStorePath);				
			}
		}
		
		/**
		 * In case all brokers are being monitored, the monitoring levels of every known broker are printed.
		 */
		if(monitoringLevelBrokers.contains("all")){	
			brokerKeys = brokerList.keySet();
			allBrokers = brokerKeys.iterator();
			while(allBrokers.hasNext())
			{
				String brokerName = allBrokers.next().toString(); 

				String monLevelMsgflw = brokerList.getMsgFlwMonitoringLevelOnOneBroker(brokerName);
				logMessage.append(newLineTab);
				logMessage.append(brokerName);
				logMessage.append(".messageflow.statistics");
				logMessage.append(" = ");
				logMessage.append(monLevelMsgflw);

				String monLevelBrk = brokerList.getBrkStsMonitoringLevelOnOneBroker(brokerName);
				logMessage.append(newLineTab);
				logMessage.append(brokerName);
				logMessage.append(".broker.statistics");
				logMessage.append(" = ");
				logMessage.append(monLevelBrk);
			}
		}
		else{
			Iterator iteratorObj = monitoringLevelBrokers.iterator();
			while(iteratorObj.hasNext())
			{
				String brokerName = iteratorObj.next().toString(); 
				/*message flow*/
				String monLevelMsgflw = brokerList.getMsgFlwMonitoringLevelOnOneBroker(brokerName);
				logMessage.append(newLineTab);
				logMessage.append(brokerName);
				logMessage.append(".messageflow.statistics");
				logMessage.append(" = ");
				logMessage.append(monLevelMsgflw);
				/*broker*/
				String monLevelBrk = brokerList.getBrkStsMonitoringLevelOnOneBroker(brokerName);
				logMessage.append(newLineTab);
				logMessage.append(brokerName);
				logMessage.append(".broker.statistics");
				logMessage.append(" = ");
				logMessage.append(monLevelBrk);
			}
		}
		// Re-checks the stored levels, so a recommended list is printed under the same condition
		// that made initRecommendedMetricList build it.
		if(checkRecommendedMonitoringLevel("MessageFlowStatistics")){
			logMessage.append(newLineTab);
			logMessage.append("recommended.metrics.messageflow.statistics");
			logMessage.append(" = ");
			logMessage.append(validMFRecommendeMetricList);
		}
		if(checkRecommendedMonitoringLevel("BrokerStatistics")){
			logMessage.append(newLineTab);
			logMessage.append("recommended.metrics.broker.statistics");
			logMessage.append(" = ");
			logMessage.append(validBRKRecommendedMetricList);
		}
		logger.info("MBMonitor Property-Value with all default values."+logMessage);
		
		// Afterwards every list is null except validBRKRecommendedMetricList, which is only
		// cleared.
		mqBrokerList.clear();
		statisticsBrokerList.clear();
		monitoringLevelBrokers.clear();
		if(validMFRecommendeMetricList!=null)
			validMFRecommendeMetricList.clear();
		if(validBRKRecommendedMetricList!=null)
			validBRKRecommendedMetricList.clear();
		
		mqBrokerList = null;
		statisticsBrokerList = null;
		monitoringLevelBrokers=null;
		validMFRecommendeMetricList=null;
	}

	/**
	 * The key part is appended without a separator, so it must carry its own dot: BRK1 with .host
	 * reads BRK1.host.
	 */
	public String getWMBProperty(String wmbInstanceName, String key) {
		return getWMBProp(wmbInstanceName + key);
	}

	/**
	 * Unlike trimAll, a blank value comes back as an empty string rather than null.
	 */
	public String getWMBProp(String key) {
		String result = this.getProperty(key);
		if (result != null) {
			return result.trim();
		}
		return result;
	}

	public List getWMBList() {
		return getStringList("mq.broker.monitor.list", ",");
	}

	/**
	 * Returns null when the key is absent and an empty list when it is blank; otherwise the
	 * trimmed non-empty items in order, so A, ,B, gives A and B. The separator is used as a
	 * regular expression by String.split.
	 */
	public List getStringList(String key, String separator) {
		List result = null;
		String listStr = this.getProperty(key);
		if (listStr != null) {
			result = new LinkedList();
			listStr = listStr.trim();
			if (!listStr.equals("")) {
				String[] list = listStr.split(separator, -2);
				for (int i = 0; i < list.length; i++) {
					String trimmedListItemStr = list[i].trim();
					if (!trimmedListItemStr.equals("")) {
						result.add(trimmedListItemStr);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Replaces the shared instance that later getInstance calls return or compare against.
	 */
	public static void setBrokerproperties(BrokerProperties brkprop) {
		brokerproperties = brkprop;
	}
}
