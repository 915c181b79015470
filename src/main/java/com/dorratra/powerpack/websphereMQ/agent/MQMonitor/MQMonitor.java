/*
 * Starts the MQ and message-broker monitoring agent. main checks that the JARs named on the class
 * path exist, starts discovery, settles whether the v7 or v6 broker properties apply, and starts a
 * background loader thread. The loader re-reads the MQ properties every five minutes. When the
 * monitor list grows, it applies the recommended-metric lists to the trace-info tables, registers
 * newly valid queue-manager instances in configuredQMInstancesMap and launches named tracer driver
 * threads for each instance through HotPropController. State is shared through static fields:
 * checkClassPathInfo must fill the missing-JAR strings before main(args, ps) reads them, and the
 * loader thread writes the volatile properties reference that the monitoring methods read.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.BrokerProperties;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery.MQDiscoveryManager;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discoveryfile.HotPropController;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQContext;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQTraceInfo;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.encryption.AgentConfigFactory;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.events.MQEventTracer;

import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds all agent state in static fields. The only instance exists to own the loader thread,
 * because MQPropertiesLoader is an inner class and needs an enclosing object.
 */
public class MQMonitor {
    /**
     * Stays null until main(String[]) assigns it, so every static method here that logs depends on
     * main having run first.
     */
    static Logger logger  = null;
    /**
     * Set to false on fatal missing-JAR conditions. main(String[]) reads it once, after main(args,
     * ps) returns, to decide whether to exit.
     */
    static boolean shouldProgramContinue = true; 
    /**
     * Written by the loader thread on each pass and set to null when that thread ends. It is
     * volatile so other threads see the latest instance.
     */
    private static volatile MQProperties properties; 
    static Map recommendedListManager;
    static Map recommendedListChannelInit;
    static Map recommendedListUsage;
    static Map recommendedListLog;
    static Map recommendedListChannel;
    static Map recommendedListQueue;
    /**
     * Comma-separated names of class path JARs whose files do not exist, one string per
     * requirement list. checkClassPathInfo builds them, and a non-empty string stops the
     * monitoring that needs that list.
     */
    private static String missingMQJARFiles="",missingMBJARFiles="",missingMustJARFiles="";
    private static String trustStore = "";
    private static String keyStore = "";
    private static String keyStorePassword = "";
    private static String encryptedPassword = "";
    /**
     * Keyed by configured queue manager name, then '|', then host. Entries are only added in this
     * class and never removed, so an instance registered once stays registered.
     */
    public static Map configuredQMInstancesMap = Collections.synchronizedMap(new HashMap());
    private static volatile boolean qmPropChanged = false;
    /**
     * Refreshed from the size of configuredQMInstancesMap after each load.
     */
    public static int numberOfMonitoredQMs = 0;
    public static Map realQMInstancesMap = Collections.synchronizedMap(new HashMap());
    /**
     * Built at class initialization from the six map fields, which are still null then, so the
     * array starts with six null entries. startMonitoringMQ replaces each entry, and writing to
     * the array does not change the named fields.
     */
    public static final Map[] RecommendedLists = new Map[]{recommendedListManager, recommendedListChannelInit, recommendedListUsage, recommendedListLog, recommendedListChannel, recommendedListQueue};
    /**
     * Aligned by index with RecommendedLists: entry i is the driver name used to fetch and report
     * list i, so index 4 is 'channel'.
     */
    public static final String[] DriverList = new String[]{"manager", "channelinitiator", "pagesets", "log", "channel", "queue"};

    public static Vector mqMonitorPreReqJars;
    /**
     * Created at its declaration, while the other two lists are created in the static block at the
     * end. All three are filled in that block, before main can run.
     */
    public static Vector mbMonitorPreReqJars = new Vector();
    public static Vector mustPreReqJars;

    /**
     * After main(args, ps) settles the broker configuration, at most one of these two flags is
     * true.
     */
    private static boolean messageBrokerV7ConfiguredToRun = false;
    private static boolean messageBrokerConfiguredToRun = false;
    
