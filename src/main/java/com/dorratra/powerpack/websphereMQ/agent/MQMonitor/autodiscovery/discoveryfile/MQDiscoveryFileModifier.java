/*
 * Rebuilds a discovery properties file from a template, merging queue managers found at run time
 * into the list and per-entry keys the file already holds. setAutoDiscoveredQueueManager first
 * gathers entries from the connected, agent-reported and undiscovered queue manager maps into the
 * comma list mq_monitor_list, and stores each entry's fields in dscvrQM.
 * createDiscoveryPropertiesFile then loads the template and the existing file, takes a write lock
 * and truncates the file. It copies the template's opening lines and, for file ID 4, writes the
 * merged list and one line per key and entry through addDiscoveryProperties and addPartKey. All
 * state lives in fields of the one shared instance, and the list is cleared after each write, so a
 * discovery pass must come before every write.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discoveryfile;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.MQQueueManagerRepository;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.MQQueueManagerVO;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery.MQMonitorAgents;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility.MQFileReadWriteLock;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility.QMDiscoverUtil;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.utility.UtilityLogger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation.Constants;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This Class Generate properties File (MQDircovery.properties), which
 * will be altered. It will be used to submit SubPoints.
 * 
 *
 * 
 */
public class MQDiscoveryFileModifier {
	
	 private  Logger logger = Logger.getLogger(MQDiscoveryFileModifier.class);
	
	 
	private static final String CLASS_NAME = "MQDiscoveryFileModifier.";  // Log message prefix
    /**
	 * Existing Properties of discovery file  
	 * e.g MQDiscover.properties file.
	 */
	private Properties existingProperties;
	
	/**
	 * @see PrintWriter 
	 */
	private PrintWriter dscvrPropertiesFileWriter;
	
	/**
	 * @see BufferedReader - File Reader for reading Property File
	 */
	private BufferedReader discoveryReader;
		
	/**
	 * Discovery File Name 
	 * e.g <code> MQDiscover.properties </code>
	 */
	private String discoveryFile;
		
	/**
	 * Discovery Template File Name
	 * e.g <code> MQEMS_Template.properties </code>
	 */
	
	private String discoveryTemplateFile;
		
	/**
	 * property List
	 */
	private String[] mqMonitorList;
	
	/**
	 * FileID. Filename represent by integer order.
	 * 
	 */
	private Integer propfileID;
		
	 /**
	  * Comma-separated list of discovered entries, each of the form name@second-field.
	  * setAutoDiscoveredQueueManager builds it through putQmgrListToDscvrQm, and
	  * getDiscoveredQueueManager reads it while writing. createDiscoveryPropertiesFile sets it
	  * back to null when it finishes, so the next write sees no discovery until a new pass runs.
	  */
	 volatile private  StringBuilder mq_monitor_list;
	
	/**
	 * @see boolean 
	 * 
	 * if class instance is created successfully and 
	 * property file is loaded and modified properly
	 * 
	 * variable is set to <code> true </code> otherwise value is set to <code> false </code>.
	 */
	private boolean initOK = true;
		
	/**
	 * if MQDiscovery.properties has no Queue Manager detail or first time discovery. 
	 */
	private boolean firstTime = true;
	
	/**
	 * Counts template start markers handled in the current write; createDiscoveryPropertiesFile
	 * stops reading the template once it reaches one, so at most one section is written.
	 */
	private int qmPropCount = 0;
	
	
	 /**
	  * Values found during discovery, keyed by an entry such as QM1@host1 joined to a suffix from
	  * Constants.PART_KEYS_8 or the extra-key list. addPartKey reads them to fill per-entry lines.
	  * ConcurrentHashMap rejects null keys and values, which is why callers check values for null
	  * before putting.
	  */
	 private Map<String,String> dscvrQM = newConcurrentHashMap();
	 
	 /**
		 * @see java.nio.channels.FileChannel
		 */
		private FileChannel fileChannel;
		
		/**
		 * File OutputStream
		 */
		private FileOutputStream fileOS;
		
		
		/**
		 * File InputStream
		 */
		private FileInputStream fileIOS;
		
		/**
		 * @see java.nio.channels.FileLock
		 * 
		 */
		private FileLock fileLock;
		
		 /**
		  * Selects which element of Constants.MQ_DISCOVERY_LIST_EXTRA_KEYS addPartKey also writes
		  * for an entry: -1 means none, while 0 or 1 is the list index.
		  */
		 volatile int extraKeyIndex = -1;
		
