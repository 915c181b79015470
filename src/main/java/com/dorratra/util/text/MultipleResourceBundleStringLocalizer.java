package com.dorratra.util.text;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * An {@link AStringLocalizer} implementation that looks up localized messages
 * by searching through the list of resource bundles provided to the class at
 * construction time (or added later via <code>addResourceBundle</code>).
 * 
 * <P>Bundles are loaded per locale on demand, and strings that have been found
 * are cached per locale.
 * 
 */
public class MultipleResourceBundleStringLocalizer extends AStringLocalizer {

	/** Our feedback channel. */
	private final IModuleFeedbackChannel fFeedback;
	/** Whether missing keys are reported. */
	private boolean fLogMissingKeys;

	/** The default classloader for the bundles. */
	private ClassLoader fClassLoaderToUse;
	
	/**
	 * Only bundles that loaded successfully are stored here, so a locale's inner map can hold
	 * fewer entries than fBundleLoadersMap has names.
	 */
	private Map fLocalizedStringsBundleListMap; // Map<Locale, Map<String, ResourceBundle>>
	/**
	 * An empty cache for a locale is treated as uninitialised, so the bundles for that locale are
	 * rebuilt and the cache is replaced on the next lookup.
	 */
	private Map fCacheMap;	// Map<Locale, Map<String, String>> (cache for faster lookup of previously found strings).
	/**
	 * This map is the master list of bundle names. Each later locale is loaded from these names,
	 * using the loader stored against each one.
	 */
	private Map fBundleLoadersMap;	// Map<String, ClassLoader>
	
	/**
	 * Main constructor. Sets up the resource bundle loading.
	 * 
	 * @param moduleFeedback The feedback channel.
	 * @param classLoaderToUse The classloader for load the message properties and resources.
	 * @param fullyQualifiedNames The fully qualified names (package and class) of the resource bundles.
	 */
	public MultipleResourceBundleStringLocalizer(IModuleFeedbackChannel moduleFeedback, ClassLoader classLoaderToUse, String[] fullyQualifiedNames) {
		 
		this(moduleFeedback, classLoaderToUse, fullyQualifiedNames, true);
	}
	
	/**
	 * Constructor. Sets up the resource bundle loading. Allows for disabling
	 * logging of missing keys. (If a key is missing an error will be logged,
	 * unless this is set to <code>false</code>.)
	 * 
	 * @param moduleFeedback The feedback channel.
	 * @param classLoaderToUse The classloader for load the message properties and resources.
	 * @param fullyQualifiedNames The fully qualified names (package and class) of the resource bundles.
	 * @param logMissingKeys Set to false if missing keys should be suppressed, true otherwise.
	 */
	public MultipleResourceBundleStringLocalizer(IModuleFeedbackChannel moduleFeedback, ClassLoader classLoaderToUse, String[] fullyQualifiedNames, boolean logMissingKeys) {
		 
		fFeedback = moduleFeedback;
		fLogMissingKeys = logMissingKeys;
		fClassLoaderToUse = classLoaderToUse;

		// Both locale-keyed maps are synchronized, but fBundleLoadersMap is a plain HashMap and
		// gets no such protection.
		fLocalizedStringsBundleListMap = Collections.synchronizedMap(new HashMap());
		fCacheMap = Collections.synchronizedMap(new HashMap());
		
		// Store bundle name->ClassLoader(s) map for later lookups for additional locales
		fBundleLoadersMap = new HashMap();
		// The names must be registered before makeResourceBundles runs. Otherwise
		// addResourceBundle finds no stored loader and records the constructor argument itself.
		loadBundleMap(fullyQualifiedNames);

		// Store bundle instances for later lookup for localized strings
		makeResourceBundles(classLoaderToUse, fullyQualifiedNames, Locale.getDefault());
	}
	
	/**
	 * Accessor function.
	 * @return The feedback channel.
	 */
	public IModuleFeedbackChannel getModuleFeedback() {
		
		return fFeedback;
	}

	/**
	 * Returns whether we should issue an error if a key is missing or not.
	 * 
	 * @return true if missing keys should be reported, false otherwise.
	 */
	public boolean shouldLogMissingKeys() {
		
		return fLogMissingKeys;
	}
	
	/**
	 * Set whether we should log an error if a key is missing or not.
	 * 
	 * @param shouldLog Set to true is missing keys should be reported, false otherwise.
	 */
	public void setLogMissingKeys(boolean shouldLog) {
		
		fLogMissingKeys = shouldLog;
	}
	
	/**
	 * Add resource bundle to the list for merging purposes, 
	 * with a specific classloader - allows for bundles not on the default classpath to be loaded.
	 * The fully qualified name is the combination of the package that the bundle is present in,
	 * relative to the base of the classpath, followed by the base name of the file that comprises
	 * the resource bundle in the format <code>mypackage.myclass</code>, where the base name is
	 * <code>myclass</code>.
	 * 
	 * @param fullyQualifiedName The name of the bundle in a valid package location.
	 * @param classLoaderToUse An optional loader, used if no loader is registered for this bundle yet.
	 */
	public void addResourceBundle(String fullyQualifiedName, ClassLoader classLoaderToUse) {
	
		addResourceBundle(fullyQualifiedName, classLoaderToUse, Locale.getDefault());
	}
	
