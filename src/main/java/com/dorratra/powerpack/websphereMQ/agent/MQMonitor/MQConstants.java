/*
 * Builds the static catalogue that drives PCF inquiries against a queue manager, all at class
 * load. The static block first fills IntegerMaps with code-to-name tables. It then fills each of
 * the thirteen trace-info maps and hands each map to one or more of the sixteen MQContext objects
 * through context(), which also sets the inquiry command, its parameters, the component id,
 * categories and name filters. Some contexts are adjusted afterwards, for example with a wider
 * response-header set or a z/OS flag. Everything is public, static and mutable, so the monitor
 * shares these objects rather than copies.
 */
package com.dorratra.powerpack.websphereMQ.agent.MQMonitor;

import static com.ibm.mq.constants.CMQC.*;
import static com.ibm.mq.constants.CMQCFC.*;
import static com.ibm.mq.constants.CMQXC.*;

import com.ibm.mq.pcf.MQCFIF;
import com.ibm.mq.pcf.MQCFIL;
import com.ibm.mq.pcf.MQCFIN;
import com.ibm.mq.pcf.MQCFST;
import com.ibm.mq.pcf.PCFParameter;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.MBMonitor.MetricNameConstant;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQContext;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQIntegerMap;
import com.dorratra.powerpack.websphereMQ.agent.MQMonitor.dataType.MQTraceInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * The metric catalogue of the queue manager monitor: one MQContext per PCF inquiry, with the
 * metrics (MQTraceInfo, keyed by PCF parameter id) each of them reports, and the maps that turn
 * PCF integer codes into names. Ids above 20000 are metrics the tracers compute themselves.
 * Value types: 0 string, 1 number, 2 number and its name, 3 number only when it has no name,
 * 4 string list, 5 on-queue time pair, 6 per-interval counter. Visibility: 1 minimum,
 * 2 recommended, 3 full.
 */
public final class MQConstants {

	/** Indexed by the context identifier. */
	public static final String[] ContextNames = { "Namelist", "Cluster Queue Manager", "Queue Manager",
			"Queue Manager Status", "Channel Initiator", "Pageset and Buffer Pool Usage", "Log", "Queue",
			"Queue Status", "Cluster Queue", "Channel", "Channel Status", "Queue Statistics",
			"Predefined Queue", "Non-Local Queue", "Current Queue Depth" };

	public static final Locale US_LOCALE = Locale.US;

	/**
	 * The default of the maps whose codes without a name are reported as numbers; compared by
	 * reference.
	 */
	public static final String INTEGER_MAP_USE_STRING_VALUE_FOR_UNKNOWN = new String("Unknown");

	/**
	 * Boxed with new Integer, so each is a distinct object; compare these with equals, not ==.
	 */
	public static final Integer CHANNEL_TYPE_SVRCONN = new Integer(MQCHT_SVRCONN);
	public static final Integer CHANNEL_TYPE_RECEIVER = new Integer(MQCHT_RECEIVER);
	public static final Integer CHANNEL_TYPE_REQUESTER = new Integer(MQCHT_REQUESTER);
	public static final Integer CHANNEL_TYPE_CLUSRCVR = new Integer(MQCHT_CLUSRCVR);
	public static final Integer CHANNEL_TYPE_CLUSSDR = new Integer(MQCHT_CLUSSDR);
	/**
	 * Same boxing as the channel types; equals is needed for comparison.
	 */
	public static final Integer QUEUE_TYPE_LOCAL = new Integer(MQQT_LOCAL);
	public static final Integer QUEUE_TYPE_ALIAS = new Integer(MQQT_ALIAS);
	public static final Integer QUEUE_TYPE_REMOTE = new Integer(MQQT_REMOTE);
	/** The usage of a transmission queue. */
	public static final Integer QUEUE_USAGE_TYPE = new Integer(MQUS_TRANSMISSION);

	/** Short cipher spec names to the suites of the client; the same map the broker monitor uses. */
	public static final Map cipherMap = MetricNameConstant.cipherMap;

	/** Integer map key to MQIntegerMap. */
	public static final Map IntegerMaps = new HashMap();

	/**
	 * Each map is keyed by the boxed PCF parameter id, or by a computed id above 20000, and holds
	 * the MQTraceInfo for that metric; context() attaches the map to its context.
	 */
	public static final Map MQNameListTraceInfo = new HashMap();
	public static final Map MQClusterQMTraceInfo = new HashMap();
	public static final Map MQQueueManagerTraceInfo = new HashMap();
	public static final Map MQQueueManagerStatusTraceInfo = new HashMap();
	public static final Map MQManagerChannelInitiatorTraceInfo = new HashMap();
	public static final Map MQManagerUsageTraceInfo = new HashMap();
	public static final Map MQManagerLogTraceInfo = new HashMap();
	public static final Map MQQueueTraceInfo = new HashMap();
	public static final Map MQQueueStatusTraceInfo = new HashMap();
	public static final Map MQClusterQueueTraceInfo = new HashMap();
	public static final Map MQChannelGeneralAndClusterTraceInfo = new HashMap();
	public static final Map MQChannelStatusTraceInfo = new HashMap();
	public static final Map MQQueueStatisticsTraceInfo = new HashMap();

