/*
 * Static helpers write, rename and delete the discovery properties files in the directory named by
 * the system property Properties. Writing goes through the MQDiscoveryFileModifier singleton.
 * renameDraft moves a draft file, looked up in Constants.propertiesDraft, onto its final name.
 * main drives one full discovery against a fixed sample queue manager and then writes
 * MQDiscovery.list.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discoveryfile;

import com.ibm.mq.MQException;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.QMDiscovery;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.configuration.MQObjectConfigUtil;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.configuration.PCFAgentConnect;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.upgradation.Constants;

import java.io.File;

public class MQDiscoveryFileHandler {

    private String fileName;
    private static String propLoc;
    private static Logger logger = Logger
            .getLogger(MQDiscoveryFileHandler.class);
    private static final String CLASS_NAME = "MQDiscoveryFileHandler.";
    
    /**
     * Throws NullPointerException on a null name, because of the trim.
     */
    public MQDiscoveryFileHandler(String FName) {
        fileName = FName.trim();
    }

    public static void main(String[] args) {
    	
    	final String METHOD_NAME = "main ";
    	QMDiscovery qmDiscover = new QMDiscovery();
    	String hostName="qmhost.example";
		int port=1414;
		String channelName="SYSTEM.AUTO.SVRCONN";
		String qmName="QMGR1";
		String queueName="QMGR1.QMGR2.REMOTEQ";
		String remoteQMName="QMGR2";
		String[] channels = null;
		try{
			// If the channel request fails, the error is logged at debug level only and channels
			// stays null, but discovery still goes on with it below.
			PCFMessageAgent pcfagent = PCFAgentConnect.createPCFMessageAgentForLocalQM(
					hostName, port, channelName);
			// Get all the channels on this queue manager
			channels = MQObjectConfigUtil.requestChannelDetail(pcfagent);
			pcfagent.disconnect();
		} catch (MQException e) {
			logger.debug(CLASS_NAME+METHOD_NAME,e);
		}
		// The same sample connection values are reused for the queue lookup, along with whatever
		// channel names were fetched.
		qmDiscover.getQueueInfo(hostName,port,channelName,qmName,819,
				queueName,channels);
    	qmDiscover.printQMProperties();
    	MQDiscoveryFileModifier propfileModifier = MQDiscoveryFileModifier.getInstance();
    	// Must run before the file is written below, so that the discovered queue manager is set
    	// on the modifier first.
    	propfileModifier.setAutoDiscoveredQueueManager();
    	
    	
    	MQDiscoveryFileHandler.updateDiscoveryProperties("MQDiscovery.list");
    }

    public static boolean upgradeMQProperties() {

        String propFileName = null;
        boolean result = false;

        propFileName = Constants.MQMONITOR_PROPERTIES_FILE;
        result = MQDiscoveryFileHandler.updateDiscoveryProperties(propFileName);

        return result;

    }

    private static boolean deleteDiscoveryProperty() {
    	
    	final String METHOD_NAME = "deleteDiscoveryProperty ";
        boolean result =true;
        // This local variable hides the static propLoc. The path is joined by plain concatenation,
        // so the property must end with a separator; if it is unset, the path starts with "null".
        String propLoc = System.getProperty("Properties");
        File mqDiscoveryProperties = new File(propLoc + "MQDiscovery.list");
        // A missing file counts as success, so true is returned. False comes only from a failed
        // delete.
        if (mqDiscoveryProperties.exists()) {
           try{
        	   result= mqDiscoveryProperties.delete();           	
            } catch (Exception e) {
            	logger.debug(CLASS_NAME+METHOD_NAME,e);
            }
        }
        
        return result;
    }

    public static boolean updateDiscoveryProperties(String fileName) {

        boolean dscvrFileupdated = false;
        MQDiscoveryFileModifier propfileModifier = MQDiscoveryFileModifier
                .getInstance();
        // The result is simply whether the modifier created the file for the given name.
        if (propfileModifier.createDiscoveryPropertiesFile(fileName)) {
            dscvrFileupdated = true;
        } 
        
        return dscvrFileupdated;
    }

    public static boolean renameDraft(String fName) {
    	
    	final String METHOD_NAME = "renameDraft ";
        File tempFile = null;
        File renamedFile = null;
         boolean result =true;
        
       
        // Sets the static field each time this is called, so it shows the last directory used.
        propLoc = System.getProperty("Properties");

        // The lookup uses the trimmed name, but the target file below uses fName as given. For
        // example, " a.list " finds the draft stored under "a.list" but renames it to " a.list ".
        Object draftEntry = Constants.propertiesDraft.get(fName.trim());
        String draftFileName = draftEntry != null ? String
                .valueOf(draftEntry) : null;
        
        if (draftFileName != null) {
        	tempFile = new File(propLoc + draftFileName);
            renamedFile = new File(propLoc + fName);
           // File.renameTo returns false instead of throwing, and it can fail if the target
           // already exists, depending on the platform.
           if (tempFile.renameTo(renamedFile)) {
                logger.debug(CLASS_NAME+METHOD_NAME
                        + draftFileName + " is renamed to " + fName);
            }else {   
            	logger.error(CLASS_NAME+METHOD_NAME
                        + "Error in renaming "+draftFileName+" to "+ fName +". Renaming" +
                        		" is the last step in discovery process. If the problem persist." +
                        		" then try renaming "+draftFileName+" to "+ fName +" manually" +
                        				" and start the startMQDiscovery");
                result =false; 
            }            
        } else {

            // A name with no draft entry is only logged, and result stays true.
            logger.error(CLASS_NAME+METHOD_NAME
                    + "No draft file for " + fName);
            
        }
        return result;
    }

   
}
