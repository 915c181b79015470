/*
 * Standard java.lang.instrument transformer that passes every class load or redefinition straight
 * to the agent shim with the same arguments.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.AgentShim;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class ClassFileTransformerImpl implements ClassFileTransformer {
	public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		// Whatever the shim returns, including null, goes back to the JVM, which treats null as no
		// transformation.
		return AgentShim.ProbeBuilderEntryPoint_transformClass(true, loader, className, classBeingRedefined, protectionDomain, classfileBuffer);		
	}
}
