package com.dorratra.util.extension;

import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.AttributesStringDictionaryReader;
import com.dorratra.util.adt.IStringDictionaryReader;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.IConstructorExternalizable;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

/**
 * Holds a references to a jar file that acts as an extension meatadata
 *  store. This extension is use as a container.
 */
public class MemoryExtension extends AExtension implements IConstructorExternalizable {
	/**
	 * The jar file itself
	 */
	private final InMemoryJarFile fJarFile;
	/**
	 * The extension name
	 */
	private String fName;
	/**
	 * The extension classloader identifier
	 */
	private String fClassloaderKey;
	/**
	 * The type of Extension Jar Module
	 */
	private String fType;
	/**
	 * The meta version of the extension
	 */
	private int fVersion;
	/**
	 * The list of all the dependencies (Strings)
	 */
	private List fDependencies;
	/**
	 * Resouces for this extension
	 */
	private MultipleResourceBundleStringLocalizer fExtensionLocalizer;
	/**
	 * List of content managed components.
	 */
	private List fPluginList;
	/**
	 * The bundle class loaders
	 */
	private ClassLoader fParentLoader;
	/**
	 * The reader interface of a Attributes object
	 */
	private IStringDictionaryReader	fAttributesReader;
	/**
	 * The class loader of this extension
	 */
	private ClassLoader fClassLoader;

	/**
	 * A rank used by the topological sort to order extensions in the
	 * correct order based on there dependencies.
	 * @see com.dorratra.util.adt.ITopologicalSortNode
	 */
	private int	fRank;

	private IModuleFeedbackChannel fModuleFeedback;

	/**
	 * Deserializing constructor: only the in-memory jar is written, so all other state is rebuilt
	 * from its manifest. The feedback channel is null, and the loader is this class's own loader.
	 */
	public MemoryExtension( ObjectInput in )
	throws	IOException, ClassNotFoundException {
		super();
		fJarFile = (InMemoryJarFile) in.readObject();
		try {
			super.initialize( fJarFile.getName(), fJarFile.getMainAttributes() );
			initialize( null, getClass().getClassLoader() );
		} catch( InvalidExtensionException e ) {
			// The manifest was valid when written, so a failure here is reported as an unexpected
			// error, not a checked exception.
			throw new UnexpectedExceptionError( e );
		}
	}

	/**
	 * Constructor of a MemoryExtension object holding the given jar file in memory
	 * @param jarFile The jar file to load into memory.
	 */
	public MemoryExtension( final JarFile jarFile, IModuleFeedbackChannel feedback, ClassLoader parentClassLoader )
	throws	IOException, InvalidExtensionException {
		super();
		// The whole jar is copied into memory, so the JarFile is not needed after construction.
		fJarFile = new InMemoryJarFile( jarFile );
		super.initialize( jarFile.getName(), fJarFile.getMainAttributes() );
		initialize( feedback, parentClassLoader );
	}

	/**
	 * Name and plug-ins list are required and throw if absent, while class loader key, type,
	 * dependencies and resource list may be null.
	 */
	private void initialize( IModuleFeedbackChannel feedback, ClassLoader parentClassLoader )
	throws	InvalidExtensionException {
		fName = getMainAttributeValueOrThrow( KExtensionConstants.kExtensionNameKey );
		fModuleFeedback = feedback;

		fClassloaderKey = getMainAttributeValue( KExtensionConstants.kExtensionClassloaderKey );
		fType = getMainAttributeValue( KExtensionConstants.kExtensionTypeKey );

		// Extract comma separated list of dependencies from the manifest
		String  commaSeparatedDependencies = getMainAttributeValue( KExtensionConstants.kExtensionDependsKey );
		String[] deps = commaSeparatedDependencies == null ? 
			new String[0] : StringUtils.parseAndTrimList( commaSeparatedDependencies, KExtensionConstants.kExtensionClassSeparator );
		fDependencies = Arrays.asList( deps );

		// Extract and compare the current version name against the validated
		fVersion = getValidatedVersion();
		// Plug-ins are built with this as owner, so fName must already be set for their error
		// messages.
		fPluginList = buildPluginList( this, getMainAttributeValueOrThrow( KExtensionConstants.kExtensionPluginsListKey ) );

		fExtensionLocalizer = buildStringLocalizer(
			feedback,
			parentClassLoader,
			getMainAttributeValue(
				KExtensionConstants.kExtensionLocalizedResourceListKey ) );

		// Allocate a string referencer utility for the Attributes part of this extension.
		// Note: this should be the last step in the initilization so that if an error occur
		// we won't create something we have to compensate.
		fAttributesReader = new AttributesStringDictionaryReader( fJarFile.getMainAttributes() );
	}

	public void writeExternal( ObjectOutput out )
	throws	IOException {
		// Only the jar contents are serialized, matching the ObjectInput constructor, which
		// recomputes the rest.
		out.writeObject( fJarFile );
	}

	public String IExtension_getName() {
		return fName;
	}

	public void IExtension_setParentClassLoader( ClassLoader loader )
	throws	InvalidExtensionException {
		// Nested Bundle-ClassPath jars are placed between the given loader and this extension's
		// loader, so their classes resolve before the parent's.
		loader = JarURLPhysicalModule.getBundleClassLoaders( fModuleFeedback, loader, fJarFile );
		fParentLoader = loader;
		// fClassLoader stays null until this is called, including after deserialization.
		fClassLoader = new InMemoryJarClassLoader( fParentLoader, fJarFile );
	}

	public String IExtension_getClassloaderKey() {
		return fClassloaderKey;
	}

	public String IExtension_getType() {
		return fType;
	}

	public int IExtension_getVersion() {
		return fVersion;
	}

	public String IExtension_getSource() {
		return fJarFile.getName();
	}

	public String[] IExtension_getDependencies() {
		return (String[]) fDependencies.toArray( new String[0] );
	}

	public ClassLoader IExtension_getClassLoader() {
		return fClassLoader;
	}

	/** Return the resource bundle associated with this Extension */
	public IStringLocalizer IExtension_getStringLocalizer( IStringLocalizer fallback ) {
		return new ExtensionStringLocalizer( fExtensionLocalizer, fallback );
	}

	/** Return the list of structured components in the extension filtered by a plug-in name */
	public IPlugin[] IExtension_getFilteredPluginList( String pluginFilter ) {
		return getFilteredPluginList( fPluginList, pluginFilter );
	}

	/**
	 * @see com.dorratra.util.extension.IExtension#getAttributes()
	 */
	public IStringDictionaryReader IExtension_getAttributes() {
		return fAttributesReader;
	}

	// ITopologicalSortNode interface implementation

	/**
	 * @see com.dorratra.util.adt.ITopologicalSortNode#getId()
	 */
	public String ITopologicalSortNode_getId() {
		return IExtension_getName();
	}

	// ITopologicalSort interface implementation

	/**
	 * @see com.dorratra.util.adt.ITopologicalSort#getDependencies()
	 */
	public String[] ITopologicalSort_getDependencies() {
		return IExtension_getDependencies();
	}

	/**
	 * @see com.dorratra.util.adt.ITopologicalSort#getRank()
	 */
	public int ITopologicalSort_getRank() {
		return fRank;
	}

	/**
	 * @see com.dorratra.util.adt.ITopologicalSort#setRank(int)
	 */
	public void ITopologicalSort_setRank( int rank ) {
		fRank = rank;
	}
}
