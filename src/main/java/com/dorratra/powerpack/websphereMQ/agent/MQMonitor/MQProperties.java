package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation.Constants;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation.UpgradeProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Monitor configuration, held as one shared instance that is rebuilt when the properties file's
 * modification time changes.
 */
public class MQProperties extends Properties {

	private Logger logger = Logger.getLogger(MQProperties.class);

	private static MQProperties _instance = null;
	private boolean initialized = false;
	private static final char COMMENTCHAR = '#';
	private static final String SUBKEY_DELIMTER = ",";
	private static final String KEY_VALUE_DELIMTER = ":";	
	private static final String REQUIRED_EPAP_MQ_PROPERTIES_FILENAME = "epaMQMonitor.properties";
	private static final String OLD_EPAP_MQ_PROPERTIES_FILENAME = "MQMonitor.properties";	
	public static final String MONITOR_MANAGER = ".monitor.manager";
	public static final String MONITOR_QUEUE = ".monitor.queue";
	public static final String MONITOR_CHANNEL = ".monitor.channel";	
	public static final String MONITOR_CHANNELINITIATOR =".monitor.channelinitiator";
	public static final String MONITOR_PAGESET =".monitor.pagesets";
	public static final String MONITOR_LOG =".monitor.log";
	public static final String RECOMENDED_METRIC_MANAGER ="recommended.metrics.manager";
	public static final String RECOMENDED_METRIC_QUEUE ="recommended.metrics.queue";
	public static final String RECOMENDED_METRIC_CHANNEL ="recommended.metrics.channel";	
	public static final String RECOMENDED_METRIC_CHANNELINITIATOR ="recommended.metrics.channelinitiator";	
	public static final String RECOMENDED_METRIC_PAGESETS ="recommended.metrics.pagesets";
	public static final String RECOMENDED_METRIC_LOG ="recommended.metrics.log";
	
	// Last Modified Time
	private static long lastModifiedTime = -1;
	private static  boolean propertiesFileUpgraded = false;
	private static String propLoc;
	// File name whose modification time is watched for reloads
	private static String watchedFileName = OLD_EPAP_MQ_PROPERTIES_FILENAME;
	
	protected MQProperties()
	{
		
		// The "Properties" system property is used as a plain prefix to the file name, so it must
		// end with a path separator; if it is unset, the prefix is the text "null".
		propLoc = System.getProperty("Properties");
		InputStream file = null;
		String loadedName = REQUIRED_EPAP_MQ_PROPERTIES_FILENAME;
		//Generate an IOException to use in the case where we're unable to locate the file
		IOException fakeIOException = new IOException();
		//Try the properties file epaMQMonitor.properties from the classpath
		try{
			file = getClass().getClassLoader().getResourceAsStream(propLoc + REQUIRED_EPAP_MQ_PROPERTIES_FILENAME);
			if(file == null){
				//If unable to find file, throw an exception so we go to the next step and try the old filename
				throw fakeIOException;
			}
			logger.info("Found configuration file " + propLoc + REQUIRED_EPAP_MQ_PROPERTIES_FILENAME + " which will be used in preference to and instead of " + OLD_EPAP_MQ_PROPERTIES_FILENAME);
		}
		//If that one isn't available, try reading the file from the filesystem, if that fails, 
		//try reading from the classpath a file with the old name, if that fails, read the old name from the file system
		catch(IOException ex1){
			try{
				file = new FileInputStream(propLoc + REQUIRED_EPAP_MQ_PROPERTIES_FILENAME);
				if(file == null){
					//If unable to find file, throw an exception so we go to the next step and try the old filename
					throw fakeIOException;
				}
				logger.info("Found configuration file " + propLoc + REQUIRED_EPAP_MQ_PROPERTIES_FILENAME + " which will be used in preference to and instead of " + OLD_EPAP_MQ_PROPERTIES_FILENAME);
			}
			catch(IOException ex2){
				loadedName = OLD_EPAP_MQ_PROPERTIES_FILENAME;
				try{
					file = getClass().getClassLoader().getResourceAsStream(propLoc + OLD_EPAP_MQ_PROPERTIES_FILENAME);
					if(file == null){
						//If unable to find file, throw an exception so we report a failed load.
						throw fakeIOException;
					}
				}
				catch (IOException ex3){
					try{
						file = new FileInputStream(propLoc + OLD_EPAP_MQ_PROPERTIES_FILENAME);
						if(file == null){
							//If unable to find file, throw an exception so we report a failed load.
							throw fakeIOException;
						}
					}
					catch(IOException e){
						logger.error("Failed to load properties file (" + OLD_EPAP_MQ_PROPERTIES_FILENAME 
								+ ").  Make sure that it is on the classpath.");
						// Returns with initialized still false, so instance() discards this
						// object.
						return;
					}
				}
			}
		}
		
		try
		{
			load( file );
			file.close();
			// A monitor list containing ":" or "=" leaves the object uninitialized even though its
			// properties were loaded.
			if ( !validateMonitorList())
			{
				logger.error("Failed to load properties file ("+OLD_EPAP_MQ_PROPERTIES_FILENAME+"). Make sure that there are no special characters like \":\" or \"=\" in the mq.monitor.list property");
				return;
			}
			initialized = true;
			// The change time is taken from the file on disk with the name that was loaded, even
			// when a classpath resource was the one loaded. If that file is missing,
			// lastModified() returns 0.
			watchedFileName = loadedName;
			lastModifiedTime = new File(propLoc + loadedName).lastModified();
			
		}
		catch(IOException e)
		{
			logger.error("Failed to load properties file ("+OLD_EPAP_MQ_PROPERTIES_FILENAME+").  Make sure that it is on the classpath.");
		}
	}


