package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor;

import com.dorratra.org.apache.log4j.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Broker name or identifier maps to a BROKER. The execution group maps inside each BROKER hold the
 * string "true" for groups with statistics on, and other values for groups with statistics off.
 */
public class BrokerList extends HashMap{

	static Logger logger = Logger.getLogger(BrokerList.class);
	
	private static final long serialVersionUID = 101L;
	
	/**
	 * One shared map for the whole agent. The null check in getInstance has no synchronization, so
	 * two threads calling it first at the same time can each build an instance.
	 */
	private static BrokerList broketlist = null;

	/**
	 * The flag and the configuration manager name below are static, so every instance shares them.
	 * setInitDone is one-way; nothing here resets the flag.
	 */
	private static boolean intidone = false;
	
	private static String cfgmgrname = null;
	
	public static BrokerList getInstance(){
		if(broketlist==null){
			broketlist = new BrokerList();
		}
		return broketlist;
	}
	
	public boolean isInitDone(){
		return intidone;
	}
	
	public void setInitDone(){
		intidone = true;
	}
	
	public void setCgrmgrName(String name){
		cfgmgrname = name;
	}
	
	
	public void addBroker(String name,String qmgr,String mqpath,HashMap statexecgrp){
		BROKER broker = new BROKER();
		broker.setName(name);
		broker.setQmgr(qmgr);
		broker.setMQpath(mqpath);
		broker.setStatisticsExecgrps(statexecgrp);
		broker.setMsgFlwMonitoringLevel("recommended");	//Assume default
		broker.setBrkStsMonitoringLevel("recommended");	//Assume default
		put(name,broker);
	}
	//add broker keyed by identifier, with queue manager stored as <host>@<qmgr>
	public void addBroker(String name,String host ,String Identifier,String qmgr,String mqpath,HashMap statexecgrp){
		BROKER broker = new BROKER();
		broker.setName(name);
		// The stored queue manager is "<host>@<qmgr>", e.g. host "h1" and qmgr "QM1" give
		// "h1@QM1". getBrokerByQueueManager and getMBQueueManagers see this combined form.
		broker.setQmgr(host + "@" + qmgr);
		broker.setMQpath(mqpath);
		broker.setStatisticsExecgrps(statexecgrp);
		broker.setIdentifier(Identifier);
		broker.setMsgFlwMonitoringLevel("recommended");	//Assume default
		broker.setBrkStsMonitoringLevel("recommended");	//Assume default
		// Keyed by Identifier, not by name, so two brokers with the same name but different
		// identifiers both stay in the map. Lookups by broker name here only match when the name
		// and identifier are the same string.
		put(Identifier,broker);
	}
	
	/**Sets Boolean flas to display MQ for all brokers​
	 * 
	 *
	 */
	public void setDisplayMQonall(){
		Iterator itr = keySet().iterator();
		while(itr.hasNext()){
			String brokername = (String)itr.next();
			BROKER broker = (BROKER)get(brokername);
			broker.setMQDisplayed(true);
			// The map already holds this same object, so this put only replaces the value under an
			// existing key and leaves the iterator valid.
			put(brokername,broker);
		}
	}
	
	/**
	 * Sets Boolean flag to display MQ for one broker ​
	 * 
	 * @param brokername
	 * 			broker name
	 * @return
	 */
	public boolean setDisplayMQonbroker(String brokername){
		if(containsKey(brokername) ){
			BROKER broker = (BROKER)get(brokername);
			broker.setMQDisplayed(true);
			put(brokername,broker);
			return true;
		}
		else{
			logger.fatal(brokername + " was not found in the BrokersList");
		}
		return false;
	}
	
	public void setStatisticsonall(){
		
		Iterator itr = keySet().iterator();
		while(itr.hasNext()){
			String brokername = (String)itr.next();
			BROKER broker = (BROKER)get(brokername);
			HashMap exec_grps = broker.getStatisticsExecgrps();
			Iterator itr2 = exec_grps.keySet().iterator();
			while(itr2.hasNext()){
				String key = (String)itr2.next();
				// Only existing groups are switched on; no new keys are added. Replacing a value
				// for an existing key is not a structural change, so the keySet iterator stays
				// valid.
				exec_grps.put(key, String.valueOf("true"));
			}
			put(brokername,broker);
		}
	}
	
	/**
	 * Set statistics monitoring on for a broker 
	 * The statistics monitoring will be set for each execution group for that broker
	 * 
	 * @param brokername
	 * 				Broker name
	 */
	public void setStatisticsOnForBroker(String brokername){
		if(containsKey(brokername) ){
			BROKER broker = (BROKER)get(brokername);
			HashMap exec_grps = broker.getStatisticsExecgrps();
			Iterator itr = exec_grps.keySet().iterator();
			while(itr.hasNext()){
				String key = (String)itr.next();
				exec_grps.put(key, String.valueOf("true"));
			}
			put(brokername,broker);//Add the broker back
		}
		else{
			logger.fatal(brokername + " was not found in the BrokersList");
		}
	}
	
