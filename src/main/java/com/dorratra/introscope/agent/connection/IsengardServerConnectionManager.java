/*
 * Keeps one agent connected to a server and carries its reported data and commands there. A
 * connection thread started by connect calls connectInternal or connectInternalAdvanced. Each of
 * these opens a client connection, replays the recorded class loaders, publishes a new
 * ConnectedServer under this object's monitor and asks the load balancer where the agent belongs.
 * When the agent stays, a handshake registers it and obtains the bridge and app-map services, and
 * listeners then hear that the connection is up. Timeslices, transactions and renames go into the
 * reporting queue, which harvest drains. Bridge and app-map commands go into the command queue,
 * wrapped together with whichever service is current when they are queued. The watchdog compares
 * the count of drained items between its runs and forces a disconnect when that count has not
 * moved.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.agent.enterprise.IServerConnectionObserver;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.MetricTypes;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.introscope.spec.server.beans.agent.IAgentManager;
import com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService;
import com.dorratra.introscope.spec.server.beans.loadbalancing.AdvancedReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancer;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancerNotificationListener;
import com.dorratra.introscope.spec.server.beans.loadbalancing.LoadBalancerNotificationCallback;
import com.dorratra.introscope.spec.server.beans.loadbalancing.NoCollectorAvailableException;
import com.dorratra.introscope.spec.server.beans.loadbalancing.ReconnectInfo;
import com.dorratra.introscope.spec.server.beans.loadbalancing.WaitException;
import com.dorratra.introscope.spec.server.beans.properties.IPropertyService;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.KTransactionTraceConstants;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.blame.BlameStackToCalledMetricConverter;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.isengard.IsengardException;
import com.dorratra.isengard.api.IIsengardClient;
import com.dorratra.isengard.api.ServerInstanceLocator;
import com.dorratra.isengard.api.TransportConfiguration;
import com.dorratra.isengard.container.BeanActivationException;
import com.dorratra.isengard.container.MessageServiceRegistry;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.messageprimitives.service.MessageServiceFactory;
import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.isengard.postoffice.PostOfficeHub;
import com.dorratra.util.ArrayUtilities;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.ObserverAction;
import com.dorratra.util.ObserverTracker;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.task.IExecutableItem;
import com.dorratra.util.task.IExecutionQueue;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Serves as the messaging layer's client callback, through connectedToIsengardServer and
 * lostConnectionToIsengardServer, and as the agent's server connection manager. Most mutable
 * connection state is read and written under this object's monitor. The sending flag, the server
 * locator and both agent names are volatile instead.
 */
public class IsengardServerConnectionManager implements IIsengardClient, IServerConnectionManager
{
    /**
     * Transaction trace filter types supported by the agent.
     */
    public static final int[] kSupportedTransactionTraceFilterTypes
        = KTransactionTraceConstants.kAgentTransactionTraceFilterTypes;

    /**
     *  Feedback module of this class.
     */
    private static final Module sModule = new Module( "IsengardServerConnectionManager"); 


    /**
     * The name the agent requests for itself; sent to the server when registering.
     */
    private volatile String fRequestedAgentName;

    /**
     * The name being used by the agent. This is assigned by the server
     */
    volatile private String fActualAgentName;

    /**
     * Holds the IServerConnectionObserver listeners. asyncNotifyObservers runs them later on the
     * execution queue, and syncNotifyObservers runs them on the caller's thread.
     */
    final private ObserverTracker fClientObservers; 

    /**
     * Created in the constructor but not started. Only connect starts it, and it runs
     * fConnectionRunnable.
     */
    final private Thread fConnectionThread;
    /**
     * Also told through setLostConnection when the connection drops or when a load-balancer update
     * asks for a reconnect.
     */
    final private ConnectionThread fConnectionRunnable;

    final private IModuleFeedbackChannel fFeedbackChannel;
    final private IStringLocalizer fLocalizer;

    /**
     * The default client configuration with the constructor's serialization mode applied. Every
     * connection attempt builds its IsengardClientConnection from this one object.
     */
    final private TransportConfiguration fTransportConfig;
    final private IThreadFactory fThreadFactory;
    /**
     * Runs asynchronous observer callbacks and NotifyNameChange items off the caller's thread.
     */
    private IExecutionQueue fExecutionQueue;

    private final IServerFailoverPolicy fFailoverPolicy;
    /**
     * Replaced under this object's monitor at the start of every connection attempt and read
     * through the synchronized getConnectedServer. It stays null until the first attempt gets past
     * connect().
     */
    private ConnectedServer fConnectedServer;
 
    /**
     * Holds IAgentCommand items such as timeslices, transactions and renames. sendNextItem drains
     * it one item per call during harvest.
     */
    final private ReportingQueue fReportingQueue;
    /**
     * Started in the constructor, so commands can be queued before any connection exists.
     */
    final private CommandQueue fCommandQueue;

    /**
     * Obtained through getInstance and shared; it turns timesliced metrics into blamed metric
     * bindings in reportTimeslice.
     */
    final private BlameStackToCalledMetricConverter fMetricConverter;
    final private TransactionTraceController fTransactionTraceController;

    /**
     * IServerConnectionNotification listeners, guarded by this object's monitor. Unlike the
     * observers, they are called on the notifying thread while that lock is held.
     */
    final private List fConnectionNotification;

    // Whether or not data should be sent at this time.
    private volatile boolean fShouldSendData;

    /**
     * Host, IP address, process name and the cloned flag. These are sent on registration and on
     * load-balancer queries.
     */
    final private ClientInfo fClientInfo;

    /**
     * Created anew by each handshake. Both the handshake's failure path and
     * lostConnectionToIsengardServer close it.
     */
    private AsyncAgentControlChannel fAsyncAgentControlChannel;
    private SyncAgentControlChannel fSyncAgentControlChannel;
    /**
     * Set during the handshake, and stays null until the first successful one. Queued commands
     * take the reference current when they are built, not when they run, so a command queued
     * before a handshake keeps the old value.
     */
    private IAgentBridgeService fAgentBridge;
    private IAppMapAgentService fAppMapAgentService;
    /**
     * Overwritten at the start of each connection attempt. The handshake reads its socket type,
     * and getCurrentServer returns it.
     */
    private volatile ServerInstanceLocator fServerLocator;
    /**
     * INameChangeListener entries, guarded by this object's monitor.
     */
    private LinkedList fNameChangeListeners;

    /**
     * Maps a loader name to its ClassLoader. Every new connection's post-office hub is refilled
     * from it by registerClassLoaders. All access outside the constructor is in synchronized
     * methods.
     */
    private Map/*<String,ClassLoader>*/ fClassLoaderMap;

    /**
     * The connection from the latest attempt. serverWentAway tears it down and clears it.
     */
    private IsengardClientConnection fConnectionInProgress;

    /**
     * Observes connection changes and negotiated name changes. Both registrations are made in the
     * constructor.
     */
    final private AgentMessageServiceRegistry fMessageServiceRegistry;
    private IAgentHarvester fHarvester;

    /**
     * Set to true on every connection attempt, passed to the first harvest after that, and then
     * cleared.
     */
    private boolean fInitialTimeslice;

    // number of reporting queue items processed; compared by the watchdog between its runs
    private int fCommandCount;
    /**
     * The fCommandCount value seen by the previous watchDog run. It is reset to 0 whenever a new
     * ConnectedServer is published.
     */
    private int fWatchdogCommandCount;

    /**
     * These Class fields are filled on first use through classForName and reused after that.
     */
    static Class agentManagerClass;
    static Class agentBridgeServiceClass;
    static Class appMapAgentServiceClass;
    static Class propertyServiceClass;
    static Class loadBalancerClass;
    static Class agentMetricDataClass;
    static Class integerTimeslicedValueClass;
    
