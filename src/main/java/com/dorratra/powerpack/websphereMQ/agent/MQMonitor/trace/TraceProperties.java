/*
 * Reads the MQ monitor settings once from the shared Properties returned by
 * MQProperties.instance() into public static fields that other code reads directly. load() is
 * synchronized and guarded by the loaded flag. It builds a throwaway instance and calls
 * loadProperties, which parses the polling, DLQ and hold settings and then the handshake,
 * discovery and hidden settings, in that order. Most values fall back to a default when missing,
 * blank or unparsable, and several are clamped to a range. On success the instance's toString
 * summary is logged and loaded is set, so later calls return true without rereading; if the
 * properties are null nothing is read and a later call tries again.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor.trace;

import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQConstants;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MQProperties;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.autodiscovery.discovery.MQDiscoveryDataConstants;

import java.util.Properties;

/**
 * Implementing the two constant interfaces makes names such as HANDSHAKE_QM_PORT_DEFAULT and
 * HANDSHAKE_QM_CHARACTER_SET_DEFAULT usable here unqualified.
 */
public final class TraceProperties implements TraceConstants, MQDiscoveryDataConstants {

    // Log4j instance
    private static Logger logger = Logger.getLogger(TraceProperties.class);
    private static final String CLASS_NAME = "TraceProperties.";

    // properties for MQ trace
    public static String HANDSHAKE_MQAGENT_ID_VALUE = null;
    public static String HANDSHAKE_QM_HOST_VALUE = null;
    public static String HANDSHAKE_QM_CHANNEL_VALUE = null;
    /**
     * Boxed Integer, so it reads null until load() has run; after loading it holds the parsed port
     * or the interface default.
     */
    public static Integer HANDSHAKE_QM_PORT_VALUE = null;
    public static String HANDSHAKE_QUEUE_NAME_VALUE = null;
    public static Integer HANDSHAKE_QM_CHARACTER_SET_VALUE = null;
    public static String HANDSHAKE_QM_SSL_VALUE = null;
    /**
     * Replaced only when SSL is enabled and the configured cipherspec name is found in
     * MQConstants.cipherMap; otherwise it keeps this text.
     */
    public static String HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE = "Not Applicable";

    /**
     * The initializers below are the values seen before load() runs; loadProperties overwrites
     * each one, reapplying the same number as the default.
     */
    public static String POLLING_ENABLED_VALUE = "true";
    /**
     * Milliseconds, as printed by toString, kept between 10 and 600000 after loading.
     */
    public static long POLLING_INTERVAL_VALUE = 1000;
    public static int POLLING_RETRY_COUNT_VALUE = 3;
    public static String DLQ_ACTIVITY_ENABLED_VALUE="true";
    /**
     * Seconds, kept between 1 and 1800 after loading.
     */
    public static long DLQ_FLAG_TIME_VALUE=30;
    /**
     * Seconds, rounded up to a multiple of 15 and capped at 3600 after loading.
     */
    public static long TRACE_HOLD_MAXDURATION_VALUE=30;

    public static long TRACE_HOLD_MINDURATION_VALUE=3;
    public static long SLEEP_CYCLE_INTERVAL_VALUE=200;
    public static long MESSAGE_BATCH_SIZE_VALUE=100;
    /**
     * Holds the cipherspec text exactly as configured (trimmed), which is what toString prints, as
     * opposed to the mapped value stored in HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE.
     */
    public static String handshake_qm_channel_cipherspec_prop_value = "";
    public static boolean isValidMQAgentId = false;

    /**
     * Set only after a complete successful read and never reset, so the properties are read at
     * most once per class load.
     */
    private static boolean loaded = false;

    // properties for Auto discovery
    public static String MQ_MONITOR_AGENT_ID_VALUE = null;
    public static String MQ_AUTODISCOVERY_ENABLED_VALUE = null;
    /**
     * Boolean mirror of MQ_AUTODISCOVERY_ENABLED_VALUE, set in the same branch so the two always
     * agree after loading.
     */
    public static boolean ismqDiscoveryEnabled = false;
    public static String MQ_AUTODISCOVERY_QUEUE_NAME_VALUE = null;
    public static String MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE = null;
    public static boolean isValidMQMonitorAgentId = false;
    /**
     * Milliseconds, as printed by printHiddenProperties; read with no range check.
     */
    public static long DISCOVERY_READER_INTERVAL_VALUE = 120000;
    public static long DISCOVERY_WRITER_INTERVAL_VALUE = 120000;

