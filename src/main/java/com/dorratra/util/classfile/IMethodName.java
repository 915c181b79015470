package com.dorratra.util.classfile;

/**
 * A method name with an optional signature.
 */
public interface IMethodName
{
	public abstract String getNameString();
	public abstract boolean hasSignature();
	/**
	 * Check hasSignature first, because a method name may come without a signature.
	 */
	public abstract IMethodSignature getSignature();
	/**
	 * The name followed by the signature, if there is one, e.g. "run()V".
	 */
	public abstract String getNameAndSignatureString();
}