    /**
     * Same as the full constructor, with no ConfigurationManager passed to the command queue.
     */
    public IsengardServerConnectionManager(
        IServerFailoverPolicy failoverPolicy,
        String hostname,
        String ipaddress,
        String processname,
        String requestedAgentName,
        boolean isCloned,
        int serializationMode,
         IModuleFeedbackChannel feedback,
         IStringLocalizer localizer,
         IThreadFactory threadFactory,
         IExecutionQueue executionQueue,
         TransactionTraceController transactionTraceController,
         IAgentHarvester harvester,
         IntervalHeartbeat heartbeat)
         throws IsengardException
    {
        this( failoverPolicy, 
                hostname,
                ipaddress,
                processname,
                requestedAgentName,
                isCloned,
                serializationMode,
                feedback,
                localizer, 
                threadFactory,
                executionQueue,
                transactionTraceController, 
                harvester,
                heartbeat,
                null);
    }
  
    /**
     * Wires the queues, the observers and the connection thread but opens no connection; connect()
     * must be called for that. The command queue is started here, while the connection thread is
     * only created.
     */
    public IsengardServerConnectionManager(
        IServerFailoverPolicy failoverPolicy,
        String hostname,
        String ipaddress,
        String processname,
        String requestedAgentName,
        boolean isCloned,
        int serializationMode,
         IModuleFeedbackChannel feedback,
         IStringLocalizer localizer,
         IThreadFactory threadFactory,
         IExecutionQueue executionQueue,
         TransactionTraceController transactionTraceController,
         IAgentHarvester harvester,
         IntervalHeartbeat heartbeat,
         ConfigurationManager configManager)
         throws IsengardException
    {
        fFeedbackChannel = feedback;
        fLocalizer = localizer;
        fHarvester = harvester;
       
        // The registry gets this manager as well as the feedback channel.
        fMessageServiceRegistry = new AgentMessageServiceRegistry(feedback,this);
     
        fRequestedAgentName = requestedAgentName;
        fClientInfo = new ClientInfo( hostname, ipaddress, processname, isCloned );
        // The serialization mode is applied after taking the default configuration, so every
        // connection made later uses that mode.
        fTransportConfig = TransportConfiguration.getDefaultClientConfiguration();
        fTransportConfig.setSerializationMode(serializationMode);

        fExecutionQueue = executionQueue;
        fThreadFactory = threadFactory;
        fClientObservers = new ObserverTracker(feedback);
        fConnectionNotification = new LinkedList();
        fNameChangeListeners    = new LinkedList();
        fTransactionTraceController = transactionTraceController;

        fFailoverPolicy = failoverPolicy;
        fReportingQueue = new ReportingQueue( localizer, feedback );
        fCommandQueue = new CommandQueue( configManager, threadFactory, localizer, feedback ); 
        fCommandQueue.start();
        
        // Both queues and the registry are registered through whichever addConnectionObserver
        // overload matches their type, so they follow connection up and down events.
        addConnectionObserver(fReportingQueue);
        addConnectionObserver(fCommandQueue);

        addConnectionObserver(fMessageServiceRegistry);
        // No name is known yet (fActualAgentName is null), so this registration queues no
        // immediate name notification.
        addNegotiatedNameChangeListener(fMessageServiceRegistry);
        
        fConnectionRunnable = new ConnectionThread(this);
        // The thread is only created here; connect starts it.
        fConnectionThread = threadFactory.IThreadFactory_createNewThread("Agent ServerConnection",fConnectionRunnable);
         
        fMetricConverter = BlameStackToCalledMetricConverter.getInstance();
       
        // Not thread-safe by itself; every later access is inside a synchronized method.
        fClassLoaderMap = new HashMap();
    }
    
    /**
     * Forwards to the current ConnectedServer even when that server is no longer connected. Only a
     * null server, meaning no attempt has started, leads to the BeanActivationException.
     */
    public void addBean( Class beanInterface, Object handler )
    throws BeanActivationException
    {
    	ConnectedServer server = getConnectedServer();
    	if ( server != null )
    	{
    		server.addBean(beanInterface, handler);
    	}
    	else
    	{
    		throw new BeanActivationException("No server is connected");
    	}
    }

    public MessageServiceRegistry getMessageServiceRegistry()
    {
        return fMessageServiceRegistry;
    }

    /**
     * Synchronized so callers see the reference published under the same monitor in
     * connectInternal and connectInternalAdvanced.
     */
    public synchronized ConnectedServer getConnectedServer()
    {
        return fConnectedServer;
    }
    
    /**
     * Not synchronized; the ObserverTracker keeps its own list.
     */
    public void addConnectionObserver( IServerConnectionObserver observer ) 
    {
        fClientObservers.addObserver( observer );
    }

    /**
     * When the agent is already connected, connectionUp is called at once before the listener is
     * stored. Holding the monitor keeps this from interleaving with notifyListenersConnectionUp or
     * notifyListenersConnectionDown, so a late listener still learns the current state.
     */
    public synchronized void addConnectionObserver( IServerConnectionNotification notification )
    {
        if ( isConnected() )
            notification.connectionUp();
        
        fConnectionNotification.add(notification);
    } 
    
    public synchronized void removeConnectionObserver( IServerConnectionNotification notification )
    {
        fConnectionNotification.remove(notification);
    } 
    
    /**
     * Starts the connection thread at most while it is not alive. A call made while it runs only
     * logs a trace.
     */
    public void connect()
    {
        // start the connection thread, if it's not already running 
        if ( !fConnectionThread.isAlive() )
        {
            getFeedbackChannel().trace( sModule, "connect" );
            fConnectionThread.start();
        }
        else
        {
            getFeedbackChannel().trace( sModule, "ServerConnection thread is alive: not connecting" );
        }
    }

    /**
     * Logs a warning only when a ConnectedServer exists. The actual teardown is left to
     * serverWentAway, which acts only while connected.
     */
    public void disconnect()
    {
        getFeedbackChannel().trace( sModule, "disconnect" );
        ConnectedServer server = getConnectedServer();
        if ( server != null )
            getFeedbackChannel().warn( sModule, 
                getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( "Agent_Enterprise_Manager_Disconnect_Message",
                                                                                   server.getServerLocator().toString() ) );
        serverWentAway();
    }

    /**
     * Registers with the live connection's hub at once when connected. The loader is always
     * recorded in the map so that later connections receive it too. Registering an existing name
     * again replaces the map entry.
     */
    public synchronized void registerClassloader(final String loaderName, final ClassLoader loader)
    {
        if ( isConnected() )
        {
            final PostOffice po = getPostOffice();
            final PostOfficeHub poHub = po.getPostOfficeHub();
            poHub.registerClassLoader(loader, loaderName);
        }
        
        fClassLoaderMap.put(loaderName, loader);
    }
    
    /**
     * Always removes the map entry. The hub is told only when a loader was recorded under that
     * name and a connection is up.
     */
    public synchronized void unregisterClassloader( String loaderName)
    {
        final ClassLoader loader = (ClassLoader) fClassLoaderMap.remove(loaderName);

        if (loader != null && isConnected() )
        {
            PostOffice po = getPostOffice();
            PostOfficeHub poHub = po.getPostOfficeHub();
            poHub.unregisterClassLoader(loader, loaderName);
        }
    }
 
    /**
     * The bridge current at call time is handed to the queue together with the command.
     */
    public boolean addToReportingQueue( IAgentCommand cmd )
    {
        getFeedbackChannel().trace( sModule, "addToReportingQueue" );

        return fReportingQueue.add( cmd, fAgentBridge );
    }

    /**
     * Needs both a published ConnectedServer and that server's own connected state. A server left
     * over from a failed or dropped attempt reports false.
     */
    public boolean isConnected()
    {
        ConnectedServer server = getConnectedServer();
        return (server != null) && server.isConnected(); 
    }
    
    public boolean isConnectedToPrimaryEM(){
        ConnectedServer server = getConnectedServer();
        return (server != null) && server.isConnectedToPrimaryEM(); 
    }

    /**
     * Returns null before the first connection attempt, and otherwise returns the post office of
     * the latest ConnectedServer.
     */
    public PostOffice getPostOffice()
    {
        ConnectedServer server = getConnectedServer();
        if ( server == null )
            return null;

        return server.getPostOffice();
    }

    /**
     * Left empty; the work that follows a connection is done in connectInternal,
     * connectInternalAdvanced and doInitialHandshake.
     */
    public void connectedToIsengardServer() 
    {
    }

