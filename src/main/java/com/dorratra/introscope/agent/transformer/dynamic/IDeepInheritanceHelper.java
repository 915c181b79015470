package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.classfile.IClassName;
import com.dorratra.util.classfile.IModeledClass;

/**
 * Helper for resolving deep inheritance and annotation matches of modeled classes.
 */
public interface IDeepInheritanceHelper 
{
    /**
     * Queues a request to find classes carrying the annotation through the hierarchy of cls;
     * returns whether it was accepted.
     */
    public boolean addAnnotationMatchRequest(IModeledClass cls, IClassName targetAnnotation);

    /**
     * @param cls
     * @param targetAnnotation
     */
    public boolean addInheritanceMatchRequest(IModeledClass cls, IClassName targetAnnotation);
    /**
     * Records that owner was found as a root of an inheritance match.
     */
    public void noticeFoundRoot(IClassName owner);
    /**
     * Records owner as a class where the target annotation was found.
     */
    public void noticeFoundAnnotationRoot(IClassName owner, IClassName targetAnnotation);
    
    /**
     * Records owner as a direct, non-inherited match for the annotation.
     */
    public void noticeFoundAnnotationShallowRoot(IClassName owner, IClassName targetAnnotation);
    
    /**
     * @param searchRoot
     * @param targetAnnotation
     */
    public boolean addAnnotationShallowMatchRequest(IModeledClass searchRoot, IClassName targetAnnotation);

    /**
     * Get the class cache.
     */
    public IAgedMap getClassCache();
}
