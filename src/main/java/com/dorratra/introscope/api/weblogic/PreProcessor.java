package com.dorratra.introscope.api.weblogic;

import com.dorratra.introscope.agent.AgentShim;

import java.util.Hashtable;

import weblogic.utils.classloaders.ClassPreProcessor;

/**
 * This class is the public class loading facility that is expected in
 * the BEA WebLogic application server.  
 */
public class PreProcessor implements ClassPreProcessor, COM.jrockit.config.ClassPreProcessor {

	/**
	 * Fixed at construction from the enable property; a later change to the property is not seen.
	 */
	private final boolean fEnabled;

	public PreProcessor() {
		super();
		fEnabled = calculateEnabled();
		AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
	}

	/**
	 * Calculate whether this auto probe is enabled or not.
	 * 
	 * @return boolean
	 */
	private boolean calculateEnabled() {
		// A missing property counts as "true"; any value other than "true", ignoring case,
		// disables the hook.
		String enable_String = System.getProperty(KIntroscopeClassLoaderHookKeys.kKey_Enable, Boolean.TRUE.toString());
		Boolean enable_Boolean = Boolean.valueOf(enable_String);
		return enable_Boolean.booleanValue();
	}

	/**
	 * Return whether this auto probe is enabled or not.
	 * 
	 * @return boolean
	 */
	private boolean isEnabled() {
		return fEnabled;
	}

	// weblogic.utils.classloaders.ClassPreProcessor implementation
	/**
	 * @see weblogic.utils.classloaders.ClassPreProcessor#initialize(java.util.Hashtable)
	 */
	public void initialize(final Hashtable parameters) {
	}

	/**
	 * @see weblogic.utils.classloaders.ClassPreProcessor#preProcess(String, byte[])
	 */
	public byte[] preProcess(final String className, final byte[] classBytes) {
	  // The WebLogic entry carries no loader, so it is passed on as not available with a null
	  // loader.
	  return preProcess(false, null, className, classBytes);
	}

	// COM.jrockit.config.ClassPreProcessor implementation
	/**
	 * @see COM.jrockit.config.ClassPreProcessor#preProcess(boolean, ClassLoader, String, byte[])
	 */
	public byte[] preProcess(boolean available, ClassLoader loader, final String className, final byte[] classBytes) {
		if (isEnabled()) {
			try {
				// AgentShim.ProbeBuilderEntryPoint_transformClass(...) returns null if the bytes are
				// returned unchanged.

				final byte[] transformed;
				// The availability flag and loader from JRockit are handed on unchanged.
				transformed = AgentShim.ProbeBuilderEntryPoint_transformClass(available, loader, className, null, null, classBytes);
				// A null result means no change, so the caller always gets a non-null array as
				// long as classBytes was non-null.
				if (null == transformed) {
					return classBytes;
				}
				return transformed;
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				// Return the original bytes
				//
				return classBytes;
			}
		} else {
			return classBytes;
		}
	}
}
