/*
 * Gathers the string pieces used to build metric names: category names, metric leaf names,
 * placeholders for metrics given invalid names, and Unknown fallbacks. Many constants join a
 * category and a leaf with a colon, for example kGCBytesInUse is "GC Heap:Bytes In Use".
 * MetricPathUtils rejects a colon inside a metric path, so the colon marks where the path ends and
 * the metric name begins, while "|" separates segments within a path, as kAppsCategory shows. The
 * private constructor keeps outside code from instantiating the class, so only its static fields
 * are used.
 */
package com.dorratra.introscope.agent;

public class KMetricNameConstants
{

    // Place holder names for types of metrics
    public static final String kBlamedPrefix = "Called "; 
    /**
     * Unlike kBlamedPrefix above, this value has no trailing space.
     */
    public static final String kNoResourceBlamedPrefix = "Metric";
    
    /**
     * Each kPlaceHolder...Name below starts with this category and a colon; for example,
     * kPlaceHolderIntegerRateName is "Invalid Names:Invalid name given for an integer rate
     * metric". There is one placeholder for each metric type.
     */
    public static final String kPlaceHolderCategory = "Invalid Names";
    public static final String kPlaceHolderIntegerConstantName = kPlaceHolderCategory+":Invalid name given for an integer constant metric";
    public static final String kPlaceHolderLongConstantName = kPlaceHolderCategory +":Invalid name given for a long constant metric";
    public static final String kPlaceHolderStringConstantName = kPlaceHolderCategory +":Invalid name given for a string constant metric";
    public static final String kPlaceHolderDeterministicIntegerName = kPlaceHolderCategory +":Invalid name given for a deterministic integer metric";
    public static final String kPlaceHolderIntegerAverageName = kPlaceHolderCategory +":Invalid name given for an integer duration metric";
    public static final String kPlaceHolderIntegerRateName = kPlaceHolderCategory +":Invalid name given for an integer rate metric";
    public static final String kPlaceHolderIntegerSaturationName = kPlaceHolderCategory +":Invalid name given for an integer saturation metric";
    public static final String kPlaceHolderIntegerFluctuatingCounterName = kPlaceHolderCategory +":Invalid name given for an integer fluctuating counter metric";
    public static final String kPlaceHolderIntegerAggregatingFluctuatingCounterName = kPlaceHolderCategory +":Invalid name given for an aggregating integer fluctuating counter metric";
    public static final String kPlaceHolderIntegerMonotonicallyIncreasingCounterName = kPlaceHolderCategory +":Invalid name given for an integer monotonically increasing counter metric";
    public static final String kPlaceHolderLongAverageName = kPlaceHolderCategory +":Invalid name given for a long duration metric";
    public static final String kPlaceHolderLongFluctuatingCounterName = kPlaceHolderCategory +":Invalid name given for a long fluctuating counter metric";
    public static final String kPlaceHolderLongMonotonicallyIncreasingCounterName = kPlaceHolderCategory +":Invalid name given for a long monotonically increasing counter metric";
    public static final String kPlaceHolderLongIntervalCounterName = kPlaceHolderCategory + ":Invalid name given for a long interval counter metric";
    public static final String kPlaceHolderStringIndividualEventsName = kPlaceHolderCategory +":Invalid name given for a string metric";
    
    /**
     * The two pieces open with " (conflicting type " and close with " )"; note that part two has a
     * space before the closing bracket.
     */
    public static final String kConflictingTypeSuffixPartOne=" (conflicting type ";//NOT NLSable
    public static final String kConflictingTypeSuffixPartTwo=" )";

    /**
     * Unlike the rate, average and count strings below, this leaf has no kMethod counterpart.
     */
    public static final String kTotalMethodInvocationString = "Total Method Invocations";
    public static final String kComponentRateString= "Method Invocations Per Second";
    public static final String kComponentAverageString = "Average Method Invocation Time (ms)";
    public static final String kComponentCountString = "Concurrent Method Invocations";
    /**
     * The three kMethod strings are identical, character for character, to the three kComponent
     * strings above, so metrics named from either set share the same leaf names.
     */
    public static final String kMethodRateString = "Method Invocations Per Second";
    public static final String kMethodAverageString = "Average Method Invocation Time (ms)";
    public static final String kMethodCountString = "Concurrent Method Invocations";
    
    public static final String kResponseRateString = "Responses Per Second";	
	public static final String kResponsesPerInterval = "Responses Per Interval";
	public static final String kResponseAverageString = "Average Response Time (ms)";
	/**
	 * The doubled backslashes in the Java literal give the text "Average Response Time \(ms\)",
	 * which, used as a regular expression, matches the plain "Average Response Time (ms)" of
	 * kResponseAverageString.
	 */
	public static final String kResponseAverageStringEscaped = "Average Response Time \\(ms\\)";
	public static final String kConcurrentInvocations = "Concurrent Invocations";
	public static final String kErrorsPerInterval = "Errors Per Interval";
	/**
	 * Evaluates to ":Errors Per Interval", ready to append to a path so that it names the leaf.
	 */
	public static final String kErrorsMetricSuffix = ":" + kErrorsPerInterval;
	public static final String kStallCount = "Stall Count";
	public static final String kFaultsPerInterval = "SOAP Faults Per Interval";
	/**
	 * These three are lowercase lookup keys rather than display names shown as metric leaves.
	 */
	public static final String kResponseTimeKey = "responsetimemetric";
	public static final String kPerIntervalKey = "perintervalmetric";
	public static final String kConcurrentKey = "concurrentmetric";    
    
