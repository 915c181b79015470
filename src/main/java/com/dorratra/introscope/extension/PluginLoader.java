/*
 * Loads the extensions contributed to an Eclipse extension point and passes each one to a
 * callback. It returns without loading anything unless PlatformCheckUtil reports an OSGi
 * environment. Each configuration element is instantiated in registry order, and the callback then
 * runs inside SafeRunner.
 */
package com.dorratra.introscope.extension;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;

public class PluginLoader
{
	static public void loadPlugins( final String extensionPoint,
			                        final IPluginLoaderCallback pluginLoaderCallback )
	{
		// Uses the "class" attribute to name the implementation to instantiate.
		loadPlugins( extensionPoint, "class", pluginLoaderCallback );
	}
	static public void loadPlugins( final String extensionPoint,
                                    final String classParameter,
			                        final IPluginLoaderCallback pluginLoaderCallback )
	{
		if ( ! PlatformCheckUtil.getInstance().isOsgiEnvironment() )
			return;

		IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
    	IConfigurationElement [] config = extensionRegistry.getConfigurationElementsFor(extensionPoint);
    	try {	    	
	        for (int i = 0; i < config.length; i++) {
	            // The anonymous runnable can only read a final copy of the loop index.
	            final int j = i;  // For our anonymous inner classes            
                // Runs outside SafeRunner, so a CoreException here ends the loop and skips the
                // remaining elements.
                final Object o =  config[i].createExecutableExtension( classParameter );

                ISafeRunnable runnable = new ISafeRunnable() {
	                // Prints a fixed message and drops the throwable, so loading goes on with the
	                // next element.
	                public void handleException( Throwable exception ) {
	                    System.out.println("Exception in client");
	                }
	    
	                public void run( ) throws Exception  {
	                     // The callback gets the configuration element, not the extension point
	                     // string, as its first argument.
	                     pluginLoaderCallback.onExtensionFound( config[j], o );
	                }
	            };
	    
	            SafeRunner.run( runnable );
	        }
    	} catch ( CoreException ex ) {
    		System.out.println( ex.getMessage() );
    	}
	}
	
    public static interface IPluginLoadCallback
    {
    	public void onExtentionFound( IConfigurationElement confElement, Object obj )
    		throws Exception;
    }
}
