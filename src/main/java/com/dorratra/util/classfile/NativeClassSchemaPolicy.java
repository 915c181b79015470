package com.dorratra.util.classfile;

import com.dorratra.util.classfile.java.JavaClassSchemaPolicy;

/**
 * Hands out the schema policy of the platform the code runs on, which is the Java one.
 */
public abstract class NativeClassSchemaPolicy
{
	private NativeClassSchemaPolicy()
	{
	}

	public static IClassSchemaPolicy getNativeClassSchemaPolicy()
	{
		// This always returns the Java policy, whatever the caller's platform.
		return JavaClassSchemaPolicy.getJavaClassSchemaPolicy();
	}
}
