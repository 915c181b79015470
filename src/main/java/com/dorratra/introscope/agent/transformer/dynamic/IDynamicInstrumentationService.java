package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * Dynamic instrumentation service.
 */
public interface IDynamicInstrumentationService 
{    
    /**
     * Prefix that marks a label as temporary and not yet assigned.
     */
    public final static String kTemporaryLabelPrefix = "@Temporary Label Prefix@";
    /**
     * Name of the tracer used for dynamic blame points.
     */
    public final static String kDynamicBlamePointTracer = "DynamicBlamePointTracer";
    
    /**
     * Check to see if the service is available.
     */
    DynamicInstrumentationResult isActive();
    
    /**
     * Add a service delegate.
     * @param delegate
     */
    void addServiceDelegate(IDynamicInstrumentationDelegate delegate);
    
    /**
     * Get the active instrumentation of a class and method.
     * @param className
     * @param methodName
     * @param showPermanent
     * @see #getInstrumentationInfoByLabel(String, boolean)
     * @see #getInstrumentationInfoByGroup(String, boolean)
     */
    InstrumentationInfoResult getInstrumentationInfo (IClassName className, IMethodName methodName, boolean showPermanent);
    
    /**
     * Get all active instrumentation for a given directive label.
     * @param label
     * @see #getInstrumentationInfo(IClassName, IMethodName, boolean)
     * @see #getInstrumentationInfoByGroup(String, boolean)
     */
    InstrumentationInfoResult getInstrumentationInfoByLabel (String label, boolean showPermanent);
    
    
    /**
     * Get all active instrumentation for a given group name.
     * @param groupName
     * @see #getInstrumentationInfoByLabel(String, boolean)
     * @see #getInstrumentationInfo(IClassName, IMethodName, boolean)
     */
    InstrumentationInfoResult getInstrumentationInfoByGroup (String groupName, boolean showPermanent);
    
    /**
     * Get all active instrumentation.
     */
    InstrumentationInfoResult getInstrumentationInfo(boolean showAll);
    
    /**
     * Get a collection of all dynamic instrumentation directives.
     * @return structure encapsulating the status of the request.
     */
    DynamicDirectivesResult getDynamicDirectiveCollection();
    
    /**
     * Supply the dynamic instrumentation PBD of the given name to the listener.
     * @param caller
     * @param name
     * @param commentsOnly
     */
    void getDynamicInstrumentationPBD(IDynamicInstrumentationListener caller, String name, boolean commentsOnly);
    
    /**
     * @param className
     * @param methodName
     */
    DynamicInstrumentationResult getAvailableTracers(IClassName className, IMethodName methodName);

    /**
     * Add an instrumentation.
     * @param className  The name of the class for which you are adding the instrumentation.
     * @param methodName  The name of the method within the className in which you are applying the instrumentation.
     * @param tracerName  The name of the tracer.
     * @param metric  The name of the metric into which data shall be collected.
     * @param temporaryLabel  A temporary label so you can have a handle to change the action.
     * @param flags
     * @param sigPositions
     * @param ownerClassName
     * @param ownerMethodName
     */
    InstrumentationInfoResult addInstrumentation (IClassName className, 
            IMethodName methodName, 
            String tracerName, 
            String metric,
            String temporaryLabel,
            int flags,
            int sigPositions,
            IClassName ownerClassName,
            IMethodName ownerMethodName);
    
    /**
     * Add an instrumentation in a group.
     * @param className  The name of the class for which you are adding the instrumentation.
     * @param methodName  The name of the method within the className in which you are applying the instrumentation.
     * @param tracerName  The name of the tracer.
     * @param metric  The name of the metric into which data shall be collected.
     * @param temporaryLabel  A temporary label so you can have a handle to change the action.
     * @param groupName
     * @param flags
     * @param position
     * @param ownerClassName
     * @param ownerMethodName
     */
    InstrumentationInfoResult addInstrumentation (IClassName className, 
            IMethodName methodName, 
            String tracerName, 
            String metric,
            String temporaryLabel,
            String groupName,
            int flags,
            int position,
            IClassName ownerClassName,
            IMethodName ownerMethodName);

    /**
     * Remove an instrumentation.
     */
    InstrumentationInfoResult removeInstrumentation (IClassName className, 
            IMethodName methodName, 
            String tracerName, 
            String metric,
            String tempLabel,
            boolean isFullRemove);
    
