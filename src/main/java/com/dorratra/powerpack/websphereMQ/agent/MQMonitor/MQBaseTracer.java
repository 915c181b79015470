/*
 * Base for tracers that send one PCF inquiry to a queue manager through a PCFMessageAgent, walk
 * the response parameters and report them as metrics. inquiryAndReport resolves the inquiry
 * parameters, sends the command and hands the responses to reportResponses. reportResponses keeps
 * per-section cursor state in fields and holds values in delayed-metric maps until a section's
 * header and component name are known. It then routes them through reportMetric to the path
 * builders and the typed report methods. Cluster, queue, namelist and dead-letter details live in
 * the shared MQClusterQMState. setTracerDriverThread must be called before inquiryAndReport, and
 * static metrics are re-sent on a schedule set by reportStaticFreq.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import com.ibm.mq.MQException;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.CMQC;
import com.ibm.mq.constants.CMQCFC;
import com.ibm.mq.pcf.MQCFH;
import com.ibm.mq.pcf.MQCFIL;
import com.ibm.mq.pcf.MQCFST;
import com.ibm.mq.pcf.PCFMessageAgent;
import com.ibm.mq.pcf.PCFParameter;
import com.dorratra.org.apache.log4j.Logger;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.BrokerProperties;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQContext;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQIntegerMap;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQTraceInfo;

import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * MQBaseTracer is the base class from which all specific Tracers inherit.
 */
public abstract class MQBaseTracer {

  private Logger logger = Logger.getLogger(MQBaseTracer.class);
  /**
   * Read in getConfigurationInstanceProperties for the driver-specific filter settings, keyed by
   * instance name and getDriverString(). It must be assigned before that call, which is why the
   * constructor sets it first.
   */
  public MQProperties properties;
  /**
   * Source of host, port, channel, character set, cipher and SSL settings. checkQueueManagerStatus
   * callers read the connection values again from it each time a status probe runs.
   */
  private ConfigurationInstance configurationInstance;
  /**
   * Supplies the channel map, and the host and port used in the name-mismatch warning.
   * inquiryAndReport dereferences it whenever it does not skip the cycle, so setTracerDriverThread
   * must be called first.
   */
  TracerDriverThread tracerDriverThread = null;
  /**
   * Result of the last checkQueueManagerStatus call: 2 when a queue manager object was obtained, 0
   * otherwise. resetQueueManagerStatus and printMonitorStats report it as the queue manager status
   * metric.
   */
  private Integer status;

  /**
   * Copied from pcfContext in the constructor and not reassigned in this class. It selects which
   * branches of the response loop, the filters and the path builders apply.
   */
  protected int contextIdentifier;
  private String configuredQueueManagerName;
  private String host;
  /**
   * When true, reportMetric and reportClusterMetric drop every metric whose trace info is not
   * dynamic, whatever the static schedule says.
   */
  private boolean dynamicOnly;
  /**
   * Enables the prefix filter in componentName_Filters. It is read from the
   * '.filter.exclude.system' driver setting with true as default, and forced on for the
   * queue-related contexts listed in getConfigurationInstanceProperties.
   */
  private boolean filterOn;
  /**
   * Prefixes tested with startsWith against each component name; a match sets the loop's filtering
   * flag, which stops the component's values from being reported.
   */
  private String[] componentName_Filters = null;
  private PCFParameter[] parameters = null;
  /**
   * Regular expression a component name must match as a whole (String.matches) to be reported.
   * Null means no include filter, including after an invalid pattern was rejected.
   */
  private String includeOnlyFilter;
  /**
   * Period, in inquiryAndReport calls, at which static metrics are reported again. It is the
   * divisor of a modulo, so a zero value makes inquiryAndReport throw ArithmeticException.
   */
  private int reportStaticFreq;
  /**
   * Upper bound for a trace info's visibility classification. reportMetric drops metrics whose
   * classification is greater, and delayMetric keeps them only for the raw counts named by the
   * *_ANY flags.
   */
  protected int monitoringVisibilityClassification;
  /**
   * Store of cluster, queue, channel, namelist and dead-letter-queue information. Some contexts
   * write to it (updateClusterInfo, updateChannelInfo, updateQueueInfo) and others read it back
   * when building cluster paths and aggregates.
   */
  protected MQClusterQMState mqClusterQMState;
  /**
   * Output stream; the constructor replaces null with System.out, so it is non-null after
   * construction.
   */
  private PrintStream ps;

  // The pcfContext given here is used primarily for determining the detailed information about
  // the metrics reported by this Tracer
  protected MQContext pcfContext;

  /**
   * Values held back until the current section can be reported, keyed by PCF parameter. It is a
   * HashMap, so a repeated key keeps only the last value and replay order is not arrival order.
   * printDelayedMetrics and flushDelayedMetrics empty it.
   */
  private Map delayedMetrics;
  /**
   * Values queued by reportMetric for trace infos that belong to a cluster tree.
   * printDelayedClusterMetrics fans them out per cluster once the section's cluster name or
   * namelist is known.
   */
  private Map delayedClusterMetrics;

  // Map of ChannelState objects that keep track of each channel from a queue manager
  // key is channel name|receiver qmgr name.
  protected Map channelList;

  //Map of MQChannelMetricsAggregate objects
  protected Map channelAggregatedMetricsList;
  /**
   * Names of queues seen in contexts 13 and 14, injected through setNonDynamicQueueNamesSet and
   * read by matchComponentName in contexts 8, 9, 12 and 15. contextIdentifier is fixed per
   * instance, so those lookups only find names when the same Set is also given to a tracer running
   * context 13 or 14.
   */
  private Set nonDynamicQueueNamesSet;
  /**
   * Names of local queues whose usage marks them as transmission queues. Contexts 7, 13 and 14 add
   * to it and isTransmissionQueue reads it in contexts 8, 9, 12 and 15. It is injected through
   * setTransmissionQueueNamesSet, under the same sharing rule as the non-dynamic set.
   */
  private Set transmissionQueueNamesSet;

  // used for clustering flags
  private String clusterName = null;
  /**
   * True only while clusterName holds a non-empty name; reportClusterMetric fans out to that
   * cluster when it is set.
   */
  private boolean hasClusterName = false;
  /**
   * Namelist counterpart of clusterName: when hasClusterNamelistName is true, reportClusterMetric
   * reports once for each cluster listed in the namelist stored under this name.
   */
  private String clusterNamelistName = null;
  private boolean hasClusterNamelistName = false;
  /**
   * Reset to true at every section start. Together with abortingSection it decides whether delayed
   * cluster metrics are printed or discarded when a section ends.
   */
  private boolean sectionIsClusterRelated = true;

  // Used for message broker tree path
  private String queueManagerBrokerTreePath = null;

  //Used for sharing queue state info
  MQClusterQMState.QueueInfo queueInfo = null;

  //Used for aggregating channel metrics
  MQChannelMetricsAggregate mqChannelMetricsAggregate = null;
  /**
   * Remote queue manager of the current channel, taken from MQCA_REMOTE_Q_MGR_NAME in context 11,
   * with a blank value treated as null. It forms part of the channel state key, and
   * resetReceiverStatus sets it only for the duration of a reset.
   */
  private String remoteQueueManagerName = null;

  // Global variables for tracking the current state in interpreting the responses
  private String remoteQMName = null;
  private String remoteQMNameLast;
  /**
   * Last queue name read in contexts 13 and 14, cleared at each section start.
   */
  private String qName = null;
  private String qNameStat = null;
  /**
   * Last channel initiator status read in context 3 after the header was complete.
   */
  private Integer channelInitStatus = null;
  /**
   * Last channel type read. buildClusterMetricPath uses it to choose the cluster-sender or
   * cluster-receiver category, and printChannelMetricAggregate overwrites it per channel before
   * reporting.
   */
  private Integer channelType;
  /**
   * Queue type and usage of the current section in contexts 7, 13 and 14. A queue that is neither
   * remote nor alias keeps its values delayed until both are known; both are cleared at each
   * section start.
   */
  private Integer queueType;
  private Integer qUsageType;
  /**
   * Usage of the current context-5 entry. It decides whether buildNormalMetricPath places the
   * entry under pagesets or buffer pools, and is reset to null after the entry is printed.
   */
  private Integer usageType;
  /**
   * Log parameter type in context 6: initial records are skipped, and log-copy records get the
   * 'Log Copy Records' path prefix.
   */
  private Integer logParameterType;
  /**
   * IDs held from the current context-5 entry; they name the component when its delayed metrics
   * are printed, e.g. pageset 3 is reported under 'Pagesets|Pageset 3'.
   */
  private Integer pagesetId;
  private Integer bufferpoolId;
  /**
   * Set when the channel type is receiver, requester, server-connection or cluster-receiver.
   * reportMetric then skips the next ':Transmission Queue Name' metric and clears the flag.
   */
  private boolean isReceiverChannel = false;

  //AutoDetect
  private boolean isChannelDisposition = false;
  /**
   * One-shot suppression flags. Each is set when its condition is seen, and reportMetric then
   * drops the next metric with the matching name (channel disposition, SSL certificate user ID,
   * keep alive interval, batches or batch size, oldest message age) and clears the flag. A flag
   * stays set across components until such a metric arrives.
   */
  private boolean isSSLCertUserId = false;
  private boolean isAlive = false;
  private boolean isBatches = false;
  private boolean isOldestMessage = false;
  /**
   * When true, reportMetric also writes each normal-tree metric under the queue manager's Dead
   * Letter Queue path. It is set by comparing the component with the stored dead-letter queue name
   * and is reset per section.
   */
  private boolean isDeadLetterQueue = false;
  /**
   * When true, reportMetric also writes each normal-tree metric under the Transmission Queues
   * path; it is recomputed through isTransmissionQueue before most queue reports.
   */
  private boolean isTransmissionQueue = false;

  /**
   * Counts inquiryAndReport calls; only its value modulo reportStaticFreq and the value 1 are
   * used.
   */
  private int frequencyCounter = 0;
  /**
   * True once a full report has been made. While true, reportMetric and reportClusterMetric skip
   * metrics whose trace info is not dynamic, and inquiryAndReport skips non-dynamic queries
   * altogether. The reset methods lower it for their own reporting and put the saved value back
   * afterwards.
   */
  private boolean doneStatic;
  /**
   * Queue manager name used for paths and status. It starts as the 'Unknown Queue Manager'
   * sentinel, and the error paths compare against that sentinel before calling
   * resetQueueManagerStatus.
   */
  private String lastQMname;
  /**
   * Last non-null name returned by the agent; used in place of a null name on later calls.
   */
  private String thisQMname = null;
  /**
   * Enables the warning in inquiryAndReport when the configured and actual queue manager names
   * differ.
   */
  private boolean usingNew_41_InstanceNameStyleFlag;
  /**
   * Initialized false and not assigned in this class. Each windowed flag (1 minute, 1, 6 or 24
   * hours) lets a process* method report one aggregate. Each *_ANY flag lets delayMetric keep the
   * raw count even when its visibility classification exceeds the configured one.
   */
  protected boolean visible_OLDEST_MSG_AGE_ANY = false;
  protected boolean visible_OLDEST_MSG_AGE_1_HR = false;
  protected boolean visible_OLDEST_MSG_AGE_6_HR = false;
  protected boolean visible_OLDEST_MSG_AGE_24_HR = false;
  protected boolean visible_DEQUEUE_COUNT_ANY = false;
  protected boolean visible_DEQUEUE_COUNT_1_MINUTE = false;
  protected boolean visible_DEQUEUE_COUNT_1_HR = false;
  protected boolean visible_DEQUEUE_COUNT_6_HR = false;
  protected boolean visible_DEQUEUE_COUNT_24_HR = false;
  protected boolean visible_ENQUEUE_COUNT_ANY = false;
  protected boolean visible_ENQUEUE_COUNT_1_MINUTE = false;
  protected boolean visible_ENQUEUE_COUNT_1_HR = false;
  protected boolean visible_ENQUEUE_COUNT_6_HR = false;
  protected boolean visible_ENQUEUE_COUNT_24_HR = false;
  /**
   * Read from the configuration. When true, contexts 8, 9, 12 and 15 report only components found
   * in nonDynamicQueueNamesSet, and context 13 clears that set before each inquiry.
   */
  private boolean filterDynamicQueueFlag;
  /**
   * Makes the queue-manager-name mismatch warning appear at most once per tracer.
   */
  protected boolean warnedOfWrongQMName = false;

  /**
   * Stores the collaborators and reads the configuration. pcfContext must be non-null because its
   * context identifier and filters are read here. getDriverString() is called during this
   * constructor, so a subclass implementation runs before the subclass's own fields are
   * initialized and must not depend on them.
   */
  public MQBaseTracer(
    MQProperties properties,
    PrintStream ps, // can be null
    ConfigurationInstance configurationInstance,
    int monitoringVisibilityClassification,
    MQContext pcfContext,
    MQClusterQMState mqClusterQMState) {

    // properties, pcfContext and contextIdentifier must be set before
    // getConfigurationInstanceProperties, which reads all three.
    this.properties = properties;
    // The derived class must have created this pcfContext MQContext object before
    // calling the superclass MQBaseTracer
    this.pcfContext = pcfContext;
    this.configurationInstance = configurationInstance;
    this.contextIdentifier = pcfContext.getContextIdentifier();
    getConfigurationInstanceProperties(configurationInstance);
    this.monitoringVisibilityClassification = monitoringVisibilityClassification;
    this.mqClusterQMState = mqClusterQMState;
    lastQMname = "Unknown Queue Manager";
    this.ps = ps;
    if (this.ps == null) {
      this.ps = System.out;
    }
    // Starting with doneStatic false makes the first inquiryAndReport call report static metrics
    // as well.
    doneStatic = false;
    delayedMetrics = new HashMap();
    delayedClusterMetrics = new HashMap();
    filterDynamicQueueFlag =
      configurationInstance.getFilterDynamicQueues();
    // Only context 11 gets the aggregate map, and it is synchronized. In other contexts it stays
    // null, and the code that uses it runs only when contextIdentifier is 11.
    if (contextIdentifier == 11)
      channelAggregatedMetricsList =
        Collections.synchronizedMap(new HashMap());
  }

  /**
   * Copies the connection and reporting settings from the configuration instance and builds the
   * two component filters: the prefix filter (filterOn with componentName_Filters) and the
   * include-only regex.
   */
  private void getConfigurationInstanceProperties(ConfigurationInstance configurationInstance) {
    this.configurationInstance = configurationInstance;
    configuredQueueManagerName = configurationInstance.getConfiguredQueueManagerName();
    host = configurationInstance.getHost();
    reportStaticFreq = configurationInstance.getReportStaticFreq();
    dynamicOnly = configurationInstance.getDynamicOnly();
    usingNew_41_InstanceNameStyleFlag = configurationInstance.getUsingNew_41_InstanceNameStyleFlag();
    // getDriverString() is part of the property key, so each tracer kind reads its own '.filter.*'
    // settings for the instance.
    String driver = getDriverString();
    filterOn = properties.getDriverSpecificValue(configurationInstance.getMQInstanceName(), driver, ".filter.exclude.system", true);
    componentName_Filters = pcfContext.getComponentName_Filters();

    // For contexts 7, 8, 9, 12, 13, 14 and 15, turning the exclude setting off does not disable
    // filtering. The context's filters are replaced by the single prefix 'AMQ.', so 'AMQ.X' is
    // still dropped while 'APP.Q' passes. When the setting is on, the context's own prefixes
    // apply.
    if ((contextIdentifier == 7) || (contextIdentifier == 15) || (contextIdentifier == 9) || (contextIdentifier == 8) || (contextIdentifier == 12) || (contextIdentifier == 13) || (contextIdentifier == 14)) {
      if (!filterOn) {
        String tempQFilter[] = {"AMQ."};
        componentName_Filters = tempQFilter;
        filterOn = true;
      }
    }
    includeOnlyFilter = properties.getDriverSpecificValue(configurationInstance.getMQInstanceName(), driver, ".filter.includeonly.regex");
    if (includeOnlyFilter != null) {
      // Only checks that the regular expression is valid
      try {
        // The match result is ignored: calling matches compiles the pattern, so a syntax error is
        // caught here, once, rather than inside the response loop.
        if (configurationInstance.getMQInstanceName().matches(includeOnlyFilter)) {
        }
      } catch (Exception ex) {
        // On an invalid pattern the filter is dropped (set to null), which lets every component
        // through, as the logged '.*' default describes.
        logger.error("Include Filter Settings for \"" + driver + "\" on Instance " + configurationInstance.getMQInstanceName() + " is not proper . Taking the default value \".*\" by default");
        includeOnlyFilter = null;
        if (logger.isDebugEnabled())
          ex.printStackTrace();
      }
    }
  }

