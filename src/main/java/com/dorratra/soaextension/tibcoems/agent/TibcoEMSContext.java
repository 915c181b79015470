/*
 * Builds a catalog of TIBCO EMS metrics for queues, topics and the server, each tagged with a
 * monitoring level, and lets MonitoringLevel.xml override those levels. initializeMonitoringLevel
 * drives the sequence. First initializeMetricMaps fills six static maps with defaults. Then
 * readMetricsFromXMLFile parses the file and hands each listed metric to isKnownMetrics, which
 * rewrites the level of the matching entry and marks it visible. Finally showMetrics logs the
 * resulting catalog. The maps and two status flags are static and shared, so the defaults must be
 * loaded before the file is read, and the file read before the catalog is shown; getters expose
 * the live maps and flags to other code.
 */
package com.dorratra.soaextension.tibcoems.agent;

import com.dorratra.org.apache.log4j.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every field and method is static, so all callers share one catalog and one pair of status flags.
 */
public class TibcoEMSContext {
    
    private static Logger logger = Logger.getLogger(TibcoEMSContext.class); 
    
    /**
     * Keys are the display names that MonitoringLevel.xml must spell exactly, since lookups are
     * case-sensitive HashMap lookups; the XML group 'Queue' searches this map and the status map
     * below.
     */
    public static HashMap<String, TibcoEMSMetricInfo> queueConfigurationMetrics = new HashMap<String, TibcoEMSMetricInfo>();
    public static HashMap<String, TibcoEMSMetricInfo> queueStatusMetrics = new HashMap<String, TibcoEMSMetricInfo>();
    
    /**
     * Topic metrics, split the same way into configuration and status, both searched for the XML
     * group 'Topic'.
     */
    public static HashMap<String, TibcoEMSMetricInfo> topicConfigurationMetrics = new HashMap<String, TibcoEMSMetricInfo>();
    public static HashMap<String, TibcoEMSMetricInfo> topicStatusMetrics = new HashMap<String, TibcoEMSMetricInfo>();
    
    /**
     * Server metrics, split into configuration and status, both searched for the XML group
     * 'Server'.
     */
    public static HashMap<String, TibcoEMSMetricInfo> serverConfigurationMetrics  = new HashMap<String, TibcoEMSMetricInfo>();
    public static HashMap<String, TibcoEMSMetricInfo> serverStatusMetrics  = new HashMap<String, TibcoEMSMetricInfo>();

    /**
     * Starts true and turns false only when opening or parsing the file throws; nothing sets it
     * back to true, so a repeated initialization keeps an earlier failure.
     */
    private static boolean isMLXMLLoaded = true; 
    /**
     * Set to true when the file parses but lacks usable MetricGroup elements; like the flag above
     * it is never reset.
     */
    private static boolean isErrorWithXMLFile = false; 
    
    

