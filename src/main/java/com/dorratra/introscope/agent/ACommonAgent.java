/*
 * Builds the base of an agent: the constructor wires up the feedback wrapper, a thread factory,
 * heartbeats, an async queue, profile configuration, metric recording and the trace controllers.
 * postConstructionInitialize must be called after construction to start those pieces. Traces
 * reported by either controller go through TransactionTraceHandler into IAgent_queueEvent, which
 * holds them in a capped list and passes them to event listeners. Each harvest first reports any
 * pending rename and the timeslice metrics, then drains the queued transactions. Subclasses supply
 * the reporting hooks: reportTransactions, doReportTimeslice, doReportAgentNameChange and
 * IAgent_getConfigurationResource.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.recording.IMetricShutoffService;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.recording.TimesliceMetricSnapshot;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IDataAccumulatorTracker;
import com.dorratra.introscope.agent.transactiontrace.CrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.ExtensionsTraceController;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.ITransactionTraceListener;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.util.DefaultIntroscopeFinder;
import com.dorratra.introscope.extension.IPluginLoaderCallback;
import com.dorratra.introscope.install.IntroscopeVersion;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.ConcurrentFactoryLoader;
import com.dorratra.util.adt.IConcurrentLinkedQueueFactory;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.AApplicationFeedbackChannel;
import com.dorratra.util.feedback.CachingDelegatingFeedbackChannel;
import com.dorratra.util.feedback.IApplicationFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.finder.IResourceFinder;
import com.dorratra.util.finder.IResourceFinderFeedback;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.task.ASimpleExecutableItem;
import com.dorratra.util.task.AsynchExecutionQueue;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.task.TaskAlreadyStartedException;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.util.version.IVersion;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A class from which agents may be derived.
 * 
 * @see com.dorratra.introscope.agent.IAgent
 */
public abstract class ACommonAgent implements IAgent, IDataAccumulatorTracker, IResourceFinderFeedback, IMetricShutoffService {

  /**
   * Static module used only for the trace line in processTimeslice; per-agent messages use
   * fModule, which is named after the agent.
   */
  private static final Module sModule = new Module ( "ACommonAgent" );

  /**
   * static initializer to make sure CrossProcessDataHelper is initialized
   */
  static {
    // The returned instance is discarded; the call runs once when the class loads, before any
    // agent is constructed.
    CrossProcessDataHelper.getInstance();
  }
  
  /**
   * Shared zero-length array handed to toArray in sendTransactions, so draining an empty list
   * allocates nothing and a non-empty one yields a correctly typed array.
   */
  private static final TransactionComponentData[] kEmptyTransactionArray = new TransactionComponentData[0];
  
  /**
   * Harvest period in milliseconds used by the four-argument constructor; getMetricData also turns
   * it into the Frequency stamped on every metric binding.
   */
  protected static final int kDefaultValueForDefaultHarvestPeriod = 7500;
  
  private final IVersion fVersion;
  private final String fName;
  /**
   * Holds the caching wrapper built in the constructor, not the channel passed in, so every
   * message from this class goes through the wrapper.
   */
  private final IApplicationFeedbackChannel fFeedback;
  private final Module fModule;
  private final IStringLocalizer fLocalizer;
  private final AgentThreadFactory fAgentThreadFactory;
  /**
   * Either the heartbeat passed in or one created here; fShouldStartHeartbeat records which,
   * because only a heartbeat created here is started by postConstructionInitialize.
   */
  private final IntervalHeartbeat fCommonHeartbeat;
  private final AsynchExecutionQueue fAsyncQueue;
  /**
   * Exactly one of fProperties and fConfigWatcher is non-null after construction: the watcher for
   * a file profile with a working configuration heartbeat, fProperties in every other case.
   * getProperties relies on this.
   */
  private final IndexedProperties fProperties;
  private final IResource fResource;
  private final ConfigurationManager fConfigManager;
  private final ConfigurationWatcher fConfigWatcher;
  private final IntervalHeartbeat fConfigHeartBeat;
  private final int fDefaultHarvestBehaviorPeriod;
  private final DataAccumulatorFactory fDataAccumulatorFactory;
  
  /**
   * Not final and null until doPostConstructionInitialize creates it; the metricClamp property's
   * set() writes into it, which is why that property is registered only after the pool exists.
   */
  private ConcurrentAgentMetricPool fConcurrentAgentMetricPool;
  private final IConcurrentMapFactory fConcurrentMapFactory;
  private final IConcurrentLinkedQueueFactory fConcurrentLinkedQueueFactory;
  
  private final MetricRecordingAdministrator fMetricRecordingAdministrator;
  private final ComponentTracer fComponentTracer;
  private final TransactionTraceHandler fTransactionTraceHandler = new TransactionTraceHandler ();
  private final TransactionTraceController fTransactionTraceController;
  private final ExtensionsTraceController fExtensionsTraceController;
  /**
   * Queued TransactionComponentData roots, guarded by synchronizing on the list itself, capped at
   * fMaxNumberOfQueuedTTs and emptied by sendTransactions on each harvest.
   */
  private final List fTransactions = new ArrayList ();

  /**
   * Null until the first setAgentName call; setAgentName uses the null value to detect the first
   * name.
   */
  private volatile String fConfiguredAgentName;
  private final List fAgentNameChangeListeners = new ArrayList();
  private final Object fAgentNameChangeNotificationLock = new Object();
  /**
   * This flag and fRenamedAgentName are guarded by fRenameAgentLock. renameAgent sets them, and
   * the next processTimeslice consumes them once.
   */
  private boolean fShouldRenameAgent = false;
  private String fRenamedAgentName = null;
  private final Object fRenameAgentLock = new Object();

  /**
   * While true, harvest returns without doing anything and a failed first connection cycle does
   * not shut off recording; retrieveValues asserts that it is set.
   */
  private volatile boolean fDebugIsRetrievingValues = false;
  private final boolean fShouldStartHeartbeat;
  
  
  /**
   * These three flags let postConstructionInitialize run again without adding the blame allocator
   * twice or restarting the heartbeat or queue.
   */
  private volatile boolean fAddedTransactionTracerBlameStackAllocator = false;
  private volatile boolean fStartedHeartbeat = false;
  private volatile boolean fStartedAsynchExecutionQueue = false;
  
  
  // Listeners notified of each queued event
  private final ArrayList eventListeners = new ArrayList();
  
