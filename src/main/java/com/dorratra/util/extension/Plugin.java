/*
 * Builds one plug-in definition out of an extension's manifest main attributes. The constructor
 * copies each attribute whose key starts, ignoring case, with this plug-in's key prefix into a
 * reduced set with the prefix removed. It then reads the Name, Type, Version and Entry-Point-Class
 * suffixes from that set. If any of them is missing, or the version is not an integer, it throws
 * InvalidExtensionException. After that, the getters only return values fixed at construction.
 */
package com.dorratra.util.extension;

import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.AttributesStringDictionaryReader;
import com.dorratra.util.adt.IStringDictionaryReader;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;

class Plugin implements IPlugin {
	private final String fLabel;
	private final Attributes fAttributeMap;
	private final IExtension fOwningExtension;
	private final String fName;
	private final String fType;
	private final int fVersion;
	private final String fEntryPointClassName;
	private final IStringDictionaryReader fAttributesReader;

	public Plugin( IExtension owningExtension, Attributes attributeMap, String label )
	throws	InvalidExtensionException {
		fLabel = label;
		fAttributeMap = attributeMap;
		fOwningExtension = owningExtension;
		// buildAttributes calls buildPluginAttributeKeyPrefix(this), which reads the label, so
		// fLabel must be assigned first. The reader must exist before the required lookups below,
		// which all go through getAttributesReader, and fOwningExtension must be set because their
		// error messages use it.
		fAttributesReader = new AttributesStringDictionaryReader( buildAttributes() );
		fName = getPluginAttributeValueOrThrow( KExtensionConstants.kPluginNameKeySuffix );
		fType = getPluginAttributeValueOrThrow( KExtensionConstants.kPluginTypeKeySuffix );
		// Version is read after Name because the invalid-version message includes IPlugin_getName.
		fVersion = loadVersion();
		fEntryPointClassName = getPluginAttributeValueOrThrow( KExtensionConstants.kPluginEntryPointClassKeySuffix );
	}

    private int loadVersion() throws InvalidExtensionException {
		String value = getPluginAttributeValueOrThrow( KExtensionConstants.kPluginVersionKeySuffix );
	
	    try {
	        // The value arrives trimmed, so " 2 " parses to 2, while "2.0" or "" raises
	        // NumberFormatException and becomes InvalidExtensionException.
	        int result = Integer.parseInt( value );
	        
	        return result;
	    } catch( NumberFormatException e ) {
	        throw new InvalidExtensionException(
	            "invalid plug-in version: " + value, 
	            new FormattedLocalizableMessage(
	            	"Extension_Invalid_Plugin_Version_Message",
	            	IPlugin_getOwningExtension().IExtension_getSource(),
	            	IPlugin_getOwningExtension().IExtension_getName(),
	            	IPlugin_getName(),
	            	value ) );
	    }
	}

	private String getLabel() {
		return fLabel;
	}

	private String getName() {
		return fName;
	}

	private String getType() {
		return fType;
	}

    /**
     * get the version of this plug-in
     * @return the plug-in version
     */
    private int getVersion() {
        return fVersion;
    }

	private String getEntryPointClassName() {
		return fEntryPointClassName;
	}

	private IStringDictionaryReader getAttributesReader() {
		Assertion.wilyAssert( fAttributesReader != null );
		return fAttributesReader;
	}

	/**
	 * Generated the reduced Attributes of only those items that are for sub-component, Plug-ins.
	 * @return the reduced attributes
	 */
	private Attributes buildAttributes() {
		// Set the lower case box
		String lowerCasePrefix =
			KExtensionConstants.buildPluginAttributeKeyPrefix( this ).toLowerCase();

		// Create the reduced set to be returned
		Attributes result = new Attributes();

		// Check each of the original attribute set to the content of the attribute set
		// and create the resulting array and return it.
		Set entrySet = fAttributeMap.entrySet();
		for( Iterator entries = entrySet.iterator(); entries.hasNext(); ) {
			Map.Entry current = (Map.Entry)entries.next();
			// Example: for label "Foo" the lowercased prefix is "com-wily-extension-plugin-foo-".
			// Key "com-wily-Extension-Plugin-Foo-Name" matches and is stored as "Name".
			// "com-wily-Extension-Plugin-FooBar-Name" does not match, because the prefix ends with
			// '-'.
			String currentKey = ((Attributes.Name)current.getKey()). toString();
			String lowerCaseKey = currentKey.toLowerCase();

			// Check if the key of the attribute can be applied to this
			// plug-in
			if( lowerCaseKey.startsWith( lowerCasePrefix ) ) {
				// remove the prefix from the key so we can get the correct attribute
				Attributes.Name internalKey = new Attributes.Name( currentKey.substring( lowerCasePrefix.length() ) );
				// The original key keeps its case after the prefix is cut. Attributes.Name
				// compares case-insensitively, so lookups by suffix such as "Entry-Point-Class"
				// still match.
				result.put( internalKey, current.getValue() );
			}
		}

		return result;
	}

	/**
	 * A null from the reader means the suffix is absent from the reduced set, and the OrThrow
	 * variant turns that into an error.
	 */
	private String getPluginAttributeValue( String key ) {
		return StringUtils.trim( getAttributesReader().getValue( key ) );
	}

	private String getPluginAttributeValueOrThrow( String key )
	throws	InvalidExtensionException {
		String result = getPluginAttributeValue( key );
		if( result == null ) {
			// The message carries both the bare suffix and the full manifest key, such as
			// "com-wily-Extension-Plugin-Foo-Version", so the missing line can be found in the
			// manifest.
			throw new InvalidExtensionException(
				"missing manifest attribute: " + key,
				new FormattedLocalizableMessage(
					"Extension_Missing_Plugin_Manifest_Attribute_Message",
					IPlugin_getOwningExtension(). IExtension_getSource(),
					IPlugin_getOwningExtension(). IExtension_getName(),
					key,
					KExtensionConstants.buildPluginAttributeKeyPrefix( this ) + key ) );
		}
		return result;
	}

	public String IPlugin_getName() {
		return getName();
	}

	public IExtension IPlugin_getOwningExtension() {
		return fOwningExtension;
	}

	public String IPlugin_getType() {
		return getType();
	}

	public String IPlugin_getEntryPointClassName() {
		return getEntryPointClassName();
	}

	public IStringDictionaryReader IPlugin_getAttributes() {
		return getAttributesReader();
	}

	public String IPlugin_getLabel() {
		return getLabel();
	}

    /**
     * get the version of this plug-in
     */
    public int IPlugin_getVersion() {
        return getVersion();
    }

	public String toString() {
		// The version is passed as a string so MessageFormat does not apply number grouping, which
		// would print 1000 as "1,000".
		return MessageFormat.format(
			"Plugin[Name=\"{0}\", Type=\"{1}\", Version={2}, EntryPointClassName=\"{3}\"]",
			getName(),
			getType(),
            Integer.toString( getVersion() ),
			getEntryPointClassName() );
	}
}