  public MQContext getPCFContext(){
    return pcfContext;
  }

  public boolean isZOSSpecific() {
    return pcfContext.isZOSSpecific();
  }

  public boolean isZOSUnsupported() {
    return pcfContext.isZOSUnsupported();
  }

  public void setTracerDriverThread(TracerDriverThread tracerDriverThread) {
    this.tracerDriverThread = tracerDriverThread;
  }

  /**
   * Identifies the tracer kind. It is used as part of the driver-specific property keys and in
   * error messages, and it is called from the constructor.
   */
  public abstract String getDriverString();

  // Returns the inquiry parameters of the pcfContext; for some contexts the parameters
  // are replaced by ones built here (e.g. with the queue manager name)
  public PCFParameter[] resolveInquiryParameters(PCFMessageAgent agent)
    throws MQException,
           IOException {

    // In context 1, when the agent knows its queue manager name, the context's parameters are
    // replaced by a cluster queue manager inquiry for that name that asks for all cluster queue
    // manager attributes. With a null name the context's own parameters are sent.
    if (contextIdentifier == 1) {

      PCFParameter[] pcfParameters = pcfContext.getInquiryParameters();

      int[] attrs = {CMQCFC.MQIACF_ALL};
      String qmName = agent.getQManagerName();
      if (qmName != null) {
        PCFParameter pcfParameters2[] = {new MQCFST(CMQC.MQCA_CLUSTER_Q_MGR_NAME, qmName),
                                         new MQCFIL(CMQCFC.MQIACF_CLUSTER_Q_MGR_ATTRS, attrs)};
        pcfParameters = pcfParameters2;
      }
      return pcfParameters;
    } else if ((contextIdentifier == 8) && (mqClusterQMState.isZOS())) {
      // In context 8 on z/OS the inquiry names every queue through the '*' wildcard and carries no
      // other parameter.
      PCFParameter pcfParameters2[] = {
        new MQCFST(CMQC.MQCA_Q_NAME, "*")};
      return pcfParameters2;
    } else
      return pcfContext.getInquiryParameters();
  }

  /**
   * Hook run once in reportResponses, after the per-call state is reset and before any response is
   * read; empty here.
   */
  protected void preResponseLoopProcessor() {
  }

  /**
   * Hook run once after the response loop, after the last section's delayed metrics are flushed
   * and before the cluster metrics and channel sweep; empty here.
   */
  protected void postResponseLoopProcessor() {
  }

  /**
   * Loads the cluster name and namelist recorded for a channel into the shared cluster fields. The
   * fields are cleared first, so a channel without recorded info keeps no cluster from the
   * previous component, and the has* flags are set only for non-empty names.
   */
  private void retrieveChannelClusterInfo(String channelName) {
    clusterName = null;
    clusterNamelistName = null;
    hasClusterName = false;
    hasClusterNamelistName = false;
    MQClusterQMState.ChannelInfo clusterChannelInfo = mqClusterQMState.getChannelInfo(channelName);
    if (clusterChannelInfo != null) {
      clusterName = clusterChannelInfo.getClusterName(); // could be null
      if (clusterName != null && clusterName.length() > 0) {
        hasClusterName = true;
      }
      clusterNamelistName = clusterChannelInfo.getClusterNamelistName(); // could be null
      if (clusterNamelistName != null && clusterNamelistName.length() > 0)
        hasClusterNamelistName = true;
    }
  }

  /**
   * Same as retrieveChannelClusterInfo, but for queues. It also stores the QueueInfo in the
   * queueInfo field, where the process* methods reuse it, and fills the cluster fields only when
   * the queue is a cluster queue.
   */
  private void retrieveSavedQueueAndClusterInfo(String queueName) {
    clusterName = null;
    clusterNamelistName = null;
    hasClusterName = false;
    hasClusterNamelistName = false;
    queueInfo = mqClusterQMState.getQueueInfo(queueName);
    if (queueInfo != null && queueInfo.isClusterQueue()) {

      clusterName = queueInfo.getClusterName(); // could be null
      if (clusterName != null && clusterName.length() > 0) {
        hasClusterName = true;
      }
      clusterNamelistName = queueInfo.getClusterNamelistName(); // could be null
      if (clusterNamelistName != null && clusterNamelistName.length() > 0) {
        hasClusterNamelistName = true;
      }
    }
  }

  /**
   * For each enabled window (1, 6 and 24 hours), feeds the raw age and the current time to the
   * queue's QueueInfo, then reports that window's aggregate under its own key. Returns the
   * normalized age from the last enabled window that succeeded, or the raw age when no window is
   * enabled or no QueueInfo exists.
   */
  private long processOldestMessageAge(long oldestMsgAge, String qmName, String queueName) {
    long currentTimeMillis = MetricAggregator.GetCurrentTimeMilliseconds();
    long normalizedOldestMsgAge = oldestMsgAge;
    long aggregatedOldestMsgAge;
    Integer value;
    // queueInfo is cleared at each section start, so it is looked up here unless
    // retrieveSavedQueueAndClusterInfo already set it for this component.
    if (queueInfo == null) {
      queueInfo = mqClusterQMState.getQueueInfo(queueName);
    }

    if (queueInfo != null) {
      if (visible_OLDEST_MSG_AGE_1_HR) {
        // Each window has its own try block, so an exception in one window is swallowed without
        // stopping the others.
        try {
          normalizedOldestMsgAge = queueInfo.reportMetric_OLDEST_MSG_AGE_1_HR(oldestMsgAge, currentTimeMillis);
          aggregatedOldestMsgAge = queueInfo.get_OLDEST_MSG_AGE_1_HR();
          // Long.MIN_VALUE means there is no aggregated value to report
          if (aggregatedOldestMsgAge != Long.MIN_VALUE) {
            // The aggregate is a long and the metric an Integer, so 3,000,000,000 is reported as
            // 2,147,483,647.
            if (aggregatedOldestMsgAge > Integer.MAX_VALUE) {
              aggregatedOldestMsgAge = Integer.MAX_VALUE;
            }
            value = new Integer((int) aggregatedOldestMsgAge);
          } else {
            // A null value makes the typed report method reinitialize the metric, clearing it
            // instead of reporting a number.
            value = null;
          }
          // reportMetric looks the key up in the context's trace info map, so path, value type and
          // visibility come from that map; a key absent from it reports nothing.
          reportMetric(new Integer(22223), value, qmName, queueName);
        } catch (Exception e) {
          // do nothing
        }
      }

      if (visible_OLDEST_MSG_AGE_6_HR) {
        try {
          normalizedOldestMsgAge = queueInfo.reportMetric_OLDEST_MSG_AGE_6_HR(oldestMsgAge, currentTimeMillis);
          aggregatedOldestMsgAge = queueInfo.get_OLDEST_MSG_AGE_6_HR();
          // Long.MIN_VALUE means there is no aggregated value to report
          if (aggregatedOldestMsgAge != Long.MIN_VALUE) {
            if (aggregatedOldestMsgAge > Integer.MAX_VALUE) {
              aggregatedOldestMsgAge = Integer.MAX_VALUE;
            }
            value = new Integer((int) aggregatedOldestMsgAge);
          } else {
            value = null;
          }
          reportMetric(new Integer(22224), value, qmName, queueName);
        } catch (Exception e) {
          // do nothing
        }
      }

      if (visible_OLDEST_MSG_AGE_24_HR) {
        try {
          normalizedOldestMsgAge = queueInfo.reportMetric_OLDEST_MSG_AGE_24_HR(oldestMsgAge, currentTimeMillis);
          aggregatedOldestMsgAge = queueInfo.get_OLDEST_MSG_AGE_24_HR();
          // Long.MIN_VALUE means there is no aggregated value to report
          if (aggregatedOldestMsgAge != Long.MIN_VALUE) {
            if (aggregatedOldestMsgAge > Integer.MAX_VALUE) {
              aggregatedOldestMsgAge = Integer.MAX_VALUE;
            }
            value = new Integer((int) aggregatedOldestMsgAge);
          } else {
            value = null;
          }
          reportMetric(new Integer(22225), value, qmName, queueName);
        } catch (Exception e) {
          // do nothing
        }
      }

    }
    return normalizedOldestMsgAge;
  }

  /**
   * Windowed enqueue aggregation, following the same pattern as processOldestMessageAge, except
   * that the counts also carry timeSinceReset and both Long.MIN_VALUE and Long.MAX_VALUE mean no
   * value. The 1-minute window is evaluated last. Nothing is returned; the normalized count only
   * appears in debug output.
   */
  private void processEnqueueCount(long enqueueCount, String qmName, String queueName, long timeSinceReset) {
    long currentTimeMillis = MetricAggregator.GetCurrentTimeMilliseconds();
    long normalizedEnqueueCount = enqueueCount;
    long aggregatedEnqueueCount;
    Integer value;
    if (queueInfo == null) {
      queueInfo = mqClusterQMState.getQueueInfo(queueName);
    }

    if (queueInfo != null) {
      if (visible_ENQUEUE_COUNT_1_HR) {
        try {
          normalizedEnqueueCount = queueInfo.reportMetric_ENQUEUE_COUNT_1_HR(enqueueCount, currentTimeMillis, timeSinceReset);
          aggregatedEnqueueCount = queueInfo.get_ENQUEUE_COUNT_1_HR();
          // Long.MIN_VALUE and Long.MAX_VALUE mean there is no aggregated value to report
          if ((aggregatedEnqueueCount != Long.MIN_VALUE) && (aggregatedEnqueueCount != Long.MAX_VALUE)) {
            if (aggregatedEnqueueCount > Integer.MAX_VALUE) {
              aggregatedEnqueueCount = Integer.MAX_VALUE;
            }
            value = new Integer((int) aggregatedEnqueueCount);
          } else {
            value = null;
          }
          // Recomputed before each report, so reportMetric also writes the value under the
          // Transmission Queues path when the queue is in the transmission-queue set.
          isTransmissionQueue = isTransmissionQueue(host, qmName, queueName);
          reportMetric(new Integer(22231), value, qmName, queueName);
          //Debug point if user wants to see the queue metrics in detail
          if (logger.isDebugEnabled()) {
            logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager < " +
                         qmName + "> Queue < " + queueName + "> Enqueue_1_Hour: enqueueCnt = " + enqueueCount +
                         ",  normalizedEnqueueCnt = " + normalizedEnqueueCount + ",  aggregatedEnqueueCnt = " +
                         aggregatedEnqueueCount + ", timeSinceReset = " + timeSinceReset);
          }
        } catch (Exception e) {
        }
      }

      if (visible_ENQUEUE_COUNT_6_HR) {
        try {
          normalizedEnqueueCount = queueInfo.reportMetric_ENQUEUE_COUNT_6_HR(enqueueCount, currentTimeMillis, timeSinceReset);
          aggregatedEnqueueCount = queueInfo.get_ENQUEUE_COUNT_6_HR();
          // Long.MIN_VALUE and Long.MAX_VALUE mean there is no aggregated value to report
          if ((aggregatedEnqueueCount != Long.MIN_VALUE) && (aggregatedEnqueueCount != Long.MAX_VALUE)) {
            if (aggregatedEnqueueCount > Integer.MAX_VALUE) {
              aggregatedEnqueueCount = Integer.MAX_VALUE;
            }
            value = new Integer((int) aggregatedEnqueueCount);
          } else {
            value = null;
          }

          isTransmissionQueue = isTransmissionQueue(host, qmName, queueName);
          reportMetric(new Integer(22232), value, qmName, queueName);
          //Debug point if user wants to see the queue metrics in detail
          if (logger.isDebugEnabled()) {
            logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager < " +
                         qmName + "> Queue < " + queueName + "> Enqueue_6_Hour: enqueueCnt = " + enqueueCount +
                         ",  normalizedEnqueueCnt = " + normalizedEnqueueCount + ",  aggregatedEnqueueCnt = " +
                         aggregatedEnqueueCount + ", timeSinceReset = " + timeSinceReset);
          }
        } catch (Exception e) {
        }
      }