  /**
   * Read once in the constructor from introscope.agent.ttClamp, default 200. The field is final,
   * so later changes to that property do not alter the cap used by addTransaction.
   */
  private final int fMaxNumberOfQueuedTTs;

  /**
   * Define the amount of time in milliseconds between the automated harvests
   * of all agent actions.
   * <B>Custom Agent Constructor Usage</B>
   */
  protected ACommonAgent (IApplicationFeedbackChannel feedback, 
      IStringLocalizer localizer, 
      String name, IntervalHeartbeat heartbeat,
      int defaultHarvestHeartbeatPeriod ) {
    // The agent name also names the module, the thread group, the heartbeat and the async queue
    // created below.
    fName =  name;
    fModule = new Module ( fName);
    
    CachingDelegatingFeedbackChannel wrapper = new CachingDelegatingFeedbackChannel(feedback, fModule);
    // Reassigning the parameter makes every later use in this constructor go through the caching
    // wrapper instead of the raw channel.
    feedback = fFeedback = wrapper;

    fLocalizer = localizer;
    fVersion = new IntroscopeVersion ( localizer );
    getVersion ().IVersion_writeProductVersionBanner ( localizer, feedback, name );
    
    // Created before the heartbeat and the async queue because both take this factory to make
    // their threads.
    fAgentThreadFactory = new AgentThreadFactory ( name, Thread.NORM_PRIORITY );
    fDefaultHarvestBehaviorPeriod = defaultHarvestHeartbeatPeriod;
   
    // A null heartbeat means the agent owns one and must start it later; a supplied one is assumed
    // to be managed by the caller.
    if ( heartbeat == null ) {
    	fCommonHeartbeat = new IntervalHeartbeat ( name, fAgentThreadFactory, feedback, localizer);
        fShouldStartHeartbeat = true;
     } else {
        fCommonHeartbeat = heartbeat;
        fShouldStartHeartbeat = false;
     }
    
    // The queue is created here but only started in postConstructionInitialize; items added before
    // then wait until it starts.
    fAsyncQueue = new AsynchExecutionQueue ( name, feedback, localizer, fAgentThreadFactory, false );
    // Returns null if creating the heartbeat throws, which below forces file profiles onto a fixed
    // default property set rather than a watcher.
    fConfigHeartBeat = createConfigurationWatcherHeartbeat(fAgentThreadFactory, fModule, feedback, localizer);
    IResourceFinder finder = new DefaultIntroscopeFinder ();
    // The agent passes itself as the finder's feedback target, so the finder's status, success and
    // failure messages all arrive at the IResourceFinderFeedback_ methods below.
    fResource = finder.IResourceFinder_findResource ( this );
    // Four outcomes: a file profile with a heartbeat is watched; a file profile without one uses
    // defaults; a non-file profile is loaded once; no profile at all uses defaults with a warning.
    if ( fResource != null ) {
      if ( fResource.IResource_isFileResource() ) {
        if (fConfigHeartBeat != null ) {
          fConfigWatcher = new ConfigurationWatcher ( fConfigHeartBeat, fResource, feedback);
          fProperties = null;
        } else {
          fConfigWatcher = null;
          fProperties = new DefaultAgentIndexedProperties();
        }
      } else {
    	fConfigWatcher = null;
        // Non-file resources are read a single time and never watched, so configuration listeners
        // get nothing in this case.
        fProperties = loadProperties(fResource, fModule, feedback, localizer);
      }
    } else {
      feedback.warn ( fModule, 
          localizer.IStringLocalizer_getLocalizedString("Agent_Profile_Search_Falling_Back_On_Defaults_Message"));
      fConfigWatcher = null;
      fProperties = new DefaultAgentIndexedProperties();
    }
   
    // When a watcher is in use fProperties is null here, and the manager is then registered as a
    // listener on the watcher on the next line.
    fConfigManager = new ConfigurationManager ( feedback, localizer, fProperties );
    // Does nothing when there is no watcher.
    addConfigurationListener(fConfigManager);
    fAgentBlameConfigurationOldProperty = createAgentOldConfigurationParameter(fModule, feedback, localizer);
    fAgentCanonicalKeyThreadLocalProperty = createUseThreadLocalPoolConfigurationParameter(fModule, feedback, localizer);
    fConfigManager.add(fAgentBlameConfigurationOldProperty, true);
    fConfigManager.add(fAgentCanonicalKeyThreadLocalProperty, true);
    
    // AgentMetric is switched off thread-local use only when both flags are false, for example
    // when both keep their Boolean.FALSE defaults; either flag set to true leaves thread-local use
    // in place.
    if ( !((Boolean)fAgentBlameConfigurationOldProperty.getValue()).booleanValue() && !((Boolean)fAgentCanonicalKeyThreadLocalProperty.getValue()).booleanValue() ) {
      AgentMetric.setNotUseThreadLocal();
    }
    
    // The priority property's set() refers to the fAgentThreadFactory field, which is already
    // assigned above, so registering it here is safe in ordering terms.
    fAgentThreadFactory.defineThreadConfigParameter ( fConfigManager, fModule, feedback, localizer );
    
    final PositiveIntegerConfigurationProperty ttLimitParam = createAgentTTLimitConfigParameter(fModule, feedback, localizer);
    fConfigManager.add(ttLimitParam);
    // Cast is to Integer because the property's default is an Integer, 200.
    fMaxNumberOfQueuedTTs = ((Integer)ttLimitParam.getValue()).intValue();
    fMetricRecordingAdministrator = new MetricRecordingAdministrator ( this, fAsyncQueue );
    fDataAccumulatorFactory = new DataAccumulatorFactory ( this, feedback, localizer );
    
    // The tracer uses the one-level blame snapshot policy; postConstructionInitialize later calls
    // initializeBlame on it and may add the trace controller's blame stack allocator.
    fComponentTracer = new ComponentTracer ( this,
           BlameStackSnapshotPolicy.kOneLevelBlame );
    // fTransactionTraceHandler is passed so traces reported by this controller reach
    // IAgent_queueEvent.
    fTransactionTraceController = new TransactionTraceController (
        fConfigManager,
    	fModule,
    	fTransactionTraceHandler, 
        this, 
        fMetricRecordingAdministrator, 
        fComponentTracer, 
        fCommonHeartbeat, 
        feedback, 
        localizer 
        );
    // Shares the same handler, administrator, tracer and heartbeat as the transaction controller,
    // but is not given the configuration manager.
    fExtensionsTraceController = new ExtensionsTraceController (
    	fTransactionTraceHandler,
        this, 
        fMetricRecordingAdministrator, 
        fComponentTracer, 
        fCommonHeartbeat, 
        feedback, 
        localizer 
        );
    // The map factory is chosen using the agent's indexed properties and may be null; the queue
    // factory depends only on feedback.
    fConcurrentMapFactory = ConcurrentFactoryLoader.getConcurrentMapFactory(feedback, IAgent_getIndexedProperties()); 
    fConcurrentLinkedQueueFactory = ConcurrentFactoryLoader.getConcurrentLinkedQueueFactory(feedback);
    
    // Without a map factory the feedback wrapper is left without one.
    if (fConcurrentMapFactory != null) { 
      wrapper.setMapFactory(fConcurrentMapFactory); 
    }
  }
  
