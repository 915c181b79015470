package com.dorratra.introscope.spec.server.transactiontrace;

/**
 * Holds only static constants: filter type IDs, trace parameter keys, trace type symbols and agent
 * property names.
 */
public abstract class KTransactionTraceConstants {

	/**
	 * Filter type IDs are written into serialized filters and told apart on read, so each value
	 * must stay unique and never be renumbered.
	 */
	public static final int kThresholdFilterType = 1;
	public static final int kParameterValueFilterType = 2;
	public static final int kAndFilterType = 3;
	public static final int kErrorFilterType = 4;
	public static final int kOrFilterType = 5;
	public static final int kNotFilterType = 6;
	public static final int kTypeFilterType = 7;
	public static final int kResourceFilterType = 8;
	/**
	 * kTypeFilterType and kResourceFilterType do not appear in kAgentTransactionTraceFilterTypes
	 * below.
	 */
	public static final int kCEMBusTransFilterType = 9;

	/**
	 * Array of filter IDs that the agent knows how to deserialize.
	 */
	public static final int[] kAgentTransactionTraceFilterTypes = {
		ThresholdTransactionTraceFilter.getFilterType(),
		ParameterValueTransactionTraceFilter.getFilterType(),
		AndTransactionTraceFilter.getFilterType(),
		ErrorTransactionTraceFilter.getFilterType(),
		OrTransactionTraceFilter.getFilterType(),
		CEMBusinessTransactionTraceFilter.getFilterType(),
		NotTransactionTraceFilter.getFilterType()
	};

	/**
	 * The default number of milliseconds an http session can stay inactive before it's timed out.  10 minutes.
	 */
	public static final long kDefaultSessionTimeoutPeriodMillis = 10 * 60 * 1000;
	/**
	 * 12 * 60 * 60 * 1000 = 43,200,000 ms. The product fits in int arithmetic before it is widened
	 * to long, but a larger int product would overflow first.
	 */
	public static final long kMaxSessionTimeoutPeriodMillis = 12 * 60 * 60 * 1000; // 12 hours

	/**
	 * Prefix for correlation keys.
	 */
	public static final String kCorrelationKeyPrefix = "Cor";

	/**
	 * These strings are the names stored as trace parameters, so changing one changes what readers
	 * of existing traces look up.
	 */
	public static final String kRemoteAddressParameterKey = "Remote Address";
    public static final String kAcceptLanguageParameterKey = "Accept Language";
	public static final String kUserIDParameterKey = "User ID";
	public static final String kSessionIDParameterKey = "Session ID";
	public static final String kServletContextNameParameterKey = "Application Name";
	public static final String kWebXmlParameterKey = "web.xml";
	public static final String kStrutsConfigXmlParameterKey = "struts-config.xml";
	public static final String kContextPathParameterKey = "Context Path";
	public static final String kSchemeParameterKey = "Scheme";
	public static final String kHttpMethodParameterKey = "HTTP Method";
	public static final String kRemotePortParameterKey = "Remote Port";
	public static final String kServerAddressParameterKey = "Server Address";
	public static final String kServerNameParameterKey = "Server Name";
	public static final String kServerPortParameterKey = "Server Port";
	public static final String kMessageParameterKey ="Message";
	
	public static final String kURLParameterKey = "URL";
    public static final String kURLQueryParameterKey = "URL Query";
    public static final String kURLHeaderParameterKey = "HTTP Header";
    public static final String kXWTGParamKey = "XWTG";

	public static final String kDynamicSQLParameterKey = "Dynamic SQL";
	public static final String kPreparedSQLParameterKey = "Prepared SQL";
	public static final String kCallableSQLParameterKey = "Stored Procedure SQL";
	public static final String kTableAccessSQLParameterKey = "Database Table";
	public static final String kUnknownSQLParameterKey = "SQL";

	public static final String kMethodParameterKey = "Method";
	public static final String kExceptionParameterKey = "Exception";
	public static final String kParameterParameterKey = "Method Call Parameter";
	public static final String kThisParameterKey = "Current Object";
	public static final String kReturnValueParameterKey = "Return Value";

	public static final String kTraceHeaderID = "Trace ID";

	public static final String kThreadNameParameterKey = "Thread Name";
	public static final String kThreadGroupNameParameterKey = "Thread Group Name";

	public static final String kLaunchSessionParameterKey = "LaunchSession";
	public static final String kLaunchSessionWithAgentsKey = "LaunchSessionWithAgents";
	public static final String kDisplayBrowserParameterKey = "HotLink";
	public static final String kShiftAlignmentParameterKey = "ShiftAlignment";
	/**
	 * Parameters whose names start with any of these values are ignored. "DataCreationType" has no
	 * named constant of its own.
	 */
	public static final String[] kIgnoreParametersWithPrefix = new String[] {
		kLaunchSessionParameterKey,
		kDisplayBrowserParameterKey,
		kShiftAlignmentParameterKey,
		"DataCreationType"
	};

	public static final String kSeqNoCrossProcessData = "SeqNoCrossProcessData";

	public static final String kErrorMessageParameterKey = "Error Message";
	public static final String kExtraErrorMessageParameterKey = "Extra Error Message";

