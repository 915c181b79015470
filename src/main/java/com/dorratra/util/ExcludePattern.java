package com.dorratra.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.regexp.RE;

/** 
 * A pattern that should be excluded from the change detection mechanism.
 * <P>
 * The patterns are interpreted as regular expressions using the Jakarta Regexp RE engine.
 * <P>
 * This class has the RE patterns that should define what is included/excluded from collection.
 */
public class ExcludePattern {

	private final RE fPattern;
	private List fIncludePattern = null;
	
	/**
	 * The pattern is compiled once; a malformed expression fails here, not at match time.
	 */
	public ExcludePattern(final String pattern) {
		fPattern = new RE(pattern);			
	}
	
	/**
	 * Include patterns are exceptions to this exclude: a string matching both is not excluded.
	 */
	public void addIncludePattern(final String pattern) {
		if (fIncludePattern == null) {
			fIncludePattern = new LinkedList();
		}
		
		fIncludePattern.add(new RE(pattern));
	}
	
	/**
	 * Determines if the supplied string matches an exclude pattern.
	 * @param excludePatterns the patterns to match against
	 * @param stringToMatch the string to match
	 * @return <code>true</code> if it matches; <code>false</code> otherwise
	 */
	public static boolean matches(final ExcludePattern[] excludePatterns, final String stringToMatch) {
		// Null arrays or strings count as no match.
		if (excludePatterns != null && stringToMatch != null) {
			for (int i = 0; i < excludePatterns.length; i++) {
				final ExcludePattern excludePattern = excludePatterns[i];
				
				// Only the first exclude pattern that matches is considered; if one of its
				// includes matches, the string is reported not excluded even if a later exclude
				// would also match.
				if (excludePattern.fPattern.match(stringToMatch)) {
					// If this exclude was matched, validate it against any include patterns. 
					if (excludePattern.fIncludePattern != null) {
						for (final Iterator iter = excludePattern.fIncludePattern.iterator(); iter.hasNext(); ) {
							final RE includePat = (RE)iter.next();
							
							// If there is an include pattern that matches, the string is not excluded.
							if (includePat.match(stringToMatch)) {
								return false;
							}
						}
					}
					
					// No include pattern, or none matched, so the exclusion stands.
					return true;
				}
			}
		}
		
		return false;
	}
}