  /**
   * Constructor that uses the default harvest period.
   */
  protected ACommonAgent (AApplicationFeedbackChannel feedback, 
      IStringLocalizer localizer, 
      String name, IntervalHeartbeat heartbeat ) {
    // Same as the main constructor with the 7500 ms default harvest period.
    this(feedback, localizer, name, heartbeat, kDefaultValueForDefaultHarvestPeriod);
  }
  
  private IVersion getVersion () {
    return fVersion;
  }
  
  /**
   * Returns the watcher's current properties when a watcher exists, otherwise the set fixed at
   * construction.
   */
  public final IndexedProperties getProperties () {
    if ( fConfigWatcher != null ) {
      return fConfigWatcher.getProperties ();
    }
    return fProperties;
  }
  
  /**
   * Listeners are dropped silently when there is no watcher, so they only ever hear about changes
   * to a watched file profile.
   */
  public void addConfigurationListener ( IConfigurationListener listener ) {
    if ( fConfigWatcher != null ) {
      fConfigWatcher.addConfigurationListener ( listener );
    }
  }
  
  /**
   * Reads the profile from fResource. An IOException is logged as a warning, root verbose logging
   * is switched on and the stack trace is logged, then default properties are returned, so an
   * unreadable profile never stops construction.
   */
  private IndexedProperties loadProperties (
      IResource resource,
      Module module,
      IApplicationFeedbackChannel feedback, 
      IStringLocalizer localizer) {
    IndexedProperties props = new IndexedProperties();
    try {
      props.load ( fResource );
    } catch ( IOException ioe ) {
      final String errMsg 
        = localizer.IStringLocalizer_getFormattedLocalizedString ( "Agent_Profile_Error_Loading_Contents_Message", ioe.toString() );
      feedback.warn (module, errMsg );
      feedback.setRootVerbose ();
      feedback.verbose(fModule, errMsg, ioe );
      
      props = new DefaultAgentIndexedProperties();
    }
    return props;
  }

  
/**
 * Plugin loader callback that keeps the extension it is given as an IConcurrentMapFactory; each
 * call overwrites the field, so the last extension found wins, and a non-matching extension fails
 * the cast.
 */
class ConcurrentMapFactoryCallback implements IPluginLoaderCallback{

	IConcurrentMapFactory plugin;
	
	public void onExtensionFound(Object configurationElement,
			Object extension) {
		plugin = (IConcurrentMapFactory) extension;
		
	}
	
}
  
  /**
   * Builds the configuration watch heartbeat with a fixed 60000L argument; a RuntimeException is
   * logged and turned into a null result rather than failing construction.
   */
  private IntervalHeartbeat createConfigurationWatcherHeartbeat (
		  		IThreadFactory threadFactory,
                Module module,
                IApplicationFeedbackChannel feedback, 
                IStringLocalizer localizer ) {
    try {
      return new IntervalHeartbeat ( 
    		  "Configuration Watch Heartbeat", 
    		  threadFactory, 
    		  feedback, 
    		  localizer, 
    		  60000L );
    } catch ( RuntimeException re ) {
      final String errMsg 
        = localizer.IStringLocalizer_getFormattedLocalizedString ( "Agent_Profile_Error_Loading_Contents_Message", re.toString() );
      feedback.warn (fModule, errMsg );
      feedback.setRootVerbose ();
      feedback.verbose(module, errMsg, re );
      return null;
    }
  }
  
  /**
   * When AInstrumentationHelper.isValidate() is true nothing is started. Otherwise the order is:
   * blame initialization, optional allocator, subclass hook (which creates the metric pool),
   * common heartbeat, async queue, then the map factory, which is given the common heartbeat after
   * it has started.
   */
  public final void postConstructionInitialize () throws InterruptedException {
    if (AInstrumentationHelper.isValidate()) {
      return;
    }
    
    fComponentTracer.initializeBlame();

    // The trace controller's blame stack allocator is added only when
    // introscope.agent.configuration.old is true, and only once across repeated calls.
    if ( ((Boolean)fAgentBlameConfigurationOldProperty.getValue()).booleanValue() && !fAddedTransactionTracerBlameStackAllocator ) {
      fComponentTracer.addBlameStackAllocator ( fTransactionTraceController.getBlameStackAllocator () );
      fAddedTransactionTracerBlameStackAllocator = true;
    }

    doPostConstructionInitialize ();
    
    
    // Only a heartbeat created by this agent is started; a supplied one is left to its owner.
    if ( fShouldStartHeartbeat && !fStartedHeartbeat ) {
       fCommonHeartbeat.start ();
       fStartedHeartbeat = true;
    }
    
    // If the queue reports it was already started, the exception is logged at debug and swallowed;
    // the flag then stays false, so a later call tries start() again.
    try {
      if ( !fStartedAsynchExecutionQueue ) {
         fAsyncQueue.start ();
         fStartedAsynchExecutionQueue = true;
      }
    } catch (TaskAlreadyStartedException e) {
      getModuleFeedback().debug("ACommonAgent.postConstructionInitialize TaskAlreadyStartedException");
      //ignore - task queue was already started
    }
    
    if (fConcurrentMapFactory != null)
    	fConcurrentMapFactory.startConcurrentMapFactory(getModuleFeedback(), getCommonHeartbeat());
  }
  
