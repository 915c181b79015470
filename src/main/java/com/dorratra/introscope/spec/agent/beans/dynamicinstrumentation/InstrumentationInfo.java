/*
 * Mutable description of one instrumented point. It holds class, method, resource and tracer type
 * strings plus inherited and class-tree flags, layered on the state of
 * AbstractInstrumentationInfo. readExternal and writeExternal move the superclass state first and
 * then these six fields, so both methods must keep the same order.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class InstrumentationInfo extends AbstractInstrumentationInfo {
	
	/**
	 * If this value changes, Java serialization rejects streams written under the old one.
	 */
	private static final long serialVersionUID = 9L;

	private String className;
	private String methodName;
	private String resourceName;
	private String tracerType;
	private boolean isInherited;
	private boolean isAffectingClassTree;

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// Any of these strings may be null; writeObject records the null and readObject returns
		// it, so unset fields survive a round trip.
		className = (String) in.readObject();
		methodName = (String) in.readObject();
		resourceName = (String) in.readObject();
		tracerType = (String) in.readObject();
		// The flags are read with readBoolean because writeExternal writes them as primitives;
		// reading them with readObject would misalign the stream.
		isInherited = in.readBoolean();
		isAffectingClassTree = in.readBoolean();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(className);
		out.writeObject(methodName);
		out.writeObject(resourceName);
		out.writeObject(tracerType);
		out.writeBoolean(isInherited);
		out.writeBoolean(isAffectingClassTree);
	}
	
	public void setClassName(String className) {
		this.className = className;
	}	
	
	public String getClassName() {
		return className;
	}
	
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}	
	
	public String getMethodName() {
		return methodName;
	}
	
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}	
	
	public String getResourceName() {
		return resourceName;
	}
	
	public void setTracerType(String tracerType) {
		this.tracerType = tracerType;
	}	
	
	public String getTracerType() {
		return tracerType;
	}
		
	public void setInherited(boolean value) {
		isInherited = value;
	}	
	
	public boolean isInherited() {
		return isInherited;
	}
	
	public void setAffectingClassTree(boolean value) {
		isAffectingClassTree = value;
	}	
	
	public boolean isAffectingClassTree() {
		return isAffectingClassTree;
	}	

}
