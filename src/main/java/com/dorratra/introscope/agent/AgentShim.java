package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.exception.ExceptionProcessor;
import com.dorratra.introscope.agent.runtime.NativeConcreteAgentFactory;
import com.dorratra.introscope.agent.trace.EmptyMethodTracer;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.security.ProtectionDomain;
import java.text.DateFormat;
import java.util.Date;

/**
 * Process-wide front for the agent: probe entry points route through here and fall back to no-op
 * results whenever the delegate agent is missing or still being created.
 */
public class AgentShim implements IAgentShim {

    private static AgentShim sSingletonAgentShim;
    private static IParameterizedMethodTracer sDesperationTracer;

    private AgentShimFeedbackChannel fFeedbackChannel;
    private String fMainClassName;
    private volatile IAgent fDelegate;
    /** The delegate while it initializes, seen only by the thread that creates it. */
    private IAgent fInitializingDelegate;
    /**
     * Per thread flag set while that thread builds the delegate, so instrumentation triggered by
     * the build itself returns early instead of recursing into agent creation.
     */
    private static ThreadLocal fDelegateCreationInProgress = new ThreadLocal() {
            protected Object initialValue() {
                return Boolean.FALSE;
            }
        };
    private boolean fDelegateCreationHasFailed;
    private static boolean fDebug_ForceAgentNotAvailable = false;

    /**
     * Kept so the failure can be reported once a feedback channel exists, since none is available
     * during static initialization.
     */
    private static Throwable sExceptionCapturedDuringDesparationTracerCreation;
    static {
		try {
			// Fallback tracer handed to probes whenever a real tracer cannot be loaded.
			sDesperationTracer = new EmptyMethodTracer();
		}
			catch(Throwable t){
				try {
					sExceptionCapturedDuringDesparationTracerCreation = t;
				}
				catch(Throwable ti){
				}
		}
	}
    
    private static void reportStaticInitializationExceptions(IModuleFeedbackChannel feedback){
    	if (sExceptionCapturedDuringDesparationTracerCreation != null) {
    		feedback.error(sExceptionCapturedDuringDesparationTracerCreation);
    	}
    }

