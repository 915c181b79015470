/*
 * Hands out IHelper instances by loading a named class through a per-pair class loader and
 * creating it with its no-argument constructor. Entry points that take objects reduce them to
 * their classes' loaders, and those that take a Class reduce it to its name. All of them then
 * reach getHelperClassLoader, which keeps a two-level concurrent map from agent loader to
 * application loader to helper loader. The safeGetHelper family reports problems as warnings and
 * returns null, while the getHelper family lets them escape as exceptions. The remove and clear
 * methods evict cached loaders so that the next request builds a fresh one.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Helpers are loaded through a helper class loader that combines the agent's class loader
 * and the class loader of the application object, cached per pair of loaders.
 */
public class HelperFactory
{
    /**
     * Module tag passed with every warning and debug message from this class.
     */
    private static final Module sModule = new Module("HelperFactory");
    
    /**
     * Single shared instance; with the constructor private, getInstance is the only way to reach
     * the cache.
     */
    private static final HelperFactory helperFactory = new HelperFactory();
    /**
     * The outer key is the agent loader, the inner key is the application loader, and the value is
     * the helper loader built for that pair. Both levels are concurrent, so lookups and inserts
     * need no locking.
     */
    private final ConcurrentHashMap<ClassLoader, ConcurrentHashMap<ClassLoader,ClassLoader>> repository;
    
    public static HelperFactory getInstance()
    {
        return helperFactory;
    }
    
    private HelperFactory()
    {
        super();
        repository = new ConcurrentHashMap<ClassLoader,ConcurrentHashMap<ClassLoader,ClassLoader>>();
    }
    
    /**
     * Null objects are warned about and give null rather than an exception. A class loaded by the
     * bootstrap loader yields a null loader, which getHelperClassLoader handles.
     */
    public IHelper safeGetHelper(Class<?> helperClass, Object agentObject, Object applicationObject
            , IModuleFeedbackChannel feedback)
    {
        if (agentObject == null)
        {
            feedback.warn(sModule, "Agent object null");
            return null;
        }
        if (applicationObject == null)
        {
            feedback.warn(sModule, "Application object null");
            return null;
        }
        ClassLoader agentClassLoader = agentObject.getClass().getClassLoader();
        ClassLoader applicationClassLoader = applicationObject.getClass().getClassLoader();

        return safeGetHelper(helperClass, agentClassLoader, applicationClassLoader, feedback);
    }
    
    /**
     * A null class is warned about before its name would be read.
     */
    public IHelper safeGetHelper(Class<?> helperClass, ClassLoader agentClassLoader, ClassLoader applicationClassLoader
            , IModuleFeedbackChannel feedback)
    {
        if (helperClass == null)
        {
            feedback.warn(sModule, "Helper class null");
            return null;
        }
        return safeGetHelper(helperClass.getName(), agentClassLoader, applicationClassLoader, feedback);
    }
    
    /**
     * Name-based twin of the object entry point above, with the same null checks and warnings.
     */
    public IHelper safeGetHelper(String name, Object agentObject, Object applicationObject
            , IModuleFeedbackChannel feedback)
    {
        if (agentObject == null)
        {
            feedback.warn(sModule, "Agent object null");
            return null;
        }
        if (applicationObject == null)
        {
            feedback.warn(sModule, "Application object null");
            return null;
        }
        ClassLoader agentClassLoader = agentObject.getClass().getClassLoader();
        ClassLoader applicationClassLoader = applicationObject.getClass().getClassLoader();
        
        return safeGetHelper(name, agentClassLoader, applicationClassLoader, feedback);        
    }
    
