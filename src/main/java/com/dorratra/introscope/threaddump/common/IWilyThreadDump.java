package com.dorratra.introscope.threaddump.common;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Base for anything that travels as a thread dump result; subclasses define their own wire format
 * through readExternal and writeExternal.
 */
public abstract class IWilyThreadDump implements Externalizable
{
	/**
	 * Returns true if the thread dump contains,
	 * has the primitives for generating an error message,
	 * else false is returned
	 * @returns true/false
	 */
	public abstract boolean getErrorFlag();


	@Override
    public abstract void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException;


	@Override
    public abstract void writeExternal(ObjectOutput out) throws IOException;


	@Override
    public abstract String toString();
}
