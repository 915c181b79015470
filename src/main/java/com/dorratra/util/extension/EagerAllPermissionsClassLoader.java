package com.dorratra.util.extension;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.IndexedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

/**
 *	Subclass of <code>JarExtension.AllPermissionsClassLoader</code> that preloads all classes listed in the <i>.cls</i> file with 
 *	the same name as the extension. If the .cls file is missing, or when you run the agent with the
 *	introscope.agent.extensions.eagerloader=regenerate property, the .cls file is written out from the classes
 *	loaded by this classloader.
 */

public final class EagerAllPermissionsClassLoader extends JarExtension.AllPermissionsClassLoader {
	
	/**
	 * The class list file is the extension path with a trailing ".jar" replaced by ".cls", e.g.
	 * "ext/foo.jar" gives "ext/foo.cls"; other paths just get ".cls" appended.
	 */
	private static final String kExtensionFileSuffix = ".jar";
	private static final String kClassListFileSuffix = ".cls";
	
	private static final String kForceRewriteClassListProperty = "introscope.agent.extensions.eagerloader";
	private static final String kForceRewriteClassListPropertyEnabled = "enabled";
	private static final String kForceRewriteClassListPropertyDisabled = "disabled";
	private static final String kForceRewriteClassListPropertyBuild = "build";
	private static final String kForceRewriteClassListPropertyRegenerate = "regenerate";
	private static final String kForceRewriteClassListPropertyCached = "cached";
	
	/**
	 * Eager loading is on unless the mode is "disabled"; an absent mode counts as enabled.
	 */
	public static volatile boolean sIsEagerClassLoaderEnabled;
	private static volatile boolean sIsRegenerateBuildClassList;
	private static volatile boolean sIsRegenerateNewClassList;
	private static volatile boolean sIsCached;

	/**
	 * Reads the eager class loader mode from the system property or, when that is
	 * not set, from the given properties.
	 * 
	 * @param props
	 */
	public static void setProperties(IndexedProperties props)
	{
		String sysPropVal = System.getProperty(kForceRewriteClassListProperty);
		sIsEagerClassLoaderEnabled = !kForceRewriteClassListPropertyDisabled.equalsIgnoreCase(sysPropVal);
		sIsRegenerateBuildClassList = kForceRewriteClassListPropertyBuild.equalsIgnoreCase(sysPropVal);
		sIsRegenerateNewClassList = kForceRewriteClassListPropertyRegenerate.equalsIgnoreCase(sysPropVal);
		sIsCached = kForceRewriteClassListPropertyCached.equalsIgnoreCase(sysPropVal);
		
		// The system property wins when set; the properties object is consulted only when it is
		// absent, and then can set only the enabled and cached flags, never build or regenerate.
		if ((sysPropVal == null) && (props != null)) {
			String propVal = props.getProperty(kForceRewriteClassListProperty, kForceRewriteClassListPropertyEnabled);
			sIsEagerClassLoaderEnabled = !kForceRewriteClassListPropertyDisabled.equalsIgnoreCase(propVal);
			sIsCached = kForceRewriteClassListPropertyCached.equalsIgnoreCase(propVal);
		}
	}
	
	private ExtendedFile fExtensionFile;
	private PrintStream fOutStream = null;
	
	/**
	 * Guarded by fLock so the class list is read at most once per loader.
	 */
	private volatile boolean fClassListLoaded = false;
	private volatile boolean fSaveLoadedClasses;
	private HashMap fAlreadyLoadedClasses;
	private Object fLock;
	
	private IModuleFeedbackChannel fFeedback;
	
	//Temp variable for storing total number of duplicate classes
	private volatile int fRepeatedClassCount = 0;
	

	public EagerAllPermissionsClassLoader (URL [] urls, ClassLoader parent, ExtendedFile extensionFile, IModuleFeedbackChannel feedback) {
		
		super (urls, parent);
		
		fExtensionFile = extensionFile;
		fAlreadyLoadedClasses = null;
		fLock = new Object();
		fFeedback = feedback;
	}
	
	/**
	 * Pre-loads the classes in the extension's class list, or switches to discovery
	 * mode when the list has to be written.  Only the first call has an effect.
	 */
	public void preLoadClasses() {
		synchronized(fLock) {
			if (fClassListLoaded) {
				return;
			}
			// Cached mode needs the map before reading the list, since the reader stores each
			// preloaded class into it.
			if (sIsCached || sIsRegenerateBuildClassList || sIsRegenerateNewClassList) {
				fAlreadyLoadedClasses = new HashMap(100);
			}
			
			//We want to load the class list whether or not we're regenerating
			//the list
			
			fClassListLoaded = true;
		}
		// True means discovery mode: the list could not be read, or regeneration was
		// requested, and loaded names will be written out.
		boolean saveLoadedClasses = loadListOfForcedClassNames();
		synchronized(fLock) {
			if (saveLoadedClasses && fAlreadyLoadedClasses == null) {
				fAlreadyLoadedClasses = new HashMap(100);
			}
			fSaveLoadedClasses = saveLoadedClasses;
		}
	}
	
	protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		//try retrieving class from hashmap
		Class result = null;
		
		// Cache hits are served only after the list was read and not in discovery mode, when the
		// map holds preloaded classes.
		if (sIsCached) {
			synchronized(fLock) {
				if (!fSaveLoadedClasses && fClassListLoaded) {
					result = (Class)fAlreadyLoadedClasses.get(name);
				}
			}
		}
		if (result == null) {
			result = super.loadClass (name, resolve);	
			//We do not need to do a synchronize here; worst case, 2 threads might get/save
			//the classloaded class for the same name
		}
		