    /**
     * Sending stops first so harvest stops collecting new data. Next the control channels are
     * closed and the listeners told. Setting the lost-connection flag last tells the connection
     * thread to reconnect.
     */
    public void lostConnectionToIsengardServer()
    {
        setStartSendingData(false);

        if ( fAsyncAgentControlChannel != null )
        {
            fAsyncAgentControlChannel.close();
        }

        if ( fSyncAgentControlChannel != null )
        {
            fSyncAgentControlChannel.close();
        }

        notifyListenersConnectionDown();
        fConnectionRunnable.setLostConnection( true );
    }

    /**
     * Registers the agent with the connected server and gets the services that queued commands
     * use. Callers must already have set fServerLocator and fConnectedServer for this connection.
     * Any exception closes whichever channels were created and is replaced by
     * NoCollectorAvailableException, so the original exception appears only in the debug log.
     * okToDisconnect is passed through to the registration.
     */
    private void doInitialHandshake( IsengardClientConnection connection, boolean isLoadBalanced, boolean okToDisconnect ) throws NoCollectorAvailableException
    {
        try
        {
           // The channels come first because creating the bridge needs the async channel's pipe
           // address and the sync channel's service info.
           fAsyncAgentControlChannel = new AsyncAgentControlChannel(this, connection.getPostOffice()); 
           fSyncAgentControlChannel = new SyncAgentControlChannel(this, connection.getPostOffice());

           IAgentManager agentManager = (IAgentManager)MessageServiceFactory.getService( connection.getPostOffice(),
            
               agentManagerClass == null ? ( agentManagerClass = classForName("com.dorratra.introscope.spec.server.beans.agent.IAgentManager")):agentManagerClass );
            // The server side creates the bridge service and returns the info used to reach it.
            MessageServiceInfo agentBridgeInfo = agentManager.createNewAgentBridgeService( fAsyncAgentControlChannel.getPipeAddress(),
                                                                                   fSyncAgentControlChannel.getServiceInfo() );
            
            // Uses this.getPostOffice(), the post office of the ConnectedServer that the caller
            // published for this same connection before the handshake.
            fAgentBridge = (IAgentBridgeService) MessageServiceFactory.getService( this.getPostOffice(),   
                    
                     agentBridgeServiceClass == null ? 
                                (agentBridgeServiceClass = classForName("com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService")):agentBridgeServiceClass, agentBridgeInfo );

            fAppMapAgentService = (IAppMapAgentService) MessageServiceFactory.getService( this.getPostOffice(), 
            	
            	appMapAgentServiceClass == null ? 
                        (appMapAgentServiceClass = classForName("com.dorratra.introscope.spec.server.beans.agent.IAppMapAgentService")):appMapAgentServiceClass );
          	
            // The server may assign a name different from the one requested; the assigned name is
            // kept as the actual name.
            fActualAgentName =
                    fAgentBridge.handleRegisterAgent( fClientInfo.getHostName(),
                            fClientInfo.getIPAddress(),
                            fClientInfo.getProcessName(),
                            this.fRequestedAgentName,
                            fClientInfo.isClonedAgent(),
                            okToDisconnect,
                            fServerLocator.getSocketType(),
                            getSupportedTransactionTraceFilterTypes());

            // Sampling settings are loaded before the agent reports ready, so tracing starts with
            // them.
            listenForTTSamplingRate();
            
            // fRequestedAgentName must not be null here. When the names differ, listeners and the
            // agent's own name are updated and a warning is logged.
            if ( !fRequestedAgentName.equals(this.getActualAgentName()) )
            {
                negotiatedNameChanged( fActualAgentName );
                getFeedbackChannel().warn( sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( 
                        "Agent_JIP_Protocol_Reassigned_Agent_Name_Message", fRequestedAgentName, getActualAgentName() ) );
            }   
            
            // The server is told to expect data only after registration and the sampling setup.
            fAgentBridge.handleClientReadyToSendData();
        }    
        catch (Exception exception)
        {
            getFeedbackChannel().debug( sModule, getStringLocalizer().IStringLocalizer_getLocalizedString( 
                                                    "Agent_Isengard_Protocol_Handshake_Exception_Message") );
            getFeedbackChannel().debug( exception );

            if ( fAsyncAgentControlChannel != null )
            {
                fAsyncAgentControlChannel.close();
            }
            
            if ( fSyncAgentControlChannel != null )
            {
                fSyncAgentControlChannel.close();
            }
           
            throw new NoCollectorAvailableException();
        }
    }

    /**
     * Turns the controller's collection of Integer into an int[] for the registration call.
     * Copying into an ArrayList allows access by index. Unboxing a null element would throw, which
     * doInitialHandshake turns into NoCollectorAvailableException.
     */
    private int[] getSupportedTransactionTraceFilterTypes()
    {
        // convert the Integer to int
        List typesList = new ArrayList(fTransactionTraceController.getSupportedTransactionTraceFilterTypes() );
        int[] types = new int[typesList.size()];
        for ( int i = 0; i < types.length; i++ )
        {
            types[i] = (Integer) typesList.get(i);
        }
       
        return types;
    }
    
    /*
     * Reads the transaction trace sampling settings from the server's 
     * property service, unless transaction tracing is set in the agent.
     */
    private void listenForTTSamplingRate() throws ConnectionException, ServiceException
    {

        // The server's values are skipped entirely when transaction tracing was set in the agent.
        if ( !fTransactionTraceController.isTransactionTracingSetInAgent() )
        {
            IPropertyService service =
                (IPropertyService) MessageServiceFactory.getService(
                    this.getPostOffice(),
                    propertyServiceClass == null ?
                        (propertyServiceClass = classForName("com.dorratra.introscope.spec.server.beans.properties.IPropertyService")):propertyServiceClass );

            // retrieve TT Samping Interval from server or set it to the
            // default value
            long samplingInterval;
            // A value that is not numeric makes parseInt throw. The handshake's catch then fails
            // the whole connection attempt.
            String samplingIntervalProperty =
                service.getProperty(
                    "introscope.agent.transactiontracer.sampling.interval.seconds");

            // A null or empty property falls back to 120. A value such as "300" is parsed as an
            // int and widened to 300L.
            if (samplingIntervalProperty != null
                && samplingIntervalProperty.length() > 0)
            {
                samplingInterval = Integer.parseInt(samplingIntervalProperty);
            }
            else
            {
                samplingInterval = 120L;
            }
            fTransactionTraceController.setTTSamplingInterval(samplingInterval);

            // retrieve TT Samplings Per Interval from server or set it to the
            // default value
            int samplingPerInterval;
            String samplingPerIntervalProperty =
                service.getProperty(
                    "introscope.agent.transactiontracer.sampling.perinterval.count");

            // A null or empty property falls back to 1 sample per interval.
            if (samplingPerIntervalProperty != null
                && samplingPerIntervalProperty.length() > 0)
            {
                samplingPerInterval =
                    Integer.parseInt(samplingPerIntervalProperty);
            }
            else
            {
                samplingPerInterval = 1;
            }
            fTransactionTraceController.setTTSamplesPerInterval(
                samplingPerInterval);
        }
    }

    ClientInfo getClientInfo()
    {
        return fClientInfo;
    }

    /**
     * Notifications are called synchronously under the monitor, and observers are called later on
     * the execution queue. A listener therefore sees connectionUp before any observer sees
     * serverConnected.
     */
    private void notifyListenersConnectionUp()
    {
        synchronized (this)
        {
            // Works on a snapshot array, so a notification that adds or removes listeners during
            // the loop does not disturb the iteration.
            IServerConnectionNotification notifs[] =
                (IServerConnectionNotification[])
                fConnectionNotification.toArray(
                    new IServerConnectionNotification[0]
                    );

            for (int i = 0, n = notifs.length; i < n; i++)
            {
                notifs[i].connectionUp();
            }
        }

        // observers are notified asynchronously on the execution queue.
        asyncNotifyObservers(
            new ObserverAction()
            {
                public void doAction(Object observer, Object actionArg)
                {
                    IServerConnectionObserver listener = (IServerConnectionObserver)observer;
                    listener.serverConnected();
                }
            }
            );
    }