    /**
     * Entry point. The order matters: the logger must exist before anything logs, and
     * checkClassPathInfo must fill the missing-JAR strings that main(args, ps) checks. The loader
     * thread is created by this thread and is not marked daemon, so the JVM keeps running after
     * main returns unless the exit below is taken.
     */
    public static void main(String args[])
    {
        MQMetricUtil.MQMetricUtilInit();
        logger  = Logger.getLogger(MQMonitor.class);
        checkClassPathInfo();
        main(args, System.out);
        // Only a fatal condition seen before main(args, ps) returned leads to the exit; otherwise
        // the loader thread keeps running.
        if(shouldProgramContinue==false)
            System.exit(0);
    }
    /**
     * Performs startup in a fixed order: the must-have JAR check, discovery, the v7 then v6 broker
     * property lookups, starting the MQ loader thread, and last the construction of at most one
     * broker monitor. The stream ps is not used in this method.
     */
    public static void main(String args[],PrintStream ps)
    {		
    	
        BrokerProperties mbProperties;
        
        
        // A missing JAR from mustPreReqJars ends startup before discovery or any thread starts.
        if(missingMustJARFiles.length() != 0) {
            logger.fatal("Missing "+missingMustJARFiles+" file(s) although it has been mentioned in the CLASSPATH. " +
                    "For location of this jar file(s), go through the " +
                    "\"Obtain required libraries\" section in the PDF Documentation. " +
                    "The program will exit now.");   
            shouldProgramContinue=false;
            return;
        }
        logger.info("Processing MQMonitor.properties file.");
        
		// Discovery is started before checking whether MQ itself is
		// configured for monitoring.
        
		MQDiscoveryManager.startDiscovery();
		
		
		/* 
		 * Loads the MB properties for both v6 and v7. 
		 * If both properties files are configured, only v7 is monitored.
		 * If none is loaded then no message broker is monitored.
		 */		
		mbProperties = BrokerProperties.getInstance(true, true); // v7 properties
		boolean mbPropsLoaded = false;
		// A null v7 instance leaves messageBrokerV7ConfiguredToRun false.
		if (mbProperties == null) {
			logger.warn("MB properties v7 not loaded hence not able to start MB monitoring. Check if the valid MBMonitor_7.properties file is provided in the properties folder");					
		} else {
			mbPropsLoaded = true;
			messageBrokerV7ConfiguredToRun = mbProperties.getInitok();
			if (messageBrokerV7ConfiguredToRun) {
				logger.info("MB properties v7 loaded successfully");
			} else {
				// When the v7 file loads but getInitok() is false, the stored broker properties
				// are set to null before the v6 lookup, and the local reference is dropped.
				BrokerProperties.setBrokerproperties(null);
				mbProperties = null;				
			}
		}
		
		// After this call mbProperties holds the v6 result even when v7 succeeded, which is why
		// both checks below fetch the v7 instance again.
		mbProperties = BrokerProperties.getInstance(true, false); // v6 properties
		boolean mbPropsLoaded_6 = false;
		if (mbProperties == null) {
			logger.warn("MB properties v6 not loaded hence not able to start MB monitoring. Check if the valid MBMonitor.properties file is provided in the properties folder");					
		} else {
			mbPropsLoaded_6 = true;
			messageBrokerConfiguredToRun = mbProperties.getInitok();
			if (messageBrokerConfiguredToRun) {
				logger.info("MB properties v6 loaded successfully");
			}
		}				
		
		// If only v7 is set, the v7 instance is selected again. If both are set, v7 is kept and
		// the v6 flag is cleared. If only v6 is set, the v6 instance is kept, and if neither is
		// set, no broker is monitored.
		if (messageBrokerV7ConfiguredToRun && !messageBrokerConfiguredToRun) {
			mbProperties = BrokerProperties.getInstance(true, true);
		}
		if (messageBrokerV7ConfiguredToRun && messageBrokerConfiguredToRun) {
			logger.warn("Both MBv6 and MBv7 can't be monitored by the same MQMonitor Instance. Monitoring the MBv7 by default. If MB6 needs to be monitored, make sure the file MBMonitor_7.properties is not configured");					
			messageBrokerV7ConfiguredToRun = true;
			messageBrokerConfiguredToRun = false;
			mbProperties = BrokerProperties.getInstance(true, true);
		}
		
        // The loader thread starts here, so MQ monitoring proceeds in the background while the
        // broker monitor below is built on this thread.
        MQMonitor mqMonitor = new MQMonitor();
        mqMonitor.start();
        if(messageBrokerV7ConfiguredToRun) {
		    // The broker JAR check runs only when a broker is configured. If a broker JAR is
		    // missing, this returns after the MQ loader thread has already started.
		    if(missingMBJARFiles.length() != 0) {
		        logger.fatal("Missing "+missingMBJARFiles+" file(s) although it has been mentioned in the CLASSPATH. " +
		                "For location of this jar file(s), go through the " +
		                "\"Obtain required libraries\" section in the PDF Documentation. " +
		                "The program will exit now.");   
		        shouldProgramContinue=false;
		        return;
		    }
		    logger.info("Processing MBMonitor_7.properties file.");
	        
		    // Only constructed; the reference is not kept or used afterwards in this method.
		    com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.v7.MBTreeConfigMain mb_v7 = new com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.v7.MBTreeConfigMain();
	   	}
       
        if(messageBrokerConfiguredToRun) {
            if(missingMBJARFiles.length() != 0) {
                logger.fatal("Missing "+missingMBJARFiles+" file(s) although it has been mentioned in the CLASSPATH. " +
                        "For location of this jar file(s), go through the " +
                        "\"Obtain required libraries\" section in the PDF Documentation. " +
                        "The program will exit now.");   
                shouldProgramContinue=false;
                return;
            }
            logger.info("Processing MBMonitor.properties file.");
            com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.MBTreeConfigMain mb = new com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.MBTreeConfigMain();
        }
    }
    
    /**
     * Checks the existence of the JAR file at the given location.
     * @param uri location of the file to be checked
     * @return whether the file exists
     */
    private static boolean checkExistanceOfJAR(URI uri){
        // File(URI) needs an absolute URI with the file scheme, which holds here because the URI
        // comes from File.toURI().
        File file = new File(uri);
        return file.exists();
    }

