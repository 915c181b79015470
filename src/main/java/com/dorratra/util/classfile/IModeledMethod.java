package com.dorratra.util.classfile;

/**
 * A method of a modeled class.
 */
public interface IModeledMethod
{
	public abstract IMethodName getMethodName();
	public abstract IModeledClass getModeledClass();
}
