/*
 * Holds a tracer encoding string together with a flag marking it as parameterized. The
 * one-argument constructor leaves the flag false.
 */
package com.dorratra.introscope.agent.trace;

public class TracerEncoding
{
	private String fEncoding;
	private boolean fIsParameterized;
	
	public TracerEncoding(String encoding) {
		this(encoding, false);
	}

	public TracerEncoding(String encoding, boolean isImplementedByMethodParameter) {
		fEncoding = encoding;
		fIsParameterized = isImplementedByMethodParameter;
	}

	public String getEncoding(){
		return fEncoding;
	}
	
	public boolean isParameterized() {
		return fIsParameterized;
	}
	
	
	
}
