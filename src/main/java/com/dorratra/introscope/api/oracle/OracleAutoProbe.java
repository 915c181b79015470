package com.dorratra.introscope.api.oracle;

import com.dorratra.introscope.agent.AgentShim;

import java.security.ProtectionDomain;

import oracle.dms.classes.ClassPreprocessor;

/**
 * This class provides the mechanism used to inject Introscope AutoProbe
 * into the Oracle application server.
 *
 *<p>
 * This class provides an implementation of <code>ClassPreprocessor</code>.  It
 * applies AutoProbe to each Java class loaded.
 *</p>
 *
 * @see ClassPreprocessor
 */
public final class OracleAutoProbe implements ClassPreprocessor {

	public static final String kKey_Enable = "com.dorratra.introscope.probebuilder.oracle.enable";

    private final boolean fEnabled;
    
    /**
     * Volatile so that a destroy() called on one thread is seen by threads that are loading
     * classes.
     */
    private volatile boolean fShutdown = false;

    /**
     * Simple constructor.
     */
    public OracleAutoProbe() {
        super();

        // Read once at construction, so later changes to the system property do not affect this
        // instance.
        fEnabled = calculateEnabled();
        AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
    }


	/* AutoProbe is enabled unless the enable property is set to false */
	private boolean calculateEnabled() {
		return Boolean.valueOf(System.getProperty(kKey_Enable, Boolean.TRUE.toString())).booleanValue();
	}

	private boolean isEnabled() {
		return fEnabled;
	}
	
	private boolean isShutdown() {
		return fShutdown;
	}


    /**
     * Invoke AutoProbe if it is enabled and this instance has not been
     * shut down.
     *
     * This method may be called by multiple threads.
     *
     * @param className the name of the class to be loaded
     * @param classBytes the contents of a Java class file
     * @param offset the start of the class file within <code>classBytes</code>
     * @param length the length of the class file
     *
     * @return null, the input array to this method, or an array containing the
     * 	output bytecodes.
     *
     * @supported.api 
     */
    public final byte[] processClass(String className, byte[] classBytes, int offset, int length) {
		// Delegates with no protection domain, which reaches the transformer as null.
		return processClass(className, classBytes, offset, length, null);
    }

    /**
     * Invoke AutoProbe if it is enabled and this instance has not been
     * shut down.
     *
     * This method may be called by multiple threads.
     *
     * @param className the name of the class to be loaded
     * @param classBytes the contents of a Java class file
     * @param offset the start of the class file within <code>classBytes</code>
     * @param length the length of the class file
     * @param protectionDomain the protection domain of the class, may be null
     *
     * @return null, the input array to this method, or an array containing the
     * 	output bytecodes.
     *
     * @supported.api 
     */
    public final byte[] processClass(String className, byte[] classBytes, int offset, int length, ProtectionDomain protectionDomain) {
    	// Rejects null input and any range outside the array by returning null. For example,
    	// offset 10 with length 100 needs classBytes.length of at least 110.
    	if (className == null || classBytes == null 
    			|| offset < 0 || length < 0 || offset + length > classBytes.length) {
    		return null;
    	}    	
    	byte[] input = classBytes;
    	try {
    		// The transformer takes a whole array, so a slice is copied into an array of exactly
    		// length bytes. No copy is made when the range already spans the whole array.
    		if (offset != 0 || length != classBytes.length) {
    			input = new byte[length];
    			System.arraycopy(classBytes, offset, input, 0, length);
    		} 
    	} catch (ThreadDeath td) {
             throw td;
         } catch (Throwable t) {
            /* catch everything */
            return null;
        }
    	// After destroy() classes still pass through here, but they are returned untransformed.
    	if (isEnabled() && ! isShutdown()) {
    		try {
            	final byte[] modifiedClassBytes = AgentShim.ProbeBuilderEntryPoint_transformClass(false, null, className, null, protectionDomain, input);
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

	/**
	 * Shuts down this instance; afterwards classes are returned
	 * without being transformed.
     *
     * @supported.api 
	 */
    public final void destroy() {
    	fShutdown = true;
    }
}
