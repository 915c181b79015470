package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.util.classfile.IClassName;

/**
 * Class redefinition delegate service.
 */
public interface IClassRedefinitionDelegate
{
    /**
     * Source of the classes to be redefined.
     */
    public static interface IRedefinedClassRepository
    {
        /**
         * Snapshot of candidate classes; callers iterate the returned array.
         */
        Class[] getAllClassInVM();
    }
    
    /**
     * Whether class redefinition is currently enabled.
     */
    boolean isClassRedefinitionEnabled();
    
    /**
     * Get the repository of the classes that can be redefined.
     */
    IRedefinedClassRepository getRedefinableClassRepository();
    
    /**
     * Like getRedefinableClassRepository, but limited to classes that currently carry tracers.
     */
    IRedefinedClassRepository getRedefinableTracedClassRepository();
    
    /**
     * Redefines the class definition in the VM.
     * @param name
     * @param callback The callback invoked per class redefinition.
     */
    boolean IClassRedefinitionDelegate_redefine(IClassName name, IClassRedefinitionCallback callback);
    
    /**
     * Asynchronously redefines all classes of the repository.
     * 
     * @param callback The callback invoked after the redefinition is done.
     * @param repository The repository where the classes to be redefined are loaded.
     * @param classCallback The callback invoked per class redefinition. 
     * @return true if the redefinition started and is asynchronously performed.
     * @see IRedefinitionCallback
     * @see IClassRedefinitionCallback
     */
    public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final IRedefinitionCallback callback, final IRedefinedClassRepository repository, final IClassRedefinitionCallback classCallback);
    
    /**
     * Asynchronously redefines all classes.
     * 
     * @param callback The callback invoked after the redefinition is done.
     * @param classCallback The callback invoked per class redefinition. 
     * @return true if the redefinition started and is asynchronously performed.
     * @see IRedefinitionCallback
     * @see IClassRedefinitionCallback
     */
    public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final IRedefinitionCallback callback, final IClassRedefinitionCallback classCallback);

    
    /**
     * Asynchronously redefines all classes in batches.
     * 
     * @param batch
     * @param timeout
     * @param classCallback The callback invoked per class redefinition. 
     * @return true if the redefinition started and is asynchronously performed.
     * @see IClassRedefinitionCallback
     */
    public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final int batch, final int timeout, final IClassRedefinitionCallback classCallback);

    
    
    /**
     * Asynchronously redefines all classes.
     * 
     * @param callback The callback invoked after the redefinition is done.
     * @return true if the redefinition started and is asynchronously performed.
     * @see IRedefinitionCallback
     */
    public boolean IClassRedefinitionDelegate_redefineAllAsynchronously(final IRedefinitionCallback callback);
    
    
    /**
     * Asynchronously redefines all classes in batches.
     *
     * @param batch
     * @param timeout
     */
    boolean IClassRedefinitionDelegate_redefineAllAsynchronously (int batch, int timeout);
    
    /**
     * Redefines all classes of the repository.
     * @param repository
     * @param callback
     */
    boolean IClassRedefinitionDelegate_redefineAll(IRedefinedClassRepository repository, IClassRedefinitionCallback callback);
    
    /**
     * Redefines all classes of the repository.
     * @param repository
     */
    boolean IClassRedefinitionDelegate_redefineAll(IRedefinedClassRepository repository);
    
    /**
     * Redefines the class and its descendants.
     * @param name
     */
    boolean IClassRedefinitionDelegate_redefineTree(IClassName name);
    
    /**
     * Same as the single-argument form, but reports each redefined class to the callback.
     */
    boolean IClassRedefinitionDelegate_redefineTree(IClassName name, IClassRedefinitionCallback c);
    
    /**
     * Redefines every class, with no per-class callback.
     */
    boolean IClassRedefinitionDelegate_redefineAll();
    /**
     * Redefines every class and reports each one to the callback.
     */
    boolean IClassRedefinitionDelegate_redefineAll(IClassRedefinitionCallback callback);
    
    /**
     * Deactivates class redefinition.
     */
    boolean IClassRedefinitionDelegate_deactivate();
    
    /**
     * Activates class redefinition.
     */
    void IClassRedefinitionDelegate_activate();
    
    /**
     * Looks up a class by name for instrumentation; ThreadLocalClassHelper caches the result,
     * including misses.
     */
    Class getInstrumentableClass(String name);
    /**
     * The loader picks which of several same-named classes is meant; a null loader is used as its
     * own cache key.
     */
    Class getInstrumentableClass(String name, ClassLoader cl);
}