	/**
	 * validateMonitorList will return false if mq.monitor.list has any special
	 * characters like ":" or "="
	 * 
	 * @return boolean
	 */
	public boolean validateMonitorList()
	{
		String list = getMQProperty("mq.monitor.list");
		if ( list != null )
		{
			if (list.indexOf(":") != -1 || list.indexOf("=") != -1 )
			{
				return false;
			}
		}
		return true;
	}


	/**
	 * Returns null if the upgrade step fails or if the first load does not initialize. After that,
	 * a failed reload keeps the previous instance.
	 */
	public static MQProperties instance()
	{
		if (_instance == null)
		{
			if(!propertiesFileUpgraded)
			{
				// The upgrade is tried on every call until it succeeds once.
				boolean upgraded = UpgradeProperty.upgradetMQProperties();
				if(!upgraded)
					return null;
				propertiesFileUpgraded = true;
			}
			
			MQProperties mQProperties = new MQProperties();
			if ( mQProperties != null && mQProperties.initialized )
			{
				_instance = mQProperties;
			}
			
		}
		else {
            // If the loaded properties file is modified create a new instance of MQProperties
			long tempLastModifiedTime = new File(propLoc + watchedFileName).lastModified();
			// A first value of -1 means no load has finished, so reloads are never triggered by a
			// change time.
			if ( lastModifiedTime != -1 && lastModifiedTime != tempLastModifiedTime )
			{
				MQProperties mQProperties = new MQProperties();
				if ( mQProperties != null && mQProperties.initialized )
				{
					_instance = null;
					_instance = mQProperties;
				}
			}
		}
		return _instance;
	}

	/**
	 * 
	 * @return Returns true if startup sequence was not interrupted due to some error
	 */
	public boolean isInitialized(){
		return initialized;
	}
	
	public List getMonitorList()
	{
		// The "mq.monitor.list" key takes priority over "EPA.MQ.monitor.list". The result is never
		// null.
		List tempList = getStringList("mq.monitor.list", SUBKEY_DELIMTER);
		if(tempList ==null){
			// try the older property name before defaulting to a new LinkedList
			tempList = getStringList("EPA.MQ.monitor.list", SUBKEY_DELIMTER);
			if(tempList == null){
				tempList = new LinkedList();
			}
		}
		return tempList;
	}
	
	/**
	 * Maps the setting to 0 never, 1 minimum, 2 recommended or 3 full. getTrimmedString turns an
	 * empty value into defaultStr, so defaultStr must not be null or toLowerCase throws.
	 */
	public int getMonitoringVisibility(String qmInstanceName, String driver, String defaultStr){
//		values for the <qmname>.monitor.<resource type> property:
//
//		never - no metrics are monitored
//		minimum - legacy metrics only
//		recommended - useful metrics that may impact performance
//		full - all available metrics monitored for the resource type
//		true (deprecated: recommended)
//		false (deprecated: never)
//		anything else is interpreted as recommended

		String monitor_key = qmInstanceName + ".monitor." + driver;
		String monitoringVisibilityStr = getTrimmedString(monitor_key, defaultStr).toLowerCase();
		if(monitoringVisibilityStr.equals("never")){
			logger.info("Configuration property " + monitor_key + " has value " + monitoringVisibilityStr 
					+ " which will be interpreted as " + "never");
			return 0;
		} else if(monitoringVisibilityStr.equals("minimum")){
			logger.info("Configuration property " + monitor_key + " has value " + monitoringVisibilityStr 
					+ " which will be interpreted as " + "minimum");
			return 1;
		} else if(monitoringVisibilityStr.equals("recommended")){
			logger.info("Configuration property " + monitor_key + " has value " + monitoringVisibilityStr 
					+ " which will be interpreted as " + "recommended");
			return 2;
		} else if(monitoringVisibilityStr.equals("full")) {
			logger.info("Configuration property " + monitor_key + " has value " + monitoringVisibilityStr 
					+ " which will be interpreted as " + "full");
			return 3;
		} else if(monitoringVisibilityStr.equals("false")) {
			logger.info("Configuration property " + monitor_key + " has value " + monitoringVisibilityStr 
					+ " which will be interpreted as " + "never");
			return 0;
		} else if(monitoringVisibilityStr.equals("true")) {
			logger.info("Configuration property " + monitor_key + " has value " + monitoringVisibilityStr 
					+ " which will be interpreted as " + "recommended");
			return 2;
		}
		logger.info("Configuration property " + monitor_key + " has value " + monitoringVisibilityStr 
				+ " which will be interpreted as " + "recommended");
		return 2;
	}
	