    /**
     * Mirrors notifyListenersConnectionUp, but calls connectionDown and serverDisconnected.
     */
    private void notifyListenersConnectionDown()
    {
        synchronized (this)
        {
            // The snapshot copy guards this loop the same way as in notifyListenersConnectionUp.
            IServerConnectionNotification notifs[] =
                (IServerConnectionNotification[])
                fConnectionNotification.toArray(
                    new IServerConnectionNotification[0]
                    );

            for (int i = 0, n = notifs.length; i < n; i++)
            {
                notifs[i].connectionDown();
            }
        }

        asyncNotifyObservers(
            new ObserverAction()
            {
                public void doAction(Object observer, Object /*NULL*/ actionArg)
                {
                    IServerConnectionObserver listener = (IServerConnectionObserver)observer;
                    listener.serverDisconnected();
                }
            }
            );
	}

    /**
     * Connects to locator and asks the load balancer whether the agent should stay. A null
     * ReconnectInfo means it stays: the handshake runs (okToDisconnect is isDisconnecting) and
     * listeners hear that the connection is up. A non-null result is returned without any
     * handshake or notification, and the caller decides where to go next. On any exception the new
     * connection is torn down and the exception is rethrown.
     */
    ReconnectInfo connectInternal( ServerInstanceLocator locator, boolean isDisconnecting )
        throws IOException, IsengardException, NoCollectorAvailableException, Exception
    {
        getFeedbackChannel().trace( sModule, "connectInternal" );

        // Stored before anything else because the handshake reads its socket type and the success
        // message reads getCurrentServer.
        this.fServerLocator = locator;
        
        // Kept in a field so serverWentAway can tear it down. The rest of the method works on the
        // local copy, which later attempts cannot change.
        fConnectionInProgress = new IsengardClientConnection( getTransportConfig(), locator, getThreadFactory(), getFeedbackChannel() , this );
        
        IsengardClientConnection localConnection = fConnectionInProgress;
        
        try
        {
            // connect to the server, determine protocol version
            localConnection.connect();
            
            // Replays every recorded class loader into the new hub before any service call is made
            // on it.
            registerClassLoaders( localConnection.getPostOffice() ); 
            
            fInitialTimeslice = true;
            
            ILoadBalancer loadBalancer = null;
            ReconnectInfo reconnectInfo = null;
            int metrics = 0;

            // Publishes the new server and resets the watchdog baseline together. For example, if
            // fCommandCount is 57, the next watchDog run sees a baseline of 0, does not disconnect
            // and records 57. Only a later run that still sees 57 forces a disconnect.
            synchronized(this)
            {
                this.fConnectedServer = new ConnectedServer(localConnection, getFailoverPolicy(), this.fServerLocator);
                this.fWatchdogCommandCount = 0;
            }

            try
            {
            	// Sent to the load balancer, and stays 0 when the agent is not available.
            	metrics = AgentShim.getAgent().IAgent_getMetricRecordingAdministrator().getMetricCount();
            }
            catch (AgentNotAvailableException anae)
            {
            	// nothing to do here
            }

            loadBalancer = (ILoadBalancer)MessageServiceFactory.getServiceSafe( localConnection.getPostOffice(),
                     loadBalancerClass==null ? (loadBalancerClass =classForName("com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancer") ) : loadBalancerClass );

            // Repeats the query until it returns without a WaitException. A positive wait time is
            // slept first, while zero or a negative value retries at once. An interrupt only cuts
            // the sleep short. Any other exception leaves the loop and tears down the connection.
            while (true)
            {
                try
                {
                    reconnectInfo = 
                        loadBalancer.getCollectorToReconnectTo(
                            this.fClientInfo.getHostName(), 
                            this.fClientInfo.getProcessName(),
                            fRequestedAgentName, 
                            metrics,
                            locator.getSocketType() );

                    /**
                     * Catch the waiting exception and let the load balancer tell us how long we should wait.
                     */
                }
                catch (WaitException e)
                {
                    getFeedbackChannel().verbose( sModule,
                        getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( 
                                                  "Agent_Enterprise_Manager_Connection_Wait_Message",
                                                  String.valueOf( e.getWaitTime() ), 
                                                  getConnectedServer().getServerLocator().toString() ) );

                    if ( e.getWaitTime() > 0 )
                    {
                        try
                        {
                            Thread.sleep( e.getWaitTime() );
                        }
                        catch (InterruptedException e1)
                        {
                            // nothing to do here
                        }
                    }

                    continue;
                }

                break;
            }

            // Recording restarts before the handshake, so trace data begins fresh on this
            // connection.
            if (reconnectInfo == null)
            {
            	fTransactionTraceController.restartRecording();

                doInitialHandshake( localConnection, false, isDisconnecting );
            
                getFeedbackChannel().info( sModule,
                    getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( 
                                              "Agent_JIP_Protocol_Connection_Successful_Message",
                                              this.getCurrentServer().toString(), 
                                              this.fClientInfo.getHostName(), 
                                              this.fClientInfo.getProcessName(), 
                                              this.getActualAgentName() ) );
        
                notifyListenersConnectionUp();
            }
            
            return reconnectInfo;
        } 
        catch (Exception e)
        {
            localConnection.tearDownConnection();
            throw e;
        }
    }
    
    /**
     * Like connectInternal, but queries the load balancer's reconnect list with the IP address and
     * the disconnecting flag. doInitialize always runs on that result. The info is returned
     * whether or not this connection ends up sending data.
     */
    AdvancedReconnectInfo connectInternalAdvanced( ServerInstanceLocator locator, boolean isDisconnecting )
        throws IOException, IsengardException, NoCollectorAvailableException, Exception
    {
        getFeedbackChannel().trace( sModule, "connectInternalAdvanced" );

        this.fServerLocator = locator;
        
        fConnectionInProgress = new IsengardClientConnection( getTransportConfig(), locator, getThreadFactory(), getFeedbackChannel() , this );
        
        IsengardClientConnection localConnection = fConnectionInProgress;
        
        try
        {
            // connect to the server, determine protocol version
            localConnection.connect();
            
            registerClassLoaders( localConnection.getPostOffice() ); 
            
            fInitialTimeslice = true;
            
            ILoadBalancer loadBalancer;
            AdvancedReconnectInfo reconnectInfo = null;
            int metrics = 0;

            synchronized(this)
            {
                this.fConnectedServer = new ConnectedServer(localConnection, getFailoverPolicy(), this.fServerLocator);
                this.fWatchdogCommandCount = 0;
            }

            try
            {
            	metrics = AgentShim.getAgent().IAgent_getMetricRecordingAdministrator().getMetricCount();
            }
            catch (AgentNotAvailableException anae)
            {
            	// nothing to do here
            }

            loadBalancer = (ILoadBalancer)MessageServiceFactory.getServiceSafe( localConnection.getPostOffice(),
                     loadBalancerClass==null ? (loadBalancerClass =classForName("com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancer") ) : loadBalancerClass );

            // Same wait-and-retry loop as in connectInternal.
            while (true)
            {
                try
                {
                    reconnectInfo = 
                         loadBalancer.getCollectorReconnectList(
                             this.fClientInfo.getHostName(), 
                             this.fClientInfo.getIPAddress(),
                             this.fClientInfo.getProcessName(),
                             this.fRequestedAgentName, 
                             metrics,
                             locator.getSocketType(),
                             isDisconnecting );

                    /**
                     * Catch the waiting exception and let the load balancer tell us how long we should wait.
                     */
                }
                catch (WaitException e)
                {
                    getFeedbackChannel().verbose( sModule,
                        getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( 
                                                  "Agent_Enterprise_Manager_Connection_Wait_Message",
                                                  String.valueOf( e.getWaitTime() ), 
                                                  getConnectedServer().getServerLocator().toString() ) );

                    if ( e.getWaitTime() > 0 )
                    {
                        try
                        {
                            Thread.sleep( e.getWaitTime() );
                        }
                        catch (InterruptedException e1)
                        {
                            // nothing to do here
                        }
                    }

                    continue;
                }

                break;
            }
                        
            // allowSend decides whether this connection is used for reporting or only kept open
            // without registering the agent.
            boolean sendData = reconnectInfo.getAllowSend();
            
            doInitialize( localConnection, loadBalancer, sendData) ;
            
            return reconnectInfo;
        } 
        catch (Exception e)
        {
            localConnection.tearDownConnection();
            throw e;
        }
    }
    