	/**
	 * The constructor argument is the context identifier and matches the ContextNames index, e.g.
	 * 7 is "Queue" and 15 is "Current Queue Depth".
	 */
	public static final MQContext MQNameListContext = new MQContext(0);
	public static final MQContext MQClusterQueueManagerContext = new MQContext(1);
	public static final MQContext MQQueueManagerContext = new MQContext(2);
	public static final MQContext MQQueueManagerStatusContext = new MQContext(3);
	public static final MQContext MQManagerChannelInitiatorContext = new MQContext(4);
	public static final MQContext MQManagerUsageContext = new MQContext(5);
	public static final MQContext MQManagerLogContext = new MQContext(6);
	public static final MQContext MQQueueContext = new MQContext(7);
	public static final MQContext MQQueueStatusContext = new MQContext(8);
	public static final MQContext MQClusterQueueContext = new MQContext(9);
	public static final MQContext MQChannelContext = new MQContext(10);
	public static final MQContext MQChannelStatusContext = new MQContext(11);
	public static final MQContext MQQueueStatisticsContext = new MQContext(12);
	/**
	 * These three share MQQueueTraceInfo with the base queue context but send narrower inquiries.
	 */
	public static final MQContext MQQueuePredefinedContext = new MQContext(13);
	public static final MQContext MQQueueNotLocalContext = new MQContext(14);
	public static final MQContext MQQueueCQDContext = new MQContext(15);

	/**
	 * Every context gets this same metric component through context().
	 */
	private static final String METRIC_COMPONENT = "Queue Managers";
	/**
	 * Prefixes passed as component-name filters: namelists and channels get only "SYSTEM.", the
	 * queue contexts "SYSTEM." and "AMQ.".
	 */
	private static final String[] SYSTEM_FILTERS = { "SYSTEM." };
	private static final String[] QUEUE_FILTERS = { "SYSTEM.", "AMQ." };

	/**
	 * Never instantiated; all members are static.
	 */
	private MQConstants() {
	}

