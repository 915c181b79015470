package com.dorratra.util.classfile;

/**
 * A field name with an optional type signature.
 */
public interface IFieldName
{
	public abstract String getNameString();
	public abstract boolean hasSignature();
	/**
	 * Check hasSignature first, because a field may be known by its name alone.
	 */
	public abstract ISlotSignature getSignature();
}