    /**
     * Always restarts recording, sets the sending flag, tells listeners the connection is up and
     * registers for load-balancer updates. The handshake, with okToDisconnect set to true, runs
     * only when sendData is true, so without it fAgentBridge and the actual name remain as they
     * were.
     */
    private void doInitialize(IsengardClientConnection localConnection, ILoadBalancer loadBalancer, boolean sendData) throws ConnectionException, EndpointNotFoundException, NoCollectorAvailableException {

    	fTransactionTraceController.restartRecording();
    	
        if (sendData) {

        	doInitialHandshake( localConnection, true, true );
        }
        
        setStartSendingData(sendData);
        
        notifyListenersConnectionUp();

        // Before any handshake has succeeded fActualAgentName is null, so the requested name is
        // used in the qualified name and in the log message.
        String agentName = (fActualAgentName == null) ? fRequestedAgentName : fActualAgentName;
        String qualifiedAgentName = getQualifiedAgentName( fClientInfo.getHostName(),
                fClientInfo.getProcessName(),
                agentName);

        // Load-balancer updates reach LoadBalancerNotificationListener, keyed by the qualified
        // name.
        LoadBalancerNotificationCallback loadBalancerCallback = 
                   new LoadBalancerNotificationCallback(localConnection.getPostOffice(), new LoadBalancerNotificationListener()); 
        loadBalancer.registerLoadBalancerNotification(loadBalancerCallback, qualifiedAgentName ); 

        getFeedbackChannel().info( sModule,
                getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( 
                                          "Agent_JIP_Protocol_Advanced_Connection_Successful_Message",
                                          getCurrentServer().toString(), 
                                          this.fClientInfo.getHostName(), 
                                          this.fClientInfo.getProcessName(), 
                                          agentName,
                                          String.valueOf(sendData)) );
    }
    
    /**
     * Get the qualified agent name for use with the load balancer query. 
     */
    private String getQualifiedAgentName(String agentHost, String agentProcess, String agentName)
    {
        // Parts are joined without escaping. Host "h1", process "p", and name "A" give "h1|p|A". A
        // "|" already inside a part is kept as is.
        final String SEPARATOR = "|";
        StringBuffer qualifiedAgentName = new StringBuffer();
        
        qualifiedAgentName.append(agentHost);
        qualifiedAgentName.append(SEPARATOR);
        qualifiedAgentName.append(agentProcess);
        qualifiedAgentName.append(SEPARATOR);
        qualifiedAgentName.append(agentName);
        
        return qualifiedAgentName.toString();
    }

    /**
     * Applies load-balancer updates only when their timestamp is newer than the failover policy's
     * current additional-server list. Equal or older timestamps are ignored.
     */
    private class LoadBalancerNotificationListener implements ILoadBalancerNotificationListener
    {
        public void noticeLoadBalancerUpdated(AdvancedReconnectInfo reconnectInfo)
            throws ConnectionException
        {
            // Timestamp order decides which update wins; arrival order does not.
            if ( reconnectInfo.getTimestamp() > fFailoverPolicy.getAdditionalFailoverServers().getTimestamp() )
            {
                // The authoritative server is kept, and only the additional servers are replaced
                // by the update.
                fFailoverPolicy.setAdditionalFailoverServers( fFailoverPolicy.getAuthoritativeServer(), reconnectInfo );
                // A change in allowSend always forces a reconnect. For example, sending true with
                // allowSend false gives a lost connection of true. With no change, a reconnect is
                // requested only when stayConnected is false.
                if ( shouldSendData() != reconnectInfo.getAllowSend() )
                {
                    fConnectionRunnable.setLostConnection( true );
                }
                else
                {
                    fConnectionRunnable.setLostConnection( !reconnectInfo.getStayConnected() );
                }                

                // Updated after the comparison above, which needs the old value.
                setStartSendingData( reconnectInfo.getAllowSend() );

                getFeedbackChannel().debug("Received allowed collectors list " + reconnectInfo.toString());
            }
        }

        /**
         * Closing of the notification needs no action here.
         */
        public void closing() throws ConnectionException
        {
        }
    }    

	/**
	 * Called for each new connection before any service lookup, under the monitor that also guards
	 * the map.
	 */
	private final synchronized void registerClassLoaders(PostOffice po)
	{
	    final PostOfficeHub poHub = po.getPostOfficeHub();
	    
        for(final Iterator iter = fClassLoaderMap.entrySet().iterator(); iter.hasNext();)
        {
            final Map.Entry entry = (Map.Entry)iter.next();
            poHub.registerClassLoader((ClassLoader)entry.getValue(), (String)entry.getKey());
        }
	}

	/**
	 * Acts only when the current server is connected. It logs the transport of the connection in
	 * progress, tears that connection down and clears the field. disconnect calls it directly.
	 */
	void serverWentAway()
    {
        getFeedbackChannel().trace( sModule, "serverWentAway" );

        synchronized( this )
        {
            if (isConnected())
            {
                getFeedbackChannel().warn( sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( 
                                                        "Agent_JIP_Protocol_Connection_Lost_Message",
                                                        fConnectionInProgress.getClientTransportString() ) );
                fConnectionInProgress.tearDownConnection();
                fConnectionInProgress = null;
            }
        }
        getFeedbackChannel().trace( sModule, "serverWentAway after tearing down connection" );
    }

    /**
     * Volatile, so harvest and the load-balancer listener see changes made on other threads.
     */
    void setStartSendingData( boolean shouldSend )
    {
        fShouldSendData = shouldSend;
    }
    
    boolean shouldSendData()
    {
        return fShouldSendData;
    }
    
    /**
     * Returns whether the reporting queue handled an item. harvest calls it until it returns
     * false. Any Throwable also yields false and is logged only when verbose logging is on.
     */
    boolean sendNextItem()
    {
        getFeedbackChannel().trace( sModule, "sendNextItem" );

        boolean isSuccessful = true;
        
        try
        {
            // The increment is done under the monitor that watchDog holds when it reads the count.
            synchronized (this)
            {
                fCommandCount++;
            }

            isSuccessful = fReportingQueue.handleNextAgentCommand();
        }
        catch ( Throwable t )
        {
            isSuccessful = false;

            if ( getFeedbackChannel().isVerboseEnabled(sModule) )
            {
                getFeedbackChannel().error( sModule, getStringLocalizer().IStringLocalizer_getLocalizedString( 
                                                         "Agent_JIP_Protocol_Reporter_Exception_Message" ) );  
                getFeedbackChannel().verbose( t );
            }
        }

        return isSuccessful;
    }

    /**
     * The field is set before negotiatedNameChanged runs, because that method reads
     * getActualAgentName rather than its argument.
     */
    void handleReceiveActualAgentName( String agentName )
    {
        fActualAgentName = agentName;
        negotiatedNameChanged( agentName );
        getFeedbackChannel().info(sModule, getStringLocalizer().IStringLocalizer_getFormattedLocalizedString( "Agent_JIP_Protocol_Actual_Agent_Name_Change_Message",
                                                 getActualAgentName() ) );
    }

    /**
     * Picks a stop or a start action according to isShutoff and queues it for all observers. The
     * final parameters let the anonymous actions capture them.
     */
    void tellObserversAboutMetricShutoff( final AgentMetric metric, final boolean isShutoff )
    {
        getFeedbackChannel().trace( sModule, "tellObserversAboutMetricShutoff : metric = " + metric.toString() + " ; isShutoff = " + isShutoff );
        // observers are notified asynchronously on the execution queue.
        
        ObserverAction action = null;
        
        if (isShutoff ) 
        { 
            action  =  
                new ObserverAction()
                { 
                    public void doAction(Object observer, Object /*NULL*/ actionArg) 
                    {
                        IServerConnectionObserver typedObserver = (IServerConnectionObserver)observer; 
                        typedObserver.agentControlStopReportingMetric(metric);
                    }
                }; 
        }
        else
        {
            action = 
           new ObserverAction()
            { 
                public void doAction(Object observer, Object /*NULL*/ actionArg) 
                {
                    IServerConnectionObserver typedObserver = (IServerConnectionObserver)observer; 
                    typedObserver.agentControlStartReportingMetric(metric);
                }
            }; 
        }
 
        asyncNotifyObservers( action ); 
    }