    /**
     * <br>
     * This API will load the MQ trace properties.<br>
     *
     * @return true if MQ trace properties loaded successfully else false
     */
    public static synchronized boolean load() {

        // Being synchronized, concurrent first callers wait here, and only the first one does the
        // reading.
        if (!loaded) {
            // An instance is needed only because loadProperties and toString are instance methods;
            // everything they touch is static.
            TraceProperties tp = new TraceProperties();
            // properties must be available before loading trace properties
            Properties mqProps = MQProperties.instance();
            // loadProperties returns true whenever it completes, so in practice loaded is left
            // false only when MQProperties.instance() returns null.
            if (mqProps != null && tp.loadProperties(mqProps)) {

                logger.info("******************************************************");
                // Passing the instance logs its toString output, the visible properties; the
                // hidden ones are logged separately at debug level.
                logger.info(tp);
                logger.info("******************************************************");
                loaded = true;
            }
        }

        return loaded;
    }

    /**
     * Reads the trace, handshake, discovery and hidden properties, falling back to defaults
     * for missing or invalid values.
     *
     * @param mqProps
     *            MQ monitor properties
     * @return true once the properties have been read
     */
    private boolean loadProperties(Properties mqProps) {
        // The getProperty default applies only when the key is absent; a key that is present but
        // blank gives an empty string after trim, caught by the length check. Matching ignores
        // case, so TRUE is stored as true, and anything else becomes true.
        POLLING_ENABLED_VALUE = mqProps.getProperty("trace.polling.enabled", "true").trim();
        if (0 == POLLING_ENABLED_VALUE.length()) {
            logger.info("trace.polling.enabled value is null or blank. System will pick up default value: true");
            POLLING_ENABLED_VALUE = "true";
        } else if ("false".equalsIgnoreCase(POLLING_ENABLED_VALUE)) {
            POLLING_ENABLED_VALUE = "false";
        } else if ("true".equalsIgnoreCase(POLLING_ENABLED_VALUE)) {
            POLLING_ENABLED_VALUE = "true";
        } else {
            // Polling_enabled user specified value is neither true nor false. Hence taking System's default value.
            logger.info("trace.polling.enabled value is NOT true/false. System will pick up default value: true");
            POLLING_ENABLED_VALUE = "true";
        }

        try {
            // Surrounding spaces are trimmed before parsing, so " 5000 " gives 5000; a blank value
            // also throws NumberFormatException and lands on the default.
            POLLING_INTERVAL_VALUE = Long.parseLong(mqProps.getProperty("trace.polling.interval", String.valueOf(1000L)).trim());
        }
        catch (NumberFormatException nfe) {
            logger.info("trace.polling.interval value is not a number. System will pick up default value: 1000");
            POLLING_INTERVAL_VALUE = 1000L;
        }

        // Clamping runs after parsing, so 5 becomes 10 and 900000 becomes 600000.
        if (POLLING_INTERVAL_VALUE < 10) // Minimum value for polling interval
        {
            logger.info("trace.polling.interval value is less than minimum value 10. System will pick up minimum value: 10");
            POLLING_INTERVAL_VALUE = 10;
        } else if (POLLING_INTERVAL_VALUE > 600000) // Maximum value for polling interval
        {
            logger.info("trace.polling.interval value is greater than maximum value 600000. System will pick up maximum value: 600000");
            POLLING_INTERVAL_VALUE = 600000;
        }

        try {
            // Parsed as an int; a value too large for int throws NumberFormatException and falls
            // back to 3, while 0 is raised to 1 and 250 lowered to 100 below.
            POLLING_RETRY_COUNT_VALUE = Integer.parseInt(mqProps.getProperty("trace.polling.retry.count", String.valueOf(3)).trim());
        }
        catch (NumberFormatException nfe) {
            logger.info("trace.polling.retry.count value is not a number. System will pick up default value: 3");
            POLLING_RETRY_COUNT_VALUE = 3;
        }

        if (POLLING_RETRY_COUNT_VALUE < 1) // Minimum value for polling retry count
        {
            logger.info("trace.polling.retry.count value is less than minimum value 1. System will pick up minimum value: 1");
            POLLING_RETRY_COUNT_VALUE = 1;
        } else if (POLLING_RETRY_COUNT_VALUE > 100) // Maximum value for polling retry count
        {
            logger.info("trace.polling.retry.count value is greater than maximum value 100. System will pick up maximum value: 100");
            POLLING_RETRY_COUNT_VALUE = 100;
        }


        //Reading property trace.dlq.flag.time.
        try
        {
            // Same parse-then-clamp pattern as the polling interval, with a range of 1 to 1800
            // seconds.
            DLQ_FLAG_TIME_VALUE = Long.parseLong(mqProps.getProperty("trace.dlq.flag.time", String.valueOf(30L)).trim());
        }

        catch (NumberFormatException nfe) {
            logger.info("trace.dlq.flag.time value is not a number. System will pick up default value: 30");
            DLQ_FLAG_TIME_VALUE = 30L;
        }

        if (DLQ_FLAG_TIME_VALUE < 1) // Minimum value for dlq monitoring flag time
        {
            logger.info("trace.dlq.flag.time value is less than minimum value 1. System will pick up minimum value: 1");
            DLQ_FLAG_TIME_VALUE = 1;
        } else if (DLQ_FLAG_TIME_VALUE > 1800) // Maximum value for dlq monitoring flag time
        {
            logger.info("trace.dlq.flag.time value is greater than maximum value 1800. System will pick up maximum value: 1800");
            DLQ_FLAG_TIME_VALUE = 1800;
        }

        // Normalized the same way as trace.polling.enabled: blank or unrecognized text becomes
        // true, and case is ignored.
        DLQ_ACTIVITY_ENABLED_VALUE = mqProps.getProperty("trace.dlq.activity.enabled", "true").trim();

        if (0 == DLQ_ACTIVITY_ENABLED_VALUE.length())
        {
            logger.info("trace.dlq.activity.enabled value is null or blank. System will pick up default value: true");
            DLQ_ACTIVITY_ENABLED_VALUE = "true";
        }
        else if ("false".equalsIgnoreCase(DLQ_ACTIVITY_ENABLED_VALUE))
        {
            DLQ_ACTIVITY_ENABLED_VALUE = "false";
        }
        else if ("true".equalsIgnoreCase(DLQ_ACTIVITY_ENABLED_VALUE))
        {
            DLQ_ACTIVITY_ENABLED_VALUE = "true";
        }
        else
        {
            logger.info("trace.dlq.activity.enabled value is NOT true/false. System will pick up default value: true");
            DLQ_ACTIVITY_ENABLED_VALUE = "true";
        }

        try
        {
            // Unlike the other durations, a negative value is not clamped to a minimum but reset
            // to the default 30, and zero is kept as zero.
            TRACE_HOLD_MAXDURATION_VALUE = Long.parseLong(mqProps.getProperty("trace.hold.maxduration", String.valueOf(30L)).trim());
        }
        catch (NumberFormatException nfe) {
            logger.info("trace.hold.maxduration value is not a number. System will pick up default value: 30");
            TRACE_HOLD_MAXDURATION_VALUE = 30L;
        }
        
        if(TRACE_HOLD_MAXDURATION_VALUE < 0)
        {
        	logger.info("trace.hold.maxduration value is less than 0. System will pick up default value: 30");
        	TRACE_HOLD_MAXDURATION_VALUE = 30;
        }        
        else if(0 < TRACE_HOLD_MAXDURATION_VALUE)
        {	
        	// round up to the next multiple of 15 seconds
        	if(0 < (TRACE_HOLD_MAXDURATION_VALUE % 15))
        	{
        		TRACE_HOLD_MAXDURATION_VALUE = ((TRACE_HOLD_MAXDURATION_VALUE / 15) * 15) + 15;
        	}
        }
        
        // The cap is applied after rounding, so 3601 first rounds to 3615 and then drops to 3600.
        if (TRACE_HOLD_MAXDURATION_VALUE > 3600) // Maximum value for trace hold max duration time
        {
            logger.info("trace.hold.maxduration value is greater than maximum value 3600. System will pick up maximum value: 3600");
            TRACE_HOLD_MAXDURATION_VALUE = 3600;
        }

        // loading properties from handshake section
        loadHandshakeProperties(mqProps);
        // loading properties from Discovery section
        loadDiscoveryProperties(mqProps);
        // loading hidden properties for trace
        loadHiddenProperties(mqProps);
        return true;
    }

