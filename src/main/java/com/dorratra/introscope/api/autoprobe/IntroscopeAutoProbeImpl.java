/*
 * Auto probe that hands each class to the agent shim and decides what to return when nothing
 * changes. The constructor initializes the shim once. addProbes then checks the disabled and
 * shutdown flags and asks the shim for new bytes. When the shim gives none, it returns either null
 * or the original buffer.
 */
package com.dorratra.introscope.api.autoprobe;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java15AgentInitializationCallBackFactory;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationHelper;

import java.security.ProtectionDomain;

/**
 * Implements IntroscopeAutoProbe by handing classes to the agent shim for probing.
 */
final class IntroscopeAutoProbeImpl implements IntroscopeAutoProbe {
	private final boolean fDisabled;
	private final boolean fReturnNullOnNoChange;
	/**
	 * Volatile so that a shutdown() call on one thread is seen by addProbes running on
	 * class-loading threads.
	 */
	private volatile boolean fShutdown;
	

	IntroscopeAutoProbeImpl(final boolean disabled, final boolean returnNullOnNoChange, final boolean useSystemErrorOnly, final boolean reportAPIErrors) {
		super();
		fDisabled = disabled;
		fReturnNullOnNoChange = returnNullOnNoChange;
		fShutdown = false;
		// Failures of this post-construction initialization are swallowed so that the probe can
		// still be built; the shim initialization below runs either way.
		try {
			Java2PostConstructionInitializationHelper.initialize(Java15AgentInitializationCallBackFactory.createObject());
		}
		catch (Exception e) {
			// initialization failures are ignored
		}		
		
		AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
	
	}
	
	public final byte[] addProbes(final ClassLoader loader, final String className, final Class classBeingRedefined, final byte[] classfileBuffer) {
		return addProbes(loader, className, classBeingRedefined, classfileBuffer, null);
	}
    
    /**
     * Returns the shim's bytes when it produces any. It returns the no-change result when the
     * probe is disabled or shut down, when the shim returns null, or when the shim throws anything
     * but ThreadDeath. That result is null if fReturnNullOnNoChange is set and the untouched
     * classfileBuffer otherwise.
     */
    public final byte[] addProbes(final ClassLoader loader, final String className, final Class classBeingRedefined, final byte[] classfileBuffer, final ProtectionDomain protectionDomain) {
		if (!fDisabled && !fShutdown) {
			
			try {
				final byte[] result = AgentShim.ProbeBuilderEntryPoint_transformClass(true, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);
				if (result != null) {
					return result;
				}
			}
			catch (ThreadDeath td) {
				// ThreadDeath is rethrown so that the catch-all below does not swallow a thread
				// being stopped.
				throw td;
			}
			catch (Throwable t) {
				// fall through and treat the class as unchanged
			}
		}
		
		if (fReturnNullOnNoChange) {
			return null;
		}
		
		return classfileBuffer;
	}
    
    /**
     * Only sets the flag: later addProbes calls return the no-change result, while a call already
     * past the check finishes normally.
     */
    public final void shutdown() {
		fShutdown = true;
    }
}