	/**
	 * Add resource bundle to the list for merging purposes at a specific locale.
	 * The fully qualified name is the combination of the package that the bundle is present in,
	 * relative to the base of the classpath, followed by the base name of the file that comprises
	 * the resource bundle in the format <code>mypackage.myclass</code>, where the base name is
	 * <code>myclass</code>. 
	 *
	 * @param fullyQualifiedName The name of the bundle in a valid package location.
	 * @param classLoaderToUse A classloader to get the resource / properties bundle, used if no loader is registered for this bundle yet. If null, the default loader will be used.
	 * @param locale The locale for this bundle.
	 */
	public void addResourceBundle(String fullyQualifiedName, ClassLoader classLoaderToUse, Locale locale) {
		
		ClassLoader bundleLoader = null;
		// The first loader registered for a name wins. A loader passed in a later call is ignored,
		// and a null entry gets replaced.
		if (fBundleLoadersMap.containsKey(fullyQualifiedName) && (fBundleLoadersMap.get(fullyQualifiedName) != null)) {
			bundleLoader = (ClassLoader) fBundleLoadersMap.get(fullyQualifiedName);
		} else {
			bundleLoader = classLoaderToUse;
			fBundleLoadersMap.put(fullyQualifiedName, bundleLoader);
		}
		
		ResourceBundle newBundle = getResourceBundle(fullyQualifiedName, bundleLoader, locale);
		if (newBundle != null) {	
			Map localeBundlesMap = (Map) fLocalizedStringsBundleListMap.get(locale);
			if (localeBundlesMap == null) {
				// The initial capacity is sized to the number of names registered so far. This is
				// only a sizing hint.
				localeBundlesMap = Collections.synchronizedMap(new HashMap(fBundleLoadersMap.keySet().size()));
				fLocalizedStringsBundleListMap.put(locale, localeBundlesMap);
			}
			localeBundlesMap.put(fullyQualifiedName, newBundle);
		}
	}

	/**
	 * Returns null when the bundle cannot be found, and reports an error instead of throwing.
	 */
	private ResourceBundle getResourceBundle(String fullyQualifiedName, ClassLoader classLoaderToUse, Locale locale) {

		ResourceBundle newBundle = null;
		
		try {
			if (classLoaderToUse != null) {
				newBundle = Utf8ResourceBundle.getBundle(fullyQualifiedName, locale, classLoaderToUse);
			} else {
				newBundle = Utf8ResourceBundle.getBundle(fullyQualifiedName, locale);
			}
		} catch (MissingResourceException e) {
			fFeedback.error("Can't find localization resource: \"" + fullyQualifiedName + "\". Using defaults...");
		}
		
		return newBundle;
	}

	private void makeResourceBundles(ClassLoader classLoaderToUse, String[] fullyQualifiedNames, Locale locale) {

		for (int x = 0; x < fullyQualifiedNames.length; x++) {
			addResourceBundle(fullyQualifiedNames[x], classLoaderToUse, locale);
		}
	
		// Initialize cache
		Map cache = Collections.synchronizedMap(new HashMap());
		// Any cache already present for this locale is replaced with an empty one, so strings
		// cached earlier are lost.
		fCacheMap.put(locale, cache);
	}

	private void makeMissingResourceBundles(Locale locale) {

		Map localeBundlesMap = (Map) fLocalizedStringsBundleListMap.get(locale);
		if (localeBundlesMap == null) {
			localeBundlesMap = Collections.synchronizedMap(new HashMap(fBundleLoadersMap.keySet().size()));
			fLocalizedStringsBundleListMap.put(locale, localeBundlesMap);
		}

		// This count check avoids the per-name scan in the common case. Bundles that failed to
		// load are missing from the map, so for such a locale the scan is retried, and fails
		// again, on every lookup.
		if (localeBundlesMap.size() >= fBundleLoadersMap.size()) {
			// Nothing missing. All bundles are present for this locale
		} else {
			Iterator i = fBundleLoadersMap.keySet().iterator();
			while (i.hasNext()) {
				String fullyQualifiedName = (String) i.next();
				
				if (localeBundlesMap.get(fullyQualifiedName) == null) {
					// Resource bundle for this locale missing - adding it
					ResourceBundle newBundle = getResourceBundle(fullyQualifiedName, (ClassLoader) fBundleLoadersMap.get(fullyQualifiedName), locale);
					if (newBundle != null) {
						localeBundlesMap.put(fullyQualifiedName, newBundle);
					}
				}
			}
		}
	}
	
	/**
	 * Implementation of the method in {@link AStringLocalizer}. Searches through
	 * the list of bundles passed in at construction time to locate the supplied key.
	 * 
	 * @param key The key into the resource bundle.
	 * 
	 * @return The localized string.	
	 */
	protected String getLocalizedString(String key) {
		
		return getLocalizedString(Locale.getDefault(), key);
	}

