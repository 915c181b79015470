/*
 * Turns traced method invocations into blame points of a shared transaction tree and keeps
 * response time, responses per interval, concurrent invocation, stall and error metrics for each
 * component. A start trace stamps the invocation data and submits it to the transaction structure.
 * getElementOnStartTrace builds an element whose repositories come from the global gatherer.
 * doOnStartTrace stores that element as the start cursor and raises its concurrency counters.
 * getElementOnEndTrace and doOnEndTrace need that stored cursor: they find the start element
 * again, lower concurrency and feed elapsed time into its repositories. Parameters read once in
 * the constructor choose the repository kind and whether contextual, additional, business
 * transaction and debug metrics are made.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.StallFeatureBase;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.ICacheableInvocationDataTracerFactory;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.ACrossCorrelationElement;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IGathererElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;
import com.dorratra.introscope.agent.trace.cas.IStringRepresentable;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure3;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure4;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure5;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructureCAS2;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Acts as tracer, element provider and parameter callback at once, so one instance per probe both
 * builds the transaction elements and updates their metrics when an invocation starts and
 * finishes.
 */
public class BlamePointTracer extends ASingleInstanceTracerFactoryHC implements 
	ITracer, ITransactionElementProvider, ITransactionInstanceProvider, IFactoryLevelParameterCallback,
	ICacheableInvocationDataTracerFactory
{
	/**
	 * Default suffixes, each ":" plus a fixed attribute name, set in the constructor. The
	 * accumulator getters always append these defaults, while the metric-name getters prefer the
	 * renamed suffixes below.
	 */
	private String responseTimeAttrSuffix;
	private String perIntervalAttrSuffix;
	private String concurrentAttrSuffix;
	private String errorsAttrSuffix;
	private String stallsAttrSuffix;
	/**
	 * Stay null unless the matching rename parameter is present; a null here makes the name getter
	 * fall back to the default suffix.
	 */
	private String renamedResponseTimeAttrSuffix = null;
	private String renamedPerIntervalAttrSuffix = null;
	private String renamedConcurrentAttrSuffix = null;
	private String renamedErrorsAttrSuffix = null;
	private String renamedStallsAttrSuffix = null;

	/**
	 * Computed once in the constructor with "none" as the default and handed out unchanged by
	 * ITracerFactory_getReentrancyLevel.
	 */
	private ReentrancyLevel fReentrancyLevel;
	
	/**
	 * Besides forming the default suffixes, these attribute names are compared verbatim with the
	 * mappedresource parameter in createAdditionalMetrics. The stall and error names are also the
	 * parameter keys for their rename labels.
	 */
	private static final String kStallAttr = "Stall Count";
	private static final String kResponseTimeAttr = "Average Response Time (ms)";
	private static final String kPerIntervalAttr = "Responses Per Interval";
	private static final String kConcurrentAttr = "Concurrent Invocations";
	private static final String kErrorsAttr = "Errors Per Interval";
	
	/**
	 * Parameter key read only when the blame type agent property is set to something other than
	 * boundary.
	 */
	private static final String kForceStandardBlameMetricsKey = "forcestandardmetrics";

	/**
	 * Prepended by getFrontendNameForComponent to build front end metric paths.
	 */
	protected static final String kAppsMetricGroupPrefix = "Frontends|Apps|";

	/**
	 * Keys looked up through calculateBooleanParameter and calculateIntegerParameter in the
	 * constructor and the resolve methods.
	 */
	private static final String kShouldComputeMetricsKey="computemetrics";
	private static final String kShouldDoStallsKey = "dostalls";
	private static final String kShouldUseSharedSleepKey = "usesharedsleep";
	private static final String kShouldUseSynchronizedKey = "usesynchronized";
	private static final String kGenerateDebugMetric = "generatedebugmetric";
	private static final String kGenerateTransactionElementKey="generatetransactionelement";

	private static final String kGenerateBusinessTransactionMetricsKey="generatebusinesstransactionmetrics";
	private static final String kGenerateContextualMetricsKey = "generatecontextualmetrics";
	private static final String kNumberOfStripesKey = "numberofstripes";
	private static final String kShouldUseCASKey = "usecas";
	/**
	 * Business transaction support, loaded only when business transaction metrics are requested;
	 * it stays null if loading throws, and doStartBlamePointTrace then skips identification.
	 */
	private IBizDefSupportBean fBizDefSupport=null;

	/**
	 * Prefixes completed by the additional metric index, so the keys looked up are usesametype0 to
	 * usesametype9 and mappedresource0 to mappedresource9.
	 */
	private static final String kShouldUseSameTypeAdditionalMetrics = "usesametype";
	private static final String kAdditionalResourceMapped = "mappedresource";

	
	/**
	 * Read from manageejbcontext through Boolean(String), which yields true only for a
	 * case-insensitive "true"; a missing parameter gives false.
	 */
	private final boolean fShouldManageEJBContext;
	
	/**
	 * All behaviour flags are final and fixed when the tracer is built, so changing a parameter
	 * takes effect only for newly created tracers.
	 */
	private final boolean fShouldDoStalls;
	private final boolean fShouldComputeMetrics;
	private final boolean fShouldUseSharedSleep;
	private final boolean fShouldUseSynchronized;
	private final boolean fShouldUseCAS;
	private final boolean fShouldForceStandardBlameMetrics;
	/**
	 * True when this tracer's own parameter or the global transaction structure setting asks for
	 * debug metrics; it drives the sustainability counter in getElementOnStartTrace.
	 */
	protected final boolean kGenerateDebugMetrics;
	private final boolean kGenerateTransactionElement;
	private final boolean kGenerateBusinessTransactionMetrics;
	private final boolean kGenerateContextualMetrics;
	/**
	 * Stripe count for the striped repositories. It defaults to the global default count when high
	 * concurrency is suggested, otherwise to 1.
	 */
	protected final int fNumberOfStripes;
	/**
	 * Value of the hascontextualmetrics parameter, default false. It gates createAdditionalMetrics
	 * and forces contextual mode in computeHasContextualMetrics.
	 */
	private final boolean fHasContextualMetrics;
	/**
	 * Length limit that getContectualSafePath trims the sustainability path to.
	 */
	private final int fMaxStructurePathLength;
	
	/**
	 * Feedback module under which the warnings and errors of this class are logged.
	 */
	static final Module kBlamePointTracer = new Module("BlamePointStack");
	private static final String kHasContextualMetricsKey = "hascontextualmetrics";
	
	/**
	 * Static accessors for the updaters. getUpdater and getNonCombiningUpdater return this class's
	 * single static instances.
	 */
	public static final IUpdater getIncreaser()
	{
		return UpdaterFactory.getIncreasingUpdater();
	}
	
	public static final IUpdater getDecreaser()
	{
		return UpdaterFactory.getDecreasingUpdater();
	}
	
	public static final IUpdater getUpdater()
	{
		return BlamePointTracer.updater;
	}
	
	
	public static final IUpdater getNonCombiningUpdater()
	{
		return BlamePointTracer.ncupdater;
	}

	/**
	 * Calls the super constructor first, because every flag below is read through inherited
	 * parameter lookups and the agent passed there.
	 */
	public BlamePointTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
		super(agent, parameters, probe, sampleTracedObject);
		this.fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
		this.fShouldForceStandardBlameMetrics = resolveForceStandardMetricsToExistProperty();
		this.fShouldComputeMetrics = calculateBooleanParameter(kShouldComputeMetricsKey, true);
		this.fShouldDoStalls = calculateBooleanParameter(kShouldDoStallsKey, true);
		this.fShouldUseSharedSleep = resolveUseSharedSleepProperty();
		this.fShouldUseSynchronized = resolveUseSynchronizedProperty();
		// Debug metrics are on if either this tracer's parameter or the global structure setting asks for them
		this.kGenerateDebugMetrics = resolveGenerateDebugMetrics() ? true : WilyTransactionStructure.fGenerateDebugMetrics;
		this.kGenerateTransactionElement = calculateBooleanParameter(kGenerateTransactionElementKey, true);
		this.kGenerateBusinessTransactionMetrics = calculateBooleanParameter(kGenerateBusinessTransactionMetricsKey, false);
		this.kGenerateContextualMetrics = calculateBooleanParameter(kGenerateContextualMetricsKey, WilyTransactionStructure.fGenerateContextualMetrics);
		this.fHasContextualMetrics =  calculateBooleanParameter(kHasContextualMetricsKey,false);
		// Example: with high concurrency suggested and no numberofstripes parameter, the global
		// default stripe count is used; without that suggestion the default is a single stripe.
		this.fNumberOfStripes = calculateIntegerParameter(kNumberOfStripesKey , WilyTransactionStructure.fSuggestHighConcurrency ? WilyTransactionStructure.fDefaultNumberOfStripes : 1);
		this.fMaxStructurePathLength = calculateIntegerParameter(kNumberOfStripesKey , WilyTransactionStructure.fTransactionStructureMetricsMaxLength);
		this.fShouldUseCAS = resolveUseCASProperty();
		
		// fBizDefSupport stays null if loading fails, and doStartBlamePointTrace then skips
		// business transaction identification.
		if(kGenerateBusinessTransactionMetrics == true) {
			try {
				// Loaded by class name through the tracer administrator; any Throwable, including
				// a missing class, is caught, logged as a warning with details at verbose level,
				// and leaves fBizDefSupport null.
				this.fBizDefSupport = (IBizDefSupportBean) getAgent().IAgent_getTracerAdministrator().loadTraceSupport("com.dorratra.introscope.agent.bizdef.BizDefAdministratorFactory", "").getTraceSupportInstance();
			} catch (Throwable t) {
				agent.IAgent_getModuleFeedback().warn(kBlamePointTracer, "Tracer failed initialization");
				agent.IAgent_getModuleFeedback().verbose(kBlamePointTracer, "Tracer failed initialization", t);
			}
		}
	
		// Example: with responsetimemetric set to "Latency", the renamed suffix is ":Latency", so
		// getTimerMetricName("Servlets|Foo") gives "Servlets|Foo:Latency", while
		// getTimerDataAccumulator still appends ":Average Response Time (ms)".
		this.responseTimeAttrSuffix = ":" + kResponseTimeAttr;
		String label = getParameter("responsetimemetric");
		if (label != null) {
			this.renamedResponseTimeAttrSuffix = ":" + label;
		}
		
		this.perIntervalAttrSuffix = ":" + kPerIntervalAttr;
		label = getParameter("perintervalmetric");
		if (label != null) {
			this.renamedPerIntervalAttrSuffix = ":" + label;
		}
		
		this.concurrentAttrSuffix = ":" + kConcurrentAttr;
		label = getParameter("concurrentmetric");
		if (label != null) {
			this.renamedConcurrentAttrSuffix = ":" + label;
		}
		
		this.stallsAttrSuffix = ":" + kStallAttr;
		// Unlike the three metrics above, the stall and error rename labels are read under the
		// attribute names themselves as keys, not under a "...metric" key.
		label = getParameter(kStallAttr);
		if (label != null) {
			this.renamedStallsAttrSuffix = ":" + label;
		}
		
		this.errorsAttrSuffix = ":" + kErrorsAttr;
		label = getParameter(kErrorsAttr);
		if (label != null) {
			this.renamedErrorsAttrSuffix = ":" + label;
		}
		this.fShouldManageEJBContext = new Boolean(getParameter("manageejbcontext")).booleanValue();
	}
	
	/**
	 * Updaters created once when the class loads and shared by every tracer instance; doOnEndTrace
	 * passes updater for timers and increaser for per-interval counts.
	 */
	static final IUpdater  increaser = UpdaterFactory.getIncreasingUpdater();
	static final IUpdater  decreaser = UpdaterFactory.getDecreasingUpdater();
	static final Updater           updater = new Updater();
	static final NonCombiningUpdater ncupdater = new NonCombiningUpdater(); 
	/**
	 * Adds the value and time into the gatherer element with combineValue and combineTime; the
	 * four-argument form ignores its last argument.
	 */
	static final class Updater implements IUpdater
	{
		public final void update(IGathererElement element, long value, long time1, long time2)
		{
			element.combineValue(value);
			element.combineTime (time1);
		}

		public final void update(IGathererElement repository, long value, long time)
		{
			repository.combineValue(value);
			repository.combineTime  (time);
		}
	}

	
	
	/**
	 * Same as Updater except that setValue replaces the stored value, while the time is still
	 * combined.
	 */
	static final class NonCombiningUpdater implements IUpdater
	{
		public final void update(IGathererElement element, long value, long time1, long time2)
		{
			element.setValue(value);
			element.combineTime(time1);
		}

		public final void update(IGathererElement repository, long value, long time)
		{
			repository.setValue(value);
			repository.combineTime(time);
		}
	}
	
	/**
	 * Returns true unless the agent's blame type property is present and differs from "boundary",
	 * ignoring case. Only in that case does the forcestandardmetrics parameter decide, with a
	 * default of true. A missing properties object counts as boundary blame, so the result is then
	 * true.
	 */
	protected final boolean resolveForceStandardMetricsToExistProperty()
	{
		boolean shouldForce = true;
		boolean useBoundaryBlame = true;
		IndexedProperties props = this.getAgent().IAgent_getIndexedProperties();
		if(props != null) {
			String blameType = props.getProperty("introscope.agent.blame.type" );
			if(blameType != null) {
				useBoundaryBlame = blameType.equalsIgnoreCase("boundary");
			}
		}
		
		if (!useBoundaryBlame) {
			shouldForce = calculateBooleanParameter(kForceStandardBlameMetricsKey, true);
		}	
		return shouldForce;
	}
	
	/**
	 * Same lookup as the constructor uses for fShouldComputeMetrics: the computemetrics parameter,
	 * default true.
	 */
	protected final boolean resolveComputeMetricsProperty()
	{
		return this.calculateBooleanParameter(kShouldComputeMetricsKey, true); 
	}
	
	protected final boolean resolveUseSharedSleepProperty()
	{
		return this.calculateBooleanParameter(kShouldUseSharedSleepKey, false);
	}
	
	protected final boolean resolveUseSynchronizedProperty()
	{
		// The default comes from the transaction structure's synchronized suggestion, so a tracer
		// without the usesynchronized parameter follows the global setting.
		WilyTransactionStructure tStructure = getWilyTransactionStructureInstance();
		return this.calculateBooleanParameter(kShouldUseSynchronizedKey, tStructure.fSuggestSynchronizedProperty); 
	}
	
	protected final boolean resolveGenerateDebugMetrics()
	{
		return this.calculateBooleanParameter(kGenerateDebugMetric, false); 
	}
	
	protected final boolean resolveUseCASProperty()
	{
		return this.calculateBooleanParameter(kShouldUseCASKey, false); 
	}
	
	/**
	 * Fills a display map with descriptive entries for this tracer. Optional parameters are added
	 * only when present, except that dynamic and temporary are always added, with "false" when
	 * absent.
	 */
	public void IFactoryLevelParameterCallback_addParameters(Map parameters)
	{
		parameters.put("Resource Name", getNameParameter());
		String declaringClassName = getParameter("declaringClass");
		// The declaring class is shown only when it differs from the "Class" entry the caller has
		// already put into the map, so an ordinary method does not list its class twice.
		if (declaringClassName != null && !declaringClassName.equals(parameters.get("Class"))) {
			parameters.put("Declaring Class",declaringClassName);
		}
		String groupName = getParameter("groupName");
		if (groupName != null) {
			parameters.put("Group Name",groupName);
		}
		String tracerName = getParameter("tracerName");
		if (tracerName != null) {
			parameters.put("Tracer Name",tracerName);
		}
		String labelName = getParameter("label");
		if (labelName != null) {
			parameters.put("Label",labelName);
		}
		String isDynamic = getParameter("dynamic");
		if (isDynamic != null) {
			parameters.put("Is dynamic",isDynamic);
		} else {
			parameters.put("Is dynamic","false");
		}
		String isTransitory = getParameter("temporary");
		if (isTransitory != null) {
			parameters.put("Is temporary",isTransitory);
		} else {
			parameters.put("Is temporary","false");
		}
		String callingClassName = getParameter("callingClass");
		if (callingClassName != null) {
			parameters.put("Calling Class",callingClassName);
		}
		String callingMethodName = getParameter("callingMethod");
		if (callingMethodName != null) {
			parameters.put("Calling Method",callingMethodName);
		}
	}

	/**
	 * Example: rootName "Checkout" yields "Frontends|Apps|Checkout".
	 */
	protected String getFrontendNameForComponent(String rootName) {
		return kAppsMetricGroupPrefix +  rootName;
	}
	
	public void ITracer_startTrace(int tracerIndex, InvocationData data) {
		doStartBlamePointTrace(tracerIndex, data);
	}
	
	/**
	 * The wall clock start time is stored before submission because doOnStartTrace reads it to
	 * raise the concurrency counters. The current thread is recorded on the data as well.
	 */
	protected void doStartBlamePointTrace(int tracerIndex, InvocationData data)
	{
		data.storeWallClockStartTime();
		data.setMyThread(Thread.currentThread());
		// Business transactions are identified only for servlet or ASP invocations, only when
		// business transaction metrics are on and support loaded, and only if no front boundary is
		// already on the virtual stack. The identified transaction is later read back by
		// addBusinessTransactionMetrics.
		if( (data.hasServletSupport() == true || data.hasASPSupport()==true) 
			&& this.kGenerateBusinessTransactionMetrics == true
			&& VirtualStack.staticHasFrontBoundary() == false
			&& fBizDefSupport != null) {
			fBizDefSupport.getBusinessTransactionComponent(data, true);
		}
		submitToTransactionStructureOnStartTrace(tracerIndex, data, this);
		// The EJB tracing context is set after the start is submitted and cleared after the end is
		// submitted, keeping the pair symmetric around the traced call.
		if (fShouldManageEJBContext) {
		  this.getComponentTracer().setInEJBTracingContext();
		}
	}
	
	public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
		submitToTransactionStructureOnEndTrace(tracerIndex, data, this);
		if (fShouldManageEJBContext) {
			this.getComponentTracer().clearInEJBTracingContext();
		}
	}
	
	/**
	 * Accumulator lookups keyed by component plus suffix. The one-argument forms always use the
	 * default suffixes, so they ignore any rename parameters.
	 */
	protected final IIntegerAggregatingDataAccumulator getTimerDataAccumulator(String component, String suffix) {
		return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(component+suffix);
	}
	
	protected final IIntegerAggregatingDataAccumulator getTimerDataAccumulator(String component) {
		return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(component+responseTimeAttrSuffix);
	}
	
	protected final ILongIntervalCounterDataAccumulator getPerIntervalDataAccumulator(String component, String suffix) {
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component+suffix);
	}
	
	protected final ILongIntervalCounterDataAccumulator getPerIntervalDataAccumulator(String component) {
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component+perIntervalAttrSuffix);
	}
	
	protected final ILongIntervalCounterDataAccumulator getErrorsDataAccumulator(String component, String suffix) {
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component+suffix);
	}
	
	protected final ILongIntervalCounterDataAccumulator getErrorsDataAccumulator(String component) {
		return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(component+errorsAttrSuffix);
	}
	
	protected final IIntegerFluctuatingCounterDataAccumulator getConcurrentInvocationDataAccumulator(String component, String suffix) {
		return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(component+suffix);
	}
	
	protected final IIntegerFluctuatingCounterDataAccumulator getConcurrentInvocationDataAccumulator(String component) {
		return getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(component+concurrentAttrSuffix);
	}

	
	/**
	 * Stalls use an aggregating fluctuating counter accumulator, unlike the plain fluctuating one
	 * used for concurrent invocations.
	 */
	protected final IIntegerFluctuatingCounterDataAccumulator getStallDataAccumulator(String component, String suffix) {
		return getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(component+suffix);
	}
	
	protected final IIntegerFluctuatingCounterDataAccumulator getStallDataAccumulator(String component) {
		return getDataAccumulatorFactory().safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(component+stallsAttrSuffix);
	}
	
	/**
	 * The renamed suffix wins whenever one was configured; the other four name getters follow the
	 * same rule.
	 */
	protected String getTimerMetricName(String component) {
		if (this.renamedResponseTimeAttrSuffix == null) {
			return component + this.responseTimeAttrSuffix;
		}
		
		return component + this.renamedResponseTimeAttrSuffix;
	}
	
	protected String getPerIntervalMetricName(String component) {
		if (this.renamedPerIntervalAttrSuffix == null) {
			return component + this.perIntervalAttrSuffix;
		}
		
		return component + this.renamedPerIntervalAttrSuffix;
	}
	
	protected String getConcurrentInvocationMetricName(String component) {
		if (this.renamedConcurrentAttrSuffix == null) {
			return component + this.concurrentAttrSuffix;
		}
		
		return component + this.renamedConcurrentAttrSuffix;
	}

	protected String getErrorsMetricName(String component) {
		if(this.renamedErrorsAttrSuffix == null) {
			return component + this.errorsAttrSuffix;
		}
		
		return component+this.renamedErrorsAttrSuffix;
	}
	
	protected String getStallsMetricName(String component) {
		if(this.renamedStallsAttrSuffix == null) {
			return component + this.stallsAttrSuffix;
		}
		
		return component+this.renamedStallsAttrSuffix;
	}
	
	
	/**
	 * Each create method wraps one metric of a fixed metric type in a one-element array, passing
	 * the message to use for an invalid name. Callers always take element 0 for grouping.
	 */
	protected AgentMetric[] createTimerMetric(String formattedMetricName) {
		int metricType = MetricTypes.kIntegerDuration;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for an integer duration metric");
		return new AgentMetric[]{metric};
	}
	
	protected AgentMetric[] createPerIntervalMetric(String formattedMetricName) {
		int metricType = MetricTypes.kLongIntervalCounter;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[]{metric};
	}
	
	protected AgentMetric[] createConcurrentInvocationMetric(String formattedMetricName) {
		int metricType = MetricTypes.kIntegerFluctuatingCounter;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		return new AgentMetric[]{metric};
	}
	
	protected AgentMetric[] createErrorsMetric(String formattedMetricName) {
		int metricType = MetricTypes.kLongIntervalCounter;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[]{metric};
	}
	
	protected AgentMetric[] createStallsMetric(String formattedMetricName) {
		int metricType = MetricTypes.kIntegerAggregatingFluctuatingCounter;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		return new AgentMetric[]{metric};
	}
	
	/**
	 * The additional variants below request the same metric types as the standard ones; the
	 * default backend variants use the backend types instead.
	 */
	protected AgentMetric[] createAdditionalTimerMetric(String formattedMetricName) {
		int metricType = MetricTypes.kIntegerDuration;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for an integer duration metric");
		return new AgentMetric[]{metric};
	}


	protected AgentMetric[] createAdditionalPerIntervalMetric(String formattedMetricName) {
		int metricType = MetricTypes.kLongIntervalCounter;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[]{metric};
	}

	
	protected AgentMetric[] createAdditionalConcurrentInvocationMetric(String formattedMetricName) {
		int metricType = MetricTypes.kIntegerFluctuatingCounter;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		return new AgentMetric[]{metric};
	}
	
	protected AgentMetric[] createAdditionalErrorsMetric(String formattedMetricName) {
		int metricType = MetricTypes.kLongIntervalCounter;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[]{metric};
	}
	
	protected AgentMetric[] createAdditionalStallsMetric(String formattedMetricName) {
		int metricType = MetricTypes.kIntegerAggregatingFluctuatingCounter;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		return new AgentMetric[]{metric};
	}

	protected AgentMetric[] createDefaultBackendTimerMetric(String formattedMetricName) {
		int metricType = MetricTypes.kBackendIntegerDuration;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for an integer duration metric");
		return new AgentMetric[]{metric};
	}


	protected AgentMetric[] createDefaultBackendPerIntervalMetric(String formattedMetricName) {
		int metricType = MetricTypes.kBackendLongIntervalCounter;	
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[]{metric};
	}

	
	protected AgentMetric[] createDefaultBackendConcurrentInvocationMetric(String formattedMetricName) {
		int metricType = MetricTypes.kBackendIntegerFluctuatingCounter;			
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		return new AgentMetric[]{metric};
	}
	
	protected AgentMetric[] createDefaultBackendErrorsMetric(String formattedMetricName) {
		int metricType = MetricTypes.kBackendLongIntervalCounter;			
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[]{metric};
	}
	
	protected AgentMetric[] createDefaultBackendStallsMetric(String formattedMetricName) {
		int metricType = MetricTypes.kBackendIntegerAggregatingFluctuatingCounter;			
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		return new AgentMetric[]{metric};
	}
	
	/**
	 * Returns the level fixed in the constructor.
	 */
	public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
		return fReentrancyLevel;
	}

	/**
	 * Always false, so this tracer factory never reports itself as shut off.
	 */
	public boolean ITracerFactory_isShutoff() {
		return false;
	}

	public boolean shouldForceStandardBlameMetrics()
	{
		return fShouldForceStandardBlameMetrics;
	}

	
	protected boolean hasContextualMetrics()
	{
		return this.fHasContextualMetrics ;
	}
	
	
	/**
	 * Delegates with tracer index 0 and no stack element.
	 */
	public ITransactionElement getElement(Object key, ITransactionElement parent)
	{
		return getElementOnStartTrace(key, 0, null, parent);
	}
	
	/**
	 * Builds the element for a starting invocation. The component name is computed once and cached
	 * on the invocation data at the tracer index, so doOnStartTrace, getElementOnEndTrace and
	 * createContextualMetrics all read the same name. The extra metric sets are attached only
	 * after the element exists, because each of them adds to its data structures.
	 */
	public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement elementData, ITransactionElement parent)
	{
		InvocationData data = (InvocationData)elementData;
		// get the component name
		String metricName = data.getComponentNameAt(tracerIndex);
		if (metricName == null) {
			metricName = getComponentName(data);
			data.setComponentNameAt(metricName, tracerIndex);
		}
		// The previous blame point is looked up from the parent before construction and also
		// passed to the additional and contextual metric builders.
		IBlameTransactionElement previous = getPreviousBlamePoint(parent);	
		WilyTransactionElement result = constructTransactionElement(key, metricName, getBlameStatus(), true, parent, previous, null, data.getProbeInformation());
		this.createAdditionalMetrics(tracerIndex, data, result, previous);
		// Same front boundary test as in doStartBlamePointTrace, so business transaction metrics
		// are added only where identification could have run.
		if(kGenerateBusinessTransactionMetrics == true && VirtualStack.staticHasFrontBoundary() == false) {
			addBusinessTransactionMetrics(data, result);
		}
		if(kGenerateDebugMetrics) {
			generateSustainabilityCounter(key, result);
		}
		if(kGenerateContextualMetrics == true){
			createContextualMetrics(tracerIndex, data, result, previous);
		}
		return result;
	}
	
	/**
	 * Creates a fresh repository per metric and offers it to the global gatherer keyed by the
	 * metric array; the element keeps whatever repository the gatherer hands back, not necessarily
	 * the new one. In contextual mode the timer, per-interval, stall and error repositories skip
	 * the gatherer and go into a map keyed by repository with their metric.
	 */
	protected WilyTransactionElement constructTransactionElement(Object key, String metricName, int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, ProbeInformation probeInformation)
	{
		AgentMetric[] metric;
		WilyTransactionStructure tStructure = getWilyTransactionStructureInstance();
		boolean hasContextualMetricss = computeHasContextualMetrics();
		Map metrics = null;
		if(hasContextualMetricss) {
			metrics = new HashMap(4);
		}
		// Collects element 0 of each metric created here so all of them are registered as one
		// group under the component name.
		List metricsForGrouping = new ArrayList(4);
		
     IRepository concurrentSds = null;
     IRepository timerSds = null;
     IRepository perIntervalSds = null;
     IRepository stallSds;
     IRepository errorsSds;

     metric = createConcurrentInvocationMetric(getConcurrentInvocationMetricName(metricName));
     if (fShouldUseSharedSleep){
		concurrentSds = getSharedRepositoryNoSharedStructure(false);
     }
     else if (fShouldUseCAS){
     	concurrentSds = getSharedRepositoryNoSharedStructure(false);
     }
     else{
     	concurrentSds = getSharedRepositoryNoSharedStructure(false);
     }
     // Concurrent invocations are registered with the global gatherer in both modes, so this
     // repository never enters the contextual map.
     concurrentSds = tStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(metric), concurrentSds);

     metricsForGrouping.add(metric[0]);

     metric = createTimerMetric(getTimerMetricName(metricName));
     if (fShouldUseSharedSleep)
			timerSds = getSharedRepository(AverageMetricGathererWrapper.getFactory(true), fNumberOfStripes);
     else	timerSds = getSharedRepository(AverageMetricGathererWrapper.getFactory(true), fNumberOfStripes);
     
      if(hasContextualMetricss == false) {
    	   timerSds = tStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(metric), timerSds);
     	}
      else {
   	  		metrics.put(timerSds,metric);
   	  }
    
     metricsForGrouping.add(metric[0]);

     metric = createPerIntervalMetric(getPerIntervalMetricName(metricName));
     // Boolean.TRUE unboxes to the boolean overload of getSharedRepository, so per-interval counts
     // use a repository that is consumed on read.
     if (fShouldUseSharedSleep)
		 	perIntervalSds = getSharedRepository(Boolean.TRUE, fNumberOfStripes);
     else	 	perIntervalSds = getSharedRepository(Boolean.TRUE, fNumberOfStripes);
     
     if(hasContextualMetricss == false) {
    	 perIntervalSds = tStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(metric), perIntervalSds);
     }
     else {
   	  		metrics.put(perIntervalSds,metric);
     }
     metricsForGrouping.add(metric[0]);

     // Stall and error metrics exist only when standard blame metrics are forced; otherwise both
     // repositories are null and the element is built without them.
     if (shouldForceStandardBlameMetrics()) {
     	metric = createStallsMetric(getStallsMetricName(metricName));
     	if (this.fShouldUseSharedSleep){
				stallSds = getSharedRepositoryNoSharedStructure(false);
          }	else{
          	stallSds = getSharedRepositoryNoSharedStructure(false);
          }
          
          if(hasContextualMetricss == false) {
        	  stallSds = tStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(metric), stallSds);
          }
          else {
   	  			metrics.put(stallSds,metric);
          }
          
          metricsForGrouping.add(metric[0]);

         metric = createErrorsMetric(getErrorsMetricName(metricName));
         if (this.fShouldUseSharedSleep){
				errorsSds = getSharedRepository(Boolean.TRUE,fNumberOfStripes);
         }else{
         		errorsSds = getSharedRepository(Boolean.TRUE, fNumberOfStripes);
         }
         
       if(hasContextualMetricss == false) {
      	  errorsSds = tStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(metric), errorsSds);
       }
       else {
      	  metrics.put(errorsSds,metric);
       }
       metricsForGrouping.add(metric[0]);

     }
     else {
     	stallSds = null;
     	errorsSds = null;
     }

     // Registers the group under the plain component name; contextual metrics are grouped
     // separately in createContextualMetrics.
     getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(metricName, metricsForGrouping);
     
     // The downstream subscriptions and the filter bit come from overridable hooks, so subclasses
     // change element behaviour without touching this method.
     WilyTransactionElement result = new WilyTransactionElement(key, metricName, getBlameStatus(), isStartTrace, parent, previous, start, 
     		metrics, timerSds, perIntervalSds, concurrentSds, errorsSds, stallSds, probeInformation, subscribeToDownstreamErrors(), subscribeToDownstreamStalls(), getFilterEnablerBit());
     return result;
	}
	
	
	/**
	 * Increments a debug counter named by the sanitized structure path plus a form of the key,
	 * once for every element created; nothing in this class decrements it.
	 */
	private void generateSustainabilityCounter(Object key, WilyTransactionElement result) {
		String safeMetricName = getContectualSafePath(result);
		String keyString = null;
		if(key != null) {
			// An array key is shown through Arrays.asList, so a key {"a","b"} becomes "[a, b]"
			// instead of an array identity string.
			if(key instanceof Object[]) {
				keyString = Arrays.asList((Object [])key).toString();
			}
			else {
				keyString = key.toString();
			}
		}
		else {
			keyString = "Error_Sustainability";
		}
		
		
		// The order matters: raw "|" becomes "_" before "-->" becomes "|", so only arrows turn
		// into path separators. Example: "[a, b]" becomes "[a_ b]" and "x-->y" becomes "x|y".
		String safeKeyString = keyString.replace(",","_").replace("|", "_").replace("-->", "|").replace(":", "_").replace(";", "_").replace("?", "(QM)");
		IIntegerFluctuatingCounterDataAccumulator accumulator = this.getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(safeMetricName + ":" + safeKeyString);
		
		accumulator.IIntegerFluctuatingCounterDataAccumulator_increment();
	}

	/**
	 * Walks from the element up through its parents onto a stack, then pops so the path reads root
	 * first. Each element contributes a marker plus its blame name or string representation;
	 * elements of any other kind add nothing.
	 */
	private String getContectualSafePath(WilyTransactionElement result) {
		StringBuffer iTKOMetric = new StringBuffer();
		
		Stack stack = new Stack();
		ITransactionElement leaf = result;
		while(leaf != null) {
			stack.push(leaf);
			leaf = leaf.getParent();
		}
		
		while(! stack.isEmpty()) {
			leaf = (ITransactionElement) stack.pop();
			if(leaf instanceof WilyTransactionElement) {
				iTKOMetric.append("<ReplaceWithPipe>").append(((WilyTransactionElement)leaf).getBlameName());
			}
			else {
				if(leaf instanceof IStringRepresentable) {
					iTKOMetric.append("<ReplaceWithPipe>").append(((IStringRepresentable)leaf).getStringRepresentation());
				}
			}
		}
		// Raw "|" inside names becomes "_" before the markers turn into "|", so only element
		// boundaries split the path. Example: root "A" and child "B:x" give "Agent
		// Stats|Sustainability|Structure|A|B_x".
		String safeMetricName = iTKOMetric.toString().replace(",","_").replace("|", "_").replace("<ReplaceWithPipe>","|").replace(":", "_").replace(";", "_").replace("?", "(QM)");
		safeMetricName = "Agent Stats|Sustainability|Structure" + safeMetricName;
		// Example: the fixed prefix is 36 characters, so ".../Structure|A|B_x" is 42 long. With a
		// limit of 40 the segment "|B_x" goes, leaving 38, and the appended "..." makes the result
		// 41 long.
		boolean replaced = false;
		// Whole trailing "|" segments are dropped until the path fits within
		// fMaxStructurePathLength, and "..." is then appended, so the result can end up three
		// characters over the limit. If no "|" is left while the name is still too long,
		// truncation stops there.
		while(safeMetricName.length() > this.fMaxStructurePathLength && safeMetricName.lastIndexOf('|') >= 0) {
			safeMetricName = safeMetricName.substring(0, safeMetricName.lastIndexOf('|'));
			replaced = true;
		}
		if(replaced) {
			safeMetricName = safeMetricName + "...";
		}
	
		return safeMetricName;
	}

	/**
	 * Contextual mode is forced by the hascontextualmetrics parameter or by business transaction
	 * metrics. Otherwise it is on exactly when the inherited shared-metrics flag is off.
	 */
	protected boolean computeHasContextualMetrics()
	{
		boolean forceHasContextualMetrics = hasContextualMetrics() || this.kGenerateBusinessTransactionMetrics;
		if(forceHasContextualMetrics ) {
			return true;
		}
		
		return this.fShouldUseSharedMetrics == false;
	}

	/**
	 * Defaults for the hooks read in constructTransactionElement: every bit except the sign bit is
	 * set in the filter bit, and neither downstream errors nor downstream stalls are subscribed.
	 */
	protected long getFilterEnablerBit(){
		return Long.MAX_VALUE;
	};
	
	protected boolean subscribeToDownstreamErrors() {
		return false;
	}
	
	protected boolean subscribeToDownstreamStalls() {
		return false;
	}

  /**
   * For a transaction element parent the loop hops from each end-trace element to its start
   * element and then to that start's parent, until it reaches a start-trace element. Blame
   * elements give their own previous blame point. Cross-correlation elements give their parent if
   * it is a blame element. Any other parent, or null, gives null.
   */
  public static IBlameTransactionElement getPreviousBlamePoint(ITransactionElement parent)
  {
    IBlameTransactionElement previous = null;
    ITransactionElement wElement = parent;
    if (wElement != null){
      if (wElement instanceof WilyTransactionElement){
        WilyTransactionElement wte;
        for (wte = (WilyTransactionElement)wElement; wte.isStartTrace() == false; wte = (WilyTransactionElement)wte.getStartTraceBlamePoint(),wte = (WilyTransactionElement)wte.getParent()) {}
        previous = wte;
      }
      else if (wElement instanceof BlameTransactionElement){
        previous = ((BlameTransactionElement)wElement).getPreviousBlamePoint();
      }
      else if (wElement instanceof ACrossCorrelationElement){
        ITransactionElement superParent = ((ACrossCorrelationElement)wElement).getParent();
        if ((superParent != null) && ((superParent instanceof IBlameTransactionElement))){
          previous = (IBlameTransactionElement)superParent;
        }
      }
    }
    return previous;
  }
  
  /**
   * Both name hooks return the component name cached on the data at the tracer index.
   */
  protected String getAppMapName(Object key, InvocationData data, int tracerIndex, String fallBack) {
  	return data.getComponentNameAt(tracerIndex);
  }
  
  protected String getBTCName(Object key, InvocationData data, int tracerIndex, String fallBack) {
  	return data.getComponentNameAt(tracerIndex);	
  }
	
  /**
   * The shared sleep flag takes precedence over CAS. With neither flag set the result is a striped
   * structure with numberOfStripes stripes, and shouldBeConsumedOnRead is passed into whichever
   * element factory or wrapper is built.
   */
  protected IRepository getSharedRepository(boolean shouldBeConsumedOnRead, int numberOfStripes){
  	if (this.fShouldUseSharedSleep){
			return new SharedDataStructure(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead).getSharedElementInstance());
    }
  	if(this.fShouldUseCAS) {
  		final AtomicCountMetricGathererWrapper wrapper = new AtomicCountMetricGathererWrapper(shouldBeConsumedOnRead);
  		return new SharedDataStructureCAS2(wrapper);
  	}
		return new SharedDataStructure4(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead), numberOfStripes);
  }
  
  /**
   * Wraps the supplied shared element. The CAS flag is not consulted here, so timers are striped
   * or single but never atomic.
   */
  protected IRepository getSharedRepository(ISharedElement wrapper, int numberOfStripes){
  	if (this.fShouldUseSharedSleep){
			return new SharedDataStructure(wrapper);
    }
		return new SharedDataStructure4(wrapper, numberOfStripes);
  }
  
  /**
   * Precedence is shared sleep, then synchronized, then CAS, then the default structure. The
   * synchronized variant is always built with false, whatever shouldBeConsumedOnRead is.
   */
  protected IRepository getSharedRepositoryNoSharedStructure(boolean shouldBeConsumedOnRead)
  {
  	if (this.fShouldUseSharedSleep){
			return new SharedDataStructure(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead).getSharedElementInstance());
    }
  	if (this.fShouldUseSynchronized) {
  		return new SharedDataStructure5(false);
  	}
  	if(this.fShouldUseCAS) {
  		final AtomicCountMetricGathererWrapper wrapper = new AtomicCountMetricGathererWrapper(shouldBeConsumedOnRead);
  		return new SharedDataStructureCAS2(wrapper);
  	}
  	return new SharedDataStructure3(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead));
  }
  /**
   * The static factories ignore the instance flags and use a single stripe.
   */
  public static IRepository getAverageMetricRepository(){
  	return new SharedDataStructure4(AverageMetricGathererWrapper.getFactory(true), 1);
  }
  
  public static IRepository getCountQueuedRepository(boolean shouldBeConsumedOnRead)
  { return new SharedDataStructure4(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead), 1);
  }
  
  /**
   * Follows only the global synchronized suggestion, mirroring the synchronized branch of
   * getSharedRepositoryNoSharedStructure.
   */
  public static IRepository getCountImmediateRepository(boolean shouldBeConsumedOnRead){
    if (WilyTransactionStructure.fSuggestSynchronizedProperty) {
      return new SharedDataStructure5(false);
    }
    return new SharedDataStructure3(CountMetricGathererWrapper.getFactory(shouldBeConsumedOnRead));
  }
  
	/**
	 * The start cursor is stored first and unconditionally, because getElementOnEndTrace and the
	 * aborted-transaction path read it back even when metrics are off.
	 */
	public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		InvocationData data = (InvocationData)elementData;
		data.setStartCursorAt(element, tracerIndex);
		if (this.fShouldComputeMetrics) {
			int hashcode = data.hashCode();
			
			long startTime = data.getWallClockStartTime();
			WilyTransactionElement we = (WilyTransactionElement)element;
			// Overwrites the cached name with the element's own component name, keeping the
			// end-trace lookups consistent with the element actually built.
			data.setComponentNameAt(we.getComponentName(), tracerIndex);
			ICounterRepository cin = we.getConcurrentInvocations();
			// A single concurrency counter is raised at the start time when present; otherwise
			// every non-null counter in the element's array is raised. The finishing paths lower
			// the same counters in the same way.
			if (cin != null) {
				cin.increase(startTime);
			} else {
				ICounterRepository[] repArray = we.getConcurrentInvocationsRepositoryAsArray();
				for (int i = 0; i < repArray.length; i++) {
					if (repArray[i] != null) {
						repArray[i].increase(startTime);
					}
				}
			}
		}
		
		// Stall points are registered only when both this tracer's dostalls flag and the global
		// stall suggestion are on.
		if (this.fShouldDoStalls && WilyTransactionStructure.fSuggestStallTraceProperty) {
			StallFeatureBase.putStallPoints(elementData.getStallPoint(), data, getWilyTransactionStructureInstance());	
		}
	}
	
	/**
	 * Runs when a transaction ends abnormally and no end element exists, so it finds the start
	 * element through the stored cursor and lowers its concurrency. It skips the step when no
	 * cursor was stored, and it records no timer or count.
	 */
	@Override
	protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement elementData)
	{
		try {
			if ( this.fShouldComputeMetrics) {
				InvocationData data = (InvocationData)elementData;
				long endTime = data.getWallClockFinishTime();
				
				ITransactionElement startElement = data.getStartCursorAt(tracerIndex);
				WilyTransactionElement start = (WilyTransactionElement)startElement;
				if (start != null) {
					ICounterRepository cin = start.getConcurrentInvocations();
					if (cin != null)	{
						cin.decrease(endTime);					
					} else {
						ICounterRepository[] repArray = start.getConcurrentInvocationsRepositoryAsArray();
						for (int i = 0; i < repArray.length; i++) {
							if (repArray[i] != null) {
								repArray[i].decrease(endTime);
							}
						}
					}
				}
				if (this.fShouldDoStalls && WilyTransactionStructure.fSuggestStallTraceProperty) {
					StallFeatureBase.checkStallAndReport(data, getWilyTransactionStructureInstance());
				}
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_getModuleFeedback().error(kBlamePointTracer, "Unable to execute cleanup on aborted transaction");
				getAgent().IAgent_getModuleFeedback().debug(kBlamePointTracer, "Unable to execute cleanup on aborted transaction", t);
			} catch (ThreadDeath td2) {
				throw td2;
			} catch (Throwable t2) {
			}
		}
	
	}
	
	/**
	 * Runs for end elements only when metrics are computed. Every update goes to the start
	 * element's repositories, since the end element from getElementOnEndTrace carries none of
	 * them. Elapsed time is finish minus start: started at 1200 and finished at 1500, it records
	 * 300.
	 */
	public void doOnEndTrace(int tracerIndex, IStackElement elementData, ITransactionElement element) {
		if (this.fShouldComputeMetrics && (element instanceof WilyTransactionElement) ) {
			InvocationData data = (InvocationData)elementData;
			// The thread hash code is passed to every repository update below as its last
			// argument.
			int hashcode = data.getThreadHashCode();
			
			long startTime = data.getWallClockStartTime();
			long endTime = data.getWallClockFinishTime();
			long elapsed = endTime - startTime;
			
			WilyTransactionElement we = (WilyTransactionElement)element;
			WilyTransactionElement start = we.getWilyStartTraceBlamePoint();
			ICounterRepository cin = start.getConcurrentInvocations();
			if (cin != null) {
				cin.decrease(endTime);					
			} else {
				ICounterRepository[] repArray = start.getConcurrentInvocationsRepositoryAsArray();
				for (int i = 0; i < repArray.length; i++) {
					if (repArray[i] != null) {
						repArray[i].decrease(endTime);
					}
				}
			}
			
			IRepository rep = start.getTimerRepository();
			if (rep != null){
				// Timer repositories receive the elapsed time through the combining updater.
				// Per-interval repositories receive value 0 through the increasing updater.
				rep.update(BlamePointTracer.updater, elapsed, endTime,hashcode);
			}
			rep = start.getPerIntervalRepository();
			if (rep != null){
				rep.update(BlamePointTracer.increaser, 0, endTime,hashcode);
			}
      // Hook called after the built-in metrics and before socket cursors; it does nothing here.
      updateCustomMetricsIfAny(start, data);
			
			// Socket cursors registered on the invocation get the same elapsed time and
			// per-interval update as the start element.
			Iterator i = data.getAppMapSocketCursorsForMetricUpdate();
			if (i != null) {
				while (i.hasNext()) {
					SocketTransactionElement socketCursor = (SocketTransactionElement) i.next();
					socketCursor.getTimerRepository().update(BlamePointTracer.updater, elapsed, endTime,hashcode);
					socketCursor.getPerIntervalRepository().update(BlamePointTracer.increaser, 0, endTime,hashcode);
				}
			}
			if (this.fShouldDoStalls && WilyTransactionStructure.fSuggestStallTraceProperty) {
				StallFeatureBase.checkStallAndReport(data, getWilyTransactionStructureInstance());
			}
			
		}
	
		// Runs even when metrics are off. When the invocation has a parent, its stall points move
		// to that parent, unwrapping a wrapped parent first; at the root they are removed.
		if (this.fShouldDoStalls) {
			IStackElement parent = elementData.getParent();
			if (parent != null) {
				if (parent instanceof WrappedInvocationData) {
					parent = ((WrappedInvocationData)parent).getInvocationData();
				}
				
				StallFeatureBase.putStallPoints(elementData.getStallPoint(), parent, getWilyTransactionStructureInstance());
			} else {
				StallFeatureBase.removeStallPoints(elementData.getStallPoint(), elementData, getWilyTransactionStructureInstance());
			}
		}
	}

    protected void updateCustomMetricsIfAny(WilyTransactionElement start, InvocationData data)
    {
      // NOOP
    }

    /**
     * Builds an end element flagged as not a start trace. It points back at the start cursor
     * stored by doOnStartTrace and shares only that cursor's stall repository, so it must follow
     * doOnStartTrace for the same tracer index. It also marks the data as holding a new cursor.
     */
    public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement data, ITransactionElement parent) {
		String metricName = ((InvocationData)data).getComponentNameAt(tracerIndex);
		WilyTransactionElement startCursor = (WilyTransactionElement)data.getStartCursorAt(tracerIndex);
		WilyTransactionElement result = new WilyTransactionElement(key, metricName, getBlameStatus(), false, parent, null, startCursor, null, null, null, null, null, startCursor.getStallsRepository(), ((InvocationData)data).getProbeInformation(), null, null, null, null, null , null);
		((InvocationData)data).setHasNewCursor();
		return result;
	}
	
	/**
	 * Blame status 0 is passed into every element built here; subclasses can return another
	 * status.
	 */
	protected int getBlameStatus(){
		return 0;
	}
	
	/**
	 * Business transaction counterparts of the standard create methods, used only by
	 * addBusinessTransactionMetrics.
	 */
	protected AgentMetric[] createTimerMetricBtc(String formattedMetricName) {
		int metricType = MetricTypes.kBizTrxIntegerDuration;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for an integer duration metric");
		return new AgentMetric[]{metric};
	}
	
	protected AgentMetric[] createPerIntervalMetricBtc(String formattedMetricName) {
		int metricType = MetricTypes.kBizTrxLongIntervalCounter;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[]{metric};
	}
	
	protected AgentMetric[] createConcurrentInvocationMetricBtc(String formattedMetricName) {
		int metricType = MetricTypes.kBizTrxIntegerFluctuatingCounter;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		return new AgentMetric[]{metric};
	}
	protected AgentMetric[] createErrorsMetricBtc(String formattedMetricName) {
		int metricType = MetricTypes.kBizTrxLongIntervalCounter;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for a long interval counter metric");
		return new AgentMetric[]{metric};
	}
	
	protected AgentMetric[] createStallsMetricBtc(String formattedMetricName) {
		int metricType = MetricTypes.kBizTrxIntegerAggregatingFluctuatingCounter;		
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName,metricType, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		return new AgentMetric[]{metric};
	}
	
	/**
	 * Builds a second metric set named from the sanitized structure path, so one component reached
	 * through different callers gets separate metrics. Each set is attached to the element's
	 * existing data structures and grouped under the cached component name.
	 */
	protected void createContextualMetrics(
			int tracerIndex,
			InvocationData data,
			WilyTransactionElement result,
			IBlameTransactionElement previous) {
		
		boolean hasContextualMetricss = computeHasContextualMetrics();
		if(hasContextualMetricss == false) {
			return;
		}
		List metricsForGrouping = new ArrayList(4);
		
		String safeMetricPath = getContectualSafePath(result);
		
		// Stalls and errors follow the same forcing rule as in constructTransactionElement; timer
		// and per-interval metrics are always created.
		if (shouldForceStandardBlameMetrics()) {
     	AgentMetric[] stallMetric = null;
     	stallMetric = createStallsMetric(getStallsMetricName(safeMetricPath));
	    result.addMetric(stallMetric, result.fStallsDataStructure);
        metricsForGrouping.add(stallMetric[0]);
    }
	
	if (shouldForceStandardBlameMetrics())
	{
		AgentMetric[] errorMetric = null;   
	      	
	      errorMetric = createErrorsMetric(getErrorsMetricName(safeMetricPath));
		  result.addMetric(errorMetric, result.fErrorsDataStructure);
	      metricsForGrouping.add(errorMetric[0]);
     }
	   	
	   	AgentMetric[] timerMetric = null;   
	      	
	    timerMetric = createTimerMetric(getTimerMetricName(safeMetricPath));
		result.addMetric(timerMetric, result.fTimerDataStructure);
	    metricsForGrouping.add(timerMetric[0]);
	      
	    AgentMetric[] perIntervalMetric = null;   
    	
	    perIntervalMetric = createPerIntervalMetric(getPerIntervalMetricName(safeMetricPath));
		result.addMetric(perIntervalMetric, result.fPerIntervalDataStructure);
	    metricsForGrouping.add(perIntervalMetric[0]);
	   	
	    getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(data.getComponentNameAt(tracerIndex),metricsForGrouping);
	}



  /**
   * Reads up to ten indexed definitions, name0 through name9. Scanning stops at the first missing
   * name, so a gap at name1 hides name2 and beyond.
   */
  protected void createAdditionalMetrics(
			final int tracerIndex,
			final InvocationData data,
			final WilyTransactionElement result,
			final IBlameTransactionElement previous)
  {
    if(this.hasContextualMetrics() == false) {
      return;
    }
		
		// The limit matches the ten index values the parameter keys are built from.
		final int MAX_ADDITIONAL_METRICS = 10;
		int i;
		// check for any additional metrics added
		for (i = 0; i < MAX_ADDITIONAL_METRICS; i++) {
			String additionalName = getParameter("name"+i);
			if (additionalName == null) {
				break;
			}
			
			// Each definition may name its own formatter; without one, the default formatter turns
			// the configured name into the metric name.
			INameFormatter additionalMetricFormatter = kDefaultFormatter;
			final String metricNameFormatter = getParameter("nameformatter"+i);
			if(metricNameFormatter != null) {
				additionalMetricFormatter = getAgent().IAgent_getTracerAdministrator().loadNameFormatter(metricNameFormatter);
			}
			
			// A formatter that fails to load skips only this index; the loop goes on to the next
			// name.
			if(additionalMetricFormatter == null) {
				getAgent().IAgent_getModuleFeedback().warn("Could not load name formatter for "+metricNameFormatter);
				continue; // skip this one
			}
			
			List metricsForGrouping = new ArrayList(4);
			
			// usesametype chooses the standard create methods over the additional ones; a missing
			// or non-"true" value keeps the additional ones.
			boolean useSameTypeForMetric = false;
			String useSameType = getParameter(kShouldUseSameTypeAdditionalMetrics+i);
			if(useSameType != null) {
				useSameTypeForMetric = (new Boolean(useSameType)).booleanValue();
			}
			
			// With a resource mapping, only the one metric matching that attribute name is made,
			// named by the formatted name with no suffix. An unknown mapping creates nothing, but
			// the empty group is still registered.
			String resourceMapped = getParameter(kAdditionalResourceMapped+i);
			if (resourceMapped != null) {
				// check and create if resource mapped to stalls
				if (resourceMapped.equals(kStallAttr) && shouldForceStandardBlameMetrics()) {
					AgentMetric[] stallMetric = null;   
            
           			if(useSameTypeForMetric) {
						stallMetric = createStallsMetric(additionalMetricFormatter.INameFormatter_format(additionalName, data));
                    }
           			else {
	           				stallMetric = createAdditionalStallsMetric(additionalMetricFormatter.INameFormatter_format(additionalName, data));
           			}
           
        			result.addMetric(stallMetric, result.fStallsDataStructure);
                    metricsForGrouping.add(stallMetric[0]);
                }
				
				// check and create if resource mapped to errors
				if (resourceMapped.equals(kErrorsAttr) && shouldForceStandardBlameMetrics())
				{
				  AgentMetric[] errorMetric = null;   
		            
           			if(useSameTypeForMetric) {
						errorMetric = createErrorsMetric(additionalMetricFormatter.INameFormatter_format(additionalName, data));
           			}
           			else {
           				errorMetric = createAdditionalErrorsMetric(additionalMetricFormatter.INameFormatter_format(additionalName, data));
           			}
           
            		result.addMetric(errorMetric, result.fErrorsDataStructure);
                    metricsForGrouping.add(errorMetric[0]);
                }
				
				
				// The timer and per-interval mappings do not depend on forcing standard blame
				// metrics, unlike the stall and error mappings above.
				if (resourceMapped.equals(kResponseTimeAttr)) {
					AgentMetric[] timerMetric = null;   
					
				           			if (useSameTypeForMetric) {
						timerMetric = createTimerMetric(additionalMetricFormatter.INameFormatter_format(additionalName, data));
           			}
           			else {
						timerMetric = createAdditionalTimerMetric(additionalMetricFormatter.INameFormatter_format(additionalName, data));
                    }
           
			        result.addMetric(timerMetric, result.fTimerDataStructure);
                	metricsForGrouping.add(timerMetric[0]);
				}
					
				
				if (resourceMapped.equals(kPerIntervalAttr)) {
					AgentMetric[] perIntervalMetric = null;   
		            
           			if (useSameTypeForMetric) {
						perIntervalMetric = createPerIntervalMetric(additionalMetricFormatter.INameFormatter_format(additionalName, data));
           			}
           			else {
           				perIntervalMetric = createAdditionalPerIntervalMetric(additionalMetricFormatter.INameFormatter_format(additionalName, data));
           			}
           			
        			result.addMetric(perIntervalMetric, result.fPerIntervalDataStructure);
                    metricsForGrouping.add(perIntervalMetric[0]);
				}
			} else {	// since no resourceMapped attribute, we create all four by default
			
				// Without a mapping all four metrics are made, with the usual suffixes; stall and
				// error only when forcing standard metrics. Example: if the formatter yields
				// "Orders", the timer becomes "Orders:Average Response Time (ms)" unless renamed.
				if(useSameTypeForMetric) {
					AgentMetric[] timerMetric = createTimerMetric(getTimerMetricName(additionalMetricFormatter.INameFormatter_format(additionalName, data)));
					result.addMetric(timerMetric, result.fTimerDataStructure);
		            metricsForGrouping.add(timerMetric[0]);
		            
		            AgentMetric[] perIntervalMetric = createPerIntervalMetric(getPerIntervalMetricName(additionalMetricFormatter.INameFormatter_format(additionalName, data)));
					result.addMetric(perIntervalMetric, result.fPerIntervalDataStructure);
		            metricsForGrouping.add(perIntervalMetric[0]);
		            
		            
		            if (shouldForceStandardBlameMetrics()) {
		            	
						AgentMetric[] stallMetric;
		            	stallMetric = createStallsMetric(getStallsMetricName(additionalMetricFormatter.INameFormatter_format(additionalName, data)));
						result.addMetric(stallMetric, result.fStallsDataStructure);
		                metricsForGrouping.add(stallMetric[0]);

		                AgentMetric[] errorMetric;
		                errorMetric = createErrorsMetric(getErrorsMetricName(additionalMetricFormatter.INameFormatter_format(additionalName, data)));
						result.addMetric(errorMetric, result.fErrorsDataStructure);	
		                metricsForGrouping.add(errorMetric[0]);
		        	}
				} else {
					AgentMetric[] timerMetric = createAdditionalTimerMetric(getTimerMetricName(additionalMetricFormatter.INameFormatter_format(additionalName, data)));
					result.addMetric(timerMetric, result.fTimerDataStructure);
		            metricsForGrouping.add(timerMetric[0]);
		            
		            AgentMetric[] perIntervalMetric = createAdditionalPerIntervalMetric(getPerIntervalMetricName(additionalMetricFormatter.INameFormatter_format(additionalName, data)));
					result.addMetric(perIntervalMetric, result.fPerIntervalDataStructure);
		            metricsForGrouping.add(perIntervalMetric[0]);
		            
		            if (shouldForceStandardBlameMetrics()) {
						AgentMetric[] stallMetric = createAdditionalStallsMetric(getStallsMetricName(additionalMetricFormatter.INameFormatter_format(additionalName, data)));
						result.addMetric(stallMetric, result.fStallsDataStructure);
		                metricsForGrouping.add(stallMetric[0]);
	
		                AgentMetric[] errorMetric = createAdditionalErrorsMetric(getErrorsMetricName(additionalMetricFormatter.INameFormatter_format(additionalName, data)));
						result.addMetric(errorMetric, result.fErrorsDataStructure);	
		                metricsForGrouping.add(errorMetric[0]);
					}
				}
			}
			// The group is keyed by the raw configured name, not the formatted one.
			getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(additionalName, metricsForGrouping);	
		}
	}


	/**
	 * Controlled by generatetransactionelement, default true.
	 */
	@Override
	public boolean isActive()
	{
		return this.kGenerateTransactionElement;
	}
	
	/**
	 * Invocation data and tracer instances may always be cached; component name caching follows
	 * the inherited canUseCaching.
	 */
	public boolean canCacheInvocationData() {
		return true;
	}
	
	public boolean canCacheTracerInstances() {
		return true;
	}



  public boolean canCacheComponentNames() {
    return canUseCaching();
  }

	
	/**
	 * Uses the business transaction stored on the data under "BusinessTrxData", and only if it is
	 * identifying. Metric names are its full name plus the usual suffixes, since calledPrefix is
	 * empty.
	 */
	protected void addBusinessTransactionMetrics(InvocationData data,
			WilyTransactionElement result) {
		IBizTrx businessTransaction = (IBizTrx)data.get("BusinessTrxData");
	    if (businessTransaction != null && businessTransaction.isIdentifying())
	    {	
	      String metricName = businessTransaction.getBizFullName();
	      String calledPrefix = "";
		  
		  List metricsForGrouping = new ArrayList(4);

	      AgentMetric[] metric;
	      metric = createConcurrentInvocationMetricBtc(calledPrefix + getConcurrentInvocationMetricName(metricName));
	      IRepository concurrentSds = getSharedRepositoryNoSharedStructure(false);
	      WilyTransactionStructure tStructure = getWilyTransactionStructureInstance();
	      // A non-null repository from the gatherer replaces the new one. It is added as an extra
	      // concurrency counter alongside the element's own.
	      IRepository existingSds = tStructure.putIntoGlobalGathererIfAbsent(new AAgentMetricArray(metric), concurrentSds);
		  if (existingSds != null){
	        concurrentSds = existingSds;
	      }
	      result.addConcurrentInvocation(concurrentSds);

	      metricsForGrouping.add(metric[0]);

	      // Timer, per-interval, stall and error metrics are attached to the element's existing
	      // structures, so they receive the same updates as its standard metrics.
	      metric = createTimerMetricBtc(calledPrefix + getTimerMetricName(metricName));
	      result.addMetric(metric, result.fTimerDataStructure);
	      metricsForGrouping.add(metric[0]);

		  metric = createPerIntervalMetricBtc(calledPrefix + getPerIntervalMetricName(metricName));
	      result.addMetric(metric, result.fPerIntervalDataStructure);
	      metricsForGrouping.add(metric[0]);

		  if (shouldForceStandardBlameMetrics())
	      {
	        metric = createStallsMetricBtc(calledPrefix + getStallsMetricName(metricName));
	        result.addMetric(metric, result.fStallsDataStructure);
	        metricsForGrouping.add(metric[0]);

	        metric = createErrorsMetricBtc(calledPrefix + getErrorsMetricName(metricName));
	        result.addMetric(metric, result.fErrorsDataStructure);
	        metricsForGrouping.add(metric[0]);
	      }

	      // Grouped under the business transaction's full name.
	      getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(metricName,metricsForGrouping);
	    }
		
	}
	

}
