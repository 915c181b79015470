package com.dorratra.util.extension;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;

/**
 * Base for manifest-described extensions; subclasses must call initialize before any attribute
 * lookup, since the attribute map is null until then.
 */
public abstract class AExtension implements IExtension {
	
	/* the manifest attributes listed in the extension's main section of the manifest */
	private Attributes fAttributeMap;
	
	private String fName;
	private String fURL;
	
	protected void initialize (String extensionURL, Attributes attributeMap) throws InvalidExtensionException {
		fAttributeMap = attributeMap;

		fURL = extensionURL;
		
		try {
			// Name falls back from the extension attribute to Bundle-SymbolicName, then
			// Bundle-Name; only when all three are absent is the original missing-attribute
			// exception rethrown.
			fName = getMainAttributeValueOrThrow ("com-wily-Extension-Name");
		} catch (InvalidExtensionException e) {
			fName = getMainAttributeValue ("Bundle-SymbolicName");
			if (fName == null) {
				fName = getMainAttributeValue ("Bundle-Name");
			}
			
			if (fName == null) {
				throw e;
			}
		}
	}
	
	/**
	* Gets a string representing a particular main attribute identified by the
	* given key, throwing an InvalidExtensionExecption if the key is not found. 
	* @param key - attribute key name
	* @return string containing the attribute value
	* @throws InvalidExtensionException 
	*/
	protected String getMainAttributeValueOrThrow (String key) throws InvalidExtensionException {
		String value = fAttributeMap.getValue (key);
		
		if (value == null) {
			// During initialize fName is still null here, so the message for a missing extension
			// name carries a null name.
			throw new InvalidExtensionException (
				new FormattedLocalizableMessage (
					"Extension_Missing_Required_Manifest_Attribute_Message",
					new String [] {
						fName,
						fURL,
						key
					}
				)
			);
		}
		
		return value;
	}
	
	/**
	* Gets a string representing a particular attribute identified by the
	* given key. 
	* @param key - attribute key name
	* @return string containing the attribute value, or null if the key is not found
	*/
	protected String getMainAttributeValue (String key) {
		String value = fAttributeMap.getValue (key);
		
		return value;
	}
	
	/**
	* Retrieves the version attribute and validates it, returning the version
	*
	* @exception InvalidExtensionException - the required version attribute is
	* not found in the manifest file
	*
	*/
	protected int getValidatedVersion() throws InvalidExtensionException {
		String value = getMainAttributeValueOrThrow ("com-wily-Extension-Version");
		int result;
		
		try {
			result = Integer.parseInt (value);
		} catch (NumberFormatException e) {
			throw new InvalidExtensionException (
				"invalid extension version: " + value,
				new FormattedLocalizableMessage (
					"Extension_Invalid_Extension_Version_Message",
					new String [] {
						IExtension_getSource(),
						IExtension_getName(),
						value
					}
				)
			);
		}
		// Only version 1 is accepted; any other parsed integer, including 0 or negatives, is
		// rejected with both expected and actual values in the message.
		if (result != KExtensionConstants.kCurrentVersion) {
			throw new InvalidExtensionException (
				"unsupported extension version: " + result,
				new FormattedLocalizableMessage (
					"Extension_Unexpected_Extension_Version_Message",
					new String [] {
						IExtension_getSource(),
						IExtension_getName(),
						String.valueOf (KExtensionConstants.kCurrentVersion),
						String.valueOf (result)
					}
				)
			);
		}
		
		return result;
	}
	
	protected List buildPluginList (IExtension owningExtension, String pluginNames) throws InvalidExtensionException {
		List result = new ArrayList();
		List pluginNameList = parseListStringIntoStringList (pluginNames);
		
		Iterator pluginNamesIterator = pluginNameList.iterator();
		while (pluginNamesIterator.hasNext()) {
			// Each plugin is built with this extension and the shared attribute map;
			// owningExtension is not used.
			Plugin plugin = new Plugin (this, fAttributeMap, (String) pluginNamesIterator.next());
			result.add (plugin);
		}
		
		return result;
	}
	
	/**
	 * Splits on commas and trims each token; null input gives an empty list. StringTokenizer skips
	 * empty fields, so "a,,b" yields two names, but " , " yields one empty string.
	 */
	private List parseListStringIntoStringList (String list) {
		List bag = new ArrayList();
		
		if (list != null) {
			StringTokenizer tokenizer = new StringTokenizer (list, ",");
			
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextToken().trim();
				
				bag.add (token);
			}
			
			return bag;
		} else {
			/* return an empty list */
			return bag;
		}
	}
	
	/**
	 * A null resource list produces a localizer with a zero-length bundle name array.
	 */
	protected MultipleResourceBundleStringLocalizer buildStringLocalizer (
		IModuleFeedbackChannel feedback,
		ClassLoader extensionClassloader,
		String resourceNames
	) {
		List resourceList = parseListStringIntoStringList (resourceNames);
		
		return new MultipleResourceBundleStringLocalizer (
			feedback,
			extensionClassloader,
			(String [])resourceList.toArray (new String [resourceList.size()]),
			false
		);
	}

	protected IPlugin[] getFilteredPluginList (List pluginList, String pluginFilter) {
		List bag = new ArrayList();
		
		Iterator plugins = pluginList.iterator();
		while (plugins.hasNext()) {
			IPlugin plugin = (IPlugin)plugins.next();
			
			// Exact, case-sensitive match on plugin type; a plugin whose type is null throws
			// NullPointerException here.
			if (plugin.IPlugin_getType().equals(pluginFilter)) {
				bag.add (plugin);
			}
		}
		
		// Passing the shared zero-length array lets toArray allocate a correctly sized array, so
		// an empty result returns that shared array.
		return (IPlugin[])bag.toArray (KExtensionConstants.kZeroLengthPluginArray);
	}
}
