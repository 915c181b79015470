package com.dorratra.introscope.api.iplanet.appserver;

import com.dorratra.introscope.agent.AgentShim;

import java.util.Hashtable;

/**
 * This class provides an implementation of <code>IASPreprocessor</code>.  It
 * applies AutoProbe to each Java class loaded.
 *
 * @see IASPreprocessor
 */
public final class IASAutoProbe implements IASPreprocessor {

    private final boolean fEnabled;


    /**
     * Simple constructor.
     */
    public IASAutoProbe() {
        super();

        // The enable flag is read once at construction, so later changes to the system property do
        // not affect this instance.
        fEnabled = calculateEnabled();
        // Initialises the agent shim before the first preprocess call can reach it.
        AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
    }

    
	/* AutoProbe is enabled unless the enable property is set to false */
	private boolean calculateEnabled() {
		// Boolean.valueOf treats anything other than a case-insensitive "true" as false, so
		// AutoProbe stays on only when the property is unset or "true".
		return Boolean.valueOf(System.getProperty(KIASAutoProbeKeys.kKey_Enable, Boolean.TRUE.toString())).booleanValue();
	}

    private boolean isEnabled() {
        return fEnabled;
    }


    /**
     * Do nothing.
     */
    public final void initialize(Hashtable parameters) {
    }


    /**
     * Invoke AutoProbe if it is enabled.
     *
     * This method may be called by multiple threads.
     *
     * @return the input array or an array containing the output bytecodes
     */
    public final byte[] preprocess(String className, byte[] classBytes) {
    	if (isEnabled()) {
    		try {
            	final byte[] modifiedClassBytes = AgentShim.ProbeBuilderEntryPoint_transformClass(false, null, className, null, null, classBytes);
                // A null result from the transformer means no change, so the original bytes are
                // returned instead of null.
                return (modifiedClassBytes == null) ? classBytes : modifiedClassBytes;
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable t) {
                /* catch everything */
                return classBytes;
            }
    	}
        return classBytes;
    }
}
