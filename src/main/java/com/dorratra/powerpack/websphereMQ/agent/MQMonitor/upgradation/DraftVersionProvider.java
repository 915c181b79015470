/*
 * Builds an upgraded draft properties file by streaming a bundled template and filling its
 * properties section from an older properties file. getDraftVersion drives each run:
 * loadPropertyFile opens the template reader and draft writer and loads the old values into shared
 * static fields, and repColonDotChars normalizes old MQ keys. Each template line is then either
 * copied, or at the section start marker handed to the MQ, MB or EPA section writer chosen by the
 * file's ID. The section writers read template keys up to the end marker and write key=value lines
 * only for non-empty old values. All state is static, so two runs must not overlap.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discoveryfile.ParseMQProperties;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

public class DraftVersionProvider {

	/**
	 * Old values keyed by property name, filled by loadPropertyFile and rewritten in place by
	 * repColonDotChars before any section is written.
	 */
	private static Properties oldProperties;

	private static PrintStream draftFileWriter;

	private static BufferedReader templateReader;

	private static String templateFile;

	private static String draftFile;

	private static String fileName;

	/**
	 * Cleared by any read failure and returned by getDraftVersion; no method here sets it back to
	 * true.
	 */
	private static boolean initOK = true;

	private static boolean firstTime = true;

	/**
	 * Monitor names split from the old monitor list and used by checkKeyType as key prefixes;
	 * while it is null, every non-list MQ and EPA key is skipped.
	 */
	private static String[] mqMonitorList;

	/**
	 * Selects the section writer: 1 for MQ, 2 for MB, 3 for EPA; with any other value the start
	 * marker line is dropped and the lines after it are copied verbatim.
	 */
	private static Integer propfileID;

	private static Logger logger = Logger.getLogger(DraftVersionProvider.class);
	
	/**
	 * An early return on a failed load still passes through the finally block, which closes
	 * whatever handles loadPropertyFile managed to open.
	 */
	public static boolean getDraftVersion(String FName, String fileVersion) {
		fileName = FName.trim();
		String line = null;

		try {
			if (!loadPropertyFile(fileVersion))
				return false;
			propfileID = Integer.valueOf(Constants.propertiesFileID.get(fileName).toString().trim());
			// Must run before the template is read so the MQ writer sees old keys with ':' and '='
			// already turned into '_'.
			repColonDotChars(propfileID);
			while ((line = templateReader.readLine()) != null) {
				// The start marker line itself is never written; the chosen writer consumes lines
				// up to and including the end marker, and every other template line is copied
				// unchanged.
				if (line.startsWith(Constants.TEMPLATE_START_PROPERTIES)) {
					switch (propfileID) {
					case 1:
						addMQProperties(fileVersion);
						break;

					case 2:
						addMBProperties(fileVersion);
						break;

					case 3:
						addEPAProperties(fileVersion);
						break;
					}
				} else

					draftFileWriter.println(line);
			}
			logger.info("Upgradation of old properties for " + fileName + " has completed");
		} catch (IOException ioe) {
			logger.error("Could not able to read " + templateFile + "\n" + fileName
					+ " can not be upgraded to V6.0");
			initOK = false;
		} finally {
			try {
				// Both handles are static and shared with the section writers, so they are closed
				// only here, after the whole template is processed.
				if (draftFileWriter != null)
					draftFileWriter.close();
				if (templateReader != null)
					templateReader.close();
			} catch (IOException e) {
				logger.debug("Error in closing file handles while creating Draft File");
			}
		}
		return initOK;
	}

	/**
	 * Each template key is looked up directly, or under its mapped old name for version 4 or 5
	 * files; execution group and statistics keys are instead expanded from all matching old keys.
	 */
	private static void addMBProperties(String fileVersion) {
		String newProp;
		if (firstTime) {
			logger.info("Upgrading following properties from old version to new version for " + fileName);
			firstTime = false;
		}
		if (templateReader != null)
			try {
				while (!(newProp = templateReader.readLine()).equalsIgnoreCase(Constants.TEMPLATE_END_PROPERTIES)) {
					newProp = newProp.trim();
					if (newProp.indexOf(Constants.EXEGRP_60) == -1
							&& newProp.indexOf("<BROKER1>.messageflow.statistics") == -1
							&& newProp.indexOf("<BROKER1>.broker.statistics") == -1) {
						// Older versions used other key names, so Constants.MBPropertis gives the
						// old name for each template key, while the draft line keeps the new name.
						if (null != fileVersion && (fileVersion == Constants.VERSION_4 || fileVersion == Constants.VERSION_5)) {
							String oldProp = String.valueOf(Constants.MBPropertis.get(newProp.trim()));
							String value = oldProperties.getProperty(oldProp);
							if (value != null && !value.equals(Constants.EMPTY_STRING)) {
								draftFileWriter.println(newProp + "=" + value);
							}
							logger.info(oldProp + "=" + value);
						} else {
							String value = oldProperties.getProperty(newProp);
							if (value != null && !value.equals(Constants.EMPTY_STRING)) {
								draftFileWriter.println(newProp + "=" + value);
								logger.info(newProp + "=" + value);
							}
						}
					} else {
						updateMBPartProperties(newProp);
					}
				}
			} catch (IOException ioe) {
				logger.error("Counld not able to generate draft file for " + fileName + "\n" + fileName
						+ " can not be upgraded to V6.0");
				initOK = false;
			}
	}

	/**
	 * Scans every old key: keys containing EXEGRP_50 are written with that part replaced by
	 * EXEGRP_60, and other keys containing the template key minus its first 10 characters are
	 * copied unless they contain "recommended". For "<BROKER1>.broker.statistics" the first 10
	 * characters are "<BROKER1>.", so any old key containing "broker.statistics" matches.
	 */
	private static void updateMBPartProperties(String propName) {
		Enumeration propNames = oldProperties.propertyNames();
		String tempPropName = propName.substring(10);
		while (propNames.hasMoreElements()) {
			String prop = String.valueOf(propNames.nextElement()).trim();
			if (prop.indexOf(Constants.EXEGRP_50) != -1) {

				String oldProp = prop;
				String temp = oldProperties.getProperty(prop);
				prop = prop.replaceFirst(Constants.EXEGRP_50, Constants.EXEGRP_60);
				if (temp != null && !temp.equals(Constants.EMPTY_STRING)) {
					draftFileWriter.println(prop + "=" + temp);
					logger.info(oldProp + "=" + temp);
				}
			} else if (prop.indexOf(tempPropName) != -1 && prop.indexOf("recommended") == -1) {
				String temp = oldProperties.getProperty(prop);
				if (temp != null && !temp.equals(Constants.EMPTY_STRING)) {
					draftFileWriter.println(prop + "=" + temp);
					logger.info(prop + "=" + temp);
				}
			}
		}
	}

	private static void addMQProperties(String fileVersion) {
		String propName;
		try {
			while (!(propName = templateReader.readLine()).equalsIgnoreCase(Constants.TEMPLATE_END_PROPERTIES)) {
				propName = propName.trim();
				// On a first run the monitor list must come before per-monitor keys in the
				// template, because checkKeyType needs mqMonitorList to build their names.
				if (propName.equalsIgnoreCase("mq.monitor.list")) {
					String tempList;
					// Version 4 and 5 files keep the list under a mapped name ending in a colon,
					// newer ones under the name ending in '=', matching the separator the loader
					// was given.
					if (null != fileVersion && (fileVersion == Constants.VERSION_4 || fileVersion == Constants.VERSION_5)){
						propName = String.valueOf(Constants.MQProperties.get(propName));
						tempList = oldProperties.getProperty(propName + ":");
					} else {
						tempList = oldProperties.getProperty(propName + "=");
					}
					if (tempList != null && !tempList.equals("")) {
						// A negative limit keeps trailing empty entries, so "QM1,QM2," gives three
						// names, the last one empty.
						mqMonitorList = tempList.split(",", -2);
					}
					if (tempList != null && !tempList.equals(Constants.EMPTY_STRING)) {
						draftFileWriter.println("mq.monitor.list=" + tempList);
						logger.info("Upgrading old properties for [" + tempList + "]");
						continue;
					}
					// The key is still written with an empty value so the draft keeps it.
					draftFileWriter.println("mq.monitor.list=");
					continue;
				}
				// Keys that checkKeyType treats as per-monitor are written there; only the rest
				// are copied under their own name as absolute keys.
				if (mqMonitorList != null && !mqMonitorList.equals(Constants.EMPTY_STRING)
						&& !checkKeyType(propName, fileVersion)) {
					String value = oldProperties.getProperty(propName);
					if (value != null && !value.equals(Constants.EMPTY_STRING)) {
						draftFileWriter.println(propName + "=" + value);
						logger.info(propName + "=" + value);
					}
				}
			}
		} catch (IOException ioe) {
			logger.error("Counld not able to generate draft file for " + fileName + "\n" + fileName
					+ " can not be upgraded to V6.0");
			initOK = false;
		}
	}

	/**
	 * Returns true for any key in PART_KEYS, even when no monitor has a value, so the caller never
	 * also copies it as an absolute key. The old key is each monitor name followed by the key,
	 * mapped first for version 4 or 5 files: with list entry QM1 and key .host it reads QM1.host
	 * and writes QM1.host=value.
	 */
	private static boolean checkKeyType(String key, String fileVersion) {
		String oldKey = key;
		boolean result = false;
		key = key.trim();
		if (Constants.PART_KEYS.contains(key)) {
			result = true;
			for (int i = 0; i < mqMonitorList.length; i++) {
				if(null != fileVersion && (fileVersion == Constants.VERSION_4 || fileVersion == Constants.VERSION_5) && Constants.MQProperties.containsKey(key)){
					oldKey = String.valueOf(Constants.MQProperties.get(key));
				}
				String completeKey = mqMonitorList[i].concat(oldKey).trim();
				String value = oldProperties.getProperty(completeKey);
				if (value != null && !value.equals(Constants.EMPTY_STRING)) {
					/*
					 * Identification of EPA Monitoring properties. In to that
					 * we have added property 1.EPA...... so we should write
					 * value as "*.value.recommended" / "*.value.never"
					 * depending upon the value of property " true"/ "false".
					 */
					if ((propfileID == 3) && (key.indexOf(".monitor.") != -1)) {
						value = value.trim();
						if (value.equalsIgnoreCase(Constants.VALUE_TRUE))
							value = Constants.RECOMMENDED_VALUE;
						else if (value.equalsIgnoreCase(Constants.VALUE_FALSE)) {
							value = Constants.NEVER_VALUE;
						}
					}
					draftFileWriter.println(mqMonitorList[i].concat(key) + "=" + value);
					// The log shows the old key while the draft line above uses the new one.
					logger.info(mqMonitorList[i].concat(oldKey) + "=" + value);
				}
			}
		}
		return result;
	}

	/**
	 * Same flow as addMQProperties, except that the list always comes from EPA.MQ.monitor.list
	 * with no version mapping.
	 */
	private static void addEPAProperties(String fileVersion) {
		String propName;
		try {
			while (!(propName = templateReader.readLine()).equalsIgnoreCase(Constants.TEMPLATE_END_PROPERTIES)) {
				propName = propName.trim();
				if (propName.equalsIgnoreCase("mq.monitor.list")) {
					String tempList = oldProperties.getProperty("EPA.MQ.monitor.list");
					if (tempList != null && !tempList.equals("")) {
						mqMonitorList = tempList.split(",", -2);
					}
					if (tempList != null && !tempList.equals(Constants.EMPTY_STRING)) {
						draftFileWriter.println("mq.monitor.list=" + tempList);
						logger.info("Upgrading old properties for [" + tempList + "]");
						continue;
					}
					draftFileWriter.println("mq.monitor.list=");
					continue;
				}
				if (mqMonitorList != null && !mqMonitorList.equals(Constants.EMPTY_STRING)
						&& !checkKeyType(propName, fileVersion)) {
					String value = oldProperties.getProperty(propName);
					if (value != null && !value.equals(Constants.EMPTY_STRING)) {
						draftFileWriter.println(propName + "=" + value);
						logger.info(propName + "=" + value);
					}
				}
			}
		} catch (IOException ioe) {
			logger.error("Counld not able to generate draft file for " + fileName + "\n" + fileName
					+ " can not be upgraded to V6.0");
			initOK = false;
		}
	}

	/**
	 * Paths are built by plain concatenation with the Properties system property, so its value
	 * must end with a separator. The template is opened first, then the draft is created or
	 * truncated, then the old file is loaded by its type; a failure after the draft opens leaves
	 * an empty draft, and the caller closes both handles.
	 */
	private static boolean loadPropertyFile(String fileVersion) {
		FileInputStream fin = null;
		boolean result = true;
		String propLoc = System.getProperty("Properties");
		oldProperties = new Properties();
		templateFile = String.valueOf(Constants.propertiesTemplates.get(fileName)).trim();
		draftFile = String.valueOf(Constants.propertiesDraft.get(fileName)).trim();
		try {
			templateReader = new BufferedReader(new InputStreamReader(new FileInputStream(propLoc + templateFile)));
		} catch (FileNotFoundException ex) {
			logger.error("Bundled " + propLoc
							+ templateFile
							+ " not found. This is provided with installation. Get this file from the installer and copy it here. "
							+ fileName + " can not be upgraded to V6.0");
			result = false;
			return result;
		}
		try {
			draftFileWriter = new PrintStream(new FileOutputStream(propLoc + draftFile));
		} catch (FileNotFoundException ex) {
			logger.error("Fail to create "
					+ propLoc
					+ draftFile
					+ ". Either disk is full or application doesn't have file creation permission. "
					+ fileName + ". can not be upgraded to V6.0. Exiting the application. Try running the application again.");
			result = false;
			return false;
		}
		// MB and EPA files use the standard Properties format; the MQ file goes to a custom parser
		// with the list key, its separator and the absolute and part key sets, ':' style for
		// version 4 or 5 files and '=' style otherwise.
		if (fileName.equalsIgnoreCase(Constants.MBMONITOR_PROPERTIES_FILE)) {
			FileInputStream mbOldProperties = null;
			try {
				mbOldProperties = new FileInputStream(propLoc + fileName);
				oldProperties.load(mbOldProperties);
			} catch (FileNotFoundException ex) {
				logger.error("Not able to find " + propLoc + fileName);
				result = false;
			} catch (IOException ioe) {
				logger.error("Not able to find " + propLoc + fileName);
				result = false;
			} finally {
				try {
					// If the open failed the stream is null, and the resulting exception is caught
					// by the broad catch below.
					mbOldProperties.close();
				} catch (Exception e) {
					logger.debug(e.getMessage(), e);
				}
			}
		} else if (fileName.equalsIgnoreCase(Constants.MQMONITOR_PROPERTIES_FILE)) {
			try {
				fin = new FileInputStream(propLoc + fileName);
				if (fin != null) {
					if(null != fileVersion && (fileVersion == Constants.VERSION_4 || fileVersion == Constants.VERSION_5)){
						oldProperties = ParseProperties.load("MQ.monitor.list:", Constants.ABSOLUTE_KEYS,
						Constants.PART_KEYS, fin);
					} else {
						oldProperties = ParseMQProperties.load("mq.monitor.list=", Constants.ABSOLUTE_KEYS,
								Constants.PART_KEYS, fin, "=");
					}
				}
			} catch (FileNotFoundException ex) {
				logger.error("Not able to find " + propLoc + fileName);
				result = false;
			} finally {
				try {
					fin.close();
				} catch (Exception e) {
					logger.debug(e.getMessage());
				}
			}
		} else if (fileName.equalsIgnoreCase(Constants.EPAMQMONITOR_PROPERTIES_FILE)) {
			FileInputStream mbOldProperties = null;
			try {
				mbOldProperties = new FileInputStream(propLoc + fileName);
				oldProperties.load(mbOldProperties);
			} catch (FileNotFoundException ex) {
				logger.error("Not able to find " + propLoc + fileName);
				result = false;
			} catch (IOException ioe) {
				logger.error("Not able to find " + propLoc + fileName);
				result = false;
			} finally {
				try {
					mbOldProperties.close();
				} catch (Exception e) {
					logger.debug(e.getMessage());
				}
			}
		} else {
			// Any other file name is rejected; the template and draft opened above are still
			// closed by the caller's finally block.
			return false;
		}
		return result;
	}

	/**
	 * Only ID 1 (MQ) is handled; other IDs return without changes.
	 */
	private static void repColonDotChars(Integer ID) {
		String key = null;
		String value = null;
		String changedValue = null;
		String preValue = null;
		boolean listRewritten = false;
		if (ID == 1) { // If it has to be done for MQ properties
			/**
			 * Colons and equals signs in the value of MQ.monitor.list: and in
			 * the other property keys are replaced by underscores. If no host
			 * property exists for the changed monitor list, one is derived
			 * from the original value.
			 */
			key = "MQ.monitor.list:";
			if (oldProperties.containsKey(key)) {
				value = oldProperties.getProperty(key);
				if (value != null) {
					// A list value containing a colon or an equals sign enters this branch.
					if (value.indexOf(":") != -1 || value.indexOf("=") != -1) {
						preValue = value.toString();
						oldProperties.remove(key);
						value = value.replaceAll(":", "_");
						value = value.replaceAll("=", "_");
						oldProperties.setProperty(key, value);
						listRewritten = true;
						changedValue = value;
					}
				}
			}
			// Other keys are renamed only when the list value itself contained ':' or '='.
			if (!listRewritten)
				return;
			// Each matching entry is removed and re-added under its '_' form with the same value;
			// the list key is skipped because it was already rewritten.
			Enumeration keys = oldProperties.keys();
			while (keys.hasMoreElements()) {
				key = keys.nextElement().toString();
				if (key.equalsIgnoreCase("MQ.monitor.list:")) {
					continue;
				}
				if (key != null) {
					value = oldProperties.getProperty(key);
					if (key.indexOf(":") != -1 || key.indexOf("=") != -1) {
						value = oldProperties.getProperty(key);
						oldProperties.remove(key);
						key = key.replaceAll(":", "_");
						key = key.replaceAll("=", "_");
						oldProperties.setProperty(key, value);
					}
				}
			}

			if (oldProperties.getProperty(changedValue + ".host") == null) {
				int index = preValue.lastIndexOf('@');
				if (index == -1)
					index = preValue.lastIndexOf('_');
				oldProperties.setProperty(changedValue + ".host", preValue.substring(index + 1));
			}

		}
	}
}