    /**
     * Only the three reflective failures are caught; a loaded class that does not implement
     * IHelper still throws ClassCastException from the cast.
     */
    public IHelper safeGetHelper(String name, ClassLoader agentClassLoader, ClassLoader applicationClassLoader
            , IModuleFeedbackChannel feedback)
    {
        ClassLoader classLoader = getHelperClassLoader(agentClassLoader, applicationClassLoader, feedback);
        
        try
        {
            Class<?> clazz = classLoader.loadClass(name);
            // newInstance needs an accessible no-argument constructor. A new helper object is
            // created on every call, and only the loader is cached.
            return (IHelper)clazz.newInstance();
        } catch (ClassNotFoundException e)
        {
            String msg = "Failed to find helper class '" + name + "'";
            feedback.warn(sModule, msg );
            if (feedback.isDebugEnabled(sModule))
            {
                feedback.debug(sModule, msg, e);
            }
        } catch (InstantiationException e)
        {
            String msg = "Failed to instantiate helper class '" + name + "'";
            feedback.warn(sModule, msg );
            if (feedback.isDebugEnabled(sModule))
            {
                feedback.debug(sModule, msg, e);
            }
        } catch (IllegalAccessException e)
        {
            String msg = "Failed to find access class '" + name + "'";
            feedback.warn(sModule, msg );
            if (feedback.isDebugEnabled(sModule))
            {
                feedback.debug(sModule, msg, e);
            }
        }
        // Reached only after one of the catches has logged, so callers must check for null.
        return null;
    }

    /**
     * Same reduction as safeGetHelper, but null objects raise IllegalArgumentException instead of
     * a warning.
     */
    public IHelper getHelper(Class<?> helperClass, Object agentObject, Object applicationObject
            , IModuleFeedbackChannel feedback)
    throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        if (agentObject == null)
        {
            throw new IllegalArgumentException("Agent object null");
        }
        if (applicationObject == null)
        {
            throw new IllegalArgumentException("Application object null");
        }
        ClassLoader agentClassLoader = agentObject.getClass().getClassLoader();
        ClassLoader applicationClassLoader = applicationObject.getClass().getClassLoader();
 
