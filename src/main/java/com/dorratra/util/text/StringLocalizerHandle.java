package com.dorratra.util.text;

import java.util.Locale;

/**
 * Holds the static instance of the IStringLocalizer (visible in all
 * levels of the project).
 * 	
 */
public class StringLocalizerHandle {
	
	/**
	 * Until setStringLocalizer is called, lookups return the key itself. Writes to this field are
	 * unsynchronized, so it is meant to be set once at startup.
	 */
	private static IStringLocalizer sStringLocalizer = new EmptyLocalizer();
	
	/**
	 *  Private - can't permit creation.
	 */
	private StringLocalizerHandle() {}
	
	/**
	 * Returns the current string localizer.
	 * 
	 * @return The singleton as an IStringLocalizer.
	 */
	public static IStringLocalizer getStringLocalizer() {
		
		return sStringLocalizer;
	}
		
	/**
	 * Set the new singleton IStringLocalizer.
	 * 
	 * @param stringLocalizer The new string localizer.
	 */
	public static void setStringLocalizer(IStringLocalizer stringLocalizer) {
	
		// A null argument is stored as is, and later callers of getStringLocalizer would receive
		// null.
		sStringLocalizer = stringLocalizer;
	}
	
	/*
	 * A nested class that acts as a default StringLocalizer which simply returns
	 * the key when asked for a String.
	 */
	private static class EmptyLocalizer extends AStringLocalizer {

		public String getFormattedLocalizedString(String key, String[] dynamicImports) {

			return getFormattedLocalizedString(Locale.getDefault(), key, dynamicImports);
		}
		
		public String getFormattedLocalizedString(Locale locale, String key, String[] dynamicImports) {
			
			// Arguments are not substituted. For example, key "a" with arguments {"x","y"} returns
			// "a[x; y]".
			StringBuffer buf = new StringBuffer(key);
			if ((dynamicImports != null) && (dynamicImports.length > 0)) {
				buf.append("[");
				for (int i = 0; i < dynamicImports.length; i++) {
					buf.append(dynamicImports[i]);
					if (i < (dynamicImports.length - 1)) {
						buf.append("; ");
					}
				}
				buf.append("]");
			}
			
			return buf.toString();
		}

		protected String getLocalizedString(String key) {
			
			return key;
		}
		
		protected String getLocalizedString(Locale locale, String key) {
			
			return key;
		}
	}
}