  /**
   * Invoked from postConstructionInitialize.
   */
  protected void doPostConstructionInitialize () {
	  // The pool must exist before the clamp property is added, because that property's set()
	  // writes into it; it is then installed as AgentMetric's global pool.
	  fConcurrentAgentMetricPool = new ConcurrentAgentMetricPool(this);
  	  addAgentMetricLimitConfigParameter(fConfigManager, fModule, fFeedback, fLocalizer);
 	  AgentMetric.setAgentMetricPool (fConcurrentAgentMetricPool);
 	  // A failure to start the configuration heartbeat is logged as an error and does not stop
 	  // initialization.
 	  if ( fConfigHeartBeat != null ) {
         try {
           fConfigHeartBeat.start();
         } catch (RuntimeException e) {
            getModuleFeedback().error (getStringLocalizer().IStringLocalizer_getLocalizedString("Start_Configuration_Heartbeat_Failed"));
         }
      }
  }
  
  /**
   * Invoked once, when the agent name is set for the first time.
   */
  protected void doPostAgentNamingInitialization ( String agentName ) {
    //do nothing
  }
  
  /**
   * Return the name of this agent.
   */
  public final String getName () {
    return fName;
  }

  /**
   * Return a feedback channel for this module. This channel should ultimately be delegated to
   * the passed in delegate chanel on construction in the constructor.
   * 
   * @return a feedback channel.
   */
  public final IModuleFeedbackChannel getModuleFeedback () {
    // getModuleFeedback and getApplicationFeedback both return the same caching wrapper.
    return fFeedback;
  }
  
  public final IApplicationFeedbackChannel getApplicationFeedback () {
    return fFeedback;
  }
  
  /**
   * Return the string localizer to use when handling unicode String data.
   */
  public final IStringLocalizer getStringLocalizer () {
    return fLocalizer;
  }
  
  /**
   * Return a thread factory controlled by this agent.
   * 
   * @see IThreadFactory
   */
  public final IThreadFactory IAgent_getAgentThreadFactory () {
    return fAgentThreadFactory;
  }
  
  /**
   * Return the common heartbeat for this agent.
   */
  public final IntervalHeartbeat getCommonHeartbeat () {
    return fCommonHeartbeat;
  }
  
  /**
   * Allows your agent to access the resource representing where
   * the profile data *for the agent* was found.
   *
   * This can be <code>null</code> if no profile resource was found.
   *
   * @return IResource for the profile which is most likely a properties
   *     file as that is how Introscope defines the default profile
   *     location.
   */
  protected final IResource getProfileResource () {
    return fResource;
  }
  
  /**
   * Allows your to access the underlying configuration watcher
   * (can be null).
   */
  protected final ConfigurationWatcher getConfigurationWatcher () {
     return fConfigWatcher;
  }

  /**
   * Return the asynchronous queue that is being used to execute
   * agent actions that should not be done on calling threads, preferably
   * not in agent-related threads.
   */
  public final AsynchExecutionQueue getSharedAsyncQueue () {
    return fAsyncQueue;
  }
  
  /**
   * queue the reporting of a transaction trace from the call stack.
   * 
   * @param root - The component data from which to create the trace entry.
   */
  public void IAgent_queueEvent ( final TransactionComponentData root ) {
    // The root is offered to the capped queue first and then to every listener, so listeners still
    // see traces that the cap dropped. The listener list is copied under its lock so notification
    // runs outside the lock and listeners may be added meanwhile. ThreadDeath is rethrown; any
    // other Throwable is logged so one failing listener does not stop the rest.
    addTransaction ( root );
    
    List copyOfEventListeners;
    synchronized (eventListeners) {
      if (eventListeners.isEmpty()) {
        // acceptable optimization
        copyOfEventListeners = Collections.EMPTY_LIST;
      } else {
        copyOfEventListeners = new ArrayList(eventListeners);
      }
    }
    for (int i = 0; i < copyOfEventListeners.size(); i++) {
      IEventListener eventListener = (IEventListener) copyOfEventListeners.get(i);
      try {
        eventListener.noticeEvent(root);
      } catch (ThreadDeath e) {
        throw e;
      } catch (Throwable e) {
        getModuleFeedback().error("Error while processing an IEventListener", e);
      }
    }
  }
  
  public void addEventListener (IEventListener eventListener) {
    // No duplicate check: a listener added twice is notified twice per event.
    synchronized (eventListeners) {
      eventListeners.add(eventListener);
    }
  }

  /**
   * Method that enqueues transaction traces.
   * 
   * @param root - The TransactionComponentData root of this transaction trace.
   */
  public final void addTransaction ( TransactionComponentData root ) {
    // Silently drops the root once the queue is full; with the default cap of 200, a 201st trace
    // before the next harvest is lost, and space returns only when sendTransactions clears the
    // list.
    synchronized (fTransactions) {
      if (fTransactions.size() < fMaxNumberOfQueuedTTs) {
        fTransactions.add ( root ); 
      }
    }
  }
  
  /**
   * Sets the priority of all threads controlled by this agent to the specified
   * value. When new threads are created, their priority is set to this value
   * as well.
   * 
   * @param newPriority
   *          The new priority to use.
   */
  public final void setAgentThreadPriority ( int newPriority ) {
    // Values outside the thread priority range are clamped and logged before being applied to the
    // agent's threads.
    fAgentThreadFactory.setAllThreadsPriority ( newPriority );
  }

  /**
   * The agent harvest period, reported in milliseconds.
   */
  public final int getHarvestPeriodInMillis () {
    return fDefaultHarvestBehaviorPeriod;
  }
  
  /**
   * Return the factory that creates accumulators for the agent.
   * 
   * @see com.dorratra.introscope.agent.stat.DataAccumulatorFactory
   */
  protected final DataAccumulatorFactory getDataAccumulatorFactory () {
    return fDataAccumulatorFactory;
  }

  protected final ConcurrentAgentMetricPool getConcurrentAgentMetricPool(){
    return fConcurrentAgentMetricPool;
  } 

  protected final IConcurrentMapFactory getConcurrentMapFactory(){
    return fConcurrentMapFactory;
  }
  
