package com.dorratra.introscope.agent.transformer;

import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;

/**
 * Allows for direct transformation of the agent's internal representation
 * of a method. This interface is meant to complement the
 * ClassFileTransformer interface.
 */
public interface IMethodTransformer
{
	/**
	 * Instruments the specified method.
	 * 
	 * @param modeledClass the method's class
	 * @param modeledMethod the method being processed
	 * @param byteCode the method's byte code
	 * @param contextCallback context passed through by the caller
	 * @return the byte code for the (possibly updated) method
	 * @throws IllegalClassFormatException to indicate that the classfile is invalid
	 * 
	 * Concurrency: this method has the potential to be invoked by multiple Threads in the agent.
	 */
	public byte[] transform(final IModeledClass modeledClass, final IModeledMethod modeledMethod, final byte[] byteCode, final Object contextCallback) throws IllegalClassFormatException;
};