	public static final String kTraceTypeParameterKey = "Trace Type";
	public static final String kTraceSubTypeParameterKey = "Trace SubType";
	/**
	 * Values stored under kTraceTypeParameterKey to mark the kind of trace. "LS" and "L" share a
	 * first letter, so callers must compare whole values and not prefixes.
	 */
	public static final String kNormalTraceSymbol = "T";
	public static final String kSampledTraceSymbol = "R";
	public static final String kErrorSnapshotTraceSymbol = "E";
	public static final String kLeakHunterEventTraceSymbol = "L";
	public static final String kLeakHunterStackSnapshotTraceSymbol = "LS";
	public static final String kStallTraceSymbol = "S";
	public static final String kUnknownTraceSymbol = "?";

	public static final String kWhatsInterestingEventSymbol = "WI";
	public static final String kClampingEventSymbol = "CL";
	public static final String kClampingTotalResultsParameterKey = "Total Results";

	/**
	 * Each prefix is followed by the watched header, parameter or attribute name to build the key.
	 * For example, "httprequest.header." plus "Accept" gives "httprequest.header.Accept".
	 */
	public static final String kWatchedHttpRequestHeaderParameterKeyPrefix = "httprequest.header.";
	public static final String kWatchedHttpRequestParameterParameterKeyPrefix = "httprequest.parameter.";
	public static final String kWatchedHttpRequestAttributeParameterKeyPrefix = "httprequest.attribute.";
	public static final String kWatchedHttpSessionAttributeParameterKeyPrefix = "httpsession.attribute.";

	/**
	 * "Referer" is the HTTP header name as spelled in the standard. kReferingURLParameterKey is
	 * the name under which the value is stored in the trace.
	 */
	public static final String kReferingURLHeaderKey = "Referer";
	public static final String kReferingURLParameterKey = "Refering URL";

	public static final String kCorGuidAttributeKey = "x-wily-guid";
	public static final String kCorGuidParameterKey = "CorGUID";

	public static final String kWhatsInterestingDetailsParameterKey = "Details";
	public static final String kWhatsInterestingScopeParameterKey = "Scope";
	public static final String kWhatsInterestingApplicationParameterKey = "Application";
	public static final String kWhatsInterestingIsolatedToParameterKey ="Isolated To";
	public static final String kWhatsInterestingMetricRegexParameterKey ="Metric Pattern";

	public static final String kNormalizedURLParameterKey = "Normalized URL";

	// CEM dynamic transaction tracing 
	public static final String kCEMBizTransactionTTParamName = "CEM Business Transaction";

	public static final String kStoragePolicyParameterKey = "StoragePolicy";

	/**
	 * Allowed values for kStoragePolicyParameterKey.
	 */
	public static final String kStoragePolicy_Always = "always";
	public static final String kStoragePolicy_BestEffort = "besteffort";

  /**
   * The http request parameter key used for showing the number of components that were not shown due to tab clamping.
   */
	public static final String kComponentClampCountNotShown = "Components Not Shown";

  /**
   * If component tab clamping cut off children on the request then indicate it on the request.
   */
	public static final String kComponentClampReachedIndicator = "*";

	/**
	 * Property indicating whether specified extra parameters should be enabled in the http extended servlet tracer.
	 */
	public static final String kExtraParamsEnabledKey = "introscope.agent.HttpServletTracer.extraParametersEnabled";

	/**
	 * Property indicating which extra parameters should be captured for the extended http servlet tracer.
	 */
	public static final String kExtraParamsKey = "introscope.agent.HttpServletTracer.extraParameters";

	/**
	 * Proprety indicating which header parameters should be captured for the extended http servlet tracer.
	 */
	public static final String kHeaderParamsKey = "introscope.agent.HttpServletTracer.headerParameters";

	/**
	 * Header name for the request that contains cookie information.
	 */
	public static final String kCookieHeaderName = "cookie";

	/**
	 * Property indicating which extra parameters should be captured for the cookie data from the extended http servlet tracer.
	 */
	public static final String kCookieParamsKey = "introscope.agent.HttpServletTracer.cookieParameters";

	/**
	 * Method name for the Cookie object that will return the name of the cookie.
	 */
	public static final String kCookieNameMethod = "getName";

	/**
	 * Method name for the Cookie object that will return the value of the cookie.
	 */
	public static final String kCookieValueMethod = "getValue";

	/**
	 * Property indicating whether post parameters would be enabled by the http extended servlet tracer.
	 */
	public static final String kPostParamsEnabledKey = "introscope.agent.HttpServletTracer.postParametersEnabled";

	/**
	 * Property indicating which post parameters should be captured for the http extended servlet tracer.
	 */
	public static final String kPostParamsKey = "introscope.agent.HttpServletTracer.postParameters";

	/**
	 * kBPName and kProcessName hold the same string, so they cannot be told apart once recorded.
	 */
	public static final String kEPservicename = "servicename";
	public static final String kEPnamespace = "namespace";
	public static final String kEPoperationname = "operationname";
	public static final String kBPName = "businessprocess";
	public static final String kMessageServerName = "messageserver";
	public static final String kStateMachine = "businessstatemachine";
	public static final String kProcessName = "businessprocess";
	public static final String kMediationFlow = "mediationflow";
	public static final String kMediationFlowOp = "mediationflowoperation";
	public static final String kAdapterOutBound = "adapternode";

	/**
	 * Property keys for threshold and error filters, separate from the numeric filter type IDs
	 * above.
	 */
	public static final String kThresholdFilterKey = "introscope.transactiontrace.threshold.key";
	public static final String kErrorTransactionTraceFilterKey = "introscope.transactiontrace.errorfilter.key";

	public static final String kCEMForceTrace = "CEM Force Trace";
}