      if (visible_ENQUEUE_COUNT_24_HR) {
        try {
          normalizedEnqueueCount = queueInfo.reportMetric_ENQUEUE_COUNT_24_HR(enqueueCount, currentTimeMillis, timeSinceReset);
          aggregatedEnqueueCount = queueInfo.get_ENQUEUE_COUNT_24_HR();
          // Long.MIN_VALUE and Long.MAX_VALUE mean there is no aggregated value to report
          if ((aggregatedEnqueueCount != Long.MIN_VALUE) && (aggregatedEnqueueCount != Long.MAX_VALUE)) {
            if (aggregatedEnqueueCount > Integer.MAX_VALUE) {
              aggregatedEnqueueCount = Integer.MAX_VALUE;
            }
            value = new Integer((int) aggregatedEnqueueCount);
          } else {
            value = null;
          }
          isTransmissionQueue = isTransmissionQueue(host, qmName, queueName);
          reportMetric(new Integer(22233), value, qmName, queueName);
          //Debug point if user wants to see the queue metrics in detail
          if (logger.isDebugEnabled()) {
            logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager < " +
                         qmName + "> Queue < " + queueName + "> Enqueue_24_Hour: enqueueCnt = " + enqueueCount +
                         ",  normalizedEnqueueCnt = " + normalizedEnqueueCount + ",  aggregatedEnqueueCnt = " +
                         aggregatedEnqueueCount + ", timeSinceReset = " + timeSinceReset);
          }
        } catch (Exception e) {
        }
      }

      // The 1-minute window's debug line omits the aggregated count, unlike the hourly windows.
      if (visible_ENQUEUE_COUNT_1_MINUTE) {
        try {
          normalizedEnqueueCount = queueInfo.reportMetric_ENQUEUE_COUNT_1_MIN(enqueueCount, currentTimeMillis, timeSinceReset);
          aggregatedEnqueueCount = queueInfo.get_ENQUEUE_COUNT_1_MIN();
          // Long.MIN_VALUE and Long.MAX_VALUE mean there is no aggregated value to report
          if ((aggregatedEnqueueCount != Long.MIN_VALUE) && (aggregatedEnqueueCount != Long.MAX_VALUE)) {
            if (aggregatedEnqueueCount > Integer.MAX_VALUE) {
              aggregatedEnqueueCount = Integer.MAX_VALUE;
            }
            value = new Integer((int) aggregatedEnqueueCount);
          } else {
            value = null;
          }
          isTransmissionQueue = isTransmissionQueue(host, qmName, queueName);
          reportMetric(new Integer(22230), value, qmName, queueName);
          //Debug point if user wants to see the queue metrics in detail
          if (logger.isDebugEnabled()) {
            logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager < " +
                         qmName + "> Queue < " + queueName + "> Enqueue_1_Minute: enqueueCnt = " + enqueueCount +
                         ",  normalizedEnqueueCnt = " + normalizedEnqueueCount + ", timeSinceReset = " + timeSinceReset);
          }
        } catch (Exception e) {
        }
      }
    }

  }

  /**
   * Reports the absolute difference of the two counts: 120 enqueued and 150 dequeued give 30, so
   * the direction of the imbalance is not kept. No visibility flag gates it beyond reportMetric's
   * own checks.
   */
  private void processRateOfQueuing(long enqueueCount, long dequeueCount, String qmName, String queueName, long timeSinceReset) {
    long rateOfQueuing = enqueueCount - dequeueCount;
    long intRateOfQueuing = Math.abs(rateOfQueuing);//take absolute value
    Integer value = new Integer((int) intRateOfQueuing);
    reportMetric(new Integer(22234), value, qmName, queueName);
    //Debug point if user wants to see the queue metrics in detail
    if (logger.isDebugEnabled()) {
      logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager < " +
                   qmName + "> Queue < " + queueName + "> Rate Of Queuing: rateOfQueuing = " + intRateOfQueuing +
                   ", timeSinceReset = " + timeSinceReset);
    }
  }

  /**
   * Dequeue counterpart of processEnqueueCount, evaluated for 1, 6 and 24 hours and then 1 minute;
   * here only Long.MIN_VALUE means no value.
   */
  private void processDequeueCount(long dequeueCount, String qmName, String queueName, long timeSinceReset) {
    long currentTimeMillis = MetricAggregator.GetCurrentTimeMilliseconds();
    long normalizedDequeueCount = dequeueCount;
    long aggregatedDequeueCount;
    Integer value;
    if (queueInfo == null) {
      queueInfo = mqClusterQMState.getQueueInfo(queueName);
    }

    if (queueInfo != null) {
      if (visible_DEQUEUE_COUNT_1_HR) {
        try {
          normalizedDequeueCount = queueInfo.reportMetric_DEQUEUE_COUNT_1_HR(dequeueCount, currentTimeMillis, timeSinceReset);
          aggregatedDequeueCount = queueInfo.get_DEQUEUE_COUNT_1_HR();
          // Long.MIN_VALUE means there is no aggregated value to report
          if (aggregatedDequeueCount != Long.MIN_VALUE) {
            if (aggregatedDequeueCount > Integer.MAX_VALUE) {
              aggregatedDequeueCount = Integer.MAX_VALUE;
            }
            value = new Integer((int) aggregatedDequeueCount);
          } else {
            value = null;
          }
          isTransmissionQueue = isTransmissionQueue(host, qmName, queueName);
          reportMetric(new Integer(22227), value, qmName, queueName);
          //Debug point if user wants to see the queue metrics in detail
          if (logger.isDebugEnabled()) {
            logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager < " +
                         qmName + "> Queue < " + queueName + "> Dequeue_1_Hour: dequeueCnt = " + dequeueCount +
                         ",  normalizedDequeueCnt = " + normalizedDequeueCount + ",  aggregatedDequeueCnt = " +
                         aggregatedDequeueCount + ", timeSinceReset = " + timeSinceReset);
          }

        } catch (Exception e) {
        }
      }

      if (visible_DEQUEUE_COUNT_6_HR) {
        try {
          normalizedDequeueCount = queueInfo.reportMetric_DEQUEUE_COUNT_6_HR(dequeueCount, currentTimeMillis, timeSinceReset);
          aggregatedDequeueCount = queueInfo.get_DEQUEUE_COUNT_6_HR();
          // Long.MIN_VALUE means there is no aggregated value to report
          if (aggregatedDequeueCount != Long.MIN_VALUE) {
            if (aggregatedDequeueCount > Integer.MAX_VALUE) {
              aggregatedDequeueCount = Integer.MAX_VALUE;
            }
            value = new Integer((int) aggregatedDequeueCount);
          } else {
            value = null;
          }
          isTransmissionQueue = isTransmissionQueue(host, qmName, queueName);
          reportMetric(new Integer(22228), value, qmName, queueName);
          //Debug point if user wants to see the queue metrics in detail
          if (logger.isDebugEnabled()) {
            logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager < " +
                         qmName + "> Queue < " + queueName + "> Dequeue_6_Hour: dequeueCnt = " + dequeueCount +
                         ",  normalizedDequeueCnt = " + normalizedDequeueCount + ",  aggregatedDequeueCnt = " +
                         aggregatedDequeueCount + ", timeSinceReset = " + timeSinceReset);
          }
        } catch (Exception e) {
        }
      }

      if (visible_DEQUEUE_COUNT_24_HR) {
        try {
          normalizedDequeueCount = queueInfo.reportMetric_DEQUEUE_COUNT_24_HR(dequeueCount, currentTimeMillis, timeSinceReset);
          aggregatedDequeueCount = queueInfo.get_DEQUEUE_COUNT_24_HR();
          // Long.MIN_VALUE means there is no aggregated value to report
          if (aggregatedDequeueCount != Long.MIN_VALUE) {
            if (aggregatedDequeueCount > Integer.MAX_VALUE) {
              aggregatedDequeueCount = Integer.MAX_VALUE;
            }
            value = new Integer((int) aggregatedDequeueCount);
          } else {
            value = null;
          }
          isTransmissionQueue = isTransmissionQueue(host, qmName, queueName);
          reportMetric(new Integer(22229), value, qmName, queueName);
          //Debug point if user wants to see the queue metrics in detail
          if (logger.isDebugEnabled()) {
            logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager < " +
                         qmName + "> Queue < " + queueName + "> Dequeue_24_Hour: dequeueCnt = " + dequeueCount +
                         ",  normalizedDequeueCnt = " + normalizedDequeueCount + ",  aggregatedDequeueCnt = " +
                         aggregatedDequeueCount + ", timeSinceReset = " + timeSinceReset);
          }
        } catch (Exception e) {
        }
      }

      if (visible_DEQUEUE_COUNT_1_MINUTE) {
        try {
          normalizedDequeueCount = queueInfo.reportMetric_DEQUEUE_COUNT_1_MIN(dequeueCount, currentTimeMillis, timeSinceReset);
          aggregatedDequeueCount = queueInfo.get_DEQUEUE_COUNT_1_MIN();
          // Long.MIN_VALUE means there is no aggregated value to report
          if (aggregatedDequeueCount != Long.MIN_VALUE) {
            if (aggregatedDequeueCount > Integer.MAX_VALUE) {
              aggregatedDequeueCount = Integer.MAX_VALUE;
            }
            value = new Integer((int) aggregatedDequeueCount);
          } else {
            value = null;
          }
          isTransmissionQueue = isTransmissionQueue(host, qmName, queueName);
          reportMetric(new Integer(22226), value, qmName, queueName);
          //Debug point if user wants to see the queue metrics in detail
          if (logger.isDebugEnabled()) {
            logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager < " +
                         qmName + "> Queue < " + queueName + "> Dequeue_1_Minute: dequeueCnt = " + dequeueCount +
                         ",  normalizedDequeueCnt = " + normalizedDequeueCount + ", timeSinceReset = " + timeSinceReset);
          }

        } catch (Exception e) {
        }
      }
    }

  }

  // Creates a queue manager connection to determine the queue manager status
  public synchronized Integer checkQueueManagerStatus(String hostName,
                                                      int portNumber,
                                                      String channelName,
                                                      int characterSet,
                                                      String cipher,
                                                      String ssl) throws MQException {

    MQQueueManager mqQueueManager = null;
    // Probes the queue manager with a fresh connection built from the given settings. The method
    // is synchronized like inquiryAndReport, so a probe and an inquiry on the same tracer do not
    // overlap, and the call from resetQueueManagerStatus re-enters the lock it already holds.
    try {
      try {
        mqQueueManager = TracerDriverThread.instantiateMQQueueManager(hostName, portNumber, channelName, characterSet, cipher, ssl);
        if (mqQueueManager != null) {
          status = new Integer(2);
        } else {
          status = new Integer(0);
        }
      } catch (Exception ex) {
        // Retry with the default server-connection channel
        channelName = "SYSTEM.DEF.SVRCONN";
        // Any failure on the given channel, not only MQException, triggers one retry on
        // SYSTEM.DEF.SVRCONN. An MQException from the retry yields status 0, and any other
        // exception from it propagates after the finally block.
        try {
          mqQueueManager = TracerDriverThread.instantiateMQQueueManager(hostName, portNumber, channelName, characterSet, cipher, ssl);
          if (mqQueueManager != null) {
            status = new Integer(2);
          } else {
            status = new Integer(0);
          }
        } catch (MQException mq) {
          status = new Integer(0);
        }
      }
    } finally {
      // The probe connection is closed whether the attempt succeeded or not. Disconnect errors are
      // ignored, so the status already set is returned.
      try {
        if (mqQueueManager != null) {
          mqQueueManager.disconnect();
        }
      } catch (MQException ex2) {
      }
    }
    return status;
  }

  // Execute the PCF command to retrieve and report metrics
  public synchronized void inquiryAndReport(PCFMessageAgent agent)
    throws MQException, IOException {
    // Static-metric schedule: doneStatic is cleared when the counter is a multiple of
    // reportStaticFreq and also when it is 1. With reportStaticFreq 5, counters 0, 1, 5, 10 and so
    // on clear it, so static metrics go out on calls 1, 2, 6, 11 and so on.
    if (frequencyCounter % reportStaticFreq == 0) {
      doneStatic = false;
    }
    if (frequencyCounter == 1) {
      doneStatic = false;
    }
    frequencyCounter++;
    // With static metrics already done and a non-dynamic query, the call sends nothing. The
    // counter has still advanced, so the next scheduled refresh arrives on time.
    if (doneStatic && !pcfContext.isDynamicPCFQuery()) {

    } else {
      // The channel map is fetched again every cycle: context 11 marks channels active in it, and
      // the sweep at the end of reportResponses reads it.
      channelList = tracerDriverThread.getChannelList();

      // Clear the non-dynamic queue names set.
      if ((filterDynamicQueueFlag) && (contextIdentifier == 13))
        nonDynamicQueueNamesSet.clear();

      // On a send failure, if a real queue manager name has been learned, its status metrics are
      // reset before the exception is rethrown to the caller.
      MQMessage[] responses;
      try {
        responses = agent.send(pcfContext.getInquiryKey(),
                               resolveInquiryParameters(agent));
      } catch (MQException e) {
        if (!lastQMname.equals("Unknown Queue Manager")) {
          resetQueueManagerStatus(lastQMname);
        }
        throw e;
      } catch (IOException e) {
        if (!lastQMname.equals("Unknown Queue Manager")) {
          resetQueueManagerStatus(lastQMname);
        }
        throw e;
      }
      // A null name from the agent falls back to the last known name. If no name was ever learned,
      // qmName stays null and the path builders substitute 'Unknown Queue Manager'.
      String qmName = agent.getQManagerName();
      if (qmName != null) //	Last Queue manager name is used if QMname is null
      {
        lastQMname = qmName;
        thisQMname = qmName;
        // Only context 0, with new-style instance names, checks the configured name against the
        // actual one.
        if ((!qmName.equals(configuredQueueManagerName)) &&
            usingNew_41_InstanceNameStyleFlag &&
            (contextIdentifier == 0) &&
            (!warnedOfWrongQMName)) {
          logger.warn("Name of the Queue Manager <" +
                      configuredQueueManagerName +
                      "> in the properties file for configuration instance " +
                      configurationInstance.getMQInstanceName() +
                      " does not match actual name <"
                      + qmName + "> from MQ connection at host = " +
                      tracerDriverThread.getHost() +
                      " port = " + tracerDriverThread.getPort());
          warnedOfWrongQMName = true;
        }

      } else {
        if (thisQMname != null) {
          qmName = thisQMname;
          lastQMname = thisQMname;
        }
      }
      // doneStatic is set only after a complete report; if reportResponses throws, static metrics
      // are tried again on the next call.
      reportResponses(responses, qmName);
      doneStatic = true;
      // Aggregates are cleared after they were reported, so each cycle starts from empty entries.
      if (contextIdentifier == 11)
      channelAggregatedMetricsList.clear();
    }
  }

  /**
   * Walks every response message and its PCF parameters, splitting them into sections, one per
   * component. A section begins at its first header parameter, and the previous section is flushed
   * there and at the end. Local variables and many fields act as cursor state for the current
   * section, so the order of statements inside the parameter loop matters.
   */
  private void reportResponses(MQMessage[] responses, String qmName)
    throws MQException, IOException {
    // Key of the parameter whose value names the section's component, such as a queue, channel or
    // pageset.
    final int componentPCFParameterIdentifier = pcfContext.getComponentPCFParameterIdentifier();
    // Header keys mark section boundaries. The first one seen starts a new section, and the header
    // counts as complete once as many header keys have been seen as the set holds. With two header
    // keys, the first triggers the flush and reset, and the second sets processedHeader and
    // restarts the count at 0.
    Set responseHeaderItemPCFParameterIdentifiers = pcfContext.getResponseHeaderItemPCFParameterIdentifiers();

    String componentName = "SYSTEM";

    int currQDepth = 0;
    int maxQDepth = 0;
    int timeSinceReset = 0; // in milliseconds; stays 0 when not seen in the response

    boolean isMaxSet = false;
    boolean isCurrSet = false;

    // Values for channel aggregation
    int channelBufferReceived = 0;
    int channelBufferSent = 0;
    int channelBytesSent = 0;
    int channelBytesReceived = 0;
    int messages = 0;
    int currentMessages = 0;
    int batches = 0;
    // Passed to the aggregate as 1 each time buffers-received is recorded.
    int channelInstanceCounts = 1;
    String lastMessageDate = null;
    String lastMessageTime = null;
    Integer chType = null;

    // Per-call reset of section state, so nothing from the previous inquiry leaks into the first
    // section.
    usageType = null;
    logParameterType = null;
    queueType = null;
    qUsageType = null;
    isTransmissionQueue = false;
    int processedHeaderItemCount = 0;
    boolean processedHeader = false;

    hasClusterName = false;
    hasClusterNamelistName = false;
    clusterName = null;
    clusterNamelistName = null;
    boolean processedCluster = false;
    boolean isClusterFullRepository = false;
    boolean isClusterSuspended = false;
    boolean hasQManagerClusterType = false;
    boolean hasQManagerClusterSuspend = false;
    remoteQueueManagerName = null;
    qName = null;
    qNameStat = null;

    // Set when a cluster queue entry belongs to another queue manager;
    // the rest of that section is then skipped
    boolean abortingSection = false;

    // See if this particular queue is a dead letter queue
    isDeadLetterQueue = false;

    queueInfo = null;

    preResponseLoopProcessor();
    // Cluster metrics left from the previous call are discarded rather than reported under this
    // call's components.
    clearDelayedClusterMetrics();
    componentName = null;
    BrokerProperties brokerProperties = BrokerProperties.getInstance();

    // The broker tree path key depends on the broker version setting: for host 'h1' and queue
    // manager QM1 it is 'h1@QM1' or just 'QM1'. When lastQMname is null or empty, the path from an
    // earlier call is kept.
    if (lastQMname != null && lastQMname.length() > 0 && brokerProperties.isWmbV7()) {
      queueManagerBrokerTreePath = mqClusterQMState.getQueueManagerBrokerTreePath(this.host + "@" + lastQMname);
    }

    if (lastQMname != null && lastQMname.length() > 0 && !brokerProperties.isWmbV7()) {
      queueManagerBrokerTreePath = mqClusterQMState.getQueueManagerBrokerTreePath(lastQMname);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("\n\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager <" + configuredQueueManagerName + "> " + "Processing response " + processedHeaderItemCount);
    }

    for (int i = 0; i < responses.length; i++) {
      MQCFH cfh = null;
      try {
        // Reading the header positions the message at its first parameter for nextParameter. A
        // read failure resets the status metrics when a name is known, then rethrows.
        cfh = new MQCFH(responses[i]);
      } catch (MQException e) {
        if (!lastQMname.equals("Unknown Queue Manager"))
          resetQueueManagerStatus(lastQMname);
        throw e;
      } catch (IOException e) {
        if (!lastQMname.equals("Unknown Queue Manager")) {
          resetQueueManagerStatus(lastQMname);
        }
        throw e;
      }

      // A successful response records the connection as up before its parameters are processed.
      if (cfh.reason == CMQC.MQRC_NONE) {
        // The queue manager responded, so report a successful connection
        printMonitorStats(true);

        // Scoped to one response message: once set, it suppresses reporting for the rest of that
        // message's parameters.
        boolean filtering = false;
        // In context 5, each response message starts a new component once the previous header was
        // completed.
        if ((contextIdentifier == 5) && (processedHeader)) {
          processedHeader = false;
          componentName = null;
        }

        for (int j = 0; j < cfh.parameterCount; j++) {
          PCFParameter p = null;

          try {
            // Each parameter must be read in sequence even when it is ignored, since nextParameter
            // advances through the message.
            p = PCFParameter.nextParameter(responses[i]);
          } catch (MQException e) {
            if (!lastQMname.equals("Unknown Queue Manager"))
              resetQueueManagerStatus(lastQMname);
            throw e;
          } catch (IOException e) {
            if (!lastQMname.equals("Unknown Queue Manager")) {
              resetQueueManagerStatus(lastQMname);
            }
            throw e;
          }

          int key = p.getParameter();
          Integer pcfKeyInt = new Integer(key);
          Object value = p.getValue();

          if (responseHeaderItemPCFParameterIdentifiers.contains(pcfKeyInt)) {
            // First header key of a new section. The component name still refers to the previous
            // section, so that section's delayed and cluster metrics are emitted now. All section
            // state is then cleared before the new section's values arrive.
            if (processedHeaderItemCount == 0) {
              // Metrics the previous section still holds are reported under its own component.
              flushDelayedMetrics(qmName, componentName, abortingSection, timeSinceReset);
              if (!abortingSection && sectionIsClusterRelated) {
                boolean match = matchComponentName(host, qmName, componentName);
                if (match) {
                  printDelayedClusterMetrics(qmName, componentName);
                }
              } else {
                clearDelayedClusterMetrics();
              }

              componentName = null;
              queueType = null;
              qUsageType = null;
              qName = null;
              qNameStat = null;
              processedHeader = false;
              hasClusterName = false;
              hasClusterNamelistName = false;
              clusterName = null;
              clusterNamelistName = null;
              hasQManagerClusterType = false;
              hasQManagerClusterSuspend = false;
              processedCluster = false;
              sectionIsClusterRelated = true;
              isMaxSet = false;
              isCurrSet = false;
              channelBufferReceived = 0;
              channelBufferSent = 0;
              channelBytesSent = 0;
              channelBytesReceived = 0;
              messages = 0;
              batches = 0;
              currentMessages = 0;
              lastMessageDate = null;
              lastMessageTime = null;

              remoteQueueManagerName = null;
              isDeadLetterQueue = false;
              isTransmissionQueue = false;
              abortingSection = false;

              queueInfo = null;
            }
            processedHeaderItemCount++;
            // Header complete: from here on, for contexts other than 5 and 6, delayed values are
            // printed as further parameters arrive.
            if (processedHeaderItemCount == responseHeaderItemPCFParameterIdentifiers.size()) {
              if (logger.isDebugEnabled()) {
                logger.debug("[Tracing] [" + pcfContext.getContextName() + "] Queue Manager <" + configuredQueueManagerName + "> " +
                             "processedHeaderItemCount hit " + processedHeaderItemCount);
              }
              processedHeader = true;
              processedHeaderItemCount = 0;
            }
          }
          if (contextIdentifier == 9) {
            // In context 9, an entry whose cluster queue manager differs from the connected one
            // aborts its section. Later parameters skip the processing guarded by abortingSection,
            // and its delayed values are discarded at the next flush.
            if (key == CMQC.MQCA_CLUSTER_Q_MGR_NAME) {

              String clusterQueueManagerName = value.toString().trim();
              if (!clusterQueueManagerName.equals(qmName)) {
                abortingSection = true;
              }
            }
          }
          // Runs even in an aborted section, and an empty name is stored as null. In context 9,
          // every cluster name seen is counted per component and cluster in the shared state.
          if ((key == CMQC.MQCA_CLUSTER_NAME) || (key == CMQC.MQCA_REPOSITORY_NAME)) {
            clusterName = value.toString().trim();
            if (clusterName.length() > 0) {
              hasClusterName = true;
            } else {
              clusterName = null;
            }
            if (contextIdentifier == 9)
              mqClusterQMState.incrementQueueClusterInstanceCountInfo(componentName, clusterName);
          }

          if (!abortingSection) {
            if ((key == CMQC.MQCA_CLUSTER_NAMELIST) || (key == CMQC.MQCA_REPOSITORY_NAMELIST)) {
              clusterNamelistName = value.toString().trim();
              if (clusterNamelistName.length() > 0)
                hasClusterNamelistName = true;
              else
                clusterNamelistName = null;
            }
            // A value that is not an Integer counts as 0, so the queue manager is recorded as not
            // being a full repository.
            if (key == CMQCFC.MQIACF_Q_MGR_TYPE) {
              Integer intValue = null;
              if (value == null) {
                intValue = new Integer(0);
              }
              try {
                intValue = (Integer) value;
              } catch (java.lang.ClassCastException e) {
                // unexpected value type
                intValue = new Integer(0);
              }

              isClusterFullRepository = (intValue.longValue() == CMQCFC.MQQMT_REPOSITORY);
              hasQManagerClusterType = true;
            }
            // A value that is not an Integer counts as 0, so the cluster is recorded as not
            // suspended.
            if (key == CMQCFC.MQIACF_SUSPEND) {
              Integer intValue = null;
              if (value == null) {
                intValue = new Integer(0);
              }
              try {
                intValue = (Integer) value;
              } catch (java.lang.ClassCastException e) {
                // unexpected value type
                intValue = new Integer(0);
              }

              isClusterSuspended = (intValue.longValue() == CMQCFC.MQSUS_YES);
              hasQManagerClusterSuspend = true;
            }

            // Records the section's cluster membership in the shared state at most once per
            // section, as soon as the needed items are known. Context 1 needs the cluster name,
            // queue manager type and suspend state. Context 10 records channel cluster info, and
            // contexts 7, 13 and 14 record queue cluster info, once a cluster name or namelist is
            // known. Other contexts mark it done at once.
            if (!processedCluster) {
              if (contextIdentifier == 1) {
                if (hasClusterName && hasQManagerClusterType && hasQManagerClusterSuspend) {
                  if (logger.isDebugEnabled()) {
                    logger.debug("[Tracing] [" + pcfContext.getContextName() + "] Queue Manager <" + configuredQueueManagerName + "> " +
                                 "Updating Cluster Info " + "clusterName =<" + clusterName + "> " +
                                 "isClusterFullRepositor =<" + isClusterFullRepository + "> " +
                                 "isClusterSuspended = <" + isClusterSuspended + ">");
                  }
                  mqClusterQMState.updateClusterInfo(clusterName, isClusterFullRepository, isClusterSuspended);
                  processedCluster = true;
                }
              } else if (contextIdentifier == 10) {
                if (hasClusterName || hasClusterNamelistName) {
                  mqClusterQMState.updateChannelInfo(componentName, clusterName, clusterNamelistName);
                  processedCluster = true;
                }
              } else if ((contextIdentifier == 7) ||
                         (contextIdentifier == 14) ||
                         (contextIdentifier == 13)) {
                if (hasClusterName || hasClusterNamelistName) {
                  mqClusterQMState.updateQueueClusterInfo(componentName, clusterName, clusterNamelistName);
                  processedCluster = true;
                }
              } else {
                processedCluster = true; // Set to true if not doing cluster processing
              }
            }

            // The component-name parameter sets the name and runs the filters and lookups that
            // depend on it.
            if (key == componentPCFParameterIdentifier) {
              componentName = value.toString().trim();
              // In context 6, log-copy components get a 'Log ' prefix, so copy 1 becomes 'Log 1'.
              if (contextIdentifier == 6 && key == CMQCFC.MQIACF_SYSP_LOG_COPY) {
                componentName = "Log " + componentName;
              }

              // When the context does not report a higher-level queue manager name, the component
              // is the queue manager itself, so qmName and lastQMname follow it.
              if (!pcfContext.isReportHighlevelQMName()) {
                qmName = componentName;
                lastQMname = qmName;
              }
              // Prefix filter, except that SYSTEM.ADMIN.ACTIVITY.QUEUE is never tested. With
              // prefixes {'SYSTEM.', 'AMQ.'}, 'SYSTEM.X' is filtered and 'APP.IN' is not.
              if (filterOn && (componentName_Filters != null)) {
                for (int k = 0; (k < componentName_Filters.length) &&
                     !componentName.equals("SYSTEM.ADMIN.ACTIVITY.QUEUE"); k++) {
                  if (componentName.startsWith(componentName_Filters[k])) {
                    filtering = true;
                    break;
                  }
                }
              }

              // The dead-letter queue is exempt from the prefix filter, but the include-only
              // filter below is still applied to it.
              if (key == CMQC.MQCA_Q_NAME) {
                String queueName = ((String) value).trim();
                isDeadLetterQueue = mqClusterQMState.getDeadLetterQueueName().equals(queueName);
                if (isDeadLetterQueue) {
                  filtering = false; // the dead letter queue is never filtered out
                }
              }

              // use the includeOnlyFilter for all contexts except context 5
              if ((contextIdentifier != 5) && (includeOnlyFilter != null) && (!filtering)) {
                if (!componentName.matches(includeOnlyFilter)) {
                  filtering = true;
                  clearDelayedMetrics();
                } else {
                  filtering = false;
                }
              }

              // Context 11 loads the channel's cluster info, and contexts 8, 12 and 15 load the
              // saved queue and cluster info. Contexts 7, 13 and 14 register the queue in the
              // shared state instead.
              if (contextIdentifier == 11) {
                retrieveChannelClusterInfo(componentName);
              }
              if ((contextIdentifier == 8) ||
                  (contextIdentifier == 12) ||
                  (contextIdentifier == 15)) {
                retrieveSavedQueueAndClusterInfo(componentName);
              }
              if ((contextIdentifier == 7) ||
                  (contextIdentifier == 13) ||
                  (contextIdentifier == 14)) {
                mqClusterQMState.updateQueueInfo(componentName);
              }
            }
            // The queue manager's dead-letter queue name is stored for later queue sections; an
            // empty value stores nothing.
            if (key == CMQC.MQCA_DEAD_LETTER_Q_NAME) {
              String deadLetterQueueName = (value == null ? "" : ((String) value).trim());
              if (deadLetterQueueName.length() == 0) {
                isDeadLetterQueue = false;
              } else {
                mqClusterQMState.setDeadLetterQueueName(deadLetterQueueName);
              }
            }

            if (contextIdentifier == 11) {

              // Context 11 handling: remote queue manager, channel-type flags and per-channel
              // aggregation.
              if (key == CMQC.MQCA_REMOTE_Q_MGR_NAME) {
                remoteQueueManagerName = ((String) value).trim();

                if (remoteQueueManagerName.length() == 0)
                  remoteQueueManagerName = null;
              }

              if (key == CMQCFC.MQIACH_CHANNEL_TYPE) {
                channelType = (Integer) value;
                // Receiver-side channel types set isReceiverChannel, so the channel's transmission
                // queue name is not reported.
                if (channelType.equals(MQConstants.CHANNEL_TYPE_RECEIVER) || channelType.equals(MQConstants.CHANNEL_TYPE_REQUESTER) ||
                    channelType.equals(MQConstants.CHANNEL_TYPE_SVRCONN) || channelType.equals(MQConstants.CHANNEL_TYPE_CLUSRCVR)) // Cluster Receiver channels
                  isReceiverChannel = true;

              //AutoDetect
                if (key == CMQCFC.MQIACH_CHANNEL_DISP) {
                  isChannelDisposition = true;
                }
                if (key == CMQCFC.MQCACH_SSL_CERT_USER_ID) {
                  isSSLCertUserId = true;
                }
                if (key == CMQCFC.MQIACH_KEEP_ALIVE_INTERVAL) {
                  isAlive = true;
                }
              }
              // A server-connection channel's batch-size parameter sets isBatches, so that metric
              // is dropped by reportMetric.
              if (((channelType != null && channelType.equals(MQConstants.CHANNEL_TYPE_SVRCONN)) && (key == CMQCFC.MQIACH_BATCH_SIZE))) {
                isBatches = true;
              }

              String host = configurationInstance.getHost();
              // The aggregate key is the plain concatenation of queue manager, channel and host:
              // QM1, CH1 and h1 give 'QM1CH1h1'.
              String channelHashKey = qmName + componentName + host;
              MQChannelMetricsAggregate mqChannelMetricsAggregate = (MQChannelMetricsAggregate) channelAggregatedMetricsList.get(channelHashKey);
              // The parameter that creates a channel's aggregate entry is not itself copied into
              // it; later parameters of that channel update the entry.
              if (mqChannelMetricsAggregate == null) {
                mqChannelMetricsAggregate = new MQChannelMetricsAggregate(qmName, componentName, host);
                channelAggregatedMetricsList.put(channelHashKey, mqChannelMetricsAggregate);
              } else {

                if (key == CMQCFC.MQIACH_BUFFERS_RECEIVED) {
                  channelBufferReceived = (Integer) value;
                  mqChannelMetricsAggregate.setBufferReceived(channelBufferReceived);
                  mqChannelMetricsAggregate.setChannelInstanceCounts(channelInstanceCounts);
                }

                if (key == CMQCFC.MQIACH_BUFFERS_SENT) {
                  channelBufferSent = (Integer) value;
                  mqChannelMetricsAggregate.setBufferSent(channelBufferSent);
                }

                if (key == CMQCFC.MQIACH_BYTES_RECEIVED) {
                  channelBytesReceived = (Integer) value;
                  mqChannelMetricsAggregate.setBytesReceived(channelBytesReceived);
                }

                if (key == CMQCFC.MQIACH_BYTES_SENT) {
                  channelBytesSent = (Integer) value;
                  mqChannelMetricsAggregate.setBytesSent(channelBytesSent);
                }

                if (key == CMQCFC.MQIACH_BATCHES) {
                  batches = (Integer) value;
                  mqChannelMetricsAggregate.setBatches(batches);
                }

                if (key == CMQCFC.MQIACH_MSGS) {
                  messages = (Integer) value;
                  mqChannelMetricsAggregate.setMessages(messages);
                }

                if (key == CMQCFC.MQIACH_CURRENT_MSGS) {
                  currentMessages = (Integer) value;
                  mqChannelMetricsAggregate.setCurrentMessages(currentMessages);
                }

                if (key == CMQCFC.MQCACH_LAST_MSG_DATE) {
                  lastMessageDate = ((String) value).trim();
                  mqChannelMetricsAggregate.setLastMessageDate(lastMessageDate);
                }

                if (key == CMQCFC.MQCACH_LAST_MSG_TIME) {
                  lastMessageTime = ((String) value).trim();
                  mqChannelMetricsAggregate.setLastMessageTime(lastMessageTime);
                }

                if (key == CMQCFC.MQIACH_CHANNEL_TYPE) {
                  chType = (Integer) value;
                  if (chType != null) {
                    mqChannelMetricsAggregate.setChannelType(chType);
                  }
                }
              }
            }
            // Namelist contents are stored in the shared state under the current component name,
            // so reportClusterMetric can expand a namelist into its clusters.
            if (key == CMQC.MQCA_NAMES) {
              mqClusterQMState.updateNamelistInfo(componentName, (String[]) value);
            }

            if (!filtering) {
              // Pageset and buffer pool metrics
              if (contextIdentifier == 5) {

                // Context 5 delays values while the entry's usage type is unknown. When the usage
                // parameter arrives it is delayed too. The held values are then printed under the
                // pageset ID for pageset usage, or under the buffer pool ID for buffer pool usage.
                if (key == CMQC.MQIA_PAGESET_ID) {
                  pagesetId = (Integer) value;
                  delayMetric(pcfKeyInt, pagesetId);
                }
                if (key == CMQCFC.MQIACF_BUFFER_POOL_ID) {
                  bufferpoolId = (Integer) value;
                  delayMetric(pcfKeyInt, bufferpoolId);
                }

                if (key == CMQCFC.MQIACF_USAGE_TYPE) {
                  usageType = (Integer) value;
                  delayMetric(pcfKeyInt, usageType);
                }

                // usageType is cleared only after printing, because buildNormalMetricPath reads it
                // to choose the Pagesets or Buffer Pools branch.
                if (usageType != null) {
                  if ((usageType != null) && usageType.equals(new Integer(CMQCFC.MQIACF_USAGE_PAGESET))) {
                    if (pagesetId != null)
                      if (!filtering)
                        printDelayedMetrics(qmName, pagesetId.toString(), timeSinceReset); // calls reportMetric
                  } else if ((usageType != null) && usageType.equals(new Integer(CMQCFC.MQIACF_USAGE_BUFFER_POOL))) {
                    if (bufferpoolId != null)
                      if (!filtering)
                        printDelayedMetrics(qmName, bufferpoolId.toString(), timeSinceReset); // calls reportMetric
                  }
                  usageType = null;
                } else {
                  delayMetric(pcfKeyInt, value);
                }
              }

              if (contextIdentifier == 6) {

                  // An initial log record ends processing of this parameter entirely, including
                  // the report further below.
                  if (key == CMQCFC.MQIACF_SYSP_TYPE) {
                     //capture the value to see if log copies are enabled
                     logParameterType = (Integer) value;
                     if (logParameterType != null && logParameterType.equals(new Integer(CMQCFC.MQSYSP_TYPE_INITIAL))) {
                        continue; //do not process any further in this iteration
                     }
                  }

                  // The response ID closes a context-6 entry: held values are printed, and the log
                  // type and component are reset for the next entry.
                  if (key == CMQCFC.MQBACF_RESPONSE_ID && !filtering) {
                    printDelayedMetrics(qmName, componentName, timeSinceReset);
                    logParameterType = null;
                    componentName = null;
                  }
              }

              // time since reset, converted to milliseconds
              if (key == CMQC.MQIA_TIME_SINCE_RESET) {
                // Seconds are converted to milliseconds, so 30 becomes 30000. It is set only for
                // unfiltered components and is passed on when the section's delayed metrics are
                // printed.
                timeSinceReset = ((Integer) value).intValue() * 1000;
              }

              if ((contextIdentifier == 13) ||
                  (contextIdentifier == 14)) {

                // Records each queue seen in contexts 13 and 14. nonDynamicQueueNamesSet must have
                // been injected, since it is not created here.
                if (key == CMQC.MQCA_Q_NAME) {
                  qName = ((String) value).trim();
                  nonDynamicQueueNamesSet.add(qName);
                }
              }

              // Remote and alias queues are reported at once; other queues are delayed
              // until both the queue type and the usage are known
              if ((contextIdentifier == 7) ||
                  (contextIdentifier == 14) ||
                  (contextIdentifier == 13)) {
                // While type or usage is unknown, 'continue' skips the rest of this parameter's
                // processing, leaving the value only in delayedMetrics. Once both are known, each
                // value is held and printed at once. A local queue with transmission usage is
                // added to the transmission-queue set, so other contexts can route it.
                if (key == CMQC.MQIA_Q_TYPE) {
                  queueType = (Integer) value;
                }
                if (key == CMQC.MQIA_USAGE) {
                  qUsageType = (Integer) value;
                }

                if ((queueType != null) && ((queueType.equals(MQConstants.QUEUE_TYPE_REMOTE)) || (queueType.equals(MQConstants.QUEUE_TYPE_ALIAS)))) {
                  reportMetric(pcfKeyInt, value, qmName, componentName);
                } else {
                  if ((queueType == null) || (qUsageType == null)) {
                    delayMetric(pcfKeyInt, value);
                    continue;
                  }
                  if (queueType.equals(MQConstants.QUEUE_TYPE_LOCAL) && qUsageType.equals(MQConstants.QUEUE_USAGE_TYPE)) {
                    transmissionQueueNamesSet.add(componentName);
                    isTransmissionQueue = true;
                  } else {
                    isTransmissionQueue = false;
                  }
                  delayMetric(pcfKeyInt, value);
                  printDelayedMetrics(qmName, componentName, timeSinceReset);
                }
              }

              // After the header, contexts other than 5 and 6 print held values for matching
              // components on every parameter. Values delayed further below are therefore emitted
              // on the next parameter or by the final flush.
              if (processedHeader) {
                if ((contextIdentifier != 5) && (contextIdentifier != 6)) {

                  boolean match = matchComponentName(host, qmName, componentName);

                  if (match) {
                    isTransmissionQueue = isTransmissionQueue(host, qmName, componentName);
                    printDelayedMetrics(qmName, componentName, timeSinceReset);

                  }
                }
              }

              if (((contextIdentifier == 11) ||
                   (contextIdentifier == 10)) &&
                  (key == CMQCFC.MQIACH_CHANNEL_TYPE)) {
                channelType = (Integer) value;

                // In context 11, the channel's state entry is created or marked active for this
                // cycle. It is keyed 'CH1|QM2' for channel CH1 with remote queue manager QM2, or
                // just 'CH1' without one.
                if ((contextIdentifier == 11)) {
                  String channelInstanceName = (remoteQueueManagerName == null) ?
                                               componentName :
                                               componentName + "|" + remoteQueueManagerName;
                  ChannelState channelState = (ChannelState) channelList.get(channelInstanceName);
                  if (channelState == null) {
                    channelList.put(channelInstanceName, new ChannelState(qmName, componentName, remoteQueueManagerName, true, channelType));
                  } else {
                    channelState.setChannelActiveState(true);
                  }
                }
              }

              // Current and maximum depth are reported as soon as they are read, and also kept for
              // the percentage computed below.
              if (key == CMQC.MQIA_CURRENT_Q_DEPTH) {
                currQDepth = ((Integer) value).intValue();
                isCurrSet = true;
                isTransmissionQueue = isTransmissionQueue(host, qmName, componentName);
                boolean match = matchComponentName(host, qmName, componentName);
                if (match) {
                  reportMetric(pcfKeyInt, new Integer(currQDepth), qmName, componentName);
                }
              }

              if (key == CMQC.MQIA_MAX_Q_DEPTH) {
                maxQDepth = ((Integer) value).intValue();
                isMaxSet = true;
                isTransmissionQueue = isTransmissionQueue(host, qmName, componentName);
                boolean match = matchComponentName(host, qmName, componentName);
                if (match) {
                  reportMetric(pcfKeyInt, new Integer(maxQDepth), qmName, componentName);
                }
              }

              // In context 3 after the header, a channel initiator status of 0 is replaced by 5,
              // both in this report and in the general report that follows.
              if ((contextIdentifier == 3) && (processedHeader) && (key == CMQCFC.MQIACF_CHINIT_STATUS)) {
                channelInitStatus = (Integer) value;
                if (channelInitStatus != null && channelInitStatus.equals(new Integer(0))) {
                  value = new Integer(5);
                  reportMetric(pcfKeyInt, value, qmName, componentName);
                }
              }

              int deqCnt = -1;
              int enqCnt = -1;
              // Aggregated Enqueue and Dequeue Rate Logic
              if ((contextIdentifier == 12) && (processedHeader)) {
                // Context 12, after the header: enqueue and dequeue counts feed the windowed
                // aggregations for matching queues.
                if (key == CMQC.MQIA_MSG_ENQ_COUNT) {
                  if (logger.isDebugEnabled()) {
                    logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager <" + configuredQueueManagerName + "> " +
                                 " Calculating Enqueue Rate");
                  }
                  int enqueueCnt = ((Integer) value).intValue();

                  enqCnt = enqueueCnt;
                  boolean match = matchComponentName(host, qmName, componentName);
                  if (match) {
                    processEnqueueCount(enqueueCnt, qmName, componentName, timeSinceReset);
                    if ((deqCnt != -1) && (enqCnt != -1))
                      processRateOfQueuing(enqCnt, deqCnt, qmName, componentName, timeSinceReset);
                  }

                } else if (key == CMQC.MQIA_MSG_DEQ_COUNT) {
                  if (logger.isDebugEnabled()) {
                    logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager <" +
                                 configuredQueueManagerName + "> " + " Calculating Dequeue Rate");
                  }
                  int dequeueCnt = ((Integer) value).intValue();
                  deqCnt = dequeueCnt;

                  boolean match = matchComponentName(host, qmName, componentName);
                  if (match) {
                    processDequeueCount(dequeueCnt, qmName, componentName, timeSinceReset);
                    if ((deqCnt != -1) && (enqCnt != -1))
                      processRateOfQueuing(enqCnt, deqCnt, qmName, componentName, timeSinceReset);
                  }

                }
              }

              // Oldest message age
              if (key == CMQCFC.MQIACF_OLDEST_MSG_AGE) {
                if (logger.isDebugEnabled()) {
                  logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager <" + configuredQueueManagerName + "> " + " Calculating OLDEST MESSAGE AGE");
                }
                // An age of -1 sets isOldestMessage, so the raw age metric is skipped. Any other
                // age of a matching queue is replaced by the normalized age from
                // processOldestMessageAge before the general report.
                int oldestMsgAge = ((Integer) value).intValue();
                isTransmissionQueue = isTransmissionQueue(host, qmName, componentName);
                if (-1 != oldestMsgAge) {
                  boolean match = matchComponentName(host, qmName, componentName);
                  if (match) {
                    long normalizedOldestMsgAge = (int) processOldestMessageAge(oldestMsgAge, qmName, componentName);
                    value = new Integer((int) normalizedOldestMsgAge);
                  }
                } else {
                  isOldestMessage = true;
                }

              }
              // Context 2 reports key 33333 with value 2 for the component on every unfiltered
              // parameter.
              if (contextIdentifier == 2) {
                reportMetric(new Integer(33333), new Integer(2), qmName, componentName);
              }

              // Routing of the parameter itself. It is held until the header is done when the
              // queue manager name is reported and no component is known yet, and it is always
              // held in contexts 8, 9, 12 and 15. In context 11 it is checked against the
              // aggregated keys; otherwise it is reported at once.
              if (pcfContext.isReportHighlevelQMName() && (componentName == null)) {
                delayMetric(pcfKeyInt, value); // When reporting the QM description, componentName will be null, yet we only want it to be reported when we finish processing the header, so delay it until finishing the header.
              } else if ((contextIdentifier == 12) || (contextIdentifier == 8) || (contextIdentifier == 15) || (contextIdentifier == 9)) {
                delayMetric(pcfKeyInt, value);
              } else if (contextIdentifier == 11) {
                printChannelMetrics(pcfKeyInt, value, qmName, componentName);
              } else
                reportMetric(pcfKeyInt, value, qmName, componentName);

              // Percentage depth once both depths are known: current 50 and maximum 200 give 25,
              // and a maximum of 0 gives 100. The result is capped at Integer.MAX_VALUE.
              if (isMaxSet && isCurrSet) {

                int valueInt;
                if (maxQDepth == 0) {
                  value = new Integer(100);
                } else {
                  long valueLong = OverflowLong.rounded_x_Times_y_DividedBy_z(currQDepth, 100, maxQDepth);
                  valueInt = (valueLong > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) valueLong); // don't allow overflow
                  value = new Integer(valueInt);
                }

                if (componentName != null) {
                  isTransmissionQueue = isTransmissionQueue(host, qmName, componentName);
                  boolean match = matchComponentName(host, qmName, componentName);
                  if (match) {
                    reportMetric(new Integer(22222), value, qmName, componentName);
                  }
                }

                // Both flags are cleared, so the percentage is computed once per pair of depth
                // values.
                isMaxSet = false;
                isCurrSet = false;

              }
            }
          }
        }
      } else {
        // A response with any other reason code is not parsed; it only reports the connection as
        // down and triggers a status probe.
        printMonitorStats(false);
      }
    }

    // The last section has no following header, so it is flushed here.
    flushDelayedMetrics(qmName, componentName, abortingSection, timeSinceReset);
    postResponseLoopProcessor();
    // (Possibly) print delayed cluster metrics
    if (!abortingSection && sectionIsClusterRelated) {
      // Cluster metrics of the last section are printed only if it was not aborted and its
      // component passes the match.
      boolean match = matchComponentName(host, qmName, componentName);
      if (match) {
        printDelayedClusterMetrics(qmName, componentName);
      }
    } else {
      clearDelayedClusterMetrics();
    }

    if (contextIdentifier == 11) {
      // Report the aggregated channel metrics, then reset the status of channels
      // that were displayed as active but were not seen in these responses
      printChannelMetricAggregate(channelAggregatedMetricsList);
      Iterator channelIterator = channelList.values().iterator();
      ChannelState channelState;
      while (channelIterator.hasNext()) {

        channelState = (ChannelState) channelIterator.next();
        // channelType is taken from each state before a reset, so cluster paths built during
        // resetReceiverStatus use that channel's category.
        channelType = channelState.getChannelType();

        if ((!channelState.isChannelActiveState()) && channelState.isChannelDisplayedActiveState()) {
          resetReceiverStatus(channelState.getChannelName(), channelState.getQmgrName(), channelState.getRemoteQueueManagerName());
          channelState.resetChannelDisplayedActiveState();
          channelState.setChannelActiveState(false);
        }
        // Every channel is marked inactive after the check, so it must be seen again in the next
        // cycle to count as active.
        channelState.setChannelActiveState(false);
      }
    }

  }

  /**
   * Reports each channel aggregate whose name passes the include-only filter, under the channel's
   * own queue manager. It then prints the cluster metrics queued during that reporting, using the
   * channel's cluster info. The last message date and time must be non-null, because they are
   * trimmed without a check.
   */
  private void printChannelMetricAggregate(Map channelMetricsList) {
    Integer value = null;
    Set channelKeys = channelMetricsList.keySet();
    Iterator channelIterator = channelKeys.iterator();
    Object newKey;
    while (channelIterator.hasNext()) {
      newKey = channelIterator.next();
      MQChannelMetricsAggregate mqChannelMetricsAggregate = (MQChannelMetricsAggregate) channelMetricsList.get(newKey);
      if (mqChannelMetricsAggregate != null) {
        String channelName = mqChannelMetricsAggregate.getChannelName();
        // Null channel names are skipped; without an include filter, every named channel is
        // reported.
        if (includeOnlyFilter != null ? (channelName != null && channelName.matches(includeOnlyFilter)) : (channelName != null)) {
          String qmName = mqChannelMetricsAggregate.getQMgrName();
          channelType = mqChannelMetricsAggregate.getChannelType();

          value = new Integer(mqChannelMetricsAggregate.getBufferReceived());
          reportMetric(new Integer(CMQCFC.MQIACH_BUFFERS_RECEIVED), value, qmName, channelName);

          value = new Integer(mqChannelMetricsAggregate.getBufferSent());
          reportMetric(new Integer(CMQCFC.MQIACH_BUFFERS_SENT), value, qmName, channelName);

          value = new Integer(mqChannelMetricsAggregate.getBytesReceived());
          reportMetric(new Integer(CMQCFC.MQIACH_BYTES_RECEIVED), value, qmName, channelName);

          value = new Integer(mqChannelMetricsAggregate.getBytesSent());
          reportMetric(new Integer(CMQCFC.MQIACH_BYTES_SENT), value, qmName, channelName);

          value = new Integer(mqChannelMetricsAggregate.getMessages());
          reportMetric(new Integer(CMQCFC.MQIACH_MSGS), value, qmName, channelName);

          // Batches are reported only for a known channel type other than server-connection.
          // Otherwise isBatches is set, so the next batches or batch-size metric is dropped.
          if (channelType != null && (!channelType.equals(MQConstants.CHANNEL_TYPE_SVRCONN))) {
            value = new Integer(mqChannelMetricsAggregate.getBatches());
            reportMetric(new Integer(CMQCFC.MQIACH_BATCHES), value, qmName, channelName);
          } else
            isBatches = true;

          value = new Integer(mqChannelMetricsAggregate.getCurrentMessages());
          reportMetric(new Integer(CMQCFC.MQIACH_CURRENT_MSGS), value, qmName, channelName);

          String lastMessageDateValue = mqChannelMetricsAggregate.getLastMessageDate();
          if (lastMessageDateValue.trim().length() != 0) {
            // only report when the last message date is not empty
            reportMetric(new Integer(CMQCFC.MQCACH_LAST_MSG_DATE), lastMessageDateValue, qmName, channelName);
          }
          String lastMessageTimeValue = mqChannelMetricsAggregate.getLastMessageTime();
          if (lastMessageTimeValue.trim().length() != 0) {
            // only report when the last message time is not empty
            reportMetric(new Integer(CMQCFC.MQCACH_LAST_MSG_TIME), lastMessageTimeValue, qmName, channelName);
          }
          // Key 22550 carries the instance count stored in the aggregate.
          Integer channelInstanceCounts = new Integer(mqChannelMetricsAggregate.getChannelInstanceCounts());
          reportMetric(new Integer(22550), channelInstanceCounts, qmName, channelName);

          // The broker path is rebuilt per channel with the 'host@qm' key, overwriting the one set
          // in reportResponses.
          queueManagerBrokerTreePath = mqClusterQMState.getQueueManagerBrokerTreePath(host + "@" + qmName);
          retrieveChannelClusterInfo(channelName);
          printDelayedClusterMetrics(qmName, channelName);

        }
      }
    }
  }

  /**
   * Clears a channel's status metrics when it was displayed as active but not seen this cycle.
   * Each remaining key of the channel status trace info is reported with null, which makes the
   * typed report methods reinitialize the metric.
   */
  private void resetReceiverStatus(String receiverChannelName, String qmName, String remoteQueueManagerName) {
    Object value = null;
    Integer pcfKeyInt = null;
    // doneStatic is lowered during the reset so static status metrics pass reportMetric's gate,
    // then the saved value is put back.
    boolean saveDoneStatic = doneStatic;
    doneStatic = false;
    retrieveChannelClusterInfo(receiverChannelName);
    // Set only for the duration of the reset and cleared to null afterwards.
    this.remoteQueueManagerName = remoteQueueManagerName;

    // Clear the channel status metrics; the metric with key 1527 is reported as 0
    Set channelStatusMetricKeys = MQConstants.MQChannelStatusTraceInfo.keySet();
    Iterator iter = channelStatusMetricKeys.iterator();
    while (iter.hasNext()) {
      pcfKeyInt = (Integer) iter.next();
      // Keys shared with the general and cluster trace info, and five configuration keys
      // (transmission queue, disposition, SSL user ID, keep alive, batch size), are left
      // untouched.
      if (!MQConstants.MQChannelGeneralAndClusterTraceInfo.containsKey(pcfKeyInt))
        if (!(pcfKeyInt.intValue() == CMQCFC.MQCACH_XMIT_Q_NAME ||
            pcfKeyInt.intValue() == CMQCFC.MQIACH_CHANNEL_DISP ||
            pcfKeyInt.intValue() == CMQCFC.MQCACH_SSL_CERT_USER_ID ||
            pcfKeyInt.intValue() == CMQCFC.MQIACH_KEEP_ALIVE_INTERVAL ||
            pcfKeyInt.intValue() == CMQCFC.MQIACH_BATCH_SIZE)) {
          value = null;
          if (pcfKeyInt.intValue() == CMQCFC.MQIACH_CHANNEL_STATUS) {
            value = new Integer(0);
          }
          reportMetric(pcfKeyInt, value, qmName, receiverChannelName);
        }
    }
    // Cluster metrics queued by those reports are printed with the channel's cluster info loaded
    // above.
    printDelayedClusterMetrics(qmName, receiverChannelName);
    this.remoteQueueManagerName = null;
    doneStatic = saveDoneStatic;
  }

  /**
   * Reports a queue manager as unreachable. It probes the status, reports it under both the status
   * key and key 33333, and reports command server, channel initiator and connection count as 0. It
   * then prints queued cluster metrics and drops cluster and queue entries through the shared
   * state's mark-and-remove calls.
   */
  private void resetQueueManagerStatus(String qmName) {
    Object value = null;
    Integer pcfKeyInt = null;
    boolean saveDoneStatic = doneStatic;
    doneStatic = false;
    clearDelayedClusterMetrics();

    try {
      status = checkQueueManagerStatus(configurationInstance.getHost(),
                                       configurationInstance.getPort(),
                                       configurationInstance.getPCFRequestChannelName(),
                                       configurationInstance.getCharacterSet(),
                                       configurationInstance.getCipher(),
                                       configurationInstance.getSsl());
      MQContext context = pcfContext;
      // pcfContext is swapped so the trace info map and paths come from the queue manager status
      // context. It is put back at the end, together with doneStatic.
      pcfContext = MQConstants.MQQueueManagerStatusContext;

      pcfKeyInt = new Integer(CMQCFC.MQIACF_Q_MGR_STATUS);
      value = status;
      reportMetric(pcfKeyInt, value, qmName, qmName);

      pcfKeyInt = new Integer(33333);
      value = status;
      reportMetric(pcfKeyInt, value, qmName, qmName);

      pcfKeyInt = new Integer(CMQCFC.MQIACF_CMD_SERVER_STATUS);
      value = new Integer(0);
      reportMetric(pcfKeyInt, value, qmName, qmName);

      pcfKeyInt = new Integer(CMQCFC.MQIACF_CHINIT_STATUS);
      value = new Integer(0);
      reportMetric(pcfKeyInt, value, qmName, qmName);

      pcfKeyInt = new Integer(CMQCFC.MQIACF_CONNECTION_COUNT);
      value = new Integer(0);
      reportMetric(pcfKeyInt, value, qmName, qmName);
      printDelayedClusterMetrics(qmName, qmName);

      mqClusterQMState.setClusterNotUpToDate();
      mqClusterQMState.removeClustersThatAreNotUpToDate();
      mqClusterQMState.setQueuesNotUpToDate();
      mqClusterQMState.removeQueuesThatAreNotUpToDate();
      mqClusterQMState.markQueuesWorkloadClusters();

      doneStatic = saveDoneStatic;
      pcfContext = context;
    } catch (MQException ex) {
      System.out.println("caught exception ex" + ex);
    }

  }

  /**
   * Fans a queued cluster metric out to every cluster it belongs to: the section's cluster name
   * and each cluster of its namelist. In context 2 it also goes to every non-full-repository
   * cluster, and in context 3 to every known cluster. Non-dynamic metrics follow the same static
   * gate as in reportMetric.
   */
  private void reportClusterMetric(Integer pcfKeyInt, Object value, String qmName, String componentName) {
    MQTraceInfo traceInfo = (MQTraceInfo) pcfContext.getTraceInfoMap().get(pcfKeyInt);
    if (traceInfo != null) {
      if (!traceInfo.isDynamic()) {
        if (doneStatic)
          return;
        if (dynamicOnly)
          return;
      }
      if (hasClusterName) {
        reportClusterMetric(traceInfo, value, qmName, componentName, clusterName);
      }
      if (hasClusterNamelistName) {
        // A namelist not stored in the shared state adds no clusters.
        MQClusterQMState.NamelistInfo namelistInfo = mqClusterQMState.getNamelistInfo(clusterNamelistName);
        if (namelistInfo != null) {
          String[] localClusterNames = namelistInfo.getNames();
          for (int index = 0; index < localClusterNames.length; index++) {
            reportClusterMetric(traceInfo, value, qmName, componentName, localClusterNames[index].trim());
          }
        }
      }
      if (contextIdentifier == 2) {
        // Output the metrics for all non-full-repository clusters
        Iterator clusterIterator = mqClusterQMState.getClusterIterator();
        while (clusterIterator.hasNext()) {
          MQClusterQMState.ClusterInfo clusterInfo = (MQClusterQMState.ClusterInfo) clusterIterator.next();
          if (!clusterInfo.isFullRepository()) {
            reportClusterMetric(traceInfo, value, qmName, componentName, clusterInfo.getClusterName());
          }
        }
      }
      if (contextIdentifier == 3) {
        // Output the metrics in all clusters
        Iterator clusterIterator = mqClusterQMState.getClusterIterator();
        while (clusterIterator.hasNext()) {
          MQClusterQMState.ClusterInfo clusterInfo = (MQClusterQMState.ClusterInfo) clusterIterator.next();
          reportClusterMetric(traceInfo, value, qmName, componentName, clusterInfo.getClusterName());
        }
      }
    }
  }

  /**
   * Writes one cluster's value under the cluster tree and under the workload-balance tree. Each
   * write happens only when the trace info includes that tree and the builder returns a path.
   */
  private void reportClusterMetric(MQTraceInfo traceInfo, Object value, String qmName, String componentName, String localClusterName) {
    if (traceInfo.isIncludeInClusterTree()) {
      String metricPath = buildClusterMetricPath(traceInfo, qmName, componentName, localClusterName);
      if (metricPath != null) {
        reportMetricByTraceInfo(traceInfo, value, metricPath);
      }
    }

    if (traceInfo.isIncludeInClusterWorkloadTree()) {
      String metricPath = buildClusterWorkloadMetricPath(traceInfo, qmName, componentName, localClusterName);
      if (metricPath != null) {
        reportMetricByTraceInfo(traceInfo, value, metricPath);
      }
    }
  }

  /**
   * Reports one PCF value through the current context's trace info. It applies the one-shot
   * suppressions and the visibility and static gates, then writes the value under the normal tree
   * with dead-letter and transmission-queue copies, the broker tree and the last-check tree.
   * Finally it queues the value for the cluster trees. Keys absent from the trace info map are
   * ignored.
   */
  private void reportMetric(Integer pcfKeyInt, Object value, String qmName, String componentName) {
    MQTraceInfo traceInfo = (MQTraceInfo) pcfContext.getTraceInfoMap().get(pcfKeyInt);
    if (traceInfo != null) {

      // Each suppression fires once: its flag is cleared as the matching metric is dropped, before
      // visibility is checked, so the flag is consumed even by a metric that would have been
      // hidden.
      if (isReceiverChannel && traceInfo.getMetricName().equalsIgnoreCase(":Transmission Queue Name")) {
        isReceiverChannel = false;
        return;
      }
      if (isOldestMessage && traceInfo.getMetricName().equalsIgnoreCase(":Oldest Message Age (sec)")) {
        isOldestMessage = false;
        return;
      }

      if (isChannelDisposition && traceInfo.getMetricName().equalsIgnoreCase(":Channel Disposition")) {
        isChannelDisposition = false;
        return;
      }

      if (isSSLCertUserId && traceInfo.getMetricName().equalsIgnoreCase(":SSL Certificate User ID")) {
        isSSLCertUserId = false;
        return;
      }

      if (isAlive && traceInfo.getMetricName().equalsIgnoreCase(":Keep Alive Interval")) {
        isAlive = false;
        return;
      }
      if (isBatches) {
        if (traceInfo.getMetricName().equalsIgnoreCase(":Batches")) {
          isBatches = false;
          return;
        }
        if (traceInfo.getMetricName().equalsIgnoreCase(":Batch Size")) {
          isBatches = false;
          return;
        }
      }

      // A metric with classification 3 is dropped when the configured classification is 2.
      if (traceInfo.getMetricVisibilityClassification() > monitoringVisibilityClassification)
        return;

      // Static gate: non-dynamic metrics go out only while doneStatic is false and dynamicOnly is
      // off.
      if (!traceInfo.isDynamic()) {
        if (doneStatic)
          return;
        if (dynamicOnly)
          return;
      }
      if (traceInfo.isIncludeInNormalTree()) {
        String metricPath = buildNormalMetricPath(traceInfo, qmName, componentName);
        // A null normal path, which comes only from a filtered or unrecognized context-5 entry,
        // skips the dead-letter and transmission copies. The broker tree below is still tried.
        if (metricPath != null) {
          reportMetricByTraceInfo(traceInfo, value, metricPath);
          if (isDeadLetterQueue) {
            metricPath = buildDeadLetterQueueMetricPath(traceInfo, qmName, componentName);
            reportMetricByTraceInfo(traceInfo, value, metricPath);
          }
          if (isTransmissionQueue) {
            metricPath = buildTransmissionQueueMetricPath(traceInfo, qmName, componentName);
            reportMetricByTraceInfo(traceInfo, value, metricPath);
          }
        }
        // Broker copies use the path found by the broker tree lookup; without one, nothing is
        // written there.
        if (queueManagerBrokerTreePath != null) {
          metricPath = buildMessageBrokerNormalMetricPath(traceInfo, qmName, componentName);
          if (metricPath != null) {
            reportMetricByTraceInfo(traceInfo, value, metricPath);
            if (isDeadLetterQueue) {
              metricPath = buildMessageBrokerDeadLetterQueueMetricPath(traceInfo, qmName, componentName);
              reportMetricByTraceInfo(traceInfo, value, metricPath);
            }

            if (isTransmissionQueue) {
                metricPath = buildMessageBrokerTransmissionQueueMetricPath(traceInfo, qmName, componentName);
                reportMetricByTraceInfo(traceInfo, value, metricPath);
              }
          }
        }
      }
      if (traceInfo.isIncludeInLastCheckTree()) {
        String metricPath = buildLastCheckMetricPath(qmName, componentName);
        if (metricPath != null) {
          reportMetricByTraceInfo(traceInfo, value, metricPath);
        }
      }
      // Cluster-tree metrics are not written here; they are held until the section's cluster
      // membership is known.
      if (traceInfo.isIncludeInClusterTree() || traceInfo.isIncludeInClusterWorkloadTree()) {
        delayClusterMetric(pcfKeyInt, value);
      }
    }
  }

  /**
   * Dispatches on the trace info's value type: 0 string, 1 long counter, 6 interval counter, 2
   * integer map, 3 unknown-only integer map, 4 string list, 5 on-queue time pair. Any other type
   * reports nothing.
   */
  private void reportMetricByTraceInfo(MQTraceInfo traceInfo, Object value, String metricPath) {
    if (traceInfo.getValueType() == 0) {
      reportStrValue(traceInfo, value, metricPath);
    } else if (traceInfo.getValueType() == 1) {
      reportLongCounter(traceInfo, value, metricPath);
    } else if (traceInfo.getValueType() == 6) {
      reportIntervalCounter(traceInfo, value, metricPath);
    } else if (traceInfo.getValueType() == 2) {
      reportIntegerMap(traceInfo, value, metricPath);
    } else if (traceInfo.getValueType() == 3) {
      reportUnknownOnlyUsingIntegerMap(traceInfo, value, metricPath);
    } else if (traceInfo.getValueType() == 4) {
      reportStringListValue(traceInfo, value, metricPath);
    } else if (traceInfo.getValueType() == 5) {
      reportOnQTimeListValue(traceInfo, value, metricPath);
    }
  }

  /**
   * Keys that printChannelMetricAggregate reports from the aggregates, including 22550, are
   * skipped here, so each such channel value is reported from the aggregate instead.
   */
  private void printChannelMetrics(Integer pcfKeyInt, Object value, String qmName, String componentName) {

    if (pcfKeyInt.equals(new Integer(CMQCFC.MQIACH_BUFFERS_RECEIVED)) || pcfKeyInt.equals(new Integer(CMQCFC.MQIACH_BUFFERS_SENT)) ||
        pcfKeyInt.equals(new Integer(CMQCFC.MQIACH_BYTES_RECEIVED)) || pcfKeyInt.equals(new Integer(CMQCFC.MQIACH_BYTES_SENT)) ||
        pcfKeyInt.equals(new Integer(CMQCFC.MQIACH_MSGS)) || pcfKeyInt.equals(new Integer(CMQCFC.MQIACH_BATCHES)) ||
        pcfKeyInt.equals(new Integer(CMQCFC.MQIACH_CURRENT_MSGS)) || pcfKeyInt.equals(new Integer(22550)) ||
        pcfKeyInt.equals(new Integer(CMQCFC.MQCACH_LAST_MSG_DATE)) || pcfKeyInt.equals(new Integer(CMQCFC.MQCACH_LAST_MSG_TIME))) {
      // aggregated metrics are reported by printChannelMetricAggregate
    } else {
      reportMetric(pcfKeyInt, value, qmName, componentName);
    }
  }

  /**
   * Holds a value for later reporting only when its key is in the context's trace info map and
   * either passes the visibility classification or is a raw enqueue, dequeue or oldest-age count
   * whose *_ANY flag is set. The second case lets the windowed aggregates be computed even when
   * the raw metric is hidden. Other keys are dropped.
   */
  private void delayMetric(Integer pcfKeyInt, Object value) {
    if (logger.isDebugEnabled()) {
      MQTraceInfo traceInfo = (MQTraceInfo) pcfContext.getTraceInfoMap().get(pcfKeyInt);
      if (traceInfo != null) {
        logger.debug("[Tracing] [" + pcfContext.getContextName() + "] Delaying Metric: Queue Manager <" + configuredQueueManagerName + "> " + " " + traceInfo.getMetricName() + "=" + value);
      }
    }
    MQTraceInfo traceInfo = (MQTraceInfo) pcfContext.getTraceInfoMap().get(pcfKeyInt);
    if (traceInfo != null) {
      if (traceInfo.getMetricVisibilityClassification() <= monitoringVisibilityClassification)
        delayedMetrics.put(pcfKeyInt, value);
      else if ((visible_ENQUEUE_COUNT_ANY && pcfKeyInt.intValue() == CMQC.MQIA_MSG_ENQ_COUNT) ||
               (visible_DEQUEUE_COUNT_ANY && pcfKeyInt.intValue() == CMQC.MQIA_MSG_DEQ_COUNT) ||
               (visible_OLDEST_MSG_AGE_ANY && pcfKeyInt.intValue() == CMQCFC.MQIACF_OLDEST_MSG_AGE))
        delayedMetrics.put(pcfKeyInt, value);
    }

  }

  /**
   * Replays and clears the held values for one component; parmValue is the section's time since
   * reset in milliseconds. A held enqueue count also drives processEnqueueCount and the queuing
   * rate against the held dequeue count, which defaults to 0, so enqueue 40 with no dequeue held
   * gives a rate of 40. A held dequeue count drives processDequeueCount.
   */
  private void printDelayedMetrics(String qmName, String componentName, long parmValue) {

    if (!delayedMetrics.isEmpty()) {
      if (logger.isDebugEnabled()) {
        logger.debug("[Tracing] [" + pcfContext.getContextName() + "] Delayed Metric Dump for:Queue Manager <" + configuredQueueManagerName + "> " + "qmName=" +
                     qmName + ", componentName =" + componentName);
      }
      Integer pcfKeyInt;
      Object value;
        int enqueueCnt;
        int dequeueCnt;

      Set keys = delayedMetrics.keySet();
      Iterator iter = keys.iterator();
      while (iter.hasNext()) {

        pcfKeyInt = (Integer) iter.next();
        value = delayedMetrics.get(pcfKeyInt);
        if (logger.isDebugEnabled()) {
          MQTraceInfo traceInfo = (MQTraceInfo) pcfContext.getTraceInfoMap().get(pcfKeyInt);
          if (traceInfo != null) {
            logger.debug("[Tracing] [" + pcfContext.getContextName() + "] Delayed Metric: Queue Manager <" + configuredQueueManagerName + "> " +
                         " componentName=" + componentName + " metric:" + traceInfo.getMetricName() + "=" + value);
          }
        }

        int key = pcfKeyInt.intValue();

          if (key == CMQC.MQIA_MSG_ENQ_COUNT) {
            if (logger.isDebugEnabled()) {
              logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager <" + configuredQueueManagerName + "> " + " Calculating Enqueue Rate");
            }
            enqueueCnt = ((Integer) value).intValue();
            processEnqueueCount(enqueueCnt, qmName, componentName, parmValue);
            int deqCount = 0;
            if (delayedMetrics.get(new Integer(CMQC.MQIA_MSG_DEQ_COUNT)) == null) {
              if (logger.isDebugEnabled()) {
                logger.debug("No delayed metrics available for dequeue count");
              }
            } else {
              deqCount = ((Integer) delayedMetrics.get(new Integer(CMQC.MQIA_MSG_DEQ_COUNT))).intValue();
            }
            processRateOfQueuing(enqueueCnt, deqCount, qmName, componentName, parmValue);
            if (logger.isDebugEnabled()) {
              logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] enqueueCnt = " + enqueueCnt +
                           ",  value = " + value + ", timeSinceReset = " + parmValue);
            }
          } else if (key == CMQC.MQIA_MSG_DEQ_COUNT) {
            if (logger.isDebugEnabled()) {
              logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] Queue Manager <" + configuredQueueManagerName + "> " + " Calculating Dequeue Rate");
            }
            dequeueCnt = ((Integer) value).intValue();
            processDequeueCount(dequeueCnt, qmName, componentName, parmValue);
            if (logger.isDebugEnabled()) {
              logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] dequeueCnt = " + dequeueCnt +
                           ",  value = " + value + ", timeSinceReset = " + parmValue);
            }

          }

        // The raw value is reported after the aggregation and still passes through reportMetric's
        // visibility and static gates.
        reportMetric(pcfKeyInt, value, qmName, componentName);
        if (logger.isDebugEnabled()) {
          logger.debug("\n\n[Tracing] [" + pcfContext.getContextName() + "] pcfKeyInt = " + pcfKeyInt +
                       ",  value = " + value + ", componentName = " + componentName);
        }
      }
      clearDelayedMetrics();

    }
  }

  private void clearDelayedMetrics() {
    delayedMetrics.clear();
  }

  /**
   * At the end of a section, reports the metrics it still holds, unless the section was aborted or
   * does not match. The pageset and log contexts print theirs themselves.
   */
  private void flushDelayedMetrics(String qmName, String componentName, boolean abortingSection, int timeSinceReset) {
    // Contexts 5 and 6 return before clearing, so their held values stay until those contexts
    // print them at their own entry boundaries.
    if ((contextIdentifier == 5) || (contextIdentifier == 6))
      return;
    // A section without a component name, an aborted section or a filtered-out queue has its held
    // values discarded.
    if (!abortingSection && (componentName != null) && matchComponentName(host, qmName, componentName))
      printDelayedMetrics(qmName, componentName, timeSinceReset);
    clearDelayedMetrics();
  }

  /**
   * A repeated key overwrites the earlier queued value.
   */
  private void delayClusterMetric(Integer pcfKeyInt, Object value) {
    if (logger.isDebugEnabled()) {
      MQTraceInfo traceInfo = (MQTraceInfo) pcfContext.getTraceInfoMap().get(pcfKeyInt);
      if (traceInfo != null) {
        logger.debug("[Tracing] [" + pcfContext.getContextName() + "] Delaying Cluster Metric: Queue Manager <" + configuredQueueManagerName + "> " + " " + traceInfo.getMetricName() + "=" + value);
      }
    }
    delayedClusterMetrics.put(pcfKeyInt, value);
  }

  /**
   * Uses the cluster fields as they are now, so it must be called while they still describe this
   * component; the queue is emptied afterwards.
   */
  private void printDelayedClusterMetrics(String qmName, String componentName) {
    if (!delayedClusterMetrics.isEmpty()) {

      if (logger.isDebugEnabled()) {
        logger.debug("[Tracing] [" + pcfContext.getContextName() + "] Delayed Cluster Metric Dump for:Queue Manager <" + configuredQueueManagerName + "> " + "qmName=" +
                     qmName + ", componentName =" + componentName + "\n" +
                     " clusterName = " + clusterName + ", " +
                     "clusterNamelistName = " + clusterNamelistName + "\n" +
                     " hasClusterName = " + hasClusterName + ", hasClusterNamelistName = " + hasClusterNamelistName);
      }
      Integer pcfKeyInt;
      Object value;
      Set keys = delayedClusterMetrics.keySet();
      Iterator iter = keys.iterator();
      while (iter.hasNext()) {

        pcfKeyInt = (Integer) iter.next();
        value = delayedClusterMetrics.get(pcfKeyInt);
        if (logger.isDebugEnabled()) {
          MQTraceInfo traceInfo = (MQTraceInfo) pcfContext.getTraceInfoMap().get(pcfKeyInt);
          if (traceInfo != null) {
            logger.debug("[Tracing] [" + pcfContext.getContextName() + "] Delayed Cluster Metric: Queue Manager <" + configuredQueueManagerName + "> " +
                         " componentName=" + componentName + " metric:" + traceInfo.getMetricName() + "=" + value);
          }
        }
        reportClusterMetric(pcfKeyInt, value, qmName, componentName);
      }
      delayedClusterMetrics.clear();

    }
  }

  /**
   * Discards queued cluster values, logging their count at debug level when any were dropped.
   */
  private void clearDelayedClusterMetrics() {
    if (logger.isDebugEnabled() && (delayedClusterMetrics.size() > 0)) {
      logger.debug("\n\n[Tracing] [" + getDriverString() + "] *** Unprinted Delayed Cluster Metrics Found:" +
                   delayedClusterMetrics.size() + "\n Queue Manager <" + configuredQueueManagerName + ">  " + "\n\n");
    }

    delayedClusterMetrics.clear();
  }

  /**
   * In contexts 8, 9, 12 and 15 with dynamic-queue filtering on, a component matches only if it is
   * in the non-dynamic set, and a null or empty set matches nothing. All other cases match. host
   * and qmName do not affect the result.
   */
  public boolean matchComponentName(String host, String qmName, String componentName) {
    boolean matches = false;
    if ((filterDynamicQueueFlag) &&
        ((contextIdentifier == 9) ||
         (contextIdentifier == 12) ||
         (contextIdentifier == 15) ||
         (contextIdentifier == 8))) {

      if (nonDynamicQueueNamesSet != null && nonDynamicQueueNamesSet.size() != 0) {
        return nonDynamicQueueNamesSet.contains(componentName);
      }
    } else
      matches = true;
    return matches;
  }

  /**
   * True only in contexts 8, 9, 12 and 15, and only for names in the transmission-queue set; a
   * null or empty set gives false.
   */
  public boolean isTransmissionQueue(String host, String qmName, String componentName) {
    boolean isTransQueue = false;
    if ((contextIdentifier == 9) ||
        (contextIdentifier == 12) ||
        (contextIdentifier == 15) ||
        (contextIdentifier == 8)) {

      if (transmissionQueueNamesSet != null && transmissionQueueNamesSet.size() != 0) {
        return transmissionQueueNamesSet.contains(componentName);
      }
    } else
      return isTransQueue;
    return isTransQueue;
  }

  /**
   * Builds '<metric component>|<host>|<part below host><property path>'. With a higher-level queue
   * manager name, the part below the host is qmName, the category and the component. Otherwise it
   * is the component, or qmName when none, plus the category. Context 5 inserts the pageset or
   * buffer pool prefix and returns null for other usage or a pageset failing the include filter.
   * Context 6 prefixes log copies and omits a missing component.
   */
  public String buildNormalMetricPath(MQTraceInfo traceInfo, String qmName, String componentName) {
    if (qmName == null)
      qmName = "Unknown Queue Manager";
    String pathBelowTheHost;
    if (pcfContext.isReportHighlevelQMName()) {
      if (contextIdentifier == 5) {
        if ((usageType != null) && usageType.equals(new Integer(CMQCFC.MQIACF_USAGE_PAGESET))) {
          componentName = ("Pagesets|" + "Pageset " + componentName).trim().toString();
          if ((includeOnlyFilter != null) && (!componentName.matches(includeOnlyFilter)))
            return null;
        } else if ((usageType != null) && usageType.equals(new Integer(CMQCFC.MQIACF_USAGE_BUFFER_POOL)))
          componentName = ("Buffer Pools|" + "Buffer Pool " + componentName).trim().toString();
        else
          return null;
      } else if (contextIdentifier == 6) {
        if ((logParameterType != null) && logParameterType.equals(new Integer(CMQCFC.MQSYSP_TYPE_LOG_COPY)))
          componentName = "Log Copy Records|" + componentName;

        if (componentName == null) {
          String pathBelowTheHost1 = (qmName + pcfContext.getNormalMetricCategory());
          // The host field itself is rewritten with colons turned into dots, so 'mqhost:1414'
          // becomes 'mqhost.1414' for this and every later path.
          host = host.replace(':', '.');
          return pcfContext.getMetricComponent() + '|' + host + '|' + pathBelowTheHost1 + traceInfo.getPropertyTypeMetricPath();
        }
      }
      pathBelowTheHost = (qmName + pcfContext.getNormalMetricCategory() + '|' + componentName);
    } else {
      if (componentName == null) {
        componentName = qmName;
      }
      pathBelowTheHost = (componentName + pcfContext.getNormalMetricCategory());
    }
    host = host.replace(':', '.');
    return pcfContext.getMetricComponent() + '|' + host + '|' + pathBelowTheHost + traceInfo.getPropertyTypeMetricPath();
  }

  /**
   * With queue manager QM1 and queue DLQ, the part below the host is 'QM1|Dead Letter Queue|DLQ'.
   */
  public String buildDeadLetterQueueMetricPath(MQTraceInfo traceInfo, String qmName, String componentName) {
    if (qmName == null) {
      qmName = "Unknown Queue Manager";
    }
    String pathBelowTheHost = new StringBuilder().append(qmName).append("|Dead Letter Queue").append('|').append(componentName).toString();
    host = host.replace(':', '.');
    return pcfContext.getMetricComponent() + '|' + host + '|' + pathBelowTheHost + traceInfo.getPropertyTypeMetricPath();
  }

  /**
   * Same layout with 'Transmission Queues': QM1 and XQ give 'QM1|Transmission Queues|XQ'.
   */
  public String buildTransmissionQueueMetricPath(MQTraceInfo traceInfo, String qmName, String componentName) {
    if (qmName == null) {
      qmName = "Unknown Queue Manager";
    }
    String pathBelowTheHost = new StringBuilder().append(qmName).append("|Transmission Queues").append('|').append(componentName).toString();
    host = host.replace(':', '.');
    return pcfContext.getMetricComponent() + '|' + host + '|' + pathBelowTheHost + traceInfo.getPropertyTypeMetricPath();
  }

  /**
   * Broker variant of buildNormalMetricPath, rooted at queueManagerBrokerTreePath instead of
   * metric component and host; it returns null when no broker path is known.
   */
  public String buildMessageBrokerNormalMetricPath(MQTraceInfo traceInfo, String qmName, String componentName) {
    if (queueManagerBrokerTreePath == null)
      return null;

    if (qmName == null)
      qmName = "Unknown Queue Manager";

    String pathBelowTheHost;

    if (pcfContext.isReportHighlevelQMName()) {
      pathBelowTheHost = (qmName + pcfContext.getNormalMetricCategory() + '|' + componentName);
    } else {
      if (componentName == null) {
        componentName = qmName;
      }
      pathBelowTheHost = (componentName + pcfContext.getNormalMetricCategory());
    }

    return new StringBuilder().append(queueManagerBrokerTreePath).append('|').append(pathBelowTheHost).append(traceInfo.getPropertyTypeMetricPath()).toString();
  }

  /**
   * Dead-letter copy under the broker tree; null without a broker path.
   */
  public String buildMessageBrokerDeadLetterQueueMetricPath(MQTraceInfo traceInfo, String qmName, String componentName) {
    if (queueManagerBrokerTreePath == null)
      return null;

    if (qmName == null)
      qmName = "Unknown Queue Manager";

    String pathBelowTheHost = new StringBuilder().append(qmName).append("|Dead Letter Queue").append('|').append(componentName).toString();
    return new StringBuilder().append(queueManagerBrokerTreePath).append('|').append(pathBelowTheHost).append(traceInfo.getPropertyTypeMetricPath()).toString();
  }

  /**
   * Transmission-queue copy under the broker tree; null without a broker path.
   */
  public String buildMessageBrokerTransmissionQueueMetricPath(MQTraceInfo traceInfo, String qmName, String componentName) {
    if (queueManagerBrokerTreePath == null) {
      return null;
    }
    if (qmName == null) {
      qmName = "Unknown Queue Manager";
    }
    String pathBelowTheHost = new StringBuilder().append(qmName).
        append("|Transmission Queues").append('|').
        append(componentName).toString();
    return new StringBuilder().append(queueManagerBrokerTreePath).append('|')
        .append(pathBelowTheHost).append(traceInfo.getPropertyTypeMetricPath()).
        toString();
  }

  /**
   * Builds 'Queue Manager Clusters|<cluster>|Full Repositories or Partial
   * Repositories|<host>|<queue manager or component><category><|object><property path>'. It
   * returns null when the cluster is not known to the shared state.
   */
  public String buildClusterMetricPath(MQTraceInfo traceInfo, String qmName, String componentName, String localClusterName) {
    String mqObjectPath = ""; // Include reporting channel or queue name under the QMClusters
    String clusterMetricCategory = pcfContext.getClusterMetricCategory();
    String channelRemoteQMPath = "";
    if (qmName == null)
      qmName = "Unknown Queue Manager";

    String pathBelowTheHost;

    if (pcfContext.isReportHighlevelQMName()) {
      pathBelowTheHost = qmName;
      // The object name is appended unless the component itself is a cluster name.
      if (pcfContext.getComponentPCFParameterIdentifier() != CMQC.MQCA_CLUSTER_NAME)
        mqObjectPath = '|' + componentName;

      // Contexts 10 and 11 replace the category according to the last channel type read,
      // cluster-receiver or cluster-sender; other types keep the context's category.
      if (contextIdentifier == 10 || contextIdentifier == 11) {
        if (channelType != null && channelType.equals(MQConstants.CHANNEL_TYPE_CLUSRCVR))
          clusterMetricCategory = "|Cluster-Receiver Channels";
        else if (channelType != null && channelType.equals(MQConstants.CHANNEL_TYPE_CLUSSDR))
          clusterMetricCategory = "|Cluster-Sender Channels";
      }
    } else {
      if (componentName == null)
        pathBelowTheHost = qmName;
      else
        pathBelowTheHost = componentName;
    }
    MQClusterQMState.ClusterInfo clusterInfo = mqClusterQMState.getClusterInfo(localClusterName);
    if (clusterInfo == null) {
      return null;
    }
    host = host.replace(':', '.');

    return new StringBuilder().append("Queue Manager Clusters").append('|').append(localClusterName).append('|').append((clusterInfo.isFullRepository() ? "Full Repositories" : "Partial Repositories")).append('|').append(host).append('|').append(pathBelowTheHost).append(clusterMetricCategory).append(mqObjectPath).append(traceInfo.getPropertyTypeMetricPath()).toString();
  }

  /**
   * Builds 'Queue Manager Clusters|<cluster>|Workload Balance|...' for a component found in the
   * shared queue info whose queue is a workload queue in that cluster; otherwise it returns null.
   * With a higher-level name the order after the prefix is component, host, queue manager.
   */
  public String buildClusterWorkloadMetricPath(MQTraceInfo traceInfo, String qmName, String componentName, String localClusterName) {
    if (qmName == null)
      qmName = "Unknown Queue Manager";
    String pathWithTheHost;
    if (pcfContext.isReportHighlevelQMName()) {
      host = host.replace(':', '.');
      pathWithTheHost = componentName + '|' + host + '|' + qmName;
    } else {
      if (componentName == null) {
        host = host.replace(':', '.');
        pathWithTheHost = host + '|' + qmName;
      } else {
        host = host.replace(':', '.');
        pathWithTheHost = host + '|' + componentName;
      }
    }
    MQClusterQMState.QueueInfo queueInfo = mqClusterQMState.getQueueInfo(componentName);
    if (queueInfo == null) {
      return null;
    }
    if (!queueInfo.isWorkloadCluster(localClusterName))
      return null;
    return new StringBuilder().append("Queue Manager Clusters").append('|').append(localClusterName).append('|').append("Workload Balance").append('|').append(pathWithTheHost).append(traceInfo.getPropertyTypeMetricPath()).toString();
  }

  /**
   * With a higher-level name this follows the normal path's general form without the property
   * suffix. Otherwise it is the component, or qmName when none, followed by '|Last Check'.
   */
  public String buildLastCheckMetricPath(String qmName, String componentName) {
    if (qmName == null)
      qmName = "Unknown Queue Manager";

    String pathBelowTheHost;

    if (pcfContext.isReportHighlevelQMName()) {
      pathBelowTheHost = qmName + pcfContext.getNormalMetricCategory() + '|' + componentName;
    } else {
      if (componentName == null) {
        componentName = qmName;
      }
      pathBelowTheHost = componentName + "|Last Check";
    }

    host = host.replace(':', '.');

    return pcfContext.getMetricComponent() + '|' + host + '|' + pathBelowTheHost;
  }

  /**
   * While no queue manager name has been learned, the configured name is stored into lastQMname
   * and used in the path.
   */
  public String buildMonitorStatsPath() {
    if (lastQMname == "Unknown Queue Manager") {
      if (usingNew_41_InstanceNameStyleFlag) {
        lastQMname = configuredQueueManagerName;
      }
      lastQMname = configuredQueueManagerName;
    }
    host = host.replace(':', '.');
    return pcfContext.getMetricComponent() + '|' + host + '|' + lastQMname + "|Last Check";
  }

  /**
   * Same as buildMonitorStatsPath, but ends in '|Status'.
   */
  public String buildResetQueueManagerStatsPath() {
    if (lastQMname == "Unknown Queue Manager") {
      if (usingNew_41_InstanceNameStyleFlag) {
        lastQMname = configuredQueueManagerName;
      }
      lastQMname = configuredQueueManagerName;
    }
    host = host.replace(':', '.');
    return pcfContext.getMetricComponent() + '|' + host + '|' + lastQMname + "|Status";
  }

  // Reports the Agent-MQ connection status and a timestamp for this queue manager;
  // on failure the queue manager status is checked and reported as well
  public void printMonitorStats(boolean success) {
    // The early return means contexts without monitor stats neither probe nor report. A failure
    // status is reported only once a real queue manager name is known. The four Last Check values
    // sent are the name, 'Yes' or 'No', 0 or 1, and the timestamp.
    Object value = null;
    Integer pcfKeyInt = null;
    String channelName = configurationInstance.getPCFRequestChannelName();
    // SYSTEM.AUTO.SVRCONN is used only as the probe channel when none is configured; it does not
    // affect the inquiry connection.
    if (channelName == null || channelName.length() == 0)
      channelName = "SYSTEM.AUTO.SVRCONN";

    if (!pcfContext.isReportMonitorStats())
      return;

    if (!success && logger.isDebugEnabled()) {

      logger.debug("[Tracing] [\n\n\n" + pcfContext.getContextName() + "] Queue Manager <"+ configuredQueueManagerName + "> " + "printMonitorStats =\n    <" + success + "\n\n\n" + ">");
    }
    // A fixed US locale keeps the full date-time format independent of the host's locale.
    Locale currentLocale = MQConstants.US_LOCALE;
    final DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, currentLocale);
    String dateOut = dateFormatter.format(new Date());
    String successStr = "Yes";
    String successValue = "0";

    if (!success) {
      successStr = "No";
      successValue = "1";
      try {
        status = checkQueueManagerStatus(configurationInstance.getHost(),
                                         configurationInstance.getPort(),
                                         channelName,
                                         configurationInstance.getCharacterSet(),
                                         configurationInstance.getCipher(),
                                         configurationInstance.getSsl());
        pcfKeyInt = new Integer(CMQCFC.MQIACF_Q_MGR_STATUS);
        value = status;
        if (!lastQMname.equals("Unknown Queue Manager")) {
            reportMetric(pcfKeyInt, value, lastQMname, lastQMname);
        }
      } catch (MQException mq) {
      }
    }

        String metricPath = buildMonitorStatsPath();
        MQMetricUtil.sendStringMetric(metricPath + ":Queue Manager Name", lastQMname);
        MQMetricUtil.sendStringMetric(metricPath + ":Agent-MQ Connection Status", successStr);
        MQMetricUtil.sendNumericMetric(metricPath + ":Agent-MQ Connection Status Value", successValue);
        MQMetricUtil.sendStringMetric(metricPath + ":Timestamp", dateOut);
  }

  /**
   * Null reinitializes the metric instead of sending a string.
   */
  private void reportStrValue(MQTraceInfo traceInfo, Object value, String metricPath) {
    String strValue = "";
    String metricPathName = (metricPath + traceInfo.getMetricName());
    if (value != null) {
      strValue = value.toString().trim();
      MQMetricUtil.sendStringMetric(metricPathName, strValue);
    } else {
      // This entity had no value for this metric, so clear the old value
        MQMetricUtil.reinitializeStringMetric(metricPathName);
    }
  }

  /**
   * Joins the array with ', ', so {'A','B','C'} becomes 'A, B, C'; an empty array sends an empty
   * string.
   */
  private void reportStringListValue(MQTraceInfo traceInfo, Object value, String metricPath) {
    String strValue = "";
    String metricPathName = (metricPath + traceInfo.getMetricName());

    if (value != null) {
      String[] strList = (String[]) value;
      strValue = "";
      for (int index = 0; index < strList.length; index++) {
        if (index == 0)
          strValue += strList[index];
        else
          strValue += ", " + strList[index];
      }
      MQMetricUtil.sendStringMetric(metricPathName, strValue);
    } else {
      // This entity had no value for this metric, so clear the old value
        MQMetricUtil.reinitializeStringMetric(metricPathName);
    }
  }

  /**
   * Reports a two-element int array as short-term and long-term averages, each divided by 1000
   * with integer truncation, so 2500 becomes 2. An element of -1 reinitializes its metric, and a
   * value that is not an int[] reinitializes both.
   */
  private void reportOnQTimeListValue(MQTraceInfo traceInfo, Object value, String metricPath) {

    int intValueRecent;
    int intValueLonger;

    String metricPathNameRecent = (metricPath + traceInfo.getMetricName() + " (Short Term Avg.)");
    String metricPathNameLonger = (metricPath + traceInfo.getMetricName() + " (Long Term Avg.)");
    if (value != null) {
      int[] intArray = null;
      try {
        intArray = (int[]) value;
      } catch (java.lang.ClassCastException e) {
        logger.error("ClassCastException() :" + getDriverString() + ": Not Object[] array value; OnQTimeList key = " + traceInfo.getMetricName());
          MQMetricUtil.reinitializeNumericMetric(metricPathNameRecent);
          MQMetricUtil.reinitializeNumericMetric(metricPathNameLonger);
        return;
      }
      intValueRecent = intArray[0];
      // The raw values are divided by 1000 for reporting; the -1 check below uses the raw
      // value.
      intValueRecent = intValueRecent / 1000;

      // a value of -1 means there is no measurement, so report no value
      if (-1 == intArray[0]) {

          MQMetricUtil.reinitializeNumericMetric(metricPathNameRecent);
      } else {

          MQMetricUtil.sendNumericMetric(metricPathNameRecent, intValueRecent);
        }

      intValueLonger = intArray[1];
      intValueLonger = intValueLonger / 1000;

      // a value of -1 means there is no measurement, so report no value
      if (-1 == intArray[1]) {

          MQMetricUtil.reinitializeNumericMetric(metricPathNameLonger);
      } else {
          MQMetricUtil.sendNumericMetric(metricPathNameLonger, intValueLonger);
        }
    } else {
      // This entity had no value for this metric, so clear the old values
        MQMetricUtil.reinitializeNumericMetric(metricPathNameRecent);
        MQMetricUtil.reinitializeNumericMetric(metricPathNameLonger);
    }
  }

  /**
   * Sends the number only when the integer map returns its marker constant for unknown values,
   * compared by identity; any value the map knows reinitializes the metric instead. Null, a
   * non-Integer value or a missing map key or map also reinitialize it.
   */
  private void reportUnknownOnlyUsingIntegerMap(MQTraceInfo traceInfo, Object value, String metricPath) {
    Integer intValue = null;
    String metricPathName = (metricPath + traceInfo.getMetricName());
    if (value == null) {
        MQMetricUtil.reinitializeNumericMetric(metricPathName);
      return;
    }
    try {
      intValue = (Integer) value;
    } catch (java.lang.ClassCastException e) {
      // unexpected value type
      logger.error("ClassCastException():" + getDriverString() + ": Not Integer value; IntegerMap key = " + traceInfo.getMetricName() + " is of class " + value.getClass().getName());
        MQMetricUtil.reinitializeNumericMetric(metricPathName);
      return;
    }

    String integerMapKey = traceInfo.getIntegerMapKey();
    if (integerMapKey == null) {
      logger.debug("No integerMapKey for" + traceInfo.getMetricName());
        MQMetricUtil.reinitializeNumericMetric(metricPathName);
      return;
    }

    MQIntegerMap integerMap = (MQIntegerMap) MQConstants.IntegerMaps.get(integerMapKey);
    if (integerMap == null) {
      logger.debug("No integerMap for" + traceInfo.getMetricName());
        MQMetricUtil.reinitializeNumericMetric(metricPathName);
      return;
    }
    final String strValue = integerMap.getValue(intValue);
    if (strValue == MQConstants.INTEGER_MAP_USE_STRING_VALUE_FOR_UNKNOWN) {
        MQMetricUtil.sendNumericMetric(metricPathName, intValue.intValue());
    } else {
        MQMetricUtil.reinitializeNumericMetric(metricPathName);
      }
  }

  /**
   * Sends an Integer as a numeric metric; null or a non-Integer reinitializes it.
   */
  private void reportLongCounter(MQTraceInfo traceInfo, Object value, String metricPath) {
    Integer integerValue = null;
    String metricPathName = (metricPath + traceInfo.getMetricName());
    if (value == null) {

        MQMetricUtil.reinitializeNumericMetric(metricPathName);
      return;
    }
    try {
      integerValue = (Integer) value;
    } catch (java.lang.ClassCastException e) {
      logger.error("ClassCastException() :" + getDriverString() + ": Not Integer value; LongCounter key = " + traceInfo.getMetricName() + " is of class " + value.getClass().getName());

        MQMetricUtil.reinitializeNumericMetric(metricPathName);
      return;
    }

    MQMetricUtil.sendNumericMetric(metricPathName, integerValue.intValue());
  }

  /**
   * Interval-counter variant: null or a non-Integer reinitializes the interval counter instead.
   */
  private void reportIntervalCounter(MQTraceInfo traceInfo, Object value, String metricPath) {
    Integer integerValue = null;
    String metricPathName = (metricPath + traceInfo.getMetricName());
    if (value == null) {

        MQMetricUtil.reinitializeIntervalCounterMetric(metricPathName);
      return;
    }
    try {
      integerValue = (Integer) value;
    } catch (java.lang.ClassCastException e) {
      logger.error("ClassCastException() :" + getDriverString() + ": Not Integer value; IntervalCounter key = " + traceInfo.getMetricName() + " is of class " + value.getClass().getName());

        MQMetricUtil.reinitializeIntervalCounterMetric(metricPathName);
      return;
    }

    MQMetricUtil.sendIntervalCounterMetric(metricPath + traceInfo.getMetricName(), integerValue.intValue());
  }

  /**
   * Reports the integer under '<name> Value' and its mapped string under '<name>'. Null or a
   * non-Integer reinitializes both; a missing map key or map reinitializes only the string, after
   * the number was sent.
   */
  private void reportIntegerMap(MQTraceInfo traceInfo, Object value, String metricPath) {
    Integer intValue = null;
    String metricPathNameString = (metricPath + traceInfo.getMetricName());
    String metricPathNameInt = (metricPathNameString + " Value");
    try {
      if (value == null) {
          MQMetricUtil.reinitializeNumericMetric(metricPathNameInt);
          MQMetricUtil.reinitializeStringMetric(metricPathNameString);
          return;
      }
      intValue = (Integer) value;
    } catch (java.lang.ClassCastException e) {
      logger.error("ClassCastException():" + getDriverString() + ": Not Integer value; IntegerMap key = " + traceInfo.getMetricName() + " is of class " + value.getClass().getName());

          MQMetricUtil.reinitializeNumericMetric(metricPathNameInt);
          MQMetricUtil.reinitializeStringMetric(metricPathNameString);
      return;
    }
      MQMetricUtil.sendNumericMetric(metricPathNameInt, intValue.intValue());

    String integerMapKey = traceInfo.getIntegerMapKey();
    if (integerMapKey == null) {
      logger.debug("No integerMapKey for" + traceInfo.getMetricName());
        MQMetricUtil.reinitializeStringMetric(metricPathNameString);
      return;
    }

    MQIntegerMap integerMap = (MQIntegerMap) MQConstants.IntegerMaps.get(integerMapKey);
    if (integerMap == null) {
      logger.debug("No integerMap for" + traceInfo.getMetricName());
        MQMetricUtil.reinitializeStringMetric(metricPathNameString);
      return;
    }
    final String strValue = integerMap.getValue(intValue);

      MQMetricUtil.sendStringMetric(metricPathNameString, strValue);
  }

  /**
   * Injects the non-dynamic queue name set. It must be set before context 13 runs with filtering
   * on, or before contexts 13 and 14 reach a queue name, because those paths use the set without a
   * null check.
   */
  protected void setNonDynamicQueueNamesSet(Set nonDynamicQueueNamesSet) {
    this.nonDynamicQueueNamesSet = nonDynamicQueueNamesSet;
  }

  /**
   * Injects the transmission queue set. Contexts 7, 13 and 14 add to it without a null check, so
   * it must be set before they report local queues.
   */
  protected void setTransmissionQueueNamesSet(Set transmissionQueueNamesSet) {
    this.transmissionQueueNamesSet = transmissionQueueNamesSet;
  }

}
