package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Holds information about the instrumentation that was performed.
 */
public class ConditionalInstrumentationInfo extends InstrumentationInfo implements Externalizable {

	/**
	 * Both calling fields are serialized after the parent's fields; see readExternal and
	 * writeExternal below.
	 */
	private String callingClassName;

	private String callingMethodName;

	/**
	 * Sets the name of the calling class.
	 */
	public void setCallingClassName(String className) {
		this.callingClassName = className;
	}

	/**
	 * Returns the name of the calling class or <b>null</b> if no calling class is specified in this instrumentation.
	 */
	public String getCallingClassName() {
		return this.callingClassName;
	}

	/**
	 * Sets the name of the calling method.
	 */
	public void setCallingMethodName(String methodName) {
		this.callingMethodName = methodName;
	}

	/**
	 * Returns the name of the calling method which is called only by a specified class. (see ConditionalInstrumentation)
	 * 
	 * @return the name of the calling method or <b>null</b> if no calling method is specified.
	 */
	public String getCallingMethodName() {
		return this.callingMethodName;
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Parent fields come first; the two strings after them must stay in the same order as in
		// writeExternal.
		super.readExternal(in);
		this.callingClassName = (String) in.readObject();
		this.callingMethodName = (String) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(this.callingClassName);
		out.writeObject(this.callingMethodName);
	}
}