    /**
     * Picks an add or a remove action for the filter and queues it for the observers.
     */
    void tellObserversToUpdateTTFilter( final ITransactionTraceFilter filter, boolean add )
    {  
        ObserverAction action = null;
        
        if ( add )
        {
            getFeedbackChannel().trace( sModule, "tellObserversToAddTransactionTraceFilter" );
            action =  
            new ObserverAction()
            { 
                public void doAction(Object observer, Object /*NULL*/ actionArg) 
                {
                    IServerConnectionObserver typedObserver = (IServerConnectionObserver)observer; 
                    typedObserver.agentControlAddTTFilter(filter);
                }
            }; 
        }
        else
        {
            getFeedbackChannel().trace( sModule, "tellObserversToRemoveTransactionTraceFilter" );
            action = 
           new ObserverAction()
            { 
                public void doAction(Object observer, Object /*NULL*/ actionArg) 
                {
                    IServerConnectionObserver typedObserver = (IServerConnectionObserver)observer; 
                    typedObserver.agentControlRemoveTTFilter(filter);
                }
            }; 
        }
 
        asyncNotifyObservers( action ); 
    }
    
    /**
     * Every observer receives the new reporting state on the execution queue.
     */
    void tellObserversAboutEnablingChange( final boolean isEnabled )
    {
        getFeedbackChannel().trace( sModule, "tellObserversAboutEnablingChange : isEnabled = " + isEnabled );

        asyncNotifyObservers( 
            new ObserverAction()
            {
                public void doAction(Object observer, Object /*NULL*/ actionArg) 
                {
                    IServerConnectionObserver typedObserver = (IServerConnectionObserver)observer;
                    typedObserver.agentControlSetReportingState( isEnabled ); 
                }
            }
        ); 
    }

    /**
     * Every observer receives the count of failed connection cycles on the execution queue.
     */
    void tellObserversAboutFailedConnectionCycle( final int cycleCount )
    {
        getFeedbackChannel().trace( sModule, "tellObserversAboutFailedConnectionCycle" );

        asyncNotifyObservers( 
            new ObserverAction()
            {
                public void doAction(Object observer, Object /*NULL*/ actionArg) 
                {
                    IServerConnectionObserver typedObserver = (IServerConnectionObserver)observer;
                    typedObserver.serverConnectionCycleFailed( cycleCount ); 
                }
            }
        ); 
    }

    IServerFailoverPolicy getFailoverPolicy()
    {
        return fFailoverPolicy;
    }

    IModuleFeedbackChannel getFeedbackChannel() 
    {
        return fFeedbackChannel;
    }

    IStringLocalizer getStringLocalizer() 
    {
        return fLocalizer;
    }

    ServerInstanceLocator getCurrentServer()
    {
        return fServerLocator;
    }

    public TransportConfiguration getTransportConfig()
    {
        return fTransportConfig;
    }
    
    private IThreadFactory getThreadFactory() 
    {
        return fThreadFactory;
    }

    /**
     * The action runs later on the execution queue thread, wrapped in AsyncObserverCallback, so
     * observers never run under this object's monitor.
     */
    void asyncNotifyObservers( ObserverAction action )
    {
        getExecutionQueue().IExecutionQueue_addExecutableItem(new AsyncObserverCallback( this, action ));
    }

    /**
     * Runs the action on the caller's thread with a null argument.
     */
    void syncNotifyObservers( ObserverAction action )
    {
        fClientObservers.forEachObserverDo( action, null );
    }

    public String getActualAgentName() 
    {
        return fActualAgentName;
    }

    /**
     * When a name has already been negotiated, the new listener is sent the current name at once
     * through the execution queue, so it does not wait for the next change.
     */
    public synchronized void addNegotiatedNameChangeListener( INameChangeListener listener )
    {
        fNameChangeListeners.add(listener);
        if (fActualAgentName != null)
            fExecutionQueue.IExecutionQueue_addExecutableItem(new NotifyNameChange(listener, fActualAgentName));
    }

    public synchronized void removeNegotiatedNameChangeListener( INameChangeListener listener)
    {
        fNameChangeListeners.remove(listener);
    }

    /**
     * Renames the agent and queues one NotifyNameChange per listener. The value sent is
     * getActualAgentName() rather than name; both callers set fActualAgentName first, so the two
     * match. When the agent cannot be obtained, the error is reported and only the agent rename is
     * skipped.
     */
    public synchronized void negotiatedNameChanged( String name )
    {
        // Update the agent's name, which is also used for naming the agent log file
        EnterpriseAgent agent = null;

        try
        {
            agent = (EnterpriseAgent)AgentShim.getAgent();
        }
        catch (AgentNotAvailableException anae)
        {
            AgentShim.handleError( "AutoNamingRollingFileAppender: Unable to access Introscope Agent.  Auto Naming of the Introscope Agent logfile will be disabled", anae );
        }

        if ( agent != null ) 
            agent.setAgentName( this.getActualAgentName() );

        // Iterated under the monitor; each listener gets its own queued item.
        for ( Iterator i = fNameChangeListeners.iterator(); i.hasNext();)
            fExecutionQueue.IExecutionQueue_addExecutableItem(new NotifyNameChange((INameChangeListener) i.next(), this.getActualAgentName()));
    }

    /**
     * Queued; the command holds the bridge reference current at this moment.
     */
    public void reportTransactions(TransactionComponentData[] data)
    {
        getFeedbackChannel().trace( sModule, "reportTransactions" );

        addToReportingQueue( new TransactionAgentCommand(fAgentBridge, data) );
    }

    /**
     * Runs on the caller's thread and bypasses both the queue and the sending flag. Exceptions
     * propagate to the caller.
     */
    public void reportTransactionsINTERNAL( TransactionComponentData[] data ) throws Exception
    {
        new TransactionAgentCommand(fAgentBridge, data).handleAgentCommand();
    }


    /**
     * Adds blamed bindings derived from the timesliced metrics and aggregates repeated
     * special-case metrics. The result is queued as one command. When aggregation throws, the raw
     * and blamed arrays are simply concatenated instead.
     */
    public void reportTimeslice(AgentMetric[] newMetrics,  
                                AgentMetricData[] timeslicedMetrics, 
                                AgentMetric[] deadMetrics,
                                boolean sendingRawDataPointsWithBlame )
    { 
    	getFeedbackChannel().trace(sModule, "reportTimeslice, initial timeslice=" + sendingRawDataPointsWithBlame);
    	
    	// blamed metric bindings are derived from the timesliced metrics here
        AgentMetricData[] blamedTimeslicedMetrics = 
        	fMetricConverter.generateBlamedMetricBindingsNonSync(getFeedbackChannel(), timeslicedMetrics);
        
        AgentMetricData[] allbindings = null;
        try
        {
        	allbindings = getAllBindings(timeslicedMetrics, blamedTimeslicedMetrics);
        }
        catch (Exception e)
        {
        	fFeedbackChannel.error( "An error occurred while filtering metrics" );
        	fFeedbackChannel.verbose(e);
        	// The fallback skips aggregation, but getAllBindings may already have written nulls or
        	// aggregated entries into timeslicedMetrics before failing.
        	allbindings = (AgentMetricData[])ArrayUtilities.append(timeslicedMetrics, blamedTimeslicedMetrics, 
              		agentMetricDataClass == null ? (agentMetricDataClass = classForName("com.dorratra.introscope.spec.metric.AgentMetricData")):agentMetricDataClass );
        }
        
        addToReportingQueue( new TimesliceAgentCommand(fAgentBridge, allbindings, deadMetrics, sendingRawDataPointsWithBlame) );
    }

