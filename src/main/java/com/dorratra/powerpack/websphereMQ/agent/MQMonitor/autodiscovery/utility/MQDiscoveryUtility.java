/*
 * Merges queue managers found by auto-discovery (MQDiscovery.list) into the monitoring
 * configuration (MQMonitor.properties), then prunes the merged records from the discovery list.
 * main calls init, which loads both property sets and, when possible, a queue-packet writer, then
 * launchMQUpdate. launchMQUpdate compares the two lists, collects entries to add in one static map
 * and entries to remove in another, writes the additions through MQDiscoveryDataUtil, and writes
 * the removals in its finally block via launchDiscoveryDelete. Non-interactive mode accepts only
 * records with host, port, channel and character set all present; interactive mode (-i) prompts
 * for missing values and also sends discovered queue names as packets. init must run before
 * launchMQUpdate because it creates the collaborators and resets the shared maps.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility;

import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery.MQDiscoveryDataConstants;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation.Constants;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.util.JLineConsoleReader;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.util.Validator;
import com.dorratra.powerpack.websphereMQ.agent.extensions.tracer.discovery.QueuePacket;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Instance state is filled in by init and launchMQUpdate and then read by the other methods, so
 * they are meant to be called in that sequence on one instance.
 */
public class MQDiscoveryUtility {	
	JLineConsoleReader reader = null;
	Validator validator = null;
	/**
	 * Holds the MQMonitor.properties contents; launchMQUpdate's finally block sets it back to
	 * null.
	 */
	private MQDiscoveryProperties properties = null; 
	/**
	 * Holds the MQDiscovery.list contents; launchDiscoveryDelete reads it before the finally block
	 * nulls it.
	 */
	private MQDiscoveryProperties mQDiscoveryProperties = null; 
	/**
	 * Static map of keys such as qmName.host, plus mq.monitor.list, that will be written to
	 * MQMonitor.properties; init replaces it with a new map.
	 */
	private static HashMap updatedQMToMQMonitorProperties = null;
	/**
	 * Static map of discovery-list entries to remove, keyed the same way; its mq.monitor.list
	 * value is the delDiscoveryQMList object itself.
	 */
	private static HashMap deleteQMFromDiscoveryList = null;
	private File propFile = null;
	private File discoveryPropFile = null;
	MQDiscoveryDataUtil discUtil = null;
	/**
	 * Queue manager names from MQDiscovery.list; every update pass iterates this list.
	 */
	List discoveryQMInstanceList = null;
	/**
	 * Queue manager names already monitored; updateMQMonitorList appends each newly accepted name,
	 * so later checks see it as monitored.
	 */
	List qmInstanceList = null;
	List delDiscoveryQMList = null;
	/**
	 * Stays null unless MQMonitorProperties.load succeeded in init; every write and close checks
	 * for null first.
	 */
	private MQDiscoveryQueuePacketWriter mqDQPWriter = null;

	/**
	 * Any argument count other than exactly one, or a single argument other than -i, runs
	 * non-interactive mode with "-n". The process always ends with exit status -1.
	 */
	public static void main(String[] args) {
		UtilityLogger.utilityLoggerInit(args);
		MQDiscoveryUtility discoveryCmd = new MQDiscoveryUtility();
		discoveryCmd.init();

		if (args.length == 1) {
			String arg = args[0];
			if (arg != null && arg.equalsIgnoreCase("-i"))
			{
				UtilityLogger.printLine("Starting discovery utility in interactive mode");
				// The argument is passed on as typed, so "-I" also reaches launchMQUpdate
				// unchanged.
				discoveryCmd.launchMQUpdate(arg, true);
			} else {
				UtilityLogger.printLine("Starting discovery utility in non-interactive mode");
				discoveryCmd.launchMQUpdate("-n", true);
			}
		} else {
			UtilityLogger.printLine("Starting discovery utility in non-interactive mode");
			discoveryCmd.launchMQUpdate("-n", true);
		}
		System.exit(-1);
	}
	public void init() {
		// The logger is reinitialised with null arguments only when its mode is PRINTTOLOG or
		// still unset (-1).
		if (UtilityLogger.getInteractiveMode() == UtilityLogger.PRINTTOLOG || UtilityLogger.getInteractiveMode() == -1) {
			UtilityLogger.utilityLoggerInit(null);
		}
		reader = new JLineConsoleReader();
		validator = new Validator();
		discUtil = new MQDiscoveryDataUtil();
		updatedQMToMQMonitorProperties = new HashMap();
		deleteQMFromDiscoveryList = new HashMap();
		delDiscoveryQMList = new ArrayList();
		properties = new MQDiscoveryProperties("MQMonitor.properties");
		mQDiscoveryProperties = new MQDiscoveryProperties("MQDiscovery.list");
		// The queue-packet writer is obtained only if this load succeeds; otherwise queue packets
		// are never written.
		boolean tracePropLoaded = MQMonitorProperties.load(properties);
		if (tracePropLoaded) {
			mqDQPWriter = MQDiscoveryQueuePacketWriter.getInstance();
		}	
	}

