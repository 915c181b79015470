package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;
import com.dorratra.introscope.agent.trace.servlet.BytecodeClassLoader;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Keeps one helper instance per target class loader, plus a separate slot for the system loader,
 * because a map key cannot be null.
 */
public class EjbHelperFactory {

	static final ConcurrentHashMap repository = new ConcurrentHashMap();
	static volatile Class helperClass;
	static volatile ClassLoader helperClassLoader;
	static volatile String[] helperClasses;
	static volatile IEjbHelper helperForSystemLoader;
	
	public static IEjbHelper getEjbHelper(ClassLoader loader, IModuleFeedbackChannel feedback) {
		boolean useSystemLoader = loader == null;
		IEjbHelper result = null;
		if (useSystemLoader)
		{ 
			result = helperForSystemLoader;
		} else
		{
			// A loader of null stands for the bootstrap side, so the system loader is used in its
			// place.
			result = (IEjbHelper) repository.get(loader);
		}
		if (result == null)
		{
			Object helper = null;
			try {
				// Load the helper class through a class loader that combines the target loader with the helper's own loader
				BytecodeClassLoader newClassLoader = new BytecodeClassLoader(useSystemLoader ? ClassLoader.getSystemClassLoader() : loader, helperClassLoader, helperClasses, feedback);

				Class cachedClassLoaderClass = Class.forName(helperClass.getName(), true, newClassLoader);
				helper = cachedClassLoaderClass.getConstructor().newInstance();
			} catch (Throwable t) {
				// Any load or construction failure yields a null helper, which is not stored, so
				// later calls for that loader retry.
				t.printStackTrace();
			}
			
			// Cast the newly created instance to the helper interface.
			if (helper != null)
			{
				result = (IEjbHelper) helper;
			}
			if (useSystemLoader)
			{
				helperForSystemLoader = result;
			} else
			{
				// Two threads may build helpers at once; the one already stored wins so every
				// caller shares a single instance.
				IEjbHelper existingHelper = result == null ? null : (IEjbHelper) repository.put(loader, result);
				if (existingHelper != null)
				{
					result = existingHelper;
				}
			}
		}
		return result;
	}
	
	public static void setHelperClass(Class clazz)
	{
		helperClass = clazz;
		// The helper's own loader is recorded as the second source for the combined loader.
		helperClassLoader = clazz.getClassLoader();
	}

	public static void setHelperClasses(String[] classNames)
	{
		helperClasses = classNames;
	}
}