     /**
      * Rewrites timeslicedMetrics in place. For [A1, B, A2, A3], where A is an aggregating
      * counter, A2 and A3 become null (two aggregated away) and position 0 gets the combined A.
      * The result is [Aagg, B] followed by the blamed bindings. Metrics of other types pass
      * through untouched.
      */
     private AgentMetricData[] getAllBindings(AgentMetricData[] timeslicedMetrics, AgentMetricData[] blamedTimeslicedMetrics)
     {
    	 Map/*<AgentMetric, CachedTimesliceInfo>*/ metricToTimeslices = null;
    	 
         AgentMetricData[] allbindings = null;
   
         int nAggregatedAway = 0;
  

         /*
          * collect the values of special-case metrics that were reported
          * more than once, keeping only the first entry of each metric
          */ 
         for (int i = 0; i < timeslicedMetrics.length; i++)
         {
             ATimeslicedValue val = timeslicedMetrics[i].getTimeslicedValue();
             
             if (isSpecialCaseTimeslice( val ))
             {
            	 
                 // The map is created only when a special-case metric occurs at all.
                 if (metricToTimeslices == null)
                 {
                     // created only when needed
                     metricToTimeslices = new HashMap(2);
                 }

	             AgentMetric metric = timeslicedMetrics[i].getAgentMetric();
	             CachedTimesliceInfo info = (CachedTimesliceInfo)metricToTimeslices.get( metric );
	             if (info == null)
	             {
	                 // The first occurrence of a metric fixes the slot for the aggregate, the
	                 // frequency source and the value class that is checked later.
	                 info = new CachedTimesliceInfo(i, timeslicedMetrics[i], val.getClass());
	                 metricToTimeslices.put( metric, info );
	             }
	             else
	             {
	                 // this doesn't need to be added to the new list, as it has been covered already
	                 nAggregatedAway++;
	                 timeslicedMetrics[i] = null;
	             }
	
	             // Every occurrence, the first included, adds its value to the aggregation list.
	             info.timeslices.add( val );
             }
         }

         
         // With no repeats, every special-case metric appeared once and is sent unchanged; the map
         // is then not used.
         if (nAggregatedAway == 0)
         {
             allbindings = 
                (AgentMetricData[])ArrayUtilities.append( timeslicedMetrics, blamedTimeslicedMetrics,
                		agentMetricDataClass == null ? (agentMetricDataClass = classForName("com.dorratra.introscope.spec.metric.AgentMetricData")):agentMetricDataClass );
         }
         else         
         {
             //for each thing in the map, combine them and put the results in the right position
             Iterator it = (metricToTimeslices.values()).iterator();
             while (it.hasNext())
             {
                 CachedTimesliceInfo info = (CachedTimesliceInfo)it.next();
                 ATimeslicedValue newVal = info.aggregate();
                 // The aggregate keeps the metric and the frequency of the first occurrence.
                 AgentMetricData newData = new AgentMetricData(info.metric.getAgentMetric(), info.metric.getFrequency(), newVal);
                 timeslicedMetrics[info.position] = newData;
             }
             
             // For 4 timesliced entries with 2 aggregated away and 3 blamed entries, the new array
             // holds 2 + 3 = 5 entries.
             int timesliceLength = timeslicedMetrics.length - nAggregatedAway;
             int newSize = timesliceLength + blamedTimeslicedMetrics.length;
             allbindings = new AgentMetricData[newSize];
             // skip the entries which were aggregated away
             int destIndex = 0;
             // Compaction keeps the original order and skips the nulled slots.
             for (int i = 0 ; i < timeslicedMetrics.length; i++)
             {
                 if ( timeslicedMetrics[i] != null )
                 {
                     allbindings[destIndex++] = timeslicedMetrics[i];
                 }
             }
             System.arraycopy(blamedTimeslicedMetrics, 0, allbindings, destIndex, blamedTimeslicedMetrics.length);
         }
         return allbindings; 
     }
     
     /*
      *  special cased types will get aggregated before sending to the server 
      */
     private boolean isSpecialCaseTimeslice(ATimeslicedValue val)
     {
         // Only the aggregating fluctuating counter type is combined before sending.
         return (val.getType() == MetricTypes.kIntegerAggregatingFluctuatingCounter );
     }
     
     /**
      * Sends the given bindings at once on the caller's thread, without aggregation, blame
      * conversion or queueing.
      */
     public void reportTimesliceINTERNAL(AgentMetric[] newMetrics,  
	                                        AgentMetricData[] timeslicedBindings, 
	                                        AgentMetric[] deadMetrics,
                                            boolean sendingRawDataPointsWithBlame) throws Exception
    {
        new TimesliceAgentCommand(fAgentBridge, timeslicedBindings, deadMetrics, sendingRawDataPointsWithBlame).handleAgentCommand();
    }

    /**
     * The requested name is updated at once, so later handshakes and load-balancer queries use it.
     * The rename itself goes through the reporting queue together with the actual name current at
     * call time.
     */
    public void reportClientNameChange(String newName)
    {
        getFeedbackChannel().trace( sModule, "reportClientNameChange" );

        fRequestedAgentName = newName;

        addToReportingQueue( new RenameAgentCommand( fAgentBridge, fRequestedAgentName, getActualAgentName(),
                                                     fClientInfo, 
                                                     getFeedbackChannel(), getStringLocalizer() ) );
    }