    public static final String kSocketCategory = "Sockets";
    public static final String kSocketInputBandwidth = "Input Bandwidth (Bytes Per Second)";
    public static final String kSocketOutputBandwidth = "Output Bandwidth (Bytes Per Second)";
    public static final String kSocketUnknownHost = "Unknown Host";
    public static final String kSocketLocalHost = "localhost";
    public static final String kSocketAcceptsPerInterval = "Accepts Per Interval";
    public static final String kSocketOpensPerInterval = "Opens Per Interval";
    public static final String kSocketClosesPerInterval = "Closes Per Interval";
    public static final String kSocketConcurrentReaders = "Concurrent Readers";
    public static final String kSocketConcurrentWriters = "Concurrent Writers";
    
    public static final String kClientCategory = "Client";
    public static final String kServerCategory = "Server";
    public static final String kBackendsCategory = "Backends";
    public static final String kFrontendsCategory = "Frontends";
    public static final String kEJBKey = "manageejbcontext";
    
    public static final String kUDPCategory = "UDP";
    /**
     * The UDP and file-system bandwidth names already include their category, unlike the socket
     * bandwidth leaves above.
     */
    public static final String kUDPInputBandwidth = kUDPCategory + ":Input Bandwidth (Bytes Per Second)";
    public static final String kUDPOutputBandwidth = kUDPCategory + ":Output Bandwidth (Bytes Per Second)";
 
    public static final String kFileSystemCategory = "File System";
    public static final String kFileInputRate = kFileSystemCategory + ":File Input Rate (Bytes Per Second)";
    public static final String kFileOutputRate = kFileSystemCategory + ":File Output Rate (Bytes Per Second)";
    
    public static final String kThreadsCategory = "Threads";
    public static final String kActiveThreads = "Active Threads";

    public static final String kPortCategory = "Port";
	
    public static final String kUnknownDatabaseDriverName = "Unknown Driver";
	public static final String kQueryRateString= "Queries Per Second";
	public static final String kQueryAverageString = "Average Query Time (ms)";
    public static final String kUpdateRateString= "Updates Per Second";
    public static final String kUpdateAverageString = "Average Update Time (ms)";

    public static final String kCPUCategory = "CPU";
    /**
     * The trailing space means a processor identifier can be appended directly, for example
     * "Processor " + 0 gives "Processor 0".
     */
    public static final String kIndividualCPUCategory = "Processor ";
    public static final String kCPUCount = "Processor Count";
    public static final String kCPUProcessUtilization = "Utilization % (process)";
    public static final String kCPUAggregateUtilization = "Utilization % (aggregate)";
    public static final String kProcessIDMetric = "ProcessID";

    public static final String kLaunchTime = "Launch Time";
    public static final String kVirtualMachine = "Virtual Machine";
	public static final String kJavaVersion = "Java Version";
	public static final String kDotNetVersion = ".NET Version";
	public static final String kAgentBuildAndReleaseVersion = "Build and Release";
    public static final String kHostCategory = "Host";
    /**
     * Evaluates to "Host:Wall Clock Time"; the three Host names follow the category-colon-leaf
     * pattern.
     */
    public static final String kWallClockTime = kHostCategory + ":Wall Clock Time";
    public static final String kOperatingSystem = kHostCategory + ":Operating System";
    public static final String kIPAddress = kHostCategory + ":IP Address";
    
    public static final String kGCHeapCategory = "GC Heap";
    public static final String kGCBytesTotal = kGCHeapCategory + ":Bytes Total";
    public static final String kGCBytesInUse = kGCHeapCategory + ":Bytes In Use";
    
    /**
     * Evaluates to "Frontends|Apps", a two-segment path whose first segment has the same text as
     * kFrontendsCategory.
     */
    public static final String kAppsCategory = "Frontends|" + "Apps";
    public static final String kUnknownAppName = "UnknownApp";
    public static final String kRootContextName = "rootContext";
    public static final String kURLsCategory = "URLs";
    public static final String kUnknownURLName = "UnknownURL";
    
    public static final String kExceptionsCategory = "Exceptions";
    /**
     * The two logs share the Exceptions category and differ only in the caught and thrown leaf
     * names.
     */
    public static final String kCaughtExceptionsLog = kExceptionsCategory + ":Caught Exceptions Log";
    public static final String kThrownExceptionsLog = kExceptionsCategory + ":Thrown Exceptions Log";

    public static final String kSystemOutputCategory = "System Logs";
    public static final String kSystemOutputLog = kSystemOutputCategory + ":Standard Output";
    public static final String kSystemErrorLog = kSystemOutputCategory + ":Standard Error";
    
    public static final String kThresholdMethodTimerOverThresholdCount = "Over Threshold Count";
    public static final String kThresholdMethodTimerUnderThresholdCount = "Under Threshold Count";
    
    public static final String kWebspherePMICategory = "WebSpherePMI";
    /**
     * These Unknown fallbacks share the value "Unknown" but are kept as separate constants for OS,
     * vendor, version and IP address.
     */
    public static final String kUnknownOSName = "Unknown" ;
	public static final String kUnknownVMVendor = "Unknown";
	public static final String kUnknownVMVersion = "Unknown";
	public static final String kUnknownIPAddress = "Unknown";
	public static final String kUnknownJVMArch = "";
	/**
	 * A fixed text used in place of a value whose toString call failed.
	 */
	public static final String kToStringThrewException = "unable to get toString value";
	
	/**
	 * A property key, not a metric name; it is the only introscope.agent key in this class.
	 */
	public static final String kAppNamingKey = "introscope.agent.appnaming"; //$NON-NLS-1$
	
    /**
     * Do not instantiate this class
     */
    private KMetricNameConstants()
    {
       //do nothing 
    }
	
}
