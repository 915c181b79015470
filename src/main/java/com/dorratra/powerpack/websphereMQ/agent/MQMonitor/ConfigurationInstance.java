package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQContext;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Constructs with a configuration instance name, reads the properties and stores
 * the settings that apply to that instance.
 */
public class ConfigurationInstance
{  
	private Logger logger = Logger.getLogger(ConfigurationInstance.class);
	
	// Name of the Websphere MQInstance to connect as contained in the agent properties file.
	String mqInstanceName;

	// Name which users think of the queue manager as.
	String configuredQueueManagerName;

	// Name supplied by the real queue manager.
	String realQueueManagerName;

	// Host the Websphere MQ instance will run on.
	private String host;
	// Port the Websphere MQ instance will run on.
	private int port;
	// PCF channel name
	private String pcfRequestChannelName;
	private String cipher;
	private String ssl;

	// How long to sleep between running the trace.
	private long sleepInterval;
	
	private boolean dynamicOnly;
	// report a static metric every reportStaticFreq times.
	private int reportStaticFreq;
	
	private int characterSet;

	// Set when the instance name ends in a resolvable host after its last '@' (or, failing that, its last '_').
	private boolean usingNew_41_InstanceNameStyleFlag = false;
	
	private boolean filterDynamicQueues;
	
    /* Optional properties for event reporting */
    private String evtPerfQueue;
    private String evtQmgrQueue;  
    private String evtChlQueue;
    private boolean bEvtDestructGet;
    
    public ConfigurationInstance(){
    }

	public ConfigurationInstance(String mqInstanceName )
	{		
		this.mqInstanceName = mqInstanceName;   
		getProperties();	 
	}


