package com.dorratra.util.extension;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.wilyassert.Assertion;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * A utility class to handle jar: URL's.
 */
final class JarURLPhysicalModule {
	/**
	 * Shared typed empty array, used both as the no-Class-Path result and as the toArray type
	 * argument.
	 */
	private static final URL[]	kZeroLengthURLArray	= new URL[0];

	/** All the jar URL's are absolute, e.g. jar:file:/filePathToJar.jar! */
	private final URL fTargetURL;

	/** The Parent, e.g. file:/doc_and_settings/Applications/jetty */
	private final String fParent;
	private final String fProtocol;

	/** The manifest for this physical model. */
	private final Manifest fManifest;

	/** Theis moodule's class path collection of URL's. */
	private final URL[] fClassPath;
	/** Theis moodule's class path collection of URL's plus the module's URL. */
	private final URL[] fClassPathIncludingSelf;

	JarURLPhysicalModule(URL url)
	throws IOException, MalformedURLException {
		super();

		fTargetURL = getJarURL( url );
		// The protocol is taken from the URL inside the jar: wrapping, so absolute Class-Path
		// entries get e.g. "file" rather than "jar".
		fProtocol = new URL( fTargetURL.getFile() ).getProtocol();
		// For jar:file:/a/b/x.jar!/ the parent is jar:file:/a/b; relative Class-Path entries are
		// resolved against it.
		fParent = getParentURLString( fTargetURL.toString() );

		// The manifest must load before computeClassPath, which reads it through getManifest.
		fManifest = findManifest();

		fClassPath = computeClassPath();
		// This runs after fClassPath is set because it copies that array behind the module's own
		// URL.
		fClassPathIncludingSelf = computeClassPathWithSelf();
	}

	/**
	 * Get the class path for this module
	 * @return the class path
	 */
	final URL[] getClassPath() {
		return fClassPath;
	}

	/**
	 * Get the class path for this module plus the module's URL
	 * @return the class path plus this module's URL
	 */
	final URL[] getClassPathIncludingSelf() {
		return fClassPathIncludingSelf;
	}

	/**
	 * Get this module's URL
	 * @return this module's URL
	 */
	final URL getURL() {
		return fTargetURL;
	}

	/**
	 * Deal with the class loaders needed to support the OSGI "Bundle" manifest entry.
	 * @param jarFile the jar whose Bundle-ClassPath is examined
	 */
	static ClassLoader getBundleClassLoaders( IModuleFeedbackChannel feedback, ClassLoader parentClassLoader, IJarFile jarFile ) {

		/* Check the Bundle ClassPath manifest entry, e.g. Bundle-ClassPath: .,servlet.jar */
		String classPathString = jarFile.getMainAttributes().getValue(
			KExtensionConstants.kManifestBundleClassPathKey );

		// No Bundle-ClassPath attribute, or an empty one, means no extra loader and the parent is
		// used as is.
		if( StringUtils.isEmpty( classPathString ) ) {
			return parentClassLoader;
		}

		InMemoryJarFile memFile = null;

		for(	StringTokenizer tokenizer = new StringTokenizer( classPathString, "," );
				tokenizer.hasMoreTokens(); ) {
			String classpath = tokenizer.nextToken().trim();
			// Only nested .jar entries are loaded, so entries such as "." or plain directories are
			// skipped.
			if( classpath.endsWith( ".jar" ) ) {
				JarInputStream jarStream = null;
				try {
					jarStream = new JarInputStream( jarFile.getInputStream(classpath) );
					// The first nested jar creates the in-memory file and later ones are appended,
					// so every listed jar ends up behind one loader.
					if( memFile == null ) {
						memFile = new InMemoryJarFile( jarStream );
					} else {
						memFile.appendJarFile( jarStream );
					}
				} catch( IOException e ) {
					// A nested jar that fails to read is reported and skipped, and the remaining
					// entries are still tried.
					feedback.error( e.toString() );
					feedback.verbose( e );
				} catch( ClassNotFoundException e ) {
					feedback.error( e.toString() );
					feedback.verbose( e );
				} finally {
					if( jarStream != null ) {
						try {
							jarStream.close();
						} catch( IOException e ) {
							feedback.error( e.toString() );
							feedback.debug( e ); // done with the stream anyway
						}
					}
				}
			}
		}

		// If no nested jar could be loaded, the parent loader is returned unchanged.
		if( memFile != null ) {
			return new InMemoryJarClassLoader( parentClassLoader, memFile );
		} else {
			return parentClassLoader;
		}
	}

	public String toString() {
		return getURL().toString();
	}

	/**
	 * Factory method to find a jar manifest.
	 * @return a manifest file (never null)
	 * @exception IOException a manifest could not be located
	 */
	private Manifest findManifest()
	throws	IOException {
		// Obtain the jar URL connection
		JarURLConnection conn = (JarURLConnection) fTargetURL.openConnection();
		conn.connect();

		Manifest manifest = conn.getManifest();
		// Some connections yield no manifest, so the jar entries are scanned for a manifest path
		// compared without case.
		if( manifest == null ) {
			manifest = getManifestFromJarFile( conn.getJarFile() );
			if( manifest == null ) {
				throw new IOException( "manifest not found" );
			}
		}
		Assertion.wilyAssert( manifest != null );

		return manifest;
	}

	/**
	 * get the jar manifest associated with this module.
	 * @return the jar manifest
	 */
	public Manifest getManifest() {
		Assertion.wilyAssert( fManifest != null );

		return fManifest;
	}

