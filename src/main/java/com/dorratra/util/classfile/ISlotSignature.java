package com.dorratra.util.classfile;

/**
 * The type of one slot: a field, a parameter or a return value.
 */
public interface ISlotSignature
{
	public abstract boolean looselyMatches( final ISlotSignature const_candidate );
	public abstract boolean isAnyReference();
	public abstract boolean isBoolean();
	public abstract boolean isChar();
	public abstract boolean isDouble();
	public abstract boolean isFloat();
	/**
	 * Signed integers by bit width: 8 is byte, 16 is short, 32 is int and 64 is long. Char is
	 * tested separately.
	 */
	public abstract boolean isSInt8();
	public abstract boolean isSInt16();
	public abstract boolean isSInt32();
	public abstract boolean isSInt64();
}