	/** This method should set statistics on for one execution group of the broker
	 * @param brokername
	 * 				Broker name
	 * @param execgroup
	 * 				Execution group name
	 * @return
	 * 				True: In case successfully statistics turned on for the execution grp .
	 */
	public boolean setStatisticsOnOneExecutionGroup(String brokername,String execgroup){
		boolean result = false;
		if(containsKey(brokername)){
			BROKER broker = (BROKER)get(brokername);
			HashMap exec_grps = broker.getStatisticsExecgrps();
			// An unknown execution group returns false without logging. Only an unknown broker is
			// logged.
			if(exec_grps.containsKey(execgroup)){
				exec_grps.put(execgroup, String.valueOf("true"));
				put(brokername,broker);
				result = true;
			}
		}
		else{
			logger.fatal("setStatisticsonbroker: " + brokername + " was not found in the BrokersList");
		}
		return result;
	}
	
	/**
	 * Set the message flow monitoring level for the specified broker.
	 * In case no valid monitoring level is passed, default (recommended) monitoring level would be set.
	 * When passed monitoring level is not valid, then corresponding debug message would be printed.
	 * @param brokerName
	 * 				Broker name
	 * @param monitoringLevel
	 * 				Message flow monitoring level value ( valid or not valid ).
	 * @return
	 * 			<b>True</b>: In case successfully able to set the monitoring level 
	 */
	public boolean setMsgFlwMonitoringLevelOnOneBroker(String brokerName,String monitoringLevel) {
		boolean result = false;
		if(containsKey(brokerName)){
			BROKER broker = (BROKER)get(brokerName);
			// In case passed monitoring level is null 
			//then by default set monitoring level to 'recommended'
			if(	(monitoringLevel == null) ||
				(!(monitoringLevel.equalsIgnoreCase("never"))) &&
				(!(monitoringLevel.equalsIgnoreCase("minimum"))) &&
				(!(monitoringLevel.equalsIgnoreCase("full"))) &&
				(!(monitoringLevel.equalsIgnoreCase("recommended"))) ){
				
				/*If monitoring level not specified then
				 default value to be set as recommended*/
				broker.setMsgFlwMonitoringLevel("recommended");
				
				logger.debug(brokerName + ".messageflow.statistics"
						+ " does not have valid value. Assuming recommended monitoring level");
				
				logger.debug(brokerName+".messageflow.statistics"+ " = "+ "recommended");
			}
			else{
				broker.setMsgFlwMonitoringLevel(monitoringLevel);
				logger.debug(brokerName + ".messageflow.statistics"
						+ " = " + monitoringLevel);
			}
			
			// Returns true even when an invalid level was replaced with "recommended". It is false
			// only for an unknown broker.
			result = true;
		}
		else{
			logger.debug(brokerName + " was not found in the BrokersList");
		}
		return result;
	}
	
	/**
	 * This method shall return the message flow level for a specified broker
	 * In case provided broker does not exist,
	 * then an empty string would be returned.
	 * 
	 * @param brokerName
	 * 			Broker name
	 * @return
	 *		 	Message flow level for a specified broker
	 * 
	 * */
	public String getMsgFlwMonitoringLevelOnOneBroker(String brokerName){
		// Returns "" for an unknown broker, so callers cannot tell that apart from a stored empty
		// level.
		String level = "";
		if(containsKey(brokerName)){
			BROKER broker = (BROKER)get(brokerName);
			level = broker.getMsgFlwMonitoringLevel();
		}else{
			logger.warn(brokerName + " was not found in the BrokersList");
		}
		return level;
	}
	
	public String getBrkStsMonitoringLevelOnOneBroker(String brokerName) {
		String level = "";
		if(containsKey(brokerName)){
			BROKER broker = (BROKER)get(brokerName);
			level = broker.getBrkStsMonitoringLevel();
		}
		else{
			logger.debug(brokerName + " was not found in the BrokersList");
		}
		return level;
	}
	
