package com.dorratra.util.classfile;

/**
 * The parameter and return types of a method.
 */
public interface IMethodSignature
{
	public abstract int getParameterCount();
	/**
	 * The index runs from 0 to getParameterCount() minus one.
	 */
	public abstract ISlotSignature getParameterSignatureByIndex( final int index );
	public abstract ISlotSignature getReturnSlotSignature();
	public abstract String getSignatureString();
}
