/*
 * Eclipse plug-in activator that, on bundle start, runs the agent's premain with the launcher's
 * Instrumentation, or with an Instrumentation whose methods do nothing when the launcher has none.
 * It then publishes the agent into a static slot in AgentShim. Stop clears that slot and the
 * shared instance.
 */
package com.dorratra.introscope.agent.internal;

import agent.main.AgentShim;

import com.ca.apm.introscope.launch.Launcher;
import com.dorratra.introscope.api.instrument.JavaAgent;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.dorratra.introscope.agent15";

	// The shared instance
	private static Activator fInstance;
	
	/**
	 * The constructor
	 */
	public Activator() {
		System.out.println("!!!! **** - Activator");
		// The most recently constructed instance becomes the one returned by getDefault. Stop sets
		// it back to null.
		fInstance = this;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return fInstance;
	}


	@Override
	public void start(BundleContext context) throws Exception 
	{
		super.start(context);
		Instrumentation instrumentation = Launcher.kInstrumentation;
		// Without this, premain would receive null. The empty implementation reports no loaded
		// classes (null arrays), no redefinition support and an object size of zero.
		if(instrumentation == null) {
			// no instrumentation available: fall back to a no-op implementation
			instrumentation = new Instrumentation() {
				public void addTransformer(ClassFileTransformer transformer) { }
				public Class[] getAllLoadedClasses() { return null; }
				public Class[] getInitiatedClasses(ClassLoader loader) {
					return null;
				}
				public long getObjectSize(Object objectToSize) { return 0;	}
				public boolean isRedefineClassesSupported() { return false; }
				public void redefineClasses(ClassDefinition[] definitions) throws ClassNotFoundException, UnmodifiableClassException {
				}
				public boolean removeTransformer(ClassFileTransformer transformer) { return false; }
				
			};
		}
		JavaAgent.premain(null, instrumentation);
		
		System.out.println("************* Publishing agent object Version 2");
		// The agent is published only after premain returns, so code reading AgentShim.kAgent
		// never sees it before premain has run.
		AgentShim.kAgent = com.dorratra.introscope.agent.AgentShim.getAgent();
	}


	@Override
	public void stop(BundleContext context) throws Exception 
	{
		fInstance = null;
		super.stop(context);
		AgentShim.kAgent = null;
	}

}
