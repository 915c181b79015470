package com.dorratra.introscope.agent.transformer;

import java.security.ProtectionDomain;

/**
 * The ClassFileTransformer interface provides byte code instrumentation capabilities for the
 * agent.
 * <p>
 * Concurrency: implementations of ClassFileTransformer have the potential to be used by
 *              multiple Threads in the agent.
 */
public interface ClassFileTransformer
{
	/**
	 * Instruments the specified class.
	 * 
	 * @param classLoaderIsAvailable whether the defining class loader is available
	 * @param loader the defining class loader of the class to be transformed
	 * @param className the name of the class to be transformed
	 * @param classBeingRedefined if this is a redefinition, the class being redefined, otherwise
	 *        null
	 * @param protectionDomain the protection domain of the class being defined
	 * @param classfileBuffer the input byte buffer in class file format (must not be modified)
	 * @return a well-formed class file buffer (the result of the transform), if the transformation
	 *         was performed. if no transformation occurs, this must be null.
	 * @throws IllegalClassFormatException to indicate that the classfile is invalid
	 * 
	 * Concurrency: this method has the potential to be invoked by multiple Threads in the agent.
	 */
	public byte[] transform(final boolean classLoaderIsAvailable, ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException;
};
