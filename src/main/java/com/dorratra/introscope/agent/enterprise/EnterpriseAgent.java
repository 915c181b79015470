package com.dorratra.introscope.agent.enterprise;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.CopyOnWriteArrayList;
import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IHarvester;
import com.dorratra.introscope.agent.bizrecording.BizRecordingAdministrator;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.connection.ConnectedServer;
import com.dorratra.introscope.agent.connection.IAgentHarvester;
import com.dorratra.introscope.agent.connection.IServerConnectionNotification;
import com.dorratra.introscope.agent.connection.IServerFailoverPolicy;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.debug.DebugService;
import com.dorratra.introscope.agent.environment.EnvironmentAdministrator;
import com.dorratra.introscope.agent.errors.ErrorReportingService;
import com.dorratra.introscope.agent.event.EventAdministrator;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.IExtensionLocatorPolicy;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.agent.recording.RemoveMetricDataWatcher;
import com.dorratra.introscope.agent.resultsub.ResultSubstitutionAdministrator;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.service.ServiceAdministrator;
import com.dorratra.introscope.agent.stalls.StallService;
import com.dorratra.introscope.agent.sustainability.SustainabilityService;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.TracerAdministrator;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.IAtomicNumber;
import com.dorratra.util.adt.IAtomicNumberFactory;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.adt.INanoTimeProvider;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.feedback.AApplicationFeedbackChannel;
import com.dorratra.util.feedback.IAsynchFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of an IAgent that talks to an enterprise manager
 */
public class EnterpriseAgent extends ACommonAgent implements IServerConnectionObserver, IAgentHarvester {

    // the manager we will use to connect to the Enterprise Manager
    private volatile IServerConnectionManager   fServerConnection;
    /* [0] = true if setNewTransport has been called */
    private final boolean fDisableResetServerConnection[] = new boolean[] { false };

    /** manages the extension framework */
    private volatile ExtensionAdministrator fExtensionAdministrator;
    /** manages the tracer framework */
    private final TracerAdministrator fTracerAdministrator;
    /** manages the event framework */
    private final EventAdministrator fEventAdministrator;
    /** manages the result substitution framework */
    private final ResultSubstitutionAdministrator resultSubstitutionAdministrator;
    /** manages services */
    private final ServiceAdministrator fServiceAdministrator;
    /** manages class/component transformation */
    private final TransformerAdministrator fTransformerAdministrator;
    /** information about our computing environment */
    private final EnvironmentAdministrator fEnvironmentAdministrator;
    private final BizRecordingAdministrator fBizRecordingAdministrator;
    /** Rules for the automatic naming and renaming of the agent */
    private final EnterpriseAgentNamingPolicy fAgentNamingPolicy;
    /** The process name for this agent, determined by property or main class */
    private final String fProcessName;
    
    private final IntervalHeartbeat fRemoveMetricDataHeartbeat;

    private final StallService stallService;
    private final ErrorReportingService errorReportingService;

    // factories that participate in agent plugins
    public volatile IGuaranteedCounter fCounterFactory = new DefaultGuaranteedCounter();
    public volatile IAtomicNumberFactory fNumberFactory = new DefaultAtomicNumberFactory();
    public volatile INanoTimeProvider fNanoTimeProvider = new DefaultNanoTimeProvider();
    /**
     * Static and copy-on-write: shared by all agents in the class loader and safe to iterate while
     * harvesters are added.
     */
    public static final List kAdditionalHarvesters = new CopyOnWriteArrayList();

    private static final String kHiddenTestHeartbeatInterval = "introscope.agent.metricAging.heartbeatInterval.hidden.base";
	
    /**
     * Create a new agent.
     * 
     * @param feedback     the agent's main feedback channel
     * @param mainClassName the name of the class that the JVM was started with (command line processing)
     * @param locatorPolicy the policy for finding extensions (built by the JVM instrumentor)
     * @throws BadlyFormedNameException 
     */
    public EnterpriseAgent(AApplicationFeedbackChannel feedback, String mainClassName, IExtensionLocatorPolicy locatorPolicy) throws BadlyFormedNameException {
        // A null main class yields the name "Agent"; otherwise e.g. "Foo" becomes "Foo Agent".
        this(
            feedback, 
            (mainClassName == null) ? "Agent" : mainClassName + " Agent",
            locatorPolicy,
            makeStringLocalizer(feedback),
            null
        );
    }
    