	/**
	 * Implementation of the method in {@link AStringLocalizer}. Searches through
	 * the list of bundles passed in at construction time to locate the supplied key.
	 * 
	 * @param locale The locale for the localized string lookup.
	 * @param key The key into the resource bundle.
	 * 
	 * @return The localized string.	
	 */
	protected String getLocalizedString(Locale locale, String key) {
		
		// Load bundle on demand - necessary to support "lazy" localization (where locale is set after object creation/bundle instantiation)
		Map cache = (Map) fCacheMap.get(locale);
		// A locale with no cache, or with an empty cache, gets its bundles rebuilt through
		// makeResourceBundles with the default loader. This also covers a locale whose previous
		// lookups all came back empty.
		if ((cache == null) || (cache.isEmpty())) {			
			// Initialize - create resource bundles and a fresh cache for specified locale
			String[] bundleNames = (String[]) fBundleLoadersMap.keySet().toArray(new String[0]);			
			// Names that already have a loader keep their own; fClassLoaderToUse only matters for
			// names that have none.
			makeResourceBundles(fClassLoaderToUse, bundleNames, locale);
			cache = (Map) fCacheMap.get(locale);
		} else {
			// Possibly missing resource bundle for this locale (new class bundle loaded)
			makeMissingResourceBundles(locale);
		}
				
		// A cached key maps either to the bundle string or, after a failed lookup, to the key
		// itself, so a known miss is not logged a second time.
		String userString = (String) cache.get(key);

		if (userString == null) {
			userString = getUserString(key, locale, cache);
		}
		
		if (userString == null) {
			if (shouldLogMissingKeys()) {
				getModuleFeedback().error("Can't find localized string: \"" + key + "\".");
				if (getModuleFeedback().isDebugEnabled()) {
					Thread.dumpStack();
				}
			}
			// Setting string value to "cache" the error for next appearance
			cache.put(key, key);
			userString = key;
		}
		
		return userString;
	}
	
	/**
	 * Searches the bundles in HashMap iteration order. If two bundles define the same key, which
	 * one wins is unspecified. On a hit, the value is stored in the cache.
	 */
	private String getUserString(String key, Locale locale, Map cache) {
	
		String userString = null;

		Map localeBundlesMap = (Map) fLocalizedStringsBundleListMap.get(locale);
		if (localeBundlesMap != null) {
			Iterator i = localeBundlesMap.values().iterator();
			while (i.hasNext()) {
				ResourceBundle bundle = (ResourceBundle) i.next();
				
				try {
					// Store the string in the cache
					userString = bundle.getString(key);
					cache.put(key, userString);
					break;
				} catch (MissingResourceException e) {
					// We don't report missing keys here since we use multiple bundles.
					// If no localized string is found we report it in the main lookup method.
				}
			}
		}

		return userString;
	}
	
	/**
	 * Implementation of the method in {@link AStringLocalizer}. Uses the string
	 * found in the bundle for this key to format additional inputs using a
	 * <code>MessageFormat</code> object.
	 * 
	 * @param key The key into the resource bundle.
	 * @param arguments An array of <code>String</code> objects representing dynamic import strings.
	 * 
	 * @return The localized, formatted string.
	 */
	public String getFormattedLocalizedString(String key, String[] arguments) {

		return getFormattedLocalizedString(Locale.getDefault(), key, arguments);
	}
	
	/**
	 * Implementation of the method in {@link AStringLocalizer}. Uses the string
	 * found in the bundle for this key to format additional inputs using a
	 * <code>MessageFormat</code> object.
	 * 
	 * @param locale The locale for the localized string lookup.
	 * @param key The key into the resource bundle.
	 * @param arguments An array of <code>String</code> objects representing dynamic import strings.
	 * 
	 * @return The localized, formatted string.
	 */
	public String getFormattedLocalizedString(Locale locale, String key, String[] arguments) {
		
		String userString = null;
		// A missing key comes back as the key itself, so it is then passed through MessageFormat
		// as a pattern.
		String userMessage = getLocalizedString(locale, key);

		try {
			// A pattern MessageFormat rejects is logged only at verbose level. The caller then
			// gets the raw key rather than the unformatted pattern.
			userString = MessageFormat.format(userMessage, arguments);
		} catch (IllegalArgumentException iae) {
			getModuleFeedback().verbose(iae);
		}
		
		if (userString == null)
			userString = key;
		
		return userString;
	}

	/**
	 * Use the resource bundle name as a key and the classloader to init the map.
	 */
	private void loadBundleMap(String[] fullyQualifiedNames) {
		
		for (int index = 0; index < fullyQualifiedNames.length; index++) {
			
			// Every constructor name is mapped to the shared loader. fClassLoaderToUse must
			// already be set before this is called.
			fBundleLoadersMap.put(fullyQualifiedNames[index], fClassLoaderToUse);
		}
	}
}
