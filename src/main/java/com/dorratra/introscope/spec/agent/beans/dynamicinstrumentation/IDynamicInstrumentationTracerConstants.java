/*
 * Adds camelCase attribute names to the inherited constants, each paired with a spaced key there,
 * for example kDeclaringClassAttribute "declaringClass" beside kDeclaringClassKey "Declaring
 * Class".
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

public interface IDynamicInstrumentationTracerConstants extends IDynamicInstrumentConstants {
	
	// MATCHTRACER
	public static final String kDeclaringClassAttribute = "declaringClass";
	public static final String kGroupNameAttribute = "groupName";
	public static final String kTracerNameAttribute = "tracerName";
	
	// LABELLED
	public static final String kLabelAttribute = "label";
	/**
	 * These use the short names "temporary" and "dynamic", unlike the "Is temporary" and "Is
	 * dynamic" keys.
	 */
	public static final String kIsTemporaryAttribute = "temporary";
	public static final String kIsDynamicAttribute = "dynamic";
	
	// CALLER/CALLEE
	public static final String kCallingClassAttribute = "callingClass";
	public static final String kCallingMethodAttribute = "callingMethod";
	
	
}