	/**
	 * Built eagerly when the class loads; getInstance hands out this one object, so every caller
	 * shares the fields above.
	 */
	private static final MQDiscoveryFileModifier PROP_INSTANCE = new MQDiscoveryFileModifier();
	/**
	 * Supplies the file channel and the write lock that loadPropertyFile takes before truncating
	 * the discovery file.
	 */
	private MQFileReadWriteLock fileWrite= new MQFileReadWriteLock();
	
	
		/**********************************************************************
		 *  MQDiscoveryFileModifier::getInstance()
		 *    Method will return  MQDiscoveryFileModifier Class's instance
		 *  
		 *   o/p   -  MQDiscoveryFileModifier object
		 * ********************************************************************
		 */
		
		public static MQDiscoveryFileModifier getInstance(){
			return PROP_INSTANCE;
		}
		
		/**
		 * Private so that PROP_INSTANCE stays the only instance.
		 */
		private MQDiscoveryFileModifier() {
		
		}
    
	
	
		/**
		 * createDiscoveryPropertiesFile(String fName)
		 * 	method will create MQDiscover . 
		 */
		public boolean createDiscoveryPropertiesFile(String FName){
			final String METHOD_NAME = "createDiscoveryPropertiesFile ";
			// The trimmed name is the key into Constants.propertiesFileID and
			// Constants.propertiesTemplates, and is appended to the Properties system-property
			// path to locate the file.
			discoveryFile = FName.trim();
			String line = null;
			// Reset on each call; a read failure here or any exception in addDiscoveryProperties
			// clears it, and it becomes the return value.
			initOK = true;
	try{
		
		// loadPropertyFile opens the template reader, loads the existing file and opens the
		// locked, truncated writer. When it returns false nothing has been written, and the
		// finally block still closes whatever was opened.
		if(!this.loadPropertyFile()) return false;
		// The name must be a key of Constants.propertiesFileID; a missing key makes toString throw
		// a NullPointerException, which the IOException handler below does not catch.
		propfileID = Integer.valueOf(Constants.propertiesFileID.get(discoveryFile)
				.toString().trim());
		// Runs before any lines are written, since it renames keys in existingProperties that are
		// looked up later while writing.
		this.repColonDotChars(propfileID);
		qmPropCount = 0;
		for (int i = 1;(line = this.discoveryReader.readLine()) != null ; i++) {
			if(line.startsWith(Constants.TEMPLATE_START_PROPERTIES)){

				/**
				 *  Write in discovery properties file by combining each Queue Manager values. 
				 */
				switch(this.propfileID) {
				// Only file ID 4 writes the discovered section; with any other ID the marker line
				// is skipped and the loop runs to the end of the template.
				case 4:
					qmPropCount++;  
					addDiscoveryProperties();
					break;
				}
			}else if (i <=  13){
				this.dscvrPropertiesFileWriter.println(line);
			}
			// Once one section is written, the rest of the template is not read.
			if(this.qmPropCount == 1) break;
		}
		
		// Cleared so that a later call writes no stale discovery; setAutoDiscoveredQueueManager
		// must rebuild it first.
		mq_monitor_list = null; 
		logger.info(CLASS_NAME + METHOD_NAME + "Discovered Queue Manager has written in "+ discoveryFile + " .");
		
	} catch (IOException ex1) {
		logger.error(CLASS_NAME + METHOD_NAME + "Could not able to read "+discoveryFile+ "\n"+discoveryFile+" .Discovered Queue Manager could be written.");
		// Reading the template failed partway; lines printed so far still reach the file when the
		// writer is closed below.
		initOK = false;
	} finally {
		// The writer wraps fileOS, so closing it flushes buffered lines and closes the stream.
		// That stream's channel holds the lock taken in loadPropertyFile, and closing the channel
		// releases the lock.
		try {
			if (null != this.dscvrPropertiesFileWriter) {
				this.dscvrPropertiesFileWriter.close();
			}
			if (null != this.fileOS) {
				this.fileOS.close();
			}
			if (null != this.discoveryReader) {
				this.discoveryReader.close();
			}
		} catch (IOException e) {
			logger.debug(CLASS_NAME + METHOD_NAME + "Error in closing file handles while creating"+discoveryFile+" File.");
		}
	}
	return initOK;
}
	
	
	/**
	 * addDscvrProperties() 
	 *   method will add Properties to <code> MQDiscover.properties </code> file.
	 *
	 */
	
