package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class MQDiscoveryProperties extends Properties {
	
	InputStream file = null;
	/**
	 * @param fileName
	 */
	public MQDiscoveryProperties(String fileName) {
		String propLoc = System.getProperty("Properties");
		IOException fakeIOException = new IOException();

		try {
			// The file is looked up on the classpath first, and then from the filesystem path
			// built from the "Properties" system property.
			file = this.getClass().getClassLoader().getResourceAsStream(propLoc+fileName);
			if (file == null){
				throw fakeIOException;
			}
		} catch (IOException ex) {
			try {
				file = new FileInputStream(propLoc+fileName);
				if (file == null) {
					throw fakeIOException;
				}
			} catch (IOException e) {
				UtilityLogger.printLine("Failed to load " + fileName);
				// If loading fails, the object stays empty and is still usable.
				return;
			}
		}
		try {
			this.load(file);
		} catch (IOException e) {
			UtilityLogger.printLine("Failed to load " + fileName);
			return;
		}

	}
	public File getPropertiesFile(String fileName){
		File mqFile = null;
		try{
		String propLoc = System.getProperty("Properties");
		mqFile =  new File(propLoc+fileName);
		 // If the file fails a check, this is only logged and the File is returned anyway.
		 if(!mqFile.exists() || !mqFile.isFile() || !mqFile.canRead() || !mqFile.canWrite() || !mqFile.getName().equalsIgnoreCase(fileName)) {
		 UtilityLogger.printLine(fileName+" cannot be accessed");
		 throw new FileNotFoundException();
		 }
		 }catch (Exception e) {
				UtilityLogger.printLine(e.getMessage());
			}
		 return mqFile;
	}
	public List getMQDiscoveryList() {
		return getStringList("mq.monitor.list", ",");
	}
	public List getMQDiscoveryChannelList(String qmName) {
		return getStringList(qmName+".channel.list", ",");
	}
	public List<String> getMQDiscoveryQueueNameList(String qmName) {
		return getStringList(qmName+".queue.list", ",");
	}
	
	public String getMQDiscoveryProperty(String key) {
		return getTrimmedString(key);
	}
	public String getMQDiscoveryProperty(String qmInstanceName, String key) {
		return getTrimmedString(qmInstanceName+key);
	}
	
	public String resolveHost(String host){
		try{
			host = InetAddress.getByName(host).getCanonicalHostName();
		}catch(UnknownHostException ex){
			// Keep the original value
		}
		return host;
	}
	public String resolveQnameHost(String qmName){
		String host = null;
		// Takes the host after the last '@'. If there is none, it takes the host after the last
		// '_', for example "QM1_hostA" gives "hostA". Without either, it returns null.
		if(qmName.lastIndexOf('_') != -1 || qmName.indexOf('@') != -1){
	          int index = qmName.lastIndexOf('@');
	          if(index == -1 ){
	         index =  qmName.lastIndexOf('_');
	          }
	          String tempHOST  = qmName.substring(index+1);
	    try{
		   host =  InetAddress.getByName(tempHOST).getHostName();
		   // The lookup result is thrown away, so the raw suffix is always returned.
		   host = tempHOST;
	    }catch(UnknownHostException ex){
      	 host = tempHOST;
       }
	}
		return host;
	}
		
	
	/**
	 * Returns trimmed property; {@code null} if no property is found
	 * 
	 * @param key
	 *        the key of the property
	 * @return trimmed property; {@code null} if no property is found
	 */
	public String getTrimmedString(String key) {
		String result = getProperty(key);
		if (result != null) {
			return result.trim();
		}
		return result;
	}

	/**
	 * Returns trimmed property; {@code defaultStr} if the property is empty or not found
	 * 
	 * @param key
	 *        the key of the property
	 * @param defaultStr
	 *        the default string
	 * @return trimmed property; {@code defaultStr} if the property is empty or not found
	 */
	public String getTrimmedString(String key, String defaultStr) {
		String result = getProperty(key);

		if (result != null) {
			if (result.length() == 0) {
				return defaultStr;
			} else {
				return result.trim();
			}
		} else {
			return defaultStr;
		}
	}

	/**
	 * Returns a list of strings, obtained from a key-value pair.
	 * 
	 * @param key
	 *        the key of a MQDiscoveryProperties value
	 * @param separator
	 *        the separator that separates the MQDiscoveryProperties to read.
	 * @return a list of string
	 */
	public List getStringList(String key, String separator) {
		List result = new LinkedList();
		String listStr = getProperty(key);
		if (listStr == null) {
			// A key written as "key:" is also accepted, as a fallback.
			listStr = getProperty(key + ":");
		}
		if (listStr != null) {
			listStr = listStr.trim();
			if (!listStr.equals("")) {
				// The separator is a regular expression. Empty items are dropped, so "A,,B" gives
				// [A,B].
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
}
