package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * Filter to decide if a particular class or method can be or is currently instrumented.
 */
public interface IDynamicInstrumentationFilter
{
    /**
     * Whether the class can be redefined.
     * @param clazz
     */
    boolean canRedefine(Class clazz);
    
    /**
     * Whether the method of the class can be redefined.
     * @param cls
     * @param method
     */
    boolean canRedefine(IModeledClass cls, IModeledMethod method);
    
    /**
     * @param clazz
     */
    boolean isLikelyToChangeIfRedefined(Class clazz); 
    
    /**
     * @param clazz
     */
    boolean hasTracers(Class clazz);
    
    /**
     * Per-method form of hasTracers(Class).
     */
    boolean hasTracers(IModeledClass cls, IModeledMethod method);
}