	/**
	 * Keys look like ":name" and all start as FALSE; e.g. "a,b" gives {":a"=FALSE, ":b"=FALSE}.
	 */
	public Map getRecommendedMonitoringList(String driver){
		// each entry of recommended.metrics.<driver> is stored with a ":" prefix
		Map readMap = new HashMap();		
		String tempStr; 
		List tempList = getStringList("recommended.metrics."+driver, SUBKEY_DELIMTER);
		String suffixString = null;
		if(tempList !=null){
			for (int i = 0; i < tempList.size(); i++) {
				suffixString = (String)tempList.get(i);
				tempStr = ":" + suffixString;
				readMap.put(tempStr, Boolean.FALSE);
			}
		}
		return readMap;
	}
	
    public String getMQProperty(String key) { return getTrimmedString(key); }
	public String getMQProperty(String qmInstanceName, String key)
	{
		return getTrimmedString(qmInstanceName + key);
	}

	public int getMQProperty(String qmInstanceName, String key, int defaultValue)
	{
		return getIntValue(qmInstanceName + key, defaultValue);
	}

	public String getMQProperty(String qmInstanceName, String key, String defaultValue)
	{
		return getTrimmedString(qmInstanceName + key, defaultValue);
	}

	public boolean getMQProperty(String qmInstanceName, String key, boolean defaultValue) {
		return getBooleanValue(qmInstanceName + key, defaultValue);
	}

	public boolean getDriverSpecificValue(String qmName, String driver, String key, boolean defaultValue) {
		return getBooleanValue(qmName + "."+driver+key, defaultValue);
	}
	public String getDriverSpecificValue(String qmName, String driver, String key) {
		return getTrimmedString(qmName + "."+driver+key);
	}
	
	/**
	 * getTrimmedString returns the trimmed String value of key or null if
	 * the key is not found
	 * 
	 * @param key -
	 *           String
	 * @return String
	 */
	public String getTrimmedString(String key)
	{
		String result = getProperty(key);
		// if found, and result is not null
		if(result != null) {
			return result.trim();
		}
		return result;
    }
	
	/**
	 * getTrimmedString returns the String value of key and of the default if
	 * the key is not found
	 * 
	 * @param key -
	 *          String
	 * @param defaultStr -
	 *          Default value if key is not found
	 * @return String
	 */

	public String getTrimmedString(String key, String defaultStr)
	{
		// An empty value returns the default, but a value made only of spaces returns "" after
		// trimming.
		String result = getProperty(key);
		// if found, and result is not null
		if(result != null) {
			if(result.length() == 0) {
				// if result is blank and length is zero
				return defaultStr;
			}
			return result.trim();
		}
		return defaultStr;
	}

	/**
	 * getIntValue returns the intger value of key and of the default if
	 * the key is not found
	 * 
	 * @param key -
	 *           String
	 * @param defaultValue -
	 *           default int value if the property is not set
	 * @return int
	 */
	public int getIntValue(String key, int defaultValue)
	{
		String str = getTrimmedString (key);
		if (str != null) {
			try {
				int intValue = Integer.parseInt(str);
				return intValue;
			}
			catch (NumberFormatException e) {
				logger.warn("Integer Key " + key + " is set to an invalid value \"" + str + "\". Default Value " + defaultValue + " is applied");
			}
		}
		return defaultValue;
	}

	/**
	 * Returns null only when neither key nor key + ":" is present; an empty value gives an empty
	 * list.
	 */
	public List getStringList(String key, String separator)
	{
		List result = null;
		String listStr = getProperty(key);
		if (listStr == null)
		{
			// Try if there is separator(":"). For e.g.
			// EPA.MQ.QM1.monitor.channel:=SYSTEM.DEF.SVRCONN
			listStr = getProperty(key + ":");
		}

		if ( listStr != null)
		{
			result = new LinkedList();
			listStr = listStr.trim();
			if (!listStr.equals(""))
			{
				// The separator is used as a regular expression. The negative limit keeps trailing
				// empty items, which the loop then drops.
				String[] list = listStr.split(separator, -2);

				for (int i = 0; i < list.length; i++)
				{
					String trimmedListItemStr = list[i].trim();
					if (!trimmedListItemStr.equals(""))
					{
						result.add(trimmedListItemStr);
					}
				}
			}

		}
		return result;
	}