	/**
	 * Set broker level statistics on for the specified broker
	 * @param brokerName
	 * 	Broker name for which broker level statistics monitoring needs on
	 * @return
	 * <b>True:</b> In case successfully able to set broker level statistics on
	 */
	public boolean setBrkStsMonitoringLevelOnOneBroker(String brokerName,String monitoringLevel){
		boolean result = false;
		if(containsKey(brokerName)){
			// True for any existing broker, whether or not the given level was valid.
			result = true;
			
			BROKER broker = (BROKER)get(brokerName);
			
			// In case passed monitoring level is null 
			//then by default set monitoring level to 'recommended'
			if(	(monitoringLevel == null) ||
				(!(monitoringLevel.equalsIgnoreCase("never"))) &&
				(!(monitoringLevel.equalsIgnoreCase("minimum"))) &&
				(!(monitoringLevel.equalsIgnoreCase("full"))) &&
				(!(monitoringLevel.equalsIgnoreCase("recommended"))) ){
				
				/*If monitoring level not specified then
				 default value to be set as recommended*/
				broker.setBrkStsMonitoringLevel("recommended");	
			
				logger.debug(brokerName + ".broker.statistics"
						+ " does not have valid value. Assuming recommended monitoring level");
				logger.debug(brokerName+".broker.statistics"+ " = "+ "recommended");
			}
			else{
				broker.setBrkStsMonitoringLevel(monitoringLevel);
				logger.debug(brokerName+".broker.statistics"+ " : "+ monitoringLevel);
			}
		}
		else{
			logger.debug(brokerName + " was not found in the BrokersList");
		}
		return result;
	}

	
	/**
	 * Return all execution groups for which the statistics monitoring is on for a broker
	 * @param brokername
	 * 					Broker name
	 * @return
	 * 					List of execution groups for which statistics monitoring is ON.
	 */
	public Vector getExecGrpsForBroker(String brokername){
		
		Vector exec_grps= new Vector();
		
		// No containsKey check, so an unknown broker name throws NullPointerException on the next
		// line. The other getMonitoredExecutionGroups overload returns null instead.
		BROKER broker = (BROKER)get(brokername);
		HashMap allexecgrps = broker.getStatisticsExecgrps();
		Iterator itr = allexecgrps.keySet().iterator();
		while(itr.hasNext()){
			String key = itr.next().toString();
			// Throws NullPointerException if an execution group's value is null. Any value other
			// than "true", ignoring case, counts as off.
			String val = allexecgrps.get(key).toString();
			if(val.equalsIgnoreCase("true")){
				exec_grps.add(key);
			}
		}
		
		return exec_grps;
	}
	
	
	public Vector getMonitoredExecutionGroups(){
		Vector exec_grps= new Vector();
		
		Iterator itr = keySet().iterator();
		while(itr.hasNext()){
			String brokername = (String)itr.next();
			BROKER broker = (BROKER)get(brokername);
			HashMap allexecgrps = broker.getStatisticsExecgrps();
			Iterator itr2 = allexecgrps.keySet().iterator();
			while(itr2.hasNext()){
				String key = itr2.next().toString();
				String val = allexecgrps.get(key).toString();
				if(val.equalsIgnoreCase("true")){
					// Each entry is "broker&group", e.g. "B1&EG1". A broker name containing '&'
					// makes the split ambiguous.
					exec_grps.add(brokername+"&"+key);//Broker name and execution group joined by '&'
				}
			}
		}
		return exec_grps;
		
	}
	
	/**
	 * Return broker name for which given queue manager name is passed.
	 * @param qmgr
	 * 			Queue manager name
	 * @return
	 * 			Broker name
	 */
	public String getBrokerByQueueManager(String qmgr){
		
		Iterator itr = keySet().iterator();
		while(itr.hasNext()){
			String brokername = (String)itr.next();
			BROKER broker = (BROKER)get(brokername);
			// Case-insensitive match on the stored queue manager, which may carry a "host@"
			// prefix. The first match in HashMap order wins, and "" means no broker matched.
			if(broker.getQmgr().equalsIgnoreCase(qmgr)){
				return brokername;
			}
		}
		return "";
	}
	
	/**Used to return list of queue mangers for which PCF messages would be fired
	 * 
	 * @return
	 * 			HashMap containing key -> Queue manager name and val -> Queue Manager MQ Path
	 */
	public HashMap getMBQueueManagers(){
		BrokerProperties props = BrokerProperties.getInstance();
		HashMap qmgrs = new HashMap();
		
		Iterator itr = keySet().iterator();
		while(itr.hasNext()){
			String brokername = (String)itr.next();
			BROKER broker = (BROKER)get(brokername);
			
			if(broker.isMQDisplayed()){
				qmgrs.put(broker.getQmgr(), broker.getMQpath());
			}
		}
		// A dedicated queue manager is added only when the queue manager is not shared. If its
		// name equals a broker's queue manager, this entry replaces that broker's MQ path.
		if(!props.isQMShared()){
			String qmgr = props.getCmpQueueManager();
			// If setCgrmgrName was never called, the string concatenation puts "null" in the path.
			String mqpath = "WebSphere Message Broker"+"|"+cfgmgrname+"|"+"Dedicated Queue Manager";
			qmgrs.put(qmgr, mqpath);
		}
		return qmgrs;
	}
	
