package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.ITransformer;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.IDynamicInstrumentationListener;
import com.dorratra.util.classfile.IClassName;

/**
 * Operations on the transformer for the dynamic instrumentation services.
 * 
 * @see IDynamicInstrumentationDelegate
 */
public interface IDynamicInstrumentationTransformer extends ITransformer
{
    /**
     * Get the agent instance.
     */
    IAgent getAgent();
    
    /**
     * @param fo
     */
    void setClassRedefinitionDelegate(IClassRedefinitionDelegate fo);

    /**
     * Returns the delegate set through setClassRedefinitionDelegate.
     */
    IClassRedefinitionDelegate getClassRedefinitionDelegate();
    
    /**
     * @param fo
     */
    void setDynamicDirectivesService(IDynamicDirectivesService fo);
    
    /**
     * Returns the service set through setDynamicDirectivesService.
     */
    IDynamicDirectivesService getDynamicDirectivesService(); 
    
    /**
     * Returns the service set through setDynamicInstrumentationService; UpdateDIStatusBehavior
     * calls it on every check.
     */
    IDynamicInstrumentationService getDynamicInstrumentationService();
    
    /**
     * @param fo
     */
    void setDynamicInstrumentationService(IDynamicInstrumentationService fo);
    
    /**
     * Get the filter for the transformer. 
     */
    IDynamicInstrumentationFilter getDynamicInstrumentationFilter();
    
    /**
     * Add a new filter to the chain.
     * @param filter
     */
    void addDynamicInstrumentationFilter(IDynamicInstrumentationFilter filter);
    
    /**
     * Redefine a class and all descendants.
     * @param className
     * @param callback
     */
    public boolean redefineClassTree(IClassName className, IClassRedefinitionCallback callback);
    
    /**
     * Redefine a class... depth one.
     * @param className
     * @param callback
     */
    boolean redefineClass(IClassName className, IClassRedefinitionCallback callback);
    
    /**
     * Redefine all classes.
     */
    boolean redefineAll();
    
    /**
     * Redefine the classes of a group.
     * @param jcb
     * @param _groupName
     * @param ccb
     */
    boolean redefineGroup(IRedefinitionCallback jcb, String _groupName, IClassRedefinitionCallback ccb);
    
    /**
     * Redefine all classes.
     * @param declusterer
     */
    boolean redefineAll(IClassRedefinitionCallback declusterer);
    
    /**
     * Redefine all classes asynchronously.
     * @param batchSize
     * @param batchBetweenIntervals
     */
    boolean IClassRedefinitionDelegate_redefineAsynchronously(int batchSize, int batchBetweenIntervals);

    /**
     * Redefine all classes asynchronously.
     * @param batchSize
     * @param batchBetweenIntervals
     * @param callback
     */
    boolean IClassRedefinitionDelegate_redefineAsynchronously(int batchSize, int batchBetweenIntervals, IClassRedefinitionCallback callback);
    
    /**
     * Get the instrumented classes.
     */
    Class[] getInstrumentedClasses();
    
    /**
     * Repository of the classes currently known to the transformer.
     */
    IClassRedefinitionDelegate.IRedefinedClassRepository getClasses();
    
    /**
     * Turns off dynamic instrumentation on this transformer.
     */
    void deactivate();
    
    /**
     * Initialize dynamic instrumentation.
     * @return true if initialization is successful.
     */
    boolean initializeDynamicInstrumentation();
    
    /**
     * Check a specific directive. 
     * @param id
     * @param result
     */
    boolean checkDynamicInstrumentationDirective(final int id, DynamicInstrumentationResult result);

    /**
     * Supply the dynamic instrumentation PBD of the given name to the listener.
     * @param listener
     * @param name
     * @param commentsOnly
     */
    void getDynamicInstrumentationPBD(IDynamicInstrumentationListener listener, String name, boolean commentsOnly);
    
    /**
     * Get the tracer provider service.
     */
    ITracerProviderService getTracerProviderService();
    
    /**
     * Get the code introspection service.
     */
    ICodeIntrospectionService getCodeIntrospectionService();
    
    /**
     * Get a status code representing the modal state.
     * @param forceCheck
     */
    int getDynamicInstrumentationStatusCode(final boolean forceCheck);
    
    /**
     * Execute the bootstrap transform.
     */
    void executeBootstrapTransform();
    
    /**
     * Add a class loader verifier.
     * @param verifier
     */
    void addClassloaderVerifier(IClassLoaderVerifier verifier);
}