  protected final IConcurrentLinkedQueueFactory getConcurrentLinkedQueueFactory(){
    return fConcurrentLinkedQueueFactory;
  }
  
  /**
   * Accessor for the component tracer.
   * 
   * @return The component tracer.
   */
  protected final ComponentTracer getComponentTracer () {
   return fComponentTracer;
  }
  
  protected final MetricRecordingAdministrator getMetricRecordingAdministrator() {
    return fMetricRecordingAdministrator;
  }
  
  /**
   * Accessor for the transaction trace controller.
   * 
   * @return The transaction trace controller.
   */
  public final TransactionTraceController getTransactionTraceController () {
   return fTransactionTraceController;
  }
  
  public final ExtensionsTraceController getExtensionsTraceController () {
    return fExtensionsTraceController;
   }
  
  protected final boolean isRecordingEnabled () {
    // Recording counts as enabled exactly when the administrator's global shut-off is false.
    return !getMetricRecordingAdministrator().getGlobalShutOff();
  }
  
  // implement IAgent
 
  /**
   * How many metrics are tracked by the metric recording administrator
   */
  public final int getDataCollectorCount () {
    return fMetricRecordingAdministrator.getMetricCount();
  }
 
  public final Module IAgent_getModule() {
    return fModule;
  }
 
  public final IModuleFeedbackChannel IAgent_getModuleFeedback() {
    return getModuleFeedback();
  }
 
  public final IStringLocalizer IAgent_getStringLocalizer() {
    return getStringLocalizer();
  }
 
  public final IntervalHeartbeat IAgent_getCommonHeartbeat() {
    return getCommonHeartbeat();
  }
 
  public final IExecutionQueue IAgent_getSharedAsyncQueue() {
    return getSharedAsyncQueue();
  }
 
  /**
   * Inverts the argument: enabling recording clears the global shut-off.
   */
  public final void IAgent_setRecordingEnabled(boolean isEnabled) {
    getMetricRecordingAdministrator().setGlobalShutOff(!isEnabled);
  }
  
  public final DataAccumulatorFactory IAgent_getDataAccumulatorFactory() {
    return getDataAccumulatorFactory();
  }
 
  public final IConcurrentMapFactory IAgent_getConcurrentMapFactory(){
    return getConcurrentMapFactory();
  }
  
  public final IConcurrentLinkedQueueFactory IAgent_getConcurrentLinkedQueueFactory(){
    return getConcurrentLinkedQueueFactory();
  }
 
  public final ComponentTracer IAgent_getComponentTracer() {
    return getComponentTracer();
  }
 
  public final MetricRecordingAdministrator IAgent_getMetricRecordingAdministrator() {
    return getMetricRecordingAdministrator();
  }
  
  public final TransactionTraceController IAgent_getTransactionTraceController() {
    return getTransactionTraceController();
  }
 
  public final ExtensionsTraceController IAgent_getExtensionsTraceController() {
    return getExtensionsTraceController();
  }
 
  public final boolean IAgent_isMetricShutOff ( AgentMetric metric ) {
    return getMetricRecordingAdministrator().isMetricShutOff(metric);
  }
 
  public void IAgent_safeReportError(String message, Throwable t) {
    try {
      // Any Throwable from reporting is swallowed except ThreadDeath, so these three methods never
      // throw into the caller.
      AgentErrorReporter.safeReportError(getModuleFeedback(), message, t);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable oops) {
      // ignore
    }
  }
  public void IAgent_safeReportInfo(String message, Throwable t) {
    try {
      AgentErrorReporter.safeReportInfo(getModuleFeedback(), message, t);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable oops) {
      // ignore
    }
  }
  public void IAgent_safeReportWarning(String message, Throwable t) {
    try {
      AgentErrorReporter.safeReportWarning(getModuleFeedback(), message, t);
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable oops) {
      // ignore
    }
  }
 
  public void IAgent_writeDebugInfo(IModuleFeedbackChannel channel) {
    // override to write more info
  }
  
