/*
 * Static helpers that decide whether a pattern name matches a candidate name at each level:
 * container, class, method, field and signature. The composite overloads pass work downward: a
 * fully qualified method matches only when its class part matches and then its method part
 * matches, and a method or field part checks signatures only when the pattern carries one. Class
 * and slot comparisons are left to the name objects themselves. A separate helper strips a
 * bracketed prefix from a class-name string.
 */
package com.dorratra.util.classfile;

public abstract class ClassFileUtilities
{
	private ClassFileUtilities()
	{
	}

	public static boolean looselyMatches( final IContainerName const_pattern, final IContainerName const_candidate )
	{
		if ( const_pattern.equals(const_candidate) )
			return true;
		else
			return false;
	}
	
	/**
	 * Only the containers' simple names are compared, not their full names, so two containers with
	 * the same simple name and equal package-and-name strings count as a match.
	 */
	public static boolean matchPartialAssemblyName( final IClassName const_pattern, final IClassName const_candidate )
	{
		IClassName this_partialClassName = const_pattern;
		IClassName this_candidateClassName = const_candidate;
		
		String this_partialAssemblyName = this_partialClassName.getContainerName().getSimpleName();
		String this_candidateAssemblyName = this_candidateClassName.getContainerName().getSimpleName();

		if ( !this_partialAssemblyName.equals(this_candidateAssemblyName) )
			return false;
		else
		{
			return (this_partialClassName.getPackageAndNameString().equals(this_candidateClassName.getPackageAndNameString()));
		}
	}
	
	public static boolean looselyMatches( final IClassName const_pattern, final IClassName const_candidate )
	{
		return const_pattern.looselyMatches(const_candidate);
	}

	public static boolean looselyMatches( final IMethodName const_pattern, final IMethodName const_candidate )
	{
		if ( const_pattern.getNameString().equals(const_candidate.getNameString()) )
		{
			// A pattern without a signature matches every method of that name whatever its
			// signature; only a pattern that has one goes on to compare signatures.
			if ( const_pattern.hasSignature() == false )
				return true;
			else
				return looselyMatches( const_pattern.getSignature(), const_candidate.getSignature() );
		}
		else
			return false;
	}

	public static boolean looselyMatches( final IFieldName const_pattern, final IFieldName const_candidate )
	{
		if ( const_pattern.getNameString().equals(const_candidate.getNameString()) )
		{
			// Same rule for fields: if the pattern carries no signature, the name alone decides.
			if ( const_pattern.hasSignature() == false )
				return true;
			else
				return looselyMatches( const_pattern.getSignature(), const_candidate.getSignature() );
		}
		else
			return false;
	}

	public static boolean looselyMatches( final FullyQualifiedFieldName const_pattern, final FullyQualifiedFieldName const_candidate )
	{
		if ( looselyMatches(const_pattern.getClassName(), const_candidate.getClassName()) &&
			 looselyMatches(const_pattern.getFieldName(), const_candidate.getFieldName()) )
		{
			return true;
		}
		else
			return false;
	}

	public static boolean looselyMatches( final FullyQualifiedMethodName const_pattern, final FullyQualifiedMethodName const_candidate )
	{
		if ( looselyMatches(const_pattern.getClassName(), const_candidate.getClassName()) &&
			 looselyMatches(const_pattern.getMethodName(), const_candidate.getMethodName()) )
		{
			return true;
		}
		else
			return false;
	}

	public static boolean looselyMatches( final ISlotSignature const_pattern, final ISlotSignature const_candidate )
	{
		return const_pattern.looselyMatches(const_candidate);
	}

	/**
	 * Checks run cheapest first: nulls, then parameter count, then return slot, then each
	 * parameter by index. For example, a 2-parameter pattern against a 3-parameter candidate
	 * returns false before any slot is compared. A null on either side never matches.
	 */
	public static boolean looselyMatches( final IMethodSignature const_pattern, final IMethodSignature const_candidate )
	{
		if ( const_pattern == null || const_candidate == null )
			return false;
		else if ( const_pattern.getParameterCount() != const_candidate.getParameterCount() )
			return false;
		else if ( !looselyMatches(const_pattern.getReturnSlotSignature(), const_candidate.getReturnSlotSignature()) )
			return false;
		else
		{
			for ( int x=0; x<const_pattern.getParameterCount(); x++ )
			{
				if ( !looselyMatches(const_pattern.getParameterSignatureByIndex(x), const_candidate.getParameterSignatureByIndex(x)) )
					return false;
			}

			return true;
		}
	}
	
	public static String filterForClasses(String fullClassName)
	{
		// strip a leading "[...]" namespace prefix, if present
		int		namespaceIndex1 = 0;
		int		namespaceIndex2 = 0;
		String	className = null;

		// If '[' is absent this is -1, so the ']' search below starts at 0. Example:
		// "[core]pkg.Type" has '[' at 0 and ']' at 5, and substring(6) yields "pkg.Type"; a string
		// with no ']' is returned unchanged.
		namespaceIndex1 = fullClassName.indexOf("[", 0);
		namespaceIndex2 = fullClassName.indexOf("]", namespaceIndex1 +1);
		if(namespaceIndex2 > namespaceIndex1 && namespaceIndex2 < fullClassName.length())
		{
			className = fullClassName.substring(namespaceIndex2+1);
			fullClassName = className;
		}
		
		return fullClassName;
	}
}