	/**
	 * This method should return list of monitored execution groups for a specified broker
	 * In case the broker is not found then null would be returned.
	 * @param brokerName
	 * 					Broker name
	 * @return
	 * 					Vector containing monitored execution group names for the specified BrokerName	
	 */
	public Vector getMonitoredExecutionGroups(String brokerName){
		// Returns null for an unknown broker, and an empty Vector for a known broker with no
		// groups switched on.
		Vector exeGrp = null;
		if(containsKey(brokerName)){
			exeGrp = new Vector();
			BROKER brokerObj = (BROKER)get(brokerName);
			HashMap allexecgrps = brokerObj.getStatisticsExecgrps();
			Iterator itr2 = allexecgrps.keySet().iterator();
			while(itr2.hasNext()){
				String key = itr2.next().toString();
				String val = allexecgrps.get(key).toString();
				if(val.equalsIgnoreCase("true")){
					exeGrp.add(key);
				}
			}
		}
		return exeGrp;
	}
	
	public void debugPrintQmgrs(){
		// Builds the map with the same rules as getMBQueueManagers, so the output includes the
		// dedicated queue manager when one applies.
		HashMap qmgrs = getMBQueueManagers();
		Iterator itr = qmgrs.keySet().iterator();
		logger.debug("-----------------------------------------------");
		logger.debug("Q U E U E     M A N A G E R S");
		while(itr.hasNext()){
			String qmgrname = (String)itr.next();
			String qmgrpath = (String)qmgrs.get(qmgrname);
			logger.debug("" + qmgrname + " Path" + " = "  +"[" + qmgrpath + "]");
		}
		logger.debug("-----------------------------------------------");
	}
	
	public void debugPrint(){
		
		Iterator itr = keySet().iterator();
		while(itr.hasNext()){
			String brokername = (String)itr.next();
			BROKER broker = (BROKER)get(brokername);
			logger.info("---------------------------------------------------------------------");
			logger.info("Broker = " + broker.getName());
			// Reads the field directly, which the enclosing class can do because BROKER is an
			// inner class.
			logger.info("Display MQ = " + broker.isMQDisplayed + "    Queue Manager" + " = " + broker.getQmgr() );
			logger.info("MQ path = " + broker.getMQpath());
			HashMap execgrps = broker.getStatisticsExecgrps();
			Iterator itr2 = execgrps.keySet().iterator();
			while(itr2.hasNext()){
				String key = itr2.next().toString();
				String val = execgrps.get(key).toString();
				logger.info("Execution Group = " + key + " -- Statistics monitoring" + " = " + val);
			}
		}
		
	}
	
	public class BROKER{
		
		private String name = "";
		
		private String mqpath = "";
		
		private String qmgr = "";
		
		private boolean isMQDisplayed = false;
		
		/**
		 * setStatisticsExecgrps replaces this map with the caller's map, so later changes made
		 * through either reference affect the other.
		 */
		private HashMap statisticsExecutionGroups = new HashMap();
		
		/**
		 * Left null when a broker is added without an identifier.
		 */
		private String identifier;
		
		/**
		 * Both monitoring levels stay null until set. The addBroker methods always set them to
		 * "recommended".
		 */
		private String msgFlwMonitoringLevel;	//To store message flow level value
		
		private String brkStsMonitoringLevel;	// To store broker statistics monitoring value
		
		BROKER(){
			
		}
		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
		public String getQmgr() {
			return qmgr;
		}

		public void setQmgr(String qmgr) {
			this.qmgr = qmgr;
		}
		
		public String getMQpath() {
			return mqpath;
		}

		public void setMQpath(String mqpath) {
			this.mqpath = mqpath;
		}
		
		public void setMsgFlwMonitoringLevel(String level){
			this.msgFlwMonitoringLevel = level;
		}
		
		public String getMsgFlwMonitoringLevel(){
			return msgFlwMonitoringLevel;
		}
		
		public void setBrkStsMonitoringLevel(String level){
			this.brkStsMonitoringLevel = level;
		}
		
		public String getBrkStsMonitoringLevel(){
			return brkStsMonitoringLevel;
		}
		
		public boolean isMQDisplayed() {
			return isMQDisplayed;
		}

		public void setMQDisplayed(boolean isMQDisplayed) {
			this.isMQDisplayed = isMQDisplayed;
		}

		public void setStatisticsExecgrps(HashMap statexecgrp){
			statisticsExecutionGroups = statexecgrp;
		}
		
		public HashMap getStatisticsExecgrps(){
			return statisticsExecutionGroups;
		}

		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}

		public String getIdentifier() {
			return identifier;
		}
		
		
		
	}
	
}