	@SuppressWarnings("unused")
	private void addDscvrProperties(){
		String METHOD_NAME = "addDscvrProperties ";
		String PropName; String qmList = "";		
	try {	
		
		while(!(PropName = this.discoveryReader.readLine()).equalsIgnoreCase(Constants.TEMPLATE_END_PROPERTIES)){
			PropName = PropName.trim();
			if(PropName.equalsIgnoreCase("mq.monitor.list")){
				
				this.dscvrPropertiesFileWriter.println("# MQDiscovery.properties file of discovered MQ objects");
				this.dscvrPropertiesFileWriter.println("# ");
				this.dscvrPropertiesFileWriter.println("###############################################################################");				
				this.dscvrPropertiesFileWriter.println("");
				String tempList;
				tempList = this.existingProperties.getProperty(PropName + "=" );
				if(( qmList = this.getDiscoveredQueueManager() ) != null){
					if(tempList != null && !tempList.equals(Constants.EMPTY_STRING)){
				    String[] qmgrList = qmList.split(",",-2);
					for(int i=0;i<qmgrList.length;i++){
					  int index=tempList.indexOf(qmgrList[i]);
					   if(index > -1) continue;
					    tempList = tempList + "," + qmgrList[i];
					 }
					}else {
						tempList = qmList;
					}
			    }
			    if(tempList !=null && !tempList.equals("")){
				 this.mqMonitorList = tempList.split(",",-2);
				}
			    if(tempList !=null && !tempList.equals(Constants.EMPTY_STRING)){
				this.dscvrPropertiesFileWriter.println("mq.monitor.list=" + tempList);
				logger.debug(CLASS_NAME + METHOD_NAME + "Modifying with properties for ["+ tempList + "]");
			    }else {
    				this.dscvrPropertiesFileWriter.println("mq.monitor.list="); 
    			}
				
				
			}else if(this.mqMonitorList !=null && !this.mqMonitorList.equals(Constants.EMPTY_STRING)){
				
					if(!this.addPartKey(PropName)) {
						String value =	this.existingProperties.getProperty(PropName);
						if(value !=null && !value.equals(Constants.EMPTY_STRING)){
						this.dscvrPropertiesFileWriter.println(PropName +"=" + value);
						logger.debug(CLASS_NAME + METHOD_NAME + PropName +"=" + value);
						}
					}
						
					
			}
						
		} 
							
    	}catch (IOException ex2) {
				logger.error(CLASS_NAME + METHOD_NAME + "Counld not able to generate discovery file for "+discoveryFile+"\n"+discoveryFile+
						" can not be modified with Queue Manager detail.");
				this.initOK=false;
			}
	}
	
	/**
	 * addDiscoveryProperties() 
	 *   method will add Properties to <code> MQDiscover.properties </code> file.
	 *
	 */
	
	
	private void addDiscoveryProperties(){
		String METHOD_NAME = "addDiscoveryProperties ";
		String qmList = "";		
	try {	
		
		
				
				// Writes a fixed header, then the merged mq.monitor.list line, then lines for each
				// key of Constants.MQ_DISCOVERY_LIST_KEYS_9 through addPartKey.
				this.dscvrPropertiesFileWriter.println("# MQDiscovery.properties file of discovered MQ objects");
				this.dscvrPropertiesFileWriter.println("# ");
				this.dscvrPropertiesFileWriter.println("###############################################################################");				
				this.dscvrPropertiesFileWriter.println("");
				String propName ="mq.monitor.list";
				String tempList;
				// The list is looked up under the key 'mq.monitor.list=', the same key name passed
				// to ParseMQProperties.load and used by repColonDotChars.
				tempList = this.existingProperties.getProperty(propName + "=" );
				// Appends a discovered entry only when it is not already present as a whole entry.
				// For example, existing QM1@h1,QM2@h1 plus discovered QM2@h1,QM3@h2 gives
				// QM1@h1,QM2@h1,QM3@h2. With no existing list the discovered list is used as is;
				// with no discovery pass the existing list stays.
				if(( qmList = this.getDiscoveredQueueManager() ) != null){
					if(tempList != null && !tempList.equals(Constants.EMPTY_STRING)){
				    String[] qmgrList = qmList.split(",",-2);
					for(int i=0;i<qmgrList.length;i++){
					  // Padding both strings with commas stops QM1@h from matching inside QM1@h1.
					  int index=("," + tempList + ",").indexOf("," + qmgrList[i] + ",");
					   if(index > -1) continue;
					    tempList = tempList + "," + qmgrList[i];
					 }
					}else {
						tempList = qmList;
					}
			    }
			    // The split array replaces mqMonitorList and drives the per-entry loop in
			    // addPartKey; an empty list leaves the field as it was.
			    if(tempList !=null && !tempList.equals("")){
				 this.mqMonitorList = tempList.split(",",-2);
				}
			    if(tempList !=null && !tempList.equals(Constants.EMPTY_STRING)){
				this.dscvrPropertiesFileWriter.println("mq.monitor.list=" + tempList);
				logger.debug(CLASS_NAME + METHOD_NAME + "Modifying with properties for ["+ tempList + "]");
			    }else {
    				// An empty list still writes the key, with no value.
    				this.dscvrPropertiesFileWriter.println("mq.monitor.list="); 
    			}
				
				
			
			
			if(this.mqMonitorList !=null && !this.mqMonitorList.equals(Constants.EMPTY_STRING)){
				// Each key is written for every entry before the next key starts, so the file is
				// grouped by key rather than by queue manager.
				for(Iterator propKey = Constants.MQ_DISCOVERY_LIST_KEYS_9.iterator(); propKey.hasNext();){
					 boolean partKeyAdded=this.addPartKey((String)propKey.next());
					if(!partKeyAdded) {
						String value =	this.existingProperties.getProperty(propName);
						if(value !=null && !value.equals(Constants.EMPTY_STRING)){
						this.dscvrPropertiesFileWriter.println(propName +"=" + value);
						logger.debug(CLASS_NAME + METHOD_NAME + propName +"=" + value);
						}
					}
						
					
				}
			}
						
		} catch (Exception ex2) {
				// Any exception, including a runtime one from addPartKey, marks the write as
				// failed through initOK; lines already printed stay in the output.
				logger.error(CLASS_NAME + METHOD_NAME + " Counld not able to generate discovery file for "+discoveryFile+"\n"+discoveryFile+
						" can not be modified with Queue Manager detail.");
				logger.debug(ex2);
				this.initOK=false;
			}
	}
	