		// The null value only marks the name as written; repeats are just counted.
		if (fSaveLoadedClasses && result != null) {
			synchronized(fLock) {
				if (!fAlreadyLoadedClasses.containsKey(name)) {
					//Record the class name so it is written only once
					fAlreadyLoadedClasses.put(name, null);
					
					saveForcedClassName (name);
				} else {
					fRepeatedClassCount++;
				}
			}
		}
		
		return result;
	}
	
	private boolean loadListOfForcedClassNames() {
		
		String extensionFilePath = fExtensionFile.getAbsolutePath();
		String extensionFileName = fExtensionFile.getName();
		int suffixIndex = extensionFilePath.length();
		
		if (extensionFilePath.endsWith (kExtensionFileSuffix)) {
			suffixIndex -= kExtensionFileSuffix.length();
		}
		
		String classListFilePath = extensionFilePath.substring (0, suffixIndex).concat (kClassListFileSuffix);
		File forcedClassNames = new File (classListFilePath);
		BufferedReader stream = null;
		
		boolean internal = false;
		boolean regenerate = false;
		if (sIsRegenerateBuildClassList) {
			internal = true;
			regenerate = true;
		} else if (sIsRegenerateNewClassList) {
			regenerate = true;
		}
		
		// Build and regenerate modes never read an existing list, so it is always overwritten.
		if (!regenerate) {
			try {
				//If we're not regenerating the class list, see if we can read the .cls file 
				// from the file system or from within the extension
				if (!forcedClassNames.canRead()) {
					String classListFileName = forcedClassNames.getName();
					InputStream resStream = getResourceAsStream(classListFileName);
					if (resStream != null) {
						stream = new BufferedReader(new InputStreamReader(resStream));
					}											
				} else {		
					stream = new BufferedReader(new FileReader(forcedClassNames));
				}
			} catch (FileNotFoundException e) {
				fFeedback.error(e);
			}
		}

		if (stream != null) {
			try {
								
				// read class names, and attempt to load them; any that cannot be loaded, ignore
				String line = stream.readLine();
				int loaded = 0;
				int total = 0;
								
				while (line != null) {
					
					//ignore comment lines
					if (line.startsWith("#")) {
						line = stream.readLine();
						continue; 
					}

					try {
						// attempt to force the class 
						total++;
						// Loads through this loader without initializing, so static initializers
						// do not run during preloading; failures are counted against total and
						// skipped.
						Class clazz = Class.forName (line, false, this);
						if (sIsCached && fAlreadyLoadedClasses != null) {
							synchronized(fLock) {
								fAlreadyLoadedClasses.put(line, clazz);
							}
						}
						loaded++;

						} catch (ClassNotFoundException e) {
							// classes that cannot be found are skipped silently
						} catch (NoClassDefFoundError e2) {
							fFeedback.debug("EagerClassLoader(" + extensionFileName + "): NoClassDefFoundError loading " + line);
						} 
						catch (ClassCircularityError e2) {
							fFeedback.debug("EagerClassLoader(" + extensionFileName + "): ClassCircularityError loading " + line);
						}
						catch (UnsatisfiedLinkError e3) {
							fFeedback.debug("EagerClassLoader(" + extensionFileName + "): UnsatisfiedLinkError loading " + line);
						}
					
					line = stream.readLine();
				}

				fFeedback.info("EagerClassLoader(" + extensionFileName + "): Pre-loaded " + loaded + " classes.");
				fFeedback.debug("EagerClassLoader(" + extensionFileName + "): Failed to pre-load " + (total - loaded) + " classes.");

				stream.close();
				
			} catch (IOException e) {
				fFeedback.error(e);
			}
		} else {
			//we could not read the file, so we write it out as we load classes
			try {
				FileOutputStream outStream = new FileOutputStream (forcedClassNames);
				
				fOutStream = new PrintStream (outStream);
				writeClassFileHeader (extensionFileName, internal);
				fFeedback.info("EagerClassLoader(" + extensionFileName + "): Running in discovery mode.");
				fFeedback.info("EagerClassLoader(" + extensionFileName + "): Saving class list to " + forcedClassNames);
			} catch (FileNotFoundException e) {
				fFeedback.error(e);
			}
			// Returning true makes loadClass record every class loaded from now on.
			return true;
		}
		
		//Don't save classes
		return false;
	}
	
	private void saveForcedClassName (String name) {
		// Flushed on every name so the list survives an abrupt stop of the process.
		if (fOutStream != null) {
			fOutStream.println (name);
			fOutStream.flush();
		}	
	}
	
	private void writeClassFileHeader (String extensionName, boolean internal) {
		fOutStream.println ("########################################################################");
		fOutStream.println ("# Introscope Agent Extension Class Loader Pre-load Class List File");
		fOutStream.println ("#");
		if (internal) {
			fOutStream.println("# @@@INTROSCOPE_FULL_RELEASE_NAME_PLACE_HOLDER@@@");
			fOutStream.println("# @@@INTROSCOPE_COPYRIGHT_STRING_PLACE_HOLDER@@@");
			fOutStream.println("# @@@INTROSCOPE_REGISTERED_TRADEMARK_STRING_PLACE_HOLDER@@@");
		} else {
			fOutStream.println ("# Example Corp Introscope(R) ");
			fOutStream.println ("# Copyright (c) 2012 Example Corp. All Rights Reserved.");
			fOutStream.println ("# Introscope(R) is a registered trademark of Example Corp.");
		}
		fOutStream.println ("#");
		fOutStream.println ("# Generated for " + extensionName + " on " + new Date().toString());
		fOutStream.println ("########################################################################");
	}
}
