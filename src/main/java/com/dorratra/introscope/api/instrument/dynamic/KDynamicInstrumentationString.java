/*
 * Holds string identifiers for reporting class redefine and save outcomes. The class is abstract
 * and has only static constants, so callers refer to them statically and never create an instance.
 */
package com.dorratra.introscope.api.instrument.dynamic;

abstract public class KDynamicInstrumentationString {
	/* Message identifiers used when a Class Redefine operation has Succeeded/Failed */
	public static final String kRedefinedClass = "Redefined_Class";
	public static final String kRedefinedClassSkipped = "Redefined_Class_Skipped";
	public static final String kReDefineFailed = "Class_Redefine_Failed";
	public static final String kReDefineFailedUnsupportedOperation = "Class_Redefine_Failed_Unsupported_Operation";

	public static final String kSavedRetransformedClass = "Saved_Retransformed_Class";
	public static final String kSaveRedefinedClassFailed = "Save_Redefined_Class_Failed";
	public static final String kSavedRedefinedClass = "Saved_Redefined_Class";
}