    /**
     * Fills the handshake connection fields; the agent id gates the handshake, while the host,
     * channel, queue, port, character set and SSL fields fall back to defaults.
     */
    private void loadHandshakeProperties(Properties mqProps) {
        try
        {
            // The default is an empty string, so a missing key throws NumberFormatException
            // exactly like a blank one, leaving the id null and isValidMQAgentId false.
            int handshakeAgentId = Integer.parseInt(mqProps.getProperty("handshake.mqagent.id", "").trim());
            if((handshakeAgentId > 999999999) || (handshakeAgentId < 1))
            {
                logger.warn("handshake.mqagent.id = " + handshakeAgentId + " is not in range of " +
                        "[" + 1 + " - " + 999999999 + "]." +
                        " Handshake will not be started without valid vlaue.");
            }
            else
            {
                isValidMQAgentId = true;
                HANDSHAKE_MQAGENT_ID_VALUE = String.valueOf(handshakeAgentId);
            }
        }
        catch(NumberFormatException nfe)
        {
            logger.warn("handshake.mqagent.id value is blank or not a number. " +
                    "This is mandatory property for MQ trace. " + "Handshake will not be started without valid vlaue.");
        }

        // Only a blank value triggers the fallback branch, because an absent key already returns
        // localhost.
        HANDSHAKE_QM_HOST_VALUE = mqProps.getProperty("handshake.qm.host", "localhost").trim();
        if (0 == HANDSHAKE_QM_HOST_VALUE.length())
        {
            logger.info("handshake.qm.host value is null or " +
                    "blank. System will pick up default value: localhost");
            HANDSHAKE_QM_HOST_VALUE = "localhost";
        }

        HANDSHAKE_QM_CHANNEL_VALUE = mqProps.getProperty("handshake.qm.channelname", "SYSTEM.AUTO.SVRCONN").trim();
        if (0 == HANDSHAKE_QM_CHANNEL_VALUE.length())
        {
            logger.info("handshake.qm.channelname value is null or " +
                    "blank. System will pick up default value: SYSTEM.AUTO.SVRCONN");
            HANDSHAKE_QM_CHANNEL_VALUE = "SYSTEM.AUTO.SVRCONN";
        }

        HANDSHAKE_QUEUE_NAME_VALUE = mqProps.getProperty("handshake.queue", "CA_WILY_HANDSHAKE").trim();
        if (0 == HANDSHAKE_QUEUE_NAME_VALUE.length())
        {
            logger.info("handshake.queue value is null or " +
                    "blank. System will pick up default value: CA_WILY_HANDSHAKE");
            HANDSHAKE_QUEUE_NAME_VALUE = "CA_WILY_HANDSHAKE";
        }

        try
        {
            // The port is parsed but not range-checked; only text that is not a number falls back
            // to the default.
            HANDSHAKE_QM_PORT_VALUE = Integer.valueOf(mqProps.getProperty("handshake.qm.port", String.valueOf(HANDSHAKE_QM_PORT_DEFAULT)).trim());
        }
        catch (NumberFormatException nfe) {
            logger.info("handshake.qm.port value is not a number. System will pick up default value: " + HANDSHAKE_QM_PORT_DEFAULT);
            HANDSHAKE_QM_PORT_VALUE = HANDSHAKE_QM_PORT_DEFAULT;
        }

        try
        {
            // parseInt returns an int that is autoboxed into the Integer field.
            HANDSHAKE_QM_CHARACTER_SET_VALUE = Integer.parseInt(mqProps.getProperty("handshake.qm.character.set", String.valueOf(HANDSHAKE_QM_CHARACTER_SET_DEFAULT)).trim());
        }
        catch (NumberFormatException nfe) {
            logger.info("handshake.qm.character.set value is not a number. System will pick up default value: " + HANDSHAKE_QM_CHARACTER_SET_DEFAULT);
            HANDSHAKE_QM_CHARACTER_SET_VALUE = HANDSHAKE_QM_CHARACTER_SET_DEFAULT;
        }

        HANDSHAKE_QM_SSL_VALUE = mqProps.getProperty("handshake.qm.ssl", "disable").trim();
        if (0 == HANDSHAKE_QM_SSL_VALUE.length())
        {
            logger.info("handshake.qm.ssl value is null or " +
                    "blank. System will pick up default value: disable");
            HANDSHAKE_QM_SSL_VALUE = "disable";
        }

        // if SSL is enabled then, read cipher details.
        if ("enable".equals(HANDSHAKE_QM_SSL_VALUE)) {
            handshake_qm_channel_cipherspec_prop_value = mqProps.getProperty("handshake.qm.channel.ssl.cipherspec", "").trim();
            if(0 == handshake_qm_channel_cipherspec_prop_value.length())
            {
                logger.warn("SSL is enabled for handshake queue manager but, " +
                        "cipherspec handshake.qm.channel.ssl.cipherspec value is null or blank.");
            }
            else if (MQConstants.cipherMap.get(handshake_qm_channel_cipherspec_prop_value) != null){
                HANDSHAKE_QM_CHANNEL_CIPHERSPEC_VALUE = (String) MQConstants.cipherMap.get(handshake_qm_channel_cipherspec_prop_value);
            } else {
                logger.warn("SSL is enabled for handshake queue manager but, " +
                        "cipherspec handshake.qm.channel.ssl.cipherspec = " + handshake_qm_channel_cipherspec_prop_value + " value is not a valid one.");
            }
        }
    }