    /**
     * Returns an empty string rather than throwing, because it is used inside error reporting that
     * must not fail.
     */
    private static String safeGetTimestamp()
    {
        try {
            DateFormat format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.LONG );
            if(format == null) {
                return("");
            }
            return(format.format(new Date()));
        }
        catch(Throwable t) {
            return("");
        }
    }

    public static IAgentShim getAgentShim() {
        return getAgentShim( null );
    }

    public static IAgentShim getAgentShim( String pMainClassName ) {
        return internalGetAgentShim( pMainClassName );
    }

    public static IAgent getAgent() throws AgentNotAvailableException {
        return getAgentShim().IAgentShim_getAgent();
    }

    public static IAgent getAgent( String pMainClassName ) throws AgentNotAvailableException {
        return getAgentShim( pMainClassName ).IAgentShim_getAgent();
    }

    /**
     * Unsynchronized first check; the synchronized create method checks again so only one shim is
     * ever built.
     */
    private static AgentShim internalGetAgentShim( String pMainClassName ) {
        if ( sSingletonAgentShim == null ) {
            createAgentShim( pMainClassName );
        }
        return sSingletonAgentShim;
    }

    /**
     * Failures are printed to standard error and swallowed, leaving the singleton null for callers
     * to handle.
     */
    private static synchronized void createAgentShim( String pMainClassName ) {
        try {
            if ( sSingletonAgentShim == null ) {
                sSingletonAgentShim = doCreateAgentShim( pMainClassName );
            }
        }
        catch( ThreadDeath td ) {
            // ThreadDeath is rethrown throughout this class so thread stops still work; every
            // other Throwable is contained.
            throw td;
        }
        catch( Throwable t ) {
            try {
                if (AInstrumentationHelper.isValidate()){
                    AInstrumentationHelper.getValidationFeedbackChannel().error(safeGetTimestamp() + " [ERROR] [IntroscopeAgent] " + "Unable to create AgentShim", t);
                }
                System.err.println( safeGetTimestamp() + " [ERROR] [IntroscopeAgent] " + "Unable to create AgentShim");
                t.printStackTrace( System.err );
            }
            catch( ThreadDeath td ) {
                /* let ThreadDeath exceptions bubble up to the runtime */
                throw td;
            }
            catch( Throwable t2 ) {
                /* don't let message logging exceptions from happening */
            }
        }
    }

    /**
     * One interrupt is tolerated and the constructor retried; a second aborts creation.
     */
    private static AgentShim doCreateAgentShim( String pMainClassName ) throws AgentNotAvailableException {
        boolean caughtInterrupted = false;
        AgentShim agentShim = null;
        while(agentShim == null){   //Loop will execute exactly once unless a thread interrupts are detected
            try{
                agentShim = new AgentShim( pMainClassName );
            }catch(InterruptedException ie){
                if (caughtInterrupted) {
                    throw new AgentNotAvailableException("The thread was interrupted multiple times while creating the AgentShim.  The Agent will not run.");
                }else{
                    caughtInterrupted = true;
                }
            }
        }
        if (caughtInterrupted) {
            // Restores the interrupt swallowed by the retry so callers still see it.
            Thread.currentThread().interrupt(); //Restore interrupted state so that callers can catch it and clean up
        }
        return agentShim;
    }

    public static void handleError( String pMessage, Throwable pThrowable ) {
        try {
            AgentErrorReporter.safeReportError( getAgentShim().IAgentShim_getModuleFeedback(), pMessage, pThrowable );
        }
        catch( ThreadDeath td ) {
            /* let ThreadDeath exceptions bubble up to the runtime */
            throw td;
        }
        catch( Throwable oops ) {
            /* don't let message logging exceptions from happening */
        }
    }

    public static void handleDebug( String pMessage, Throwable pThrowable ) {
        try {
            AgentErrorReporter.safeReportDebug( getAgentShim().IAgentShim_getModuleFeedback(), pMessage, pThrowable );
        }
        catch( ThreadDeath td ) {
            /* let ThreadDeath exceptions bubble up to the runtime */
            throw td;
        }
        catch( Throwable oops ) {
            /* don't let message logging exceptions from happening */
        }
    }

    /**
     * Assigns the static debug flag, so creating a shim clears any earlier forced-unavailable
     * setting.
     */
    private AgentShim( String pMainClassName ) throws InterruptedException {
        fDebug_ForceAgentNotAvailable = false;

        try {
            fMainClassName = pMainClassName;
            fDelegate = null;
            fDelegateCreationHasFailed = false;
            
            fFeedbackChannel = new AgentShimFeedbackChannel();

            reportStaticInitializationExceptions(fFeedbackChannel);
        }
        catch( ThreadDeath td ) {
            /* let ThreadDeath exceptions bubble up to the runtime */
            throw td;
        }
        catch( Throwable t ) {
            try {
                System.err.println( safeGetTimestamp() + " [ERROR] [IntroscopeAgent] " + "A problem occurred while attempting to initialize");
                t.printStackTrace( System.err );
            }
            catch( ThreadDeath td ) {
                /* let ThreadDeath exceptions bubble up to the runtime */
                throw td;
            }
            catch( Throwable t2 ) {
                /* don't let message logging exceptions from happening */
            }
        }
    }

    /**
     * Returns null while forced unavailable or while this thread is creating the delegate; after a
     * failed creation it never retries.
     */
    private final IAgent getDelegateAgent() {
        if ( fDebug_ForceAgentNotAvailable ) {
            return null;
        }
        if ( fDelegate != null ) {
            return fDelegate;
        }
        // Stops reentry when code run during delegate creation asks for the agent again on the
        // same thread.
        if ( fDelegateCreationInProgress.get() == Boolean.TRUE ) {
            return fInitializingDelegate;
        }
        if (fDelegateCreationHasFailed)
        {
            return fDelegate;
        }
        return createDelegate( fMainClassName );
    }

    /**
     * Synchronized so only one thread builds the delegate; the checks repeat because another
     * thread may have finished or failed while this one waited.
     */
    private final synchronized IAgent createDelegate( String pMainClassName ) {
        if ( fDelegate != null ) {
            return fDelegate;
        }
        if (fDelegateCreationHasFailed)
        {
            return fDelegate;
        }
        // Set before creation and cleared in finally so the flag never stays set after an
        // exception.
        fDelegateCreationInProgress.set(Boolean.TRUE);
        try {
            doCreateDelegate( pMainClassName );
        }
        catch( ThreadDeath td ) {
            /* let ThreadDeath exceptions bubble up to the runtime */
            throw td;
        }
        catch( Throwable t ) {
            if (AInstrumentationHelper.isValidate()){
                AInstrumentationHelper.getValidationFeedbackChannel().error("A problem occurred while attempting to create the delegate agent", t);
            }
            try {
                // Stops buffered asynchronous logging so the error below is written directly now
                // that no delegate will take the buffer.
                fFeedbackChannel.removeAsyncLoggingFromHeartbeat();
                fFeedbackChannel.setShouldBuffer(false);
                handleError( "A problem occurred while attempting to create the delegate agent", t );
            }
            catch( ThreadDeath td2 ) {
                /* let ThreadDeath exceptions bubble up to the runtime */
                throw td2;
            }
            catch( Throwable ti ) {
                /* don't let message logging exceptions from happening */
            }
            // Marks creation as permanently failed; later calls return the null delegate without
            // retrying.
            fDelegateCreationHasFailed = true;
        }
        finally {
            fDelegateCreationInProgress.set(Boolean.FALSE);
        }
        return fDelegate;
    }

    /**
     * Each phase, construction then initialization, retries once after an interrupt; the interrupt
     * count is shared, so one interrupt in each phase aborts.
     */
    private void doCreateDelegate( String pMainClassName ) throws Throwable {
        boolean caughtInterrupted = false;
        EnterpriseAgent delegateAgent = null;
        boolean completed = false;
        while (!completed) { //Loop will execute exactly once unless a thread interrupts are detected
            try {
                delegateAgent = NativeConcreteAgentFactory.newConcreteAgent(fFeedbackChannel, pMainClassName);
                // The delegate field is set only after postConstructionInitialize finishes, so
                // other threads never see a partly initialized agent.
                fInitializingDelegate = delegateAgent.createAgentWrapper(delegateAgent);
                //If an interrupt is caught in either of the above two lines, then it will be resumed in the catch block, so set completed to true.
                completed = true;
            } catch (InterruptedException ie) {
                if (caughtInterrupted) {
                    fFeedbackChannel.error("The thread was interrupted multiple times while creating the Agent.  The Agent will not run.");
                    fFeedbackChannel.debug(ie);
                    throw new AgentNotAvailableException();
                } else {
                    fFeedbackChannel.info("The thread was interrupted while creating the Agent.  Agent creation will be retried.");
                    caughtInterrupted = true;
                }
            }
        }
        completed = false;
        while (!completed) { //Loop will execute exactly once unless a thread interrupts are detected
            try {
                delegateAgent.postConstructionInitialize();
                //Set completed to true
                completed = true;
            } catch (InterruptedException ie) {
                if (caughtInterrupted) {
                    // Clears the partly initialized delegate so it is not handed out.
                    fDelegate = null;
                    fFeedbackChannel.error("The thread was interrupted multiple times while initializing the Agent.  The Agent will not run.");
                    fFeedbackChannel.debug(ie);
                    throw new AgentNotAvailableException();
                } else {
                    fFeedbackChannel.info("The thread was interrupted while initializing the Agent.  Agent initialization will be retried.");
                    caughtInterrupted = true;
                }
            }
        }
        fDelegate = fInitializingDelegate;
        if (caughtInterrupted) {
            Thread.currentThread().interrupt(); //Restore interrupted state so that the thread can catch it and try to clean up
        }
    }

    /**
     * Falls back to the shim's own channel until a delegate exists.
     */
    public final IModuleFeedbackChannel IAgentShim_getModuleFeedback() {
        IAgent delegateAgent = getDelegateAgent();
        if ( delegateAgent != null ) {
            return delegateAgent.IAgent_getModuleFeedback();
        }
        return fFeedbackChannel;
    }

    public final IAgent IAgentShim_getAgent() throws AgentNotAvailableException {
        IAgent delegateAgent = getDelegateAgent();
        if ( delegateAgent == null ) {
            // Returns null instead of throwing during this thread's own delegate creation, which
            // probe callers expect.
            if ( fDelegateCreationInProgress.get() == Boolean.TRUE ) {
                return null;
            }
            throw new AgentNotAvailableException();
        }
        return delegateAgent;
    }
    
    /**
     * Reports every metric as shut off while no delegate exists.
     */
    public boolean IAgentShim_isMetricShutOff( AgentMetric pMetric) {
    		IAgent delegateAgent = getDelegateAgent();
    		if ( delegateAgent != null ) {
    			return delegateAgent.IAgent_isMetricShutOff(pMetric);
    		} 
    		return true;
    	}

    // Test interface begins here

    public final void debug_forceAgentNotAvailable( boolean pForceAgentNotAvailable ) {
        fDebug_ForceAgentNotAvailable = pForceAgentNotAvailable;
    }

    // Class Probe.Builder utility interface begins here

    public static final void ProbeBuilderEntryPoint_initializeAgentShim( String pMainClassName ){
        // Skipped on the thread already creating the delegate to avoid recursive initialization.
        if ( fDelegateCreationInProgress.get() == Boolean.FALSE ) {
            try {
                AgentShim singleton = internalGetAgentShim( pMainClassName );
                if ( singleton != null ) {
                    singleton.getDelegateAgent();
                }
            }
            catch( ThreadDeath td ) {
                /* let ThreadDeath exceptions bubble up to the runtime */
                throw td;
            }
            catch( Throwable t ) {
                try {
                    handleError( "A problem occurred while initializing the Agent shim", t );
                }
                catch( ThreadDeath td ) {
                    /* let ThreadDeath exceptions bubble up to the runtime */
                    throw td;
                }
                catch( Throwable ti ) {
                    /* don't let message logging exceptions from happening */
                }
            }
        }
    }

    public static final void ProbeBuilderEntryPoint_traceThrownException( Throwable pException, String pClassName, String pMethodName ){
        if ( fDelegateCreationInProgress.get() == Boolean.TRUE ) {
            return;
        }
        try {
            ExceptionProcessor.traceThrownException(pException, pClassName, pMethodName );
        }
        catch( ThreadDeath td ) {
            /* let ThreadDeath exceptions bubble up to the runtime */
            throw td;
        }
        catch( Throwable t ) {
            try {
                handleError( "A problem occurred while tracing a thrown exception", t );
            }
            catch( ThreadDeath td ) {
                /* let ThreadDeath exceptions bubble up to the runtime */
                throw td;
            }
            catch( Throwable ti ) {
                /* don't let message logging exceptions from happening */
            }
        }
    }

    public static final void ProbeBuilderEntryPoint_traceCaughtException( Throwable pException, String pClassName, String pMethodName ){
        if ( fDelegateCreationInProgress.get() == Boolean.TRUE ) {
            return;
        }
        try {
            ExceptionProcessor.traceCaughtException(pException, pClassName, pMethodName );
        }
        catch( ThreadDeath td ) {
            /* let ThreadDeath exceptions bubble up to the runtime */
            throw td;
        }
        catch( Throwable t ) {
            try {
                handleError( "A problem occurred while tracing a caught exception", t );
            }
            catch( ThreadDeath td ) {
                /* let ThreadDeath exceptions bubble up to the runtime */
                throw td;
            }
            catch( Throwable ti ) {
                /* don't let message logging exceptions from happening */
            }
        }
    }

    public static final IMethodTracer ProbeBuilderEntryPoint_loadTracer( int pProbeHashCode, String pProbeClassName, String pProbeMethodName, String pProbeMethodDescriptor, Object pTraceTarget, String pTracerEncoding ) {
        // Probes fired during delegate creation get the fallback tracer.
        if ( fDelegateCreationInProgress.get() == Boolean.TRUE ) {
            return sDesperationTracer;
        }
        try {
            return getAgentShim().IAgentShim_getAgent().IAgent_loadTracer( pProbeHashCode, pProbeClassName, pProbeMethodName, pProbeMethodDescriptor, pTraceTarget, pTracerEncoding );
        }
        catch( ThreadDeath td ) {
            /* let ThreadDeath exceptions bubble up to the runtime */
            throw td;
        }
        catch( Throwable t ) {
            try {
                handleError( "A problem occurred while loading the tracers for " + NameUtilities.generateFullMethodName( pProbeClassName, pProbeMethodName, pProbeMethodDescriptor ) + ".", t );
            }
            catch( ThreadDeath td ) {
                /* let ThreadDeath exceptions bubble up to the runtime */
                throw td;
            }
            catch( Throwable t2 ) {
                /* don't let message logging exceptions from happening */
            }
            // Errors also yield the fallback tracer so the probe can proceed without tracing.
            return sDesperationTracer;
        }
    }

    public static final IParameterizedMethodTracer ProbeBuilderEntryPoint_loadParameterizedTracer( int pProbeHashCode, String pProbeClassName, String pProbeMethodName, String pProbeMethodDescriptor, Object pTraceTarget, String pTracerEncoding ) {
        if ( fDelegateCreationInProgress.get() == Boolean.TRUE ) {
            return sDesperationTracer;
        }
        try {
            return getAgentShim().IAgentShim_getAgent().IAgent_loadParameterizedTracer( pProbeHashCode, pProbeClassName, pProbeMethodName, pProbeMethodDescriptor, pTraceTarget, pTracerEncoding );
        }
        catch( ThreadDeath td ) {
            /* let ThreadDeath exceptions bubble up to the runtime */
            throw td;
        }
        catch( Throwable t ) {
            try {
                handleError( "A problem occurred while loading the tracers for " + NameUtilities.generateFullMethodName( pProbeClassName, pProbeMethodName, pProbeMethodDescriptor ) + ".", t );
            }
            catch( ThreadDeath td ) {
                /* let ThreadDeath exceptions bubble up to the runtime */
                throw td;
            }
            catch( Throwable t2 ) {
                /* don't let message logging exceptions from happening */
            }
            return sDesperationTracer;
        }
    }

    public static final void ProbeBuilderEntryPoint_noticeEvent( Object pEventSpecificReference, String pProbeClassName, String pProbeMethodName, String pProbeMethodDescriptor, String pEventNoticingClassName, String pEventTypeName, String pEventSpecificData, String pEvnetSpecificData2 ) {
        if ( fDelegateCreationInProgress.get() == Boolean.TRUE ) {
            return;
        }
        try {
            getAgentShim().IAgentShim_getAgent().IAgent_noticeEvent( pProbeClassName, pProbeMethodName, pProbeMethodDescriptor, pEventNoticingClassName, pEventTypeName, pEventSpecificReference, pEventSpecificData, pEvnetSpecificData2  );
        }
        catch( ThreadDeath td ) {
            /* let ThreadDeath exceptions bubble up to the runtime */
            throw td;
        }
        catch( Throwable t ) {
            try {
                handleError( "A problem occurred while noticing an " + pEventTypeName + " event in " + NameUtilities.generateFullMethodName( pProbeClassName, pProbeMethodName, pProbeMethodDescriptor ) + ".", t );
            }
            catch( ThreadDeath td ) {
                /* let ThreadDeath exceptions bubble up to the runtime */
                throw td;
            }
            catch( Throwable t2 ) {
                /* don't let message logging exceptions from happening */
            }
        }
    }

    /**
     * On any failure or during creation the original result is returned unchanged.
     */
    public static final Object ProbeBuilderEntryPoint_substituteResult( Object origResult, Object fReferenceToProxyObject, String pTransformationId ) {
    	Object result = origResult;
        if ( fDelegateCreationInProgress.get() != Boolean.TRUE ) {
            try {
                result = getAgentShim().IAgentShim_getAgent().substituteResult( fReferenceToProxyObject, origResult, pTransformationId );
            }
            catch( ThreadDeath td ) {
                /* let ThreadDeath exceptions bubble up to the runtime */
                throw td;
            }
            catch( Throwable t ) {
                try {
                    handleError( "A problem occurred while doing result substitution", t);
                }
                catch( ThreadDeath td ) {
                    /* let ThreadDeath exceptions bubble up to the runtime */
                    throw td;
                }
                catch( Throwable t2 ) {
                    /* don't let message logging exceptions from happening */
                }
            }
        }
        return result;
    }

    public static final void ProbeBuilderEntryPoint_transformAssembly( int pAssemblyID, String pAssemblyPath ){
        if ( fDelegateCreationInProgress.get() == Boolean.TRUE ) {
            return;
        }
        try {
            getAgentShim().IAgentShim_getAgent().IAgent_transformAssembly( pAssemblyID, pAssemblyPath );
        }
        catch( ThreadDeath td ) {
            /* let ThreadDeath exceptions bubble up to the runtime */
            throw td;
        }
        catch( Throwable t ) {
            try {
                handleError( "A problem occurred while transforming " + pAssemblyPath, t );
            }
            catch( ThreadDeath td ) {
                /* let ThreadDeath exceptions bubble up to the runtime */
                throw td;
            }
            catch( Throwable t2 ) {
                /* don't let message logging exceptions from happening */
            }
        }
    }

    public static final byte[] ProbeBuilderEntryPoint_transformClass( boolean pLoaderAvailable, ClassLoader pDefiningLoader, String pClassName, Class pClassBeingRedefined, ProtectionDomain pProtectDomain, byte[] pBytes ){
        // Retransformations (a non-null class being redefined) go through even during delegate
        // creation; new class loads are skipped.
        if ( ( fDelegateCreationInProgress.get() == Boolean.TRUE ) && (pClassBeingRedefined==null)) { // allow retransformations
            // Null tells the class loading caller to keep the original bytes unchanged.
            return null;
        }
        try {
            byte[] result = getAgentShim().IAgentShim_getAgent().IAgent_transformClass( pLoaderAvailable, pDefiningLoader, pClassName, pClassBeingRedefined, pProtectDomain, pBytes );
            return result;
        }
        catch( ThreadDeath td ){
            /* let ThreadDeath exceptions bubble up to the runtime */
            throw td;
        }
        catch( Throwable t ){
            try {
                handleError( "A problem occurred while transforming " + pClassName, t );
            }
            catch( ThreadDeath td ) {
                /* let ThreadDeath exceptions bubble up to the runtime */
                throw td;
            }
            catch( Throwable t2 ) {
                /* don't let message logging exceptions from happening */
            }
        }
        return null;
    }

    public static final byte[] ProbeBuilderEntryPoint_transformMethod( IModeledClass pClassDescription, IModeledMethod pMethodDescription, byte[] pOriginalClassBytes, Object pMethodCustomizer ) {
        if ( fDelegateCreationInProgress.get() == Boolean.TRUE ) {
            return null;
        }
        try {
            return getAgentShim().IAgentShim_getAgent().IAgent_transformMethod( pClassDescription, pMethodDescription, pOriginalClassBytes, pMethodCustomizer );
        }
        catch( ThreadDeath td ) {
            /* let ThreadDeath exceptions bubble up to the runtime */
            throw td;
        }
        catch( Throwable t ) {
            try {
                handleError( "A problem occurred while transforming method " + pClassDescription.getClassName() + "." + pMethodDescription.getMethodName(), t );
            }
            catch( ThreadDeath td ) {
                /* let ThreadDeath exceptions bubble up to the runtime */
                throw td;
            }
            catch( Throwable t2 ) {
                /* don't let message logging exceptions from happening */
            }
        }
        return null;
    }
}