	static {
		// The QMStatus table serves both the PCF status and the computed availability 33333; for
		// example, code 2 reads "Running".
		integerMap("QMStatus", "Unknown", new int[] { 0, 1, 2, 3, 4 },
				new String[] { "Not Available", "Starting", "Running", "Quiescing", "Standby" });
		// The channel initiator status 0 is reported as 5.
		integerMap("ServiceStatus", "Unknown", new int[] { 0, 1, 2, 3, 4, 5 },
				new String[] { "Stopped", "Starting", "Running", "Stopping", "Retrying", "Stopped" });
		// Names may repeat: two platform codes both read "Windows".
		integerMap("Platform", "Unknown", new int[] { MQPL_ZOS, MQPL_OS2, MQPL_UNIX, MQPL_OS400, MQPL_WINDOWS,
				MQPL_WINDOWS_NT, MQPL_VMS, MQPL_NSK, MQPL_VSE, MQPL_APPLIANCE },
				new String[] { "z/OS", "OS/2", "UNIX", "OS/400", "Windows", "Windows", "OpenVMS", "NonStop",
						"VSE", "Appliance" });
		integerMap("QueueType", "Unknown", new int[] { MQQT_LOCAL, MQQT_MODEL, MQQT_ALIAS, MQQT_REMOTE, MQQT_CLUSTER },
				new String[] { "Local", "Model", "Alias", "Remote", "Cluster" });
		integerMap("QueueUsage", "Unknown", new int[] { MQUS_NORMAL, MQUS_TRANSMISSION },
				new String[] { "Normal", "Transmission" });
		integerMap("Inhibit", "Unknown", new int[] { MQQA_GET_ALLOWED, MQQA_GET_INHIBITED },
				new String[] { "Allowed", "Inhibited" });
		integerMap("DefinitionType", "Unknown", new int[] { MQQDT_PREDEFINED, MQQDT_PERMANENT_DYNAMIC,
				MQQDT_TEMPORARY_DYNAMIC, MQQDT_SHARED_DYNAMIC },
				new String[] { "Predefined", "Permanent Dynamic", "Temporary Dynamic", "Shared Dynamic" });
		integerMap("DefaultBind", "Unknown", new int[] { MQBND_BIND_ON_OPEN, MQBND_BIND_NOT_FIXED, MQBND_BIND_ON_GROUP },
				new String[] { "On Open", "Not Fixed", "On Group" });
		// The normal type reads "Partial Repository" and the repository type reads "Full
		// Repository".
		integerMap("QMgrType", "Unknown", new int[] { MQQMT_NORMAL, MQQMT_REPOSITORY },
				new String[] { "Partial Repository", "Full Repository" });
		integerMap("Suspend", "Unknown", new int[] { MQSUS_NO, MQSUS_YES }, new String[] { "No", "Yes" });
		integerMap("ChannelType", "Unknown", new int[] { MQCHT_SENDER, MQCHT_SERVER, MQCHT_RECEIVER,
				MQCHT_REQUESTER, MQCHT_CLNTCONN, MQCHT_SVRCONN, MQCHT_CLUSRCVR, MQCHT_CLUSSDR, MQCHT_MQTT, MQCHT_AMQP },
				new String[] { "Sender", "Server", "Receiver", "Requester", "Client Connection", "Server Connection",
						"Cluster Receiver", "Cluster Sender", "Telemetry", "AMQP" });
		integerMap("ChannelStatus", "Unknown", new int[] { MQCHS_INACTIVE, MQCHS_BINDING, MQCHS_STARTING,
				MQCHS_RUNNING, MQCHS_STOPPING, MQCHS_RETRYING, MQCHS_STOPPED, MQCHS_REQUESTING, MQCHS_PAUSED,
				MQCHS_DISCONNECTED, MQCHS_INITIALIZING, MQCHS_SWITCHING },
				new String[] { "Inactive", "Binding", "Starting", "Running", "Stopping", "Retrying", "Stopped",
						"Requesting", "Paused", "Disconnected", "Initializing", "Switching" });
		integerMap("ChannelDisposition", "Unknown", new int[] { MQCHLD_PRIVATE, MQCHLD_SHARED, MQCHLD_FIXSHARED },
				new String[] { "Private", "Shared", "Fixed Shared" });
		// Only the special values have a name; the intervals themselves are reported as numbers.
		integerMap("KeepAlive", INTEGER_MAP_USE_STRING_VALUE_FOR_UNKNOWN, new int[] { MQKAI_AUTO }, new String[] { "Auto" });

		// Namelists: the names feed the cluster state of the other contexts.
		traceInfo(MQNameListTraceInfo, MQCA_NAMES, ":Names", 4, false, null, 2);
		// Visibility 3 shows the description only at the full level.
		traceInfo(MQNameListTraceInfo, MQCA_NAMELIST_DESC, ":Description", 0, false, null, 3);
		// Inquires every namelist ("*") with all attributes; each entry is named by
		// MQCA_NAMELIST_NAME and reported under "|Namelists" with no cluster category.
		context(MQNameListContext, MQCMD_INQUIRE_NAMELIST, new PCFParameter[] { new MQCFST(MQCA_NAMELIST_NAME, "*"),
				new MQCFIL(MQIACF_NAMELIST_ATTRS, new int[] { MQIACF_ALL }) }, MQCA_NAMELIST_NAME, MQNameListTraceInfo,
				true, false, "|Namelists", null, SYSTEM_FILTERS);

		// Cluster queue managers: this queue manager's own entry in each of its clusters.
		MQClusterQMTraceInfo.put(new Integer(MQIACF_Q_MGR_TYPE), new MQTraceInfo(MQIACF_Q_MGR_TYPE,
				":Repository Type", 2, false, "QMgrType", 2, "", true, false, false));
		// Written as a direct put because these entries pass three trailing flags after "";
		// traceInfo() always stops at "".
		MQClusterQMTraceInfo.put(new Integer(MQIACF_SUSPEND), new MQTraceInfo(MQIACF_SUSPEND,
				":Suspended", 2, true, "Suspend", 2, "", true, false, false));
		MQClusterQMTraceInfo.put(new Integer(MQCACH_CONNECTION_NAME), new MQTraceInfo(MQCACH_CONNECTION_NAME,
				":Connection Name", 0, false, null, 3, "", true, false, false));
		MQClusterQMTraceInfo.put(new Integer(MQIACH_CHANNEL_STATUS), new MQTraceInfo(MQIACH_CHANNEL_STATUS,
				":Channel Status", 2, true, "ChannelStatus", 2, "", true, false, false));
		// Empty categories and a null filter list, unlike the namelist context; the context is
		// marked dynamic.
		context(MQClusterQueueManagerContext, MQCMD_INQUIRE_CLUSTER_Q_MGR, new PCFParameter[] {
				new MQCFST(MQCA_CLUSTER_Q_MGR_NAME, "*"), new MQCFIL(MQIACF_CLUSTER_Q_MGR_ATTRS, new int[] { MQIACF_ALL }) },
				MQCA_CLUSTER_Q_MGR_NAME, MQClusterQMTraceInfo, false, true, "", "", null);

		// The queue manager's attributes. 33333 is its availability, reported under Last Check.
		traceInfo(MQQueueManagerTraceInfo, MQCA_Q_MGR_DESC, ":Description", 0, false, null, 2);
		// Value type 2 with the "Platform" table reports the code and its name, at minimum
		// visibility.
		MQQueueManagerTraceInfo.put(new Integer(MQIA_PLATFORM), new MQTraceInfo(MQIA_PLATFORM, ":Platform", 2, false,
				"Platform", 1, "", true, true, false));
		// Value type 1 reports the character set id as a plain number.
		traceInfo(MQQueueManagerTraceInfo, MQIA_CODED_CHAR_SET_ID, ":Character Set", 1, false, null, 2);
		traceInfo(MQQueueManagerTraceInfo, MQCA_DEAD_LETTER_Q_NAME, ":Dead Letter Queue Name", 0, false, null, 2);
		traceInfo(MQQueueManagerTraceInfo, MQCA_COMMAND_INPUT_Q_NAME, ":Command Input Queue Name", 0, false, null, 3);
		traceInfo(MQQueueManagerTraceInfo, MQIA_MAX_HANDLES, ":Maximum Handles", 1, false, null, 3);
		traceInfo(MQQueueManagerTraceInfo, MQIA_MAX_MSG_LENGTH, ":Maximum Message Length", 1, false, null, 3);
		traceInfo(MQQueueManagerTraceInfo, MQIA_MAX_UNCOMMITTED_MSGS, ":Maximum Uncommitted Messages", 1, false, null, 3);
		MQQueueManagerTraceInfo.put(new Integer(MQCA_REPOSITORY_NAME), new MQTraceInfo(MQCA_REPOSITORY_NAME,
				":Repository Cluster Name", 0, false, null, 2, "", true, true, false));
		MQQueueManagerTraceInfo.put(new Integer(MQCA_REPOSITORY_NAMELIST), new MQTraceInfo(MQCA_REPOSITORY_NAMELIST,
				":Repository Cluster Namelist", 0, false, null, 3, "", true, true, false));
		// Computed id 33333 uses the longer constructor with four trailing flags, as in the status
		// context, and decodes with the same "QMStatus" names.
		MQQueueManagerTraceInfo.put(new Integer(33333), new MQTraceInfo(33333, ":Queue Manager Status", 2, true,
				"QMStatus", 1, "", false, false, false, true));
		// Only the attribute list is sent, with no name parameter; MQCA_Q_MGR_NAME names the
		// entry.
		context(MQQueueManagerContext, MQCMD_INQUIRE_Q_MGR, new PCFParameter[] {
				new MQCFIL(MQIACF_Q_MGR_ATTRS, new int[] { MQIACF_ALL }) }, MQCA_Q_MGR_NAME, MQQueueManagerTraceInfo,
				false, false, "", "", null);

		// The queue manager's status; not on z/OS.
		MQQueueManagerStatusTraceInfo.put(new Integer(MQIACF_Q_MGR_STATUS), new MQTraceInfo(MQIACF_Q_MGR_STATUS,
				":Queue Manager Status", 2, true, "QMStatus", 1, "", true, true, false));
		MQQueueManagerStatusTraceInfo.put(new Integer(33333), new MQTraceInfo(33333, ":Queue Manager Status", 2, true,
				"QMStatus", 1, "", false, false, false, true));
		// Decoded with ServiceStatus, so codes 0 and 5 both read "Stopped".
		traceInfo(MQQueueManagerStatusTraceInfo, MQIACF_CHINIT_STATUS, ":Channel Initiator Status", 2, true, "ServiceStatus", 1);
		traceInfo(MQQueueManagerStatusTraceInfo, MQIACF_CMD_SERVER_STATUS, ":Command Server Status", 2, true, "ServiceStatus", 1);
		// A dynamic plain number, shown from the recommended level.
		traceInfo(MQQueueManagerStatusTraceInfo, MQIACF_CONNECTION_COUNT, ":Connection Count", 1, true, null, 2);
		traceInfo(MQQueueManagerStatusTraceInfo, MQCACF_Q_MGR_START_DATE, ":Start Date", 0, false, null, 2);
		traceInfo(MQQueueManagerStatusTraceInfo, MQCACF_Q_MGR_START_TIME, ":Start Time", 0, false, null, 2);
		// Same component id as the queue manager context but a status inquiry, marked dynamic and
		// reported under "|Status".
		context(MQQueueManagerStatusContext, MQCMD_INQUIRE_Q_MGR_STATUS, new PCFParameter[] {
				new MQCFIL(MQIACF_Q_MGR_STATUS_ATTRS, new int[] { MQIACF_ALL }) }, MQCA_Q_MGR_NAME,
				MQQueueManagerStatusTraceInfo, false, true, "|Status", "", null);
		// Skipped on z/OS, while the next three contexts are z/OS only.
		MQQueueManagerStatusContext.setZOSUnsupported(true);

		// The channel initiator; z/OS only.
		traceInfo(MQManagerChannelInitiatorTraceInfo, MQIACF_CHINIT_STATUS, ":Channel Initiator Status", 2, true, "ServiceStatus", 1);
		// Counts here are dynamic numbers at recommended visibility.
		traceInfo(MQManagerChannelInitiatorTraceInfo, MQIACH_CURRENT_CHL, ":Current Channels", 1, true, null, 2);
		traceInfo(MQManagerChannelInitiatorTraceInfo, MQIACH_ACTIVE_CHL, ":Active Channels", 1, true, null, 2);
		traceInfo(MQManagerChannelInitiatorTraceInfo, MQIACH_ADAPS_STARTED, ":Adapters Started", 1, true, null, 3);
		traceInfo(MQManagerChannelInitiatorTraceInfo, MQIACH_DISPS_STARTED, ":Dispatchers Started", 1, true, null, 3);
		// Null parameters and component id -1: the inquiry sends no arguments, and context() first
		// builds the header set {-1}.
		context(MQManagerChannelInitiatorContext, MQCMD_INQUIRE_CHANNEL_INIT, null, -1,
				MQManagerChannelInitiatorTraceInfo, false, true, "|Channel Initiator", "", null);
		// Replaces that {-1} set, so the initiator status parameter heads each response entry
		// instead.
		MQManagerChannelInitiatorContext.setResponseHeaderItemPCFParameterIdentifiers(set(new int[] { MQIACF_CHINIT_STATUS }));
		MQManagerChannelInitiatorContext.setZOSSpecific(true);

		// Pagesets and buffer pools; z/OS only. The usage type tells which of the two an entry is.
		traceInfo(MQManagerUsageTraceInfo, MQIACF_USAGE_TOTAL_PAGES, ":Total Pages", 1, true, null, 2);
		// Page and buffer counts share one map, whichever usage type an entry has.
		traceInfo(MQManagerUsageTraceInfo, MQIACF_USAGE_UNUSED_PAGES, ":Unused Pages", 1, true, null, 2);
		traceInfo(MQManagerUsageTraceInfo, MQIACF_USAGE_EXPAND_COUNT, ":Expansion Count", 1, true, null, 3);
		traceInfo(MQManagerUsageTraceInfo, MQIACF_USAGE_TOTAL_BUFFERS, ":Total Buffers", 1, true, null, 2);
		traceInfo(MQManagerUsageTraceInfo, MQIACF_USAGE_FREE_BUFF, ":Free Buffers", 1, true, null, 2);
		// MQIACF_ALL as the usage type asks for every kind in one inquiry; component id -1 is
		// replaced right after by the usage type.
		context(MQManagerUsageContext, MQCMD_INQUIRE_USAGE, new PCFParameter[] {
				new MQCFIN(MQIACF_USAGE_TYPE, MQIACF_ALL) }, -1, MQManagerUsageTraceInfo, true, true, "", "", null);
		// Entries are split by MQIACF_USAGE_TYPE.
		MQManagerUsageContext.setResponseHeaderItemPCFParameterIdentifiers(set(new int[] { MQIACF_USAGE_TYPE }));
		MQManagerUsageContext.setZOSSpecific(true);

		// The active log copies; z/OS only.
		traceInfo(MQManagerLogTraceInfo, MQCACF_DATA_SET_NAME, ":Data Set Name", 0, false, null, 3);
		traceInfo(MQManagerLogTraceInfo, MQIACF_SYSP_LOG_USED, ":Percent Used", 1, true, null, 2);
		traceInfo(MQManagerLogTraceInfo, MQIACF_SYSP_TOTAL_LOGS, ":Total Logs", 1, true, null, 3);
		// Sent without parameters; entries are named by the log copy number and reported under
		// "|Logs".
		context(MQManagerLogContext, MQCMD_INQUIRE_LOG, null, MQIACF_SYSP_LOG_COPY, MQManagerLogTraceInfo, true, true,
				"|Logs", "", null);
		MQManagerLogContext.setZOSSpecific(true);

		// Queues: the definitions (contexts 7, 13, 14), their depth every cycle (15) and, in the
		// cluster and workload trees, the queues a cluster holds.
		traceInfo(MQQueueTraceInfo, MQCA_Q_DESC, ":Description", 0, false, null, 3);
		// Queue type is shown at minimum visibility with its name from the "QueueType" table.
		traceInfo(MQQueueTraceInfo, MQIA_Q_TYPE, ":Queue Type", 2, false, "QueueType", 1);
		traceInfo(MQQueueTraceInfo, MQIA_USAGE, ":Usage", 2, false, "QueueUsage", 2);
		traceInfo(MQQueueTraceInfo, MQIA_DEFINITION_TYPE, ":Definition Type", 2, false, "DefinitionType", 3);
		// The get and put inhibit flags share the "Inhibit" table.
		traceInfo(MQQueueTraceInfo, MQIA_INHIBIT_GET, ":Get Inhibited", 2, false, "Inhibit", 2);
		traceInfo(MQQueueTraceInfo, MQIA_INHIBIT_PUT, ":Put Inhibited", 2, false, "Inhibit", 2);
		traceInfo(MQQueueTraceInfo, MQCA_BASE_Q_NAME, ":Base Queue Name", 0, false, null, 2);
		traceInfo(MQQueueTraceInfo, MQCA_REMOTE_Q_MGR_NAME, ":Remote Queue Manager Name", 0, false, null, 2);
		traceInfo(MQQueueTraceInfo, MQCA_REMOTE_Q_NAME, ":Remote Queue Name", 0, false, null, 2);
		traceInfo(MQQueueTraceInfo, MQCA_XMIT_Q_NAME, ":Transmission Queue", 0, false, null, 2);
		// Longer constructor form; current depth is dynamic and shown at minimum visibility.
		MQQueueTraceInfo.put(new Integer(MQIA_CURRENT_Q_DEPTH), new MQTraceInfo(MQIA_CURRENT_Q_DEPTH,
				":Current Depth", 1, true, null, 1, "", true, true, true));
		MQQueueTraceInfo.put(new Integer(MQIA_MAX_Q_DEPTH), new MQTraceInfo(MQIA_MAX_Q_DEPTH,
				":Maximum Depth", 1, false, null, 1, "", true, true, false));
		// Computed id 22222 has no PCF parameter to read; it is filled by the tracers.
		MQQueueTraceInfo.put(new Integer(22222), new MQTraceInfo(22222, ":Percent Full", 1, true, null, 1, "", true,
				true, true));
		// Base queue context: every queue with all attributes, with no dynamic flag, reporting
		// under "|Queues" or "|Cluster Queues".
		context(MQQueueContext, MQCMD_INQUIRE_Q, new PCFParameter[] { new MQCFST(MQCA_Q_NAME, "*"),
				new MQCFIL(MQIACF_Q_ATTRS, new int[] { MQIACF_ALL }) }, MQCA_Q_NAME, MQQueueTraceInfo, true, false,
				"|Queues", "|Cluster Queues", QUEUE_FILTERS);
		// Without dynamic queues: the predefined ones, then those that are not local.
		context(MQQueuePredefinedContext, MQCMD_INQUIRE_Q, new PCFParameter[] { new MQCFST(MQCA_Q_NAME, "*"),
				new MQCFIL(MQIACF_Q_ATTRS, new int[] { MQIACF_ALL }),
				new MQCFIF(MQIA_DEFINITION_TYPE, MQCFOP_EQUAL, MQQDT_PREDEFINED) }, MQCA_Q_NAME, MQQueueTraceInfo,
				true, false, "|Queues", "|Cluster Queues", QUEUE_FILTERS);
		// MQCFIF adds a filter, here queue type not equal to local; the context above filters on
		// definition type equal to predefined.
		context(MQQueueNotLocalContext, MQCMD_INQUIRE_Q, new PCFParameter[] { new MQCFST(MQCA_Q_NAME, "*"),
				new MQCFIL(MQIACF_Q_ATTRS, new int[] { MQIACF_ALL }),
				new MQCFIF(MQIA_Q_TYPE, MQCFOP_NOT_EQUAL, MQQT_LOCAL) }, MQCA_Q_NAME, MQQueueTraceInfo,
				true, false, "|Queues", "|Cluster Queues", QUEUE_FILTERS);
		// Depth-only inquiry on local queues that asks for just the two depth attributes, though
		// the whole MQQueueTraceInfo map is attached; unlike the definition contexts it is
		// dynamic.
		context(MQQueueCQDContext, MQCMD_INQUIRE_Q, new PCFParameter[] { new MQCFST(MQCA_Q_NAME, "*"),
				new MQCFIN(MQIA_Q_TYPE, MQQT_LOCAL),
				new MQCFIL(MQIACF_Q_ATTRS, new int[] { MQIA_CURRENT_Q_DEPTH, MQIA_MAX_Q_DEPTH }) }, MQCA_Q_NAME,
				MQQueueTraceInfo, true, true, "|Queues", "|Cluster Queues", QUEUE_FILTERS);

		// The status of the open queues.
		MQQueueStatusTraceInfo.put(new Integer(MQIA_CURRENT_Q_DEPTH), new MQTraceInfo(MQIA_CURRENT_Q_DEPTH,
				":Current Depth", 1, true, null, 1, "", true, true, true));
		// Open counts are dynamic numbers at recommended visibility.
		traceInfo(MQQueueStatusTraceInfo, MQIA_OPEN_INPUT_COUNT, ":Open Input Count", 1, true, null, 2);
		traceInfo(MQQueueStatusTraceInfo, MQIA_OPEN_OUTPUT_COUNT, ":Open Output Count", 1, true, null, 2);
		traceInfo(MQQueueStatusTraceInfo, MQIACF_UNCOMMITTED_MSGS, ":Uncommitted Messages", 1, true, null, 3);
		// The PCF value is in seconds, as the name states.
		traceInfo(MQQueueStatusTraceInfo, MQIACF_OLDEST_MSG_AGE, ":Oldest Message Age (sec)", 1, true, null, 2);
		// Computed ids 22223 to 22225 hold the maxima named by the metrics, over 1, 6 and 24
		// hours.
		traceInfo(MQQueueStatusTraceInfo, 22223, ":Oldest Message Age 1 Hour Maximum (sec)", 1, true, null, 3);
		traceInfo(MQQueueStatusTraceInfo, 22224, ":Oldest Message Age 6 Hours Maximum (sec)", 1, true, null, 3);
		traceInfo(MQQueueStatusTraceInfo, 22225, ":Oldest Message Age 24 Hours Maximum (sec)", 1, true, null, 3);
		// Value type 5: the on-queue time pair.
		traceInfo(MQQueueStatusTraceInfo, MQIACF_Q_TIME_INDICATOR, ":On Queue Time (ms)", 5, true, null, 2);
		traceInfo(MQQueueStatusTraceInfo, MQCACF_LAST_GET_DATE, ":Last Get Date", 0, true, null, 3);
		traceInfo(MQQueueStatusTraceInfo, MQCACF_LAST_GET_TIME, ":Last Get Time", 0, true, null, 3);
		traceInfo(MQQueueStatusTraceInfo, MQCACF_LAST_PUT_DATE, ":Last Put Date", 0, true, null, 3);
		traceInfo(MQQueueStatusTraceInfo, MQCACF_LAST_PUT_TIME, ":Last Put Time", 0, true, null, 3);
		// Asks for queue-level status entries via MQIACF_Q_STATUS, with all status attributes.
		context(MQQueueStatusContext, MQCMD_INQUIRE_Q_STATUS, new PCFParameter[] { new MQCFST(MQCA_Q_NAME, "*"),
				new MQCFIN(MQIACF_Q_STATUS_TYPE, MQIACF_Q_STATUS),
				new MQCFIL(MQIACF_Q_STATUS_ATTRS, new int[] { MQIACF_ALL }) }, MQCA_Q_NAME, MQQueueStatusTraceInfo,
				true, true, "|Queues", "|Cluster Queues", QUEUE_FILTERS);

		// The cluster queues this queue manager hosts.
		MQClusterQueueTraceInfo.put(new Integer(MQIA_DEF_BIND), new MQTraceInfo(MQIA_DEF_BIND, ":Default Bind", 2,
				false, "DefaultBind", 2, "", true, false, false));
		// Cluster queue entries carry the hosting queue manager's name, shown only at full
		// visibility.
		MQClusterQueueTraceInfo.put(new Integer(MQCA_CLUSTER_Q_MGR_NAME), new MQTraceInfo(MQCA_CLUSTER_Q_MGR_NAME,
				":Cluster Queue Manager Name", 0, false, null, 3, "", true, false, false));
		// Restricted to cluster queues and using MQClusterQueueTraceInfo instead of the general
		// queue map.
		context(MQClusterQueueContext, MQCMD_INQUIRE_Q, new PCFParameter[] { new MQCFST(MQCA_Q_NAME, "*"),
				new MQCFIN(MQIA_Q_TYPE, MQQT_CLUSTER), new MQCFIL(MQIACF_Q_ATTRS, new int[] { MQIACF_ALL }) },
				MQCA_Q_NAME, MQClusterQueueTraceInfo, true, false, "|Queues", "|Cluster Queues", QUEUE_FILTERS);
		// An entry is complete once the queue manager hosting it is known.
		MQClusterQueueContext.setResponseHeaderItemPCFParameterIdentifiers(set(new int[] { MQCA_Q_NAME, MQCA_CLUSTER_Q_MGR_NAME }));

		// Channel definitions.
		traceInfo(MQChannelGeneralAndClusterTraceInfo, MQCACH_DESC, ":Description", 0, false, null, 3);
		// Channel type is shown at minimum visibility with its name.
		MQChannelGeneralAndClusterTraceInfo.put(new Integer(MQIACH_CHANNEL_TYPE), new MQTraceInfo(MQIACH_CHANNEL_TYPE,
				":Channel Type", 2, false, "ChannelType", 1, "", true, true, false));
		MQChannelGeneralAndClusterTraceInfo.put(new Integer(MQCACH_CONNECTION_NAME), new MQTraceInfo(
				MQCACH_CONNECTION_NAME, ":Connection Name", 0, false, null, 2, "", true, true, false));
		traceInfo(MQChannelGeneralAndClusterTraceInfo, MQCACH_XMIT_Q_NAME, ":Transmission Queue Name", 0, false, null, 2);
		traceInfo(MQChannelGeneralAndClusterTraceInfo, MQIACH_DISC_INTERVAL, ":Disconnect Interval", 1, false, null, 3);
		// Channel definitions use only the "SYSTEM." filter and report under "|Channels" in both
		// trees.
		context(MQChannelContext, MQCMD_INQUIRE_CHANNEL, new PCFParameter[] { new MQCFST(MQCACH_CHANNEL_NAME, "*"),
				new MQCFIL(MQIACF_CHANNEL_ATTRS, new int[] { MQIACF_ALL }) }, MQCACH_CHANNEL_NAME,
				MQChannelGeneralAndClusterTraceInfo, true, false, "|Channels", "|Channels", SYSTEM_FILTERS);

		// The current channel instances. 22550 is the number of instances of a channel.
		MQChannelStatusTraceInfo.put(new Integer(MQIACH_CHANNEL_STATUS), new MQTraceInfo(MQIACH_CHANNEL_STATUS,
				":Channel Status", 2, true, "ChannelStatus", 1, "", true, true, false));
		// Type is repeated here so status entries carry it without the definition inquiry.
		MQChannelStatusTraceInfo.put(new Integer(MQIACH_CHANNEL_TYPE), new MQTraceInfo(MQIACH_CHANNEL_TYPE,
				":Channel Type", 2, false, "ChannelType", 1, "", true, true, false));
		traceInfo(MQChannelStatusTraceInfo, MQCACH_XMIT_Q_NAME, ":Transmission Queue Name", 0, true, null, 2);
		traceInfo(MQChannelStatusTraceInfo, MQCA_REMOTE_Q_MGR_NAME, ":Remote Queue Manager Name", 0, true, null, 2);
		traceInfo(MQChannelStatusTraceInfo, MQIACH_MSGS, ":Messages", 1, true, null, 1);
		traceInfo(MQChannelStatusTraceInfo, MQIACH_BYTES_SENT, ":Bytes Sent", 1, true, null, 2);
		traceInfo(MQChannelStatusTraceInfo, MQIACH_BYTES_RECEIVED, ":Bytes Received", 1, true, null, 2);
		traceInfo(MQChannelStatusTraceInfo, MQIACH_BATCHES, ":Batches", 1, true, null, 2);
		traceInfo(MQChannelStatusTraceInfo, MQIACH_BUFFERS_SENT, ":Buffers Sent", 1, true, null, 3);
		traceInfo(MQChannelStatusTraceInfo, MQIACH_BUFFERS_RECEIVED, ":Buffers Received", 1, true, null, 3);
		traceInfo(MQChannelStatusTraceInfo, MQIACH_CURRENT_MSGS, ":In-doubt Messages", 1, true, null, 3);
		traceInfo(MQChannelStatusTraceInfo, MQCACH_LAST_MSG_DATE, ":Last Message Date", 0, true, null, 2);
		traceInfo(MQChannelStatusTraceInfo, MQCACH_LAST_MSG_TIME, ":Last Message Time", 0, true, null, 2);
		// Computed id 22550 sits beside the per-instance PCF values.
		traceInfo(MQChannelStatusTraceInfo, 22550, ":Channel Instances", 1, true, null, 2);
		traceInfo(MQChannelStatusTraceInfo, MQIACH_CHANNEL_DISP, ":Channel Disposition", 2, true, "ChannelDisposition", 3);
		traceInfo(MQChannelStatusTraceInfo, MQCACH_SSL_CERT_USER_ID, ":SSL Certificate User ID", 0, true, null, 3);
		// Value type 3 with the KeepAlive table: MQKAI_AUTO reads "Auto", and any real interval
		// stays a number because that table's default is the marker string.
		traceInfo(MQChannelStatusTraceInfo, MQIACH_KEEP_ALIVE_INTERVAL, ":Keep Alive Interval", 3, true, "KeepAlive", 3);
		traceInfo(MQChannelStatusTraceInfo, MQIACH_BATCH_SIZE, ":Batch Size", 1, true, null, 3);
		// Only current channel instances are asked for, via MQOT_CURRENT_CHANNEL.
		context(MQChannelStatusContext, MQCMD_INQUIRE_CHANNEL_STATUS, new PCFParameter[] {
				new MQCFST(MQCACH_CHANNEL_NAME, "*"), new MQCFIN(MQIACH_CHANNEL_INSTANCE_TYPE, MQOT_CURRENT_CHANNEL),
				new MQCFIL(MQIACH_CHANNEL_INSTANCE_ATTRS, new int[] { MQIACF_ALL }) }, MQCACH_CHANNEL_NAME,
				MQChannelStatusTraceInfo, true, true, "|Channels", "|Channels", SYSTEM_FILTERS);

		// Queue statistics, reset on every inquiry. 22226 to 22233 are the dequeue and enqueue
		// counts over the last minute, hour, 6 and 24 hours, 22234 their difference.
		MQQueueStatisticsTraceInfo.put(new Integer(MQIA_MSG_ENQ_COUNT), new MQTraceInfo(MQIA_MSG_ENQ_COUNT,
				":Enqueue Count", 6, true, null, 2, "", true, true, true));
		// Value type 6 makes both counts per-interval counters.
		MQQueueStatisticsTraceInfo.put(new Integer(MQIA_MSG_DEQ_COUNT), new MQTraceInfo(MQIA_MSG_DEQ_COUNT,
				":Dequeue Count", 6, true, null, 2, "", true, true, true));
		// High depth and time since reset are plain dynamic numbers.
		traceInfo(MQQueueStatisticsTraceInfo, MQIA_HIGH_Q_DEPTH, ":High Queue Depth", 1, true, null, 2);
		traceInfo(MQQueueStatisticsTraceInfo, MQIA_TIME_SINCE_RESET, ":Time Since Reset (sec)", 1, true, null, 3);
		// Ids come from the window index: i=0 gives 22226 "Dequeue Count 1 Minute" and 22230
		// "Enqueue Count 1 Minute", and i=3 gives 22229 and 22233 for "24 Hours".
		String[] windows = { "1 Minute", "1 Hour", "6 Hours", "24 Hours" };
		for (int i = 0; i < windows.length; i++) {
			traceInfo(MQQueueStatisticsTraceInfo, 22226 + i, ":Dequeue Count " + windows[i], 1, true, null, 3);
			traceInfo(MQQueueStatisticsTraceInfo, 22230 + i, ":Enqueue Count " + windows[i], 1, true, null, 3);
		}
		// 22234 is the id right after the last enqueue window.
		traceInfo(MQQueueStatisticsTraceInfo, 22234, ":Rate of Queuing", 1, true, null, 3);
		// Only the queue name pattern is sent; MQCA_Q_NAME names each entry.
		context(MQQueueStatisticsContext, MQCMD_RESET_Q_STATS, new PCFParameter[] { new MQCFST(MQCA_Q_NAME, "*") },
				MQCA_Q_NAME, MQQueueStatisticsTraceInfo, true, true, "|Queues", "|Cluster Queues", QUEUE_FILTERS);
		// The counts are held until the time since the last reset is known.
		MQQueueStatisticsContext.setResponseHeaderItemPCFParameterIdentifiers(set(new int[] { MQCA_Q_NAME, MQIA_TIME_SINCE_RESET }));
	}