    /**
     * Reads the metric list from MonitoringLevel.xml and prepares the meta data of each metric defined into HashMaps.
     */
    public static void initializeMonitoringLevel()
    {
        // Defaults must exist before the file is read, because isKnownMetrics only changes entries
        // already present and rejects any other name.
        initializeMetricMaps();
        logger.info("Default metrics set, for monitoring level is initialized.");
        readMetricsFromXMLFile();
        // Success is logged only when neither flag records a problem; unknown groups, unknown
        // names or empty groups still count as success.
        if(isMLXMLLoaded && !isErrorWithXMLFile)
            logger.info("Metrics defined in MonitoringLevel.xml has been processed successfully .");
        // Runs on every path, so after a failure the default levels are still listed.
        showMetrics();
    
    }   
    
    
    /**
     * Uses put, so a second call replaces each entry with a fresh object and discards levels and
     * visibility set from the XML. Each value holds a camel-case string such as 'isExclusive', one
     * of the levels 'Minimum', 'Recommended' or 'Full', and two integers whose meaning is defined
     * by TibcoEMSMetricInfo.
     */
    public static void initializeMetricMaps()
    {  
        queueConfigurationMetrics.put("Exclusive", new TibcoEMSMetricInfo("isExclusive", "Minimum", 1,2));
        queueConfigurationMetrics.put("Maximum Redelivery", new TibcoEMSMetricInfo("getMaxRedelivery", "Full", 0,0));      
        queueConfigurationMetrics.put("Maximum Messages", new TibcoEMSMetricInfo("getMaxMsgs", "Minimum", 0,0));      
        queueConfigurationMetrics.put("Maximum Flow Control Bytes", new TibcoEMSMetricInfo("getFlowControlMaxBytes", "Full", 0,0));      
        queueConfigurationMetrics.put("Route Name", new TibcoEMSMetricInfo("getRouteName", "Recommended", 1,2));      
        queueConfigurationMetrics.put("Is Route Connected", new TibcoEMSMetricInfo("isRouteConnected", "Recommended", 1,2));      
        queueConfigurationMetrics.put("Routed Queue", new TibcoEMSMetricInfo("isRouted", "Recommended", 1,2));      
        queueConfigurationMetrics.put("Bridged Queue", new TibcoEMSMetricInfo("getBridgeTargets", "Full", 1,2));      
        queueConfigurationMetrics.put("Global", new TibcoEMSMetricInfo("isGlobal", "Recommended", 1,2));      
        queueConfigurationMetrics.put("Secure", new TibcoEMSMetricInfo("isSecure", "Minimum", 1,2));      
        queueConfigurationMetrics.put("Store Name", new TibcoEMSMetricInfo("getStore", "Full", 1,2));      
        queueConfigurationMetrics.put("Prefetch Count", new TibcoEMSMetricInfo("getPrefetch", "Recommended", 0,0));      
        queueConfigurationMetrics.put("Failsafe", new TibcoEMSMetricInfo("isFailsafe", "Full", 1,2));      
        queueConfigurationMetrics.put("Sender Name", new TibcoEMSMetricInfo("isSenderName", "Full", 1,2));      
        queueConfigurationMetrics.put("Overflow Policy", new TibcoEMSMetricInfo("getOverflowPolicy", "Full", 0,0));      
        queueConfigurationMetrics.put("Sender Name Enforced", new TibcoEMSMetricInfo("isSenderNameEnforced", "Full", 1,2));      
        queueConfigurationMetrics.put("Expiration (sec)", new TibcoEMSMetricInfo("getExpiryOverride", "Minimum", 0,0));      
        
        queueStatusMetrics.put("Delivered Message Count" , new TibcoEMSMetricInfo("getDeliveredMessageCount", "Minimum" , 0,0));
        queueStatusMetrics.put("In Transit Message Count" , new TibcoEMSMetricInfo("getInTransitMessageCount", "Full", 0,0));
        queueStatusMetrics.put("Pending Message Count", new TibcoEMSMetricInfo("getPendingMessageCount", "Minimum", 0,0));
        queueStatusMetrics.put("Pending Message Size", new TibcoEMSMetricInfo("getPendingMessageSize", "Minimum", 0,0));
        // The inbound and outbound rate entries carry identical arguments ('getMessageRate', 0,
        // 3), so only the map key tells them apart here; the byte-rate pair below is the same.
        queueStatusMetrics.put("Inbound Message Rate", new TibcoEMSMetricInfo("getMessageRate", "Minimum", 0,3));
        queueStatusMetrics.put("Outbound Message Rate", new TibcoEMSMetricInfo("getMessageRate", "Minimum", 0,3));
        queueStatusMetrics.put("Outbound Byte Rate", new TibcoEMSMetricInfo("getByteRate", "Full", 0,3));
        queueStatusMetrics.put("Inbound Byte Rate", new TibcoEMSMetricInfo("getByteRate", "Full", 0,3));
        queueStatusMetrics.put("Receiver Count", new TibcoEMSMetricInfo("getReceiverCount", "Minimum", 0,0));
        
        topicConfigurationMetrics.put("Secure",new TibcoEMSMetricInfo("isSecure","Minimum",1,2) );
        topicConfigurationMetrics.put("Store Name",new TibcoEMSMetricInfo("getStore","Full",1,2) );
        topicConfigurationMetrics.put("Global",new TibcoEMSMetricInfo("isGlobal","Recommended",1,2) );
        topicConfigurationMetrics.put("Failsafe",new TibcoEMSMetricInfo("isFailsafe","Full",1,2) );
        topicConfigurationMetrics.put("Sender Name",new TibcoEMSMetricInfo("isSenderName","Full",1,2) );
        topicConfigurationMetrics.put("Sender Name Enforced",new TibcoEMSMetricInfo("isSenderNameEnforced","Full",1,2) );
        topicConfigurationMetrics.put("Multicast Channel Name",new TibcoEMSMetricInfo("getChannel","Recommended",1,2) );
        topicConfigurationMetrics.put("Multicast Enabled",new TibcoEMSMetricInfo("isMulticastEnabled","Recommended",1,2) );
        topicConfigurationMetrics.put("Bridged Topic",new TibcoEMSMetricInfo("getBridgeTargets","Full",1,2) );
        topicConfigurationMetrics.put("Prefetch Count",new TibcoEMSMetricInfo("getPrefetch","Recommended",0,0) );
        topicConfigurationMetrics.put("Maximum Messages",new TibcoEMSMetricInfo("getMaxMsgs","Minimum",0,0) );
        topicConfigurationMetrics.put("Maximum Flow Control Bytes",new TibcoEMSMetricInfo("getFlowControlMaxBytes","Full",0,0) );
        topicConfigurationMetrics.put("Overflow Policy",new TibcoEMSMetricInfo("getOverflowPolicy","Full",0,0) );
        topicConfigurationMetrics.put("Expiration (sec)",new TibcoEMSMetricInfo("getExpiryOverride","Minimum",0,0) );
        
        // Topic status shares several keys with queue status, but the maps are separate objects,
        // so a level set from the Topic group leaves the queue entry unchanged.
        topicStatusMetrics.put("Pending Message Count",new TibcoEMSMetricInfo("getPendingMessageCount", "Minimum", 0,0));
        topicStatusMetrics.put("Pending Message Size",new TibcoEMSMetricInfo("getPendingMessageSize", "Minimum", 0,0));
        topicStatusMetrics.put("Inbound Message Rate",new TibcoEMSMetricInfo("getMessageRate", "Minimum", 0,3));
        topicStatusMetrics.put("Outbound Message Rate",new TibcoEMSMetricInfo("getMessageRate", "Minimum", 0,3));
        topicStatusMetrics.put("Outbound Byte Rate",new TibcoEMSMetricInfo("getByteRate", "Full", 0,3));
        topicStatusMetrics.put("Inbound Byte Rate",new TibcoEMSMetricInfo("getByteRate", "Full", 0,3));
        topicStatusMetrics.put("Durable Subscriber Count",new TibcoEMSMetricInfo("getDurableCount", "Minimum", 0,0));
        topicStatusMetrics.put("Subscriber Count",new TibcoEMSMetricInfo("getSubscriberCount", "Minimum", 0,0));
        topicStatusMetrics.put("Active Durable Subscriber Count",new TibcoEMSMetricInfo("getActiveDurableCount", "Minimum", 0,0));
        
        serverConfigurationMetrics.put("Reserve Memory", new TibcoEMSMetricInfo("getReserveMemory", "Recommended", 0,0));
        serverConfigurationMetrics.put("Maximum Log File Size", new TibcoEMSMetricInfo("getLogFileMaxSize", "Recommended", 0,0));
        serverConfigurationMetrics.put("Maximum Connections", new TibcoEMSMetricInfo("getMaxConnections", "Minimum", 0,0));
        serverConfigurationMetrics.put("Maximum Message Memory", new TibcoEMSMetricInfo("getMaxMsgMemory", "Recommended", 0,0));
        serverConfigurationMetrics.put("Maximum Statistics Memory", new TibcoEMSMetricInfo("getMaxStatisticsMemory", "Full", 0,0));
        serverConfigurationMetrics.put("Client Heartbeat Server Interval (sec)", new TibcoEMSMetricInfo("getClientHeartbeatServerInterval", "Full", 0,0));
        serverConfigurationMetrics.put("Client Timeout Server Connection (sec)", new TibcoEMSMetricInfo("getClientTimeoutServerConnection", "Full", 0,0));
        serverConfigurationMetrics.put("Fault Tolerant Activation Time (sec)", new TibcoEMSMetricInfo("getFaultTolerantActivation", "Full", 0,0));
        serverConfigurationMetrics.put("Fault Tolerant Heartbeat Interval (sec)", new TibcoEMSMetricInfo("getFaultTolerantHeartbeat", "Recommended", 0,0));
        serverConfigurationMetrics.put("Fault Tolerant Reconnect Timeout (sec)", new TibcoEMSMetricInfo("getFaultTolerantReconnectTimeout", "Recommended", 0,0));
        serverConfigurationMetrics.put("Server Heartbeat Client Interval (sec)", new TibcoEMSMetricInfo("getServerHeartbeatClientInterval", "Full", 0,0));
        serverConfigurationMetrics.put("Server Heartbeat Server Interval (sec)", new TibcoEMSMetricInfo("getServerHeartbeatServerInterval", "Full", 0,0));
        serverConfigurationMetrics.put("Server Timeout For Server Connection (sec)", new TibcoEMSMetricInfo("getServerTimeoutServerConnection", "Full", 0,0));
        serverConfigurationMetrics.put("Server Timeout For Client Connection (sec)", new TibcoEMSMetricInfo("getServerTimeoutClientConnection", "Full", 0,0));
        serverConfigurationMetrics.put("Minimum Size Asynchronous Store File", new TibcoEMSMetricInfo("getStoreAsyncMinimum", "Full", 0,0));
        serverConfigurationMetrics.put("Minimum Size Store File", new TibcoEMSMetricInfo("getStoreMinimum", "Full", 0,0));
        serverConfigurationMetrics.put("Minimum Size Synchronous Store File", new TibcoEMSMetricInfo("getStoreSyncMinimum", "Full", 0,0));
        serverConfigurationMetrics.put("Server Start Time", new TibcoEMSMetricInfo("getStartTime", "Full", 1,2));
        serverConfigurationMetrics.put("Version", new TibcoEMSMetricInfo("getVersionInfo", "Minimum", 1,2));
        serverConfigurationMetrics.put("Authorization Enabled", new TibcoEMSMetricInfo("isAuthorizationEnabled", "Minimum", 1,2));
        serverConfigurationMetrics.put("Flow Control Enabled", new TibcoEMSMetricInfo("isFlowControlEnabled", "Minimum", 1,2));
        serverConfigurationMetrics.put("Swapping Enabled", new TibcoEMSMetricInfo("isMessageSwappingEnabled", "Recommended", 1,2));
        serverConfigurationMetrics.put("Multicast Enabled", new TibcoEMSMetricInfo("isMulticastEnabled", "Minimum", 1,2));
        serverConfigurationMetrics.put("Routing Enabled", new TibcoEMSMetricInfo("isRoutingEnabled", "Minimum", 1,2));
        serverConfigurationMetrics.put("Store Truncation Enabled", new TibcoEMSMetricInfo("isStoreTruncateEnabled", "Recommended", 1,2));
        serverConfigurationMetrics.put("Tibco RV Transport Enabled", new TibcoEMSMetricInfo("isTibrvTransportsEnabled", "Full", 1,2));
        serverConfigurationMetrics.put("Tibco SmartSockets Transport Enabled", new TibcoEMSMetricInfo("isTibssTransportsEnabled", "Full", 1,2));
        serverConfigurationMetrics.put("Fault Tolerant Reread", new TibcoEMSMetricInfo("getFaultTolerantFailoverReread", "Recommended", 1,2));
        serverConfigurationMetrics.put("Backup Server Name", new TibcoEMSMetricInfo("getBackupName", "Minimum", 1,2));
        serverConfigurationMetrics.put("Fault Tolerant Server URL", new TibcoEMSMetricInfo("getFaultTolerantURL", "Recommended", 1,2));
        serverConfigurationMetrics.put("Statistics Enabled", new TibcoEMSMetricInfo("isStatisticsEnabled", "Full", 1,2));
        serverConfigurationMetrics.put("Statistics Cleanup Interval (sec)", new TibcoEMSMetricInfo("getStatisticsCleanupInterval", "Full", 0,0));
        serverConfigurationMetrics.put( "URL", new TibcoEMSMetricInfo("getURL","Full",1,2));
        serverConfigurationMetrics.put("Route Recover Count", new TibcoEMSMetricInfo("getRouteRecoverCount","Full",0,0));
        serverConfigurationMetrics.put("Route Recover Interval (sec)", new TibcoEMSMetricInfo("getRouteRecoverInterval","Full",0,0));
        
        // Unlike the queue and topic rate entries, the server rate entries use separate strings
        // for inbound and outbound and the integer pair 0,0.
        serverStatusMetrics.put("Connection Count", new TibcoEMSMetricInfo("getConnectionCount", "Minimum", 0,0));
        serverStatusMetrics.put("Durable Subscriber Count", new TibcoEMSMetricInfo("getDurableCount", "Minimum", 0,0));
        serverStatusMetrics.put("Inbound Byte Rate", new TibcoEMSMetricInfo("getInboundBytesRate", "Full", 0,0));
        serverStatusMetrics.put("Inbound Message Rate", new TibcoEMSMetricInfo("getInboundMessageRate", "Minimum", 0,0));
        
        serverStatusMetrics.put("Message Memory Used", new TibcoEMSMetricInfo("getMsgMem", "Recommended", 0,0));
        serverStatusMetrics.put("Outbound Byte Rate", new TibcoEMSMetricInfo("getOutboundBytesRate", "Full", 0,0));
        serverStatusMetrics.put("Outbound Message Rate", new TibcoEMSMetricInfo("getOutboundMessageRate", "Minimum", 0,0));
        serverStatusMetrics.put("Pending Message Count", new TibcoEMSMetricInfo("getPendingMessageCount", "Minimum",0,0));
        serverStatusMetrics.put("Pending Message Size", new TibcoEMSMetricInfo("getPendingMessageSize", "Minimum",0,0));
        serverStatusMetrics.put("Queue Count", new TibcoEMSMetricInfo("getQueueCount", "Minimum",0,0));
        serverStatusMetrics.put("Topic Count", new TibcoEMSMetricInfo("getTopicCount", "Minimum",0,0));
        serverStatusMetrics.put("Consumer Count", new TibcoEMSMetricInfo("getConsumerCount", "Minimum",0,0));
        serverStatusMetrics.put("Producer Count", new TibcoEMSMetricInfo("getProducerCount", "Minimum",0,0));
        serverStatusMetrics.put("Session Count", new TibcoEMSMetricInfo("getSessionCount", "Minimum",0,0));
        
        serverStatusMetrics.put("Synchronous DB Size", new TibcoEMSMetricInfo("getSyncDBSize", "Recommended", 0,0));
        serverStatusMetrics.put("Asynchronous DB Size", new TibcoEMSMetricInfo("getAsyncDBSize", "Recommended", 0,0));
        
        serverStatusMetrics.put("Log File Size", new TibcoEMSMetricInfo("getLogFileSize", "Minimum", 0,0));

        // These two keys share 'getState' but differ in level and integer pair (0,0 versus 1,2);
        // the two backup-state entries below do the same with 'getFaultTolerantURL'.
        serverStatusMetrics.put("Server State Value", new TibcoEMSMetricInfo("getState", "Minimum", 0,0));
        serverStatusMetrics.put("Server State", new TibcoEMSMetricInfo("getState", "Minimum",1,2));
        serverStatusMetrics.put("Backup Server State", new TibcoEMSMetricInfo("getFaultTolerantURL", "Full",1,2));
        serverStatusMetrics.put("Backup Server State Value", new TibcoEMSMetricInfo("getFaultTolerantURL", "Minimum",0,0));
           
    }   
    
    
    /**
     * Parses the file, applies each listed metric through isKnownMetrics, and records failures in
     * the two flags instead of throwing the checked exceptions it catches. On any failure the
     * defaults set by initializeMetricMaps stay in place.
     */
    public static void readMetricsFromXMLFile()
    {       
        String monitoringLevelDefFileName = "MonitoringLevel.xml";
        // The system property 'Properties' must be set, or concat on null throws
        // NullPointerException. It is joined with no separator, so it must end with one:
        // '/opt/agent/' gives '/opt/agent/MonitoringLevel.xml'.
        String agentHome = System.getProperty("Properties");
        monitoringLevelDefFileName = agentHome.concat(monitoringLevelDefFileName);
        logger.info("Parsing " + monitoringLevelDefFileName + " to read metrics.");
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        Document doc = null;
        try
        {
            // External entities in the file are not resolved
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Entity references are left as reference nodes instead of being replaced by their
            // text.
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = documentBuilderFactory.newDocumentBuilder();
            // The whole file is parsed before any map is touched, so a parse error leaves every
            // entry at its default.
            doc = docBuilder.parse (new FileInputStream(monitoringLevelDefFileName));
            Element rootElement = doc.getDocumentElement();
            // Matches MetricGroup elements at any depth under the root, not only direct children.
            NodeList nodeList = rootElement.getElementsByTagName("MetricGroup");
            
            if(nodeList!= null && nodeList.getLength() != 0)
            {
                // Counts elements, not distinct names: three groups all named 'Queue' pass this
                // check. Returning here happens before any entry is changed.
                if(nodeList.getLength()<3)
                {
                    logger.warn("MonitoringLevel.xml does not have metric list for all required components. EMSMonitor will use default metric list for monitoring level.");
                    isErrorWithXMLFile = true;
                    return;
                }
                // Groups are handled in document order; if two groups with the same name list the
                // same metric, the later level wins.
                for(byte nodeCount=0; nodeCount < nodeList.getLength(); nodeCount++)
                {
                    Element groupNode = (Element)nodeList.item(nodeCount);
                    String groupName = groupNode.getAttribute("name");                  
                    NodeList metricList = groupNode.getElementsByTagName("Metric");
                    
                    // Group names match case-insensitively, so 'queue' and 'QUEUE' both select the
                    // queue maps; an unknown group is skipped with only a warning.
                    if(!groupName.equalsIgnoreCase("Queue") && !groupName.equalsIgnoreCase("Topic") && !groupName.equalsIgnoreCase("Server"))
                    {
                        logger.warn(groupName + " is a unknown MetricGroup. Metrics under this group will not be used for monitoring level.");
                        
                    }
                    else 
                    {
                        // Skips the group, so none of its entries become visible; showMetrics then
                        // warns about each Minimum-level entry of that component.
                        if(metricList.getLength() == 0)
                        {
                            logger.warn("MonitoringLevel.xml file does not have metric list for " + groupName + " component, no metrics will be reported for this component."); 
                            continue;
                        }   
                        for(byte metricCount = 0; metricCount < metricList.getLength() ; metricCount++)
                        {   
                            Element metricElement =(Element) metricList.item(metricCount);
                            // getTextContent includes surrounding whitespace and nested text, so
                            // '<Metric> Exclusive</Metric>' does not match the key 'Exclusive' and
                            // is rejected as invalid.
                            String metricName = metricElement.getTextContent();                     
                            // The DOM returns an empty string for a missing attribute, so the
                            // empty-string test below also covers an absent 'level'.
                            String monitoringLevel = metricElement.getAttribute("level");
                            if(metricName != null && !metricName.equals(""))
                            {           
                                // The default written here is 'Minimum' with a capital M, matching
                                // the case used in the default maps.
                                if(monitoringLevel == null || monitoringLevel.equals(""))
                                {
                                    logger.warn("MonitoringLevel.xml has invalid value for 'level' attribute of " + metricName + ". Assuming 'minimum' as default value.");
                                    monitoringLevel = "Minimum";
                                }
                                // The level text is not checked against the three known levels;
                                // any value, such as 'High', is stored as given.
                                isKnownMetrics(metricName, monitoringLevel, groupName); 
                             
                            }
                            else
                            {
                                logger.warn("MonitoringLevel.xml has a unnamed metric for " + groupName + " component");

                            }
                        }
                       
                    }
                }               
            }
            
            else
            {
                logger.warn("Metric list is not provided in MonitoringLevel.xml file, EMSMonitor will use default metric list for monitoring level.");
                isErrorWithXMLFile = true;
                return; 
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subtype of IOException and must be caught first, or the
            // compiler rejects the later catch as unreachable.
            logger.warn("Could not find " + "MonitoringLevel.xml" + " file, default metric set will be applied for monitoring level.");
            // Clearing this flag suppresses the success log and every missing-entry warning in
            // getMetricMetaData.
            isMLXMLLoaded = false;
        } catch (SAXException e) {
            // Also covers a file that is not well-formed XML.
            logger.warn("XML parsing error, metrics specified in MonitoringLevel.xml file can not be applied for monitoring level.");
            isMLXMLLoaded = false;
        } catch (IOException e) {
            logger.warn("Could not find " + monitoringLevelDefFileName + " file, default metric set will be applied for monitoring level.");
            isMLXMLLoaded = false;
        } catch (ParserConfigurationException e) {
            logger.warn("XML parsing error, metrics specified in MonitoringLevel.xml file, can not be applied for monitoring level.");
            isMLXMLLoaded = false;
        }
        
    }
    
    /**
     * Despite its name it returns nothing: it finds the entry for metricName in the maps of the
     * given group and overwrites its level and visibility. Example: group 'server', name
     * 'Multicast Enabled', level 'Full' finds the entry in serverConfigurationMetrics, changes its
     * level from 'Minimum' to 'Full' with a warning, and sets visibility to 1.
     */
    public static void isKnownMetrics(String metricName, String monitoringLevel, String group)
    {
        HashMap<String, TibcoEMSMetricInfo> metrics = null;
        TibcoEMSMetricInfo tempMetricInfo = null;
        if(group.equalsIgnoreCase("Queue"))
        {           
            // The configuration map is searched before the status map; a name found in the first
            // is never looked up in the second.
            if(queueConfigurationMetrics.containsKey(metricName))
                metrics = queueConfigurationMetrics;
            else if(queueStatusMetrics.containsKey(metricName))
                metrics = queueStatusMetrics;
            else
                metrics = null;
        }
        else if(group.equalsIgnoreCase("Topic"))
        {           
            if(topicConfigurationMetrics.containsKey(metricName))
                metrics = topicConfigurationMetrics;
            else if(topicStatusMetrics.containsKey(metricName))
                metrics = topicStatusMetrics;
            else
                metrics = null;
        } 
        else if(group.equalsIgnoreCase("Server"))
        {           
            if(serverConfigurationMetrics.containsKey(metricName))
                metrics = serverConfigurationMetrics;
            else if(serverStatusMetrics.containsKey(metricName))
                metrics = serverStatusMetrics;
            else
                metrics = null;
        }       
        
        // metrics stays null when the group is not Queue, Topic or Server, or when the name is in
        // neither of its maps.
        if(metrics != null)
        {
            tempMetricInfo = metrics.get(metricName);   
            
            // Only warns; the lowered level is still applied on the next line.
            if(tempMetricInfo.getMonitoringLevel().equalsIgnoreCase("Minimum") && !monitoringLevel.equalsIgnoreCase("Minimum"))
            {
                logger.warn("'"+metricName+"' is minimum monitoring level metric and should always be reported. "+
                "MonitoringLevel.xml"+ " has redefined the monitoring level of this metric.");
            }
            tempMetricInfo.setMonitoringLevel(monitoringLevel);
            // Visibility 1 marks the entry as listed in the file; getMetricMetaData warns about
            // Minimum-level entries whose visibility is still 0.
            tempMetricInfo.setVisibility(1);
        }
        else
        {
            logger.warn("'"+metricName+ "' is not a valid metric for " + group + " component.");             
        }
        
    }
    
   /**
    * Builds the whole catalog as one string and logs it in a single info call. Sections always
    * appear in the same fixed order, but entries within a section follow HashMap iteration order,
    * not the order in which they were added.
    */
   public static void showMetrics()
   {
       String allMetrics = "\nQueue Configuration Metrics\n----------------------------\n";       
       allMetrics = allMetrics.concat(getMetricMetaData(queueConfigurationMetrics, "Queue"));
       allMetrics = allMetrics.concat("Queue Status Metrics\n---------------------\n");
       allMetrics = allMetrics.concat(getMetricMetaData(queueStatusMetrics, "Queue"));
       allMetrics = allMetrics.concat("Topic Configuration Metrics\n----------------------------\n");
       allMetrics = allMetrics.concat(getMetricMetaData(topicConfigurationMetrics, "Topic"));
       allMetrics = allMetrics.concat("Topic Status Metrics\n---------------------\n");
       allMetrics = allMetrics.concat(getMetricMetaData(topicStatusMetrics, "Topic"));
       allMetrics = allMetrics.concat("Server Configuration Metrics\n-----------------------------\n");
       allMetrics = allMetrics.concat(getMetricMetaData(serverConfigurationMetrics, "Server"));
       allMetrics = allMetrics.concat("Server Status  Metrics\n-----------------------\n");
       allMetrics = allMetrics.concat(getMetricMetaData(serverStatusMetrics, "Server"));
      
       logger.info(allMetrics);
   }
   
   /**
    * Formats one line per entry as '[level]name', for example '[Full]Route Name', and ends with a
    * blank line; an empty map yields just a newline. It may also log a warning for an entry as a
    * side effect.
    */
   public static String getMetricMetaData(HashMap metrics, String component)
   {
       String metricMetaData = "";
       Iterator metricItr = metrics.keySet().iterator();       
       while (metricItr.hasNext())
       {
           String metricName = metricItr.next().toString();
           TibcoEMSMetricInfo tempMetricInfo = (TibcoEMSMetricInfo) metrics.get(metricName);
           String monitoringLevel = tempMetricInfo.getMonitoringLevel();
           
           int metricVisibility = tempMetricInfo.getVisibility();
           // Warns only when the file was read without error and a Minimum-level entry was never
           // listed in it. After a failed read no warnings appear, because every entry then keeps
           // its default level.
           if(isMLXMLLoaded && !isErrorWithXMLFile && metricVisibility == 0 && monitoringLevel.equalsIgnoreCase("Minimum"))
           {
               logger.warn("'"+metricName+"' is a minimum monitoring level metric for " + component + " component, and should always be reported. "+
                "MonitoringLevel.xml"+ " does not have entry for this metric.");
           }
           
           
           // Repeated concat builds a new string on every pass, so the cost grows with the square
           // of the entry count.
           metricMetaData = metricMetaData.concat("[" + monitoringLevel + "]" + metricName + "\n");
       }
       
       return metricMetaData.concat("\n");
   }
   
  
   /**
    * Returns the shared map itself, not a copy, so changes made by a caller are seen by this class
    * and by every other caller.
    */
   public static HashMap getQueueConfigurationMetrics() {
        return queueConfigurationMetrics;
    }

    public static HashMap getQueueStatusMetrics() {
        return queueStatusMetrics;
    }


    public static HashMap getTopicConfigurationMetrics() {
        return topicConfigurationMetrics;
    }


    public static HashMap getTopicStatusMetrics() {
        return topicStatusMetrics;
    }

    
    public static HashMap getServerConfigurationMetrics() {
        return serverConfigurationMetrics;
    }


    public static HashMap getServerStatusMetrics() {
        return serverStatusMetrics;
    }


    /**
     * True unless opening or parsing the file threw during any earlier initialization.
     */
    public static boolean isMLXMLLoaded() {
        return isMLXMLLoaded;
    }

    /**
     * True when an earlier read found no MetricGroup elements or fewer than three of them.
     */
    public static boolean isErrorWithXMLFile() {
        return isErrorWithXMLFile;
    }


   

}