    public EnterpriseAgent(AApplicationFeedbackChannel feedback, String mainClassName, IExtensionLocatorPolicy locatorPolicy, IStringLocalizer localizer, IntervalHeartbeat intervalHeartbeat) {
        super(feedback, localizer, mainClassName, intervalHeartbeat);
                
        // Created before anything else so naming rules exist before
        // IAgent_isLogFileAutoNamingEnabled can be asked.
        fAgentNamingPolicy = new EnterpriseAgentNamingPolicy(this);
        // Needs the properties from the superclass, so it must follow super(); its result is final
        // for the agent's life.
        fProcessName = initProcessName(mainClassName);
        // The heartbeat and watcher are created here but the heartbeat is only started in
        // doPostConstructionInitialize.
        fRemoveMetricDataHeartbeat = createRemoveMetricDataHeartbeat();
        createRemoveMetricDataWatcher(fRemoveMetricDataHeartbeat, getMetricRecordingAdministrator());
                
        /** record what extensions are available */
        fExtensionAdministrator = new ExtensionAdministrator(this, locatorPolicy);
        
        /** instantiate the subsystems that will provide features to the agent */
        fTracerAdministrator = new TracerAdministrator(this);
        fEventAdministrator = new EventAdministrator(this);
        resultSubstitutionAdministrator = new ResultSubstitutionAdministrator(this);
        fServiceAdministrator = new ServiceAdministrator(this);
        fTransformerAdministrator = new TransformerAdministrator(this);
        // Built from the configuration resource, configuration manager and module, all of which
        // come from the superclass constructor.
        fEnvironmentAdministrator = new EnvironmentAdministrator(this.IAgent_getConfigurationResource(), IAgent_getConfigurationManager(), IAgent_getModule(), feedback, localizer);
        fBizRecordingAdministrator = BizRecordingAdministrator.getBizRecordingAdministrator(this);
         
        // Created here but only registered after construction, in doPostConstructionInitialize.
        errorReportingService = new ErrorReportingService();
        stallService = new StallService();
        
        // this message just marks the end of the constructor; the server connection and
        // other agent behavior are initiated later.
        getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Startup_Complete_Message"));
    }

    /**
     * Used by EnterpriseAgent constructor to create an {@link IStringLocalizer} 
     * that can load localized messages from all of the resource bundles used
     * in this implementation of CommonAgent.
     * @param feedback A place to send messages if something goes awry.
     */
    private static IStringLocalizer makeStringLocalizer(IModuleFeedbackChannel feedback) {
        String[] coreList = getCommonAgentResourceBundleList();
        // One slot larger than the common list so the enterprise release strings are searched
        // after the common bundles.
        String[] entireList = new String[coreList.length + 1];
        System.arraycopy(coreList, 0, entireList, 0, coreList.length);
        entireList[coreList.length] = "com.dorratra.introscope.agent.properties.EnterpriseAgentReleaseStrings";
        // The bundles are loaded through this class's class loader, found once and kept in
        // enterpriseAgentClass.
        IStringLocalizer localizer = new MultipleResourceBundleStringLocalizer(feedback, (enterpriseAgentClass == null ? (enterpriseAgentClass = loadClass("com.dorratra.introscope.agent.enterprise.EnterpriseAgent")) : enterpriseAgentClass).getClassLoader(), entireList, false);
        return localizer;
    }

    /**
     * Perform additional {@link com.dorratra.introscope.agent.ACommonAgent} initialization
     * once construction is done.
     */
    protected void doPostConstructionInitialize() {
    	// The superclass runs first; log configuration is loaded before naming and the service
    	// plugins start.
    	super.doPostConstructionInitialize();
        
        // explicitly load up log and debug configuration
        loadLogConfiguration();
        
        // set properties to default, trigger an async naming
        fAgentNamingPolicy.nameAgentAsync();
        getServiceAdministrator().loadServicePlugins(this);
        
        // Registered asynchronously after the service plugins are loaded.
        errorReportingService.registerAsync(this, getServiceAdministrator());
        stallService.registerAsync(this, getServiceAdministrator());
        
        // start monitoring metric data, metricdata should be hooked up to the watcher
        if(fRemoveMetricDataHeartbeat !=null){
	        try
	        {
	            fRemoveMetricDataHeartbeat.start();
	        }
	        catch (RuntimeException e)
	        {
	            getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("Start_Remove_Metric_Data_Heartbeat_Failed"));
	        }
        }
        // Correlation properties are set only after the services above are scheduled.
        CrossProcessCorrelationAdmin.initializeProperties(this);
        
