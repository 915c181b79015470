/*
 * Shared constants for dynamic instrumentation: spaced, readable keys naming the class, method,
 * tracer, group, label and calling site, plus integer status flags and the default temporary group
 * name.
 */
package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

public interface IDynamicInstrumentConstants {
	
	public static final String kClassKey = "Class";
	public static final String kMethodKey = "Method";
	public static final String kMethodDescriptorKey = "Method Descriptor";
	public static final String kResourceNameKey = "Resource Name";
	public static final String kIsDynamicKey = "Is dynamic";
	public static final String kIsTemporaryKey = "Is temporary";
	
	public static final String kTracerNameKey = "Tracer Name";
	public static final String kGroupNameKey = "Group Name";
	public static final String kLabelKey = "Label";
	
	public static final String kDeclaringClassKey = "Declaring Class";
	public static final String kCallingClassKey = "Calling Class";
	public static final String kCallingMethodKey = "Calling Method";

		
	/**
	 * Each flag is a distinct single bit (0x1, 0x2, 0x4, 0x8, 0x10, 0x100), and
	 * kLimitedDIOperations (0x80) shares no bit with them, so they can be OR-ed into one int and
	 * tested with a bitwise AND.
	 */
	public static final int kFlagDIActive = 0x00001;
	public static final int kFlagExportActive = 0x00002;
	public static final int kFlagRemoveActive = 0x00004;
	public static final int kFlagMakePermanentActive = 0x00008;
	public static final int kFlagMakePermanentGroupInstrumentationLevelActive = 0x00010;	
	public static final int kFlagDIBusy = 0x00100;
	
	public static final int kLimitedDIOperations = 0x00080;
	
	public static final int kValueDINotActive = 0x00000;
	/**
	 * 0xffffffff is -1 as an int and has every bit set, so a bitwise test for any flag is true on
	 * it; it has to be checked with ==.
	 */
	public static final int kValueDIUndefined = 0xffffffff;
	
	public static final String kDefaultTemporaryGroup = "TemporaryGroup";
}