	/**
	 * Pairs codes with names by index, so names must be at least as long as codes or class
	 * initialization fails with ArrayIndexOutOfBoundsException; a repeated key replaces the
	 * earlier table in IntegerMaps.
	 */
	private static void integerMap(String key, String defaultValue, int[] codes, String[] names) {
		// The default is what unnamed codes fall back to; only the marker instance switches to
		// numbers, not an equal string.
		MQIntegerMap integerMap = new MQIntegerMap(key, defaultValue);
		for (int i = 0; i < codes.length; i++) {
			integerMap.addToMap(codes[i], names[i]);
		}
		IntegerMaps.put(key, integerMap);
	}

	/**
	 * A metric of the normal tree only.
	 */
	private static void traceInfo(Map traceInfoMap, int pcfId, String metricName, int valueType, boolean dynamic,
			String integerMapKey, int visibility) {
		// The boxed id is the key, so a later call for the same id replaces the entry; every
		// metric made here gets the trailing "".
		traceInfoMap.put(new Integer(pcfId), new MQTraceInfo(pcfId, metricName, valueType, dynamic, integerMapKey,
				visibility, ""));
	}

	/**
	 * Boxes the ids so the set matches Integer lookups by equals; duplicate ids collapse into one.
	 */
	private static HashSet set(int[] ids) {
		HashSet result = new HashSet();
		for (int i = 0; i < ids.length; i++) {
			result.add(new Integer(ids[i]));
		}
		return result;
	}

	/**
	 * The component id also heads each response entry.
	 */
	private static void context(MQContext context, int inquiryKey, PCFParameter[] parameters, int componentId,
			Map traceInfoMap, boolean reportHighlevelQMName, boolean dynamic, String normalCategory,
			String clusterCategory, String[] filters) {
		context.setInquiryKey(inquiryKey);
		// May be null, as for the channel initiator and log contexts.
		context.setInquiryParameters(parameters);
		context.setComponentPCFParameterIdentifier(componentId);
		// Default header set holding just the component id, e.g. {-1} where there is none; callers
		// needing more ids replace it afterwards.
		context.setResponseHeaderItemPCFParameterIdentifiers(set(new int[] { componentId }));
		context.setTraceInfoMap(traceInfoMap);
		// The flag value comes from each call, e.g. true for namelists and false for the queue
		// manager.
		context.setReportHighlevelQMName(reportHighlevelQMName);
		context.setDynamicPCFQuery(dynamic);
		context.setMetricComponent(METRIC_COMPONENT);
		context.setNormalMetricCategory(normalCategory);
		context.setClusterMetricCategory(clusterCategory);
		// May be null, as for the queue manager and cluster queue manager contexts.
		context.setComponentName_Filters(filters);
	}
}