    /**
     * Builds the three missing-JAR strings from the class path. An entry counts as missing when no
     * file exists at its path. The part of its name after the last '/' is then appended to each
     * requirement list that contains it.
     */
    public static void checkClassPathInfo(){
        // The entries come from java.class.path, because the system class loader is not a
        // URLClassLoader on newer runtimes.
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            try {
                // File.toURI() gives an absolute file URL, so relative class path entries are
                // resolved against the current working directory.
                urls[i] = new File(entries[i]).toURI().toURL();
            } catch (java.net.MalformedURLException e) {
            }
        }
        for (int i = 0; i < urls.length; i++) {
        	URI uri=null;
			try {
				uri = new URI(urls[i].toString());
			} catch (URISyntaxException e) {
			}
            boolean isFileExist = checkExistanceOfJAR(uri);
            if (!isFileExist) {
                // Example: an entry lib/pcf.jar becomes a URL whose file part ends in
                // /lib/pcf.jar, so jarFileName is 'pcf.jar'.
                String fullFileName = urls[i].getFile();
                int lastindex = fullFileName.lastIndexOf("/");
                String jarFileName = fullFileName.substring(lastindex + 1, fullFileName.length());
                // A JAR named in several requirement lists is recorded in each of them; missing
                // names that appear in no list are ignored.
                if(mbMonitorPreReqJars.contains(jarFileName))
                    missingMBJARFiles+=", "+jarFileName;
                if(mqMonitorPreReqJars.contains(jarFileName))
                    missingMQJARFiles+=", "+jarFileName;
                if(mustPreReqJars.contains(jarFileName))
                    missingMustJARFiles+=", "+jarFileName;
            }
        }
        // Each name was appended after a ', ', so the first two characters are dropped: ',
        // Agent.jar, pcf.jar' becomes 'Agent.jar, pcf.jar'.
        if(missingMBJARFiles.length() > 0)
            missingMBJARFiles = missingMBJARFiles.substring(2, missingMBJARFiles.length());
        if(missingMQJARFiles.length() > 0)
            missingMQJARFiles = missingMQJARFiles.substring(2, missingMQJARFiles.length());
        if(missingMustJARFiles.length() > 0)
            missingMustJARFiles = missingMustJARFiles.substring(2, missingMustJARFiles.length());
    }


    /**
     * Checks whether the extended charsets (sun.nio.cs.ext.SJIS, sun.io.ByteToCharBig5 or the
     * Big5 charset) are available in the JRE.
     * @return boolean whether one of them is available
     */
    public static boolean checkCharsetsJARFileInJRE()
    { 
       // Finding either class counts as success. The Big5 class is tried only when SJIS is not
       // found, and newer runtimes, which hold neither class, are asked for the charset itself.
       try { 
           Class charSet = java.lang.Class.forName("sun.nio.cs.ext.SJIS"); 
       } 
       catch (ClassNotFoundException e) { 
           try { 
               Class charSet = java.lang.Class.forName("sun.io.ByteToCharBig5"); 
           } 
           catch (ClassNotFoundException ex) 
           { 
               return java.nio.charset.Charset.isSupported("Big5");
           } 
       } 
       return true; 
    }

    /**
     * Pauses the caller for 10000 ms, which is ten seconds. An interrupt ends the sleep early; the
     * exception is caught and nothing else is done.
     */
    public static void delay() {
        try {
            Thread.sleep(10000);
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Applies one recommended list to one context's trace info. The context identifier picks the
     * MQConstants table that supplies the metric keys, and each key is looked up in the context's
     * own trace info map. A listed metric is marked TRUE in the list, and a classification of 3
     * becomes 2. An unlisted metric with classification 2 becomes 3, and all other classifications
     * stay as they are.
     */
    private static void resetRecommendedMetricList(Map recommendedList, MQContext pcfContext) {
        // An empty list changes nothing, so unlisted metrics also keep their classification.
        if(recommendedList.size() == 0)
            return;
        Set metricKeys;
        switch(pcfContext.getContextIdentifier()) {
        case 1:
            metricKeys = MQConstants.MQClusterQMTraceInfo.keySet();
            break;
        case 2:
            metricKeys = MQConstants.MQQueueManagerTraceInfo.keySet();
            break;
        case 3:
            metricKeys = MQConstants.MQQueueManagerStatusTraceInfo.keySet();
            break;
        case 4:
            metricKeys = MQConstants.MQManagerChannelInitiatorTraceInfo.keySet();
            break;
        case 5:
            metricKeys = MQConstants.MQManagerUsageTraceInfo.keySet();
            break;
        case 6:
            metricKeys = MQConstants.MQManagerLogTraceInfo.keySet();
            break;
        // Identifiers 7, 13, 14 and 15 all use the MQQueueTraceInfo keys, and any identifier
        // outside 1 to 15 uses the name list keys.
        case 7:
            metricKeys = MQConstants.MQQueueTraceInfo.keySet();
            break;
        case 8:
            metricKeys = MQConstants.MQQueueStatusTraceInfo.keySet();
            break;
        case 9:
            metricKeys = MQConstants.MQClusterQueueTraceInfo.keySet();
            break;
        case 10:
            metricKeys = MQConstants.MQChannelGeneralAndClusterTraceInfo.keySet();
            break;
        case 11:
            metricKeys = MQConstants.MQChannelStatusTraceInfo.keySet();
            break;
        case 12:
            metricKeys = MQConstants.MQQueueStatisticsTraceInfo.keySet();
            break;
        case 13:
            metricKeys = MQConstants.MQQueueTraceInfo.keySet();
            break;
        case 14:
            metricKeys = MQConstants.MQQueueTraceInfo.keySet();
            break;
        case 15:
            metricKeys = MQConstants.MQQueueTraceInfo.keySet();
            break;
        default:
            metricKeys = MQConstants.MQNameListTraceInfo.keySet();
        }
        Iterator iter = metricKeys.iterator();
        while(iter.hasNext()){
            Integer pcfKeyInt = (Integer) (iter.next());
            // Each key from the chosen table has to be present in this context's map, because the
            // result is dereferenced on the next line.
            MQTraceInfo traceInfo = (MQTraceInfo) (pcfContext.getTraceInfoMap().get(pcfKeyInt));
            String metricName = traceInfo.getMetricName();
            // Example: if the list holds metric X and X has classification 3, X becomes 2 and its
            // list entry becomes TRUE. A metric Y that is not in the list and has classification 2
            // becomes 3.
            if(recommendedList.containsKey(metricName)){
                if(traceInfo.getMetricVisibilityClassification() == 3) {
                    traceInfo.setMetricVisibilityClassification(2);
                }
                recommendedList.put(metricName, Boolean.TRUE);
            }
            else{
                if(traceInfo.getMetricVisibilityClassification() == 2) {
                    traceInfo.setMetricVisibilityClassification(3);
                }
            }
        }
    }

    /**
     * Warns about each list entry whose value is FALSE after the resetRecommendedMetricList calls,
     * which is a listed name that matched no metric in any context the list was applied to. The
     * first character of the key is dropped in the message.
     */
    private static void printInvalidRecommendedMetricList(Map recommendedList, String driverName){
        if(recommendedList.size() == 0)
            return;
        Set listKeys = recommendedList.entrySet();
        Iterator iter1 = listKeys.iterator();
        while(iter1.hasNext()){
            Map.Entry listMap = (Map.Entry)(iter1.next());
            String listedMetric = (String)(listMap.getKey());
            Boolean isValid = (Boolean)(listMap.getValue());
            if(!isValid.booleanValue()){
                logger.warn("The metric name '" + listedMetric.substring(1) + "' is invalid on the key " + "[" + "recommended.metrics." + driverName + "]");
            }
        }
    }
    /**
     * Applies the SSL trust store and key store from the MQ properties as JVM-wide javax.net.ssl
     * system properties, so they affect SSL connections made afterwards anywhere in this JVM. Each
     * path is set only when its file exists, and a property that is absent skips that store
     * without a warning. Requires properties to be loaded.
     */
    public static void checkSSLKeyPath()
    {
        trustStore = properties.getMQProperty("truststore.path");
        if(trustStore!=null)
        {
            replaceBackSlash(trustStore);
            File file = new File(trustStore);
            boolean exists =file.exists();
            if (!exists) 
            {
                logger.warn("The trustStore file is missing or the path is incorrect."); 
            }
            else
            {
                System.setProperty ("javax.net.ssl.trustStore",trustStore);
            }
        }
        keyStore = properties.getMQProperty("keystore.path");
        if(keyStore!=null)
        {
            replaceBackSlash(keyStore);
            File file = new File(keyStore);
            boolean exists =file.exists();
            if (!exists) 
            {
                logger.warn("The keyStore file is missing or the path is incorrect."); 
            }
            else
            {
                System.setProperty ("javax.net.ssl.keyStore",String.valueOf(keyStore));
                
                encryptedPassword = properties.getMQProperty("keystore.password");
                if(encryptedPassword!=null)
                {
                    // getDecryptedString returns null when decryption throws, which leads to the
                    // warning below and leaves the password property unset.
                    keyStorePassword=getDecryptedString(encryptedPassword);
                }
                else
                    logger.warn("KeyStore password is missing.");
                if(keyStorePassword!=null)
                {
                    System.setProperty ("javax.net.ssl.keyStorePassword",keyStorePassword);
                }
                else
                    logger.warn("KeyStore password is missing.");
            }
        }
    }
    /**
     * Any exception from decryption is printed to standard error and turned into a null result
     * instead of being propagated.
     */
    public static String getDecryptedString(String encryptedPassword)
    {
        String plainText = null;
        try {
            plainText = AgentConfigFactory.instance().getDecryptedString(encryptedPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plainText;
    }
    /**
     * Registers each valid instance name from the list that is not yet known. Names may contain
     * only letters, digits and the characters @ _ . / : % -. Any other character rejects the name
     * with an error quoting the offending characters, so 'QM#1!' reports "#!". Accepted names must
     * also pass ConfigurationInstance.isValid().
     */
    public static void loadQMInstances(List qmInstanceList){
        for (int i = 0; i < qmInstanceList.size(); i++) {
            String qmInstanceName = (String)qmInstanceList.get(i);
            String invalidChars = "";
            for (int strIndex = 0; strIndex < qmInstanceName.length(); strIndex++) {
                char ch = qmInstanceName.charAt(strIndex);
                if (!Character.isLetterOrDigit(ch) && ch != '@'  
                    && ch != '_' && ch != '.' && ch != '/' 
                    && ch != ':' && ch != '%' && ch != '-') {
                    invalidChars += ch;
                }
            }
            if (invalidChars.length() > 0) {
                logger.error("The configuration instance name " +qmInstanceName+" contains invalid character" +
                        (invalidChars.length()>1?"s":"")+"\""+invalidChars+"\"");
            } else {
                ConfigurationInstance configurationInstance = new ConfigurationInstance(qmInstanceName);
                if(configurationInstance.isValid()){
                    String qmHostKey = configurationInstance.getConfiguredQueueManagerName() + "|" + configurationInstance.getHost();
                    // For a duplicate name-and-host pair the first instance is kept, and only a
                    // new pair sets qmPropChanged.
                    if(!configuredQMInstancesMap.containsKey(qmHostKey)){
                        configuredQMInstancesMap.put(qmHostKey, configurationInstance);
                        qmPropChanged = true;
                    }
                }
            }
        }
    }

    private static String replaceBackSlash(String string) {
        
            // Repeated backslashes create no empty tokens. For example, "a\\\\b" becomes "a" +
            // separator + "b", and a leading backslash is dropped. An empty input gives "".
            StringTokenizer st = new StringTokenizer(string,"\\");
            StringBuffer sb = new StringBuffer();
            if (st.hasMoreTokens()) {
                sb.append(st.nextToken());
            }
            while (st.hasMoreTokens()) {              
             sb.append(File.separator).append(st.nextToken());
           }  
            return  sb.toString();
    }

    /**
     * Must be called at most once per instance, because Thread.start throws
     * IllegalThreadStateException on a second call.
     */
    private void start(){
        propLoaderThread.start();
    }

    /**
     * Background thread that polls the MQ properties and starts monitoring when the monitor list
     * grows. It runs until isStopHotDeploy is set, which happens only when MQ JARs are missing.
     */
    private class MQPropertiesLoader extends Thread{
        private boolean isStopHotDeploy;
        /**
         * Largest list size that has triggered monitoring so far; a list of the same or a smaller
         * size on a later pass triggers nothing.
         */
        private int lastQMInstancesize = 0;
        /**
         * 1 until the empty-list warning has been logged, then 2, so that warning appears at most
         * once for this thread.
         */
        private int oneTimeMessage = 1;

        MQPropertiesLoader(String instanceName){
            super(instanceName);
        }
        public void run(){
            try{
                while(isStopHotDeploy == false){
                    try {
                        // Fetched again on every pass, so checkSSLKeyPath and processQMInstance
                        // see the latest MQProperties instance.
                        properties = MQProperties.instance();
                        List qmInstanceList = properties.getMonitorList();
                        int qmListSize = -1;
                        qmListSize = qmInstanceList.size();
                        if((qmListSize==0)&&(oneTimeMessage==1)){
                            oneTimeMessage=2;
                            logger.warn("MQMonitor has been configured to monitor nothing because 'mq.monitor.list' in MQMonitor.properties file does not contain any valid queue manager properties.");
                        }
                        // Example: list sizes of 2, 2, 3 and 1 on successive passes start
                        // monitoring on the first and third passes only, and lastQMInstancesize
                        // stays 3 after the fourth. The whole list is passed each time, and
                        // loadQMInstances skips pairs already registered.
                        if(qmListSize != 0 && qmListSize > lastQMInstancesize){
                            lastQMInstancesize = qmListSize;
                            startMonitoringMQ(System.out, qmInstanceList);
                        }
                        // The properties are polled again every 300000 ms, which is five minutes.
                        // Any exception inside the loop is logged, and the next pass runs after a pause.
                        sleep(300000);
                    }
                    catch (Exception e) {
                        logger.error("Error while loading MQMonitor.properties.", e);
                        delay();
                    }
                }
            }
            finally{
                // Runs when the loop ends or an error escapes it, and sets the shared reference
                // back to null.
                properties = null;
            }
        }

        /**
         * Runs one monitoring pass with the current properties: SSL settings, the MQ JAR check,
         * the recommended metric lists, instance registration and then the tracer threads. The
         * stream ps is handed to the tracers.
         */
        public void startMonitoringMQ(PrintStream ps, List qmInstanceList){
            boolean mqPropsLoaded = false;
            if(properties==null) {
                logger.warn("MQ properties not loaded hence not able to start MQ monitoring. Check if the valid MQMonitor.properties file is provided in the properties folder");
            }
			else {
				mqPropsLoaded = true;
				logger.info("MQ properties loaded successfully");
	            checkSSLKeyPath();
			}
            
            if(mqPropsLoaded) {
			    if(missingMQJARFiles.length() != 0) {
			        logger.fatal("Missing "+missingMQJARFiles+" file(s) although it has been mentioned in the CLASSPATH. " +
			                "For location of this jar file(s), go through the " +
			                "\"Obtain required libraries\" section in the PDF Documentation. " +
			                "The program will exit now.");   
			        shouldProgramContinue=false;
			        // Stops the polling loop, which ends when its condition is checked after the
			        // current five-minute sleep.
			        isStopHotDeploy = true;
			        return;
			    }
            }
			if(mqPropsLoaded){
    			if(qmInstanceList.size()!=0){
    				// Each list index serves the contexts of its driver below: 0 manager, 1
    				// channel initiator, 2 page sets, 3 log, 4 channel, 5 queue.
    				for(int itr=0; itr<RecommendedLists.length; itr++){ 
    				    RecommendedLists[itr] = properties.getRecommendedMonitoringList(DriverList[itr]); 
    				}
    				resetRecommendedMetricList(RecommendedLists[0], MQConstants.MQClusterQueueManagerContext);
    				resetRecommendedMetricList(RecommendedLists[0], MQConstants.MQQueueManagerContext);
    				resetRecommendedMetricList(RecommendedLists[0], MQConstants.MQQueueManagerStatusContext);
    				resetRecommendedMetricList(RecommendedLists[1], MQConstants.MQManagerChannelInitiatorContext);
    				resetRecommendedMetricList(RecommendedLists[2], MQConstants.MQManagerUsageContext);
    				resetRecommendedMetricList(RecommendedLists[3], MQConstants.MQManagerLogContext);
    				resetRecommendedMetricList(RecommendedLists[4], MQConstants.MQChannelContext);
    				resetRecommendedMetricList(RecommendedLists[4], MQConstants.MQChannelStatusContext);
    				resetRecommendedMetricList(RecommendedLists[5], MQConstants.MQQueueContext);
    				resetRecommendedMetricList(RecommendedLists[5], MQConstants.MQQueueCQDContext);
    				resetRecommendedMetricList(RecommendedLists[5], MQConstants.MQQueuePredefinedContext);
    				resetRecommendedMetricList(RecommendedLists[5], MQConstants.MQQueueNotLocalContext);
    				resetRecommendedMetricList(RecommendedLists[5], MQConstants.MQQueueStatusContext);
    				resetRecommendedMetricList(RecommendedLists[5], MQConstants.MQClusterQueueContext);
    				resetRecommendedMetricList(RecommendedLists[5], MQConstants.MQQueueStatisticsContext);
    				// Reported only after all contexts of a list have been applied, because an
    				// entry becomes TRUE when any one of them matches.
    				for(int itr=0; itr<RecommendedLists.length; itr++){ 
    				    printInvalidRecommendedMetricList(RecommendedLists[itr], DriverList[itr]); 
    				}
    			}
    			loadQMInstances(qmInstanceList);
    			// Counts every registered instance, including those registered on earlier passes.
    			numberOfMonitoredQMs = configuredQMInstancesMap.size();
    			if(numberOfMonitoredQMs==0){
    				logger.warn("MQMonitor has been configured to monitor nothing because 'mq.monitor.list' in MQMonitor.properties file does not contain any valid queue manager properties.");
    			}
    			else{
			        // TraceManager.startUp is called before any tracer driver is launched for this
			        // pass.
			        com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace.TraceManager.startUp();
    				processQMInstance(ps);
    			}
				logger.info("Completed processing MQMonitor.properties file.");
			}
		}
       	/**
       	 * Launches tracer threads for every registered instance, each named by a prefix plus the
       	 * instance name. A driver is created only when the HotPropController check for that name
       	 * returns false, so a later pass launches a driver only where that check allows. Every
       	 * launch is followed by a ten-second delay. Example: an instance with all six visibilities
       	 * non-zero, where the charset check passes, gets seven drivers and an event tracer, which
       	 * is 80 seconds of pauses.
       	 */
       	public void processQMInstance(PrintStream ps){
       		Set keyQMs = configuredQMInstancesMap.keySet();
       		Iterator iter = keyQMs.iterator();
       		ConfigurationInstance configurationInstance = null;
       		String qmInstanceName = null;
       		HotPropController tdtController = HotPropController.instance();
       		String threadQMInstance = null;

       		while(iter.hasNext()){
       			TracerDriverThread tracerDriver;
       			configurationInstance = (ConfigurationInstance)configuredQMInstancesMap.get((String) iter.next());
    			qmInstanceName = configurationInstance.getMQInstanceName();
    			// One cluster state object is made per instance on each call and shared by all the
    			// tracers and drivers created for that instance below.
    			MQClusterQMState mqClusterQMState = new MQClusterQMState(properties, configurationInstance, messageBrokerV7ConfiguredToRun || messageBrokerConfiguredToRun);
    			properties.getMonitoringVisibility(qmInstanceName, "cluster", "recommended");
    			int monitorQueueManagerVisibility = properties.getMonitoringVisibility(qmInstanceName, "manager", "recommended");
    			int monitorQueueVisibility = properties.getMonitoringVisibility(qmInstanceName, "queue", "recommended");
    			int monitorChannelVisibility = properties.getMonitoringVisibility(qmInstanceName, "channel", "recommended");
    			int monitorChannelInitiatorVisibility = properties.getMonitoringVisibility(qmInstanceName, "channelinitiator", "recommended");
    			int monitorManagerUsageVisibility = properties.getMonitoringVisibility(qmInstanceName, "pagesets", "recommended");
    			int monitorLogVisibility = properties.getMonitoringVisibility(qmInstanceName, "log", "recommended");
    			// The cluster and name list driver runs when queue manager, queue or channel
    			// monitoring is on; its name list tracer always gets visibility 3.
    			if((monitorQueueManagerVisibility!= 0)||(monitorQueueVisibility != 0)||(monitorChannelVisibility != 0)){
    				threadQMInstance = "MQClusterQMTracer-"+qmInstanceName;
    				if(!tdtController.checkTracerDriverThreadState(threadQMInstance)) {
    					tracerDriver = new TracerDriverThread(properties, configurationInstance, mqClusterQMState, threadQMInstance);
    					tracerDriver.addTracer(new MQNameListTracer(properties, ps, configurationInstance,3,MQConstants.MQNameListContext,mqClusterQMState));
    					tracerDriver.addTracer(new MQClusterQMTracer(properties, ps, configurationInstance,monitorQueueManagerVisibility,MQConstants.MQClusterQueueManagerContext,mqClusterQMState));    					    
    					tdtController.executeTracerDriverThread(threadQMInstance,tracerDriver);    								
    					delay();
    				}
    			}
				if(monitorQueueManagerVisibility != 0){ 
					threadQMInstance = "MQQueueManagerTracer-"+qmInstanceName; 
					if(!tdtController.checkTracerDriverThreadState(threadQMInstance)) { 
						tracerDriver = new TracerDriverThread(properties, configurationInstance, mqClusterQMState, threadQMInstance); 
						tracerDriver.addTracer(new MQQueueManagerTracer(properties, ps, configurationInstance,monitorQueueManagerVisibility,MQConstants.MQQueueManagerContext,mqClusterQMState)); 
						tracerDriver.addTracer(new MQQueueManagerTracer(properties, ps, configurationInstance,monitorQueueManagerVisibility,MQConstants.MQQueueManagerStatusContext,mqClusterQMState)); 
						tdtController.executeTracerDriverThread(threadQMInstance,tracerDriver); 
						delay(); 
					} 
				}

				if(monitorQueueVisibility != 0){
					threadQMInstance = "MQQueueTracer-"+qmInstanceName; 
					if(!tdtController.checkTracerDriverThreadState(threadQMInstance)) { 
						tracerDriver = new TracerDriverThread(properties, configurationInstance, mqClusterQMState, threadQMInstance);
						Set nonDynamicQueueNamesSet = null;
						Set transmissionQueueNamesSet = new HashSet();
						// Without dynamic queue filtering, one tracer covers all queues and the
						// name set stays null. With filtering, the predefined and not-local
						// tracers share a new set, which the later queue tracers also receive.
						if (!configurationInstance.getFilterDynamicQueues()){
							tracerDriver.addTracer(new MQQueueTracer(properties, ps, configurationInstance,monitorQueueVisibility,MQConstants.MQQueueContext,mqClusterQMState,nonDynamicQueueNamesSet,transmissionQueueNamesSet));
						}
						else{
							nonDynamicQueueNamesSet = new HashSet();
							tracerDriver.addTracer(new MQQueueTracer(properties, ps, configurationInstance,monitorQueueVisibility,MQConstants.MQQueuePredefinedContext,mqClusterQMState,nonDynamicQueueNamesSet,transmissionQueueNamesSet));
							tracerDriver.addTracer(new MQQueueTracer(properties, ps, configurationInstance,monitorQueueVisibility,MQConstants.MQQueueNotLocalContext,mqClusterQMState,nonDynamicQueueNamesSet,transmissionQueueNamesSet));
						}
						tracerDriver.addTracer(new MQQueueTracer(properties, ps, configurationInstance,monitorQueueVisibility,MQConstants.MQClusterQueueContext,mqClusterQMState,nonDynamicQueueNamesSet,transmissionQueueNamesSet));
						tracerDriver.addTracer(new MQQueueTracer(properties, ps, configurationInstance,monitorQueueVisibility,MQConstants.MQQueueCQDContext,mqClusterQMState,nonDynamicQueueNamesSet,transmissionQueueNamesSet));
						tracerDriver.addTracer(new MQQueueTracer(properties, ps, configurationInstance,monitorQueueVisibility,MQConstants.MQQueueStatusContext,mqClusterQMState,nonDynamicQueueNamesSet,transmissionQueueNamesSet));
						MQQueueTracer queueTracer = new MQQueueTracer(properties, ps, configurationInstance,monitorQueueVisibility,MQConstants.MQQueueStatisticsContext,mqClusterQMState,nonDynamicQueueNamesSet,transmissionQueueNamesSet);
						// The tracer is built before this check because the decision comes from
						// its own configuration; when it is left out, only the debug message below
						// records that.
						if(queueTracer.isMonitoringAnyStatistic()){
						    tracerDriver.addTracer(queueTracer);
						}
						else{
						    logger.debug("The queue manager configuration instance "+configurationInstance+" has been configured not to monitor any statistics metrics for Dequeue Count or Enqueue Count." +
                                        " Therefore the PCF command 'Reset Queue Statistics' will not be run to fetch any statistics.");
						}
						tdtController.executeTracerDriverThread(threadQMInstance,tracerDriver); 
						delay(); 
						transmissionQueueNamesSet.clear();
					} 
				}
					
				if(monitorChannelVisibility != 0){ 
					threadQMInstance = "MQChannelTracer-"+qmInstanceName; 
					if(!tdtController.checkTracerDriverThreadState(threadQMInstance)) { 
						tracerDriver = new TracerDriverThread(properties, configurationInstance, mqClusterQMState, threadQMInstance); 
						tracerDriver.addTracer(new MQChannelTracer(properties, ps, configurationInstance,monitorChannelVisibility,MQConstants.MQChannelContext,mqClusterQMState));
						tracerDriver.addTracer(new MQChannelTracer(properties, ps, configurationInstance,monitorChannelVisibility,MQConstants.MQChannelStatusContext,mqClusterQMState));
						tdtController.executeTracerDriverThread(threadQMInstance,tracerDriver); 
						delay(); 
					} 
				}
					
				if(monitorChannelInitiatorVisibility != 0){ 
					threadQMInstance = "MQManagerChannelInitiatorTracer-"+qmInstanceName; 
					if(!tdtController.checkTracerDriverThreadState(threadQMInstance)) { 
						tracerDriver = new TracerDriverThread(properties, configurationInstance, mqClusterQMState, threadQMInstance); 
						tracerDriver.addTracer(new MQManagerChannelInitiatorTracer(properties, ps, configurationInstance,monitorChannelInitiatorVisibility, MQConstants.MQManagerChannelInitiatorContext,mqClusterQMState)); 
						tdtController.executeTracerDriverThread(threadQMInstance,tracerDriver); 
						delay(); 
					} 
				} 

				if(monitorManagerUsageVisibility != 0){ 
					threadQMInstance = "MQManagerUsageTracer-"+qmInstanceName; 
					if(!tdtController.checkTracerDriverThreadState(threadQMInstance)) { 
						tracerDriver = new TracerDriverThread(properties, configurationInstance, mqClusterQMState, threadQMInstance); 
						tracerDriver.addTracer(new MQManagerUsageTracer(properties, ps, configurationInstance,monitorManagerUsageVisibility,MQConstants.MQManagerUsageContext,mqClusterQMState)); 
						tdtController.executeTracerDriverThread(threadQMInstance,tracerDriver); 
						delay(); 
					} 
				} 
					
				if(monitorLogVisibility != 0){ 
					threadQMInstance = "MQManagerLogTracer-"+qmInstanceName; 
					if(!tdtController.checkTracerDriverThreadState(threadQMInstance)) { 
						tracerDriver = new TracerDriverThread(properties, configurationInstance, mqClusterQMState, threadQMInstance); 
						tracerDriver.addTracer(new MQManagerLogTracer(properties, ps, configurationInstance,monitorLogVisibility,MQConstants.MQManagerLogContext, mqClusterQMState)); 
						tdtController.executeTracerDriverThread(threadQMInstance,tracerDriver); 
						delay(); 
					} 
				} 
								
            	// The event tracer is created and started for each instance on every call of this
            	// method, with no check by name, and only when checkCharsetsJARFileInJRE finds one
            	// of the extended charsets.
            	if(checkCharsetsJARFileInJRE())
            	{
            		MQEventTracer evtTracer = new MQEventTracer(properties, ps, configurationInstance);
            		evtTracer.start();
            		delay();
            	}
            	else
            	{
    		        logger.warn("Missing charsets.jar in the JRE. This file is needed for viewing messages related to MQ Events." +
    		        		" Hence, MQ Events can not be reported. " +
    		        		" For charsets.jar file location go through the " +
    		                "\"Java environment requirement\" section in the PDF Documentation.");
            	}              		
           	}
        }
        
    }

    /**
     * Created with each MQMonitor instance and started only by start().
     */
    private final MQPropertiesLoader propLoaderThread = new MQPropertiesLoader("MQPropetiesLoader");
    
    public static final String copyright="Copyright (c) Example Vendor 2007   All rights reserved.";
    static{
        // The names are bare file names, compared with the part of each missing class path entry
        // after its last '/'. Every name in mustPreReqJars is also in mqMonitorPreReqJars, so a
        // missing must-have JAR is also recorded as a missing MQ JAR, although main stops at the
        // must-have check first.
        mbMonitorPreReqJars.add("Agent.jar");
        mbMonitorPreReqJars.add("MQMonitor.jar");
        mbMonitorPreReqJars.add("com.ibm.mq.jar");
        mbMonitorPreReqJars.add("com.ibm.mqjms.jar");
        mbMonitorPreReqJars.add("ConfigManagerProxy.jar");
        mbMonitorPreReqJars.add("dhbcore.jar");
        mbMonitorPreReqJars.add("j2ee.jar");
        mbMonitorPreReqJars.add("pcf.jar");

        mqMonitorPreReqJars = new Vector();
        mqMonitorPreReqJars.add("Agent.jar");
        mqMonitorPreReqJars.add("MQMonitor.jar");
        mqMonitorPreReqJars.add("com.ibm.mq.jar");
        mqMonitorPreReqJars.add("connector.jar");
        mqMonitorPreReqJars.add("pcf.jar");
        mqMonitorPreReqJars.add("com.ibm.mq.headers.jar");
        mqMonitorPreReqJars.add("com.ibm.mq.commonservices.jar");
        mqMonitorPreReqJars.add("com.ibm.mq.jmqi.jar");

        mustPreReqJars = new Vector();
        mustPreReqJars.add("Agent.jar");
        mustPreReqJars.add("MQMonitor.jar");
        mustPreReqJars.add("com.ibm.mq.jar");
        mustPreReqJars.add("pcf.jar");
        mustPreReqJars.add("com.ibm.mq.headers.jar");
        mustPreReqJars.add("com.ibm.mq.commonservices.jar");
        mustPreReqJars.add("com.ibm.mq.jmqi.jar");      
    }
}
