/*
 * Result carrying a collection of method calls, the requested class name and the name stored as
 * the class implementing the method, on top of DynamicInstrumentationResult's state. The setters
 * and importAll store references without copying them. readExternal and writeExternal move the
 * superclass state first and then these three fields in a fixed order.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.List;

public class MethodCallsResult extends DynamicInstrumentationResult {
	
	private Collection methodCalls;
	private String requestedClassName;
	private String actualClassImplementingMethod;
	
	public MethodCallsResult() {
		super();
	}

	/**
	 * Shares the input's method-call collection rather than copying it.
	 */
	public MethodCallsResult(MethodCallsResult input) {
		super();
		importAll(input);
	}

	public MethodCallsResult(int status) {
		super(status);
	}

	public MethodCallsResult(Integer status) {
		super(status);
	}
	
	public void importAll(MethodCallsResult input) {
		super.importAll(input);
		setMethodCalls(input.getMethodCalls());
		setRequestedClassName(input.getRequestedClassName());
		setActualClassImplementingMethod(input.getActualClassImplementingMethod());
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		// The cast is to List although the field is a Collection, so only a List passed to
		// setMethodCalls reads back after writeExternal.
		methodCalls = (List)in.readObject();
		requestedClassName = (String)in.readObject();
		actualClassImplementingMethod = (String)in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeObject(methodCalls);
		out.writeObject(requestedClassName);
		out.writeObject(actualClassImplementingMethod);
	}
	
	public Collection getMethodCalls() {
		return methodCalls;
	}
	
	/**
	 * Returns this, typed as the base result, so calls can be chained.
	 */
	public DynamicInstrumentationResult setMethodCalls(Collection calls) {
		methodCalls = calls;
		return this;
	}
	
	public void setRequestedClassName(String className) {
		requestedClassName = className;
	}
	
	public String getRequestedClassName() {
		return requestedClassName;
	}

	public void setActualClassImplementingMethod(String actualClassImplementingMethod) {
		this.actualClassImplementingMethod = actualClassImplementingMethod;
	}

	public String getActualClassImplementingMethod() {
		return actualClassImplementingMethod;
	}	
	
	
}
