package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.classfile.IClassName;

/**
 * Keeps the class being transformed and its class loader per thread, and looks up
 * classes through a cache keyed by class loader and class name.
 */
public class ThreadLocalClassHelper 
{
    /**
     * This will be the transformed class.
     */
    private static ThreadLocal threadTransformClass = new ThreadLocal();
    
    /**
     * The delegate used to look up instrumentable classes.
     */
    private static ThreadLocal kInstrumentationHandle = new ThreadLocal();
    
    /**
     * The class loader of the transformed class.
     */
    private static ThreadLocal threadTransformClassloader = new ThreadLocal();
    
    /**
     * Cache of the IDeepInheritanceHelper.
     */
    private static ThreadLocal kDeepInheritanceHelper = new ThreadLocal();
    
    /**
     * Get the instrumented class if it has the given name.
     * @param name
     */
    public static Class getClass(IClassName name)
    {
        // Each thread sees only the class it is transforming, so concurrent transforms do not see
        // each other's class.
        Class localClass = (Class)threadTransformClass.get();
        if (localClass != null)
        {
            // Compares against the reflection name, so nested classes match in their Outer$Inner
            // form.
            if (localClass.getName().equals(name.getReflectionFriendlyQualifiedNameString()))
            {
                return localClass;
            }
        }
        return null;
    }
    
    /**
     * Set the instrumented class.
     * @param clazz
     * @param loader
     */
    public static void setInstrumentedClass(Class clazz, ClassLoader loader)
    {
        // The loader is kept even when clazz is null, so findClass(String) can still search the
        // loader of the class being defined.
        threadTransformClass.set(clazz);
        threadTransformClassloader.set(loader);
        if (clazz != null)
        {
            IAgedMap ch = getCache();    // pre-cache it so later lookups find it
            if (ch != null)
            {
                // The key matches the one built in findClass, so the class hits the cache before
                // it is visible through the delegate.
                ch.addAged(getLoaderIdentifier(loader) + clazz.getName(), clazz);
            }
        }
    }
    
    /**
     * Clears both values so a pooled thread does not keep a stale class or loader into its next
     * transform.
     */
    public static void unsetInstrumentedClass()
    {
        threadTransformClass.set(null);
        threadTransformClassloader.set(null);
    }
    
    /**
     * Set the class handler.
     * @param helper
     */
    public static void setInstrumentationHelper(IClassRedefinitionDelegate helper)
    {
        kInstrumentationHandle.set(helper);
    }
    
    /**
     * The cache is shared through the deep inheritance helper; null when no helper is available,
     * which disables caching.
     */
    private static IAgedMap getCache()
    {
        IDeepInheritanceHelper diHelper = getDeepInheritanceHelper();
        if (diHelper != null)
        {
            return diHelper.getClassCache();
        }
        return null;
    }
    
    private static String getLoaderIdentifier(ClassLoader cl)
    {
        if (cl != null)
        {
            // hashCode is appended because two loaders can print the same toString; for example,
            // "Loader@1a;26" differs from "Loader@1a;99".
            return cl.toString() + ";" + cl.hashCode();
        }
        else
        {
            // Bootstrap-loaded classes all share this one key prefix.
            return "nullLoader";
        }
    }
    
    /**
     * Search using the class loader of the instrumented class.
     * @param name
     */
    public static Class findClass(String name)
    {
        return findClass(name, (ClassLoader)threadTransformClassloader.get());
    }
    
    /**
     * Cached lookup. A null value indicates MISS.
     * @param name
     * @param loader
     */
    public static Class findClass(String name, ClassLoader loader)
    {
        IAgedMap cache = getCache();
        Object result = null;
        String loaderString = getLoaderIdentifier(loader);
        if (cache != null)
        {
            // The key is the loader identifier directly followed by the class name, with no
            // separator.
            result = cache.getAged(loaderString + name);
        }
        if (result == null)
        {
            Object handle = kInstrumentationHandle.get();
            // Without a delegate on this thread, a miss is neither resolved nor cached, so a later
            // call can still succeed.
            if (handle != null && handle instanceof IClassRedefinitionDelegate)
            {
                IClassRedefinitionDelegate helper = (IClassRedefinitionDelegate)handle;
                result = helper.getInstrumentableClass(name, loader);
                if (result != null)
                {
                    if (cache != null)
                    {
                        cache.addAged(loaderString + name, result);
                    }
                }
                else    // cache the MISS so subsequent requests fail fast
                {
                    if (cache != null)
                    {
                        // Boolean.FALSE is the stored miss marker; a null stored value could not
                        // be told apart from an absent entry.
                        cache.addAged(loaderString + name, Boolean.FALSE);
                    }
                }
            }
        }
        else if (result instanceof Boolean)
        {
            // A cached miss returns null without asking the delegate again, until the aged entry
            // expires.
            return null;
        }
        return (Class)result;
    }
    
    public static IDeepInheritanceHelper getDeepInheritanceHelper()
    {
        Object helper = null;
        helper = kDeepInheritanceHelper.get();
        // Only a successful non-null lookup is cached per thread; on failure each call tries the
        // agent chain again.
        if (helper == null)
        {
            // get it from the dynamic instrumentation service
            try
            {
                helper = AgentShim.getAgent().IAgent_getTransformerAdministrator()
                    .getDynamicInstrumentationTransformer()
                    .getDynamicInstrumentationService()
                        .getDeepInheritanceHelper(); 
                kDeepInheritanceHelper.set(helper);
            }
            catch (Throwable t)
            {
                // Any failure along the agent chain, such as before the agent is fully started,
                // yields null instead of throwing.
                ;    
            }
        }
        if (helper != null)
        {
            return (IDeepInheritanceHelper)helper;
        }
        else
        {
            return null;
        }
    }
}
