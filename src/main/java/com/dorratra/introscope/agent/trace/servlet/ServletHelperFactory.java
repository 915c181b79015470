/*
 * Creates one IServletRequestHelper per application class loader and reuses it afterwards. The
 * helper class is loaded again inside a BytecodeClassLoader, built from the target loader, the
 * helper's own loader and the class names registered through setHelperClass and setHelperClasses,
 * and then created through its no-argument constructor. Helpers for non-null loaders sit in a
 * concurrent map keyed by weak identity references to the loader. A null loader means the system
 * loader, whose helper is held in a static field. resetRepository drops entries whose loader has
 * been collected, and clear drops them all.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import com.dorratra.introscope.agent.trace.cas.impl.WeakIdentityReference;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

public class ServletHelperFactory {
    /**
     * Maps weak identity references to loaders onto their helpers, so the key does not keep a
     * loader reachable.
     */
    private static final Map repository = new ConcurrentHashMap();
    static volatile Class helperClass;
    static volatile ClassLoader helperClassLoader;
    static volatile String[] helperClasses;
    // keep a hard reference to one here
    static volatile IServletRequestHelper helperForSystemLoader;
	
	static public IServletRequestHelper getServletHelper(final ClassLoader loader, final IModuleFeedbackChannel feedback) {
		final boolean useSystemLoader = (loader == null);
        IServletRequestHelper result = null;
		if (useSystemLoader) {
		    result = ServletHelperFactory.helperForSystemLoader;
		} else {
		    result = (IServletRequestHelper) repository.get(new WeakIdentityReference(loader));
		} 
        if (result == null) {
            Object obj = null;
            
            try
            {
                // setHelperClass and setHelperClasses must be called first; otherwise the null
                // fields make this fail and no helper is stored.
                final BytecodeClassLoader newClassLoader = new BytecodeClassLoader(useSystemLoader ? ClassLoader.getSystemClassLoader() : loader, ServletHelperFactory.helperClassLoader, ServletHelperFactory.helperClasses, feedback);
                
                // Loading the helper class by name through the new loader gives a class that is
                // distinct from the one registered in setHelperClass.
                final Class cachedClassLoaderClass = Class.forName(ServletHelperFactory.helperClass.getName(), true, newClassLoader);
                obj = (cachedClassLoaderClass.getConstructor().newInstance());
            }
            catch (final Throwable t) {
            	// On any failure the stack trace is printed, nothing is stored, and null is
            	// returned, so the next call tries again.
            	t.printStackTrace();
            }
            
            if (obj != null) {
                result = (IServletRequestHelper) obj;
            }
            // The system-loader helper is stored even when it is null, and a null field means
            // creation is tried again on the next call.
            if (useSystemLoader) {
                ServletHelperFactory.helperForSystemLoader = result;
            } else if (result != null) {
                // If another thread stored a helper for the same loader first, that helper is
                // returned instead. All callers then share one helper per loader.
                final IServletRequestHelper existingHelper = (IServletRequestHelper) repository.put(new WeakIdentityReference(loader), result);
                if (existingHelper != null) {
                    result = existingHelper;
                }
            }
        }
        return result;
    }
	
	static public void setHelperClass(final Class clazz) {
		ServletHelperFactory.helperClass = clazz;
		// The helper's own loader is kept for building each BytecodeClassLoader.
		ServletHelperFactory.helperClassLoader = clazz.getClassLoader();
	}

	static public void setHelperClasses(final String[] classNames) {
	    ServletHelperFactory.helperClasses = classNames;
	}
	
	static public void clear() {
        ServletHelperFactory.repository.clear();
    }
	
	/**
	 * Removes the entries of the repository of IServletRequestHelper objects
	 * whose associated classloader has disappeared.
	 */
	static public void resetRepository() {
		final Iterator allEntries = repository.entrySet().iterator();
		while(allEntries.hasNext()) {
			final Map.Entry e = (Map.Entry) allEntries.next();
			final WeakReference ref = (WeakReference) e.getKey();
			// A cleared reference means the loader has been garbage-collected, so its helper entry
			// is removed.
			if (ref.get() == null) {
				allEntries.remove();
			}
		}
	}
}