  public void IAgent_addNameChangeListener ( INameChangeListener listener ) {
    // The lock orders this against setAgentName: if a name is already set, this one listener alone
    // gets an async notification with the current name, so late registrants still learn it.
    synchronized (fAgentNameChangeNotificationLock) {
      fAgentNameChangeListeners.add ( listener );
      if (fConfiguredAgentName != null) {
        INameChangeListener[] listeners = new INameChangeListener[] { listener };
        getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new AgentNameChangedExecutableItem(listeners, fConfiguredAgentName));
      }
    }
  }
 
  public void IAgent_removeNameChangeListener ( INameChangeListener listener ) {
    synchronized (fAgentNameChangeNotificationLock) {
      fAgentNameChangeListeners.remove ( listener );
    }
  }
  
  private final void notifyAgentNameChanged(String newAgentName) {
    // Called only from setAgentName while holding fAgentNameChangeNotificationLock. The listener
    // array is a snapshot, and delivery happens later on the shared async queue, not on the
    // caller's thread.
    INameChangeListener[] listeners = (INameChangeListener[])fAgentNameChangeListeners.toArray(new INameChangeListener[0]);
    getSharedAsyncQueue().IExecutionQueue_addExecutableItem(new AgentNameChangedExecutableItem(listeners, newAgentName));
  }

  // support for debugging utilities
  public final ATimeslicedValue[] debug_retrieveCurrentValues ( AgentMetric attribute ) {
    // Harvests and resets the live gatherer, so values taken here are not seen by a normal
    // harvest; see retrieveValues.
    return retrieveValues ( attribute );
  }
  
  public final boolean debug_isRetrievingValues () {
    return fDebugIsRetrievingValues;
  }
  
  public final void debug_setRetrievingValues ( boolean flip ) {
    fDebugIsRetrievingValues = flip;
  }

  public final String debug_returnConfiguredAgentName () {
    return fConfiguredAgentName;
  }

  public final void debug_setConfiguredAgentName ( String name ) {
    // Writes the name directly, without taking the name lock and without notifying listeners or
    // queuing a rename.
    fConfiguredAgentName = name;
  }

  // implement IDataAccumulatorTracker
  
  public final void IDataAccumulatorTracker_trackAccumulator ( IDataAccumulator accumulator ) {
    // Tracking and untracking are keyed by the accumulator's metric, so untrack removes whatever
    // is tracked under that metric.
    fMetricRecordingAdministrator.trackMetric(accumulator.IDataAccumulator_getMetric(), accumulator );
  }
  
  public final void IDataAccumulatorTracker_untrackAccumulator ( IDataAccumulator accumulator ) {
    fMetricRecordingAdministrator.untrackMetric ( accumulator.IDataAccumulator_getMetric() );
  }

 

  protected void noticeConnected () {
    // Turns every toggle back on and clears the global shut-off that noticeConnectionCycleFailed
    // may have set.
    fMetricRecordingAdministrator.turnOnAllToggles();
    fMetricRecordingAdministrator.setGlobalShutOff ( false );
  }
  
  // stop transaction trace recording
  protected final void noticeDisconnected () {
    // Only transaction trace recording stops; metric recording state is unchanged.
    fTransactionTraceController.stopRecording();
  }
  
  protected final void noticeConnectionCycleFailed ( int cycleCount ) {
    // only kill data if we attempted and failed once and we are not currently querying values
    if ( (cycleCount == 1) && !debug_isRetrievingValues() ) {
      fMetricRecordingAdministrator.setGlobalShutOff ( true );
    }
  }
  
  /**
   * Called by sendTransactions outside the queue lock, only with a non-empty array.
   */
  protected abstract void reportTransactions ( final TransactionComponentData[] transactions );

  /**
   * Adds agent life cycle configuration callback that validates agent metric clamp value and sets it to metric pool.
   * 
   * @param configManager configuration manager to add configuration parameter
   * @param localizer used to create exception values if appropriate
   */
  private void addAgentMetricLimitConfigParameter(ConfigurationManager configManager, Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer){
    // Default -1. Validation rejects null once initialized and rejects any value below the current
    // one; for example, with 5000 set, 4000 throws and 6000 is accepted. The clamp can therefore
    // only grow, and set() pushes each accepted value into the metric pool.
    IntegerConfigurationProperty agentConfigParameter = new IntegerConfigurationProperty("introscope.agent.metricClamp", new Integer (-1), "Agent_Metric_Limit", feedback, module, localizer){
      public boolean validate ( Object value ) {
        if ( value == null && isInitialized() ) {
          throw new IllegalArgumentException( getLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Missing_Agent_Metric_Clamp", toString (value)));
        }
        
        if ( value != null && (getValue() != null) && (((Integer)value).intValue() < ((Integer)getValue()).intValue()) ) {
          throw new IllegalArgumentException ( getLocalizer().IStringLocalizer_getFormattedLocalizedString(
              "Invalid_Agent_Metric_Clamp", toString (value)));
        }
        return true;
      }

      public void set(Object value) {
        fConcurrentAgentMetricPool.setMetricClamp(((Integer)value).intValue());
      }
    };
    configManager.add(agentConfigParameter);
  }

  /**
   * Creates the boolean agent configuration parameter that enables the old agent configuration.
   */
  private BooleanConfigurationProperty createAgentOldConfigurationParameter(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
    // Default FALSE; read in the constructor to decide thread-local use and in
    // postConstructionInitialize to decide whether to add the trace blame allocator.
    BooleanConfigurationProperty result = new BooleanConfigurationProperty(
        "introscope.agent.configuration.old", 
        Boolean.FALSE, 
        "Agent_Old_Configuration",
        feedback,
        module,
        localizer) {
      
    };
    return result;
  }

  private BooleanConfigurationProperty createUseThreadLocalPoolConfigurationParameter(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
    // Default FALSE; it only matters together with the old configuration flag in the constructor's
    // thread-local decision.
    BooleanConfigurationProperty result = new BooleanConfigurationProperty(
        "introscope.agent.reduceAgentMemoryOverhead.usecanonicalkeysthreadlocal", 
        Boolean.FALSE, 
        "Agent_Canonical_Key_Thread_Local",
        feedback,
        module,
        localizer) {
    };
    return result;
  }

  /**
   * Adds configuration parameter that allows setting limit on number of queued transaction traces.
   */
  private PositiveIntegerConfigurationProperty createAgentTTLimitConfigParameter(Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
    // Default 200; read once by the constructor into fMaxNumberOfQueuedTTs.
    PositiveIntegerConfigurationProperty ttLimitParameter = new PositiveIntegerConfigurationProperty("introscope.agent.ttClamp", new Integer(200),
        "Agent_TT_Limit", feedback, module, localizer) {};
    return ttLimitParameter;
  }

  private static final String[] COMMON_AGENT_NLSBUNDLES = new String[] {
      "com.dorratra.introscope.agent.properties.AgentStrings",
      "com.dorratra.introscope.properties.IntroscopeCommonStrings",
      "com.dorratra.introscope.properties.IntroscopeVersionStrings",
      "com.dorratra.introscope.properties.IntroscopeErrorMessages",
      "com.dorratra.properties.CoreCommonStrings",
      "com.dorratra.properties.CoreErrorMessages"};
  
  protected static final String[] getCommonAgentResourceBundleList() {
    // Returns a copy so callers cannot change the shared array.
    return ACommonAgent.COMMON_AGENT_NLSBUNDLES.clone();
  }
  
  
  private final void sendTransactions () {
    // The list is copied and cleared under its lock, and reporting happens after the lock is
    // released, so producers calling addTransaction are blocked only for the copy.
    TransactionComponentData[] result = kEmptyTransactionArray;
    synchronized (fTransactions) {
      result = (TransactionComponentData[])fTransactions.toArray ( result );
      fTransactions.clear ();
    }
    
    if ( result.length > 0 ) {
      reportTransactions(result);
      result = null;
    }
  }
  
  private final void processTimeslice(final long when, boolean initialTimeslice)
  {
    getModuleFeedback().trace(sModule, "processTimeslice: initial timeslice=" + initialTimeslice);
    synchronized( fRenameAgentLock ) {
      // The rename is reported before the metrics and the flag is cleared under the lock, so a
      // name goes out once even if two harvests overlap. A rename also forces the timeslice to be
      // treated as initial.
      if( fShouldRenameAgent ) { //send new name 1st!	
        fShouldRenameAgent = false;	// don't send name more than once!
        doReportAgentNameChange( fRenamedAgentName );
        if( !initialTimeslice ) {
          // after a rename, report this timeslice as an initial one
          initialTimeslice = true;
        }
      }
    }
    // The snapshot depends on initialTimeslice; its new metrics, harvested data and dead metrics
    // are handed to the subclass together.
    final TimesliceMetricSnapshot snapshot = fMetricRecordingAdministrator.getTimesliceMetricSnapshot( initialTimeslice );    
    doReportTimeslice ( snapshot.getNewMetrics () , getMetricData(snapshot.getAccumulators(), when), snapshot.getDeadMetrics(), initialTimeslice );
  }

  
  public final void setAgentName (String agentName) {
    // Examples: null then "A" is the first name, logged at info and passed to the hook; "A" then
    // "A" does nothing; "A" then "B" notifies listeners and defers the rename to the next harvest.
    // Listeners are notified for the first name too.
    Assertion.wilyAssert( !StringUtils.isEmpty(agentName), "empty agent name in EnterpriseAgent.setAgentName" );
    boolean isFirstName = false;
    boolean hasChanged = true;
    
    synchronized (fAgentNameChangeNotificationLock) {
      if (fConfiguredAgentName == null) {
        isFirstName = true;
      }
      else if ( fConfiguredAgentName.compareTo(agentName) == 0 ) {
        hasChanged = false;
      }
      
      if(hasChanged) {
        fConfiguredAgentName = agentName;
        notifyAgentNameChanged(agentName);
      }
    }
    
    if(hasChanged) {
      if ( isFirstName ) {
        fFeedback.info ("Initial agent name set to " + agentName);
        doPostAgentNamingInitialization ( agentName );
      } else {
        renameAgent ( agentName );
      }
    }
  }
  
  protected final void renameAgent ( String newName ) {
    // If several renames happen before the next harvest, only the last one is reported; for
    // example renaming to B and then C sends only C.
    getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Renaming_Agent_Message", newName ));
   
    synchronized (fRenameAgentLock) {
      // next call to processTimeslice, following this set, will send agent name as well
      fShouldRenameAgent = true;
      fRenamedAgentName = newName;
    }
  }
  
  protected abstract void doReportTimeslice ( AgentMetric[] newMetrics,
                                              AgentMetricData[] metricData, 
                                              AgentMetric[] deadMetrics, boolean initialTimeslice );
  
  protected abstract void doReportAgentNameChange ( String agentName );
  
  /**
   * Each accumulator's gatherer is harvested and reset at the same time `when`, and each returned
   * value becomes one binding with the shared frequency. kNullAgentMetric entries are skipped and
   * produce one debug line per call; for example, three accumulators returning 2, 1 and one null
   * metric give 3 bindings and one debug message.
   */
  private final AgentMetricData[] getMetricData(final Enumeration accumulatorSnapshot, final long when) {
    final ArrayList bindings = new ArrayList();
    boolean isNullAgentMetricPresent = false;
	  final Frequency frequency = Frequency.getFrequencyInMillis((long)getHarvestPeriodInMillis());
	  while(accumulatorSnapshot.hasMoreElements()) {
	    final IDataAccumulator currentAccumulator = (IDataAccumulator) accumulatorSnapshot.nextElement();
      final AgentMetric metric = currentAccumulator.IDataAccumulator_getMetric();
      if(metric != AgentMetric.kNullAgentMetric) {
        final IGatherer gatherer = currentAccumulator.IDataAccumulator_getGatherer();
        final ATimeslicedValue[] results = gatherer.IGatherer_harvestAndReset(when);
        for(int x = 0; x < results.length; x++) {
          final AgentMetricData newBinding = new AgentMetricData(metric, frequency, results[x]);
          bindings.add(newBinding);
        }
      } else {
        isNullAgentMetricPresent = true;
      }
    }
	  if(isNullAgentMetricPresent){
	    getModuleFeedback().debug("Null Agent Metric has been received by the agent due to unknown reason.");
    }
	  return (AgentMetricData[]) bindings.toArray(AgentMetricData.kZeroLengthESETimeslicedBindingArray);
  }
  
  private final ATimeslicedValue[] retrieveValues (AgentMetric attribute) {
    Assertion.wilyAssert( debug_isRetrievingValues(), 
        "should not be asking to retrieve values" +
        "without first setting debug_setRetrievingValues(true)" );
    // Stays empty when no accumulator is tracked for the metric.
    ATimeslicedValue[] results = new ATimeslicedValue[0]; 
    final IDataAccumulator accumulator = fMetricRecordingAdministrator.getDataAccumulator(attribute);
    if(accumulator != null)
    {
      results = accumulator.IDataAccumulator_getGatherer().IGatherer_harvestAndReset(MasterClock.currentTimeMillis());
    }
    return results;
  }
  
  /**
   * Carries the listener snapshot and the name fixed when the item was created, so a later rename
   * does not change what this item delivers; it calls the listeners in array order.
   */
  private static final class AgentNameChangedExecutableItem extends ASimpleExecutableItem {
    private final INameChangeListener[] fListeners;
    private final String fAgentName;
    
    AgentNameChangedExecutableItem(INameChangeListener[] listeners, String agentName) {
      fListeners = listeners;
      fAgentName = agentName;
    }

    public void IExecutableItem_execute() {
      if(fListeners != null) {
        for(int i=0; i<fListeners.length; i++) {
          fListeners[i].INameChangeListener_nameChanged(fAgentName);
        }
      }
    }
  }
  
  /**
   * Connects both trace controllers to the agent: every reported trace is routed into
   * IAgent_queueEvent.
   */
  private final class TransactionTraceHandler implements ITransactionTraceListener {
    public void ITransactionTraceListener_reportTransaction (final TransactionComponentData root) {
      IAgent_queueEvent ( root );
    }
  }
  
  /**
   * Every thread it creates lands in one daemon thread group named after the agent; fPriority is
   * the current priority for new threads and the last one applied to existing threads.
   */
  private final class AgentThreadFactory implements IThreadFactory {
    private final ThreadGroup fThreadGroup;
    private int fPriority;

    public AgentThreadFactory ( String name, int initialPriority ) {
      fThreadGroup = new AgentThreadGroup(name);
      fPriority = initialPriority;
    }

    public void defineThreadConfigParameter ( ConfigurationManager configManager,
                                              Module module, 
                                              IModuleFeedbackChannel feedback, 
                                              IStringLocalizer localizer ) {
      IntegerConfigurationProperty priorityConfigParameter;
      // Validation rejects values outside Thread.MIN_PRIORITY..Thread.MAX_PRIORITY, so set() can
      // call safeSetAllThreadsPriority directly without clamping.
      priorityConfigParameter = new IntegerConfigurationProperty ("introscope.agent.thread.all.priority", new Integer (Thread.NORM_PRIORITY), "Thread_Priority", null, false, false, feedback, module, localizer ) {
        public boolean validate ( Object value ) {
          if ( value != null && (((Integer)value).intValue() < Thread.MIN_PRIORITY || ((Integer)value).intValue() > Thread.MAX_PRIORITY) ) {
            throw new IllegalArgumentException ( getLocalizer().IStringLocalizer_getFormattedLocalizedString(
                "Invalid_Thread_Priority", toString (value)));
          }
          
          return true;
        }

        public void set(Object value) {
          fAgentThreadFactory.safeSetAllThreadsPriority(((Integer)value).intValue());
        }
      };
      configManager.add ( priorityConfigParameter );
    }
    
    private ThreadGroup getAgentThreadGroup () {
      return fThreadGroup;
    }
    
    private int getPriority () {
      return fPriority;
    }
    
    public void setAllThreadsPriority ( int newPriority ) {
     // Out-of-range values are clamped with an info message; for example, 0 becomes 1 and 15
     // becomes 10.
     int actualPriority = newPriority;
     if (actualPriority < Thread.MIN_PRIORITY) {
    	 actualPriority = Thread.MIN_PRIORITY;
    	 fFeedback.info("Value for Agent thread priority was set to an invalid value. Setting the priority to " + actualPriority);
     }
     if (actualPriority > Thread.MAX_PRIORITY) {
    	 actualPriority = Thread.MAX_PRIORITY;
    	 fFeedback.info("Value for Agent thread priority was set to an invalid value. Setting the priority to " + actualPriority);
     }
     safeSetAllThreadsPriority ( actualPriority );
    }

    /**
     * Does nothing if the priority is unchanged. activeCount is only an estimate, so enumerate
     * returns how many entries it actually filled; threads started after the enumeration still get
     * the new value, because the factory uses fPriority.
     */
    private synchronized void safeSetAllThreadsPriority(int newPriority) {
      if (newPriority != fPriority){
        fPriority = newPriority;
        ThreadGroup group = getAgentThreadGroup();
        final int estimatedThreadCount = group.activeCount();
        final Thread[] threadList = new Thread[estimatedThreadCount];
        final int actualThreadCount = group.enumerate(threadList);
        for ( int i = 0; i < actualThreadCount; i++ ) {
          if ( threadList[i] != null ) {
            threadList[i].setPriority(newPriority);
          }
        }
      }
    }
	
    public synchronized Thread IThreadFactory_createNewThread ( String nameFragment, Runnable toRun ) {
     return IThreadFactory_createNewThread ( Thread.NORM_PRIORITY, nameFragment, toRun);
    }
    
    public synchronized Thread IThreadFactory_createNewThread ( int priority, String nameFragment, Runnable toRun ) {
      // Threads are daemons and take the factory's current priority from getPriority().
      Thread result = new AgentFactoryThread(getAgentThreadGroup(), toRun, nameFragment );
      result.setDaemon(true);
      result.setPriority(getPriority());
      return result;
    }
  }

  private final class AgentThreadGroup extends ThreadGroup {
    public AgentThreadGroup(String name) {
      super(name);
      // Daemon group, so the group itself can be destroyed once its last thread ends.
      setDaemon(true);
    }
    
    public void uncaughtException ( Thread thread, Throwable t ) {
      // An uncaught exception in any agent thread is logged as a localized error naming the
      // thread, exception class and message, followed by a verbose stack trace.
      getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
          "Agent_Unexpected_Thread_Termination_Error_Message", thread.getName(), t.getClass().getName(), t.getMessage()));
      
      getModuleFeedback().verbose ( t );
    }
  }
  // entry point for harvest behavior
  public void harvest(final long nowInMillis, boolean initialTimeslice) {
    // While debug retrieval is on, the whole harvest is skipped: no metrics, no rename and no
    // queued transactions are sent.
    if ( debug_isRetrievingValues() ) {
      return;
    }
    
    // Metrics and any pending rename go first, then the transactions queued since the last
    // harvest.
    processTimeslice(nowInMillis, initialTimeslice);
    sendTransactions();
  }
  
  /**
   * Hook for subclasses; the base class ignores the helper.
   */
  public void addCrossProcessDataHelper(IPlatformCrossProcessDataHelper helper) {
    // Do nothing until overriden in a subclass
  }
  
  /**
   * Implement IResourceFinderFeedback, forwarding finder messages
   * to the feedback channel for this module
   */
  
  public void IResourceFinderFeedback_feedbackStatus(String message) {
     // All three finder callbacks log at info level, including failures.
     getModuleFeedback().info ( message );
  }
  public void IResourceFinderFeedback_feedbackFailure(String message) {
     getModuleFeedback().info ( message );
  }
  public void IResourceFinderFeedback_feedbackSuccess(String message) {
     getModuleFeedback().info ( message );
  }
  public IStringLocalizer IResourceFinderFeedback_getStringLocalizer() {
     return getStringLocalizer ();
  }
  
  public abstract IResource IAgent_getConfigurationResource();
  
  /**
   * Accesor to the configuration heartbeat.
   * 
   * @return The heartbeat used for configuration checking and notification.
   * 
   */
  public IntervalHeartbeat IAgent_getConfigHeartbeat() {
     // May be null if the heartbeat could not be created in the constructor.
     return fConfigHeartBeat;
  }
  
  /**
   * Accessor for the configuration manager used by the agent.
   * 
   * @return The configuration manager that all agent-related properties have been registered on.
   * 
   */
  public final ConfigurationManager IAgent_getConfigurationManager() {
     return fConfigManager; 
  }

  /**
   * Assigned in the constructor and read there and in postConstructionInitialize to choose
   * thread-local use and blame allocator setup.
   */
  public final BooleanConfigurationProperty fAgentBlameConfigurationOldProperty;
  public final BooleanConfigurationProperty fAgentCanonicalKeyThreadLocalProperty;

}
