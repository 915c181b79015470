/*
 * Records timing and count metrics for a traced method and maintains that method's place on a
 * per-invocation blame stack. ITracer_startTrace works out a component name, pushes it onto the
 * stack, notes the wall-clock start and raises a concurrent-invocation counter.
 * ITracer_finishTrace pops the component, takes a stack snapshot and feeds the elapsed time and a
 * per-interval count into that component's accumulators, then lowers the counter. Accumulators are
 * bundled per component in DataAccumulatorGroup and cached per thread by
 * MetricGroupContainerCache. Start and finish must use the same tracerIndex, because the component
 * name and counter are handed between them through InvocationData.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * All fields are set in the constructor and are not changed by trace calls; per-invocation state
 * lives only in InvocationData, held at the caller's tracerIndex.
 */
public class BlamePointTracer

    extends ASingleInstanceTracerFactory

    implements ITracer

{

/**
 * The five default suffixes are ":" plus the standard attribute name. The single-argument
 * getXDataAccumulator overloads always use these defaults, even when a renamed suffix exists.
 */
private String responseTimeAttrSuffix;

private String perIntervalAttrSuffix;

private String concurrentAttrSuffix;

private String errorsAttrSuffix;

private String stallsAttrSuffix;

/**
 * The renamed suffixes stay null unless the matching tracer parameter is given. When set, the
 * getXMetricName methods use them instead of the default, so the accumulators created for a group
 * carry the renamed metric names.
 */
private String renamedResponseTimeAttrSuffix= null;

private String renamedPerIntervalAttrSuffix= null;

private String renamedConcurrentAttrSuffix= null;

private String renamedErrorsAttrSuffix= null;

private String renamedStallsAttrSuffix= null;

/**
 * Computed once from kNone as the starting level and then returned unchanged by
 * ITracerFactory_getReentrancyLevel.
 */
private ReentrancyLevel fReentrancyLevel;

 

/**
 * Used both as the default stall attribute name and as the tracer parameter key that renames it;
 * kErrorsAttr plays the same double role.
 */
private static final String kStallAttr = "Stall Count";


private static final String kResponseTimeAttr= "Average Response Time (ms)";

private static final String kPerIntervalAttr= "Responses Per Interval";

private static final String kConcurrentAttr= "Concurrent Invocations";

private static final String kErrorsAttr= "Errors Per Interval";

/**
 * Collects every renamed label in constructor order, joined with ":". For example,
 * responsetimemetric "RT" plus perintervalmetric "Count" gives "RT:Count". It stays null when
 * nothing is renamed.
 */
private String cacheSuffix;
 

/**
 * This parameter is consulted only when the agent's blame type is set to something other than
 * "boundary".
 */
private static final String kForceStandardBlameMetricsKey=
    "forcestandardmetrics";

protected static final String kAppsMetricGroupPrefix = "Frontends|Apps|";

/**
 * When true, each new group also gets errors and stalls accumulators, and finish forces those
 * metrics to exist even when nothing was recorded into them.
 */
private final boolean fShouldForceStandardBlameMetrics;

/**
 * When true, start sets the component tracer's EJB tracing context and finish clears it.
 */
private final boolean fShouldManageEJBContext;

protected MetricGroupContainerCache metricGroupContainerCache;

/**
 * When true, component names are replaced by their pooled canonical instance before they become
 * cache keys and metric names.
 */
private boolean optimizeMemory=false;

 

/**
 * Resolves the reentrancy level, the force flag and the memory option, then builds each metric's
 * default suffix and applies any rename given by the tracer parameters.
 */
public BlamePointTracer(IAgent agent,

    AttributeListing parameters, ProbeIdentification probe,

    Object sampleTracedObject) {

    super(agent, parameters, probe, sampleTracedObject);

    fReentrancyLevel= calculateReentrancyLevel(ReentrancyLevel.kNone);

    fShouldForceStandardBlameMetrics= resolveForceStandardMetricsToExistProperty();

    cacheSuffix= null;

    // Defaults to false when the agent property is absent.
    optimizeMemory= agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.reduceAgentMemoryOverhead", false);

    metricGroupContainerCache= new MetricGroupContainerCache();

 

    responseTimeAttrSuffix= ":" + kResponseTimeAttr;

    // A responsetimemetric label renames the response-time metric and starts cacheSuffix, since it
    // is the first label checked.
    String label = getParameter("responsetimemetric");

    if (label!=null)

    {

        renamedResponseTimeAttrSuffix = ":"+label;

        cacheSuffix = label;

    }

 

    perIntervalAttrSuffix= ":" + kPerIntervalAttr;

    // The later labels append to cacheSuffix after a ":" when an earlier label already set it, or
    // start it otherwise.
    label = getParameter("perintervalmetric");

    if (label!=null)

    {

        renamedPerIntervalAttrSuffix = ":"+label;

        if (cacheSuffix==null)

            cacheSuffix = label;

        else

            cacheSuffix += ":"+label;

    }

    concurrentAttrSuffix= ":" + kConcurrentAttr;

    label = getParameter("concurrentmetric");

    if (label!=null)

    {

        renamedConcurrentAttrSuffix = ":"+label;

        if (cacheSuffix==null)

            cacheSuffix = label;

        else

            cacheSuffix += ":"+label;

    }

 

    stallsAttrSuffix= ":" + kStallAttr;

    // The parameter key here is the full attribute name "Stall Count" rather than a short
    // lowercase key like the ones above.
    label = getParameter(kStallAttr);

    if (label!=null)

    {

        renamedStallsAttrSuffix = ":"+label;

        if (cacheSuffix==null)

            cacheSuffix = label;

        else

            cacheSuffix += ":"+label;

    }

 

    errorsAttrSuffix= ":" + kErrorsAttr;

    label = getParameter(kErrorsAttr);

    if (label!=null)

    {

        renamedErrorsAttrSuffix = ":"+label;

        if (cacheSuffix==null)

            cacheSuffix = label;

        else

            cacheSuffix += ":"+label;

    }

 

    // The Boolean(String) constructor yields true only for "true" in any case, so a missing or
    // misspelled parameter turns EJB context handling off.
    fShouldManageEJBContext= new Boolean(getParameter("manageejbcontext")).booleanValue();

}

 

 

/**
 * Returns true unless the agent's blame type property is present and not "boundary" (ignoring
 * case); only then does the forcestandardmetrics parameter decide. For example, type "Boundary"
 * gives true whatever the parameter says, while type "standard" with the parameter false gives
 * false. Null properties also give true.
 */
protected final boolean resolveForceStandardMetricsToExistProperty() {

    boolean shouldForce = true;

 

    boolean useBoundaryBlame= true;

    IndexedProperties props= getAgent().IAgent_getIndexedProperties();

    if (props != null) {

        String blameType= props.getProperty("introscope.agent.blame.type");

        if (blameType != null) {

            useBoundaryBlame= blameType.equalsIgnoreCase("boundary");

        }

    }

 

    if (!useBoundaryBlame) {

        shouldForce=

            calculateBooleanParameter(

                kForceStandardBlameMetricsKey, true);

    }

    return shouldForce;

}

 

 

/**
 * Delegates to formatParameterizedName; subclasses can override this to change how the component,
 * and hence the metric prefix, is named.
 */
protected String getComponentName(final InvocationData data) {

    String result= formatParameterizedName(data);

    return result;

}

 

 

/**
 * Pushes the component with a callback that supplies its descriptive parameters when the component
 * tracer asks for them. The callback puts the invocation's own parameters first, so checks such as
 * the one against "Class" can see them.
 */
protected void addComponentToBlameStack(String component,

    InvocationData data) {

    IComponentParameterCallback callback=

        new IComponentParameterCallback() {

            public void IComponentParameterCallback_addParameters(

                Map parameters) {

                data.IComponentParameterCallback_addParameters(parameters);

                parameters.put("Resource Name",

                    getNameParameter());

                // Declaring Class is added only when it differs from the Class entry the
                // invocation data already put in the map.
                String declaringClassName= getParameter("declaringClass");

                if (declaringClassName != null &&

                    !declaringClassName.equals(parameters.get("Class"))) {

                    parameters.put("Declaring Class", declaringClassName);

                }

                String groupName = getParameter("groupName");

                if ( groupName != null )

                    parameters.put("Group Name", groupName);

                String tracerName = getParameter("tracerName");

                if ( tracerName != null )

                    parameters.put("Tracer Name", tracerName);

                String labelName = getParameter("label");

                if ( labelName != null )

                    parameters.put("Label", labelName);

                // Is dynamic and Is temporary are always present and default to "false"; the other
                // optional entries are simply omitted when their parameter is absent.
                String isDynamic = getParameter("dynamic");

                if ( isDynamic != null )

                    parameters.put("Is dynamic", isDynamic);

                else

                    parameters.put("Is dynamic", "false");

                String isTransitory = getParameter("temporary");

                if ( isTransitory != null )

                    parameters.put("Is temporary", isTransitory);

                else

                    parameters.put("Is temporary", "false");

                String callingClassName = getParameter("callingClass");

                if ( callingClassName != null )

                    parameters.put("Calling Class", callingClassName);

                String callingMethodName = getParameter("callingMethod");

                if ( callingMethodName != null )

                    parameters.put("Calling Method", callingMethodName);

            }

        };

 

    ComponentTracer componentTracer= getComponentTracer();

    // Passes true here, while removal and finish pass false, so starting a trace is the step that
    // asks for the stack to be made.
    IBlameStack stack= data.getStack(componentTracer, true);

    componentTracer.addComponent(stack, component, callback);

}


    /**
     * Prefixes the root name with the Apps frontend group, e.g. "Orders" gives
     * "Frontends|Apps|Orders".
     */
    protected String getFrontendNameForComponent(String rootName) {

        return kAppsMetricGroupPrefix + rootName;

    }  

 

 

/**
 * Fetches the stack with false and pops the component by name. It must run only after a matching
 * add for the same name on this invocation.
 */
protected void removeComponentFromBlameStack(String component,

    InvocationData data) {

    ComponentTracer componentTracer= getComponentTracer();

    IBlameStack stack= data.getStack(componentTracer, false);

    componentTracer.removeComponent(stack, component);

}

 

 

/**
 * Stores the component name at tracerIndex so that finish reads back exactly this name rather than
 * formatting it again.
 */
public void ITracer_startTrace(int tracerIndex, InvocationData data) {

    String component= getComponentName(data);

    data.setComponentNameAt(component, tracerIndex);

    doStartBlamePointTrace(tracerIndex, data, component);

    // The EJB context is set only after the blame point work, and finish clears it only after its
    // own work.
    if (fShouldManageEJBContext) {

       getComponentTracer().setInEJBTracingContext();

    }

}

 

 

/**
 * Pushes the component before recording the start time, then fetches or creates the group and
 * raises its concurrent counter.
 */
protected void doStartBlamePointTrace(int tracerIndex, InvocationData data,

    String component) {

    notifyMetricListenerRuntimeFormat(getNameParameter(), component);

    addComponentToBlameStack(component, data);

    data.storeWallClockStartTime();

    DataAccumulatorGroup cachedGroup= getAccumulatorGroup(component);

 

    IIntegerFluctuatingCounterDataAccumulator ciCounter=

        cachedGroup.concurrentInvocationAccumulator;

    // The counter itself is kept in the invocation so that finish lowers this same accumulator,
    // even if the per-thread cache has been rebuilt since and getAccumulatorGroup now returns a
    // new group.
    data.setCounterAt(ciCounter, tracerIndex);

    ciCounter.IIntegerFluctuatingCounterDataAccumulator_increment();

}

 

 

public void ITracer_finishTrace(int tracerIndex, InvocationData data) {

    String component= data.getComponentNameAt(tracerIndex);

    doFinishBlamePointTrace(tracerIndex, data, component);

    if (fShouldManageEJBContext) {

       getComponentTracer().clearInEJBTracingContext();

    }

}

 

 

/**
 * Pops the component first, then snapshots the stack for it. The snapshot is attached to every
 * data point recorded below, so the metrics are attributed by the stack state at that point.
 */
protected void doFinishBlamePointTrace(int tracerIndex, InvocationData data,

    String component) {

    removeComponentFromBlameStack(component, data);

    ComponentTracer componentTracer= getComponentTracer();

    IBlameStack stack= data.getStack(componentTracer, false);

    BlameStackSnapshot snap=

        componentTracer.getSnapshot(stack, component);

 

    DataAccumulatorGroup group= getAccumulatorGroup(component);

 

    // The elapsed wall-clock time since storeWallClockStartTime is recorded as an int, matching
    // the "(ms)" in the attribute name.
    group.timerAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(

        data.getWallClockElapsedTimeAsInt(), snap);

    group.perIntervalAccumulator.

        ILongIntervalCounterDataAccumulator_addSingleIncident(snap);

    IIntegerFluctuatingCounterDataAccumulator ciCounter=

        data.getCounterAt(tracerIndex);

    // The counter can be null when start did not store one at this index; the decrement is skipped
    // then.
    if (ciCounter != null) {

        ciCounter.IIntegerFluctuatingCounterDataAccumulator_decrement();

    }

 

    // Errors and stalls are only forced into existence here, not incremented; their accumulators
    // exist only when the force flag was on when the group was built.
    if (shouldForceStandardBlameMetrics()) {

        if (group.errorsAccumulator != null) {

            group.errorsAccumulator.forceMetricToExist(snap);

        }

 

        if (group.stallsAccumulator!= null) {

            group.stallsAccumulator.forceMetricToExist(snap);

        }

    }

 

    // default backend metric support

    String[] defaultBackendData = componentTracer.getDefaultBackendData(stack);

    if (defaultBackendData!=null)

    {

        // only the component that owns the default backend records its metrics

        String  backendComponent = defaultBackendData[0]; 

        String  backendName = defaultBackendData[1];

        // The equals check runs whenever backendComponent is non-null, because & binds tighter
        // than &&.
        if (backendComponent != null && backendName != null &

            backendComponent.equals(component))

        {

             // The backend snapshot comes from the stack's default backend state, not from the
             // component snapshot taken above.
             BlameStackSnapshot defBackendSnap=

                componentTracer.getDefaultBackendSnapshot(stack);

            // Backend groups are keyed by backend name in the same per-thread map as component
            // groups, so a backend name equal to a component name would get back that component's
            // group.
            DataAccumulatorGroup backendGroup = getDefaultBackendAccumulatorGroup(backendName);

            // The backend is charged the same elapsed time as the owning component's call.
            backendGroup.timerAccumulator.IIntegerAggregatingDataAccumulator_recordDataPoint(

                data.getWallClockElapsedTimeAsInt(), defBackendSnap);

            backendGroup.perIntervalAccumulator.ILongIntervalCounterDataAccumulator_addSingleIncident(defBackendSnap);


            if (shouldForceStandardBlameMetrics()) {

                if (backendGroup.errorsAccumulator != null)  {
                    backendGroup.errorsAccumulator.forceMetricToExist(defBackendSnap);

                }

                if (backendGroup.stallsAccumulator != null) {

                    backendGroup.stallsAccumulator.forceMetricToExist(defBackendSnap);

                }

            }

        }

    }           

 

}

 

 

/**
 * The overloads that take a suffix append it as given. Those without one use the default suffix,
 * so they ignore any rename.
 */
protected final IIntegerAggregatingDataAccumulator getTimerDataAccumulator(

    String component,

        String suffix) {

    return

        getDataAccumulatorFactory().

            safeGetIntegerAverageDataAccumulator(component + suffix);

}

 

 

protected final IIntegerAggregatingDataAccumulator getTimerDataAccumulator(

    String component) {

    return

        getDataAccumulatorFactory().

            safeGetIntegerAverageDataAccumulator(component +

                responseTimeAttrSuffix);

}

 

 

protected final ILongIntervalCounterDataAccumulator

    getPerIntervalDataAccumulator(String component,

        String suffix) {

    return

        getDataAccumulatorFactory().

            safeGetLongIntervalCounterDataAccumulator(component + suffix);

}

 

 

protected final ILongIntervalCounterDataAccumulator

    getPerIntervalDataAccumulator(String component) {

    return

        getDataAccumulatorFactory().

            safeGetLongIntervalCounterDataAccumulator(component +

            perIntervalAttrSuffix);

}

 

 

protected final ILongIntervalCounterDataAccumulator

    getErrorsDataAccumulator(String component,

        String suffix) {

    return

        getDataAccumulatorFactory().

            safeGetLongIntervalCounterDataAccumulator(component + suffix);

}

 

 

protected final ILongIntervalCounterDataAccumulator

    getErrorsDataAccumulator(String component) {

    return

        getDataAccumulatorFactory().

            safeGetLongIntervalCounterDataAccumulator(component +

            errorsAttrSuffix);

}

 

 

protected final IIntegerFluctuatingCounterDataAccumulator

    getConcurrentInvocationDataAccumulator(String component,

        String suffix) {

    return

        getDataAccumulatorFactory().

            safeGetIntegerFluctuatingCounterDataAccumulator(

                component + suffix);

}

 

 

protected final IIntegerFluctuatingCounterDataAccumulator

    getConcurrentInvocationDataAccumulator(String component) {

    return

        getDataAccumulatorFactory().

            safeGetIntegerFluctuatingCounterDataAccumulator(component +

                concurrentAttrSuffix);

}

 

 

protected final IIntegerFluctuatingCounterDataAccumulator

    getStallDataAccumulator(String component,

        String suffix) {

    return

        getDataAccumulatorFactory().

            safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(

                component + suffix);

}

 

 

protected final IIntegerFluctuatingCounterDataAccumulator

    getStallDataAccumulator(String component) {

    return

        getDataAccumulatorFactory().

            safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(

                component +

                stallsAttrSuffix);

}

 

 

/**
 * Returns the calling thread's cached group for the component, building and registering a new one
 * on a miss. If this thread's stored removal key differs from the factory's current key, the cache
 * is reinitialized first, so the lookup is skipped and a fresh group is built. For example, stored
 * key 0 and factory key 3 cause initialize(3), then creation; the next call with key 3 hits the
 * map.
 */
protected DataAccumulatorGroup getAccumulatorGroup(String component) {

    DataAccumulatorGroup result= null;

 

    Map groupContainer= null;

 

    if (metricGroupContainerCache.getRemovalKey() ==

        DataAccumulatorFactory.getRemovalMetricKey()) {

        groupContainer=

            (Map)metricGroupContainerCache.getThreadLocalMap();

        result= (DataAccumulatorGroup)groupContainer.get(component);

    }

    else {

        // initialize replaces the shared ThreadLocal, so the cached maps of every thread are
        // dropped, not just this one's. Other threads then refill their empty maps on their next
        // call.
        metricGroupContainerCache.initialize(DataAccumulatorFactory.getRemovalMetricKey());

        groupContainer=

            (Map)metricGroupContainerCache.getThreadLocalMap();

    }

 

    if (result == null) {

        // Canonicalizing before creation means the map key and the metric names share one string
        // instance.
        if (optimizeMemory) component= CanonicalObjectPool.getCanonicalString(component);

        result= createAccumulatorGroup(component);

        groupContainer.put(component, result);

    }

 

    return result;

}

 

 

/**
 * Same caching logic as getAccumulatorGroup, but a miss builds the group from the backend
 * accumulator factory methods.
 */
protected DataAccumulatorGroup getDefaultBackendAccumulatorGroup(String component) {

    DataAccumulatorGroup result= null;

 

    Map groupContainer= null;

 

    if (metricGroupContainerCache.getRemovalKey() ==

        DataAccumulatorFactory.getRemovalMetricKey()) {

        groupContainer=

            (Map)metricGroupContainerCache.getThreadLocalMap();

        result= (DataAccumulatorGroup)groupContainer.get(component);

    }

    else {

        metricGroupContainerCache.initialize(DataAccumulatorFactory.getRemovalMetricKey());

        groupContainer=

            (Map)metricGroupContainerCache.getThreadLocalMap();

    }

 

    if (result == null) {

        if (optimizeMemory) component = CanonicalObjectPool.getCanonicalString(component);

        result= createDefaultBackendAccumulatorGroup(component);

        groupContainer.put(component, result);

    }

 

    return result;

}

 

 

/**
 * Always builds the timer, per-interval and concurrent accumulators, and adds errors and stalls
 * only when forcing standard metrics; the list capacity of 5 covers that maximum. All the group's
 * metrics are then registered together under the component name.
 */
private DataAccumulatorGroup createAccumulatorGroup(String component) {

    ArrayList metrics= new ArrayList(5);

 

    DataAccumulatorGroup result= new DataAccumulatorGroup();

 

    result.timerAccumulator=

        createTimerDataAccumulator(getTimerMetricName(component));

    metrics.add(result.timerAccumulator.IDataAccumulator_getMetric());

 

    result.perIntervalAccumulator=

        createPerIntervalDataAccumulator(getPerIntervalMetricName(component));

    metrics.add(result.perIntervalAccumulator.IDataAccumulator_getMetric());

 

    result.concurrentInvocationAccumulator=

        createConcurrentInvocationDataAccumulator(

            getConcurrentInvocationMetricName(component));

    metrics.add(result.concurrentInvocationAccumulator.

        IDataAccumulator_getMetric());

 

    if (shouldForceStandardBlameMetrics()) {

        result.errorsAccumulator=

            createErrorsDataAccumulator(getErrorsMetricName(component));

        metrics.add(result.errorsAccumulator.IDataAccumulator_getMetric());

        result.stallsAccumulator=

            createStallsDataAccumulator(getStallsMetricName(component));

        metrics.add(result.stallsAccumulator.IDataAccumulator_getMetric());

    }

 

        getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(component, metrics);

 

    return result;

}

 

 

/**
 * Mirrors createAccumulatorGroup with the backend variants of each accumulator. The metric names
 * still use this tracer's suffixes and renames.
 */
private DataAccumulatorGroup createDefaultBackendAccumulatorGroup(String component) {

    ArrayList metrics= new ArrayList(5);

 

    DataAccumulatorGroup result= new DataAccumulatorGroup();

 

    result.timerAccumulator=

        createDefaultBackendTimerDataAccumulator(getTimerMetricName(component));

    metrics.add(result.timerAccumulator.IDataAccumulator_getMetric());

 

    result.perIntervalAccumulator=

        createDefaultBackendPerIntervalDataAccumulator(

            getPerIntervalMetricName(component));

    metrics.add(result.perIntervalAccumulator.IDataAccumulator_getMetric());

 

    result.concurrentInvocationAccumulator=

        createDefaultBackendConcurrentInvocationDataAccumulator(

            getConcurrentInvocationMetricName(component));

    metrics.add(result.concurrentInvocationAccumulator.

        IDataAccumulator_getMetric());

 

    if (shouldForceStandardBlameMetrics()) {

        result.errorsAccumulator=

            createDefaultBackendErrorsDataAccumulator(

                getErrorsMetricName(component));

        metrics.add(result.errorsAccumulator.IDataAccumulator_getMetric());

        result.stallsAccumulator=

            createDefaultBackendStallsDataAccumulator(

                getStallsMetricName(component));

        metrics.add(result.stallsAccumulator.IDataAccumulator_getMetric());

    }

 

    getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(component, metrics);

 

    return result;

}


        /**
         * With no rename, "Servlets|Login" becomes "Servlets|Login:Average Response Time (ms)";
         * with responsetimemetric "Latency" it becomes "Servlets|Login:Latency". The other name
         * methods follow the same pattern.
         */
        protected String getTimerMetricName(String component) {

                if ( renamedResponseTimeAttrSuffix == null )

        return component + responseTimeAttrSuffix;

             else

                    return component + renamedResponseTimeAttrSuffix;

    }  

 

        protected String getPerIntervalMetricName(String component) {

                if ( renamedPerIntervalAttrSuffix == null )

        return component + perIntervalAttrSuffix;

             else

                    return component + renamedPerIntervalAttrSuffix;

    }  

 

private String getConcurrentInvocationMetricName(String component) {

                if ( renamedConcurrentAttrSuffix == null )

        return component + concurrentAttrSuffix;

               else

                    return component + renamedConcurrentAttrSuffix;

}


        protected String getErrorsMetricName(String component) {

                if ( renamedErrorsAttrSuffix == null )

        return component + errorsAttrSuffix;

              else

                    return component + renamedErrorsAttrSuffix;

    }  

 

private String getStallsMetricName(String component) {

                if ( renamedStallsAttrSuffix == null )

        return component + stallsAttrSuffix;

                else

                    return component + renamedStallsAttrSuffix;

}

 

 

/**
 * The create methods are hooks that subclasses can override to supply a different accumulator for
 * a finished metric name.
 */
protected IIntegerAggregatingDataAccumulator createTimerDataAccumulator(

    String formattedMetricName) {

    return

        getDataAccumulatorFactory().

            safeGetIntegerAverageDataAccumulator(formattedMetricName);

}

 

 

protected ILongIntervalCounterDataAccumulator

    createPerIntervalDataAccumulator(

    String formattedMetricName) {

    return

        getDataAccumulatorFactory().

            safeGetLongIntervalCounterDataAccumulator(formattedMetricName);

}

 

 

protected IIntegerFluctuatingCounterDataAccumulator

    createConcurrentInvocationDataAccumulator(

    String formattedMetricName) {

    return

        getDataAccumulatorFactory().

            safeGetIntegerFluctuatingCounterDataAccumulator(

                formattedMetricName);

}

 

 

protected ILongIntervalCounterDataAccumulator

    createErrorsDataAccumulator(

    String formattedMetricName) {

    return

        getDataAccumulatorFactory().

            safeGetLongIntervalCounterDataAccumulator(formattedMetricName);

}

 

/**
 * Stalls come from the aggregating fluctuating-counter factory method, but are typed and used as a
 * plain fluctuating counter.
 */
protected IIntegerFluctuatingCounterDataAccumulator

    createStallsDataAccumulator(

    String formattedMetricName) {

    return

        getDataAccumulatorFactory().

            safeGetIntegerAggregatingFluctuatingCounterDataAccumulator(

                formattedMetricName);

}


/**
 * The backend counterparts use the factory's Backend methods, with the same accumulator kind for
 * each metric.
 */
protected IIntegerAggregatingDataAccumulator

    createDefaultBackendTimerDataAccumulator(

    String formattedMetricName) {

    return

        getDataAccumulatorFactory().

            safeGetBackendIntegerAverageDataAccumulator(formattedMetricName);

}


protected ILongIntervalCounterDataAccumulator

    createDefaultBackendPerIntervalDataAccumulator(

    String formattedMetricName) {

    return

        getDataAccumulatorFactory().

            safeGetBackendLongIntervalCounterDataAccumulator(

                formattedMetricName);

}


protected IIntegerFluctuatingCounterDataAccumulator

    createDefaultBackendConcurrentInvocationDataAccumulator(

    String formattedMetricName) {

    return

        getDataAccumulatorFactory().

            safeGetBackendIntegerFluctuatingCounterDataAccumulator(

                formattedMetricName);

}


protected ILongIntervalCounterDataAccumulator

    createDefaultBackendErrorsDataAccumulator(

    String formattedMetricName) {

    return

        getDataAccumulatorFactory().

            safeGetBackendLongIntervalCounterDataAccumulator(

                formattedMetricName);

}


protected IIntegerFluctuatingCounterDataAccumulator

    createDefaultBackendStallsDataAccumulator(

    String formattedMetricName) {

    return

        getDataAccumulatorFactory().

            safeGetBackendIntegerAggregatingFluctuatingCounterDataAccumulator(

                formattedMetricName);

}



 

public ReentrancyLevel ITracerFactory_getReentrancyLevel() {

    return fReentrancyLevel;

}

 

 

/**
 * This tracer never reports itself as shut off.
 */
public boolean ITracerFactory_isShutoff() {

    return false;

}

 

 

public boolean shouldForceStandardBlameMetrics() {

    return fShouldForceStandardBlameMetrics;

}

 

 

/**
 * Holds one component's accumulators. errorsAccumulator and stallsAccumulator stay null unless the
 * force flag was on at creation, which is why finish checks them for null.
 */
public static class DataAccumulatorGroup {

    public IIntegerAggregatingDataAccumulator timerAccumulator;

    public ILongIntervalCounterDataAccumulator perIntervalAccumulator;

    public IIntegerFluctuatingCounterDataAccumulator

        concurrentInvocationAccumulator;

    public ILongIntervalCounterDataAccumulator errorsAccumulator;

    public IIntegerFluctuatingCounterDataAccumulator stallsAccumulator;

}

 

 

/**
 * An inner class that keeps one map of groups per thread, plus a per-thread removal key that
 * starts at 0. The key tells whether that thread's map is current for the factory's removal key.
 */
public class MetricGroupContainerCache {

 

    private ThreadLocal threadLocal;

 

    private ThreadLocal removalMetricDataLocalKey;

 

    public MetricGroupContainerCache() {

        threadLocal=

            new ThreadLocal() {

                protected Object initialValue() {

                    return new HashMap(2);

                }

            };

 

        removalMetricDataLocalKey=

            new ThreadLocal() {

            protected Object initialValue() {

                    return new Integer(0);

                }

            };

    }

 

    /**
     * Swaps in a new ThreadLocal, so every thread starts with an empty map, but sets the removal
     * key only for the calling thread.
     */
    public void initialize(int key) {

        threadLocal=

            new ThreadLocal() {

                protected Object initialValue() {

                    return new HashMap(2);

                }

            };

 

        Integer mainKey= new Integer(key);

        removalMetricDataLocalKey.set(mainKey);

    }

 

    /**
     * Never null: the initial value is 0, and initialize always stores a non-null Integer.
     */
    public int getRemovalKey() {

        Integer localKey= (Integer)removalMetricDataLocalKey.get();

        return localKey.intValue();

    }

 

    /**
     * Returns the calling thread's map, created empty on first access through the current
     * ThreadLocal.
     */
    public HashMap getThreadLocalMap() {

        return (HashMap)threadLocal.get();

    }

}

 

}