	/**
	 * Create the string representing this module's class path
	 * @return This module's class path
	 */
	private URL[] computeClassPath()
	throws	MalformedURLException {

		Manifest manifest = getManifest();

		Attributes mainAttributes = manifest.getMainAttributes();

		URL[] result;

		// Add all the Class-Path entries of the manifest
		String classPathString = mainAttributes.getValue( KExtensionConstants.kManifestClassPathKey );
		if( classPathString == null) {
			result = kZeroLengthURLArray;
		} else {

			// convert the Class-Path to URL's
			String[] classPaths = getStringTokensAsArray( classPathString, KExtensionConstants.kClassPathSeparator );

			Collection urlBag = getStringClassPathElementsAsURLCollection( classPaths, fParent, fProtocol );

			result = (URL[])urlBag.toArray( kZeroLengthURLArray );
		}

		return result;
	}

	/**
	 * Create a URL[] of this module's URL plus this module's class path values
	 * @return This module's URL plus this module's class path values
	 */
	private URL[] computeClassPathWithSelf() {
		// build the contained collection of classpath
		List completeList = new ArrayList();
		completeList.add( getURL() );

		// Finally add the remaining class paths entries, as a URL
		List deepList = Arrays.asList( getClassPath() );
		completeList.addAll( deepList );

		return (URL[])completeList.toArray( kZeroLengthURLArray );
	}

	/**
	 * convert the array of String into an array of URl's
	 * @param paths the paths array
	 * @param parent the parent path of the URL/String
	 * @param protocol the protocol Part of the URL ( "file://" )
	 * @exception MalformedURLException The URL is not well criefed
	 * @return A URL array. One or more elements may be missing
	 */
	private static final Collection getStringClassPathElementsAsURLCollection(
		String[] paths, String parent, String protocol )
	throws	MalformedURLException {

		// A temporary collection to insert the URL's
		ArrayList list = new ArrayList();

		// Created the URL[] array of value
        int y = paths.length;
		for( int x = 0; x < y; x++ ) {
			String path = paths[ x ];
			URL url = null;

			try {
				// case 1 - The URL is a valid structured URL
				url = new URL( getJarURLString( path ) );
			} catch(MalformedURLException e) {
				// case 2 - The URL is a valid path, try to create a URL this way
				if( ExtendedFile.isAbsolutePath( path ) ) {
					// The path is absolute
					url = new URL( getJarURLString( protocol + ":" + ( path.startsWith( "/" ) ? "" : "/" ) + path ) );
				} else {
					// The path is relative so append first the parent
					url = new URL( getJarURLString( parent + "/" + path ) );
				}
			}

            // An entry is kept only if its connection answers getContentType without an
            // IOException, so unreachable entries are dropped silently and the result may be
            // shorter than the input.
            try{
	            // Valide url
	            URLConnection conn = url.openConnection();
	            // Verify that the URL itself is valid
	            conn.getContentType();

			    // Add it to the repsective index
			    list.add( url );
            } catch ( IOException e) {
                // failed accessing this path, so return but don't add it to this bag.
            }
		}

		return list;
	}

	/**
	 * search a jar file for a manifest file
	 * @param jar the jar file
	 * @return the manifest, or null if the jar has none
	 */
	private static final Manifest getManifestFromJarFile( JarFile jar )
	throws	IOException {
		// Try to find a manifest in the jar itself.
		Enumeration e = jar.entries();
		JarEntry entry = null;
		for(	; e.hasMoreElements(); ) {
			entry = (JarEntry)e.nextElement();
			String entryName = entry.getName();
			if( entryName.equalsIgnoreCase( KExtensionConstants.kJarManifestPath ) ) {
				// Return the manifest, we found one
				return new Manifest( jar.getInputStream( entry ) );
			}
		}

		return null;
	}

	/**
	 * Get the parent of this URL, excluding the jar location tokens
	 * @param url the url
	 * @return the parent
	 */
	public static final String getParentURLString( String url) {
		// Remove the jar: and !/ part of the URL
		url = url.substring( 0, url.lastIndexOf( '!' ) );
		// Remove the last part of the file: section
		url = url.substring( 0, url.lastIndexOf( '/' ) );
		return url;
	}

	/**
	 * Convert a URL into a it's jar: variant
	 * @param url the URL to convert
	 * @throws MalformedURLException
	 */
	public static final URL getJarURL( final URL url ) throws MalformedURLException {
		return new URL( getJarURLString ( url.toString() ) );
	}

	/**
	 * Convert a URL String into it's jar path equivalent
	 * @param urlString the URL String to be converted to a jar URL String
	 * @see KExtensionConstants#kJarURLHeaderString
	 * @see KExtensionConstants#kJarURLTailString
	 */
	public static final String getJarURLString ( String urlString ) {
		if ( !urlString.startsWith ( KExtensionConstants.kJarURLHeaderString ) ) {
			urlString = KExtensionConstants.kJarURLHeaderString + urlString;
		}
		// Only the '!' character is checked, so any string already containing '!' is left without
		// a trailing "!/".
		if ( urlString.indexOf ( KExtensionConstants.kJarURLTailString.charAt( 0 ) ) == -1) {
			urlString += KExtensionConstants.kJarURLTailString;
		}
		return urlString;
	}

	/**
	 * Take a list of tokens and split them into there unique elements. Trim the
	 * whitespaces.
	 * @param list the list of tokens
	 * @param token the string to be used as the delimiter
	 * @return a string array containing all the tokens, trimmed
	 */
	private static final String[] getStringTokensAsArray( String list, String token ) {
		StringTokenizer strTok = new StringTokenizer( list, token );
		// The array is sized from countTokens, so every loop step has a token. Runs of separators
		// give no empty elements.
		String[] array = new String[ strTok.countTokens() ];
		for ( int x = 0; x < array.length; x++ ) {
			array[ x ] = strTok.nextToken().trim();
		}
		return array;
	}
}