	/**
	 * Reads every setting for this instance from MQProperties. It falls back to defaults and logs
	 * when a value is out of range. The host taken from the property can be replaced by a host
	 * parsed from the end of the instance name.
	 */
	private void getProperties()
	{
		MQProperties   properties    = MQProperties.instance();
		boolean valid = true;
		
		host = properties.getMQProperty(mqInstanceName, ".host", "localhost");
		String strPort = properties.getMQProperty(mqInstanceName, ".port");
		// If the port is missing, blank, not a number, or outside 1..65535, valid is cleared and
		// port is set to 1414 below.
		try {
			if (strPort != null) {
				if (strPort.length() > 0) {
					port = (new Integer (strPort)).intValue();
					if (port <=0 || port > 65535) {
						logger.error("Queue Manager Port [" + strPort + "] out of range. Default Value "+ 1414+" is applied.");
						valid = false;
					} 
				} else {
					logger.error("Blank or Empty Queue Manager Port.  Default Value 1414 is applied.");
					valid = false;
				}
			} else {
				logger.error("Queue Manager Port is null.  Default Value 1414 is applied.");
				valid = false;
			}
			} catch (NumberFormatException ex) {
				logger.error("Invalid Queue Manager Port ["+ strPort +"].  Default Value "+ 1414+" is applied.");
				valid = false;
			}
		if (!valid) {
			port = 1414;
		}

		// No default channel name.
		pcfRequestChannelName = properties.getMQProperty(mqInstanceName,".channelname"); 
		cipher = properties.getMQProperty(mqInstanceName,".channel.ssl.cipherspec", "");
		
		// Zero or negative values become 20, so the count used for static reporting is always at
		// least 1.
		reportStaticFreq = properties.getMQProperty(mqInstanceName,".report.static.freq", 20);			 
		if( reportStaticFreq<=0)
		{
			logger.warn("Static Frequency Value can not be less than 1. Resetting it to Default value of 20");
			reportStaticFreq= 20;
		}

		sleepInterval = properties.getMQProperty(mqInstanceName,".delaytime", 600);			
		if (sleepInterval <= 0)
		{
			logger.warn( "Delay Interval can not be less than one second. Resetting it to Default value of 600 seconds." );
			sleepInterval = 600L;
		}
		// The configured value is in seconds. For example, the default of 600 is stored as 600000
		// ms.
		sleepInterval = sleepInterval*1000;  // Convert seconds to miliseconds  
		
		// Whether static metrics are excluded.
		dynamicOnly= properties.getMQProperty(mqInstanceName,".filter.exclude.static", false);			

		// -1 stands for "not set". logTracerInfo reports it as 819.
		characterSet = properties.getMQProperty(mqInstanceName,".character.set", -1);

		ssl = properties.getMQProperty(mqInstanceName,".ssl", "disable");
		
		filterDynamicQueues = properties.getMQProperty(mqInstanceName,".queue.filter.exclude.dynamic", true);			

		// A name with neither '_' nor '@' is taken to be the queue manager name itself.
		if( mqInstanceName.lastIndexOf('_')==-1
			&&mqInstanceName.indexOf('@')==-1 ){  
			// Getting the old MQ id name style which might actually be the same as the queue manager name.
			configuredQueueManagerName=mqInstanceName;
		}else{
			// Getting the newer name style which has a host at the end.
			
			int index = mqInstanceName.lastIndexOf('@');
			if(index==-1){
				index =  mqInstanceName.lastIndexOf('_');  // No '@', so fall back to the rightmost '_'.
			}
				 
			// Everything after the last '@' (or the last '_') is tried as a host. For example,
			// "QM1@host1" gives queue manager "QM1" and host "host1".
			String tempHOST=mqInstanceName.substring(index+1);
			try{
				// Only resolves the trailing part to check that it is a host.
				InetAddress.getByName(tempHOST).getHostName();	
				host = tempHOST;
				usingNew_41_InstanceNameStyleFlag=true;
			      
				// Only set once the suffix has resolved, so the flag and the split name always
				// change together.
				configuredQueueManagerName=mqInstanceName.substring(0,index);
				
			}catch(UnknownHostException ex ){  
				// The trailing part is not a host; the host property stays in use.
				if( mqInstanceName.lastIndexOf('_')==-1
					&&mqInstanceName.indexOf('@')==-1 ){  
					// Getting the old MQ id name style which might actually be the same as the queue manager name.
					configuredQueueManagerName=mqInstanceName;
				}else{
					// The suffix still gets cut off the queue manager name even though the host
					// property is kept.
					int index1 = mqInstanceName.lastIndexOf('@');
					if(index1==-1){
						index1 =  mqInstanceName.lastIndexOf('_');  // No '@', so fall back to the rightmost '_'.
					}
					configuredQueueManagerName=mqInstanceName.substring(0,index1);
				}
			}
			
			
		}
		//adding an property for performance event queue
		evtPerfQueue = properties.getMQProperty(mqInstanceName,".performance.event.queue","SYSTEM.ADMIN.PERFM.EVENT");
		logger.info("Performance Event Queue"+evtPerfQueue );
		
		evtQmgrQueue= properties.getMQProperty(mqInstanceName,".qmgr.event.queue","SYSTEM.ADMIN.QMGR.EVENT");
		logger.info("Queue Manager Event Queue"+evtQmgrQueue );
		
		evtChlQueue= properties.getMQProperty(mqInstanceName,".channel.event.queue","SYSTEM.ADMIN.CHANNEL.EVENT");
		logger.info("Channel Event Queue"+evtChlQueue );
		
		bEvtDestructGet = properties.getMQProperty(mqInstanceName,".event.destructive.get",false);
	}

	/**
	 * The instance is usable only when it has a non-empty host.
	 */
	public boolean isValid(){
		if (host == null || host.length() == 0) {
			logger.error("Configuration instance "+mqInstanceName+" has no host defined.  It will not be monitored.");
			return false;
		}
		return true;
	}

	String getMQInstanceName() {
		return mqInstanceName;
	}  
	
	public String getConfiguredQueueManagerName() {
		return configuredQueueManagerName;
	}
	void setConfiguredQueueManagerName(String configuredQueueManagerName) {
		this.configuredQueueManagerName = configuredQueueManagerName;
	}
	public String getRealQueueManagerName() {
		return realQueueManagerName;
	}
	public void setRealQueueManagerName(String realQueueManagerName) { 
		this.realQueueManagerName = realQueueManagerName;
	}  
	public String getHost() {
		return host;
	}
	public String getPCFRequestChannelName() {
		return pcfRequestChannelName;
	}
	void setPCFRequestChannelName(String pcfRequestChannelName) {
		this.pcfRequestChannelName = pcfRequestChannelName;
	}
	void setCipher(String cipher){
		this.cipher = cipher;
	}
	void setSsl(String ssl){
		this.ssl=ssl;
	}
	public int getPort() {
		return port;
	} 