	/**
	 * getDiscoveredQueueManager() 
	 *  Method will get Discovered Queue Manager.
	 */
	
	
	private String getDiscoveredQueueManager(){
		// Null when no discovery pass has run since the last write, which makes
		// addDiscoveryProperties keep the existing list unchanged.
		String qmList = null;
		 if (mq_monitor_list !=null){ 
			 qmList = mq_monitor_list.toString();
		 }
		return qmList;
	}
	
	
	/**
	 * createDiscoveredQueueManagerList()
	 */
	private boolean createDiscoveredQueueManagerList(){
		
		
		return false;
	}
	
	/**
	 * setAutoDiscoveredQueueManager()
	 */
	
	public boolean setAutoDiscoveredQueueManager() {
	

		final String METHOD_NAME = "setAutoDiscoveredQueueManager ";

		// Becomes the return value: true when the list built below is non-empty or when the agents
		// map had entries.
		boolean qmgrAvilableToWrite = false;

		String[] mqMonitorList = null;
		MQQueueManagerVO qm;

		
		MQQueueManagerRepository queueManagerRepository = MQQueueManagerRepository.getInstance();
		Map<String, MQQueueManagerVO> qmReposMap = queueManagerRepository.getConnectedQueueMgrs();

		// Each pass starts a fresh list, so only entries gathered in this call are merged into the
		// file.
		this.mq_monitor_list = new StringBuilder();
		
		//Discovering connected queue manager
			synchronized (qmReposMap) {
				// Iterated under the map's monitor. Each new entry gets its server channels stored
				// under PART_KEYS_8 element 22 and is removed from the repository. A duplicate
				// returns null and is left in place.
				for (String qmPropKey : qmReposMap.keySet()) {	
					logger.debug(CLASS_NAME + METHOD_NAME + " Key =" + qmPropKey);
					String qmList = this.putQmgrListToDscvrQm(qmPropKey);
					if (null != qmList) {
						qm = qmReposMap.get(qmPropKey);
						String channelList = qm.getServerChannels();
						if (null != channelList) {
							dscvrQM.put(qmList.concat(Constants.PART_KEYS_8.get(22).toString()), channelList);
						}
						qm = null;
						queueManagerRepository.removeConnectedQueueMgrs(qmPropKey);							
					}
				}
			}	

           		
		//discover queue managers which is managed by other MQEMS agent
			MQMonitorAgents mqAgents = MQMonitorAgents.getInstance(); 
			Map<String, List> mqAgentsQmgr= mqAgents.getMqAgentsMap();
			if (null != mqAgentsQmgr && mqAgentsQmgr.size() > 0) {
				for (String mqAgentName : mqAgentsQmgr.keySet()) {
					// Agent-reported entries only add a list entry and its split fields; no
					// channels or queues are stored for them.
					List<String> qmgrList = mqAgentsQmgr.get(mqAgentName);
					if (null != qmgrList && qmgrList.size() > 0) {
						for (Iterator it = qmgrList.iterator(); it.hasNext();) {
							this.putQmgrListToDscvrQm((String)it.next());
						}
					}
				}
				// Set even if every agent entry was a duplicate. The agents map is then cleared,
				// so those entries are not reported again.
				qmgrAvilableToWrite = true; 
				mqAgents.clearMqAgentsMap();
			}

		// Inserting Undiscovered Queue Manager
			Map<String,List> undiscoveredQmgrMap = queueManagerRepository.getUnDiscoveredQueueMgrsMap();
			// Undiscovered entries are always added to the list. Only new ones with a non-empty
			// queue list get that list stored under PART_KEYS_8 element 24 and are removed from
			// the repository map, so the rest are seen again on the next pass.
			if(null != undiscoveredQmgrMap && undiscoveredQmgrMap.size() > 0) {
				for (Map.Entry<String,List> qmgr : undiscoveredQmgrMap.entrySet())	{
					String qmKey = qmgr.getKey();	
					String qmList=this.putQmgrListToDscvrQm(qmKey);	
					if(null !=qmList  && ( null != qmgr.getValue() && qmgr.getValue().size() != 0)){
						// The map value must be an ArrayList, or the cast throws
						// ClassCastException.
						String queueList = QMDiscoverUtil.convertToString((ArrayList)qmgr.getValue(),",");
	                    if(null != queueList && !queueList.equals(Constants.EMPTY_STRING)){
	                       dscvrQM.put(qmList.concat(Constants.PART_KEYS_8.get(24).toString()), queueList);                
	                  queueManagerRepository.removeUnDiscoveredQueueMgrsMap(qmKey); 
	                    }         	
	                }
	            }	
			}
		
		
		// Drops the last character only when it is a comma, so 'QM1@h1,' becomes 'QM1@h1'. Any
		// non-empty list makes the method return true.
		int index = 0;
		if (null != this.mq_monitor_list && (index = this.mq_monitor_list
				.length()) > 0) {
			// remove trailing "," from discovered qmgr list.
			if(this.mq_monitor_list.indexOf(",", index-1) !=-1)
			mq_monitor_list.deleteCharAt(index - 1);
			qmgrAvilableToWrite=true;

			return qmgrAvilableToWrite;// qmgr found to write
		}

		return qmgrAvilableToWrite;
	}

	
	/**
	 * putQmgrListToDscvrQm(String qmPropKey Name)
	 * 
	 * @param qmPropKey
	 */
	private String putQmgrListToDscvrQm(String qmPropKey) {
		final String METHOD_NAME = "putQmgrListToDscvrQm ";

		String qmList = null;


		// The key is split on '@', keeping empty fields, and needs at least five fields. Fewer
		// fields throw ArrayIndexOutOfBoundsException, and a non-numeric third or fifth field
		// throws NumberFormatException. The split overwrites mqMonitorList, the same field that
		// later holds the merged list.
		if (qmPropKey != null && !qmPropKey.equals(""))
			this.mqMonitorList = qmPropKey.split("@", -2);
		if (mqMonitorList != null) {
			qmList = mqMonitorList[0] + "@" + mqMonitorList[1];
			if (this.mq_monitor_list.length() != 0) {
				// Duplicates are found by whole-entry match in the comma list. When the entry is
				// already listed, null is returned and the caller skips storing channels and
				// removing the entry from the repository.
				int index = ("," + this.mq_monitor_list + ",").indexOf("," + qmList + ",");
				if (index > -1)
					return null;
				this.mq_monitor_list.append(",");
				this.mq_monitor_list.append(qmList);
			}else {
				this.mq_monitor_list.append(qmList);
			}

			// Example: 'QM1@host1@1414@CH1@819' stores host1, '1414', CH1 and '819' under
			// PART_KEYS_8 elements 0, 1, 3 and 8, each appended to 'QM1@host1'.
			dscvrQM.put(qmList.concat(Constants.PART_KEYS_8.get(0).toString()),mqMonitorList[1]);
		    int port = Integer.valueOf(mqMonitorList[2]); 
		    String portValue="";
		    // A port or CCSID of -1 is stored as an empty string, so the written line has no
		    // value.
		    if( port != -1){
		       portValue=String.valueOf(port);
		    }
		    dscvrQM.put(qmList.concat(Constants.PART_KEYS_8.get(1).toString()),portValue);
			dscvrQM.put(qmList.concat(Constants.PART_KEYS_8.get(3).toString()),
					mqMonitorList[3]);
			int ccsid = Integer.valueOf(mqMonitorList[4]);
			String ccsidStr="";
	           if(ccsid != -1)
					{
					ccsidStr=String.valueOf(ccsid);
					}
			dscvrQM.put(qmList.concat(Constants.PART_KEYS_8.get(8).toString()),String.valueOf(ccsidStr));
			
		}
		// Null when the entry is already listed or no split is available, which tells callers to
		// skip storing extra values.
		return qmList;
	}

	
	/**
	 * addPartKey(String key)
	 *   method will add Properties to <code> MQDiscover.properties </code> file.
	 *   
	 *   i/p   -    key 
	 *   
	 *  o/p  -    boolean .[true if key is added ]
	 *  
	 *
	 */
	private boolean addPartKey(String key){
		final String METHOD_NAME ="addPartKey ";
		String keyToWrite;
		boolean result=true;
		keyToWrite=key;
	    // Saved so that the extra-key step at the end of an entry can restore the index it
	    // changes.
	    int keepLastIndexValue=this.extraKeyIndex;
	    key=key.trim(); 
	    
	       for(int i = 0; i< this.mqMonitorList.length;i++){           
	    	    
     				// completeKey is the entry name with the key appended directly, so any
     				// separator between them must come from the key itself.
     				String completeKey = this.mqMonitorList[i].concat(keyToWrite).trim();
     				String value =	this.existingProperties.getProperty(completeKey);
     				String discoveryValue = this.getQMPartKeysValue(completeKey);
     				
     				// With a non-empty existing value, a usable discovered value replaces it;
     				// NULL_STRING counts as absent. When there is none but a queue list was
     				// discovered for the entry, the value is blanked and extra key 1 is selected.
     				if(value != null && !value.equals(Constants.EMPTY_STRING)) 
                		{              			
     					
     					if(null != discoveryValue && ( !discoveryValue.equals(Constants.EMPTY_STRING)) && ( !discoveryValue.equals(Constants.NULL_STRING)) )
     					{	
     						value = discoveryValue;
     					}
     					else if(null ==discoveryValue || ( discoveryValue.equals(Constants.EMPTY_STRING)) || ( discoveryValue.equals(Constants.NULL_STRING)))
     					{
     						String queueListKey = this.mqMonitorList[i].concat(Constants.MQ_DISCOVERY_LIST_EXTRA_KEYS.get(1).toString()).trim(); 
     						String queueListValue = getQMPartKeysValue(queueListKey);
     						if(null !=queueListValue && !queueListValue.equals(Constants.EMPTY_STRING))	{
     							value = Constants.EMPTY_STRING ;
     							this.extraKeyIndex=1;          						
     						}
     					}
     					this.dscvrPropertiesFileWriter.println(completeKey +"=" + value);
    					logger.debug(CLASS_NAME + METHOD_NAME + completeKey +"=" + value);
    					// From this branch, only KEYS_9 element 3 goes on to the extra-key step;
    					// other keys move to the next entry.
    					if(keyToWrite.equals(Constants.MQ_DISCOVERY_LIST_KEYS_9.get(3)))
    						 {
    						
    					  }else {
    						  continue;
    						}
                		}else{
                		
     					// For KEYS_9 element 2 with no existing value, a discovered
     					// SYSTEM.AUTO.SVRCONN or SYSTEM.DEF.SVRCONN is written and ends the entry.
     					// Anything else writes an empty value and selects extra key 0.
     					if(keyToWrite.equals(Constants.MQ_DISCOVERY_LIST_KEYS_9.get(2))){
     					 if(null != discoveryValue && (discoveryValue.equals("SYSTEM.AUTO.SVRCONN")|| discoveryValue.equals("SYSTEM.DEF.SVRCONN")))
     					 {	
     						this.dscvrPropertiesFileWriter.println(completeKey + "=" +discoveryValue);
     						continue;
     					 }else {
     						this.dscvrPropertiesFileWriter.println(completeKey + "=" + "");	
     						this.extraKeyIndex=0;
     					 }
     					}else{
     						// Other keys write the discovered value, or an empty value that
     						// selects extra key 1, and continue to the extra-key step only for
     						// KEYS_9 element 3.
     						if(null !=discoveryValue && !discoveryValue.equals(Constants.EMPTY_STRING) && ( !discoveryValue.equals(Constants.NULL_STRING))){
     	 					   this.dscvrPropertiesFileWriter.println(completeKey +"=" + discoveryValue);	
     	 					  
     	 					}else{
     	 						this.dscvrPropertiesFileWriter.println(completeKey + "=" + "");	
     	 					   this.extraKeyIndex=1;
     	 					}
     						if(keyToWrite.equals(Constants.MQ_DISCOVERY_LIST_KEYS_9.get(3)))
							 {
							
							}else {
								continue;
							 }
     					}
             			
             		}
     					// For index 1, discovered items are appended when not found anywhere in
     					// the existing text, so 'Q1,Q2' plus 'Q2,Q3' gives 'Q1,Q2,Q3'. An item
     					// inside a longer name, such as Q1 within Q10, counts as found. For index
     					// 0 the discovered value replaces the existing one. A discovered value
     					// with no existing one is written, then removed from dscvrQM.
     					if(this.extraKeyIndex!=-1){
     						
     						completeKey = this.mqMonitorList[i].concat((String)Constants.MQ_DISCOVERY_LIST_EXTRA_KEYS.get(this.extraKeyIndex)).trim();  
    						 value =	this.existingProperties.getProperty(completeKey);
    						  discoveryValue = getQMPartKeysValue(completeKey);
    						//Currently only two extra key present
         		        		if(value != null && !value.equals(Constants.EMPTY_STRING)) 
         		        		{
         		        			
         		        			if(null != discoveryValue && ( !discoveryValue.equals(Constants.EMPTY_STRING))&& ( !discoveryValue.equals(Constants.NULL_STRING)))
         		        			{
         		        				if(extraKeyIndex ==1){ // queue
         		        				String[] queueList=discoveryValue.split(",",-2);
         		        				for(int qi=0;qi<queueList.length;qi++){
         		        				int index=value.indexOf(queueList[qi]);
         		        					if(index > -1) continue;
         		        					value=value +","+ queueList[qi];
         		        					}
         		        				}else {
         		        					value = discoveryValue;
         		        				}
         		        			}
     	         		        	this.dscvrPropertiesFileWriter.println(completeKey +"=" + value);
         		        }else { 
     	        			if(null != discoveryValue && ( !discoveryValue.equals(Constants.EMPTY_STRING)) && ( !discoveryValue.equals(Constants.NULL_STRING))){
     	        				this.dscvrPropertiesFileWriter.println(completeKey +"=" + discoveryValue);
     	        				this.removeQMPartKey(completeKey);
     	        		    }
     	        		}
         		        // Reset only after this step runs; an index set in a branch that continued
         		        // earlier carries over to later entries and calls.
         		        this.extraKeyIndex=keepLastIndexValue;  
     				} 					
		}		
      return result;
	}
	