        getServiceAdministrator().registerServiceAsync(this, "Sustainability Service", new SustainabilityService("Sustainability Service"), new HashMap());
        
    }

	/**
	 * @param agentName the current negotiated agent name
	 * @return true if service was started, false otherwise
	 */
	private boolean startIsengard(String agentName) {
		boolean isStarted = false;
		ASimpleService service = new InitIsengardService(agentName);
        try {
            // Synchronous: the connection attempt has begun or failed before DebugService is
            // registered.
            getServiceAdministrator().registerServiceSync(this, service.getName(), service, new HashMap());
            isStarted = true;
        } catch (Throwable e) {
            getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Enterprise_Manager_Connection_Error_Message"));
            getModuleFeedback().verbose(e);
        }
		return isStarted;
	}

    /**
     * Perform additional {@link com.dorratra.introscope.agent.ACommonAgent} initialization
     * after the agent has been named.
     * @param agentName the current negotiated agent name
     */
    protected void doPostAgentNamingInitialization(String agentName) {
    	// Called after naming, so the negotiated name is passed on to the Isengard connection.
    	super.doPostAgentNamingInitialization(agentName);
    	
        // The result is ignored; a failure has already been logged and the debug service still
        // registers.
        startIsengard(agentName);
        ASimpleService service = new DebugService();
        service.registerAsync(this, getServiceAdministrator());
    }

    /**
     * Wrap a delegate agent in an instance of {@link com.dorratra.introscope.agent.IAgent} and
     * return the result.
     * @param delegate The object that the resulting wrapper will actually do the agent's work.
     * @return an instance of the agent that wraps <code>delegate</code>.
     */
    public IAgent createAgentWrapper(IAgent delegate) {
        AgentWrapperLoader loader = new AgentWrapperLoader(getModuleFeedback(), getStringLocalizer(), getExtensionAdministrator());
        return loader.createAgentWrapper(delegate);
    }

    protected IAsynchFeedbackChannel getAgentShimFeedback() {
        // The cast assumes the module feedback channel also implements IAsynchFeedbackChannel; a
        // class cast exception is thrown otherwise.
        return (IAsynchFeedbackChannel) getModuleFeedback();
    }

    //-----------------//
    // AUTO GENERATORS //
    //-----------------//

    public final ExtensionAdministrator getExtensionAdministrator() {
        return fExtensionAdministrator;
    }
    
    public final TracerAdministrator getTracerAdministrator() {
        return fTracerAdministrator;
    }
    
    public final EventAdministrator getEventAdministrator() {
    	return fEventAdministrator;
    }
    
    public final ResultSubstitutionAdministrator getResultSubstitutionAdministrator() {
    	return resultSubstitutionAdministrator;
    }
    
    public final ServiceAdministrator getServiceAdministrator() {
    	return fServiceAdministrator;
    }
    
    public final TransformerAdministrator getTransformerAdministrator() {
    	return fTransformerAdministrator;
    }
    
    public final BizRecordingAdministrator getBizRecordingAdministrator() {
        return fBizRecordingAdministrator;
    }
    
    /**
     * Find the process name. Process names are used to group agents in the EM.
     * If both <code>introscope.agent.customProcessName</code> and 
     * <code>introscope.agent.defaultProcessName</code> are blank or missing,
     * the name is taken from <code>mainClassName</code>. Illegal process name
     * characters are replaced with spaces.
     * @param mainClassName the name of the class that the JVM was started with (command line processing)
     * @return the process name, based on properties and/or mainClassName.
     */
    private String initProcessName(String mainClassName) {
        // The custom name wins, then the default name, then the main class's simple name, and
        // finally "UnknownProcess".
        String processName = getProperties().getProperty("introscope.agent.customProcessName");
        if (StringUtils.isEmpty(processName)) {
            processName = getProperties().getProperty("introscope.agent.defaultProcessName");
            if (StringUtils.isEmpty(processName) && mainClassName != null) {
                // Slash-separated names are turned into dotted form so the last segment can be
                // taken, e.g. "com/x/Main" gives "Main".
                mainClassName = mainClassName.replace('/', '.');
                processName = getProcessNameFromMainClassName(mainClassName);
            }else if(StringUtils.isEmpty(processName) && mainClassName==null){
                processName = "UnknownProcess";
            }
        }
        char[] illegalProcessChars = {'|', ':'};
        String temp = StringUtils.replaceIllegalChars(processName, illegalProcessChars, ' ');
        // The warning is issued only if a '|' or ':' was actually replaced, e.g. "a:b" becomes "a
        // b"; a null result leaves the name unchanged.
        if (temp != null && temp.compareTo(processName) != 0)
        {
            getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Illegal_Process_Name_Message", "introscope.agent.customProcessName", new String(illegalProcessChars)));
            processName = temp;
        }
        // Catches a name that is still blank after the steps above, such as an empty simple class
        // name.
        if (StringUtils.isEmpty(processName)) {
            getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Missing_Or_Blank_Process_Message"));
            processName = "UnknownProcess";
        }
        return processName;
    }
    
    /**
     * Return the name of the class that is the main class of the process. The
     * process name is usually the name of the class that's designated as the
     * main class at the command line.
     * @param mainClassName the name of the class containing the "main" method
     * @return the process name or <code>null</code> if the name can't be determined.
     */
    private String getProcessNameFromMainClassName(String mainClassName) {
        if (mainClassName == null)
            return null;
        // Without a dot the whole name is returned; "a.b.Main" gives "Main", and a trailing dot
        // gives an empty string.
        int index = mainClassName.lastIndexOf('.');
        if (index == -1)
            return mainClassName;
        return mainClassName.substring(index + 1);
    }
    
    /**
     * Determine if automatic naming of the agent's log file is allowed
     * 
     * Log file auto naming is enabled if:
     * <ul>
     * <li>introscope.agent.disableLogFileAutoNaming is false and
     * <li>introscope.agent.clonedAgent is true OR
     * <li>fAgentNamingPolicy can auto name from properties or the command line
     * </ul>
     * 
     * @return <code>true</code> if log file auto naming is allowed
     * @see #fAgentNamingPolicy
     */
    public boolean IAgent_isLogFileAutoNamingEnabled() {
    	boolean disableLogFileAutoNaming = getProperties().getBooleanProperty("introscope.agent.disableLogFileAutoNaming", false);
    	boolean clonedAgent = getProperties().getBooleanProperty("introscope.agent.clonedAgent", false);
        // The null check covers calls made before the constructor assigns the naming policy.
        boolean canAutoNameAgent = fAgentNamingPolicy != null && fAgentNamingPolicy.canAutoNameAgent();
        
        // A disable flag set to true overrides both the naming policy and the cloned-agent flag.
        boolean enableLogFileAutoNaming = !disableLogFileAutoNaming && (canAutoNameAgent || clonedAgent);
    	return enableLogFileAutoNaming;
    }

    private IntervalHeartbeat  createRemoveMetricDataHeartbeat(){
        try {
            // A value of 0 falls back to 1800, the interval passed to IntervalHeartbeat; any other
            // configured value is used as is.
            int hiddenPropertyValue = IAgent_getIndexedProperties().getIntProperty(kHiddenTestHeartbeatInterval);
            if (hiddenPropertyValue == 0) {      	
                hiddenPropertyValue = 1800;
            }
            
            IntervalHeartbeat removeMetricHeartbeat = new IntervalHeartbeat(
                    "Remove Metric Data Watch Heartbeat",
                    IAgent_getAgentThreadFactory(), 
                    getModuleFeedback(),
                    IAgent_getStringLocalizer(), 
                    hiddenPropertyValue);

            return removeMetricHeartbeat;
        }
        catch (RuntimeException re) {
            getModuleFeedback().error(IAgent_getModule(),
                    IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Create_Remove_Metric_Data_Heartbeat_Failed"),
                    re);
        }
        return null;
    }

    protected RemoveMetricDataWatcher createRemoveMetricDataWatcher(
            IntervalHeartbeat removeMetricDataHeartbeat, MetricRecordingAdministrator metricAdmin){
        RemoveMetricDataWatcher result = null;
        // A null heartbeat means no watcher; the result is null in that case and also when
        // construction throws.
        if (removeMetricDataHeartbeat != null) {
            try {
                result = new RemoveMetricDataWatcher(removeMetricDataHeartbeat,
                   IAgent_getConfigurationManager(), IAgent_getModule(),  getModuleFeedback(),
                   IAgent_getStringLocalizer());
                // The metric recording administrator is told when metric data is removed by the
                // watcher.
                result.addListener(metricAdmin);
            }
            catch (RuntimeException re) {
                getModuleFeedback().error(IAgent_getModule(),
                    IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString("Create_Remove_Metric_Data_Watcher_Failed"),
                    re);
            }
        }
        return result;
    }
    
    protected String doGetLogFilePath() {
        return getProfileResource().IResource_getLocation();
    }
    
    /**
     * Loads the logging configuration from the Agent profile
     */
    private void loadLogConfiguration() {
        try {
            IResource profileResource = getProfileResource();
    
            // Without a file-backed profile, logging is configured from the properties alone;
            // otherwise the configuration watcher and profile are used.
            if (profileResource == null || !profileResource.IResource_isFileResource())  {
                getApplicationFeedback().setConfiguration(this.getProperties());
            }
            else {
                setAgentFeedbackConfiguration();
            }
            
            // Warns only when a profile exists but contains no logging settings.
            if(profileResource!=null && !getApplicationFeedback().containsLoggingConfiguration(this.getProperties())) {
                getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("No_Logging_Configuration_Found_Error", profileResource.IResource_getLocation()));
            }
        }
        catch (RuntimeException re) {
            getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getLocalizedString("Loading_Logging_Configuration_Error"));
            getApplicationFeedback().setRootVerbose();
            getModuleFeedback().verbose(re);
        }
        // Runs on every path, including the failure path, so asynchronous logging is always
        // attached to the common heartbeat.
        getAgentShimFeedback().addAsyncLoggingToHeartbeat(getCommonHeartbeat());
    }
    
    protected void setAgentFeedbackConfiguration() {
        getAgentShimFeedback().setConfiguration(
                getConfigurationWatcher(),
                getProfileResource());
    }
    
    /**
     * Return the preferred serialization mode.  Overridable by subclasses.
     * @return the preferred serialization mode
     */
    protected int getPreferredSerializationMode() {
        // This mode is passed to the IsengardServerConnectionManager when it is created.
        return 48;
    }
    
    /** @param agentName the current negotiated agent name */
    private void initIsengard(final String agentName) {
        getModuleFeedback().info(new Module("Isengard"), getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Enterprise_Manager_Initiating_Connection_Attempts_Message"));
        try {
            IServerFailoverPolicy failoverPolicy = getIsengardFailoverPolicy();
            final IsengardServerConnectionManager serverConnection = new IsengardServerConnectionManager(
                failoverPolicy,
                IAgent_getEnvironmentAdministrator().getHostname(),
                IAgent_getEnvironmentAdministrator().getIPAddress(),
                fProcessName,
                agentName,
                getClonedAgentFlagFromProperties(),
                getPreferredSerializationMode(),
                getModuleFeedback(),
                getStringLocalizer(),
                this.IAgent_getAgentThreadFactory(),
                getSharedAsyncQueue(),
                getTransactionTraceController(),
                this,
                IAgent_getCommonHeartbeat(), 
                IAgent_getConfigurationManager()
            );
            // The watchdog runs every 5 minutes (5*60*1000 = 300000 ms) on the common heartbeat
            // and captures this particular connection manager.
            getCommonHeartbeat().addBehavior(new ITimestampedRunnable() {
                public void ITimestampedRunnable_execute(long nowInMillis) {
                    serverConnection.watchDog();
                }},
                "Connection Watchdog",
                true,
                5*60*1000L,
                false);
            
            fExtensionAdministrator.registerExtensionClassloaders(serverConnection);
            // Published only after the extension classloaders are registered, so readers of the
            // volatile field never see a manager without them.
            fServerConnection = serverConnection;
            serverConnection.addConnectionObserver(new IServerConnectionNotification() {
                public void connectionUp() {
                    registerAgentBeans(serverConnection);
                }
                public void connectionDown() {
                    // ignored
                }
            });
            // Observers are added before connect() so the first connectionUp is not missed; the
            // first observer registers the agent beans on each connection.
            serverConnection.addConnectionObserver(this);
            serverConnection.connect();
        }
        catch (Exception e) {
            getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Enterprise_Manager_Connection_Error_Message"));
            getModuleFeedback().verbose(e);                        
        }
    }

    /**
     * @param serverConnection the connection whose connected server receives the agent beans
     */
    private void registerAgentBeans(IsengardServerConnectionManager serverConnection) {
        getModuleFeedback().verbose("Registering agent beans");
		ConnectedServer server = serverConnection.getConnectedServer();
		// The server can be gone when this runs; the beans are then skipped until the next
		// connectionUp.
		if (server == null) {
			return;
		}
        try {
    		// Both bean classes are loaded lazily once and kept in static fields; a missing class
    		// becomes a NoClassDefFoundError.
    		server.addBean(agentResourceBeanClass == null ? (agentResourceBeanClass = loadClass("com.dorratra.introscope.agent.beans.resource.AgentResourceBean")) : agentResourceBeanClass, this);
    		server.addBean(agentRemoteConfigurationBeanClass == null ? (agentRemoteConfigurationBeanClass = loadClass("com.dorratra.introscope.agent.beans.remoteconfiguration.AgentRemoteConfigurationBean")) : agentRemoteConfigurationBeanClass, this);
        } 
        catch (BeanActivationException e) {
            getModuleFeedback().error("Unable to register agent beans");
            getModuleFeedback().verbose(e);
        }
    }

    /**
     * Determine if it is okay to initialize
     * an IServerConnectionManager for this agent.
     * A transport should be initialized if a transport
     * has not been set yet.
     * @param testAndSet, when set to true, test and 
     * set boolean to disable the implicit transport
     */
    private boolean canInitTransport(boolean testAndSet) {
        boolean canInit = false;
        // Test and set happen under one lock so setNewTransport and the Isengard start-up cannot
        // both install a connection manager.
        synchronized (fDisableResetServerConnection) {
            if (fDisableResetServerConnection[0] == false) {
                canInit = true;
                // Only setNewTransport passes true; once it has run, the implicit Isengard
                // connection is never created, since InitIsengardService only tests the flag.
                if (testAndSet) {
                    fDisableResetServerConnection[0] = true;
                }
            }
        }		
        return canInit;
	}

	/**
	 * Deliver a new connection manager to the agent for use.
	 * 
	 * @param manager a server connection manager
	 */
	public void setNewTransport(IServerConnectionManager manager) {
	    // A null manager is logged and ignored and does not consume the one-time transport slot.
	    if (manager == null)
	    	getModuleFeedback().warn("Invalid server connection manager");
	    else if (canInitTransport(true))
	    	fServerConnection = manager;
	    else
	    	getModuleFeedback().info("Class " + manager.getClass().getName() + " ignored: manager already exists");
	}

	/**
     * Return the cloned agent flag from the properties.
     * @return the cloned agent flag
     */
    private boolean getClonedAgentFlagFromProperties() {
    	return getProperties().getBooleanProperty("introscope.agent.clonedAgent", false);
    }
    
    public final IResource IAgent_getConfigurationResource() {
        return this.getProfileResource();
    }
    
    public final ExtensionAdministrator IAgent_getExtensionAdministrator() {
        return this.getExtensionAdministrator();
    }

    public final TracerAdministrator IAgent_getTracerAdministrator() {
        return this.getTracerAdministrator();
    }
    
    public final EventAdministrator IAgent_getEventAdministrator() {
        return this.getEventAdministrator();
    }
    
    public final ServiceAdministrator IAgent_getServiceAdministrator() {
    	return this.getServiceAdministrator();
    }
    
    public TransformerAdministrator IAgent_getTransformerAdministrator() {
    	return this.getTransformerAdministrator();
    }
    
    public final EnvironmentAdministrator IAgent_getEnvironmentAdministrator() {
        return fEnvironmentAdministrator;
    }

    public IMethodTracer IAgent_loadTracer(
        int probeHashCode, 
        String probeClassName,
        String probeMethodName, 
        String probeMethodDescriptor,
        Object tracedObject,
        String tracerEncoding) {
            return getTracerAdministrator().loadTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracedObject, tracerEncoding);
    }
    
    public IParameterizedMethodTracer IAgent_loadParameterizedTracer(
        int probeHashCode, 
        String probeClassName,
        String probeMethodName, 
        String probeMethodDescriptor,
        Object tracedObject,
        String tracerEncoding) {
            return getTracerAdministrator().loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracedObject, tracerEncoding);
    }

    public void IAgent_noticeEvent(
    	String           probeClassName,  
    	String           probeMethodName, 
    	String           probeMethodDescriptor,
    	String           eventNoticingClass, 
    	String           eventType,   
    	Object           eventSpecificReference,
    	String           eventSpecificData,
    	String           eventSpecificData2
    ) {
    	getEventAdministrator().noticeEvent(
    		probeClassName,
    		probeMethodName,
    		probeMethodDescriptor,
    		eventNoticingClass, 
    		eventType,   
    		eventSpecificReference,
    		eventSpecificData,
    		eventSpecificData2);
    }

    public Object substituteResult(Object sampleTracedObject, Object origResult, String substituterName) {
    	return getResultSubstitutionAdministrator().substituteResult(sampleTracedObject, origResult, substituterName);
    }

    public void IAgent_transformAssembly(int assemblyID, String assemblyName) {
    	getTransformerAdministrator().transformAssembly(assemblyID, assemblyName);
    }

    public byte[] IAgent_transformClass(boolean classLoaderIsAvailable, ClassLoader classloader, String classname, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBytes) {
    	return getTransformerAdministrator().transformClass(classLoaderIsAvailable, classloader, classname, classBeingRedefined, protectionDomain, classfileBytes);
    }

    public byte[] IAgent_transformMethod(IModeledClass c, IModeledMethod m, byte[] instrumentationBytecode, Object context) {
    	return getTransformerAdministrator().transformMethod(c, m, instrumentationBytecode, context);
    }
    
    public boolean IAgent_isIsengardEnabled() {
    	return true;
    }
    
    public IsengardServerConnectionManager IAgent_getIsengardServerConnection() {
    	// The cast fails if setNewTransport installed a manager of another type.
    	return (IsengardServerConnectionManager)fServerConnection;
    }

    //------------------------------//
    // extra stuff to enterprisify  //
    //------------------------------//
    
    /**
     * Returns the name of this agent.  If no connection has been completed, the default value
     * 'UnknownAgent' is returned.
     * @return String agent name value, or 'UnknownAgent'
     */
    public String IAgent_getName() {
    	// fServerConnection is null until a transport exists, so callers get the fixed name
    	// "UnknownAgent" until then.
    	if (fServerConnection != null) {
    		return fServerConnection.getActualAgentName();
    	}
    	return "UnknownAgent";
    }
    
    /**
     * Returns ths host name, process name, actual agent name for this agent as a 
     * convenient 3-element String array.
     * @return String[] of host name, process name, actual agent name.
     */
    public String[] IAgent_getHostProcessAgentTriplet() {
        String result[] = new String[3];
        result[0] = IAgent_getEnvironmentAdministrator().getHostname();
        result[1] = fProcessName;
        // Same fallback as IAgent_getName: the third element is "UnknownAgent" while no connection
        // manager exists.
        if(fServerConnection!=null) {
        	result[2] = fServerConnection.getActualAgentName();
        }
        else {
        	result[2] = "UnknownAgent";
        }
        return result;
	}
        
    /**
     * Transactions, timeslices and name changes are dropped while no connection manager exists.
     */
    protected final void reportTransactions(TransactionComponentData[] transactions) {
        if (fServerConnection != null) {
            fServerConnection.reportTransactions(transactions);
        }
    }
    
    /** @see com.dorratra.introscope.agent.ACommonAgent#noticeConnected */
    protected void noticeConnected() {
        super.noticeConnected();
    }

    protected void doReportTimeslice(
        AgentMetric[] newMetrics,
        AgentMetricData[] timeslicedBindings,
        AgentMetric[] deadMetrics,
        boolean initialTimeslice
    ) {
        if (fServerConnection != null) {
            fServerConnection.reportTimeslice(newMetrics, timeslicedBindings, deadMetrics, initialTimeslice);
        }
    }
    
    protected final void doReportAgentNameChange(String newName) {
    	if (fServerConnection != null) {
    		fServerConnection.reportClientNameChange(newName);
    	}
    }
    
    public final IndexedProperties IAgent_getIndexedProperties() {
        // This assertion always fails when asserts are active; callers reaching this path trigger
        // it before the properties are returned.
        Assertion.wilyAssert(false);
		return this.getProperties();
    }
    
    public final void IAgent_writeDebugInfo(IModuleFeedbackChannel feedback) {
		debugInfoPrintCount(feedback, "accumulators", this.getDataCollectorCount());
		debugInfoPrintCount(feedback, "heartbeats",   this.getCommonHeartbeat().getBehaviorCount());
    }

    private void debugInfoPrintCount(IModuleFeedbackChannel feedback, String thingBeingCounted, int currentCount) {
        feedback.info("Current size of " + thingBeingCounted + ": " + currentCount);
    }

    //----------------------------------//
    // passthroughs to admin connection //
    //----------------------------------//

    public final void serverConnected() {
        this.noticeConnected();
    }

    public final void serverDisconnected() {
        this.noticeDisconnected();
    }

    public final void serverConnectionCycleFailed(int cycleCount) {
        this.noticeConnectionCycleFailed(cycleCount);
    }

    public final void agentControlSetReportingState(boolean newValue) {
        this.IAgent_setRecordingEnabled(newValue);
    }

    public final void agentControlStopReportingMetric(AgentMetric metric) {
        this.getMetricRecordingAdministrator().shutMetricOff(metric);
    }
    
    public final void agentControlStartReportingMetric(AgentMetric metric) {
        this.getMetricRecordingAdministrator().turnMetricOn(metric);
    }

    public final void agentControlAddTTFilter(ITransactionTraceFilter filter) {

        // wait (a bounded number of times) for the server connection to set the sampling
        // interval and samples per interval on the transaction trace controller before
        // adding any filters.
        int i = 0;
        // Bounded wait: at most 10 polls of 300 ms (about 3 seconds) for both sampling flags; the
        // filter is added afterwards whether or not they were set.
        while ((!this.getTransactionTraceController().fIsTTSamplingIntervalSet || !this.getTransactionTraceController().fIsTTSamplesPerIntervalSet) && i++ < 10) {
            this.getModuleFeedback().info("Waiting for the agent server connection to set the sampling per interval and samples per intervals");
            try {
                Thread.sleep(300);
            } 
            catch (final Exception e) {
                // do nothing
            }
        }
        // i reaches 10 only when the loop gave up, so this warns exactly when the flags were still
        // unset after the last poll; on success i stays below 10.
        if (i >= 10) {
            this.getModuleFeedback().warn("The agent server connection did not set the sampling per interval and samples per intervals!");
        }
        
        if (this.getModuleFeedback().isDebugEnabled()) {
            this.getModuleFeedback().debug("Adding EM Transaction Trace Filter: " + filter.toString());
        }
        this.getTransactionTraceController().addEMFilter(filter);
    }
    
    public final void agentControlRemoveTTFilter(ITransactionTraceFilter filter) {
        this.getTransactionTraceController().removeFilter(filter);
    }
    
    /* end passthrough services to admin manager */
    
    /** Create an instance of {@link IServerFailoverPolicy} to be used by the
     * {@link IsengardServerConnectionManager}.
     * @return the failover policy
     * @throws Exception
     */
    final IServerFailoverPolicy getIsengardFailoverPolicy() throws Exception {
        FailoverPolicyFactory failoverFactory = new FailoverPolicyFactory(this);
        return failoverFactory.getIsengardFailoverPolicy();
      }
    
    //----------------------------------//
    // passthroughs to BlameStack admin connection //
    //----------------------------------//
    public IBlameStackFeatureAdministrator getBlameStackFeatureAdministrator(){
        return this.IAgent_getComponentTracer();
    }

	public void IAgent_addNegotiatedNameChangeListener(INameChangeListener listener) {
		// Without a connection manager there is nowhere to register the listener, so this asserts
		// instead of queuing it.
		if (fServerConnection != null) {
			fServerConnection.addNegotiatedNameChangeListener(listener);
		}
		else {
			Assertion.unimplemented();
		}
	}

	public void IAgent_removeNegotiatedNameChangeListener(INameChangeListener listener) {
		// Mirrors the add case: removal without a connection manager asserts.
		if (fServerConnection != null) {
			fServerConnection.removeNegotiatedNameChangeListener(listener);
		}
		else {
			Assertion.unimplemented();
		}
	}
	
    // forwards the metric shutoff state to the server connection
    public void setMetricShutoffState(AgentMetric metric, boolean isShutoff) {
		if (fServerConnection != null) {
			fServerConnection.setMetricShutoffState(metric, isShutoff);
		}
    }

	public boolean isTestAgent() {
		return false;
	}

    protected IServerConnectionManager getServerConnection() {
        return fServerConnection;
    }
    
    /**
     * Default counter until a plugin replaces fCounterFactory; each call to
     * IAgent_getGuaranteedCounter yields an independent instance.
     */
    private class DefaultGuaranteedCounter implements IGuaranteedCounter {
        private int counter = 0;
        public IGuaranteedCounter getNewInstance() {
            return new DefaultGuaranteedCounter();
        }
        /**
         * Every operation is synchronized on this counter; getNewInstance hands out a fresh
         * counter starting at 0.
         */
        public synchronized int next() {
            counter++;
            return counter;
        }
        public synchronized int prev() {
            counter--;
            return counter;
        }
        public synchronized void reset() {
            counter = 0;
        }
        public synchronized int peek() {
            return counter;
        }
        public synchronized int getAndSet(int i) {
            int result = counter;
            counter = i;
            return result;
        }
    }

    public IGuaranteedCounter IAgent_getGuaranteedCounter() {
        return fCounterFactory.getNewInstance();
    }

    public IAtomicNumberFactory IAgent_getAtomicNumberFactory() {
        return fNumberFactory;
    }
    
    /**
     * Default factory until a plugin replaces fNumberFactory; each number is guarded by its own
     * monitor.
     */
    private final class DefaultAtomicNumberFactory implements IAtomicNumberFactory {
        private class DefaultAtomicNumber implements IAtomicNumber {
            long number;
            public DefaultAtomicNumber(int seed) {
                number = seed;
            }
            public DefaultAtomicNumber(long seed) {
                number = seed;
            }
            public synchronized int getIntAtomic() {
                // The long is truncated to int; values beyond the int range wrap, so only the long
                // getters return the full value.
                return (int) number;
            }
            public synchronized long getLongAtomic() {
                return number;
            }
            public synchronized int getIntAndSet(int value) {
                // Returns the old value truncated to int; the stored number is replaced by the new
                // int widened to long.
                int result = (int) number;
                number = value;
                return result;
            }
            public synchronized long getLongAndSet(long value) {
                long result = number;
                number = value;
                return result;
            }
            public synchronized int addIntAndGet(int addition) {
                // Arithmetic is done in long; only the returned value is narrowed to int.
                number = number + addition;
                return (int) number;
            }
            public synchronized long addLongAndGet(long addition) {
                number = number + addition;
                return number;
            }
            public synchronized int incrementIntAndGet() {
                return (int) ++number;
            }
            public synchronized long incrementLongAndGet() {
                return ++number;
            }
            public synchronized int decrementIntAndGet() {
                return (int) --number;
            }
            public synchronized long decrementLongAndGet() {
                return --number;
            }
        }
        
        public IAtomicNumber getInstance(int seed) {
            return new DefaultAtomicNumber(seed);
        }
        public IAtomicNumber getInstance(long seed) {
            return new DefaultAtomicNumber(seed);
        }
    }
    
    private class DefaultNanoTimeProvider implements INanoTimeProvider {
        public long getNanoTime(){
            // Millisecond resolution scaled to nanoseconds: 1500 ms becomes 1500000000 ns, so
            // values step in 1000000 ns increments.
            return System.currentTimeMillis() * 1000000;
        }
    }

	public void addHarvester(IHarvester harvester) {
		// Adds to the static list, so the harvester is visible to every agent instance, not just
		// this one.
		this.kAdditionalHarvesters.add(harvester);
	}
	
    public long getNanoTime(){
       return fNanoTimeProvider.getNanoTime();
    }
    
    private final class InitIsengardService extends ASimpleService {
        private final String fAgentName;
        
        public InitIsengardService(String agentName) {
            super("Init Isengard");
            fAgentName = agentName;
        }

        protected void doStartService(IAgent agent, Map parameters) {
            // Skipped when setNewTransport has already delivered a manager, so an explicitly
            // supplied transport is not replaced.
            if (canInitTransport(false)) {
                initIsengard(fAgentName);
            }
        }
    }

    // lazily loaded class references, filled in by loadClass
	static Class enterpriseAgentClass;
	static Class agentResourceBeanClass;
    static Class agentRemoteConfigurationBeanClass;
	
	static Class loadClass(String className) {
		try {
		    return Class.forName(className);
		} catch (ClassNotFoundException e) {
		    // Turns a checked lookup failure into an error, keeping the original exception as its
		    // cause.
		    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
	
}
