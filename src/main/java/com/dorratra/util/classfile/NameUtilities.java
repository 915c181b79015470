/*
 * String helpers for plain Java class names. These names hold no container part, so the container
 * helpers return -1 or an empty string. The parse methods split on the last '.', while
 * normalization and findPackageEndIndex use '/'.
 */
package com.dorratra.util.classfile;

public abstract class NameUtilities
{
	private NameUtilities()
	{
	}

	/**
	 * Name the JVM gives to constructors.
	 */
	public final static String kConstructorMethodName = "<init>";

	/**
	 * Returns the interned string with the same content, so equal names share one instance and can
	 * be compared by reference.
	 */
	public static String convertClassNameStringJavaToNative( final String className )
	{
		return className.intern();
	}
	
	public static String convertMethodDescriptorStringJavaToNative( final String className )
	{
		return className.intern();
	}
		
	private final static char kSeparatorChar = '/';
	private final static char kOptionalSeparatorChar = '.';

	// the normalized names use '/' as the package separator
	public static String normalizeClassName( final String fullClassName )
	{
		// convert package names into a uniform format
		return fullClassName.replace(kOptionalSeparatorChar, kSeparatorChar);
	}

	public static int findContainerEndIndex( final String fullClassName ) 
	{
		return -1; // no container information embedded into java class names
	}
	
	public static int findPackageEndIndex( final String fullClassName )
	{
		int		lastPackageSeperator = 0;
	
		// Returns -1 when the name has no '/', as with a dotted or unqualified name.
		lastPackageSeperator = fullClassName.lastIndexOf(kSeparatorChar);
	
		return lastPackageSeperator;
	}

	/**
	 * Plain concatenation with no separator before the descriptor, e.g. "a/B", "run" and "()V"
	 * give "a/B.run()V".
	 */
	public static String generateFullMethodName( final String className, final String methodName, final String methodDescriptor )
	{
		return className + "." + methodName + methodDescriptor; 
	}
	
	public static String getFullClassName( final Object object )
	{
		return object.getClass().getName();
	}

	public static String parseContainerName( final String fullClassName )
	{
		return ""; // no container names are delineated
	}

	/**
	 * Example: "java.lang.String" gives "java.lang", and "String", which has no dot, gives an
	 * empty package.
	 */
	public static String parsePackageName( final String fullClassName )
	{
		final int classNameSeparator = fullClassName.lastIndexOf(kOptionalSeparatorChar);

		if ( classNameSeparator >= 0 )
			return fullClassName.substring(0, classNameSeparator);
		else
			return "";
	}

	/**
	 * Counterpart of parsePackageName: "java.lang.String" gives "String", and a name without a dot
	 * is returned whole.
	 */
	public static String parseSimpleClassName( final String fullClassName )
	{
		final int classNameSeparator = fullClassName.lastIndexOf(kOptionalSeparatorChar);

		if ( classNameSeparator >= 0 )
			return fullClassName.substring(classNameSeparator+1);
		else
			return fullClassName;
	}

	public static String parsePackageAndClassName( final String fullClassName )
	{
		return fullClassName;
	}
}
