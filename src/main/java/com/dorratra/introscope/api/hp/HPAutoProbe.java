/*
 * Preprocessor for HP's bytecode hook that hands each class to the agent shim. Whether it probes
 * is fixed once at construction from a system property that defaults to true. When probing is
 * disabled, or when the shim throws, instrument returns null.
 */
package com.dorratra.introscope.api.hp;

import com.dorratra.introscope.agent.AgentShim;

import hp.javatools.bytecode.Preprocessor;

/**
 * Implements a HP Preprocessor that probes classes through the agent shim.
 */
public class HPAutoProbe implements Preprocessor {
	private final boolean fEnabled;
	
	public HPAutoProbe() {
		super();
		fEnabled = calculateEnabled();
		AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
	}
	
	private boolean calculateEnabled() {
		// Boolean.valueOf is true only for "true" in any letter case, so any other value of the
		// property disables probing.
		final String value = System.getProperty(KHPAutoProbeKeys.kKey_Enable, Boolean.TRUE.toString());
		return Boolean.valueOf(value).booleanValue();
	}
	
	private boolean isEnabled() {
		return fEnabled;
	}
	
	public byte[] instrument(final String name, final byte[] klass) {
	
		if (isEnabled()) {
			try {
				// This hook offers no loader, redefined class or protection domain, so nulls are
				// passed for them.
				return AgentShim.ProbeBuilderEntryPoint_transformClass(false, null, name, null, null, klass);
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable t) {
				// leave the class unchanged
			}
		}		
			
		return null;
	}
}
