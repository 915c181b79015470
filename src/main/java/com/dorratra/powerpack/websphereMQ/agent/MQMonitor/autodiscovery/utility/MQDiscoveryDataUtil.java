/*
 * Edits a line-based properties file in memory and writes it back under file locks.
 * loadFileContents must run first: it fills fileContents and sets loadFailed. updateProperty and
 * deleteProperty each build a new line list from fileContents, and the two update methods assign
 * that list back before calling savePropertiesFile. Lines are copied as text, so comments, blank
 * lines and order survive. A failed or lock-refused load makes the next save throw instead of
 * overwriting the file.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MQDiscoveryDataUtil {
	// The linked list stores the file input--
	public LinkedList fileContents = null;
	// Set when the last load did not read the whole file, so that a save does not overwrite it.
	private boolean loadFailed = false;

	public MQDiscoveryDataUtil() {
		
	}

	/**
	 * For both maps, the mq.monitor.list key is written as the comma-joined
	 * discoveryQMInstanceList, not the map's value, and every other key goes to deleteProperty,
	 * which drops the lines starting with it. In the second map the list key's value must be a
	 * List, whose entries are removed from the caller's discoveryQMInstanceList. Each
	 * deleteProperty call works on the previous result, so deletions accumulate.
	 */
	public void updateMQDiscoveryProperties(HashMap updatedQmProperties, HashMap delDiscoveryQmProperties, List discoveryQMInstanceList, File discoveryPropFile,String args) {
		LinkedList updatedContents = null;
		int i = 0;
		// Get the value
		String value = null; 
		Set qmKeys = updatedQmProperties.keySet();
		Iterator qmIterator = qmKeys.iterator();
		if(qmIterator.hasNext()) {
			UtilityLogger.printLine("");
			UtilityLogger.printLine("Deleting from MQDiscovery.list");
			UtilityLogger.printLine("============================");
		}
		while (qmIterator.hasNext()) {
			String key = (String) qmIterator.next(); 
			if (key.equalsIgnoreCase("mq.monitor.list")){
				value = appendToStringBuffer(discoveryQMInstanceList);
			}else{
			    value = (String) updatedQmProperties.get(key);
			}
			if(!key.equals("mq.monitor.list")) {
			UtilityLogger.printLine(key + " = " +  value);
			}
			updatedContents = (LinkedList) deleteProperty(key, value);
			this.fileContents = updatedContents;
		}
		Set qmDelKeys = delDiscoveryQmProperties.keySet();
		Iterator qmDelIterator = qmDelKeys.iterator();
		if(qmDelIterator.hasNext()) {
			UtilityLogger.printLine("");
			UtilityLogger.printLine("Deleting key/value from MQDiscovery.list either previously existed in MQMonitor.properties or associated Queue Manager has been processed");
			UtilityLogger.printLine("====================================================================");
		}
		while (qmDelIterator.hasNext()) {
			String key = (String) qmDelIterator.next(); 
			if (key.equals("mq.monitor.list")){
				List valueList = (List)  delDiscoveryQmProperties.get(key);
				// Example: discoveryQMInstanceList [QM1@h1, QM2@h2] and value list [QM2@h2] leave
				// [QM1@h1], saved as mq.monitor.list=QM1@h1.
				for(i=0;i<valueList.size();i++){
					if(discoveryQMInstanceList != null && discoveryQMInstanceList.contains(valueList.get(i))){
						discoveryQMInstanceList.remove(valueList.get(i));
					}
				}
				
				value = appendToStringBuffer(discoveryQMInstanceList);
			}else{
				value = (String)delDiscoveryQmProperties.get(key);
			}
			if(!key.equals("mq.monitor.list")) {
			UtilityLogger.printLine(key + " = " +  value);
			}
			updatedContents = (LinkedList) deleteProperty(key, value);
			this.fileContents = updatedContents;
		}
		// A save failure is only logged, and the method returns normally.
		try{
			savePropertiesFile(discoveryPropFile,args);
		}catch(Exception e){
			UtilityLogger.printLine(e.getMessage());
		}
	}

	/**
	 * For the mq.monitor.list key the map value is a List, written comma-joined after its entries
	 * are removed from discList; a null list skips the key. Returns discList itself, so the caller
	 * sees which discovered entries were not added.
	 */
	public List updateMQMonitorProperties(HashMap updatedQmProperties,List discList, File propFile, String args) {
		LinkedList updatedContents = null;
		int i = 0;
		// Get the value
		String value = null; 
		Set qmKeys = updatedQmProperties.keySet();
		Iterator qmIterator = qmKeys.iterator();
		if(qmIterator.hasNext()) {
			UtilityLogger.printLine("");
			UtilityLogger.printLine("Added to MQMonitor.properties");
			UtilityLogger.printLine("======================================");
		}
		while (qmIterator.hasNext()) {
			String key = (String) qmIterator.next(); 
			if (key.equalsIgnoreCase("mq.monitor.list")){
				List valueList = (List)  updatedQmProperties.get(key);
				// If the list is null, the key is skipped.
				if(valueList != null){
				// Example: value list [QM1@h1] with discList [QM1@h1, QM2@h2] writes
				// mq.monitor.list=QM1@h1 and returns [QM2@h2]; the old list line is replaced, not
				// merged.
				for(i=0;i<valueList.size();i++){
					if(discList != null && discList.contains(valueList.get(i))){
						discList.remove(valueList.get(i));
					}
				}
				value = appendToStringBuffer(valueList);
				}else{
					continue;
				}
			}else{
			value = (String) updatedQmProperties.get(key);
			}
			if(!key.equals("mq.monitor.list")) {
			UtilityLogger.printLine(key + " = " +  value);
			}
			updatedContents = (LinkedList) updateProperty(key, value);
			this.fileContents = updatedContents;
		}
		try{
			savePropertiesFile(propFile,args);
			UtilityLogger.printLine("");
		}catch(Exception e){
			UtilityLogger.printLine(e.getMessage());
		}
		return discList;
	}
	/**
	 * Every element is logged; it is also printed to standard output only when args equals -i
	 * ignoring case.
	 */
	public void printStringArray(String[] array,String args){

		for (int i = 0; i < array.length; i++) {	
			if(args.equalsIgnoreCase("-i")){
			System.out.println(array[i]);
			}
			UtilityLogger.printLine(array[i]);
		}
	}
	
	/**
	 * Returns true when the value must be re-entered. Null, empty, or 1 to 65535 give false; 0,
	 * 70000 or 12a give true after a printed and logged message.
	 */
	public boolean checkIntValue(String charSet){
		int icharSet = 0;
		boolean valid;
		try{
		if ((charSet != null)  && (!charSet.equalsIgnoreCase(""))){
        icharSet =  Integer.parseInt(charSet);
        if((icharSet <= 0) || (icharSet > 65535)){
			System.out.println("");
        	System.out.println("Invalid range. Enter the value for character set between range (0-65535)");
        	UtilityLogger.printLine("Invalid range. Enter the value for character set between range (0-65535)");
        	valid = true;
		}else{
			valid = false;
		}
		}else{
			valid = false;
		}
		}catch(NumberFormatException nfe){
			UtilityLogger.printLine(" ");
			System.out.println("");
			System.out.println("Queue Manager character set [" + charSet + "] should be an integer value. Re-enter character set " +
			" value with integer");
			UtilityLogger.printLine("Queue Manager character set [" + charSet + "] should be an integer value. Re-enter character set " +
			" value with integer");
			valid = true;
		}
		return valid;
	}
	/**
	 * Same inverted result as checkIntValue. Accepted values are 1 to 2147483647: 0 fails the
	 * range test, and text beyond int range such as 3000000000 fails parseInt and returns true
	 * from the catch.
	 */
	public boolean checkPortValue(String port){
		int iPort = 0;
		boolean valid;
		try{
		if ((port != null)  && (!port.equalsIgnoreCase(""))){
        iPort =  Integer.parseInt(port);
        if((iPort <= 0) || (iPort > Integer.MAX_VALUE)){
			System.out.println("");
        	System.out.println("Invalid range. Enter the value for character set between range (0-2147483647)");
        	UtilityLogger.printLine("Invalid range. Enter the value for character set between range (0-2147483647)");
        	valid = true;
		}else{
			valid = false;
		}
		}else{
			valid = false;
		}
		}catch(NumberFormatException nfe){
			UtilityLogger.printLine(" ");
			System.out.println("");
			System.out.println("Queue Manager character set [" + port + "] should be an integer value. Re-enter port " +
			" value with integer");
			UtilityLogger.printLine("Queue Manager character set [" + port + "] should be an integer value. Re-enter port " +
			" value with integer");
			valid = true;
		}
		return valid;
	}
	/**
	 * Null or empty gives an empty string. Example: [QM1@h1, QM2@h2] gives QM1@h1,QM2@h2.
	 */
	public String appendToStringBuffer(List qmList){
		int i=0;
		StringBuffer qmSBList = new StringBuffer();
		if(qmList != null && qmList.size() != 0){
		for(i=0;i<qmList.size();i++){
		if(i>0){	
		qmSBList.append(",");
		}
		qmSBList.append(qmList.get(i));
		}
		}	
		return qmSBList.toString();
	}
	public List updateProperty(String key, String value) {
		String line = null;
		String newLine = key + "=" + value;
		// Set to true once the new line has been inserted after its template comment line.
		boolean isUpdated = false;
		LinkedList updatedFileContents = new LinkedList();
		// For each line in the input file
		int size = this.fileContents.size();
		int i = 0;
		for (i = 0; i < size; i++) {
			line = (String) fileContents.get(i);
			// For the list key, a line beginning with the key is not copied, so the new value
			// replaces the old list.
			if(line.indexOf(key) != -1 && line.indexOf(key) == 0 && key.contains("mq.monitor.list")){
				updatedFileContents.remove(line);
			} else if (line.indexOf("mq.monitor.list=<Queue Manager>_<Host>,<Queue Manager>@<Host>") != -1 && key.contains("mq.monitor.list")) {
				updatedFileContents.add(line);// the comment line
				updatedFileContents.add(newLine);
				isUpdated = true;
			}else if(line.contains("QM1@hostname.host") && key.contains(".host")){
				updatedFileContents.add(line);// the comment line
                updatedFileContents.add(newLine); 
                isUpdated = true;
			}else if(line.contains("QM1@hostname.port") && key.contains(".port")){
				updatedFileContents.add(line);// the comment line
                updatedFileContents.add(newLine); 
                isUpdated = true;
			}else if(line.contains("QM1@hostname.channelname") && key.contains(".channelname")){
				updatedFileContents.add(line);// the comment line
                updatedFileContents.add(newLine); 
                isUpdated = true;
			}else if(line.contains("QM1@hostname.character.set") && key.contains(".character.set")){
				updatedFileContents.add(line);// the comment line
                updatedFileContents.add(newLine); 
                isUpdated = true;
			} else {
				updatedFileContents.add(line);
			}
			// If the updated line is the same as an existing line
			// remove the old entry from the updated list.
			if (line.contentEquals(newLine) && !line.startsWith("#") && !line.contains("mq.monitor.list")) {
				updatedFileContents.remove(line);
			}
		}
		if (!isUpdated) {
			updatedFileContents.add(newLine);
		}
		return updatedFileContents;
	}
	
	/**
	 * A key containing mq.monitor.list has each line beginning with it replaced in place by
	 * key=value. For any other key, value is unused and each line beginning with the key is left
	 * out; matching is by prefix, so QM1.host also drops QM1.hostname=x.
	 */
	public List deleteProperty(String key, String value) {
		String line = null;
		String newLine = key + "=" + value;
		LinkedList updatedFileContents = new LinkedList();
		// For each line in the input file
		int size = this.fileContents.size();
		int i = 0;
		for (i = 0; i < size; i++) {
			line = (String) fileContents.get(i);
			if(key.indexOf("mq.monitor.list") != -1){
				if(line.indexOf(key) != -1 && line.indexOf(key) == 0){
					updatedFileContents.add(newLine);
				}else{
					updatedFileContents.add(line);
				}
			}else if (line.indexOf(key) != -1 && line.indexOf(key) == 0) {
				updatedFileContents.remove(line);
			}else {
				updatedFileContents.add(line);
			}
		}
		return updatedFileContents;
	}
	/**
	 * Reads the file under a read lock from MQFileReadWriteLock with the platform default charset.
	 * A refused lock or any exception sets loadFailed, leaving fileContents empty or partial; the
	 * lock message reaches the console only when args equals -i.
	 */
	public void loadFileContents(File file,String args) {
		BufferedReader reader = null;
		MQFileReadWriteLock fileReadWrite = new MQFileReadWriteLock();
		FileChannel fileChannel = null;
		FileInputStream fileIS = null;
		this.fileContents = new LinkedList();
		// Reset so an earlier failure does not block saving after this load succeeds.
		this.loadFailed = false;
		try {
			fileIS = new FileInputStream(file);
			fileChannel = fileReadWrite.getFISChannel(fileIS);
			// If the read lock is not granted, fileContents stays empty, and a later save is
			// refused.
			FileLock lock = fileReadWrite.getReadLock(fileChannel);
			if(lock != null){
				reader = new BufferedReader(new InputStreamReader(fileIS));
				String nextLine = reader.readLine();
				
				while (nextLine != null) {
					this.fileContents.add(nextLine);
					nextLine = reader.readLine();
				}
			}else{
				this.loadFailed = true;
				if(args.equalsIgnoreCase("-i")){
				System.out.println("File is locked by some other process. Try after some time. ");
				}
				UtilityLogger.printLine("File is locked by some other process. Try after some time. ");
			}
		}catch (Exception e) {
			this.loadFailed = true;
			UtilityLogger.printLine(e.getMessage());
			UtilityLogger.printLine("Error reading file: " + file.getName());
		}finally{
			if (reader != null) {
				try {
					reader.close();
					if(null != fileIS)
					    fileIS.close();
					reader = null;
					fileIS = null;
					fileReadWrite = null;
				} catch (IOException e) {
					UtilityLogger.printLine(e.getMessage());
				}
			}
		}
	}

	/** Saves all the entries of the PropertiesFile to the file */
	public void savePropertiesFile(File propertyFile,String args) throws Exception {
		PrintWriter out = null;
		FileOutputStream file = null;
		MQFileReadWriteLock fileReadWrite = new MQFileReadWriteLock();
		FileChannel fileChannel = null;
		try {
			// The catch below turns this into the generic save error, so the file is left
			// untouched.
			if (this.loadFailed) {
				throw new IOException("File contents were not loaded");
			}
			// The output stream is opened without truncating; the file is truncated only after
			// the lock is taken.
			file = new FileOutputStream(propertyFile, true);
			fileChannel = fileReadWrite.getFOSChannel(file);
			FileLock lock = fileReadWrite.getWriteLock(fileChannel);
			// A refused write lock writes nothing and throws nothing; only a message is shown or
			// logged.
			if(lock != null){
				fileChannel.truncate(0);
				out = new PrintWriter(file);
				// Copy contents to file
				int size = this.fileContents.size();
				for (int i = 0; i < size; i++) {
					out.println(this.fileContents.get(i));
				}
			}else{
				if(args.equalsIgnoreCase("-i")){
				System.out.println("File is locked by some other process. Try after some time. ");
				}
				UtilityLogger.printLine("File is locked by some other process. Try after some time. ");
			}
		}catch (Exception e) {
			// Every failure becomes one Exception naming the file; the original message and cause
			// are dropped.
			throw new Exception("Error saving to file: " + propertyFile);
		}finally{
		if (out != null) {
			out.close();
		}
		if(file != null) {
			file.close();
		}
		fileReadWrite = null;
		out = null;
		file = null;
		}
	}
}