	public long getSleepInterval() {
		return sleepInterval;
	}
	
	boolean getDynamicOnly() {
		return dynamicOnly;
	}
	
	boolean getFilterDynamicQueues() {
		return filterDynamicQueues;
	}
	
	int getReportStaticFreq() {
		return reportStaticFreq;
	}

	public int getCharacterSet() {
		return characterSet;
	}
	

	boolean getUsingNew_41_InstanceNameStyleFlag() {
		return usingNew_41_InstanceNameStyleFlag;
	}
	
	
	public boolean getDestructGet(){
		return this.bEvtDestructGet;
	}
	
	public String getPerformanceEventQueue()
	{
		return evtPerfQueue;
	}
	
	public String getQmgrEventQueue()
	{
		return evtQmgrQueue;
	}
	
	public String getCipher()
	{
		return cipher;
	}
	public String getSsl()
	{
		return ssl;
	}

	public String getChannelEventQueue()
	{
		return evtChlQueue;
	}
	
    /**
     * Writes the effective settings at INFO level. It returns early when INFO is disabled, so
     * driver properties are not read.
     */
    public void logTracerInfo(String driver,MQContext pcfContext) {

		MQProperties   properties    = MQProperties.instance(); 
		
		if(!logger.isInfoEnabled()){    
			return;
		}   
		
		boolean filterOn = properties.getDriverSpecificValue(mqInstanceName, driver, ".filter.exclude.system", true);	
		
		String  includeOnlyFilter   = properties.getDriverSpecificValue(mqInstanceName, driver, ".filter.includeonly.regex" );	
		if(includeOnlyFilter!=null ){
			try{
				// Only checks that the regex compiles.
				mqInstanceName.matches(includeOnlyFilter);
			}catch(Exception ex){
				logger.error("Include Filter Settings for \""+ driver + "\" on Instance " + 
						this.getMQInstanceName() + " is not proper . Taking the default value by default");	
				includeOnlyFilter = null;
			}
		}
		
		// Report the most likely properties as INFO:	
		int logCharacterSet;
		
		if(characterSet==-1){
			logCharacterSet=819;
		}else{
			logCharacterSet=characterSet;
		}
		 
		// A null channel name is reported as a failed connection on both channels named in the
		// message.
		if( pcfRequestChannelName!=null) {
			logger.info("Connection is successful using channel "+pcfRequestChannelName);
		} else {
			logger.error("Connection is not successful using either SYSTEM.AUTO.SVRCONN or SYSTEM.DEF.SVRCONN channel");
		}
		
		logger.info(
			"Start Monitoring: "+ driver + " at " + host +":" + port + "\n"+
		
			"\tConfiguration Instance Name=" + this.getMQInstanceName() + "\n"+
			"\tChannel=" + pcfRequestChannelName + "\n"+
			"\tCharacter Set=" + logCharacterSet + "\n"+
			
			"\tSSL=" +ssl+"\n"+
			"\tCipherSpec="+cipher+"\n"+
			"\tDelayTime=" + sleepInterval/1000 + " seconds" + "\n"+
			
		
			"\tReport Static Freq=" + reportStaticFreq +"\n"+
			"\tFilter static metrics=" + dynamicOnly +"\n"+
		 
			"\tFilter Dynamic Queues=" + filterDynamicQueues  
			
			+(pcfContext==null ?	 "":  (pcfContext.getComponentName_Filters()!=null?  ("\n"+	"\tFilter System Queue="  + filterOn+"") : "") +

			(includeOnlyFilter==null ? (	"\n"+	"\tInclude only Regex=" + ".*") :  (	"\n"+	"\tInclude only Regex=" + includeOnlyFilter))             )
		   
			
		);
    }		

}
