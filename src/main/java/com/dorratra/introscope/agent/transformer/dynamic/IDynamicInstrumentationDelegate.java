package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IMethodName;

/**
 * Delegate of the dynamic instrumentation service.
 */
public interface IDynamicInstrumentationDelegate extends IDynamicInstrumentationService, IClassRedefinitionCallback
{
    /**
     * Reset the transient data of the given class and method.
     * @param className
     * @param methodName
     */
    public DynamicInstrumentationResult cleanTransientData(IClassName className, IMethodName methodName);
    
    /**
     * Reset the transient data of the given class.
     * @param className
     */
    public DynamicInstrumentationResult cleanTransientClassData(IClassName className);
    
    /**
     * Initializes the delegate.
     * @param transformer
     */
    public boolean initialize(IDynamicInstrumentationTransformer transformer);
    
    /**
     * Get the class name for the delegate.
     * @param className
     * @return an IClassName for use by the delegate. 
     */
    public IClassName getClassName(String className);
    
    /**
     * Get the method name for the delegate.
     * @param methodName
     * @return an IMethodName for use by the delegate.
     */
    public IMethodName getMethodName(String methodName);
    
    /**
     * Deactivate a directive.
     * @param directiveId
     */
    public void setDynamicDirectiveInactive(int directiveId);
}
