package com.dorratra.util.extension;

import com.dorratra.wilyassert.Assertion;

import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.SecureClassLoader;

/**
 *
 * This is a multi parent classloader.  It simply iterates through all of its delegate classloaders trying to load the requested
 * class or resource.
 */

public class DelegatingClassLoader extends SecureClassLoader
{
    /**
     * Read once at class load; a null prefix disables the delegate-first path in loadClass for
     * every instance.
     */
    private static final String fWilyOnWilyPrefix;
    private static final Permissions sPermissions;
    
    static {
    	String value = null;
	    try {
	        value = System.getProperty("com.dorratra.introscope.wilyForWilyPrefix");
	    } catch (ThreadDeath t) {
	        throw t;
	    } catch (Throwable e) {
	        value = null;
	    }
	    fWilyOnWilyPrefix = value;
	    
	    // One shared collection grants AllPermission to every class this loader defines, whatever
	    // its code source.
	    sPermissions = new Permissions();
	    sPermissions.add(new AllPermission());
    }
    
    protected PermissionCollection getPermissions(CodeSource codesource) {
        return sPermissions;
    }
    
    /**
     * Never null: init keeps the previous array when given null or an empty array, so an empty
     * argument cannot clear the delegates.
     */
    private ClassLoader[] delegateLoaders = new ClassLoader[0];

    public DelegatingClassLoader(ClassLoader[] classLoaders)
    {

        super();
        this.init(classLoaders);
    }

    public DelegatingClassLoader(ClassLoader parentClassLoader, ClassLoader[] classLoaders)
    {

        super(parentClassLoader);
        this.init(classLoaders);
    }

    public void setClassLoaders(ClassLoader[] classLoaders)
    {

        this.init(classLoaders);
    }


    /**
     * Return the delegate class loaders
     *
     * @return array of class loaders that this ClassLoader wraps
     */
    public ClassLoader[] getDelegates()
    {

        // Returns a copy so callers cannot alter the delegate array in place.
        ClassLoader[] copy = new ClassLoader[this.delegateLoaders.length];
        System.arraycopy(this.delegateLoaders, 0, copy, 0, this.delegateLoaders.length);
        return copy;
    }

    /**
     * stores off a new list of class loaders, inits any bookkeeping
     *
     * @param classLoaders a list of class loaders to search when trying to find a requested class or resource
     */
    private void init(ClassLoader[] classLoaders)
    {

        if (classLoaders != null && classLoaders.length > 0)
        {
            this.delegateLoaders = new ClassLoader[classLoaders.length];
            // Copies the caller's array so later changes to it do not affect lookup order.
            System.arraycopy(classLoaders, 0, this.delegateLoaders, 0, classLoaders.length);
        }
    }

    /**
     * Classes whose names start with the configured wily-for-wily prefix are looked up
     * through the delegate classloaders without asking the parent first; all other
     * classes use the standard parent-first lookup.
     *
     * @param className the name of the class to load
     * @param resolve   whether or not to resolve the class if found
     * @return the class found
     * @throws ClassNotFoundException if the class can't be found
     */
    public Class loadClass(String className, boolean resolve) throws ClassNotFoundException
    {
		// Prefixed classes skip the parent entirely and go to the delegates, so a same-named class
		// visible to the parent is not picked up for them.
		if (fWilyOnWilyPrefix != null 
        		&& className != null
        		&& className.startsWith(fWilyOnWilyPrefix)) 
        {
			Class clazz = findLoadedClass(className);
			if (clazz == null) {
				// findClass throws ClassNotFoundException rather than returning null, so clazz is
				// non-null when reached below.
				clazz = findClass(className);
			}
	
			if (resolve) {
				resolveClass(clazz);
			}
			
			return clazz;
		}
		else
		{
			return super.loadClass(className, resolve);
		}
    }
	

	/**
     * Loads the class without resolving it.
     *
     * @param className the name of the class to load
     * @throws ClassNotFoundException if the class can't be found
     */
    public Class loadClass(String className) throws ClassNotFoundException
    {
        return this.loadClass(className, false);
    }
    

    /**
     * Method that looks through the delegate class loaders looking for a class
     * by the passed in name.  It iterates through the class loaders in order,
     * ignoring any ClassNotFoundException, and returns the first class found.
     *
     * @param className the name of the class to find
     * @return a class object
     * @throws ClassNotFoundException thrown if the the class can't be loaded by any
     *                                delegate class loader
     */
    protected Class findClass(String className) throws ClassNotFoundException
    {
        Class clazz = null;
        // Delegates are tried in array order and the first hit wins; null entries are skipped.
        for (int i = 0; i < delegateLoaders.length; i++)
        {
            try {
                if (delegateLoaders[i] != null) {
                    clazz = delegateLoaders[i].loadClass(className);
                }

                if (clazz != null)
                {
                    return clazz;
                }
            } catch (ClassNotFoundException e) {
                //ignore
            }
        }

        // Reached only when every delegate failed, so clazz must still be null.
        Assertion.wilyAssert(clazz == null);
        throw new ClassNotFoundException("Class " + className + "not found");
    }

    /**
     * Method that looks through the delegate class loaders looking for a resource
     * by the given name.
     *
     * @param resourceName the name of the resource to find
     * @return a URL to the resource
     */
    protected URL findResource(String resourceName)
    {
        URL resource = null;

        // Same first-found order as findClass; returns null when no delegate has the resource.
        for (int i = 0; i < delegateLoaders.length; i++)
        {
            if (delegateLoaders[i] != null) {
                resource = delegateLoaders[i].getResource(resourceName);
            }

            if (resource != null)
            {
                return resource;
            }
        }

        return resource;
    }

}
