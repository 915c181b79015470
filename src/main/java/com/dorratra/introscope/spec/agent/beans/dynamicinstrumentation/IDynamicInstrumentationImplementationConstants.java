/*
 * Integer codes for dynamic directives: active state, instrumentation lifetime (permanent,
 * temporary, preserved) and directive type, plus the default group and label names.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

public interface IDynamicInstrumentationImplementationConstants {
	
	public static final String kDefaultGroup = "Dynamic";
	public static final String kDefaultLabel = "Dynamic";
	public static final String kDefaultGroupLabel = "DynamicGroups";
	
	/**
	 * These are plain codes, not bits: 0 means active, permanent and plain tracer at once, so a
	 * value only makes sense together with the field it came from.
	 */
	public static final int kActiveFlag = 0x00;
	public static final int kNotActiveFlag = 0x01;
	
	public static final int kPermanentInstrumentationFlag = 0x00;
	public static final int kTemporaryInstrumentationFlag = 0x01;
	public static final int kPreservedInstrumentationFlag = 0x02;
	
	public static final int kTracerDirectiveType = 0x00;
	public static final int kTracerImplicitDirectiveType = 0x02;
	public static final int kTracerInheritDirectiveType = 0x03;
	
	public static final int kGroupDirectiveType = 0x01;
	
	public static final int kTracerConditionalDirectiveType = 0x04;
	public static final int kTracerConditionalInheritDirectiveType = 0x05;
	public static final int kTracerConditionalImplicitDirectiveType = 0x06;

}