    /**
     * Fills the autodiscovery fields; the monitor agent id, enabled flag, update flag and queue
     * name are each validated independently.
     */
    private void loadDiscoveryProperties(Properties mqProps) {
        try
        {
            // Unlike handshake.mqagent.id, a missing key defaults to 101, which passes the range
            // check and marks the id valid; only a present but blank or non-numeric value leaves
            // it invalid.
            int mqMonitorAgentId = Integer.parseInt(mqProps.getProperty("mq.monitor.agent.id", "101").trim());
            if((mqMonitorAgentId > 999999999) || (mqMonitorAgentId < 1))
            {
                logger.error("mq.monitor.agent.id = " + mqMonitorAgentId + " is not in range of " +
                        "[" + 1 + " - " + 999999999 +
                        " MQ Auto discovery will not be started without valid vlaue.");
            }
            else
            {
                isValidMQMonitorAgentId = true;
                MQ_MONITOR_AGENT_ID_VALUE = String.valueOf(mqMonitorAgentId);
            }
        }
        catch(NumberFormatException nfe)
        {
            logger.error("mq.monitor.agent.id value is blank or not a number. " +
                    "This is mandatory property for MQ autodiscovery. " + "MQ discovery will not be started without valid vlaue.");
        }

        // Each branch below sets the string and ismqDiscoveryEnabled together; blank or
        // unrecognized text means enabled.
        MQ_AUTODISCOVERY_ENABLED_VALUE = mqProps.getProperty("mq.autodiscovery.enabled", "true").trim();
        if (0 == MQ_AUTODISCOVERY_ENABLED_VALUE.length())
        {
            MQ_AUTODISCOVERY_ENABLED_VALUE = "true";
            logger.info("mq.autodiscovery.enabled value is null or " +
                    "blank. System will pick up default value: true");
            ismqDiscoveryEnabled = true;
        }
        else if ("true".equalsIgnoreCase(MQ_AUTODISCOVERY_ENABLED_VALUE))
        {
            MQ_AUTODISCOVERY_ENABLED_VALUE = "true";
            ismqDiscoveryEnabled = true;
        }
        else if ("false".equalsIgnoreCase(MQ_AUTODISCOVERY_ENABLED_VALUE))
        {
            MQ_AUTODISCOVERY_ENABLED_VALUE = "false";
            ismqDiscoveryEnabled = false;
        }
        else
        {
            logger.info("mq.autodiscovery.enabled value is NOT true/false. " +
                    "System will pick up default value: true");
            MQ_AUTODISCOVERY_ENABLED_VALUE = "true";
            ismqDiscoveryEnabled = true;
        }

        // Normalized like the other flags, but blank or unrecognized text defaults to false here.
        MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE = mqProps.getProperty("mq.autodiscovery.properties.update", "false").trim();
        if (0 == MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE.length())
        {
            logger.info("mq.autodiscovery.properties.update value is null or " +
                    "blank. System will pick up default value: false");
            MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE = "false";
        }
        else if ("false".equalsIgnoreCase(MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE))
        {
            MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE = "false";
        }
        else if ("true".equalsIgnoreCase(MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE))
        {
            MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE = "true";
        }
        else
        {
            logger.info("mq.autodiscovery.properties.update value is NOT true/false. " +
                    "System will pick up default value: false");
            MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE = "false";
        }

        // A missing key and a blank value both end with the default queue name.
        MQ_AUTODISCOVERY_QUEUE_NAME_VALUE = mqProps.getProperty("mq.autodiscovery.queue", "CA_WILY_AUTODISCOVERY").trim();
        if(0 == MQ_AUTODISCOVERY_QUEUE_NAME_VALUE.length())
        {
            logger.info("mq.autodiscovery.queue value is not provided. " +
                    "Taking the default autodiscovery queue name: CA_WILY_AUTODISCOVERY");
            MQ_AUTODISCOVERY_QUEUE_NAME_VALUE = "CA_WILY_AUTODISCOVERY";
        }
    }

