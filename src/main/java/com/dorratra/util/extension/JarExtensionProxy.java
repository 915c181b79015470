package com.dorratra.util.extension;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.FormattedLocalizableMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;

public class JarExtensionProxy implements IExtensionProxy {
    /**
     * the file from which this extension is created
     */
    private final ExtendedFile fTargetFile;

    /**
     * A module representing the extension.
     */
    private final JarURLPhysicalModule fJarModule;
    /**
     * The extension name
     */
    private final String fName;
    /**
     * The list of all the dependencies for this extension
     */
    private List fDependencies;
    /**
     * The extension type
     */
    private String fType;

    /**
     * A rank used by topological sort to order extensions depending on their dependencies.
     */
    private int fRank;


    /**
     * Constructor of a JarExtensionProxy object based on the given file
     * @param targetFile The file that we are lazy loading.
     */
    public JarExtensionProxy( final ExtendedFile targetFile, boolean loadEclipsePluginsIfPossible )
    		throws InvalidExtensionException {
        super();

        fTargetFile = targetFile;

        String name = null;

        // Create a helper JarURLModule
		try {
			// The module converts the file URL to its jar: form and loads the manifest, so a jar
			// with no readable manifest fails here.
			fJarModule = new JarURLPhysicalModule( fTargetFile.toURL() );
		} catch( IOException e ) {
			throw new InvalidExtensionException(
				"Invalid jar file",
				e,
				new FormattedLocalizableMessage(
					"Extension_Invalid_Jar_File_Message",
					new String[] { fTargetFile.getAbsolutePath() } ) );
		}

        try {
			// A missing extension name throws, and the catch below decides whether to retry the
			// jar as an Eclipse bundle or rethrow.
			name = getMainAttributeValueorThrow( KExtensionConstants.kExtensionNameKey );
		} catch (InvalidExtensionException e) {

			if( loadEclipsePluginsIfPossible ) {
				// The symbolic name is preferred, and Bundle-Name is only a fallback when it is
				// absent.
				String bundleName = getMainAttributes().getValue( KExtensionConstants.kExtensionEclipseBundleSymbolicNameKey );

				if( bundleName == null ) {
					bundleName = getMainAttributes().getValue( KExtensionConstants.kExtensionEclipseBundleNameKey );
				}

				if( bundleName != null ) {

					/* Eclipse bundle is named like: 'com.example.bundle; singleton:=true' */
					int index = bundleName.indexOf(';');
					// An index of zero is not cut, so a value starting with ';' is kept whole as
					// the name.
					if( index > 0 ) {
						bundleName = bundleName.substring( 0, index );
					}

					name = bundleName;

					// Each Require-Bundle token keeps only the text before its first ';', so
					// "a;optional, b" gives "a" and "b". Tokens are trimmed, so leading
					// spaces do not stay in the dependency names.
					String dependencies = getMainAttributes().getValue( "Require-Bundle" );

					if( dependencies != null ) {
						fDependencies = new ArrayList();

						/* Eclipse dependency names are separated by commas, and we should throw out the "; optional" part */
						for(	StringTokenizer tokenizer = new StringTokenizer( dependencies, "," );
								tokenizer.hasMoreElements(); ) {
							String dependency = tokenizer.nextToken();
							while( hasUnclosedQuote( dependency ) && tokenizer.hasMoreTokens() ) {
								dependency = dependency + "," + tokenizer.nextToken();
							}

							index = dependency.indexOf(';');
							if( index > 0 ) {
								dependency = dependency.substring( 0, index );
							}

							fDependencies.add( dependency.trim() );
						}

					} else {
						// The shared immutable empty list is enough because dependencies are only
						// read through toArray.
						fDependencies = Collections.EMPTY_LIST;
					}

					fType = KExtensionConstants.kEclisePluginExtensionType;
					
					// This return skips the depends-on and type parsing below, which would
					// overwrite the Eclipse values, but the finally block still runs and sets
					// fName.
					return; // Eclipse Plugin parsing was successful, return.

				} else {
					throw e;
				}
			} else {
				throw e; // if didn't try or failed to parse, rethrow the exception
			}
		} finally {
	        // fName is final and must be assigned on every path. On the rethrow paths it is still
	        // null, which only matters for the message already built.
	        fName = name;
		}

        // Extract the dependencies to other extensions.
        String commaSeparatedDependencies = getMainAttributeValue( KExtensionConstants.kExtensionDependsKey );
        String[] deps;
        if(commaSeparatedDependencies == null){
        	deps =  new String[0];
        }else{
        	// The depends-on value is split on commas and each element trimmed, so "a, b" gives
        	// ["a","b"].
        	deps =  StringUtils.parseAndTrimList(commaSeparatedDependencies, KExtensionConstants.kExtensionClassSeparator);
        }
        fDependencies = Arrays.asList( deps );

        // Extract the extension type
        fType = getMainAttributeValue(KExtensionConstants.kExtensionTypeKey);
    }