	/**
	 * getQMPartKeysValue(String key)
	 * 
	 * @param key
	 */
	private String getQMPartKeysValue(String key){
		// Returns an empty string for a null key, which ConcurrentHashMap would reject, and null
		// for a key never stored; callers treat both, and NULL_STRING, as no value.
		String value = "" ;

			if(key !=null)
			value = this.dscvrQM.get(key);

		return value;
	}
	
	/**
	 * removeQMPartKey(String key)
	 * method will remove PART_KEY for Discovery file
	 * that has been discovered 
	 * @param key
	 */
	private String removeQMPartKey(String key){
		// Same null-key guard as getQMPartKeysValue; returns the removed value, or null when the
		// key was absent.
		String value = "";
		if(key !=null)
			value = this.dscvrQM.remove(key);

		
		return value;
	}
	
	/**
	 * 
	 * private boolean loadPropertyFile()  
	 *  Method will <code> Load()</code> properties from
	 *  template property file .
	 *  
	 * @return  true if property template file is loaded 
	 *  	   successfully.
	 */
	
	private boolean loadPropertyFile() {
		final String METHOD_NAME = "loadPropertyFile ";
		boolean result = true;
		// The path is concatenated directly with file names, so it must end with a separator; if
		// the property is unset, the path begins with 'null'.
		String propLoc = System.getProperty("Properties");
		this.existingProperties = new Properties();
		// A name with no template entry becomes the file name 'null'.
		this.discoveryTemplateFile =String.valueOf(Constants.propertiesTemplates.get(discoveryFile)).trim();
		try {
			this.discoveryReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(propLoc+ discoveryTemplateFile)));
		}catch (FileNotFoundException ex) {
			logger.error(CLASS_NAME + METHOD_NAME + "File "+ propLoc + discoveryTemplateFile + " not found. It's required file for discovery file to create."
					+ "New " + discoveryFile + " will be created with discovered Queue Managers");
			result = false;
			return result;
		}
		// Only the name MQDiscovery.list is loaded and opened for writing; any other name reaches
		// the final return false with only the template reader opened.
		if(discoveryFile.equalsIgnoreCase("MQDiscovery.list")){ // Current Support only Root Configuration against discoveryConfiguration  
			try {
				
				this.fileIOS = new FileInputStream(propLoc + this.discoveryFile);
				if (null != this.fileIOS) {
					// Parsed with 'mq.monitor.list=' as the list key, plus the absolute and part
					// key sets from Constants; the stream is closed in the finally block.
					this.existingProperties = 
						ParseMQProperties.load("mq.monitor.list=",Constants.ABSOLUTE_KEYS,Constants.PART_KEYS,this.fileIOS,"=");
				}
			
			
		} catch (FileNotFoundException ex1) {
			// A missing discovery file is not an error: existingProperties stays empty, and the
			// file is created by the write below.
			logger.warn(CLASS_NAME + METHOD_NAME + "Not able to find " + propLoc
					+ discoveryFile + ". New " + discoveryFile
					+ " will be created with discovered Queue Managers");
	} finally {
		try {
			if (null != this.fileIOS)
			{
				this.fileIOS.close();
			}
			this.fileIOS = null;

		} catch (Exception ex2) {
			logger.debug(ex2.getMessage());
		}
	}

	try {
		UtilityLogger.setInteractiveMode(UtilityLogger.PRINTTOLOG);
		// The output stream is opened without truncating; the file is truncated only after the
		// lock is taken, so its contents, already loaded into existingProperties above, stay
		// while another process holds the lock.
		this.fileOS = new FileOutputStream(propLoc + discoveryFile, true);

		this.fileChannel = this.fileWrite.getFOSChannel(fileOS);
		this.fileLock =	this.fileWrite.getWriteLock(fileChannel);

		// Without the lock, false is returned before truncation, so the file keeps its contents.
		if (null != this.fileLock) {
			this.fileChannel.truncate(0);
			this.dscvrPropertiesFileWriter = new PrintWriter(fileOS);	
		} else {
			result = false;
			return result;
		}
	} catch (IOException ex3) {
		// An open, lock or truncate failure returns false before any line is written.
		logger.error(CLASS_NAME + METHOD_NAME + "Fail to create " + propLoc+ discoveryFile + 
				". Either disk is full or application doesn't have file creation permission. "
				+ discoveryFile+ ". cannot be updated with discovered Queueu Manager. Try discovery of Queue Manager by DiscoverUtil.");
			result = false;
		return result;
	}
		return result;
   }
		return false;
}
	
	/**
	 * 
	 * 
	 * private void repColonDotChars(Integer ID)
	 *  Method will replace colon<code> (':')</code> character with
	 *  underscore <code>(_)</code> from absolute and part keys.
	 *  
	 *  Example :
	 *  
	 *   MQ.qmgr:1414=mqhost-td1,,,,,,,,,,6366,
	 *   .MQ.qmgr_1414.host=10.0.0.18   ( if key is not defined with host and channel then it 
	 *                                    will take host key as value )
	 *   
	 */
	
	private void repColonDotChars(Integer ID) {
		final String METHOD_NAME = "repColonDotChars ";
		String key = null;
		String value = null;
		String changedValue = null;
		String preValue = null;
		boolean listRewritten = false;
		
		// Only ID 1 is handled; every other ID leaves existingProperties unchanged.
		if (ID.intValue() == 1) {
			key = "mq.monitor.list=";
			if (this.existingProperties.containsKey(key)) {
				value = this.existingProperties.getProperty(key);
				// When this test passes, ':' and '=' in the list value become '_' and the renaming
				// below runs; otherwise the method returns without renaming anything.
				if ((value != null)
						&& ((value.indexOf(":") != 1) || (value.indexOf("=") != -1))) {

					preValue = value;
					
					this.existingProperties.remove(key);
					value = value.replaceAll(":", "_");
					value = value.replaceAll("=", "_");
					this.existingProperties.setProperty(key, value);
                    listRewritten = true;
                    changedValue = value;
					
				}
			}
			if (!listRewritten)
				return;
			Enumeration keys;
			// Each key holding ':' or '=' is removed and re-added with both characters replaced by
			// '_', the same replacement applied to the list value.
			for (keys = this.existingProperties.keys(); keys.hasMoreElements();) {
				key = keys.nextElement().toString();
				if (key != null) {
					value = this.existingProperties.getProperty(key);
					if ((key.indexOf(":") == -1) && (key.indexOf("=") == -1))
						continue;
					value = this.existingProperties.getProperty(key);
					this.existingProperties.remove(key);
					key = key.replaceAll(":", "_");
					key = key.replaceAll("=", "_");

					this.existingProperties.setProperty(key, value);

				}
			}
			// If no host key exists for the rewritten list, one is added. Its value is the text
			// after the last separator in the original list: the first character code is searched,
			// then the second. If neither is found, index is -1 and the whole original value is
			// used.
			if (this.existingProperties.getProperty(changedValue
					+ ".host") == null) {
				int index = preValue.lastIndexOf(64);
				if (index == -1)
					index = preValue.lastIndexOf(95);
				this.existingProperties.setProperty(changedValue
						+ ".host", preValue.substring(index + 1));
			}
		}
	}
	
	/**
	 * newConcurrentHashMap()
	 * 
	 * method will return ConcurrentHashMap<K,V> object
	 * used for properties loading.
	 */
	
	public static <K,V> ConcurrentHashMap<K, V> newConcurrentHashMap(){
		// Type arguments are inferred from the assignment target, as in the dscvrQM field.
		return new ConcurrentHashMap<K,V>();

	}
	
	
}