	/**
	 * Inside the try block, System.exit does not return, so on those paths the finally block and
	 * launchDiscoveryDelete do not run. When the method completes or throws, launchDiscoveryDelete
	 * runs before both property fields are nulled, because it still reads mQDiscoveryProperties.
	 */
	public void launchMQUpdate(final String args, final boolean debugEnabled) {
		boolean discoveryPropsLoaded = false;
		boolean mqPropsLoaded = false;
		List newQMList = null;
		List newDiscList = null;

		if (args.equals("-i")) {
			discUtil.printStringArray(MQDiscoveryDataConstants.iAppComments, args);
		}

		try {

			// This is non-null after init, so the exit branch is reached only if launchMQUpdate is
			// called a second time, after its finally block has cleared the field.
			if (properties != null) 
			{
				mqPropsLoaded = true;
				propFile = properties.getPropertiesFile("MQMonitor.properties");
				discUtil.loadFileContents(propFile, args);

				if (mQDiscoveryProperties != null) {
					discoveryPropsLoaded = true;
				}else if(args.equalsIgnoreCase("-i")){
					System.out.println("Either 'mq.autodiscovery.enable' is false in +MQDiscovery.list or there are no discovered Queue Manager");
					UtilityLogger.printLine("Either 'mq.autodiscovery.enable' is false in MQDiscovery.list or there are no discovered Queue Manager");
					System.exit(-1);
				}
			}else{
				if(args.equalsIgnoreCase("-i")){
					System.out.println("MQMonitor.properties not loaded successfully. Exiting the application.");					
				}
				UtilityLogger.printLine("MQMonitor.properties not loaded successfully. Exiting the application.");
				System.exit(-1);
			}

			if (mqPropsLoaded) {
				qmInstanceList = properties.getMQDiscoveryList();
			}

			if (discoveryPropsLoaded) 
			{
				discoveryQMInstanceList = mQDiscoveryProperties.getMQDiscoveryList();
			}

			// The mode is tested with case-sensitive equals here, so only the exact string "-i"
			// selects the interactive branch.
			if (discoveryQMInstanceList != null && !args.equals("-i")) 
			{
				UtilityLogger.printLine("");
				UtilityLogger.printLine("Begin process for adding Queue Manager details with channel names");
				updateQMWithChannelName(args, debugEnabled);
				newDiscList = discUtil.updateMQMonitorProperties(updatedQMToMQMonitorProperties,discoveryQMInstanceList, propFile, args);
				UtilityLogger.printLine("");
				UtilityLogger.printLine("End process for adding Queue Manager details with channel names");
			} 
			else if (discoveryQMInstanceList != null && args.equals("-i")) 
			{
				UtilityLogger.printLine("");
				UtilityLogger.printLine("Begin process for adding user defined channelNames/characterSet for Queue Manager");
				updateQMWithoutChannelName(args, false);	
				newDiscList = discUtil.updateMQMonitorProperties(updatedQMToMQMonitorProperties, discoveryQMInstanceList, propFile, args);
				UtilityLogger.printLine("");
				UtilityLogger.printLine("End process for adding user defined channelNames/characterSet for Queue Manager");
			}else{
				System.out.println("No records exists in MQDiscovery.list to be updated to MQMonitor.properties");
				UtilityLogger.printLine("No records exists in MQDiscovery.list to be updated to MQMonitor.properties");
				System.out.println("");
				System.exit(-1);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			launchDiscoveryDelete(args);
			properties = null;
			mQDiscoveryProperties = null;
		}
	}

	/**
	 *  mark discovered queue managers that already exist in MQMonitor.properties for deletion from the discovery list
	 */
	public void filterQMnames(final String args){
		// Finds discovered queue managers that are already configured in MQMonitor.properties by
		// comparing host and port. Each side is reduced to resolved host text followed directly by
		// the port, e.g. host mqsrv and port 1414 give "mqsrv1414". Any discovered entry with the
		// same string is queued for removal by deleteDiscoveryList.
		List discoveryQmList = null;
		String discoveryQmName = null;
		String discoveryHost = null;
		String mqHost = null;
		String qmName = null;
		String mqhostPort = null;
		String hostPort = null;
		List mqQMList = new ArrayList();
		List <String> updateQMList = new ArrayList<String>();
		Enumeration k = properties.keys();

		while(k.hasMoreElements())
		{
			String mqkey = (String) k.nextElement();
			if(mqkey.contains(".host")){
				// Keys containing handshake.qm also contain .host but are not queue manager
				// records, so both loops skip them.
				if(!mqkey.contains("handshake.qm")){					
					qmName = mqkey.substring(0, mqkey.indexOf(".host"));
					if(null != qmInstanceList && !qmInstanceList.contains(qmName)){
						// A name in the properties but not in mq.monitor.list is only logged; its
						// host and port are still collected for matching.
						UtilityLogger.printLine("A record with " +qmName +" exists in " + "MQMonitor.properties" +" but it is missing from " + "mq.monitor.list"); 
					}

					String mqhost = properties.getMQDiscoveryProperty(qmName, ".host");
					mqhost = properties.resolveHost(mqhost);
					String mqport = properties.getMQDiscoveryProperty(qmName, ".port");		
					mqhostPort = mqhost+mqport;
					mqQMList.add(mqhostPort);
				}

			}
		}

		Enumeration d = mQDiscoveryProperties.keys();
		while(d.hasMoreElements())
		{
			String key = (String) d.nextElement();		

			if(key.contains(".host")){
				if(!key.contains("handshake.qm")){
					discoveryQmName = key.substring(0, key.indexOf(".host"));
					discoveryHost = mQDiscoveryProperties.resolveQnameHost(discoveryQmName);

					String host = mQDiscoveryProperties.getMQDiscoveryProperty(discoveryQmName, ".host");
					host = mQDiscoveryProperties.resolveHost(host);
					String port = mQDiscoveryProperties.getMQDiscoveryProperty(discoveryQmName, ".port");
					hostPort = host+port;					
					// String concatenation never yields null, so every key that matched reaches
					// the contains check.
					if(hostPort != null){
						if(mqQMList.contains(hostPort)){
							deleteDiscoveryList(discoveryQmName);
						}
					}
				}
			}
		}

	}

	public void deleteDiscoveryList(String qmName){

		// Records the discovered queue manager for removal from MQDiscovery.list. Nothing happens
		// unless host, port, channel name and character set are all non-null. The channel and
		// queue lists are stored as joined strings only when non-empty. Calling it twice for one
		// name adds that name twice to delDiscoveryQMList.
		String host = mQDiscoveryProperties.getMQDiscoveryProperty(qmName, ".host");
		String port = mQDiscoveryProperties.getMQDiscoveryProperty(qmName, ".port");
		String channelName = mQDiscoveryProperties.getMQDiscoveryProperty(qmName, ".channelname");
		String charSet = mQDiscoveryProperties.getMQDiscoveryProperty(qmName, ".character.set");
		List channelList  = mQDiscoveryProperties.getMQDiscoveryChannelList(qmName);

		if(host == null || port == null || charSet == null || channelName == null){
		}else{
			//Add mqQM details to the deleteQMFromDiscoveryList
			deleteQMFromDiscoveryList.put(qmName+".host", host);
			deleteQMFromDiscoveryList.put(qmName+".port", port);
			deleteQMFromDiscoveryList.put(qmName+".channelname", channelName);
			deleteQMFromDiscoveryList.put(qmName+".character.set", charSet);	

			if(channelList != null && channelList.size() != 0 ){
				deleteQMFromDiscoveryList.put(qmName + ".channel.list", discUtil.appendToStringBuffer(channelList));
			}

			List queueNameList  = mQDiscoveryProperties.getMQDiscoveryQueueNameList(qmName);

			if(null != queueNameList && queueNameList.size() != 0){
				deleteQMFromDiscoveryList.put(qmName + ".queue.list", discUtil.appendToStringBuffer(queueNameList));
			}

			delDiscoveryQMList.add(qmName);
			// This stores the same list object on every call, so the map entry always reflects
			// every name added so far.
			deleteQMFromDiscoveryList.put("mq.monitor.list", delDiscoveryQMList);
		}
	}

	public boolean updateMQMonitorList(String host, String port, String channelName, String charSet, List channelList, String qmName, String args) {
		// Accepts a record into updatedQMToMQMonitorProperties and returns true only when all four
		// fields are non-empty. If the record has discovered queue names, it also needs a
		// successful packet write, which is attempted only in interactive mode. For example, in
		// non-interactive mode a record with two queue names leaves writeSuccess false and is not
		// accepted.
		boolean updated=false;

		if (channelName != null && !channelName.equalsIgnoreCase("") && host != null && !host.equals("") && port != null && !port.equals("") && charSet != null && !charSet.equals("")){

			List<String> queueNameList = null;
			boolean writeSuccess = false;
			
			if(null != mQDiscoveryProperties){
				queueNameList = mQDiscoveryProperties.getMQDiscoveryQueueNameList(qmName);
				if(args.equals("-i")){
					writeSuccess = writeQueuePacketForDiscovery(host, port, channelName, charSet, qmName, queueNameList);	
				}
			}
			
			// Accepted when there is no queue list, when the list is empty, or when the list is
			// non-empty and the packet write succeeded.
			if(null == queueNameList || (null != queueNameList && queueNameList.size() != 0 && writeSuccess) || queueNameList.size() == 0){
				updatedQMToMQMonitorProperties.put(qmName+".channelname", channelName);
				updatedQMToMQMonitorProperties.put(qmName+".host", host);
				updatedQMToMQMonitorProperties.put(qmName+".port", port);
				updatedQMToMQMonitorProperties.put(qmName+".character.set", charSet);	

				if(channelList != null && channelList.size() != 0 ){
					// The channel and queue lists of an accepted record go to the removal map, not
					// the update map.
					deleteQMFromDiscoveryList.put(qmName + ".channel.list", discUtil.appendToStringBuffer(channelList));
				}
				if(null != queueNameList && queueNameList.size() != 0){
					deleteQMFromDiscoveryList.put(qmName + ".queue.list", discUtil.appendToStringBuffer(queueNameList));
				}
				if(null != qmInstanceList){
					qmInstanceList.add(qmName);
				}
				
				// The whole monitored list, including the name just added, becomes the new
				// mq.monitor.list value.
				updatedQMToMQMonitorProperties.put("mq.monitor.list", qmInstanceList);
				updated=true;
			}
		}
		else
		{
			if(args.equals("-i"))
			{
				// Integer.valueOf runs only on a non-empty port, and a non-numeric value throws
				// NumberFormatException to the caller. The same applies to the character set check
				// below.
				if(port == null || port.equals("") || Integer.valueOf(port).intValue() == -1)
				{
					System.out.println("");
					System.out.println("Port is null for " + qmName + ":" + 
							". Hence this record will not be updated");
					UtilityLogger.printLine("");
					UtilityLogger.printLine("Port is null for " + qmName + ":" + 
							". Hence this record will not be updated");
				}

				if(channelName  == null || channelName.equals(""))
				{
					System.out.println("");
					System.out.println("Channel name is null for " + qmName + ":" + port  +
							". Hence this record will not be updated");
					UtilityLogger.printLine("");
					UtilityLogger.printLine("Channel name is null for " + qmName + ":" + port  +
							". Hence this record will not be updated");
				}
				if(charSet == null || charSet.equals("") || Integer.valueOf(charSet).intValue() == -1)
				{
					System.out.println("");
					System.out.println("Character set is null for " + qmName + ":" + port  +
							". Hence this record will not be updated");
					UtilityLogger.printLine("");
					UtilityLogger.printLine("Character set is null for " + qmName + ":" + port  +
							". Hence this record will not be updated");
				}
			}
		}


		return updated;
	}

	public void updateQMWithChannelName(final String args, final boolean debugEnabled){
		// Non-interactive pass: runs filterQMnames first, so queue managers already configured by
		// host and port are skipped. Each remaining unmonitored name is tried through
		// updateMQMonitorList, and names already in mq.monitor.list are queued for removal.
		int count=0;
		String qmName=null;
		filterQMnames(args);
		Iterator qmIterator = discoveryQMInstanceList.iterator();
		while (qmIterator.hasNext())
		{
			qmName = (String) qmIterator.next();
			String host = mQDiscoveryProperties.getMQDiscoveryProperty(qmName, ".host");
			String port = mQDiscoveryProperties.getMQDiscoveryProperty(qmName, ".port");
			String channelName = mQDiscoveryProperties.getMQDiscoveryProperty(qmName, ".channelname");
			String charSet = mQDiscoveryProperties.getMQDiscoveryProperty(qmName, ".character.set");
			List channelList = mQDiscoveryProperties.getMQDiscoveryChannelList(qmName);
			List newList = (List) deleteQMFromDiscoveryList.get("mq.monitor.list");
			if(newList != null && newList.contains(qmName)){
				continue;				
			}else if(null != qmInstanceList && !qmInstanceList.contains(qmName)){	

				boolean listUpdated = updateMQMonitorList(host, port, channelName, charSet, channelList, qmName, args);
				if(listUpdated){
					count = count + 1;
				}
			}else{
				// This branch also catches every name when qmInstanceList is null, because the
				// previous condition requires a non-null list.
				deleteDiscoveryList(qmName);
			}				
		}	


		// Skipped and rejected records both count as not updated; e.g. 5 discovered and 3 accepted
		// prints "(2)".
		if (debugEnabled && count <discoveryQMInstanceList.size()) {
			System.out.println("Few queue managers' ("+(discoveryQMInstanceList.size()-count)+") configurations have not been updated in " + "MQMonitor.properties" + " file."
					+ " Run MQ Discovery Utility in interactive mode by using -i option." + " \n\n" + "Usage: startMQDiscovery -i"
			);
			UtilityLogger.printDebug("Few queue managers' ("+(discoveryQMInstanceList.size()-count)+") configurations have not been updated in " + "MQMonitor.properties" + " file."
					+ " Run MQ Discovery Utility in interactive mode by using -i option." + " \n\n" + "Usage: startMQDiscovery -i"
			);
		}
	}
	/**
	 *  update queue manager that need to be updated to hashMap
	 */
	public void updateQMWithoutChannelName(final String args, final boolean debugEnabled){
		// Interactive pass over the discovery list. It prompts for unmonitored names and, for
		// names already monitored that have discovered queues, sends the queues using the stored
		// MQMonitor.properties values. After each handled record it asks whether to continue, so
		// typing e or exit leaves the remaining records unprocessed.
		int count = 0;
		boolean updateMore = true;
		boolean valid = true;
		String qmName = null;
		int i = 0;
		filterQMnames(args);
		Iterator qmIterator = discoveryQMInstanceList.iterator();
		while (qmIterator.hasNext() && updateMore){
			qmName = (String) qmIterator.next();
			List newList = (List) deleteQMFromDiscoveryList.get("mq.monitor.list");
			// Skips a name already marked for removal only when it has discovered queue names. A
			// marked name with no queues falls through to the later branches.
			if(newList != null && newList.contains(qmName) && (mQDiscoveryProperties.getMQDiscoveryQueueNameList(qmName)).size() != 0){
				continue;				
			}else if(null != qmInstanceList && !qmInstanceList.contains(qmName)){	
				// Update channelName and characterSet
				updateChannelWithUserInput(qmName,args);
				// count rises for every prompted record, whether or not updateMQMonitorList
				// accepted it.
				count = count + 1;				
				if (qmIterator.hasNext()) {
					updateMore = readMoreProperties();
				} else {
					updateMore = false;
					System.out.println("");
				}
			}else if(((null != qmInstanceList && qmInstanceList.contains(qmName)) || (null != newList && newList.contains(qmName)))
					&& ((mQDiscoveryProperties.getMQDiscoveryQueueNameList(qmName)).size()) != 0){
				String host = properties.getMQDiscoveryProperty(qmName, ".host");
				String port = properties.getMQDiscoveryProperty(qmName, ".port");
				String channelName = properties.getMQDiscoveryProperty(qmName, ".channelname");
				String charSet = properties.getMQDiscoveryProperty(qmName, ".character.set");
				// Connection values come from MQMonitor.properties here, not from the discovery
				// list, since the queue manager is already configured there.
				if(channelName != null && !channelName.equals(Constants.EMPTY_STRING) && host != null && !host.equals(Constants.EMPTY_STRING) && port != null && !port.equals("") && charSet != null && !charSet.equals(Constants.EMPTY_STRING)){
					List<String> queueNameList = null;
					if(null != mQDiscoveryProperties){
						queueNameList = mQDiscoveryProperties.getMQDiscoveryQueueNameList(qmName);						
					}
					writeQueuePacketForDiscovery(host, port, channelName, charSet, qmName, queueNameList);
					// The packet-write result is not checked, so the record is marked for removal
					// even if sending failed.
					deleteDiscoveryList(qmName);						
				}else{
					updateChannelWithUserInput(qmName,args);
				}
				count = count + 1;	
				if (qmIterator.hasNext()) {
					updateMore = readMoreProperties();
				} else {
					updateMore = false;
					System.out.println("");
				} 
			}else{			
				deleteDiscoveryList(qmName);
			}				
		}	
		// The writer is closed once, after every record. mqDQPWriter is null when
		// MQMonitor.properties did not load through MQMonitorProperties, and is then not closed.
		if (null != mqDQPWriter) {
			mqDQPWriter.close();
		}
		if(count >0){
			UtilityLogger.printLine("");
			UtilityLogger.printLine("Updated MQMonitor.properties with user defined channel name");
		}
		System.out.println("All records are processed.");
		System.out.println("");
	}

	/**
	 * Update channe name , character set interactively and update discoveredQueueData in local inMemoryStore
	 */
	public void updateChannelWithUserInput(String qmName, String args){
		// Collects missing connection values from the console for one discovered queue manager and
		// passes them to updateMQMonitorList, ignoring its result. Nothing happens when the
		// discovered host is null.
		boolean valid = true;
		int i = 0;
		String host = mQDiscoveryProperties.getMQDiscoveryProperty(qmName, ".host");
		String port = mQDiscoveryProperties.getMQDiscoveryProperty(qmName, ".port");
		String channelName = mQDiscoveryProperties.getMQDiscoveryProperty(qmName, ".channelname");
		String charSet = mQDiscoveryProperties.getMQDiscoveryProperty(qmName, ".character.set");
		List channelList = mQDiscoveryProperties.getMQDiscoveryChannelList(qmName);

		if (host != null){

			if (null == port || port.trim().length()==0|| port.equalsIgnoreCase("")) {
				// The loop repeats while checkPortValue returns true, so that check must return
				// false to accept a value.
				while (valid) {
					System.out.println(" ");
					System.out.print("Enter port for " + qmName + " : " + " = ");
					port = validator.getReaderString(reader);
					valid = discUtil.checkPortValue(port);
				}
				UtilityLogger.printLine("");
			}

			// This is reset here so the character-set loop below runs even after the port loop
			// ended with valid false.
			valid = true;

			if (channelList != null && channelList.size() != 0 && args.equals("-i"))
			{

				System.out.println(" ");
				System.out.println("List of channel names for " + qmName + " :" + port);
				for (i = 0; i < channelList.size(); i++){
					System.out.println(" " + (i + 1) + "." + channelList.get(i));
				}

				System.out.println(" ");
				System.out.println(" Select from the above list by entering the range between 1 and " + channelList.size());
				System.out.print(" Or enter the channel name at the prompt = ");
				channelName = validator.getReaderString(reader);

				try{
					if(channelName != null && !channelName.equalsIgnoreCase("")){
						// A number from 1 to the list size picks that entry; e.g. "2" selects
						// channelList.get(1). Non-numeric input throws NumberFormatException,
						// which is caught below, and the typed text stays as the channel name.
						int j = Integer.parseInt(channelName);
						if (j > 0 && j <= channelList.size()) {
							channelName = (String) channelList.get(j - 1);
						} else {
							System.out.println(" ");
							System.out.println(" You have entered a number which is out of the range");
							System.out.println(" ");
							System.out.print("Enter channel name for " + qmName + " : " + port + " = ");
							channelName = validator.getReaderString(reader);
						}
					}
				}catch (NumberFormatException nfe) {
					UtilityLogger.printLine(nfe.getMessage());
				}
			}else if (channelName != null && !channelName.equalsIgnoreCase(""))
			{
				System.out.println(" ");
				System.out.println("For " + qmName + " at port :" + port);
				System.out.println(" ");
				System.out.println(" Press 'y' to select discovered channel : " + channelName);
				System.out.print(" Or enter the channel name at the prompt = ");
				String userChannelName = validator.getReaderString(reader);
				// Only y or Y keeps the discovered channel. Any other text, including empty input,
				// replaces it, and empty input is later rejected by updateMQMonitorList.
				if(userChannelName == null || !userChannelName.equalsIgnoreCase("y") ){
					channelName = userChannelName;
				}				
			}else{
				System.out.println(" ");
				System.out.print("Enter channel name for " + qmName + " : " + port + " = ");
				channelName = validator.getReaderString(reader);
			}

			if (charSet == null || charSet.trim().length() == 0|| charSet.equalsIgnoreCase("")) {
				// Same prompt-until-accepted loop as the port, using checkIntValue.
				while (valid) {
					System.out.println(" ");
					System.out.print("Enter charset for " + qmName + " : " + port + " : " + channelName + " = ");
					charSet = validator.getReaderString(reader);
					valid = discUtil.checkIntValue(charSet);
				}
				UtilityLogger.printLine("");
			}

			//Add mqQM details to the hashMap
			updateMQMonitorList(host, port, channelName, charSet, channelList, qmName, args);

		}
	}

	/**
	 * Returns false only for e or exit in any letter case. Every other input, or any exception
	 * while reading, is treated as continue.
	 */
	private boolean readMoreProperties() {
		boolean updateFile = true;
		String newString = "";

		try {
			System.out.print("\n Press any key to update another QM details or (e) to exit : "
			);
			newString = reader.readString();

			if (newString.equalsIgnoreCase("e") || newString.equalsIgnoreCase("exit")){
				updateFile = false;
			}

		} catch (Exception e) {
			UtilityLogger.printLine(e.getMessage());
		}

		return updateFile;
	}

	/**
	 * Writes the removals to MQDiscovery.list using both shared maps. This needs
	 * mQDiscoveryProperties to still be set, and does nothing if the file or
	 * discoveryQMInstanceList is null.
	 */
	public void launchDiscoveryDelete(final String args)
	{
		discoveryPropFile = mQDiscoveryProperties.getPropertiesFile("MQDiscovery.list");

		if (discoveryPropFile != null) {
			discUtil.loadFileContents(discoveryPropFile, args);
			if (discoveryQMInstanceList != null) {
				discUtil.updateMQDiscoveryProperties(updatedQMToMQMonitorProperties, deleteQMFromDiscoveryList, discoveryQMInstanceList,discoveryPropFile, args);
			}
		}

	}
	
	
	private boolean writeQueuePacketForDiscovery(String host, String port, String channelName, 
			String charSet, String qmName, List<String> queueNameList){
		boolean writeSuccess = false;
		// Sends nothing unless the writer exists and both MQMonitorProperties flags are set;
		// writeSuccess then stays false.
		if(null != mqDQPWriter && MQMonitorProperties.isValidMQMonitorAgentId && MQMonitorProperties.ismqDiscoveryEnabled){
			if(queueNameList != null && queueNameList.size() != 0){
				// Integer.valueOf throws NumberFormatException for a non-numeric port or character
				// set, ending the method before any packet is sent.
				int portValue = Integer.valueOf(port);
				int ccsid = Integer.valueOf(charSet);
				for (String queueName : queueNameList) {
					QueuePacket queuePacket = MQDiscoveryQueuePacket.createQueuePacket(host, portValue, channelName, qmName, ccsid, queueName);
					if(null != queuePacket){
						// Each queue name gets its own connect and write. The returned value is
						// the outcome of the last write actually attempted; a queue whose connect
						// fails leaves the previous value unchanged.
						boolean qmAvailable = mqDQPWriter.connectMQDiscoveryQueue();						
						if(qmAvailable){
							writeSuccess = mqDQPWriter.writeDiscoveryQueuePacketToMQMonitor(queuePacket);
						}	
						if(!qmAvailable || !writeSuccess){	
							UtilityLogger.printLine("");
							UtilityLogger.printLine("Check the discovery Queue Configuration");
							UtilityLogger.printLine("");
							UtilityLogger.printLine("Queue Manager configuration "  + "  HostName : " + host + " Port : " +  port + 
									" Channel : " + channelName	+ " Character Set : " + charSet + " will not be updated");
							System.out.println("Check the discovery Queue Configuration");
							System.out.println("Queue Manager configuration "  + "  Host : " + host + " Port : " +  port+ 
									" Channel : " + channelName	+ " Character Set : " + charSet + " will not be updated");				
						}		
					}			
				}					
			}
		}
		return writeSuccess;
	}

}