    /**
     * @see com.dorratra.util.extension.IExtensionProxy#getName()
     */
    public String IExtensionProxy_getName() {
        return fName;
    }

    /**
     * @see com.dorratra.util.extension.IExtensionProxy#getDependencies()
     */
    public String[] IExtensionProxy_getDependencies() {
        // A fresh array is returned on every call, so callers cannot change fDependencies through
        // it.
        return (String[]) fDependencies.toArray( new String[0] );
    }

    /**
     * @see com.dorratra.util.extension.IExtensionProxy#getType()
     */
    public String IExtensionProxy_getType() {
        return fType;
    }

    /**
     * @see com.dorratra.util.extension.IExtensionProxy#newInstance()
     */
    public IExtension IExtensionProxy_newInstance( IModuleFeedbackChannel feedback, ClassLoader parentClassLoader )
    throws	InvalidExtensionException {
        // Each call builds a new JarExtension from the file, so extensions are not shared between
        // calls.
        JarExtension extension = new JarExtension( fName, IExtensionProxy_getDependencies(), feedback, fTargetFile );

		extension.IExtension_setParentClassLoader( parentClassLoader );

		return extension;
    }

    Attributes getMainAttributes() {
        return fJarModule.getManifest().getMainAttributes();
    }

    /**
     * Return the main manifest attribute Value associated with the given key, otherwise throw an exception.
     * @param key the attribute key
     * @exception InvalidExtensionException thrown if the key was not found
     */
    private String getMainAttributeValueorThrow( String key )
    throws	InvalidExtensionException {
        String value = getMainAttributes().getValue( key );
        if(value == null){
        	// fName is still null during the constructor, so the message's first argument is null
        	// when the name attribute is missing.
        	throw new InvalidExtensionException(
				new FormattedLocalizableMessage(
					"Extension_Missing_Required_Manifest_Attribute_Message",
					new String[] { fName, fTargetFile.getAbsolutePath(), key } ) );
        }
        return value;
    }

    /**
     * Return the trimmed main manifest attribute Value associated with the given key, or null if absent.
     * @param key the attribute key
     */
    String getMainAttributeValue( String key ) {
        String value = getMainAttributes().getValue( key );
        return StringUtils.trim( value );
    }

    private static boolean hasUnclosedQuote( String text ) {
        boolean open = false;
        for( int i = 0; i < text.length(); i++ ) {
            if( text.charAt( i ) == '"' ) {
                open = !open;
            }
        }
        return open;
    }

    /**
     * Overrides java.lang.Object.equals(Object). Return true if two JarExtensions are equal.
     * they are equal only if the have the same name.
     * @return boolean True if the seconf extension is the same as this one.
     */
    public boolean equals( Object obj ) {
        // Equality uses only the name, matching hashCode, so two jars declaring the same extension
        // name count as one in sets and maps.
        if( !( obj instanceof JarExtensionProxy ) ) {
            return false;
        }
        JarExtensionProxy other = (JarExtensionProxy) obj;
        if(other.IExtensionProxy_getName().equals( fName )){
         	return true;
        }
        return false;
    }

    /**
     * Returns a string reprensentation of the object.
     * @return String
     */
    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append( "Jar File Extension -" );
        sb.append( fName );
        sb.append( "Located at -" );
        sb.append( fTargetFile.getAbsolutePath() );
        return sb.toString();
    }

    public int hashCode() {
        // This throws if fName is null, but the constructor only completes with a non-null name.
        return fName.hashCode();
    }

    // ITopologicalSortNode interface implementation

    /**
     * @see com.dorratra.util.adt.ITopologicalSortNode#getId()
     */
    public String ITopologicalSortNode_getId() {
        // The sort identifies nodes by extension name, and dependencies refer to those names.
        return IExtensionProxy_getName();
    }

    // ITopologicalSort interface implementation

    /**
     * @see com.dorratra.util.adt.ITopologicalSort#getDependencies()
     */
    public String[] ITopologicalSort_getDependencies() {
        return IExtensionProxy_getDependencies();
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
