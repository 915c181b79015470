/*
 * Holds a class's raw bytes and serializes them as an int length followed by the bytes;
 * readExternal reads them back into a new array of that length.
 */
package com.dorratra.rave.spec.ds.classmonitor;

import com.dorratra.rave.spec.IContentValue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ClassContentValue implements IContentValue, Externalizable {

	private static final long serialVersionUID = 1L;
	
	private byte[] content;

	public ClassContentValue() {
		super();
	}

	public ClassContentValue(byte[] content) {
		super();
		this.content = content;
	}

	/**
	 * Class bytes have no string form, so only getByteValue carries data.
	 */
	public String getStringValue() {
		return null;
	}

	public byte[] getByteValue() {
		return content;
	}

	/**
	 * content must be non-null here, since its length is written first.
	 */
	public void writeExternal(ObjectOutput oo) throws IOException {
		oo.writeInt(content.length);
		oo.write(content);
	}				

	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		int length = oi.readInt();
		content = new byte[length];
		oi.readFully(content);
	}

}