    /**
     * Get the method calls of a method.
     * @param className
     * @param method
     */
    MethodCallsResult getMethodCalls (IClassName className, IMethodName method);
    
    /**
     * Get the group directives.
     */
    GroupInstrumentationInfoResult getGroupsDirectives();

    /**
     * Set the group directive.
     * @param groupName
     * @param isEnabled
     * @param actionSetCode
     */
    GroupInstrumentationInfoResult setGroupDirective(String groupName, boolean isEnabled, int actionSetCode);

    /**
     * Same as setGroupDirective, but does not set the service busy state, so it can be called from
     * within an operation already in progress.
     */
    GroupInstrumentationInfoResult setGroupDirectiveWithoutBusy(String groupName, boolean isEnabled, int actionSetCode);
    
    /**
     * Make the group directives permanent.
     */
    GroupInstrumentationInfoResult makePermanentGroupDirectives();

    /**
     * Get the method calls of a class.
     * @param className
     */
    DynamicInstrumentationResult getMethodCalls (String className);
    
    /**
     * Set the service to the non-initialized state.
     */
    void setNotInitialized();
    
    /**
     * Set the name of the back-end repository.
     * @param repName
     */
    void setRepositoryName(String repName);

    /**
     * Get the name of the back-end repository.
     */
    String getRepositoryName();
    
    /**
     * Get the dynamic directive of the given id.
     * @param id
     */
    DynamicDirectivesResult getDynamicDirectiveById(int id);
    
    /**
     * Set the status of the directive of the given id.
     * @param id
     * @param value
     */
    DynamicDirectivesResult setDynamicDirectiveStatus(int id, int value);
    
    /**
     * Get all directives of an assigned label.
     * @param label
     * @see #makePermanent(String)
     * @see #removeTemporaryInstrumentation(int, IClassName, IMethodName)
     * @see #assignLabel(IClassName, IMethodName, String, String, String, String)
     */
    DynamicDirectivesResult getDynamicDirectiveCollectionByLabel(String label);
    
    /**
     * Make all directives matching this label permanent.
     * @param label
     */
    InstrumentationInfoResult makePermanent(String label);
    
    /**
     * Remove temporary instrumentation.
     * @param directiveId
     * @param className
     * @param methodSig
     */
    InstrumentationInfoResult removeTemporaryInstrumentation(
            int directiveId, 
            IClassName className,
            IMethodName methodSig);

    /**
     * Assign a label to the instrumentation.
     * @param className
     * @param methodSig
     * @param method
     * @param metric
     * @param priority
     * @param label
     */
    InstrumentationInfoResult assignLabel(IClassName className, 
            IMethodName methodSig, 
            String method, 
            String metric, 
            String priority, 
            String label);
    /**
     * Create a permanent directive.
     * @param className
     * @param methodName
     * @param tracerName
     * @param metric
     * @param label
     * @param priority
     * @param ownerClassName
     * @param ownerMethodName
	 */
    DynamicInstrumentationResult createPermanentDirective(IClassName className, 
            IMethodName methodName, 
            String tracerName, 
            String metric, 
            String label, 
            String priority,
            IClassName ownerClassName, 
            IMethodName ownerMethodName);
    
    /**
     * Get the service status code.
     * @param alreadyInitializedStartup
     */
    int getDynamicInstrumentationStatusCode(boolean alreadyInitializedStartup);
    
    /**
     * Check if this service is enabled.
     */
    boolean isEnabled();
    
    /**
     * isGroupOff selects whether the stored group directive starts disabled.
     */
    public GroupInstrumentationInfoResult createPermanentGroupDirective(String label, boolean isGroupOff);
    
    /**
     * Whether a broadcast of the status is forced.
     * @see IDynamicInstrumentationService#getDynamicInstrumentationStatusCode(boolean)
     * @see #forceBroadcast()
     */
    boolean isForcedBroadcast();
    
    /**
     * Force a broadcast of the status.
     */
    void forceBroadcast();
    
    /**
     * Who to delegate the inheritance calls to.
     */
    IDeepInheritanceHelper getDeepInheritanceHelper();
    
    /**
     * @param helper
     */
    void setDeepInheritanceHelper(IDeepInheritanceHelper helper);
}