	/**
	 * getBooleanValue returns a boolean value of the key and the given default
	 * if the key is not found or is neither "true" nor "false"
	 * 
	 * @param key -
	 *          String
	 * @param defaultValue -
	 *          boolean
	 * @return boolean
	 */

	public boolean getBooleanValue(String key, boolean defaultValue)
	{
		boolean boolValue = defaultValue;
		String result = getTrimmedString (key);
		if(result != null) {
			if(result.equalsIgnoreCase("true")) {
				boolValue = true;
			} else if(result.equalsIgnoreCase("false")) {
				boolValue = false;
			}
		}
		return boolValue;
	}

	/**
	 * keys grouped into different lines and that to all grouped togather so
	 * that we can use getStringList(key,delimiter) to separate the properties
	 * into keys and sub-keys.
	 * 
	 * @param mainKey
	 * @param absoluteKeys
	 * @param partKeys
	 * @param is
	 */
	public void prepareProperties(String mainKey, String[] absoluteKeys, String[] partKeys, InputStream is)
	{
		if(mainKey != null && partKeys != null && is != null) {
		
		// A line that equals the main key with nothing after it is not treated as the main-key
		// line.
		int mainKeyLength = mainKey.length();
		ArrayList lines = new ArrayList();
		ArrayList allPossibleKeys = new ArrayList();
		if (absoluteKeys != null)
		{
			for (int i = 0; i < absoluteKeys.length; i++)
			{
				allPossibleKeys.add(new StringBuffer(absoluteKeys[i]).append(KEY_VALUE_DELIMTER).toString());
			}
		}

		try
		{
			String line = null;
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));

			while (null != (line = reader.readLine()))
			{

				//	ignore empty lines and comment lines
				if (line.length() > 0 && line.charAt(0) != COMMENTCHAR)
				{
					//	only lines longer than the main key can start with it
					if (line.length() > mainKeyLength)
					{

						//	if string of a possible prefix length equals prefix, process the line as the main key
						String key = line.substring(0, mainKeyLength); 
						if (key.equals(mainKey)) 
						{

							//	the rest of the line is the comma separated list of sub-keys
							String value = line.substring(mainKeyLength, line.length()).trim();
							// The value is never null here, because substring always returns a
							// string.
							if (value != null)
							{
								setProperty(mainKey.trim(), value.trim());
								StringTokenizer subKeys = new StringTokenizer(value, SUBKEY_DELIMTER);
								while (subKeys.hasMoreTokens())
								{
									String k = subKeys.nextToken().trim();
									for (int i = 0; i < partKeys.length; i++)
									{
										String partK = partKeys[i];
										allPossibleKeys.add(new StringBuffer(k).append(partK).append(KEY_VALUE_DELIMTER).toString());

									}
								}
							}
						}
						else {
							lines.add(line.trim());
						}
					}
					else {
						lines.add(line.trim());
					}

				}
			}

			String line1 = null;
			String k = null;
			for (int i = 0; i < lines.size(); i++)
			{
				line1 = (String) lines.get(i);
				int len = line1.length();
				for (int j = 0; j < allPossibleKeys.size(); j++)
				{
					k = (String) allPossibleKeys.get(j);
					if (len >= k.length())
					{

						String key = line1.substring(0, k.length());
						if (key.equals(k))
						{
							String value = line1.substring(k.length()).trim();
							setProperty(key.substring(0,key.length()-1).trim(), value.trim());
							// Each possible key is used once, so only the first line that matches
							// it is stored.
							allPossibleKeys.remove(k);
							break;
						}
					}

				}
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		

	}
	}

	
	/**
	 * @return Returns the lastModifiedTime.
	 */
	public long getLastModifiedTime() {
		return lastModifiedTime;
	}
	
	/**
	 * @param lastModifiedTime The lastModifiedTime to set.
	 */
	public void setLastModifiedTime(long lastModifiedTime) {
		MQProperties.lastModifiedTime = lastModifiedTime;
	}
	/**
	 * The config file must be readable and writable so it can be monitored for changes.
	 * @return File for the properties file
	 */
	public static File getMQPropertiesFile() {
		File mqFile = null;
		try {
			String propLoc = System.getProperty("Properties");
			mqFile = new File(propLoc + Constants.MQMONITOR_PROPERTIES_FILE );

			if(!(mqFile.exists() && mqFile.isFile() && mqFile.canRead() && mqFile.canWrite()
					&& mqFile.getName().equalsIgnoreCase(Constants.MQMONITOR_PROPERTIES_FILE))) {
				throw new FileNotFoundException();
			}
								
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return mqFile;
	}
}