    /**
     * The callback is told only after the bridge call returns without throwing. A failure leaves
     * it uncalled.
     */
    public void reportDynamicInstrumentationStatusChanged(final int newStatus, final IReportQueueCallback callback)
    {
        getFeedbackChannel().trace( sModule, "reportDynamicInstrumentationStatusChange" );

        addToReportingQueue( new IAgentCommand()
            {
                public void handleAgentCommand() throws Exception
                {
                    fAgentBridge.handleClientDynamicStatusChanged( newStatus );
                    callback.noticeSuccess();
                }
            } );
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, keeping it
     * as the cause, so the lazy class lookups need no throws clause.
     */
    static Class classForName(String name)
    {
      try
      {
         return Class.forName(name);
      }
      catch (ClassNotFoundException cnfe)
      {
         throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(cnfe);
      }
    }

    /**
     * A null command is logged and rejected with false. Otherwise the wrapper holds the bridge
     * reference current now.
     */
    public boolean addToCommandQueue( IAgentBridgeCommand command )
    {
        if (command != null)
        {
            AgentCommandBridgeWrapper wrapper = new AgentCommandBridgeWrapper(command, fAgentBridge);
            return fCommandQueue.add( wrapper );
        }
        else
        {
            getFeedbackChannel().debug( sModule, "Attempt to queue null command ignored." );
            return false;
        }
    }

    /**
     * Runs a bridge command against the service captured when it was queued. It reports completion
     * code 1 without running when that service is null, 2 before rethrowing an exception and 0
     * after success.
     */
    private static class AgentCommandBridgeWrapper implements IConsolidatedAgentCommand
    {
        private final IAgentBridgeCommand fAgentBridgeCommand;
        private final IAgentBridgeService fService;

        public AgentCommandBridgeWrapper( IAgentBridgeCommand agentBridgeCommand, IAgentBridgeService service )
        {
            Assertion.wilyAssert( agentBridgeCommand != null, "Command is null" );

            fAgentBridgeCommand = agentBridgeCommand;
            fService = service;
        }

        public void handleAgentCommand() throws Exception
        {
            if ( fService == null )
            {
                fAgentBridgeCommand.onAgentCommandCompletion( 1 );
                return;
            }

            try
            {
                fAgentBridgeCommand.handleAgentCommand(fService);
            }
            catch (Exception exception)
            {
                // something bad has happened
                fAgentBridgeCommand.onAgentCommandCompletion( 2 );
                throw exception;
            }
            fAgentBridgeCommand.onAgentCommandCompletion( 0 );
        }

        /**
         * Merges the other command into this one only when the wrapped command is consolidable;
         * otherwise the call does nothing.
         */
        public void add( IConsolidatedAgentCommand command )
        {
            if ( fAgentBridgeCommand instanceof IConsolidableAgentCommand )
                ((IConsolidableAgentCommand)fAgentBridgeCommand).merge(command.getConsolidableAgentCommand());
        }

        /**
         * Returns null for commands that cannot be consolidated.
         */
        public IConsolidableAgentCommand getConsolidableAgentCommand()
        {
            if ( fAgentBridgeCommand instanceof IConsolidableAgentCommand )
                return (IConsolidableAgentCommand)fAgentBridgeCommand;
            return null;
        }

    }
    
    /**
     * Same completion and merge rules as AgentCommandBridgeWrapper, applied to app-map service
     * commands.
     */
    private static class AgentCommandAppMapServiceWrapper implements IConsolidatedAgentCommand
    {
        private final IAppMapAgentServiceCommand fAgentCommand;
        private final IAppMapAgentService fService;
        
        public AgentCommandAppMapServiceWrapper( IAppMapAgentServiceCommand agentCommand, IAppMapAgentService service )
        {
        	Assertion.wilyAssert( agentCommand != null, "Command is null" );

        	fAgentCommand = agentCommand;
            fService = service;        	
        }
        
        public void handleAgentCommand() throws Exception
        {
            if ( fService == null )
            {
                fAgentCommand.onAgentCommandCompletion( 1 );
                return;
            }

            try
            {
                fAgentCommand.handleAgentCommand(fService);
            }
            catch (Exception exception)
            {
                // something bad has happened
            	fAgentCommand.onAgentCommandCompletion( 2 );
                throw exception;
            }
            fAgentCommand.onAgentCommandCompletion( 0 );       	
        }
        
        public void add( IConsolidatedAgentCommand command )
        {
            if ( fAgentCommand instanceof IConsolidableAgentCommand )
                ((IConsolidableAgentCommand)fAgentCommand).merge(command.getConsolidableAgentCommand());
        }
        
        
        public IConsolidableAgentCommand getConsolidableAgentCommand()
        {
            if ( fAgentCommand instanceof IConsolidableAgentCommand )
                return (IConsolidableAgentCommand)fAgentCommand;
            return null;
        }

    }


    /**
     * A null command is logged and rejected with false. Otherwise it is wrapped with the app-map
     * service reference current now.
     */
    public boolean addToCommandQueue(IAppMapAgentServiceCommand command)
    {
        if (command != null)
        {
            AgentCommandAppMapServiceWrapper wrapper = new AgentCommandAppMapServiceWrapper(command, fAppMapAgentService);
            return fCommandQueue.add( wrapper );
        }
        else
        {
            getFeedbackChannel().debug( sModule, "Attempt to queue null command ignored." );
            return false;
        }
    }

    private IExecutionQueue getExecutionQueue() {
        return fExecutionQueue; 
    }

	/**
	 * Queued, so the shutoff reaches the bridge in order with the other reported items.
	 */
	public void setMetricShutoffState(final AgentMetric metric, final boolean isShutoff) {
		getFeedbackChannel().trace( sModule, "setMetricShutoffState" );
        addToReportingQueue( new IAgentCommand()
            {
                public void handleAgentCommand() throws Exception
                {
                    fAgentBridge.setMetricShutoffState(metric, isShutoff);
                }
            } );		
	}

	/**
	 * New data is harvested only while sending is allowed. Items already queued are drained either
	 * way until sendNextItem returns false. The method always returns true.
	 */
	public boolean harvest() {
		

            if (shouldSendData()) {
            
                // The first harvest after a connection attempt is marked as the initial timeslice.
                fHarvester.harvest(MasterClock.currentTimeMillis(), fInitialTimeslice);

                fInitialTimeslice = false;
            }

            boolean keepSending = true;
            
            while (keepSending) {

                keepSending = sendNextItem();
            }
			return true;
	}

	public long getAgentHarvestTimeMillis() {
		return fHarvester.getHarvestPeriodInMillis();
	}

	/**
	 * Runs under the monitor that guards both counters. When no reporting item has been drained
	 * since the last run, the connected server is forced to disconnect. Each run then records the
	 * current count as the new baseline.
	 */
	public synchronized void watchDog()
	{            
		ConnectedServer server = getConnectedServer();
		
		if (server != null && server.isConnected() )
		{
			if ( fWatchdogCommandCount == this.fCommandCount )
			{
				getFeedbackChannel().warn( "Enterprise Manager responding too slowly, disconnecting" );
				server.forceDisconnect();
			}
			
			fWatchdogCommandCount = fCommandCount;
		}
	}
	
	/**
	 * Tells the caller of reportDynamicInstrumentationStatusChanged that the server accepted the
	 * change.
	 */
	public interface IReportQueueCallback
	{
		public void noticeSuccess();
	}
	
	/**
	 * Notify a name change
	 */
	private class NotifyNameChange implements IExecutableItem {
	
		/**
		 * The listener and the name are fixed when the item is created, so a later name change
		 * does not alter an item already queued.
		 */
		private final INameChangeListener fListener;
		private final String fName;
		
		public NotifyNameChange(INameChangeListener listener, String name) {
			
			fListener = listener;
			fName = name;
		}
		
		/**
		 * Always true, so a queued notification is never skipped.
		 */
		public boolean IExecutableItem_shouldStillExecute() {
			
			return true;
		}
		
		/**
		 * Nothing needs undoing when execution is aborted.
		 */
		public void IExecutableItem_executionAborted() {}
		
		public void IExecutableItem_execute() {
			
			 fListener.INameChangeListener_nameChanged(fName);
		}
	
	}

    /**
     * Per special-case metric, holds the slot of its first occurrence, that first data item, the
     * runtime class of its value and all of its values in order.
     */
    private static class CachedTimesliceInfo
    {
        List/*<ATimeslicedValue>*/ timeslices = new ArrayList(2);
        int position;
        AgentMetricData metric;
        Class specificType;

        CachedTimesliceInfo(int position, AgentMetricData metric, Class specificType)
        {
            this.position = position;
            this.metric = metric;
            this.specificType = specificType;
        }

        /**
         * Asserts that the first value's class equals IntegerTimeslicedValue exactly, so a
         * subclass fails the check.
         */
        ATimeslicedValue aggregate()
        {
            // only integer values can be aggregated
            Assertion.wilyAssert( specificType.equals( integerTimeslicedValueClass == null ? ( integerTimeslicedValueClass = classForName("com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue")):integerTimeslicedValueClass), "Illegal type: can't aggregate" );        
            return aggregateIntVals();
        }

        /**
         * Combines the values: start and end are the latest start and stop times, counts and
         * values are summed, and min and max span all entries. Data counts as absent only when
         * every entry has none. Entries of other classes are skipped. The type comes from the last
         * integer entry.
         */
        IntegerTimeslicedValue aggregateIntVals()
        {
            long startTime = 0;
            long endTime = 0;
            long dataPointCount = 0;
            boolean dataIsAbsent = true;
            int val = 0;
            int min = Integer.MAX_VALUE;
            int max = Integer.MIN_VALUE;
            // Taken from the last integer entry, and only its type is used.
            IntegerTimeslicedValue example = null;

            for (Iterator it = timeslices.iterator(); it.hasNext();)
            {
                Object obj = it.next();
                if (obj instanceof IntegerTimeslicedValue)
                {
                    IntegerTimeslicedValue iVal = (IntegerTimeslicedValue) obj;
                    example = iVal;
                    // Both times begin at 0 and keep the maximum. For [1000–1500] and [1200–1700],
                    // the result is start 1200 and end 1700.
                    if (iVal.getStartTimestampInMillis() > startTime)
                    {
                        startTime = iVal.getStartTimestampInMillis();
                    }

                    if (iVal.getStopTimestampInMillis() > endTime)
                    {
                        endTime = iVal.getStopTimestampInMillis();
                    }

                    dataPointCount += iVal.getDataPointCount();

                    dataIsAbsent &= iVal.dataIsAbsent();

                    // For values 3 and 5 with minimums 1 and 0 and maximums 2 and 4, the result is
                    // value 8, minimum 0 and maximum 4.
                    val += iVal.getValue();

                    min = Math.min(min, iVal.getMinimum());

                    max = Math.max(max, iVal.getMaximum());
                }
            }

            // The combined value carries the empty blame stack snapshot.
            return new IntegerTimeslicedValue(example.getType(),
                startTime,
                endTime,
                BlameStackSnapshot.kEmptyBlameStackSnapshot,
                dataPointCount,
                dataIsAbsent,
                val,
                min,
                max);
        }
    }   
}
