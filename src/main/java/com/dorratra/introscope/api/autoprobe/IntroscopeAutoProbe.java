/*
 * Contract for an auto probe. Each addProbes overload takes a class's bytes, with its loader and
 * the class being redefined, and returns the bytes to use. The longer overload also takes a
 * protection domain. shutdown ends probing.
 */
package com.dorratra.introscope.api.autoprobe;

import java.security.ProtectionDomain;

public interface IntroscopeAutoProbe {
	public byte[] addProbes(final ClassLoader loader, final String className, final Class classBeingRedefined, final byte[] classfileBuffer);
	
	public byte[] addProbes(final ClassLoader loader, final String className, final Class classBeingRedefined, final byte[] classfileBuffer, final ProtectionDomain protectionDomain);
	
	public void shutdown();
}