    /**
     * Reads settings that are not in the main summary; they fail silently to defaults with no info
     * log, and only printHiddenProperties reports them at debug level.
     */
    private void loadHiddenProperties(Properties mqProps) {
        // reading sleep cycle interval
        try {
            // This value and the batch size are not trimmed, so " 200" with spaces throws
            // NumberFormatException and falls back to 200; zero or negative also become 200, with
            // no upper bound.
            SLEEP_CYCLE_INTERVAL_VALUE = Long.parseLong(mqProps.getProperty("trace.sleepcycle.interval", String.valueOf(200L)));
            if(SLEEP_CYCLE_INTERVAL_VALUE <=0) {
                SLEEP_CYCLE_INTERVAL_VALUE=200L;
            }
        }
        catch(NumberFormatException nfe) {
            SLEEP_CYCLE_INTERVAL_VALUE = 200L;
        }

        // reading message batch size
        try {
            // String.valueOf(100) yields the text 100, which parses to the same long default used
            // by the fallback branches.
            MESSAGE_BATCH_SIZE_VALUE = Long.parseLong(mqProps.getProperty("trace.message.batchsize", String.valueOf(100)));
            if(MESSAGE_BATCH_SIZE_VALUE <=0) {
                MESSAGE_BATCH_SIZE_VALUE=100L;
            }
        }
        catch(NumberFormatException nfe) {
            MESSAGE_BATCH_SIZE_VALUE = 100L;
        }
        
        //reading min duration property for trace message
        try  
        {
        	// Trimmed, unlike the two values above; zero or negative resets to 3 seconds.
        	TRACE_HOLD_MINDURATION_VALUE = Long.parseLong(mqProps.getProperty("trace.hold.minduration", String.valueOf(3L)).trim());
        	if(TRACE_HOLD_MINDURATION_VALUE <=0) 
        	{
        		TRACE_HOLD_MINDURATION_VALUE=3L;
        	}
        }
        catch (NumberFormatException nfe) 
        {
        	TRACE_HOLD_MINDURATION_VALUE = 3L;
        }

        // reading mq auto discovery reader interval
        try
        {
            // Any parsable long is accepted as is, including zero or a negative value; only
            // unparsable text falls back to 120000.
            DISCOVERY_READER_INTERVAL_VALUE = Long.parseLong(mqProps.getProperty("mq.autodiscovery.reader.interval", String.valueOf(120000L)).trim());
        }
        catch (NumberFormatException nfe) {
            DISCOVERY_READER_INTERVAL_VALUE = 120000L;
        }

        // reading mq auto discovery writer interval
        try
        {
            DISCOVERY_WRITER_INTERVAL_VALUE = Long.parseLong(mqProps.getProperty("mq.autodiscovery.writer.interval", String.valueOf(120000L)).trim());
        }
        catch (NumberFormatException nfe) {
            DISCOVERY_WRITER_INTERVAL_VALUE = 120000L;
        }

        logger.debug(printHiddenProperties());
    }

