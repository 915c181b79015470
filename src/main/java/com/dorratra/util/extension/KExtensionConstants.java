package com.dorratra.util.extension;

/**
 * This class contains all the constant String, names and values that deal with the Manifest section
 * of the Extension specification
 */
public class KExtensionConstants {
	/**
	 * The name of the System Property used by applications to specify the class loader to use
	 */
	static final public String kCustomClassloaderSystemProperty				= "com.dorratra.extension.classloader";
	/**
	 * The value of the current version of this package implementation.
	 */
	static final public int kCurrentVersion									= 1;

	/** Zero length Extension array singleton */
	static final public IExtension[] kZeroLengthExtensionArray				= new IExtension[0];
	/** Zero length Plugin array singleton */
	static final public IPlugin[] kZeroLengthPluginArray						= new IPlugin[0];
	/**
	 * The name of the attribute of a jar file which contains the extension name.
	 */
	static final public String kExtensionNameKey							= "com-wily-Extension-Name";
	/**
	 * The key in the Jar file's Manifest for the Eclipse Bundle's symbolic Name, e.g.
	 *  Bundle-SymbolicName: com.example.plugin
	 */
	static final public String kExtensionEclipseBundleSymbolicNameKey		= "Bundle-SymbolicName";
	/**
	 * The key in the Jar file's Manifest for the Eclipse Bundle's Name, e.g.
	 * Bundle-Name: ExamplePlugin
	 */
	static final public String kExtensionEclipseBundleNameKey				= "Bundle-Name";
	/**
	 * The name of the attribute of a Jar file manifest which contains the extension type.
	 */
	static final public String kExtensionTypeKey							= "com-wily-Extension-Type";
	/**
	 * The name of the attribute of a Jar file manifest which contains the extension class loader by key.
	 */
	static final public String kExtensionClassloaderKey						= "com-wily-Extension-Classloader-Key";
	/**
	 * The name of the attribute of a Jar file manifest which contains the list of dependencies.
	 */
	static final public String kExtensionDependsKey							= "com-wily-Extension-depends-on";
	/**
	 * The name of the attribute of a Jar file manifest which contains the jar bundle version.
	 */
	static final public String kExtensionVersionKey							= "com-wily-Extension-Version";
	/**
	 * The name of the attribute of a Jar file manifest which contains the list of resource names
	 */
	static final public String kExtensionLocalizedResourceListKey			= "com-wily-Extension-Localized-Resource-List";
	/**
	 * The name of the attribute of a Jar file manifest for the extension class loader.
	 */
	static final public String kExtensionClassLoader						= "com-wily-Extension-ClassLoader";
	/**
	 * The name of the attribute of a Jar file manifest which contains the list of plug-ins.
	 */
	static final public String kExtensionPluginsListKey						= "com-wily-Extension-Plugins-List";
	/**
	 * The name of the attribute of a Jar file manifest for the extension assembly container.
	 */
	static final public String kExtensionAssemblyContainer					= "com-wily-Extension-Assembly-Container";
	/**
	 * The prefix for attribute keys that are plug-in definitions.
	 */
	static final public String kPluginKeyPrefix								= "com-wily-Extension-Plugin-";
	/**
	 * The key for the name of the plug-in definition
	 * @see <code>kPluginKeyPrefix</code>
	 */
	static final public String kPluginNameKeySuffix							= "Name";
	/**
	 * The key for the type of the plug-in definition
	 * @see <code>kPluginKeyPrefix</code>
	 */
	static final public String kPluginTypeKeySuffix							= "Type";
	/**
	 * The key for the version of the plug-in definition
	 * @see <code>kPluginKeyPrefix</code>
	 */
	static final public String kPluginVersionKeySuffix						= "Version";
	/**
	 * The key for the entry point class of the plug-in definition
	 * @see <code>kPluginKeyPrefix</code>
	 */
	static final public String kPluginEntryPointClassKeySuffix				= "Entry-Point-Class";
	/**
	 * The key for the attribute in the manifest defining the Eclipse Bundle class path
	 */
	static final public String kManifestBundleClassPathKey					= "Bundle-ClassPath";
	/**
	 * The key for the attribute in the manifest defining the relative class path
	 */
	static final public String kManifestClassPathKey						= "Class-Path";
	/**
	 * The separator for multivalue extension attributes
	 */
	static final public String kExtensionClassSeparator						= ",";
	/**
	 * The separator for multivalue manifest attributes
	 */
	static final public String kClassPathSeparator							= " ";
	/**
	 * The separator for the manifest set of key and values.
	 */
	static final public String kManifestSetKeyValueSeparator	  			= "=";
	/**
	 * The String being used to identify Jar extensions
	 */
	public static final String kJarExtensionName							= ".jar";
	/**
	 * The String to be used when creating a valid Jar URL
	 */
	public static final String kJarURLHeaderString							= "jar:";
	/**
	 * The String to be used when creating a valid Jar URL
	 */
	public static final String kJarURLTailString							= "!/";
	/**
	 * The relative path for the manifest file in a jar.
	 */
	public static final String kJarManifestPath								= "META-INF/MANIFEST.MF";
	/**
	 * The name of the jar image
	 */
	public static final String kNameAttribute								= "com-wily-Name";
	/**
	 * The release of the jar image
	 */
	public static final String kReleaseAttribute							= "com-wily-Release";
	/**
	 * The build of the jar image
	 */
	public static final String kBuildAttribute								= "com-wily-Build";

	/**
	 * Placeholder values for when the name, release or build attribute is absent.
	 */
	public static final String kUnknownName									= "<Unknown Name>";
	public static final String kUnknownRelease								= "<Unknown Release>";
	public static final String kUnknownBuild								= "<Unknown Build>";
	

	public static final String kAspectJar									= "com-wily-Extension-AspectJar";
	/**
	 * The string value to be put in the manifest <code>kExtensionClassloaderKey</code> key to indicated
	 * that the extension should laded as soon as it's posible.
	 * @see <code>kExtensionClassloaderKey</code>
	 */
	static final public String kExtensionUseEagerClassLoader				= "Eager";
	/**
	 * The string value indicating the Eclipse plug-in extension type ( Eclipse OSGI Bundle )
	 */
	static final public String kEclisePluginExtensionType					= "Eclipse-Plugin";


	/** Build the manifest attribute key prefix for the given plug-in */
	static public String buildPluginAttributeKeyPrefix( IPlugin plugin ) {
		// For label "X" this yields "com-wily-Extension-Plugin-X-", which is prefixed to suffixes
		// such as Name to form "com-wily-Extension-Plugin-X-Name".
		return new StringBuffer().append( kPluginKeyPrefix ). append( plugin.IPlugin_getLabel() ). append( '-' ).toString();
	}
}