        return getHelper(helperClass, agentClassLoader, applicationClassLoader, feedback);
    }
    
    public IHelper getHelper(Class<?> helperClass, ClassLoader agentClassLoader, ClassLoader applicationClassLoader
            , IModuleFeedbackChannel feedback)
    throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        if (helperClass == null)
        {
            // A null class is reported as ClassNotFoundException, so callers handle it together
            // with the other lookup failures.
            throw new ClassNotFoundException("Helper class null");
        }
        return getHelper(helperClass.getName(), agentClassLoader, applicationClassLoader, feedback);
    }
    
    public IHelper getHelper(String name, Object agentObject, Object applicationObject
            , IModuleFeedbackChannel feedback)
    throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        if (agentObject == null)
        {
            throw new IllegalArgumentException("Agent object null");
        }
        if (applicationObject == null)
        {
            throw new IllegalArgumentException("Application object null");
        }
        ClassLoader agentClassLoader = agentObject.getClass().getClassLoader();
        ClassLoader applicationClassLoader = applicationObject.getClass().getClassLoader();
        
        return getHelper(name, agentClassLoader, applicationClassLoader, feedback);
    }
    
    /**
     * Nothing is caught here: load, instantiation and access failures propagate to the caller as
     * declared.
     */
    public IHelper getHelper(String name, ClassLoader agentClassLoader, ClassLoader applicationClassLoader
            , IModuleFeedbackChannel feedback)
    throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        ClassLoader classLoader = getHelperClassLoader(agentClassLoader, applicationClassLoader, feedback);
        Class<?> clazz = classLoader.loadClass(name);
        return (IHelper)clazz.newInstance();
    }
    
    /**
     * Object-to-loader reduction for callers that want the loader itself; null objects throw
     * IllegalArgumentException.
     */
    public ClassLoader getHelperClassLoader(Object agentObject, Object applicationObject
            , IModuleFeedbackChannel feedback) 
    {
        if (agentObject == null)
        {
            throw new IllegalArgumentException("Agent object null");
        }
        if (applicationObject == null)
        {
            throw new IllegalArgumentException("Application object null");
        }
        ClassLoader agentClassLoader = agentObject.getClass().getClassLoader();
        ClassLoader applicationClassLoader = applicationObject.getClass().getClassLoader();
        
        return getHelperClassLoader(agentClassLoader, applicationClassLoader, feedback);        
    }
    
    /**
     * Example: agent loader A used with application loaders P1 and then P2 leaves the repository
     * as {A: {P1: H1, P2: H2}}, and a later call with (A, P1) returns H1 again.
     */
    public ClassLoader getHelperClassLoader(ClassLoader agentClassLoader, ClassLoader applicationClassLoader
            , IModuleFeedbackChannel feedback)
    {
        // With one side null there is nothing to combine, so the other loader is returned as is
        // and nothing is cached. When both are null the result is null.
        if (agentClassLoader == null)
        {
            return applicationClassLoader;
        }
        if (applicationClassLoader == null)
        {
            return agentClassLoader;
        }
        
        ConcurrentHashMap<ClassLoader,ClassLoader> agentHelperClassLoaders = 
            repository.get(agentClassLoader);
        if (agentHelperClassLoaders == null)
        {
            agentHelperClassLoaders = new ConcurrentHashMap<ClassLoader,ClassLoader>();
            // putIfAbsent settles a race: if another thread stored a map first, this thread adopts
            // that map and drops its own, so each agent loader ends up with a single inner map.
            ConcurrentHashMap<ClassLoader,ClassLoader> existingAgentHelperClassLoadersrepository
                = repository.putIfAbsent(agentClassLoader, agentHelperClassLoaders);
            if (existingAgentHelperClassLoadersrepository != null)
            {
                agentHelperClassLoaders = existingAgentHelperClassLoadersrepository;
            }
        }
        
        ClassLoader helperClassLoader = agentHelperClassLoaders.get(applicationClassLoader);
        if (helperClassLoader == null)
        {
            // The application loader is passed first and the agent loader second. A thread that
            // loses the putIfAbsent race below discards its new loader for the stored one, so each
            // pair maps to one helper loader.
            helperClassLoader = new HelperClassLoader(applicationClassLoader, agentClassLoader, feedback);
            ClassLoader existingAgentHelperClassLoaders
                = agentHelperClassLoaders.putIfAbsent(applicationClassLoader, helperClassLoader);
            if (existingAgentHelperClassLoaders != null)
            {
                helperClassLoader = existingAgentHelperClassLoaders;
            }
        }
        return helperClassLoader;
    }
    
    /**
     * Uses the loader of the object's class as the outer key; a null object is ignored.
     */
    public void removeExtension(Object agentObject)
    {
        if (agentObject != null)
        {
            removeExtension(agentObject.getClass().getClassLoader());
        }
    }
    
    public void removeExtension(ClassLoader agentClassLoader)
    {
        if (agentClassLoader != null)
        {
            // Drops every helper loader cached for this agent loader, so the next request for any
            // pair with it builds new ones.
            repository.remove(agentClassLoader);
        }
    }
    
    /**
     * Null objects are ignored silently, with no warning.
     */
    public void removeHelperClassLoader(Object agentObject, Object applicationObject)
    {
        if ((agentObject == null) || (applicationObject == null))
        {
            return;
        }
        ClassLoader agentClassLoader = agentObject.getClass().getClassLoader();
        ClassLoader applicationClassLoader = applicationObject.getClass().getClassLoader();
        removeHelperClassLoader(agentClassLoader, applicationClassLoader);
    }
    
    public void removeHelperClassLoader(ClassLoader agentClassLoader, ClassLoader applicationClassLoader)
    {
        if ((agentClassLoader == null) || (applicationClassLoader == null))
        {
            return;
        }
        ConcurrentHashMap<ClassLoader,ClassLoader> agentHelperClassLoaders = 
            repository.get(agentClassLoader);
        if (agentHelperClassLoaders != null)
        {
            // Only this pair is evicted; the agent's inner map stays in the repository even if it
            // becomes empty.
            agentHelperClassLoaders.remove(applicationClassLoader);
        }
    }
    
    public void clearRepository()
    {
        // After clearing, helper loaders are rebuilt on demand, and the classes they load are
        // distinct from same-named classes loaded by the discarded loaders.
        repository.clear();
    }
}