    /**
     * Builds the summary logged by load(), one tab-indented line per setting with units where the
     * value is a duration; hidden settings are excluded.
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("\n\thandshake.mqagent.id: " + HANDSHAKE_MQAGENT_ID_VALUE);
        sb.append("\n\thandshake.qm.host: " + HANDSHAKE_QM_HOST_VALUE);
        sb.append("\n\thandshake.qm.channelname: " + HANDSHAKE_QM_CHANNEL_VALUE);
        sb.append("\n\thandshake.qm.port: " + HANDSHAKE_QM_PORT_VALUE);
        sb.append("\n\thandshake.queue: " + HANDSHAKE_QUEUE_NAME_VALUE);
        sb.append("\n\thandshake.qm.character.set: " + HANDSHAKE_QM_CHARACTER_SET_VALUE);
        sb.append("\n\thandshake.qm.ssl: " + HANDSHAKE_QM_SSL_VALUE);
        // Prints the raw configured cipherspec text, which may differ from the mapped value
        // actually stored for the connection.
        sb.append("\n\thandshake.qm.channel.ssl.cipherspec: " + handshake_qm_channel_cipherspec_prop_value);
        sb.append("\n\ttrace.polling.enabled: " + POLLING_ENABLED_VALUE);
        sb.append("\n\ttrace.polling.interval: " + POLLING_INTERVAL_VALUE + "ms");
        sb.append("\n\ttrace.polling.retry.count: " + POLLING_RETRY_COUNT_VALUE);
        sb.append("\n\ttrace.dlq.activity.enabled: " + DLQ_ACTIVITY_ENABLED_VALUE);
        sb.append("\n\ttrace.dlq.flag.time: " + DLQ_FLAG_TIME_VALUE + "s");
        sb.append("\n\ttrace.hold.maxduration: " + TRACE_HOLD_MAXDURATION_VALUE + "s");
        sb.append("\n\tmq.monitor.agent.id: " + MQ_MONITOR_AGENT_ID_VALUE);
        sb.append("\n\tmq.autodiscovery.enabled: " + MQ_AUTODISCOVERY_ENABLED_VALUE);
        sb.append("\n\tmq.autodiscovery.queue: " + MQ_AUTODISCOVERY_QUEUE_NAME_VALUE);
        sb.append("\n\tmq.autodiscovery.properties.update: " + MQ_AUTODISCOVERY_PROPERTIES_UPDATE_VALUE);
        return sb.toString();
    }

    /**
     * Formats the five hidden settings with their units; called by loadHiddenProperties for its
     * debug log.
     */
    public String printHiddenProperties() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n\ttrace.sleepcycle.interval: " + SLEEP_CYCLE_INTERVAL_VALUE );
        sb.append("\n\ttrace.message.batchsize: " + MESSAGE_BATCH_SIZE_VALUE);
        sb.append("\n\ttrace.hold.minduration: " + TRACE_HOLD_MINDURATION_VALUE + "s");
        sb.append("\n\tmq.autodiscovery.reader.interval: " + DISCOVERY_READER_INTERVAL_VALUE + "ms");
        sb.append("\n\tmq.autodiscovery.writer.interval: " + DISCOVERY_WRITER_INTERVAL_VALUE + "ms");
        return sb.toString();
    }
}
