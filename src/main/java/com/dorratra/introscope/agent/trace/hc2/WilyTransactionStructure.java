/*
 * Keeps the agent's shared transaction structure tree and connects it to agent configuration,
 * heartbeat scheduling, transaction-trace filtering and metric harvesting. A single instance is
 * built with no agent, and setAgent binds the agent once. setAgent registers hot configuration
 * properties whose set methods copy values into volatile fields, and schedules heartbeat behaviors
 * that count the tree, age idle nodes on a background queue, reset helper caches, publish map
 * health metrics and fetch a periodic full-aging interval from the server. While tracing,
 * conditionalStartTransactionInstanceCreate and its end counterpart read FilterController and the
 * per-transaction TransactionCollectStatus flags to decide whether instance elements are offered
 * to the provider. Shared metric repositories live in two concurrent maps that aging prunes once
 * every referring element has been collected, and aborted transactions go to a throttled reporter
 * and switch their stack into emergency mode.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.IHarvester;
import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.connection.IAgentBridgeCommand;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.StallFeatureBase;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.probe.net.DefaultBackendHelper;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IDataAccumulatorTracker;
import com.dorratra.introscope.agent.stat.IIntegerAggregatingDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.AbortedStackElement;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.StartTransactionStackElement;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.ACrossCorrelationElement;
import com.dorratra.introscope.agent.trace.cas.APureMapTransactionElement;
import com.dorratra.introscope.agent.trace.cas.AbstractTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IChildEditor;
import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.IEditableTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IStackElementCallbackOnRecursion;
import com.dorratra.introscope.agent.trace.cas.IStringRepresentable;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceListProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.introscope.agent.trace.cas.SetElement;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionStructure;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.cas.impl.AChildReadEditorStack;
import com.dorratra.introscope.agent.trace.servlet.ServletHelperFactory;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.adt.IConcurrentMapHealthStatus;
import com.dorratra.util.adt.IConcurrentMapHealthStatusProvider;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.adt.IWeakIdentityMap;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.heartbeat.WaitAndExecuteBehavior;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.task.AsynchExecutionQueue;
import com.dorratra.util.task.IExecutableItem;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.task.TaskAlreadyStartedException;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.AssertionFailureException;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicReference;

public class WilyTransactionStructure extends TransactionStructure
    implements IServerConnectionObserver, IHarvester, ITransactionInstanceListProvider
{

  public static final boolean developmentDebug = false;

  public static final Module kStackModule = new Module ("VirtualStack");

  /**
   * Feedback module used for almost every log line of this class, and passed to every
   * configuration property registered in setAgent, so one log level setting controls all of them.
   */
  static final Module kWilyHarvestingModule = new Module ("WilyTransactionStructure");

  /**
   * Hot configuration keys. Each one is read by one of the configuration property inner classes
   * registered in setAgent. The property's set method copies the parsed value into a static or
   * instance volatile field that the tracing and aging code reads without locking.
   */
  private static final String kDebugMetricsEnablingProperty = "com.dorratra.introscope.agent.harvesting.debugmetrics.enabled";
  private static final String kOptimizeHarvestingEnablingProperty = "com.dorratra.introscope.agent.harvesting.optimize.enabled";
  private static final String kCEMForceTraceEnablingProperty = "com.dorratra.introscope.agent.cem.force.trace.enabled";

  private static final String kTransactionTraceEnablingProperty = "com.dorratra.introscope.agent.blame.transaction.doTransactionTrace";

  private static final String kHighConcurrencyEnablingProperty = "com.dorratra.introscope.agent.blame.highconcurrency.enabled";

  private static final String kShouldUseSharedAccumulatorsForSameMetricProperty = "com.dorratra.introscope.agent.blame.usesharedaccumulators.enabled";

  private static final String kHighConcurrencyStripesDefaultProperty = "com.dorratra.introscope.agent.blame.highconcurrency.stripes";

  private static final String kStallTraceEnablingProperty = "com.dorratra.introscope.agent.blame.stall.trace.enabled";

  private static final String kErrorEnablingProperty = "com.dorratra.introscope.agent.blame.error.enabled";

  private static final String kConcurrentEnablingProperty = "com.dorratra.introscope.agent.blame.concurrent.enabled";

  private static final String kPerIntervalEnablingProperty = "com.dorratra.introscope.agent.blame.perinterval.enabled";

  private static final String kTimerEnablingProperty = "com.dorratra.introscope.agent.blame.timer.enabled";

  private static final String kSynchronizedEnablingProperty = "com.dorratra.introscope.agent.blame.synchronized.enabled";

  private static final String kGenerateMetricsLengthProperty = "com.dorratra.introscope.agent.blame.transactions.metrics.maxlength";

  private static final String kGenerateDebugMetricsEnablingProperty = "com.dorratra.introscope.agent.blame.transactions.debugmetrics.enabled";

  private static final String kGenerateContextualMetricsEnablingProperty = "com.dorratra.introscope.agent.blame.transactions.contextualmetrics.enabled";

  private static final String kTransactionStructureAgingProperty = "com.dorratra.introscope.agent.harvesting.transaction.aging.period";

  private static final String kTransactionStructureAgingDurationMaxProperty = "com.dorratra.introscope.agent.harvesting.transaction.aging.duration.max";

  private static final String kTransactionStructureAgingCheckProperty = "com.dorratra.introscope.agent.harvesting.transaction.aging.checkperiod";

  private static final String kTransactionStructureAgingPercentageAttentionLevelProperty = "com.dorratra.introscope.agent.harvesting.transaction.aging.attentionlevel.percentage";

  private static final String kTransactionStructureAgingAbsoluteAttentionLevelProperty = "com.dorratra.introscope.agent.harvesting.transaction.attentionlevel.absolute";

  private static final String kTransactionStructureCreationAbsoluteAttentionLevelProperty = "com.dorratra.introscope.agent.harvesting.transaction.creation.attentionlevel.absolute";

  private static final String kTransactionStructureCreationCheckProperty = "com.dorratra.introscope.agent.harvesting.transaction.creation.checkperiod";

  /**
   * Key without the common prefix used by the other keys. It drives
   * DoGenerateMapHealthStatusMetricsProperty, which starts or stops the concurrent map health
   * metrics behavior.
   */
  private static final String fConcurrentMapHealthStatusCheckProperty = "concurrentMapPolicy.generatemetrics";

  /* Backend / Blame for transactions configuration */
  private static final String kBusinessComponentBackendsEnablingProperty = "com.dorratra.introscope.agent.blame.backend.BTC.enable";
  /**
   * Key for the maximum traceable stack depth. MaxTraceableStackDepthProperty narrows its value to
   * a short before storing it in sMaxTraceableStackDepth.
   */
  private static final String kMaxTraceableStackDepthProperty = "com.dorratra.introscope.agent.blame.transactions.depth.max";

  /**
   * Default period, 30000 ms, of the heartbeat behavior scheduled by restartAging. It seeds
   * fCleanerInterval and is the default of TransactionStructureAgingCheckProperty.
   */
  private static final int kDefaultClenerInterval = 1000 * 30;

  /**
   * Default period, 30000 ms, of the element-counting behavior scheduled by restartMemoryModel
   * through fMemoryModelInterval.
   */
  private static final int kDefaultMemoryModelInterval = 1000 * 30;

  /**
   * Fixed period, 7000 ms, of FetchConcurrentMapHealthStatusBehavior while map health metrics are
   * enabled. No property changes it.
   */
  private static final int kConcurrentMapHeathStatusInterval = 1000 * 7;

  /**
   * Defaults for aging: 60000 ms is the idle time handed to VerifyAgingChildrenEditor, 30000 ms
   * caps one executeAging pass, and the constant 2 is passed to the editor unchanged.
   */
  private static final int kDefaultAgingTime = 60 * 1000;
  private static final int kDefaultAgingDurationMax = 1000 * 30;
  private static final int kDoubleBufferConstant = 2;

  /**
   * Growth thresholds that trigger an aging pass: a 5 percent rise in the element count between
   * two runs, or more than 100000 elements in total.
   */
  private static final int kDefaultAttentionLevel = 5;
  private static final int kDefaultAbsoluteAttentionLevel = 100000;

  /**
   * Floor, 15000 ms, for the aging period received from the server. A smaller positive value is
   * raised to this before restartAppMapAging uses it.
   */
  private static final long kMinimumAppMapAgingValue = 15 * 1000L;
  
  /**
   * Default cap, 1000, on the length of detailed transaction metric names. It is copied into
   * fTransactionStructureMetricsMaxLength by DoGenerateMetricLengthProperty.
   */
  private static final int kDefaultTransactionStructureMetricsMaxLength = 1000;

  /**
   * Period, 120000 ms (two minutes), of the config-heartbeat behavior in restartCleanup that
   * resets ServletHelperFactory.
   */
  private static final int kCleanupInterval = 1000 * 60 * 2;

  /**
   * Default depth limit. getDepth checks new element depths against it, and abortTransaction uses
   * it to bound the emergency walk over the stack.
   */
  private static final short kDefaultMaxTraceableStackDepth = 4096;

  /**
   * Copied into AElementCreationWatchdog.kAbsoluteCreationAttentionLevel whenever
   * TransactionStructureCreationAbsoluteAttentionLevelProperty is set.
   */
  static final int kDefaultCreationAttentionLevel = 100000; // default limit of elements created before the agent
                                                            // for safety reason discards transactions

  // whether transactions are traceable; volatile is used to see configuration changes
  private static volatile boolean fTransactionTraceEnablingProperty = true;

  // the high concurrency toggle: if enabled more resources are consumed in order to compute the metrics
  public static volatile boolean fSuggestHighConcurrency = false;

  // the high concurrency toggle: if hc mode is enabled the toggle will make multiple invocations of the same metric on the
  // same tracer use the same accumulator
  public static volatile boolean fShouldUseSharedAccumulatorsForSameMetric = true;

  // toggle for recording stall invocations independently from stall state
  public static volatile boolean fSuggestStallTraceProperty = true;

  // toggle for recording concurrent invocations independently from stall state
  public static volatile boolean fSuggestConcurrentProperty = true;

  // toggle for recording errors
  public static volatile boolean fSuggestErrorProperty = true;

  // toggle for recording per interval concurrent invocations
  public static volatile boolean fSuggestPerIntervalProperty = true;
  
  // toggle for recording metrics and collecting transaction trace information for timers
  public static volatile boolean fSuggestTimerProperty = true;

  // toggle for recording business components called delivering transactions
  public static volatile boolean fDoBackendForTransactionComponents = false;

  //this flag controls whether detailed transactions metrics are generated.
  public static volatile boolean fGenerateDebugMetrics = false;
  
  //this flag controls whether contextual metrics are generated when applicable.
  public static volatile boolean fGenerateContextualMetrics = false;

   //this maximum length of detailed transaction metrics' names.
  public static volatile int fTransactionStructureMetricsMaxLength = kDefaultTransactionStructureMetricsMaxLength;

  // the number of segments for striped accumulators
  public static volatile int fDefaultNumberOfStripes = 16;

  /**
   * Per-transaction cap on traced components, set by TTComponentClampConfigurationProperty
   * (default 5000). While it is 0, the first counted component already exceeds it in
   * conditionalStartTransactionInstanceCreate, and the transaction is clamped at once.
   */
  public static volatile int fComponentCountClamp = 0;

  /**
   * Starts from computeSynchronized, so the flag already reflects the JVM before
   * SynchronizedConfigurationProperty is registered. The property later overwrites it.
   */
  public static volatile boolean fSuggestSynchronizedProperty = computeSynchronized ();

  /**
   * Written by DoGenerateMapHealthStatusMetricsProperty. restartConcurrentMapHealthStatus
   * schedules the health behavior only while this is true.
   */
  public static volatile boolean fConcurrentMapHealthStatusCheck = false;
  
  /**
   * Depth limit read by getDepth and abortTransaction. It is a short, so a configured integer
   * above 32767 wraps when MaxTraceableStackDepthProperty narrows it with shortValue.
   */
  public static volatile short sMaxTraceableStackDepth = kDefaultMaxTraceableStackDepth; 

  /**
   * Returns false only when java.specification.version starts with "1.5". It returns true for any
   * other version and when the system property is absent. The result is both the initial flag and
   * the property default.
   */
  private static boolean computeSynchronized ()
  {
    String ver = System.getProperty ("java.specification.version");
    if (ver != null && ver.startsWith ("1.5")) { return false; }
    return true;
  }

  // Final implementation of Transaction Elements
  private static class DefaultStructureProvider implements ITransactionElementProvider
  {

    /**
     * Builds a plain map-backed element under the given parent and ignores the key. The anonymous
     * subclass does nothing on publish and invalidates itself on removal. The start-trace and
     * end-trace variants below delegate here and also ignore the tracer index and stack element.
     */
    public ITransactionElement getElement (Object key, ITransactionElement parent)
    {
      return new APureMapTransactionElement (parent, false)
      {

        public void notifyPublished ()
        {
          // nothing to do
        }

        // Invalidating on removal is what ageAllImmediately relies on: its onPostRemove walk calls
        // notifyRemoved on every element of a removed subtree.
        public void notifyRemoved ()
        {
          invalidate ();
        }
      };
    }

    public ITransactionElement getElementOnStartTrace (Object key, int tracerIndex, IStackElement data, ITransactionElement parent)
    {
      return getElement (key, parent);
    }

    public ITransactionElement getElementOnEndTrace (Object key, int tracerIndex, IStackElement data, ITransactionElement parent)
    {
      return getElement (key, parent);
    }
  }

  /**
   * Registered by startDefaultBackendFeature under the default backend annotator key. Every public
   * overload ends in the private five-argument method. That method asks DefaultBackendHelper for a
   * default backend cursor only when no backend sits above the cursor and the transaction cache
   * has found no backend so far.
   */
  private static class DefaultBackendBlameStackAnnotator implements IBlameStackAnnotator
  {

    /**
     * A null data makes this a no-op. Otherwise the cursor comes from the top of the virtual
     * stack, not from data, and data is the element the app map socket cursor is added to.
     */
    public void annotateBlameStack (Object key, InvocationData data)
    {
      if (data != null)
      {
        annotateBlameStack (key, (LazyMetricNameProvider) null, data);
      }
    }

    /**
     * Takes both cursor and data from the top of the virtual stack. A WrappedInvocationData is
     * unwrapped to its InvocationData first. This is the only overload that passes alsoDoAppMap as
     * true, and it skips aborted transactions.
     */
    public void annotateBlameStack (Object key, LazyMetricNameProvider lazyMetricNameProvider)
    {
      IStackElement element = VirtualStack.peek ();
      boolean isElementWrappedData = element instanceof WrappedInvocationData;
      boolean isElementInvocationData = element instanceof InvocationData;
      if (element != null && (isElementInvocationData || isElementWrappedData))
      {
        InvocationData data = null;
        if (isElementInvocationData)
        {
          data = (InvocationData) element;
        }
        else if (isElementWrappedData)
        {
          data = ((WrappedInvocationData) element).getInvocationData ();
        }
        // data is non-null here because one of the two instanceof tests succeeded and both
        // branches assign it.
        if (!data.isTransactionAborted ())
        {
          ITransactionElement currentCursor = data.getCursor ();
          annotateBlameStack (key, lazyMetricNameProvider, currentCursor, data, true);
        }
      }
    }

    /**
     * Uses the cursor of the top stack element but annotates the given data. The two marker
     * singletons are skipped because their cursors do not belong to a real invocation. data must
     * be non-null, since the next overload calls isTransactionAborted on it.
     */
    public void annotateBlameStack (Object key, LazyMetricNameProvider lazyMetricNameProvider, InvocationData data)
    {
      IStackElement element = VirtualStack.peek ();
      if (element != null && element != StartTransactionStackElement.kInstance && element != AbortedStackElement.kInstance)
      {
        ITransactionElement currentCursor = element.getCursor ();
        annotateBlameStack (key, lazyMetricNameProvider, currentCursor, data);
      }
    }

    public void annotateBlameStack (Object key, ITransactionElement currentCursor, InvocationData data)
    {
      if (!data.isTransactionAborted ())
      {
        annotateBlameStack (key, null, currentCursor, data);
      }
    }

    public void annotateBlameStack (Object key, LazyMetricNameProvider lazyMetricNameProvider, ITransactionElement currentCursor,
        InvocationData data)
    {
      if (!data.isTransactionAborted ())
      {
        annotateBlameStack (key, lazyMetricNameProvider, currentCursor, data, false);
      }
    }

    /**
     * Core of the annotator. Example: a cursor whose nearest IBlameTransactionElement ancestor
     * reports a backend returns at once. With no such ancestor and a backend count of 0, the
     * helper is called, and a non-dummy cursor it returns is added to data's app map socket
     * cursors.
     */
    private void annotateBlameStack (Object key, LazyMetricNameProvider lazyMetricNameProvider, ITransactionElement currentCursor,
        IStackElement data, boolean alsoDoAppMap)
    {
      if (currentCursor != null && !hasBackendInStack (currentCursor))
      {
        // Once any backend is recorded in the transaction cache, no further default backend is
        // submitted, even for a cursor chain without a backend.
        if (VirtualStack.getTransactionCache ().getBackendsFoundSoFar () == 0)
        {
          SocketTransactionElement cursorElement = null;
          // Without a lazy name provider the shorter helper overload is used, and alsoDoAppMap is
          // not passed on.
          if (lazyMetricNameProvider == null)
          {
            cursorElement = DefaultBackendHelper.getInstance ().submitNextDefaultBackendCursor (key, currentCursor, data);
          } else
          {
            cursorElement = DefaultBackendHelper.getInstance ().submitNextDefaultBackendCursor (key, lazyMetricNameProvider,
                currentCursor, data, alsoDoAppMap);
          }
          if (cursorElement != null && cursorElement.isNotDummy ()) data.addAppMapSocketCursor (cursorElement);
        }
      }
    }

    public void annotateBlameStack (Object key, ITransactionElement currentCursor, IStackElement data)
    {
      if (!data.isTransactionAborted ())
      {
        annotateBlameStack (key, null, currentCursor, data, false);
      }
    }

    /**
     * Only the nearest blame element on the parent chain is consulted; elements above it are never
     * read. A chain with no blame element, or a null cursor, yields false.
     */
    private boolean hasBackendInStack (ITransactionElement cursor)
    {
      // the nearest blame element up the chain tells whether a backend is already in the stack
      while (cursor != null)
      {
        if (cursor instanceof IBlameTransactionElement) { return ((IBlameTransactionElement) cursor).hasBackendInStack (); }
        cursor = cursor.getParent ();
      }
      return false;
    }

  }

  // periodically the structure counts number of elements and aging information
  private volatile int fCleanerInterval = kDefaultClenerInterval;

  /**
   * Period of CountTransactionStructureElementsBehavior. TransactionStructureCreationCheckProperty
   * rewrites it and calls restartMemoryModel, which schedules counting only when the value is
   * above zero.
   */
  private volatile int fMemoryModelInterval = kDefaultMemoryModelInterval;

  // time in milliseconds after which an element not accessed is aged, and the maximum duration of an aging pass
  private volatile int fAgingTime = kDefaultAgingTime;
  /**
   * Time budget for one executeAging pass. The localEditor and the main loop both compare elapsed
   * time against it and set forceExit once it is exceeded, which ends the tree walk early.
   */
  private volatile int fAgingDurationMax = kDefaultAgingDurationMax;

  // These two values determine the levels of allowed data structure size incremental increase
  // If the size of the data structure increases of a percentage fPercentageAttentionLevel or it
  // increases past the level of fAbsoluteAttentionLevel then the data structure is aged
  // Absolute level 0 indicates that the data structure is always aged
  private volatile int fAbsoluteAttentionLevel = kDefaultAbsoluteAttentionLevel;
  // Percentage is a percentage number. If you want 5% write 5
  private volatile int fPercentageAttentionLevel = kDefaultAttentionLevel;

  /**
   * Weak identity cache from objects to blame components, created in setAgent. Until then
   * getFromKeyCacheMap returns null and putInKeyCacheMap hands back the component it was given.
   */
  private volatile IWeakIdentityMap fKeyCacheMap;

  // high concurrency metrics related stuff
  public final CopyOnWriteArraySet privateMetricHolder = new CopyOnWriteArraySet ();

  /**
   * Maps an AAgentMetricArray to the single repository shared by every element that records that
   * metric. Entries are added only through putIfAbsent, so the first repository stored wins.
   * executeAging removes an entry once its repository has no live referrer left.
   */
  private final ConcurrentHashMap globalGatherers = new ConcurrentHashMap ();

  /**
   * Maps each shared repository to a CopyOnWriteArraySet of TransitiveWeakReference wrappers
   * around the elements that use it. executeAging reads these sets to decide which repositories
   * can be dropped.
   */
  private final ConcurrentHashMap globalGatherersElements = new ConcurrentHashMap ();

  // the map of current stalls
  private volatile IWeakIdentityMap stallPoints;
  private volatile IWeakIdentityMap reportedStallPoints;

  /**
   * Shared-element tracker built in setAgent. It is null before then, so getTracker returns null
   * on an unbound instance.
   */
  private volatile IDataAccumulatorTracker fTracker;

  // safety mechanism to control transaction structure is not screwed up
  private volatile AElementCreationWatchdog fChecker = new AElementCreationWatchdog ();

  /**
   * One stateless provider instance. It is passed to every cross-correlation element it creates
   * and is also used as the instance provider in CrossProcessCorrelationTransactionCallback.
   */
  private static final ITransactionElementProvider kDefaultCrossCorrelationProvider = new DefaultCrossCorrelationProvider ();

  /**
   * Supplies cross-correlation elements for incoming correlation keys. It reports itself as always
   * active, and its three transaction-instance hooks do nothing, so the conditional create methods
   * run their checks but nothing is collected for these elements.
   */
  static final class DefaultCrossCorrelationProvider implements ITransactionElementProvider, ITransactionInstanceProvider
  {

    public ITransactionElement getElement (Object key, ITransactionElement parent)
    {
      // no tracer index or stack element is available here
      return getElementOnStartTrace (key, 0, null, parent);
    }

    /**
     * data must be non-null, because the key is registered on the stack element before the element
     * is built.
     */
    public ITransactionElement getElementOnStartTrace (Object key, int tracerIndex, IStackElement data, ITransactionElement parent)
    {
      // the correlation key needs to be added to stack element
      data.notifyStackElementOfNewCrossCorrelation (key);

      // The flag is true for elements made on start trace and false for those made on end trace.
      // Both variants reference the shared provider instance.
      return new ACrossCorrelationElement (key, parent, true, kDefaultCrossCorrelationProvider);
    }

    public ITransactionElement getElementOnEndTrace (Object key, int tracerIndex, IStackElement data, ITransactionElement parent)
    {
      return new ACrossCorrelationElement (key, parent, false, kDefaultCrossCorrelationProvider);
    }

    public boolean isActive ()
    {
      return true;
    }

    public void offerNewTransactionInstanceElementOnEndTrace (int tracerIndex, IStackElement data, ITransactionElement newElement)
    { /* nothing yet */}

    public void offerNewTransactionInstanceElementOnStartTrace (int tracerIndex, IStackElement data, ITransactionElement newElement)
    { /* nothing yet */}

    public void suggestEndTrace (int tracerIndex, IStackElement data, ITransactionElement newElement)
    { /* do nothing */}
  }

  /**
   * Null until setAgent creates the map, so abortTransaction and other callers need a bound
   * instance.
   */
  public final IWeakIdentityMap getStallPoints ()
  {
    return stallPoints;
  }

  /**
   * Casts the weak identity map to Map. An implementation from the map factory that is not a Map
   * fails here with a ClassCastException.
   */
  public final Set getStallPointsEntrySet ()
  {
    return ((Map) stallPoints).entrySet ();
  }

  /**
   * Forwards tracking to the agent's metric recording administrator, keyed by the accumulator's
   * metric. Untracking passes only the metric, so it removes whatever is tracked for that metric.
   */
  private static final class SharedElementTracker implements IDataAccumulatorTracker
  {
    private final IAgent fAgent;

    private SharedElementTracker (IAgent fAgent)
    {
      this.fAgent = fAgent;
    }

    public void IDataAccumulatorTracker_trackAccumulator (IDataAccumulator accumulator)
    {
      fAgent.IAgent_getMetricRecordingAdministrator ().trackMetricOnSharedElement (accumulator.IDataAccumulator_getMetric (),
          accumulator);
    }

    public void IDataAccumulatorTracker_untrackAccumulator (IDataAccumulator accumulator)
    {
      fAgent.IAgent_getMetricRecordingAdministrator ().untrackMetric (accumulator.IDataAccumulator_getMetric ());
    }
  }

  /**
   * Registered in setAgent for incoming cross-process correlations. A correlation with a blame key
   * pushes a placeholder on the virtual stack using the cross-correlation provider, and one
   * without a key changes nothing.
   */
  private final class CrossProcessCorrelationTransactionCallback implements SharedCrossProcessData.IOnCorrelationIncomingCallBack
  {
    public void doOnCorrelation (SharedCrossProcessData data)
    {
      String key = data.getCorrelationBlameKey ();
      if (key != null)
      {
        VirtualStack.pushPlaceholder (key, kDefaultCrossCorrelationProvider,
            (ITransactionInstanceProvider) kDefaultCrossCorrelationProvider);
      }
    }
  }

  /**
   * Runs every 7000 ms while map health metrics are on. It publishes metrics only when the agent's
   * map factory also implements IConcurrentMapHealthStatusProvider. For each map it sets a type
   * string and capacity and size counters under the "Agent Stats|Sustainability|Singleton Maps|"
   * prefix plus the map name.
   */
  private final class FetchConcurrentMapHealthStatusBehavior implements ITimestampedRunnable
  {

    @Override
    public void ITimestampedRunnable_execute (long nowInMillis)
    {
      IConcurrentMapFactory factory = getAgent ().IAgent_getConcurrentMapFactory ();
      if (factory != null && factory instanceof IConcurrentMapHealthStatusProvider)
      {
        DataAccumulatorFactory daf = getAgent ().IAgent_getDataAccumulatorFactory ();
        IConcurrentMapHealthStatusProvider provider = (IConcurrentMapHealthStatusProvider) factory;
        IConcurrentMapHealthStatus status = provider.getConcurrentMapHealthStatus ();
        Iterator i = status.getCurrentHealthStatusItems ();
        while (i.hasNext ())
        {
          // Each item has its own try, so a failure on one map skips only that map's metrics.
          // ThreadDeath is rethrown so thread termination still works.
          try
          {
            IConcurrentMapHealthStatus.IConcurrentMapHealthStatusItem item = (IConcurrentMapHealthStatus.IConcurrentMapHealthStatusItem) i.next ();
            String baseMetricName = "Agent Stats|Sustainability|Singleton Maps|" + item.getName ();
            String statusString = getStatusString (item);
            daf.safeGetStringConstantDataAccumulator (baseMetricName + ":type",statusString);
            
            // A max capacity metric exists only for capped maps. Initial capacity and current size
            // are published for every map.
            if (item.isCapped ())
            {
              daf.safeGetIntegerFluctuatingCounterDataAccumulator (baseMetricName + ":max capacity").IIntegerCounterDataAccumulator_setValue (item.getMaxCapacity ());
            }
            
            daf.safeGetIntegerFluctuatingCounterDataAccumulator (baseMetricName + ":initial capacity").IIntegerCounterDataAccumulator_setValue (item.getStartCapacity ());
            daf.safeGetIntegerFluctuatingCounterDataAccumulator (baseMetricName + ":current size").IIntegerCounterDataAccumulator_setValue (item.getCurrentSize ());
          }
          catch (ThreadDeath t)
          {
            throw t;
          }
          catch (Throwable t)
          {}
        }
      }
    }

    /**
     * Builds a comma-joined description. Example: an aging, capped, weak-key map gives "Aging,
     * Capped, Weak", a capped-only map gives "Standard, Capped", and a map with none of the three
     * gives "Standard".
     */
    private String getStatusString (IConcurrentMapHealthStatus.IConcurrentMapHealthStatusItem item)
    {
      String result = "Standard";
      
      if (item.isAging ())
      {
        result = "Aging";
      }
      
      if (item.isCapped ())
      {
        result = result + ", Capped";
      }
      
      if (item.isWeakKey ())
      {
        result = result + ", Weak";
      }
      
      return result;
      
    }
    
  }
  /**
   * Heartbeat behavior built by restartAppMapFetchingBehavior with a 1000 ms wait. Once a server
   * is connected it queues one WilyTransactionStructureAgingValueCommand. The lock and the sent
   * flag are shared with that command, which clears sent on failure so the request is queued
   * again, and kills this behavior after a completed answer.
   */
  private final class FetchGranularityFromEmBehavior extends WaitAndExecuteBehavior
  {
    final Object lock = new Object ();
    volatile boolean sent = false;

    private FetchGranularityFromEmBehavior (IntervalHeartbeat register, long wait, String name)
    {
      super (register, wait, name);
    }

    protected boolean execute ()
    {
      IsengardServerConnectionManager manager = fAgent.IAgent_getIsengardServerConnection ();
      if (manager != null && manager.getConnectedServer () != null && manager.getConnectedServer ().isConnected ())
      {
        // sent records whether addToCommandQueue accepted the command, so repeated heartbeats do
        // not queue duplicates until the command resets it.
        if (!sent)
        {
          IAgentBridgeCommand command = new WilyTransactionStructureAgingValueCommand (this);
          synchronized (lock)
          {
            sent = manager.addToCommandQueue (command);
          }
        }
        // Returns false on both paths; ending the behavior is left to the kill call in the
        // command's completion handler.
        return false;
      }
      else
      {
        return false;
      }
    }
  }

  /**
   * Asks the server for the full-aging period and applies it. handleAgentCommand stores the
   * server's value, and onAgentCommandCompletion checks it only when the status is 0.
   */
  private final class WilyTransactionStructureAgingValueCommand implements IAgentBridgeCommand
  {
    private final FetchGranularityFromEmBehavior behavior;
    WilyTransactionStructureAgingValueCommand (FetchGranularityFromEmBehavior behavior)
    {
      this.behavior = behavior;
    }
    /**
     * Stays -1 when handleAgentCommand never ran, which completion then treats as an invalid
     * value.
     */
    private long valueFromEm = -1L;

    public void onAgentCommandCompletion (int status)
    {
      if (status == 0)
      {
        try
        {
          if (valueFromEm > 0)
          {
            // Example: a server value of 5000 is raised to 15000 before restartAppMapAging, while
            // 60000 is used as received. A value of 0 or below only logs an error.
            if (valueFromEm < kMinimumAppMapAgingValue) 
            { 
              valueFromEm = kMinimumAppMapAgingValue;
              fAgent.IAgent_getModuleFeedback ().warn (kWilyHarvestingModule, "Retrieved value " + valueFromEm + " for Triage Map ageing. "+
              		"The value is too small, increasing it to " + kMinimumAppMapAgingValue + " . Please check configuration");
            } else
            {
              fAgent.IAgent_getModuleFeedback ().debug (kWilyHarvestingModule, "Retrieved value " + valueFromEm + " for Triage Map ageing");
            }
            restartAppMapAging (valueFromEm);
          } else
          {
            fAgent.IAgent_getModuleFeedback ().error (kWilyHarvestingModule, "Retrieved value " + valueFromEm + " for Triage Map ageing. The value is not valid, please check configuration");
          }
          // Reached for both a valid and an invalid value, so the request is not repeated after a
          // successful exchange. Only an exception or a non-zero status clears sent and lets the
          // behavior queue the command again.
          behavior.kill ();
        }
        catch (Throwable t)
        {
          synchronized (behavior.lock)
          {
            behavior.sent = false;
          }
        }
      }
      else
      {
        synchronized (behavior.lock)
        {
          behavior.sent = false;
        }
      }
    }

    public void handleAgentCommand (IAgentBridgeService service) throws ConnectionException
    {
      valueFromEm = service.getGranularityForAgent ();
    }
  }

  /**
   * Shared singleton, created with no agent and the default structure provider. setAgent later
   * binds it to the agent exactly once.
   */
  private static final WilyTransactionStructure instance = new WilyTransactionStructure (null);

  public static final WilyTransactionStructure getInstance ()
  {
    return instance;
  }

  /**
   * Returns a new tracker on each call. All trackers forward to the same agent administrator.
   */
  public static IDataAccumulatorTracker getSharedElementTracker (IAgent fAgent)
  {
    return new SharedElementTracker (fAgent);
  }

  /**
   * Iterates the live ConcurrentHashMap entry set. Its iterator is weakly consistent, so
   * concurrent puts or aging removals do not throw but may or may not be seen.
   */
  public Iterator iterateOverGlobalGatherer ()
  {
    return globalGatherers.entrySet ().iterator ();
  }

  /**
   * Weak reference whose equality and hash follow the referent. A set can therefore find or remove
   * the wrapper for an element by building a new wrapper around the same element. Two cleared
   * references are equal to each other. CopyOnWriteArraySet compares with equals only, so the hash
   * dropping to 0 after collection does not lose entries there.
   */
  static class TransitiveWeakReference extends WeakReference
  {
    public TransitiveWeakReference (Object referent)
    {
      super (referent);
    }

    public int hashCode ()
    {
      Object o = get ();
      return o == null ? 0 : o.hashCode ();
    }

    public boolean equals (Object other)
    {
      if (other == null) return false;
      if (other == this) return true;
      // Any WeakReference can compare equal, not only this subclass. The referents are compared
      // with equals, not identity.
      if (other instanceof WeakReference)
      {
        Object otherObject = ((WeakReference) other).get ();
        Object mine = get ();
        // A cleared reference equals only another cleared one.
        // isCleanOrNullWeakReferenceCollection uses this to strip every cleared entry with a list
        // holding a single null-referent wrapper.
        if (mine == null)
        {
          return otherObject == null;
        }
        else
        {
          return mine.equals (otherObject);
        }
      }
      return false;
    }
  }

  /**
   * Returns null when no repository is stored for the metric array.
   */
  public static IRepository getGlobalGatherer (AAgentMetricArray metricArray)
  {
    return (IRepository) getInstance ().globalGatherers.get (metricArray);
  }

  public static IRepository removeGlobalGatherer (AAgentMetricArray metricArray)
  {
    return (IRepository) getInstance ().globalGatherers.remove (metricArray);
  }

  /**
   * The null-metric sentinel is rejected with an AssertionFailureException before the metric is
   * wrapped into its AAgentMetricArray.
   */
  public static IRepository putIntoGlobalGathererIfAbsent (AgentMetric metric, IRepository sds)
  {
    if (metric == AgentMetric.kNullAgentMetric) { throw new AssertionFailureException (); }
    return putIntoGlobalGathererIfAbsent (AAgentMetricArray.getInstance (metric), sds);
  }

  /**
   * The referrer is ignored. The referrer overloads behave exactly like the two-argument forms,
   * and referrers are recorded separately through addTransactionElementReferrer.
   */
  public static IRepository putIntoGlobalGathererIfAbsent (AgentMetric metric, IRepository sds, ITransactionElement referrer)
  {
    return putIntoGlobalGathererIfAbsent (metric, sds);
  }

  public static IRepository putIntoGlobalGathererIfAbsent (AAgentMetricArray metric, IRepository sds, ITransactionElement referrer)
  {
    return putIntoGlobalGathererIfAbsent (metric, sds);
  }

  /**
   * Callers must use the returned repository, not the one they passed. Example: if another thread
   * stored repository A first, offering B returns A and B is discarded; with no entry, B is stored
   * and returned.
   */
  public static IRepository putIntoGlobalGathererIfAbsent (AAgentMetricArray metric, IRepository sds)
  {
    AAgentMetricArray.assertNoNullMetric (metric);
    IRepository result = null;

    IRepository alreadyInMap = (IRepository) getInstance ().globalGatherers.putIfAbsent (metric, sds);

    if (alreadyInMap != null)
    {
      result = alreadyInMap;
    }
    else
    {
      result = sds;
    }

    return result;
  }

  /**
   * WARNING: the consistency of this structure is guaranteed by the underlying ConcurrentHashMap, there is nothing more here
   * that avoid element from disappearing. TransactionElements can be null and this is garantueed to happen eventually!
   */
  public static void addTransactionElementReferrer (IRepository globalRepository, ITransactionElement referrer)
  {
    // Fast path reads the set. When it is missing, a new set already holding this referrer is
    // offered with putIfAbsent. If any set ends up stored before ours, whether found here or
    // installed by a racing thread, the referrer is added to that set instead, and the set built
    // here is discarded.
    CopyOnWriteArraySet elements = (CopyOnWriteArraySet) getInstance ().globalGatherersElements.get (globalRepository);
    // TODO Ugly, this first if and initialization is the escape hatch to avoid ABSOLUTE CONCURRENCY HELL
    if (elements == null)
    {
      elements = initializeElementCollection (referrer); // TODO One day find a better solution with a synchronization hint and
                                                         // a barrier lock for memory
    }
    CopyOnWriteArraySet existingElements = (CopyOnWriteArraySet) getInstance ().globalGatherersElements.putIfAbsent (
        globalRepository, elements);

    if (existingElements != null)
    {
      // the set discards a referrer that is already present
      existingElements.add (new TransitiveWeakReference (referrer));
    }
  }

  /**
   * Holds the first referrer from the start, so a set installed by putIfAbsent never appears empty
   * to the aging sweep.
   */
  private static CopyOnWriteArraySet initializeElementCollection (ITransactionElement referrer)
  {
    CopyOnWriteArraySet result = new CopyOnWriteArraySet ();

    result.add (new TransitiveWeakReference (referrer));

    return result;
  }

  /**
   * Lock free removal of a referrer of a global repository.
   * 
   * @return true if empty
   */
  public static boolean removeTransactionElementReferrer (IRepository globalRepository, ITransactionElement referrer)
  {
    // A repository with no referrer set counts as empty and returns true.
    CopyOnWriteArraySet elements = (CopyOnWriteArraySet) getInstance ().globalGatherersElements.get (globalRepository);

    if (elements == null) return true;

    // Removal matches by referent equality through TransitiveWeakReference, so a fresh wrapper
    // finds the stored one. The now-empty set stays in the map until executeAging removes it.
    elements.remove (new TransitiveWeakReference (referrer));

    return elements.size () == 0;
  }

  /**
   * The agent is stored as given. A non-null agent here makes later setAgent calls return false
   * and skip all setup: no properties, queue or behaviors.
   */
  public WilyTransactionStructure (IAgent agent, ITransactionElementProvider provider)
  {
    super (provider);
    fAgent = agent;
  }

  public WilyTransactionStructure (IAgent agent)
  {
    this (agent, new DefaultStructureProvider ());
  }

  /**
   * Bound once by setAgent and cleared by clear. Nearly every scheduled behavior and log helper
   * reads it.
   */
  private volatile IAgent fAgent;

  /**
   * One-time setup, synchronized so concurrent callers cannot both bind. The first call with a
   * non-null agent does all setup and returns true, and later calls return false. The queue is
   * created first because MaxTraceableStackDepthProperty, registered below, queues aging work when
   * it is set.
   */
  public synchronized boolean setAgent (IAgent agent)
  {
    if (fAgent == null)
    {
      fAgent = agent;
      fAgeAllQueue = new AsynchExecutionQueue ("Transaction Structure Queue", fAgent.IAgent_getModuleFeedback (), fAgent
          .IAgent_getStringLocalizer (), fAgent.IAgent_getAgentThreadFactory (), false);
      try
      {
        // The queue was created on the line before, so an already-started exception cannot leave
        // it unstarted and is ignored.
        fAgeAllQueue.start ();
      }
      catch (TaskAlreadyStartedException e)
      {
        // it is created and started immediately
      }
      // Stall map created here. getStallPoints and abortTransaction return or use null before this
      // point.
      stallPoints = fAgent.IAgent_getConcurrentMapFactory ().getConcurrentWeakIdentityMap ("StalledThreads");
      // These three properties are stored in static fields that harvest, notifyNewElement, the
      // aging code and the abort logger read directly. They are null until this line runs.
      fDebugMetricProperty = new DebugMetricsConfigurationProperty (fAgent);
      fOptimizeHarvestingProperty = new OptimizeHarvestingConfigurationProperty (fAgent);
      fCEMForceTraceConfigurationProperty = new CEMForceTraceConfigurationProperty (fAgent);
      fAgent.IAgent_getConfigurationManager ().add (fDebugMetricProperty, true);
      fAgent.IAgent_getConfigurationManager ().add (fOptimizeHarvestingProperty, true);
      fAgent.IAgent_getConfigurationManager ().add (fCEMForceTraceConfigurationProperty, false);

      // Its set writes the static fTransactionTraceEnablingProperty, which both conditional create
      // methods and shouldTraceTransactionInstances check first.
      fAgent.IAgent_getConfigurationManager ()
          .add (new TransactionEnablingProperty (kTransactionTraceEnablingProperty, Boolean.TRUE, agent
              .IAgent_getModuleFeedback (), kWilyHarvestingModule, agent.IAgent_getStringLocalizer ()));
      
      fAgent.IAgent_getConfigurationManager ().add (new HighConcurrencyConfigurationProperty (getAgent ()));
      
      fAgent.IAgent_getConfigurationManager ().add (new ShouldUseSharedAccumulatorsForSameMetricConfigurationProperty (getAgent ()), true);
      
      fAgent.IAgent_getConfigurationManager ().add (new TransactionStructureAgingProperty (getAgent ()));
      fAgent.IAgent_getConfigurationManager ().add (new TransactionStructureAgingDurationMaxProperty (getAgent ()));
      fAgent.IAgent_getConfigurationManager ().add (new TransactionStructureAgingCheckProperty (getAgent ()));
      fAgent.IAgent_getConfigurationManager ().add (
          new TransactionStructureAgingAbsoluteAttentionLevelProperty (getAgent ()));
      fAgent.IAgent_getConfigurationManager ().add (
          new TransactionStructureAgingAgingPercentageAttentionLevelProperty (getAgent ()));
      fAgent.IAgent_getConfigurationManager ().add (new SynchronizedConfigurationProperty (getAgent ()));
      
      fAgent.IAgent_getConfigurationManager ().add (new TimerConfigurationProperty (getAgent ()));
      fAgent.IAgent_getConfigurationManager ().add (new PerIntervalConfigurationProperty (getAgent ()));
      fAgent.IAgent_getConfigurationManager ().add (new ErrorConfigurationProperty (getAgent ()));
      fAgent.IAgent_getConfigurationManager ().add (new ConcurrentConfigurationProperty (getAgent ()));
      fAgent.IAgent_getConfigurationManager ().add (new StallTraceConfigurationProperty (getAgent ()));
      
      fAgent.IAgent_getConfigurationManager ().add (new DoBusinessComponentBackendsConfigurationProperty (getAgent ()));
      fAgent.IAgent_getConfigurationManager ().add (new HighConcurrencyStripesConfigurationProperty (getAgent ()));
      
      // Sets the watchdog's static creation limit. The watchdog built later in this method reads
      // that static field.
      fAgent.IAgent_getConfigurationManager ().add (new TransactionStructureCreationAbsoluteAttentionLevelProperty (fAgent), true);
      fAgent.IAgent_getConfigurationManager ().add (new TransactionStructureCreationCheckProperty (getAgent ()));
      
     
      fAgent.IAgent_getConfigurationManager ().add (new TTComponentClampConfigurationProperty (getAgent ()));
      
      fAgent.IAgent_getConfigurationManager ().add (new DoGenerateDebugMetricsProperty (getAgent ()));
      fAgent.IAgent_getConfigurationManager ().add (new DoGenerateContextualMetricsProperty (getAgent ()));
      fAgent.IAgent_getConfigurationManager ().add (new DoGenerateMetricLengthProperty (getAgent ()));
      
      // Its set stores the flag and calls restartConcurrentMapHealthStatus, which starts or stops
      // the health metrics behavior.
      fAgent.IAgent_getConfigurationManager ().add (new DoGenerateMapHealthStatusMetricsProperty (getAgent ()), true);
      // Its set re-initialises the recursion helper with the new depth and queues
      // ageAllImmediately on fAgeAllQueue, which exists by this point.
      fAgent.IAgent_getConfigurationManager ().add (new MaxTraceableStackDepthProperty (getAgent ()), true);
      
      fKeyCacheMap = fAgent.IAgent_getConcurrentMapFactory ().getConcurrentCappedWeakIdentityMap ("ObjectToBlameKeyMap");
      fTracker = getSharedElementTracker (fAgent);
      // Replaces the agentless watchdog from the field initializer with one bound to the agent and
      // to this structure.
      fChecker = new AElementCreationWatchdog (agent, this);
      agent.IAgent_getModuleFeedback ().info (kWilyHarvestingModule, "Wily Transaction Structure is adding the callback for incoming correlations");
      SharedCrossProcessData.addOnCorrelationIncomingCallback (new CrossProcessCorrelationTransactionCallback (), agent);
      StallFeatureBase.startStallFeature (agent);
      ErrorFeature.startErrorFeature (agent);
      startDefaultBackendFeature ();
      // Copied into locals for use inside the anonymous behavior below.
      IServerConnectionObserver observer = this;
      IHarvester harvester = this;
      // Polls every 1000 ms until a server is connected. It then registers this object as
      // connection observer and as harvester and returns true. The agent must be an
      // EnterpriseAgent, or the cast throws a ClassCastException when a server first connects.
      new WaitAndExecuteBehavior (agent.IAgent_getCommonHeartbeat (), 1000L, "Register Wily TransactionStructure Observer")
      {
        protected boolean execute ()
        {
          IsengardServerConnectionManager manager = fAgent.IAgent_getIsengardServerConnection ();
          if (manager != null && manager.getConnectedServer () != null && manager.getConnectedServer ().isConnected ())
          {
            manager.addConnectionObserver (observer);
            ((EnterpriseAgent) agent).addHarvester (harvester);
            return true;
          }
          else
          {
            return false;
          }
        }
      };
      // Starts the server aging fetch, periodic aging, element counting and servlet helper
      // cleanup. Each restart method closes any behavior it registered before.
      restartAppMapFetchingBehavior ();
      restartAging ();
      restartMemoryModel ();
      restartCleanup ();
      FilterController.init (fAgent);
      logger = new AbortedTransactionReportLogger (fAgent, fAgent.IAgent_getConfigurationResource ());
      // The same VirtualStack instance serves as the cache helper for invocation data and as the
      // default boundary blame stack helper provider.
      VirtualStack stackInstance = new VirtualStack (fAgent);
      InvocationData.setCacheHelper (stackInstance);
      ComponentTracer.setDefaultBoundaryBlameStackHelperProvider (stackInstance);
      // Builds the list used to strip cleared weak references. The null-referent wrapper equals
      // every cleared TransitiveWeakReference. compareAndSet keeps the first list ever stored.
      ArrayList oneList = new ArrayList (1);
      oneList.add (new TransitiveWeakReference (null));
      kListUsedToRemoveNullWeakReferences.compareAndSet (null, oneList);
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Performs the actual metric harvest in harvest and the cleanup in
   * cleanupConcurrentHarvestStructures.
   */
  private final WilyAggregateMetricsHarvester aggharvester = new WilyAggregateMetricsHarvester ();

  private volatile boolean enableFeature;

  /**
   * True when no server is receiving data, which allows harvest structure cleanup. Connection
   * callbacks and agentControlSetReportingState flip it.
   */
  private volatile boolean fShouldCleanup = true;

  // queue executing the aging tasks asynchronously
  private volatile AsynchExecutionQueue fAgeAllQueue;

  final static ThreadLocal stack = new ThreadLocal ()
  {
    public IStackElement initialValue ()
    {
      return null;
    }
  };

  /**
   * Holds the one-element list built in setAgent. Before that it is null, and cleared references
   * are then counted but not removed.
   */
  private static final AtomicReference kListUsedToRemoveNullWeakReferences = new AtomicReference ();

  /**
   * Metric names written by the log helpers at the end of the class. The helpers run only while
   * the debug metrics property is on.
   */
  private static final String kAgingTotalNodesAged = "Agent Stats|Sustainability|Aging:Aged nodes (total)";
  private static final String kAgingNodesAged = "Agent Stats|Sustainability|Aging:Aged nodes";
  private static final String kAgingAgingTime = "Agent Stats|Sustainability|Aging:Aging time";
  private static final String kAgingAgingTimeInGlobal = "Agent Stats|Sustainability|Aging:Aging time in gatherers structure";
  private static final String kAgingSizeInGlobal = "Agent Stats|Sustainability|Aging:Size of gatherers Element structure";
  private static final String kAgingNullInGlobal = "Agent Stats|Sustainability|Aging:Null in gatherers Element structure";
  private static final String kAgingGathererSize = "Agent Stats|Sustainability|Aging:Size in gatherers structure";
  private static final String kAgingGatherersRemoved = "Agent Stats|Sustainability|Aging:Gatherers structure elements removed";
  private static final String kAgingGatherersElementsRemoved = "Agent Stats|Sustainability|Aging:Gatherers Elements structure elements removed";
  private static final String kAgingPrepareAgingTime = "Agent Stats|Sustainability|Aging:Prepare Aging time";
  private static final String kAgingSizeAtCount = "Agent Stats|Sustainability|Aging:Size at count";
  private static final String kAgingSizeBeforeAging = "Agent Stats|Sustainability|Aging:Size Before aging";
  private static final String kAgingEmergencyAging = "Agent Stats|Sustainability|Aging:Emergency Aging count";

  /**
   * Times one aggregate harvest. Trace messages and the "Time to harvest" metric are emitted only
   * with debug metrics on. The warning fires regardless when the harvest takes over 7500 ms (30000
   * / 4); for example, 9000 ms warns and 7000 ms does not.
   */
  public AgentMetricData[] harvest ()
  {
    AgentMetricData[] result = null;
    long startTime = System.nanoTime ();
    // fDebugMetricProperty is set in setAgent, so harvesting requires a bound instance.
    boolean isHarvesting = fDebugMetricProperty.value;
    if (isHarvesting)
    {
      fAgent.IAgent_getModuleFeedback ().trace (kWilyHarvestingModule, "Starting harvesting of metrics");
    }
    
    result = aggharvester.doHarvest (fAgent);
    
    // Converts elapsed nanoseconds to whole milliseconds; for example, 12,345,678 ns becomes 12
    // ms.
    int ms = (int) ((System.nanoTime () - startTime) / 1000000);
    if (isHarvesting)
    {
      fAgent.IAgent_getModuleFeedback ().trace (kWilyHarvestingModule, "Harvesting completed in " + ms + " milliseconds");
      IIntegerFluctuatingCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
          .safeGetIntegerFluctuatingCounterDataAccumulator ("Agent Stats|Sustainability|Harvester:Time to harvest");
      accumulator.IIntegerCounterDataAccumulator_setValue (ms);
    }
    if (ms > 30000 / 4)
    {
      fAgent.IAgent_getModuleFeedback ().warn (kWilyHarvestingModule,
          "The harvesting took " + ms + "; this is too long and could lead to data loss. Please review your system");
    }
    return result;
  }

  public final void agentControlAddTTFilter (ITransactionTraceFilter filter)
  {
    FilterController.addFilter (filter);
  }

  public void agentControlRemoveTTFilter (ITransactionTraceFilter filter)
  {
    FilterController.removeFilter (filter);
  }

  /**
   * Reporting turns cleanup off and not reporting turns it on, the same way the connection
   * callbacks below do.
   */
  public void agentControlSetReportingState (boolean report)
  {
    fShouldCleanup = !report;
  }

  public void agentControlStartReportingMetric (AgentMetric metric)
  {
  // there is nothing to do here

  }
  

  

  public void agentControlStopReportingMetric (AgentMetric metric)
  {
  // there is nothing to do here
  }

  /**
   * While connected, harvest structures are kept; a failed connection cycle or a disconnect
   * re-enables cleanup.
   */
  public void serverConnected ()
  {
    fShouldCleanup = false;

  }

  public void serverConnectionCycleFailed (int cycleCount)
  {
    fShouldCleanup = true;

  }

  public void serverDisconnected ()
  {
    fShouldCleanup = true;
  }

  /**
   * The agent must be set on DefaultBackendHelper before the annotator that calls it is
   * registered.
   */
  private void startDefaultBackendFeature ()
  {
    DefaultBackendHelper.getInstance ().setAgent (fAgent);
    BlameStackAnnotationHelper.registerBlameStackAnnotator (BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator,
        new DefaultBackendBlameStackAnnotator ());
  }


  //whether transaction instances can be collected to trace or not
  public final boolean shouldTraceTransactionInstances (IStackElement data)
  {
    //the first check is very inexpensive and therefore quite valuable
    return fTransactionTraceEnablingProperty && FilterController.shouldTraceTransactionInstances (data);
  }

  public DataAccumulatorFactory getDataAccumulatorFactory ()
  {
    return fAgent.IAgent_getDataAccumulatorFactory ();
  }

  public IAgent getAgent ()
  {
    return fAgent;
  }

  /**
   * Adds the number of shared repositories to the superclass dump.
   */
  public void dump (PrintStream out)
  {
    super.dump (out);
    out.println ("[Size of map of shared reps=" + globalGatherers.values ().size ());
  }

  /**
   * A SetElement is unwrapped one level before printing. Elements that are neither
   * string-representable nor transaction elements print nothing. Other elements print as toString
   * followed by their child count in brackets.
   */
  protected void printNodeString (PrintStream out, ITransactionElement leaf)
  {
    if (leaf instanceof IStringRepresentable)
    {
      out.print (((IStringRepresentable) leaf).getStringRepresentation ());
    }
    else if (leaf instanceof SetElement)
    {
      leaf = ((SetElement) leaf).getElement ();
      // leaf can be a transaction element in this case
      if (leaf instanceof IStringRepresentable)
      {
        out.print (((IStringRepresentable) leaf).getStringRepresentation ());
      }
      else if (leaf instanceof ITransactionElement)
      {
        out.print (leaf.toString () + "[" + leaf.countChildren () + "]");
      }
    }
    else if (leaf instanceof ITransactionElement)
    {
      out.print (leaf.toString () + "[" + leaf.countChildren () + "]");
    }
  }

  /**
   * Collects every repository of a WilyTransactionElement, including the whole
   * concurrent-invocations set. A SetElement is unwrapped one level first, and any other element
   * adds nothing. reps is a Set, so repositories shared between elements are counted once.
   */
  protected void addReps (Set reps, ITransactionElement leaf)
  {
    if (leaf instanceof WilyTransactionElement)
    {
      reps.add (((WilyTransactionElement) leaf).getErrorsRepository ());
      reps.add (((WilyTransactionElement) leaf).getStallsRepository ());
      reps.add (((WilyTransactionElement) leaf).getTimerRepository ());
      reps.add (((WilyTransactionElement) leaf).getPerIntervalRepository ());
      reps.add (((WilyTransactionElement) leaf).getConcurrentInvocations ());
      Set concRep = ((WilyTransactionElement) leaf).getConcurrentInvocationsRepository ();
      reps.addAll (concRep);
    }
    else if (leaf instanceof SetElement)
    {
      leaf = ((SetElement) leaf).getElement ();

      if (leaf instanceof WilyTransactionElement)
      {
        reps.add (((WilyTransactionElement) leaf).getErrorsRepository ());
        reps.add (((WilyTransactionElement) leaf).getStallsRepository ());
        reps.add (((WilyTransactionElement) leaf).getTimerRepository ());
        reps.add (((WilyTransactionElement) leaf).getPerIntervalRepository ());
        reps.add (((WilyTransactionElement) leaf).getConcurrentInvocations ());
        Set concRep = ((WilyTransactionElement) leaf).getConcurrentInvocationsRepository ();
        reps.addAll (concRep);
      }
    }
  }

  /**
   * Returns the transaction instance list held by the transaction cache.
   */
  public List getTransactionInstanceList ()
  {
    // Returns the cache's own list object, so changes made by a caller are visible in the
    // transaction cache.
    return VirtualStack.getTransactionCache ().transactionInstanceList;
  }

  /**
   * True only when a start instance with an element exists and either the cache reports a
   * transaction ended by a cross-correlation element, or the first element hangs directly under
   * the root. A missing start instance or element gives false.
   */
  public boolean validateTransaction (ITransactionInstance tFirstEnd)
  {
    ITransactionInstance tFirstStart = tFirstEnd.getStartInstance ();
    if (tFirstStart != null)
    {
      ITransactionElement firstElement = tFirstStart.getTransactionElement ();
      if(firstElement != null)
      {
        ITransactionElement parent = firstElement.getParent ();
        if (VirtualStack.getTransactionCache ().isCrossCorrelationElementEndedTxn ()) return true;
        return parent == getRoot ();
      }
    }
    return false;
  }

  protected void refreshTransactionCollectionStatus (IStackElement data)
  {
    // Re-evaluates collection status with both stop flags cleared and a head component count of 0.
    updateTransactionCollectionStatus (data, false, false, 0);
  }
  
  protected TransactionCollectStatus updateTransactionCollectionStatus (IStackElement data, boolean stopTracingFlag, boolean stopCheckingFlag, int headComponentCount)
  {
    return FilterController.updateTransactionCollectStatus (data, stopTracingFlag, stopCheckingFlag, headComponentCount);
  }

  /**
   * Offers the end transaction instance element to the provider when the start of the transaction was traced and the
   * trace was not stopped.
   */
  protected void conditionalEndTransactionInstanceCreate (ITransactionInstanceProvider instanceProvider, IStackElement data, ITransactionElement element,
      int tracerIndex)
  {
    // Returns without offering anything when tracing is off, the provider is inactive, or the
    // start for this tracer was filtered or clamped (position -1).
    if (
    // 1. Do not add any null stuff
    !fTransactionTraceEnablingProperty
    // the provider is inactive, do not waste time
        || !instanceProvider.isActive ()
        // the position index is minus one it means the trace is either not a transaction or it is filtered
        || (data.getStartInstancePositionAt (tracerIndex) == -1)) { return; }

    // 2. if the start was not filtered then add the end transaction instance tracker also
    TransactionCollectStatus tcs = data.getTransactionCollectionStatus ();
    // Without a status, or when the transaction did not start tracking at its start, no end
    // instance is offered. An end is skipped only when both stop flags are set; for example,
    // stopChecking true with stopTracing false still offers it.
    if (tcs != null)
    {
      if (tcs.getStartedTrackingOnStartTransaction ())
      {
        // 3. if the trace was stopped then there is no end to add here
        if (!tcs.getStopCheckingFlag () || !tcs.getStopTracingFlag ())
        {
          instanceProvider.offerNewTransactionInstanceElementOnEndTrace (tracerIndex, data, element);
        }
      }
    }
  }

  /**
   * Decides whether a start instance element is offered to the provider and returns true when it
   * was counted as traced. Trace disabled and inactive provider return false first. With an
   * existing status, clamp and stop flags are checked before filters run. Without one, a status is
   * created and filters run directly. A true result on a transaction start marks the status as
   * started.
   */
  protected final boolean conditionalStartTransactionInstanceCreate (ITransactionInstanceProvider instanceProvider,
      IStackElement data, ITransactionElement element, int tracerIndex, boolean onStartTransaction, boolean doTrySampling)
  {
    // Stays false unless a branch below offers the element or a filter decision sets it.
    boolean result = false;

    // 0. If the transaction trace is disabled then return
    if (!fTransactionTraceEnablingProperty)
    {
      return false;
    }

    // 1. Do not add any null stuff
    if (!instanceProvider.isActive ()) { return false; }

    // 2. Here apply the logic for the creation of the final filter status. Every filter is here asked to check
    // if the transaction trace should be created or not
    TransactionCollectStatus tcs = data.getTransactionCollectionStatus ();
    // The status already exists, so clamp and stop flags from earlier components of this
    // transaction are honoured.
    if (tcs != null)
    {
      // 0. Verify the sanity of the element count for the stack.

      if (onStartTransaction)
      {
        // At a transaction start the traced-component count must be 0. Any other count logs a
        // debug message and refuses to trace this transaction.
        if (tcs.fComponentCountInTT != 0)
        {
          // the hearth of the stack-element pushing logic is corrupted
          // TODO: modify this logging behavior
          getAgent ().IAgent_getModuleFeedback ().debug (
              kWilyHarvestingModule,
              Thread.currentThread ().getName ()
                  + ": A corruption in the counting of transaction trace element blocks a transaction from being traced. The stack appears to have a count of element not equal to zero: "
                  + tcs.fComponentCountInTT + ";" + tcs.doTraceFlag + ";" + tcs.isSampled ());
          return false;
        }

        // the filters will be asked about their status
        FilterController.prepareFiltersForTransaction (tcs);

      }

      // 0. If the component clamp has been hit already, do not create transaction tracer elements for all the
      // remaining components.
      if (tcs.isComponentClampAlreadyHitForTxn ())
      {
        // Once the clamp is hit, every later component gets position -1 for its tracer, so
        // conditionalEndTransactionInstanceCreate skips its end as well.
        data.setStartInstancePositionAt (-1, tracerIndex);
        return false;
      }

      // 0. Check if the new component will push over the limit, if so, report it and set startInstancePositionAt = -1
      // which will halt any further recording of information for this transaction.
      if (tcs.incrementAndGetTxnTraceComponentCount () > fComponentCountClamp)
      {
        // The count is incremented before the started and stop-flag checks below, so components
        // that end up untraced still count. Example with a clamp of 5000: the component that
        // brings the count to 5001 logs the warning, gets position -1 and marks the clamp as hit.
        getAgent ().IAgent_getModuleFeedback ().warn (
            kWilyHarvestingModule,
            "Transaction trace component limit"
                + " of " + fComponentCountClamp
                + " reached, recording of any new components will cease for this transaction.");
        // Report debug message with the name of component that was being traced when limit was exceeded.
        if (getAgent ().IAgent_getModuleFeedback ().isDebugEnabled (kWilyHarvestingModule))
        {
          getAgent ().IAgent_getModuleFeedback ().debug (kWilyHarvestingModule, "last traced component: " + element.toString ());
        }

        // Set start instance position to the halting identifier before marking the component clamp as having been hit.
        data.setStartInstancePositionAt (-1, tracerIndex);
        tcs.markComponentClampAlreadyHitForTxn ();
        return false;
      }

      // 1. If the start state was not yet added, return immediately for the component can
      //    not be appended, the event must be handled by the metrics
      if (!onStartTransaction && !tcs.getStartedTrackingOnStartTransaction ()) { return false; }
      
      // 2. There are some components that won't be part of any transaction trace
      if (tcs.getStopCheckingFlag ())
      {
        // the transaction will not be saved
        if (tcs.getStopTracingFlag ())
        {
          // Both stop flags set means the transaction is neither checked nor traced, so nothing is
          // offered.
          result = false;
        }
        else
        {
          // tracer are allowed only if there is some possibility for a tail filter forcing the transaction trace
          instanceProvider.offerNewTransactionInstanceElementOnStartTrace (tracerIndex, data, element);
          // Checking stopped but tracing not stopped: the element is offered without re-running
          // filters, because a tail filter may still keep the trace.
          result = true;
        }
      }
      else
      {
        // 0. get the count of head component
        boolean headFilterStatus = false;
        // The enabler bit, head component count and tail filter presence are read before
        // filtering. postHeadFilterEvaluate may increment the count afterwards.
        long filterEnablerKey = element.getFilterEnablerBit ();
        int headComponentCount = tcs.getHeadComponentCount ();
        boolean tailFilterPresent = FilterController.getTailFilterPresence ();

        // 3. first listen to the sampling. If the sampling request a tt for the incoming start-tx the trace is ignite,
        // otherwise it depends on other filters.
        if (doTrySampling)
        {
          // The sampling result is stored on the status as well as used as the head filter result.
          headFilterStatus = FilterController.samplingExecute (filterEnablerKey, getAgent ());
          tcs.setSampled (headFilterStatus);
        }

        //4. a head filter is pending, just listen to it's local status
        //4.1 a triggered head filter pass from the transaction cache forces the trace
        tcs.fTriggerHeadFilterPass = VirtualStack.getTransactionCache ().isfTriggerHeadFilterPass ();
        // A head filter pass triggered through the transaction cache forces tracing and overrides
        // both sampling and the filters.
        if (tcs.fTriggerHeadFilterPass)
        {
          headFilterStatus = true;
        }
        else
        {
          // The optimistic filters run when sampling was not tried or sampling said no, so a
          // sampled yes skips them.
          if (!doTrySampling || !headFilterStatus)
          {
            headFilterStatus = FilterController.optimisticFilterExecute (filterEnablerKey,
                tcs, data, getAgent ());
          }
        }
        
        result = postHeadFilterEvaluate (headFilterStatus, instanceProvider, data, element, tcs, tracerIndex,
            headComponentCount, FilterController.getHeadFilterComponentLimit (), tailFilterPresent);
      }
    }
    else
    {
      // there is no tcs,
      tcs = updateTransactionCollectionStatus (data, false, false, 0);
      // No status yet: one is created through FilterController with both stop flags cleared and a
      // count of 0, and the trigger from the transaction cache is copied onto it.
      tcs.fTriggerHeadFilterPass = VirtualStack.getTransactionCache ().isfTriggerHeadFilterPass ();
      boolean headFilterStatus = false;
      boolean tailFilterPresent = false;
      int headComponentCount = 0;

      // let the filters prepare for the transaction unless a head filter pass is triggered
      if (tcs.fTriggerHeadFilterPass)
      {
        // A triggered pass skips filter preparation entirely, so no filter state is set up for
        // this transaction.
        headFilterStatus = true;
      }
      else
      {
        // Filters are prepared on the new status before the optimistic evaluation reads it.
        FilterController.prepareFiltersForTransaction (tcs);

        tailFilterPresent = FilterController.getTailFilterPresence ();
        long filterEnablerKey = element.getFilterEnablerBit ();
        headFilterStatus = FilterController.optimisticFilterExecute (filterEnablerKey, tcs,
            data, getAgent ());

      }

      result = postHeadFilterEvaluate (headFilterStatus, instanceProvider, data, element, tcs, tracerIndex,
          headComponentCount, FilterController.getHeadFilterComponentLimit (), tailFilterPresent);
    }

    // mark that the transaction was started here
    if (result && onStartTransaction)
    {
      // Set only for an accepted transaction start. It is what later lets non-start components
      // past the started check and lets the end method offer end instances.
      tcs.setStartedTrakingOnStartTransaction ();
    }

    return result;
  }

  /**
   * Turns the head filter outcome into flags and an offer. A positive head result forces tracing.
   * No pending head filters ends checking, and the element is kept only for a pending tail filter.
   * A head component count at the limit defers to the final filters. A count below the limit
   * offers the element and counts it.
   */
  private boolean postHeadFilterEvaluate (boolean headFilterStatus, ITransactionInstanceProvider instanceProvider,
      IStackElement data, ITransactionElement element, TransactionCollectStatus tcs, int tracerIndex, int headComponentCount,
      int headFilterClamp, boolean tailFilterPresent)
  {
    boolean result = false;
    // A positive head decision stops further checking and marks the transaction for tracing.
    if (headFilterStatus)
    {
      // the head filters decided that this transaction must be traced
      tcs.setStopCheckingFlag (true);
      tcs.setDoTraceFlag (true);
      instanceProvider.offerNewTransactionInstanceElementOnStartTrace (tracerIndex, data, element);
      result = true;
    }
    else if (!tcs.anyPendingHeadFilters ())
    {
      // TODO Change this!
      // this is safe now because the head filter check is executed optimistically only when the trace is started
      tcs.setStopCheckingFlag (true);

      // a tail filter could yet catch it! let's check for it
      if (!tcs.anyPendingTailFilters ())
      {
        // No pending head or tail filter can keep the trace, so tracing stops as well.
        tcs.setStopTracingFlag (true);
      }
      else
      {
        // mark the trace for the final chance and percolate the knowledge of the failed tt creation higher in the stack
        instanceProvider.offerNewTransactionInstanceElementOnStartTrace (tracerIndex, data, element);
        // A tail filter is still pending, so the element is offered and reported as traced while
        // checking stays stopped.
        result = true;
      }
    } // there are pending head filters, let's check for max number of elements
    else if (headComponentCount >= headFilterClamp)
    {
      // Pending head filters but the limit is reached; for example, with a limit of 10 and a count
      // of 10 the final filters decide now.
      result = FilterController.finalFiltersExecute (tcs);
      if (result)
      {
        // all checks are done here
        tcs.setStopCheckingFlag (true);
        tcs.setDoTraceFlag (true);
        instanceProvider.offerNewTransactionInstanceElementOnStartTrace (tracerIndex, data, element);
        result = true;
      }
      else
      {
        // we are OUT!
        // if there is some possibility for a tail filter to catch the element         
        if (!tcs.anyPendingTailFilters ())
        {
          // do not trace or check anymore this transaction
          tcs.setStopTracingFlag (true);
          // Final filters said no and no tail filter is pending, so both tracing and checking
          // stop.
          tcs.setStopCheckingFlag (true);
        }
        else
        {
          // disable any other checks
          tcs.setStopCheckingFlag (true);
          // Final filters said no, but a tail filter is pending: the element is offered and
          // counted. The method still returns the false from finalFiltersExecute.
          instanceProvider.offerNewTransactionInstanceElementOnStartTrace (tracerIndex, data, element);
          tcs.incrementHeadComponentCount ();

        }
      }
    }
    else
    {
      // Below the limit with head filters still pending: the element is offered and counted. For
      // example, with a limit of 10 and a count of 3, the element is traced and the count becomes
      // 4.
      instanceProvider.offerNewTransactionInstanceElementOnStartTrace (tracerIndex, data, element);
      result = true;
      tcs.incrementHeadComponentCount ();
    }
    return result;
  }

  public IDataAccumulatorTracker getTracker ()
  {
    return fTracker;
  }

  public Object getFromKeyCacheMap (Object objectKey)
  {
    if (fKeyCacheMap != null)
    {
      return fKeyCacheMap.getWeak (objectKey);
    }
    else
    {
      return null;
    }
  }

  /**
   * Without the cache, the component is returned as if it had just been stored.
   */
  public Object putInKeyCacheMap (Object objectKey, Object blameComponent)
  {
    if (fKeyCacheMap != null)
    {
      return fKeyCacheMap.putWeak (objectKey, blameComponent);
    }
    else
    {
      return blameComponent;
    }
  }
  
  /**
   * Throttles debug reports of aborted transactions. A guaranteed counter is reset by a heartbeat
   * behavior once per period (minute, hour or day) and at most a configured number of reports is
   * written per period. The constructor applies the current properties through onChange.
   */
  public static class AbortedTransactionReportLogger implements IConfigurationListener
  {
    private static final String kAbortLogTotalMetricString = "Agent Stats|Sustainability|Memory Model:Non Traced Transactions (total)";
    private static final String kAbortLogMetricString = "Agent Stats|Sustainability|Memory Model:Non Traced Transactions";

    private static final String kMaxAbortPeriodPropertyName = "com.dorratra.transactionstructure.abort.log.resetmaxperiod";

    private static final String kMaxAbortPeriodDay = "day";
    private static final String kMaxAbortPeriodHour = "hour";
    private static final String kMaxAbortPeriodMinute = "minute";

    /**
     * Period lengths in milliseconds: 86,400,000 for a day, 3,600,000 for an hour and 60,000 for a
     * minute.
     */
    private static final long kMaxAbortPeriodDayValue = 1000L * 60 * 60 * 24;
    private static final long kMaxAbortPeriodHourValue = 1000L * 60 * 60;
    private static final long kMaxAbortPeriodMinuteValue = 1000L * 60;

    private static final String kMaxAbortLogPropertyName = "com.dorratra.transactionstructure.abort.log.maxreportperperiod";
    /**
     * Default per-period report limit. A negative configured limit removes the limit.
     */
    private static final int kDefaultMaxAbortReportValue = 30;

    private volatile String fMaxAbortLogPeriod;
    private volatile int fMaxAbortLogReportingPerPeriod;

    private final IResource fResource;
    private final IAgent fAgent;
    private final IGuaranteedCounter fCounter;

    /**
     * With a null agent the resource and counter stay null. onChange and log then do nothing.
     */
    AbortedTransactionReportLogger (IAgent agent, IResource resource)
    {
      fAgent = agent;
      if (fAgent != null)
      {
        fCounter = fAgent.IAgent_getGuaranteedCounter ();
        fResource = resource;
        onChange (agent.IAgent_getIndexedProperties ());
      }
      else
      {
        fResource = null;
        fCounter = null;
      }
    }

    /**
     * Re-reads the period name (default "minute") and the report limit (default 30), then
     * re-registers the reset behavior with the new period.
     */
    public void onChange (IndexedProperties newProps)
    {
      if (fAgent != null)
      {
        fMaxAbortLogPeriod = newProps.getTrimmedProperty (kMaxAbortPeriodPropertyName, kMaxAbortPeriodMinute);
        fMaxAbortLogReportingPerPeriod = newProps.getIntProperty (kMaxAbortLogPropertyName, kDefaultMaxAbortReportValue);
        restartAbortLoggingMaxCleaning ();
      }
    }

    /**
     * Closes the previous reset behavior before adding a new one. abortMaxHandle is static, so a
     * newer logger replaces an older logger's behavior. A name other than "day" or "hour" (any
     * case) keeps the one-minute period. The loser of the compareAndSet closes its own behavior.
     */
    private void restartAbortLoggingMaxCleaning ()
    {
      IRegisteredBehavior currentBehavior = (IRegisteredBehavior) abortMaxHandle.getAndSet (null);
      if (currentBehavior != null)
      {
        currentBehavior.close ();
      }
      long interval = kMaxAbortPeriodMinuteValue;
      if (fMaxAbortLogPeriod.equalsIgnoreCase (kMaxAbortPeriodDay))
      {
        interval = kMaxAbortPeriodDayValue;
      }
      if (fMaxAbortLogPeriod.equalsIgnoreCase (kMaxAbortPeriodHour))
      {
        interval = kMaxAbortPeriodHourValue;
      }
      IRegisteredBehavior agingBehavior = fAgent.IAgent_getCommonHeartbeat ().addBehavior (
          new ITimestampedRunnable ()
          {
            public void ITimestampedRunnable_execute (long nowInMillis)
            {
              fCounter.reset ();
            }
          }, "Abort Logging Max In Interval clean Behavior", true, interval, false);
      if (!abortMaxHandle.compareAndSet (null, agingBehavior))
      {
        agingBehavior.close ();
      }
    }

    /**
     * Debug metrics count every abort, both as a running total and per interval. Then the counter
     * value n decides the output: n at or below the limit writes a report, n equal to limit + 1
     * writes a single notice, and larger n stays silent until the counter resets. With a limit of
     * 0 no report is written, only the notice.
     */
    public void log (Throwable th, IStackElement data)
    {
      if (fAgent != null)
      {
        if (WilyTransactionStructure.fDebugMetricProperty.value)
        {
          
          try
          {
            IIntegerFluctuatingCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetIntegerFluctuatingCounterDataAccumulator (kAbortLogTotalMetricString);
            if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
            {
              accumulator.IIntegerFluctuatingCounterDataAccumulator_increment ();
            }
          }
          catch (ThreadDeath td)
          {
            throw td;
          }
          catch (Throwable t)
          {}
          
          try
          {
            ILongIntervalCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetLongIntervalCounterDataAccumulator (kAbortLogMetricString);
            if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
            {
              accumulator.ILongAggregatingDataAccumulator_recordDataPoint (1L);
            }
          }
          catch (ThreadDeath td)
          {
            throw td;
          }
          catch (Throwable t)
          {}
        }
        // The counter advances for every abort, even when the module's debug level would drop the
        // report.
        int valueOfCounter = fCounter.next ();
        try
        {
          if (fMaxAbortLogReportingPerPeriod < 0 || valueOfCounter <= fMaxAbortLogReportingPerPeriod)
          {
            reportAbort (th, data);
          }
          else if (valueOfCounter == fMaxAbortLogReportingPerPeriod + 1)
          {
            fAgent.IAgent_getModuleFeedback ().debug (
                kWilyHarvestingModule,
                "Reached " + valueOfCounter + " stopped transaction traces in the time period of one " + fMaxAbortLogPeriod
                    + ". This is above the clamp limit of " + fMaxAbortLogReportingPerPeriod
                    + ". No more log information will be reported in this time period");
          }
        }
        catch (ThreadDeath td)
        {
          throw td;
        }
        catch (Throwable t)
        {}
      }
    }

    /**
     * Writes a report only when debug logging is enabled for the module. It covers the message,
     * thread, stack traces of the throwable and its causes, the structure path and up to 66 stack
     * elements. Each part has its own try, so one failure leaves the rest of the report.
     */
    private void reportAbort (Throwable th, IStackElement data)
    {
      if (fAgent.IAgent_getModuleFeedback ().isDebugEnabled (kWilyHarvestingModule))
      {
        // Falls back from the localized message to the plain message, then to toString, so the
        // logged text is not null.
        String localizedMessage = th.getLocalizedMessage ();
        if (localizedMessage == null)
        {
          localizedMessage = th.getMessage ();
        }
        if (localizedMessage == null)
        {
          localizedMessage = th.toString ();
        }
        fAgent.IAgent_getModuleFeedback ().debug (kWilyHarvestingModule,
            Thread.currentThread ().getName () + " Transaction tracing can't continue: " + localizedMessage);
        WilyStringBuilder result = new WilyStringBuilder ("-------------------<start>--------------------");
        result.append ("\n").append ("Report of stop of transaction tracing").append ("\n");

        try
        {
          result.append ("----- Thread and Stack Trace").append ("\n");
          String threadSignature = Thread.currentThread ().getName ();
          result.append ("Thread name: ").append (threadSignature).append ("]").append ("\n");
          result.append (th.toString ()).append ("\n");
        }
        catch (Exception e)
        {}

        // Appends frames of the throwable and of each cause in turn, with a "Caused by" marker
        // between them.
        Throwable pivot = th;
        while (pivot != null)
        {
          try
          {
            StackTraceElement ste[] = pivot.getStackTrace ();
            for (int i = 0; i < ste.length; i++)
            {
              try
              {
                result.append ("  ").append (ste[i].getClassName ()).append (".").append (ste[i].getMethodName ()).append ("(")
                    .append (ste[i].getLineNumber ()).append ("\n");
              }
              catch (Exception e)
              {}
            }
            pivot = pivot.getCause ();
            if (pivot != null)
            {
              result.append ("Caused by").append ("\n");
            }
          }
          catch (Exception e)
          {}
        }

        result.append ("----- Transaction Structure path").append ("\n");
        try
        {

          // Builds the path by prepending while walking from the cursor to the root, so it reads
          // root first. For example, "->A->B\n" loses its trailing newline through the substring
          // and is capped at 2048 characters. The walk stops after 258 elements.
          ITransactionElement leaf = data.getCursor ();
          int leafCounter = 0;
          if (leaf != null)
          {
            String path = "\n";
            while (leaf != null)
            {
              if (leaf instanceof IStringRepresentable)
              {
                path = "->" + ((IStringRepresentable) leaf).getStringRepresentation () + path;
              }
              else if (leaf instanceof SetElement)
              {
                // A SetElement is replaced by its wrapped element, and the walk continues from
                // that element's parent.
                leaf = ((SetElement) leaf).getElement ();
                // leaf can be a transaction element in this case
                if (leaf instanceof IStringRepresentable)
                {
                  path = "->" + ((IStringRepresentable) leaf).getStringRepresentation () + path;
                }
                else if (leaf instanceof ITransactionElement)
                {
                  path = "->" + leaf.toString () + "[" + leaf.countChildren () + "]" + path;
                }
              }
              else if (leaf instanceof ITransactionElement)
              {
                path = "->" + leaf.toString () + "[" + leaf.countChildren () + "]" + path;
              }

              leaf = leaf.getParent ();
              if (leafCounter++ > 256) break;
            }
            result.append (path.substring (0, Math.min (2048, path.length () - 1))).append ("\n");
          }

        }
        catch (Exception e)
        {}

        int stackCounter = 0;

        // Walks up the stack through getParent and stops after 66 elements. InvocationData entries
        // list the invocation object and each tracer with its component name, and virtual elements
        // list their component name.
        while (data != null)
        {
          if (data instanceof InvocationData)
          {
            InvocationData iData = (InvocationData) data;
            result.append ("----- Stack Information").append ("\n");

            try
            {
              result.append ("Invocation Object: ").append (iData.getInvocationObject ().toString ()).append ("\n");
            }
            catch (Exception e)
            {}

            try
            {
              result.append ("Invocation class: ").append (iData.getInvocationObject ().getClass ().getName ())
                  .append ("\n");
            }
            catch (Exception e)
            {}

            try
            {
              // Each tracer is paired with the component name at the same index.
              ITracer[] tracers = iData.getTracersByType (null);

              for (int i = 0; i < tracers.length; i++)
              {
                try
                {
                  result.append (tracers[i].getClass ().getName ()).append (";").append (iData.getComponentNameAt (i)).append (
                      "\n");
                }
                catch (Exception e)
                {}
              }
            }
            catch (Exception e)
            {}
          }
          else if (data instanceof VirtualStack.VirtualElement)
          {
            try
            {
              VirtualStack.VirtualElement element = (VirtualStack.VirtualElement) data;
              result.append ("-------------").append ("\n");
              result.append (element.getComponentName ()).append ("\n");
            }
            catch (Exception e)
            {}
          }

          data = data.getParent ();
          if (stackCounter++ > 64) break;
        }
        
        result.append ("-------------------<end>----------------------").append ("\n");
        fAgent.IAgent_getModuleFeedback ().debug (kWilyHarvestingModule, result.toString ());
      }
    }
  }

  /**
   * Created at the end of setAgent. abortTransaction calls it directly, so aborts need a bound
   * instance.
   */
  private volatile AbortedTransactionReportLogger logger;

  /**
   * After the superclass abort and the log entry, the stall of the element's thread, or of the
   * current thread when none is recorded, is dropped. Both stop flags are set on the transaction
   * status so no further elements are traced or checked. Finally every reachable stack element, up
   * to the depth limit, is put into emergency mode.
   */
  public void abortTransaction (Throwable th, IStackElement data)
  {
    super.abortTransaction (th, data);
    logAbortTransaction (th, data);

    Thread t = data.getMyThread ();
    if (t == null)
    {
      t = Thread.currentThread ();
    }
    // remove the stall from the stall map
    this.getStallPoints ().removeWeak (t);
    //stop tracing and checking the transaction
    TransactionCollectStatus tcs = data.getTransactionCollectionStatus ();
    // Falls back to the virtual stack's status when the element carries none. With neither, no
    // flags are set.
    if (tcs == null) tcs = VirtualStack.getTransactionCollectStatus ();
    if (tcs != null)
    {
      //this will ensure that no more elements are added to the transaction trace
      tcs.setStopTracingFlag (true);
      //at this point no more elements must be checked
      tcs.setStopCheckingFlag (true);
      
    }
    //VERY IMPORTANT: deactivate here any recursive call flag that could trigger a recursivity amplification
    //WARNING: for the moment there is only one thing to deactivate
    //TODO: Extends this via a parameterizable strategy
    StackRecursionHelper.staticSafeRecurseAccessAll (data, kEmergencyCallbackInstance, sMaxTraceableStackDepth);
  }

  //emergency cleaning actions after a structure error is discovered
  static final class EmergencyInvocationDataCleaner implements IStackElementCallbackOnRecursion
  {
    /**
     * Returns true only after switching an InvocationData that has a parent into emergency mode.
     * Other elements and the element with no parent are left as they are.
     */
    public boolean doOnElement( IStackElement pivot )
    {
      if( ! ( pivot instanceof InvocationData ) ) return false;
      if( pivot.getParent() == null ) return false;
      ( (InvocationData) pivot ).setEmergencyMode();
      return true;
    }
  }
  
  /**
   * Single shared callback instance; it holds no state.
   */
  static EmergencyInvocationDataCleaner kEmergencyCallbackInstance = new EmergencyInvocationDataCleaner();

  private void logAbortTransaction (Throwable th, IStackElement data)
  {
    logger.log (th, data);
  }

  /**
   * this method notifies a new element is added
   */
  public boolean notifyNewElement (ITransactionElementProvider provider, Object key, int tracerIndex, IStackElement data,
      ITransactionElement parent)
  {
    // The watchdog's check decides first: when it returns true the element is accepted at once.
    // Otherwise, with debug metrics on, a "Vetoed Elements" incident is recorded, and false is
    // returned to refuse the element.
    if (fChecker.checkAddedElement ()) { return true; }
    if (fDebugMetricProperty.value)
    {
      try
      {
        ILongIntervalCounterDataAccumulator accumulator = getAgent ().IAgent_getDataAccumulatorFactory ()
            .safeGetLongIntervalCounterDataAccumulator ("Agent Stats|Sustainability|Memory Model:Vetoed Elements");
        accumulator.ILongIntervalCounterDataAccumulator_addSingleIncident ();
      }
      catch (ThreadDeath td)
      {
        throw td;
      }
      catch (Throwable t)
      {}
    }
    return false;
  }

  /**
   * Reuses one AChildReadEditorStack across runs; countElements clears it first. The count goes to
   * the watchdog both as the current total and for its structure check.
   */
  private final class CountTransactionStructureElementsBehavior implements ITimestampedRunnable
  {

    final AChildReadEditorStack target = new AChildReadEditorStack ();

    public void ITimestampedRunnable_execute (long nowInMillis)
    {
      int elements = countElements (target);
      fChecker.setTotalNumberOfNodesAsOfNow (elements);
      fChecker.checkTransactionStructure (elements);
    }
  }

  /**
   * Keeps the previous run's counters so the queued aging decision can measure growth. Throwables
   * other than ThreadDeath are caught and logged at debug level, so the heartbeat keeps running
   * the behavior.
   */
  private final class AgingTransactionStructureNodesBehavior implements ITimestampedRunnable
  {
    // the counters of the previous run, used to determine the size considered "elevated" to focus attention
    volatile long[] numberOfElements = new long[3];

    public void ITimestampedRunnable_execute (long nowInMillis)
    {
      IModuleFeedbackChannel feedback = getAgent ().IAgent_getModuleFeedback ();
      boolean isDebugEnabled = feedback.isDebugEnabled (kWilyHarvestingModule);
      try
      {

        // The returned new counters replace the old ones right away, while the queued decision
        // still compares against the array captured for this run.
        numberOfElements = ageTransactionStructureAndReturnCount (nowInMillis, numberOfElements);
      }
      // errors are caught so that the heartbeat keeps executing the behavior
      catch (ThreadDeath td)
      {
        throw td;
      }
      catch (Throwable t)
      {
        if (isDebugEnabled)
        {
          feedback.debug (kWilyHarvestingModule, "Error while checking transaction structure for aging", t);
        }
      }
    }
  }

  /**
   * Counts the structure and queues an aging pass that runs if the structure grew past the attention levels.
   * 
   * @return the new counters
   */
  private long[] ageTransactionStructureAndReturnCount (long nowInMillis, long[] previousNumberOfElements)
  {
    // Counting happens on the heartbeat thread; the decision and the aging itself run later on
    // fAgeAllQueue.
    final long[] newCounters = prepareTransactionStructureForAgingAndReturnCount ();
    fAgeAllQueue.IExecutionQueue_addExecutableItem (new IExecutableItem ()
    {
      public boolean IExecutableItem_shouldStillExecute ()
      {
        return true;
      }

      public void IExecutableItem_executionAborted ()
      {}

      public void IExecutableItem_execute ()
      {
        boolean isDebugEnabled = fAgent.IAgent_getModuleFeedback ().isDebugEnabled (kWilyHarvestingModule);
        // The aging has to happen percentageIncrease is more than the attention level or the/elements in the tree
        // has gone past the absoluteAttentionLevel (if it is non-zero)
        // if previousNumberOfElements[0] is 0 then we set percentage increase to 100%
        double percentageIncrease = previousNumberOfElements[0] == 0 ? 100 : 100
            * (((double) newCounters[0] - (double) previousNumberOfElements[0]) / (double) previousNumberOfElements[0]);
        // Example with a 5 percent level: growth from 1000 to 1060 elements is 6 percent and
        // triggers aging, while 1000 to 1040 triggers only above the absolute level or when that
        // level is 0. A previous count of 0 counts as 100 percent growth.
        if ((percentageIncrease > fPercentageAttentionLevel)
            || (newCounters[0] > fAbsoluteAttentionLevel || fAbsoluteAttentionLevel == 0))
        {
          if (isDebugEnabled)
          {
            fAgent.IAgent_getModuleFeedback ().debug (kWilyHarvestingModule, "Executing aging");
            fAgent.IAgent_getModuleFeedback ().debug (kWilyHarvestingModule, "percentageIncrease = " + percentageIncrease);
            fAgent.IAgent_getModuleFeedback ().debug (kWilyHarvestingModule, "Elements = " + newCounters[0]);
            fAgent.IAgent_getModuleFeedback ().debug (kWilyHarvestingModule,
                "fAbsoluteAttentionLevel = " + fAbsoluteAttentionLevel);
            fAgent.IAgent_getModuleFeedback ().debug (kWilyHarvestingModule,
                "fPercentageAttentionLevel = " + fPercentageAttentionLevel);
            fAgent.IAgent_getModuleFeedback ().debug (kWilyHarvestingModule,
                "percentageIncrease > fPercentageAttentionLevel " + (percentageIncrease > fPercentageAttentionLevel));
            fAgent.IAgent_getModuleFeedback ().debug (kWilyHarvestingModule,
                "elements >  fAbsoluteAttentionLevel " + (newCounters[0] > fAbsoluteAttentionLevel));
            fAgent.IAgent_getModuleFeedback ().debug (kWilyHarvestingModule,
                "fAbsoluteAttentionLevel == 0 " + (fAbsoluteAttentionLevel == 0));
          }
          try
          {
            // Only one aging pass runs at a time. When the watchdog reports another one in
            // progress, this pass is skipped with a debug note. The finally block always unsets
            // this item.
            if (fChecker.setIsExecutingAging (this))
            {
              ITransactionElement root = getRoot ();
              VerifyAgingChildrenEditor editor = new VerifyAgingChildrenEditor (fAgent.IAgent_getModuleFeedback (),
                  nowInMillis, fAgingTime, kDoubleBufferConstant);
              // executeAging returns true when the time budget cut the pass short. Here that only
              // produces a debug message.
              if (executeAging (root, editor) && isDebugEnabled)
              {
                fAgent.IAgent_getModuleFeedback ().debug (kWilyHarvestingModule, "Executing aging failed, aging all");
              }
            }
            else if (isDebugEnabled)
            {
              fAgent.IAgent_getModuleFeedback ().debug (kWilyHarvestingModule,
                  "Executing aging not performed because " + fChecker.fStartedAging.get () + " is already aging");
            }
          }
          finally
          {
            fChecker.unsetIsExecutingAging (this);
          }
          if (isDebugEnabled)
          {
            fAgent.IAgent_getModuleFeedback ().debug (kWilyHarvestingModule, "End Executing aging");
          }
        }

      }
    });
    return newCounters;
  }

  /**
   * First phase: a depth-first walk from the root with an explicit stack. Each editable element
   * offers its children to a wrapping editor that counts removals and pushes kept editable
   * children for later visits. Second phase: shared repositories with no live referrer are
   * dropped. Returns whether the time budget ended the walk early.
   */
  boolean executeAging (ITransactionElement root, IChildEditor editor)
  {
    boolean isAgingDebugActive = fDebugMetricProperty.value;
    long start = 0;
    if (isAgingDebugActive)
    {
      start = System.currentTimeMillis ();
    }
    int removedGlobalGatherers = 0;
    int removedGlobalGathererElements = 0;
    int consideredGlobalGatherersElement = 0;
    int consideredGlobalGatherersElementThatAreEmpty = 0;
    IModuleFeedbackChannel feedback = getAgent ().IAgent_getModuleFeedback ();
    boolean isTraceEnabled = feedback.isTraceEnabled (kWilyHarvestingModule);
    boolean isDebugEnabled = feedback.isDebugEnabled (kWilyHarvestingModule);
    long startTime = System.currentTimeMillis ();
    final Stack target = new Stack ();
    final int[] countRemoved = new int[1];
    final int[] countExecuted = new int[1];
    // the only one that can modify the value is the editor, no need for synch
    final boolean[] forceExit = new boolean[1];
    forceExit[0] = false;
    // Wraps the caller's editor to count removals, queue kept children and enforce the time
    // budget.
    IChildEditor localEditor = new IChildEditor ()
    {
      public boolean removeElement (ITransactionElement e)
      {
        boolean result = editor.removeElement (e);

        if (result)
        {
          countRemoved[0]++;
        }
        else
        {
          if (e instanceof IEditableTransactionElement)
          {
            // Only kept editable children are pushed, so removed subtrees are not descended and
            // leaf-only elements are not visited.
            target.push (e);
          }
        }

        long elapsed = System.currentTimeMillis () - startTime;
        if (elapsed > fAgingDurationMax)
        {
          if (isDebugEnabled)
          {
            feedback.debug (kWilyHarvestingModule, "The aging process started at " + new Date (startTime) + " took more than "
                + fAgingDurationMax + " ms.");
          }
          forceExit[0] = true;
        }

        return result;
      }

      public void onPostRemove (ITransactionElement removed)
      {
        editor.onPostRemove (removed);
      }
    };
    // The root itself is never offered for removal; only its descendants can be aged.
    target.push (getRoot ());
    while (!target.isEmpty () && !forceExit[0])
    {
      ITransactionElement cursor = (ITransactionElement) target.pop ();
      // A SetElement is replaced by its wrapped element before the editable check.
      if (cursor instanceof SetElement)
      {
        cursor = ((SetElement) cursor).element;
      }

      IEditableTransactionElement element = null;
      if (cursor instanceof IEditableTransactionElement)
      {
        element = ((IEditableTransactionElement) (cursor));
      }

      if (element != null)
      {
        // This method operates on the disposition of the element (against the local editor)
        // the operations on the tree will happen on the cursor
        element.offerChildrenForEdit (localEditor);
        countExecuted[0]++;
      }
      // Also checked here, so a large node with no removals still respects the budget between
      // nodes.
      long elapsed = System.currentTimeMillis () - startTime;
      if (elapsed > fAgingDurationMax)
      {
        forceExit[0] = true;
      }
      if (forceExit[0])
      {
        if (isDebugEnabled)
        {
          feedback.debug (kWilyHarvestingModule, "The aging process started at " + new Date (startTime) + " took more than "
              + fAgingDurationMax + " ms. Ending it now. Elements left in the stack" + target.size () + "; processed elements: "
              + countExecuted[0]);
        }
      }
    }

    if (isTraceEnabled)
    {
      feedback.trace (kWilyHarvestingModule, "aged out " + countRemoved[0] + " subtrees");
    }
    // remove the global gatherers whose referring elements have all been collected
    long start2 = System.currentTimeMillis ();

    int numberOfEntries = 0;
    // For each repository, live referrers are counted, and cleared ones are stripped as a side
    // effect. When none is live, every gatherer entry pointing at that repository is removed. The
    // referrer set is removed only after a re-check, because addTransactionElementReferrer may add
    // to it concurrently.
    Iterator i = globalGatherersElements.entrySet ().iterator ();
    while (i.hasNext ())
    {
      Map.Entry e = (Map.Entry) i.next ();
      numberOfEntries++;
      Collection map = (Collection) e.getValue ();
      int countNotNull = isCleanOrNullWeakReferenceCollection (map);
      consideredGlobalGatherersElement += map.size ();
      consideredGlobalGatherersElementThatAreEmpty += map.size () - countNotNull;
      if (countNotNull == 0)
      {
        IRepository rep = (IRepository) e.getKey ();
        Iterator j = globalGatherers.entrySet ().iterator ();
        while (j.hasNext ())
        {
          Map.Entry ej = (Map.Entry) j.next ();
          // Repositories are compared by identity, so only entries holding this exact repository
          // object are removed.
          if (ej.getValue () == rep)
          {
            // be careful here, the gathererElements can be cleaned in the mean time
            Collection gatherers = (Collection) globalGatherersElements.get (rep);
            if (gatherers != null && isCleanOrNullWeakReferenceCollection (gatherers) == 0)
            {
              j.remove ();
              if (isTraceEnabled)
              {
                feedback.trace (kWilyHarvestingModule, "Repository " + rep + " is aging out");
              }
              removedGlobalGatherers++;
            }
          }
        }

        // Re-read from the map instead of reusing the earlier value, so a set replaced or refilled
        // in the meantime is not removed.
        Collection gatherers = (Collection) globalGatherersElements.get (rep);
        if (gatherers != null && isCleanOrNullWeakReferenceCollection (gatherers) == 0)
        {
          i.remove ();
          removedGlobalGathererElements++;
        }

      }
    }
    // Size and removal metrics are recorded only with debug metrics on. The "null" figure is the
    // number of cleared references found in this pass.
    if (isAgingDebugActive)
    {
      logGathererStructureSize (consideredGlobalGatherersElement);
      logGathererStructureNullSize (consideredGlobalGatherersElementThatAreEmpty);
      logGathererSize (globalGatherers.size ());
      logGathererRemoved (removedGlobalGatherers);
      logGathererElementsRemoved (removedGlobalGathererElements);
    }

    if (isTraceEnabled)
    {
      feedback.trace (kWilyHarvestingModule, "consideredGlobalGatherersElement: " + consideredGlobalGatherersElement
          + ";  consideredGlobalGatherersElementThatAreEmpty:  " + consideredGlobalGatherersElementThatAreEmpty
          + "; removedGlobalGatherers: " + removedGlobalGatherers + "; remaining global gatherers = " + globalGatherers.size ());
    }

    long end = System.currentTimeMillis ();
    // start is set only with debug metrics on, and these times are logged only in that case.
    long time = end - start;
    long time2 = end - start2;
    if (isAgingDebugActive)
    {
      logTimeToAgeInGlobal (time2);
      logTimeToAge ((int) time);
      logNodesAged (countRemoved[0]);
    }

    // whether the aging of the transaction structure exceeded the maximum allowed time
    return forceExit[0];
  }

  /**
   * Returns the number of live references; an empty collection gives 0. When a cleared reference
   * is seen, removeAll with the one-element list removes every cleared TransitiveWeakReference,
   * since they are all equal to that list's element.
   */
  private int isCleanOrNullWeakReferenceCollection (Collection collection)
  {
    if (collection.size () == 0) return 0;
    Iterator i = collection.iterator ();
    int result = 0;
    boolean hasNulls = false;
    if (i.hasNext ())
    {
      while (i.hasNext ())
      {
        WeakReference wr = (WeakReference) i.next ();
        if (wr.get () != null)
        {
          result++;
        }
        else
        {
          // a null happens here
          hasNulls = true;
        }
      }
    }

    if (hasNulls)
    {
      Collection toBeUsed = (Collection) kListUsedToRemoveNullWeakReferences.get ();
      if (toBeUsed != null)
      {
        // remove true nulls (e != null && e.get() ==  null
        collection.removeAll (toBeUsed);
      }
    }
    return result;
  }

  /**
   * @return the counters of the structure: [0] the number of elements, [1] the median last touched time of the elements
   *         below the first level
   */
  long[] prepareTransactionStructureForAgingAndReturnCount ()
  {
    // findAllLeaves fills the leaf list and the counters, and counters[0] is the element count the
    // aging decision uses. Each leaf's chain then pushes the newest touch time upward. The median
    // of the distinct older times collected below the first level is stored in counters[1].
    long start = 0;
    if (fDebugMetricProperty.value)
    {
      start = System.currentTimeMillis ();
    }
    long[] counters = new long[3];
    List leaves = new ArrayList ();
    findAllLeaves (getRoot (), leaves, counters);

    if (leaves.size () > 0)
    {

      // A HashSet, so equal times are counted once. Example: times {10, 20, 30, 40} sort into a
      // list whose index 4 / 2 = 2 yields a median of 30.
      Set dates = new HashSet (leaves.size ());
      Iterator i = leaves.iterator ();
      while (i.hasNext ())
      {
        ITransactionElement element = (ITransactionElement) i.next ();
        updateElementChain (element, dates);
      }

      if (dates.size () > 0)
      {
        List dateList = new ArrayList (dates);
        Collections.sort (dateList);
        int medianIndex = dateList.size () / 2;
        counters[1] = ((Long) dateList.get (medianIndex)).longValue ();
      }
    }

    // log time to prepare aging
    if (fDebugMetricProperty.value)
    {
      long end = System.currentTimeMillis ();
      long time = end - start;
      logTimeToPrepareAging (time);
      logDataStructureSize ((int) counters[0]);
    }

    return counters;
  }

  /**
   * Walks from a leaf to the root. Each AbstractTransactionElement parent is touched with the
   * newer of its own and its child's time. Example: child 500, parent 300 gives the parent 500,
   * and 300 is collected unless the parent is the root. Parents of other types are skipped but the
   * walk continues above them.
   */
  private void updateElementChain (ITransactionElement leaf, Collection datesOfFirstLevelChildren)
  {
    ITransactionElement element = leaf;
    while (true)
    {
      ITransactionElement pivot = element.getParent ();
      if (pivot == null) return;
      if (pivot instanceof SetElement)
      {
        pivot = ((SetElement) pivot).getElement ();
      }

      if (pivot instanceof AbstractTransactionElement)
      {
        AbstractTransactionElement operableElement = (AbstractTransactionElement) pivot;
        long pivotLastTouched = operableElement.lastTouched ();
        long minBetweenPivotAndChild = Math.min (pivotLastTouched, element.lastTouched ());
        long maxBetweenPivotAndChild = Math.max (pivotLastTouched, element.lastTouched ());
        // the parent takes the most recent touch of itself and its child
        operableElement.touch (maxBetweenPivotAndChild);
        // The root has no parent, so times between the root and its direct children are not
        // collected.
        if (pivot.getParent () != null)
        {
          datesOfFirstLevelChildren.add (new Long (minBetweenPivotAndChild));
        }
      }

      element = pivot;
    }
  }

  /**
   * Counts every element popped from the stack, root included. A SetElement is unwrapped first.
   * Only editable elements with children offer their children, so children of non-editable
   * elements are not counted.
   */
  private int countElements (AChildReadEditorStack target)
  {
    int numberOfAliveElement = 0;
    target.clear ();
    IChildRead read = target.getEditor ();
    target.push (getRoot ());
    while (!target.isEmpty ())
    {
      numberOfAliveElement++;
      ITransactionElement cursor = (ITransactionElement) target.pop ();
      // CHECK: must I handle this here, or must I handle this on the layer above?
      if (cursor instanceof SetElement)
      {
        cursor = ((SetElement) cursor).element;
      }

      if (cursor.hasChildren ())
      {

        IEditableTransactionElement element = null;
        if (cursor instanceof IEditableTransactionElement)
        {
          element = (IEditableTransactionElement) cursor;
        }

        if (element != null)
        {

          element.offerChildrenForRead (read);

        }

      }
    }
    if (fDebugMetricProperty.value)
    {
      logDataStructureCount (numberOfAliveElement);
    }
    return numberOfAliveElement;
  }

  /**
   * Uses a fresh stack, so it never shares state with the scheduled counting behavior.
   */
  public final static int countElements ()
  {
    return getInstance ().countElements (new AChildReadEditorStack ());
  }

  /**
   * Drops the agent, watchdog, key cache, tracker and both shared maps. It then invokes a
   * no-argument clear method declared by the root's superclass through reflection, and throws when
   * that method is missing or inaccessible.
   */
  private void clear () throws Exception
  {
    fAgent = null;
    fChecker = null;
    fKeyCacheMap = null;
    fTracker = null;
    globalGatherers.clear ();
    globalGatherersElements.clear ();
    Method clear = (getRoot ().getClass ().getSuperclass ().getDeclaredMethod ("clear"));
    clear.setAccessible (true);
    clear.invoke (getRoot ());
  }

  /**
   * Each handle holds the behavior a restart method registered last, so the next restart can close
   * it first. They are static and shared by every instance of the class.
   */
  private static final AtomicReference abortMaxHandle = new AtomicReference (null);
  public static final AtomicReference memoryModelHandle = new AtomicReference (null);
  public static final AtomicReference agingHandle = new AtomicReference (null);
  public static final AtomicReference agingTransactionStructureHandle = new AtomicReference (null);
  public static final AtomicReference appMapFetchingBehavior = new AtomicReference (null);
  public static final AtomicReference concurrentMapHealthStatusFetchBehavior = new AtomicReference (null);
  public static final AtomicReference cleanupHandle = new AtomicReference (null);

  /**
   * Static property holders, set in setAgent and null before it. Hot paths read their value field
   * without synchronization.
   */
  static volatile DebugMetricsConfigurationProperty fDebugMetricProperty;
  static volatile OptimizeHarvestingConfigurationProperty fOptimizeHarvestingProperty;
  static volatile CEMForceTraceConfigurationProperty fCEMForceTraceConfigurationProperty;

  /**
   * Its set writes the static tracing switch read at the start of both conditional create methods.
   */
  private final class TransactionEnablingProperty extends BooleanConfigurationProperty
  {
    private TransactionEnablingProperty (String name, Boolean defaultValue, IModuleFeedbackChannel feedback, Module module,
        IStringLocalizer localizer)
    {
      super (name, defaultValue, feedback, module, localizer);
    }

    public void set (Object newValue)
    {
      fTransactionTraceEnablingProperty = ((Boolean) newValue).booleanValue ();
    }
  }

  /**
   * value mirrors the configured flag. It is volatile so the harvest and aging threads see changes
   * at once.
   */
  final class DebugMetricsConfigurationProperty extends BooleanConfigurationProperty
  {

    volatile boolean value;

    private DebugMetricsConfigurationProperty (IAgent agent)
    {
      super (kDebugMetricsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback (), kWilyHarvestingModule, agent
          .IAgent_getStringLocalizer ());
    }

    public boolean isEnabled ()
    {
      return value;
    }

    public void set (Object newValue)
    {
      value = ((Boolean) newValue).booleanValue ();
    }
  }

  /**
   * Besides storing the flag, set restarts the health metrics behavior, starting it when true and
   * only closing the old one when false.
   */
  final class DoGenerateMapHealthStatusMetricsProperty extends BooleanConfigurationProperty
  {

    private DoGenerateMapHealthStatusMetricsProperty (IAgent agent)
    {
      super (fConcurrentMapHealthStatusCheckProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback (), kWilyHarvestingModule,
          agent.IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fConcurrentMapHealthStatusCheck = ((Boolean) newValue).booleanValue ();
      restartConcurrentMapHealthStatus ();
    }
  }

  final class OptimizeHarvestingConfigurationProperty extends BooleanConfigurationProperty
  {

    volatile boolean value;

    private OptimizeHarvestingConfigurationProperty (IAgent agent)
    {
      super (kOptimizeHarvestingEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback (), kWilyHarvestingModule, agent
          .IAgent_getStringLocalizer ());
    }

    public boolean isEnabled ()
    {
      return value;
    }

    public void set (Object newValue)
    {
      value = ((Boolean) newValue).booleanValue ();
    }
  }

  final class CEMForceTraceConfigurationProperty extends BooleanConfigurationProperty
  {

    volatile boolean value;

    private CEMForceTraceConfigurationProperty (IAgent agent)
    {
      super (kCEMForceTraceEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback (), kWilyHarvestingModule, agent
          .IAgent_getStringLocalizer ());
    }

    public boolean isEnabled ()
    {
      return value;
    }

    public void set (Object newValue)
    {
      value = ((Boolean) newValue).booleanValue ();
    }
  }

  /**
   * Each boolean property below copies its parsed value into the matching static flag. The default
   * passed to super is TRUE or FALSE per property, as shown in each constructor.
   */
  final class HighConcurrencyConfigurationProperty extends BooleanConfigurationProperty
  {

    private HighConcurrencyConfigurationProperty (IAgent agent)
    {
      super (kHighConcurrencyEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback (), kWilyHarvestingModule, agent
          .IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fSuggestHighConcurrency = ((Boolean) newValue).booleanValue ();
    }
  }
  
  final class ShouldUseSharedAccumulatorsForSameMetricConfigurationProperty extends BooleanConfigurationProperty
  {

    private ShouldUseSharedAccumulatorsForSameMetricConfigurationProperty (IAgent agent)
    {
      super (kShouldUseSharedAccumulatorsForSameMetricProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback (), kWilyHarvestingModule, agent
          .IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fShouldUseSharedAccumulatorsForSameMetric = ((Boolean) newValue).booleanValue ();
    }
  }

  final class StallTraceConfigurationProperty extends BooleanConfigurationProperty
  {

    private StallTraceConfigurationProperty (IAgent agent)
    {
      super (kStallTraceEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback (), kWilyHarvestingModule, agent
          .IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fSuggestStallTraceProperty = ((Boolean) newValue).booleanValue ();
    }
  }

  final class ConcurrentConfigurationProperty extends BooleanConfigurationProperty
  {

    private ConcurrentConfigurationProperty (IAgent agent)
    {
      super (kConcurrentEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback (), kWilyHarvestingModule, agent
          .IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fSuggestConcurrentProperty = ((Boolean) newValue).booleanValue ();
    }
  }

  final class ErrorConfigurationProperty extends BooleanConfigurationProperty
  {

    private ErrorConfigurationProperty (IAgent agent)
    {
      super (kErrorEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback (), kWilyHarvestingModule, agent
          .IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fSuggestErrorProperty = ((Boolean) newValue).booleanValue ();
    }
  }
  
  final class PerIntervalConfigurationProperty extends BooleanConfigurationProperty
  {

    private PerIntervalConfigurationProperty (IAgent agent)
    {
      super (kPerIntervalEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback (), kWilyHarvestingModule, agent
          .IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fSuggestPerIntervalProperty = ((Boolean) newValue).booleanValue ();
    }
  }
  
  final class TimerConfigurationProperty extends BooleanConfigurationProperty
  {

    private TimerConfigurationProperty (IAgent agent)
    {
      super (kTimerEnablingProperty, Boolean.TRUE, agent.IAgent_getModuleFeedback (), kWilyHarvestingModule, agent
          .IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fSuggestTimerProperty = ((Boolean) newValue).booleanValue ();
    }
  }

  /**
   * Its default follows computeSynchronized. set also logs whether newly created concurrent
   * counters will use the synchronized or the CAS approach.
   */
  final class SynchronizedConfigurationProperty extends BooleanConfigurationProperty
  {

    private SynchronizedConfigurationProperty (IAgent agent)
    {
      super (kSynchronizedEnablingProperty, computeSynchronized () ? Boolean.TRUE : Boolean.FALSE, agent
          .IAgent_getModuleFeedback (), kWilyHarvestingModule, agent.IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fSuggestSynchronizedProperty = ((Boolean) newValue).booleanValue ();
      if (fSuggestSynchronizedProperty)
      {
        getAgent ().IAgent_getModuleFeedback ().info (kWilyHarvestingModule,
            "Newly created concurrent counters will use synchronized approach");
      }
      else
      {
        getAgent ().IAgent_getModuleFeedback ().info (kWilyHarvestingModule, "Newly created concurrent counters will use CAS approach");
      }
    }
  }
  
  final class DoGenerateDebugMetricsProperty extends BooleanConfigurationProperty
  {

    private DoGenerateDebugMetricsProperty (IAgent agent)
    {
      super (kGenerateDebugMetricsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback (), kWilyHarvestingModule, agent
          .IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fGenerateDebugMetrics = ((Boolean) newValue).booleanValue ();
    }
  }
  
  final class DoGenerateContextualMetricsProperty extends BooleanConfigurationProperty
  {

    private DoGenerateContextualMetricsProperty (IAgent agent)
    {
      super (kGenerateContextualMetricsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback (), kWilyHarvestingModule, agent
          .IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fGenerateContextualMetrics = ((Boolean) newValue).booleanValue ();
    }
  }
  
  /**
   * Copies the configured name length into fTransactionStructureMetricsMaxLength; the default is
   * 1000.
   */
  final class DoGenerateMetricLengthProperty extends PositiveIntegerConfigurationProperty
  {

    private DoGenerateMetricLengthProperty (IAgent agent)
    {
      super (kGenerateMetricsLengthProperty, new Integer (kDefaultTransactionStructureMetricsMaxLength), 
          agent.IAgent_getModuleFeedback (), kWilyHarvestingModule, agent
          .IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fTransactionStructureMetricsMaxLength = ((Integer) newValue).intValue ();
    }
  }

  final class DoBusinessComponentBackendsConfigurationProperty extends BooleanConfigurationProperty
  {

    private DoBusinessComponentBackendsConfigurationProperty (IAgent agent)
    {
      super (kBusinessComponentBackendsEnablingProperty, Boolean.FALSE, agent.IAgent_getModuleFeedback (), kWilyHarvestingModule,
          agent.IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fDoBackendForTransactionComponents = ((Boolean) newValue).booleanValue ();
    }
  }

  private final class TransactionStructureAgingProperty extends PositiveIntegerConfigurationProperty
  {
    private TransactionStructureAgingProperty (IAgent agent)
    {
      super (kTransactionStructureAgingProperty, new Integer (kDefaultAgingTime), agent.IAgent_getModuleFeedback (),
          kWilyHarvestingModule, agent.IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fAgingTime = ((Integer) newValue).intValue ();
    }
  }

  /**
   * set also restarts the aging behavior so the new period applies at once.
   */
  private final class TransactionStructureAgingCheckProperty extends PositiveIntegerConfigurationProperty
  {

    private TransactionStructureAgingCheckProperty (IAgent agent)
    {
      super (kTransactionStructureAgingCheckProperty, new Integer (kDefaultClenerInterval), agent.IAgent_getModuleFeedback (),
          kWilyHarvestingModule, agent.IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fCleanerInterval = ((Integer) newValue).intValue ();
      restartAging ();
    }
  }

  /**
   * Uses its own key with a default of 5000 and an extra name argument. set overwrites
   * fComponentCountClamp, which every later component of every transaction checks.
   */
  private final class TTComponentClampConfigurationProperty extends PositiveIntegerConfigurationProperty
  {
    private TTComponentClampConfigurationProperty (IAgent agent)
    {
      super ("introscope.agent.transactiontrace.componentCountClamp", new Integer (5000), "TT_Component_Count_Limit", 
        agent.IAgent_getModuleFeedback (), kWilyHarvestingModule, agent.IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fComponentCountClamp = ((Integer) newValue).intValue ();
    }
  }
  
  /**
   * set also restarts the counting behavior with the new period.
   */
  private final class TransactionStructureCreationCheckProperty extends PositiveIntegerConfigurationProperty
  {

    private TransactionStructureCreationCheckProperty (IAgent agent)
    {
      super (kTransactionStructureCreationCheckProperty, new Integer (kDefaultMemoryModelInterval), agent
          .IAgent_getModuleFeedback (), kWilyHarvestingModule, agent.IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fMemoryModelInterval = ((Integer) newValue).intValue ();
      restartMemoryModel ();
    }
  }

  /**
   * Writes the watchdog's static creation limit directly, not a field of this class.
   */
  private final class TransactionStructureCreationAbsoluteAttentionLevelProperty extends PositiveIntegerConfigurationProperty
  {

    private TransactionStructureCreationAbsoluteAttentionLevelProperty (IAgent agent)
    {
      super (kTransactionStructureCreationAbsoluteAttentionLevelProperty, new Integer (kDefaultCreationAttentionLevel), agent
          .IAgent_getModuleFeedback (), kWilyHarvestingModule, agent.IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      AElementCreationWatchdog.kAbsoluteCreationAttentionLevel = ((Integer) newValue).intValue ();
    }
  }

  private final class TransactionStructureAgingDurationMaxProperty extends PositiveIntegerConfigurationProperty
  {

    private TransactionStructureAgingDurationMaxProperty (IAgent agent)
    {
      super (kTransactionStructureAgingDurationMaxProperty, new Integer (kDefaultAgingDurationMax), agent
          .IAgent_getModuleFeedback (), kWilyHarvestingModule, agent.IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fAgingDurationMax = ((Integer) newValue).intValue ();
    }
  }

  private final class TransactionStructureAgingAgingPercentageAttentionLevelProperty
      extends PositiveIntegerConfigurationProperty
  {

    private TransactionStructureAgingAgingPercentageAttentionLevelProperty (IAgent agent)
    {
      super (kTransactionStructureAgingPercentageAttentionLevelProperty, new Integer (kDefaultAttentionLevel), agent
          .IAgent_getModuleFeedback (), kWilyHarvestingModule, agent.IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fPercentageAttentionLevel = ((Integer) newValue).intValue ();
    }
  }

  private final class TransactionStructureAgingAbsoluteAttentionLevelProperty extends PositiveIntegerConfigurationProperty
  {

    private TransactionStructureAgingAbsoluteAttentionLevelProperty (IAgent agent)
    {
      super (kTransactionStructureAgingAbsoluteAttentionLevelProperty, new Integer (kDefaultAbsoluteAttentionLevel), agent
          .IAgent_getModuleFeedback (), kWilyHarvestingModule, agent.IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fAbsoluteAttentionLevel = ((Integer) newValue).intValue ();
    }
  }

  private final class HighConcurrencyStripesConfigurationProperty extends PositiveIntegerConfigurationProperty
  {
    private HighConcurrencyStripesConfigurationProperty (IAgent agent)
    {
      super (kHighConcurrencyStripesDefaultProperty, new Integer (16), agent
          .IAgent_getModuleFeedback (), kWilyHarvestingModule, agent.IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      fDefaultNumberOfStripes = ((Integer) newValue).intValue ();
    }
  }
  
  /**
   * set narrows the value to a short, re-initialises the recursion helper with it, and queues an
   * immediate full aging.
   */
  private final class MaxTraceableStackDepthProperty extends PositiveIntegerConfigurationProperty
  {

    private MaxTraceableStackDepthProperty (IAgent agent)
    {
      super (kMaxTraceableStackDepthProperty, new Integer (kDefaultMaxTraceableStackDepth), agent
          .IAgent_getModuleFeedback (), kWilyHarvestingModule, agent.IAgent_getStringLocalizer ());
    }

    public void set (Object newValue)
    {
      sMaxTraceableStackDepth = ((Integer) newValue).shortValue ();
      StackRecursionHelper.initializeMaxRecursionHelper(sMaxTraceableStackDepth);
      ageAllImmediately();
    }
  }

  /**
   * Kills any previous fetch behavior, then starts a new one when the agent and its common
   * heartbeat exist. The current time in the name makes each instance's name distinct. The loser
   * of the compareAndSet kills its own behavior.
   */
  private void restartAppMapFetchingBehavior ()
  {
    WaitAndExecuteBehavior currentBehavior = (WaitAndExecuteBehavior) appMapFetchingBehavior.getAndSet (null);
    if (currentBehavior != null)
    {
      currentBehavior.kill ();
    }
    IAgent agent = getAgent ();
    if (agent != null)
    {
      IntervalHeartbeat ih = agent.IAgent_getCommonHeartbeat ();
      if (ih != null)
      {
        WaitAndExecuteBehavior fetchAppMapGranularityFromServer = new FetchGranularityFromEmBehavior (ih, 1000L,
            System.currentTimeMillis () + "Fetch App Map Granularity for Wily Transaction Structure");
        if (!appMapFetchingBehavior.compareAndSet (null, fetchAppMapGranularityFromServer))
        {
          fetchAppMapGranularityFromServer.kill ();
        }
      }
    }
  }

  /**
   * Closes the old aging behavior and registers a new one with fCleanerInterval. If a concurrent
   * restart stored its behavior first, this one closes itself.
   */
  private void restartAging ()
  {
    IRegisteredBehavior currentBehavior = (IRegisteredBehavior) agingHandle.getAndSet (null);
    if (currentBehavior != null)
    {
      currentBehavior.close ();
    }
    IRegisteredBehavior agingBehavior = fAgent.IAgent_getCommonHeartbeat ().addBehavior (new AgingTransactionStructureNodesBehavior (),
        "Aging Transaction Structure Behavior", true, fCleanerInterval, false);
    if (!agingHandle.compareAndSet (null, agingBehavior))
    {
      agingBehavior.close ();
    }
  }

  /**
   * Registers a behavior that queues a full aging every appMapAging milliseconds, the value
   * received from the server. A restart replaces the previous period.
   */
  private void restartAppMapAging (long appMapAging)
  {
    IRegisteredBehavior currentBehavior = (IRegisteredBehavior) agingTransactionStructureHandle.getAndSet (null);
    if (currentBehavior != null)
    {
      currentBehavior.close ();
    }
    IRegisteredBehavior agingBehavior = fAgent.IAgent_getCommonHeartbeat ().addBehavior (
        new ITimestampedRunnable ()
        {
          public void ITimestampedRunnable_execute (long nowInMillis)
          {
            getAgent ().IAgent_getModuleFeedback ().debug (kWilyHarvestingModule, "Aging Transaction Structure for Triage Map");
            ageAllImmediately();
          }
        }, "AppMap Aging Transaction Structure Behavior", true, appMapAging, false);
    if (!agingTransactionStructureHandle.compareAndSet (null, agingBehavior))
    {
      agingBehavior.close ();
    }
  }

  /**
   * With an interval of 0 or less, the old behavior is only closed and nothing new is scheduled.
   */
  private void restartMemoryModel ()
  {
    IRegisteredBehavior currentBehavior = (IRegisteredBehavior) memoryModelHandle.getAndSet (null);
    if (currentBehavior != null)
    {
      currentBehavior.close ();
    }
    if (fMemoryModelInterval > 0)
    {
      IRegisteredBehavior memoryModelBehavior = fAgent.IAgent_getCommonHeartbeat ().addBehavior (
          new CountTransactionStructureElementsBehavior (), "Memory Model Behavior", true, fMemoryModelInterval, false);
      if (!memoryModelHandle.compareAndSet (null, memoryModelBehavior))
      {
        memoryModelBehavior.close ();
      }
    }
  }

  /**
   * Registers the health behavior only while the flag is true; otherwise the old one is just
   * closed.
   */
  private void restartConcurrentMapHealthStatus ()
  {
    IRegisteredBehavior currentBehavior = (IRegisteredBehavior) concurrentMapHealthStatusFetchBehavior.getAndSet (null);
    if (currentBehavior != null)
    {
      currentBehavior.close ();
    }
    if (fConcurrentMapHealthStatusCheck)
    {
      IRegisteredBehavior memoryModelBehavior = fAgent.IAgent_getCommonHeartbeat ().addBehavior (
          new FetchConcurrentMapHealthStatusBehavior (), "Concurrent Map fetch health status Behavior", true, kConcurrentMapHeathStatusInterval, false);
      if (!concurrentMapHealthStatusFetchBehavior.compareAndSet (null, memoryModelBehavior))
      {
        memoryModelBehavior.close ();
      }
    }
  }
  
  /**
   * Runs on the config heartbeat, not the common one. Every two minutes it resets
   * ServletHelperFactory's repository and swallows failures other than ThreadDeath.
   */
  private void restartCleanup ()
  {
    IRegisteredBehavior currentBehavior = (IRegisteredBehavior) cleanupHandle.getAndSet (null);
    if (currentBehavior != null)
    {
      currentBehavior.close ();
    }
    IRegisteredBehavior memoryModelBehavior = fAgent.IAgent_getConfigHeartbeat ().addBehavior (new ITimestampedRunnable ()
      {
        public void ITimestampedRunnable_execute (long nowInMillis)
        {
          try
          {
            getAgent ().IAgent_getModuleFeedback ().trace (kWilyHarvestingModule, "Cleaning the Servlet Helper factory");
            ServletHelperFactory.resetRepository ();
            getAgent ().IAgent_getModuleFeedback ().trace (kWilyHarvestingModule, "Cleaning the Servlet Helper factory executed");
          }
          catch (ThreadDeath td)
          {
              throw td;        
          }
          catch (Throwable t)
          {}
        }
      }, "Cleanup new data structures Behavior", true, kCleanupInterval, false);
    if (!cleanupHandle.compareAndSet (null, memoryModelBehavior)) memoryModelBehavior.close ();
  }

  /**
   * Queues removal of the subtree that starts at the invocation's start transaction element; the
   * root offers its children to RemoveSubtreeEditor. The element is read when the item runs, not
   * when it is queued.
   */
  public void ageImmediately (final InvocationData data)
  {
    fAgeAllQueue.IExecutionQueue_addExecutableItem (new IExecutableItem ()
    {
      public boolean IExecutableItem_shouldStillExecute ()
      {
        return true;
      }

      public void IExecutableItem_executionAborted ()
      {

      }

      public void IExecutableItem_execute ()
      {
        fAgent.IAgent_getModuleFeedback ().debug ("Executing aging from invocation data immediately");
        ((IEditableTransactionElement) getRoot ()).offerChildrenForEdit (new RemoveSubtreeEditor (fAgent.IAgent_getModuleFeedback (), data
            .getStartTransactionElement ()));
        fAgent.IAgent_getModuleFeedback ().debug ("End executing aging from invocation data immediately");
      }
    });
  }
  
  /**
   * Queues a removal of every child of the root, since the editor accepts every element. Each
   * removed subtree is then walked so notifyRemoved runs on all of its elements. With debug
   * metrics on, one emergency aging is recorded.
   */
  public void ageAllImmediately ()
  {
    fAgeAllQueue.IExecutionQueue_addExecutableItem (new IExecutableItem ()
    {
      public boolean IExecutableItem_shouldStillExecute ()
      {
        return true;
      }

      public void IExecutableItem_executionAborted ()
      {

      }

      public void IExecutableItem_execute ()
      {
        long start = 0;
        if (fDebugMetricProperty.value)
        {
          start = System.currentTimeMillis ();
        }
        fAgent.IAgent_getModuleFeedback ().debug ("Executing aging all immediately");
        ((IEditableTransactionElement) getRoot ()).offerChildrenForEdit (new IChildEditor ()
        {
          public boolean removeElement (ITransactionElement e)
          {
            return true;
          }

          public void onPostRemove (ITransactionElement removed)
          {
            AChildReadEditorStack stack = new AChildReadEditorStack(  );
            
            stack.push( removed );

            IChildRead read = stack.getEditor();
            
            while( ! stack.isEmpty() )
            {
              ITransactionElement e = (ITransactionElement) stack.pop();
              if( e != null )
              {
                e.notifyRemoved();
                if( e instanceof IEditableTransactionElement)
                {
                  IEditableTransactionElement ee = (IEditableTransactionElement) e;
                  ee.offerChildrenForRead (read);
                }
              }
            }
          }
        });
        fAgent.IAgent_getModuleFeedback ().debug ("End executing aging all immediately");
        if (fDebugMetricProperty.value)
        {
          long end = System.currentTimeMillis ();
          int time = (int) (end - start);
          logEmergencyAging (time);
        }
      }
    });
  }

  /**
   * Runs the harvester cleanup only when cleanup is allowed, that is, while not connected or not
   * reporting.
   */
  private void cleanupConcurrentHarvestStructures ()
  {
    if (fShouldCleanup)
    {
      aggharvester.doCleanup (fAgent);
    }
  }
  
  /**
   * A null parent gives depth 1. Example with a limit of 4096: a parent at 4095 yields 4096, and a
   * parent at 4096 throws a TransactionTransitionException.
   */
  public static short getDepth( ITransactionElement parent)
  {
    short parentDepth = parent == null ? (short)0 : parent.getDepth ();
    short result = (short) ( parentDepth + 1 );
    if( result > sMaxTraceableStackDepth )
    {
      throw new TransactionTransitionException("Max depth of traceable stack reached (" + sMaxTraceableStackDepth +"). The agent will not record further information on this transaction. Consider reviewing the level of intrumentation");
    }
    return result;
  }

  /**
   * Null until setAgent creates the queue.
   */
  public IExecutionQueue getTransactionStructureQueue ()
  {
    return fAgeAllQueue;
  }

  private long updateStartTime (long lastExecuted)
  {
    // TODO implement the time process
    return 0;
  }

  /**
   * Adds the count to the running total and records it as a data point of the average. Like every
   * log helper below, it skips work without an agent, ignores null and NullAccumulatorImpl
   * accumulators, and swallows failures other than ThreadDeath.
   */
  private void logNodesAged (int totalNodesAged)
  {
    if (fAgent != null)
    {
      try
      {
        IIntegerFluctuatingCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetIntegerFluctuatingCounterDataAccumulator (kAgingTotalNodesAged);
        if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
        {
          accumulator.IIntegerFluctuatingCounterDataAccumulator_add (totalNodesAged);
        }
      }
      catch (ThreadDeath td)
      {
        throw td;
      }
      catch (Throwable t)
      {
      }
      try
      {
        IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetIntegerAverageDataAccumulator (kAgingNodesAged);
        if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
        {
          accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint (totalNodesAged);
        }
      }
      catch (ThreadDeath td)
      {
        throw td;
      }
      catch (Throwable t)
      {}
    }
  }

  /**
   * Records one aging pass duration in milliseconds as a data point of the average.
   */
  private void logTimeToAge (int value)
  {
    if (fAgent != null)
    {
      try
      {
        IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetIntegerAverageDataAccumulator (kAgingAgingTime);
        if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
        {
          accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint (value);
        }
      }
      catch (ThreadDeath td)
      {
        throw td;
      }
      catch (Throwable t)
      {}
    }
  }

  /**
   * Records how many referrer entries the last pass examined.
   */
  private void logGathererStructureSize (int value)
  {
    if (fAgent != null)
    {
      try
      {
        IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetIntegerAverageDataAccumulator (kAgingSizeInGlobal);
        if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
        {
          accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint (value);
        }
      }
      catch (ThreadDeath td)
      {
        throw td;
      }
      catch (Throwable t)
      {}
    }
  }

  /**
   * Records how many of the examined referrers were already cleared.
   */
  private void logGathererStructureNullSize (int value)
  {
    if (fAgent != null)
    {
      try
      {
        IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetIntegerAverageDataAccumulator (kAgingNullInGlobal);
        if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
        {
          accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint (value);
        }
      }
      catch (ThreadDeath td)
        {
            throw td;        
        }
      catch (Throwable t)
      {}
    }
  }

  /**
   * Records how many shared repositories remain after the pass.
   */
  private void logGathererSize (int value)
  {
    if (fAgent != null)
    {
      try
      {
        IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetIntegerAverageDataAccumulator (kAgingGathererSize);
        if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
        {
          accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint (value);
        }
      }
      catch (ThreadDeath td)
        {
            throw td;        
        }
      catch (Throwable t)
      {}
    }
  }

  /**
   * Records how many shared repositories the pass removed.
   */
  private void logGathererRemoved (int value)
  {
    if (fAgent != null)
    {
      try
      {
        IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetIntegerAverageDataAccumulator (kAgingGatherersRemoved);
        if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
        {
          accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint (value);
        }
      }
      catch (ThreadDeath td)
        {
            throw td;        
        }
      catch (Throwable t)
      {}
    }
  }

  /**
   * Records how many referrer sets the pass removed.
   */
  private void logGathererElementsRemoved (int value)
  {
    if (fAgent != null)
    {
      try
      {
        IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetIntegerAverageDataAccumulator (kAgingGatherersElementsRemoved);
        if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
        {
          accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint (value);
        }
      }
      catch (ThreadDeath td)
        {
            throw td;        
        }
      catch (Throwable t)
      {}
    }
  }

  /**
   * Records the time spent on the shared-repository sweep in an interval counter.
   */
  private void logTimeToAgeInGlobal (long value)
  {
    if (fAgent != null)
    {
      try
      {
        ILongIntervalCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetLongIntervalCounterDataAccumulator (kAgingAgingTimeInGlobal);
        if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
        {
          accumulator.ILongAggregatingDataAccumulator_recordDataPoint (value);
        }
      }
      catch (ThreadDeath td)
        {
            throw td;        
        }
      catch (Throwable t)
      {}
    }
  }

  /**
   * Records the time spent preparing the aging counters in an interval counter.
   */
  private void logTimeToPrepareAging (long value)
  {
    if (fAgent != null)
    {
      try
      {
        ILongIntervalCounterDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetLongIntervalCounterDataAccumulator (kAgingPrepareAgingTime);
        if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
        {
          accumulator.ILongAggregatingDataAccumulator_recordDataPoint (value);
        }
      }
      catch (ThreadDeath td)
        {
            throw td;        
        }
      catch (Throwable t)
      {
      }
    }
  }

  /**
   * Records a data point of 1 for each emergency full aging.
   */
  private void logEmergencyAging (long value)
  {
    if (fAgent != null)
    {
      try
      {
        IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetIntegerAverageDataAccumulator (kAgingEmergencyAging);
        if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
        {
          accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint (1);
        }
      }
      catch (ThreadDeath td)
      {
        throw td;
      }
      catch (Throwable t)
      {
      }
    }
  }

  /**
   * Records the element count found while preparing aging.
   */
  private void logDataStructureSize (int value)
  {
    if (fAgent != null)
    {
      try
      {
        IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetIntegerAverageDataAccumulator (kAgingSizeBeforeAging);
        if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
        {
          accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint (value);
        }
      }
      catch (ThreadDeath td)
        {
            throw td;        
        }
      catch (Throwable t)
      {}
    }
  }

  /**
   * Records the element count from the periodic counting behavior.
   */
  private void logDataStructureCount (int value)
  {
    if (fAgent != null)
    {
      try
      {
        IIntegerAggregatingDataAccumulator accumulator = fAgent.IAgent_getDataAccumulatorFactory ()
            .safeGetIntegerAverageDataAccumulator (kAgingSizeAtCount);
        if (accumulator != null && !(accumulator instanceof DataAccumulatorFactory.NullAccumulatorImpl))
        {
          accumulator.IIntegerAggregatingDataAccumulator_recordDataPoint (value);
        }
      }
      catch (ThreadDeath td)
        {
            throw td;        
        }
      catch (Throwable t)
      {}
    }
  }
}
