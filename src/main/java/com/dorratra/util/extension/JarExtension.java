/*
 * Represents an extension packaged as a jar and reads its identity and settings from the main
 * manifest attributes. The constructor opens the jar and settles the extension type, version,
 * classloader key and plugin list. It throws InvalidExtensionException when the jar or a required
 * attribute is unusable. A class loader is created only later, in IExtension_setParentClassLoader,
 * which picks a weaving, eager, custom or all-permissions loader over the jar and the jars
 * reachable through their class paths, then builds the string localizer with that loader.
 * IExtension_getClassLoader and IExtension_getStringLocalizer depend on that call having happened.
 * The topological sort methods expose the name and dependencies so that extensions can be ordered.
 */
package com.dorratra.util.extension;

import com.dorratra.util.adt.AttributesStringDictionaryReader;
import com.dorratra.util.adt.IStringDictionaryReader;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.MultipleResourceBundleStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.jar.Attributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;

/**
 * Concrete implementation for a Jar based extension
 * @see com.dorratra.util.extension.AExtension
 */
public class JarExtension extends AExtension {

    /**
     * Relative path "aspect/WilyPerstAspects.jar", built with the platform separator and resolved
     * against the folder of the extension jar.
     */
    private static final String                     kAspectJarDefaultName     = new StringBuffer("aspect").append(File.separatorChar).append("WilyPerstAspects.jar").toString();

    private final IModuleFeedbackChannel            fFeedback;
    private final ExtendedFile                      fTargetFile;
    private final JarURLPhysicalModule              fJarModule;
    private final Attributes                        fMainAttributes;
    private final IStringDictionaryReader           fAttributesReader;
    /**
     * Null until IExtension_setParentClassLoader runs.
     */
    private ClassLoader                             fClassLoader;
    private final String                            fName;
    /**
     * Never null once the constructor ends: it falls back to the extension name for Eclipse
     * plugins and to the empty string otherwise.
     */
    private String                                  fClassloaderKey;
    private String                                  fType;
    private final List                              fDependencies;
    private final int                               fVersion;
    private MultipleResourceBundleStringLocalizer   fExtensionLocalizer;
    private final List                              fPluginList;
    /**
     * Stored through ITopologicalSort_setRank and returned by ITopologicalSort_getRank.
     */
    private int                                     fSortRank;

    /**
     * The public constructor signature (URL[], ClassLoader) that a loader named by the system
     * property or the manifest attribute must offer.
     */
    private static final Class[] kClassLoaderParameterTypes = new Class[] {java.net.URL[].class, ClassLoader.class};

    public JarExtension(String name, String[] dependencies, IModuleFeedbackChannel feedback, ExtendedFile target) throws InvalidExtensionException {
        super();
        Assertion.wilyAssert(target != null);

        fFeedback = feedback;
        fTargetFile = target;
        fName = name;
        // Arrays.asList is backed by the caller's array, so later changes to that array show up in
        // the dependencies.
        fDependencies = Arrays.asList(dependencies);

        try {
            // Any IOException while opening the jar is reported as an invalid extension that names
            // the jar's absolute path.
            fJarModule = new JarURLPhysicalModule(fTargetFile.toURL());
        } catch (IOException e) {
            throw new InvalidExtensionException(new FormattedLocalizableMessage("Extension_Invalid_Jar_File_Message", new String[] {fTargetFile.getAbsolutePath()}));
        }
        
        fMainAttributes = fJarModule.getManifest().getMainAttributes();
        super.initialize(fTargetFile.getAbsolutePath(), fMainAttributes);

        fAttributesReader = new AttributesStringDictionaryReader(fMainAttributes);

        fClassloaderKey = getMainAttributeValue("com-wily-Extension-Classloader-Key");
        try {
            // A missing type is accepted only for jars whose manifest has Bundle-SymbolicName or
            // Bundle-Name. Those become type "Eclipse-Plugin" and, without an explicit key, use
            // the extension name as classloader key. Any other jar rethrows.
            fType = getMainAttributeValueOrThrow("com-wily-Extension-Type");
        } catch (InvalidExtensionException e) {
            boolean eclipsePlugin = getMainAttributeValue("Bundle-SymbolicName") != null || getMainAttributeValue("Bundle-Name") != null;
            if (eclipsePlugin) {
                fType = "Eclipse-Plugin";
                if (fClassloaderKey == null) {
                    fClassloaderKey = fName;
                }
            } else {
                throw e;
            }
        }

        // Eclipse-Plugin jars get version 1 and no plugins. Every other type needs a valid version
        // and a com-wily-Extension-Plugins-List attribute.
        if ("Eclipse-Plugin".equals(fType)) {
            fVersion = 1;
            fPluginList = Collections.EMPTY_LIST;
        } else {
            fVersion = getValidatedVersion();
            fPluginList = buildPluginList(this, getMainAttributeValueOrThrow("com-wily-Extension-Plugins-List"));
        }
        // Replacing null with "" keeps IExtension_getClassloaderKey from returning null.
        if (fClassloaderKey == null) {
            fClassloaderKey = "";
        }

        getFeedback().debug(new StringBuffer("candidate jar file ").append(fTargetFile.getAbsolutePath()).append(" is an extension").toString());
    }

    /**
     * Attempts to create a classloader that will provide external delegation to 
     * the specified Aspect jar.
     */
    private ClassLoader createWeavingClassLoader(ClassLoader parent) throws InvalidExtensionException {
        // A missing, empty or "default" value selects the default aspect jar, and so does a named
        // jar that does not exist next to the extension. For example, for /x/ext/foo.jar with
        // value "lib/a.jar" and no such file, /x/ext/aspect/WilyPerstAspects.jar is used.
        String aspectJarLoc = fMainAttributes.getValue("com-wily-Extension-AspectJar");

        File aspectJar = null;
        if (aspectJarLoc != null && !aspectJarLoc.equals("") && !aspectJarLoc.equals("default")) {
            aspectJar = new File(fTargetFile.getParentFile(), aspectJarLoc);
            if (!aspectJar.exists()) {
                aspectJar = null;
            }
        }

        if (aspectJar == null) {
            aspectJar = new File(fTargetFile.getParentFile(), kAspectJarDefaultName);
        }

        URL[] classpath;
        try {
            classpath = new URL[] {aspectJar.toURL(), fTargetFile.toURL()};
        } catch (IOException e) {
            throw new InvalidExtensionException(new FormattedLocalizableMessage("Extension_Invalid_Jar_File_Message", new String[] {fTargetFile.getAbsolutePath()}));
        }

        try {
            // The loader class is looked up by name at run time and must have a public (String,
            // URL[], ClassLoader) constructor; it receives the extension name, the two jars and
            // the parent. Any failure, including a missing class, is logged and reported as an
            // invalid extension.
            Class loaderClass = Class.forName("com.dorratra.persistence.perst.DelegatingNamedClassLoader");
            Constructor constructor = loaderClass.getConstructor(new Class[] {String.class, URL[].class, ClassLoader.class});
            return (ClassLoader) constructor.newInstance(new Object[] {fName, classpath, parent});
        } catch (Exception e) {
            fFeedback.error("Failed creating weaving classloader!", e);
            throw new InvalidExtensionException(new FormattedLocalizableMessage("Extension_Invalid_Jar_File_Message", new String[] {fTargetFile.getAbsolutePath()}));
        }
    }

    private ClassLoader createClassLoader(URL[] classpath, ClassLoader parent) {
        ClassLoader result = createCustomClassLoader(classpath, parent);
        // Reached when no custom loader was named, or when creating it failed.
        if (result == null) {
            
            result = new AllPermissionsClassLoader(classpath, parent);
        }
        return result;
    }


    
    /**
     * A URLClassLoader that gives every class it defines AllPermission. When asked for one of five
     * servlet type names whose matching volatile field is set, findClass returns that stored
     * class. Since findClass runs only after parent delegation fails, a parent that can load the
     * name still wins. The fields are volatile so that a class stored by one thread is seen by the
     * threads doing the loading.
     */
    static public class AllPermissionsClassLoader extends URLClassLoader {
    	
    	public volatile Class hackClass;
    	public volatile Class hackClassServlet;
    	
    	public volatile Class hackClassServletConfig;
    	public volatile Class hackClassServletContext;
    	public volatile Class hackHttpSession;
    	
    	
        protected Class findClass(String name)  throws ClassNotFoundException {
        	if (name.equals("javax.servlet.http.HttpServletRequest") && hackClass != null) {
        		return hackClass;
        	}
        	
        	if (name.equals("javax.servlet.Servlet") && hackClassServlet != null) {
        		return hackClassServlet;
        	}
        	
        	if (name.equals("javax.servlet.ServletConfig") && hackClassServletConfig != null) {
        		return hackClassServletConfig;
        	}
        	
        	if (name.equals("javax.servlet.ServletContext") && hackClassServletContext != null) {
        		return hackClassServletContext;
        	}
        	
        	if (name.equals("javax.servlet.http.HttpSession") && hackHttpSession != null) {
        		return hackHttpSession;
        	}
        	
        	return super.findClass(name);
        
        }
        
        /**
         * Shared by every instance; the static block adds AllPermission once.
         */
        private static final Permissions permissions = new Permissions();

        static {
            permissions.add(new AllPermission());
        }

        public AllPermissionsClassLoader(URL[] classpath, ClassLoader parent) {
           super(classpath, parent);
           
        }

        /**
         * The same collection is returned for every code source, so no per-source permissions are
         * computed.
         */
        protected PermissionCollection getPermissions(CodeSource codesource) {
            return AllPermissionsClassLoader.permissions;
        }
    }
    
	
    private ClassLoader createCustomClassLoader(URL[] classpath, ClassLoader parent) {
        ClassLoader loader = null;
        // The system property, when set, overrides the manifest attribute, because the attribute
        // is only the default passed to getProperty.
        String loaderPath = System.getProperty("com.dorratra.extension.classloader", getMainAttributeValue("com-wily-Extension-ClassLoader"));

        if (loaderPath != null) {
            try {
                // Loaded and initialized through the parent, so the class must be visible there.
                Class loaderClass = Class.forName(loaderPath, true, parent);
                Constructor constructor = loaderClass.getConstructor(kClassLoaderParameterTypes);
                Object[] arguments = new Object[] {classpath, parent};
                loader = (ClassLoader) constructor.newInstance(arguments);
                getFeedback().info("Created loader");
            } catch (InvocationTargetException ite) {
                Throwable t = ite.getTargetException();
                getFeedback().verbose(t);
            } catch (Throwable t) {
                getFeedback().verbose(t);
            }
        }

        return loader;
    }

    private ClassLoader createEagerClassLoader(URL[] classpath, ClassLoader parent) {
        // With the static switch off, the "Eager" setting yields a plain
        // AllPermissionsClassLoader; with it on, preLoadClasses runs before the loader is
        // returned.
        if (EagerAllPermissionsClassLoader.sIsEagerClassLoaderEnabled) {
            EagerAllPermissionsClassLoader el = new EagerAllPermissionsClassLoader(classpath, parent, fTargetFile, fFeedback);
            el.preLoadClasses();
            return el;
        } else {
            return new AllPermissionsClassLoader(classpath, parent);
        }
    }

    private IJarFile getJarFile() {
        // Opens a fresh jar URL connection on each call; an unknown entry throws IOException
        // rather than returning null.
        return new IJarFile() {
            public InputStream getInputStream(String entryName) throws IOException {
                JarURLConnection connection = (JarURLConnection) fJarModule.getURL().openConnection();
                ZipEntry jarEntry = connection.getJarFile().getEntry(entryName);
                if (jarEntry == null) {
                    throw new IOException(new StringBuffer("Unable to find entry ").append(entryName).toString());
                }
                return connection.getJarFile().getInputStream(jarEntry);
            }

            public Attributes getMainAttributes() {
                return fJarModule.getManifest().getMainAttributes();
            }
        };
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.extension.AExtension#IExtension_setParentClassLoader(java.lang.ClassLoader)
     */
    public void IExtension_setParentClassLoader(ClassLoader parentClassLoader) throws InvalidExtensionException {
        // The given parent is replaced by whatever getBundleClassLoaders returns for this jar
        // before any loader is built.
        parentClassLoader = JarURLPhysicalModule.getBundleClassLoaders(getFeedback(), parentClassLoader, getJarFile());
        
        // Checks only that the attribute exists, so an empty value still takes the weaving path
        // and then uses the default aspect jar.
        if (fMainAttributes.containsKey(new Attributes.Name("com-wily-Extension-AspectJar"))) {
            fClassLoader = createWeavingClassLoader(parentClassLoader);
        } else {
            URL[] classpathArray = null;
            try {
                classpathArray = getRecursiveUniqueClassPath(fJarModule.getURL());
            } catch (IOException e) {
                throw new InvalidExtensionException(new FormattedLocalizableMessage("Extension_Invalid_Jar_File_Message", new String[] {fTargetFile.getAbsolutePath()}));            
            }
            
            String classLoaderString = getMainAttributeValue("com-wily-Extension-ClassLoader");
            // "Eager" is matched ignoring case. createCustomClassLoader treats any other value as
            // a loader class name, unless the system property overrides it.
            if (classLoaderString != null && classLoaderString.equalsIgnoreCase("Eager")) {
                fClassLoader = createEagerClassLoader(classpathArray, parentClassLoader);
            } else {
                fClassLoader = createClassLoader(classpathArray, parentClassLoader);
            }
        }
        // Runs after the loader is chosen, because the localized resource bundles are loaded
        // through fClassLoader.
        fExtensionLocalizer = buildStringLocalizer(getFeedback(), fClassLoader, getMainAttributeValue("com-wily-Extension-Localized-Resource-List"));
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.extension.AExtension#IExtension_getClassLoader()
     */
    public ClassLoader IExtension_getClassLoader() {
        return getExtensionClassLoader();
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.extension.AExtension#IExtension_getFilteredPluginList(java.lang.String)
     */
    public IPlugin[] IExtension_getFilteredPluginList(String pluginFilter) {
        return getFilteredPluginList(fPluginList, pluginFilter);
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.extension.AExtension#IExtension_getName()
     */
    public String IExtension_getName() {
        return fName;
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.extension.AExtension#IExtension_getClassloaderKey()
     */
    public String IExtension_getClassloaderKey() {
        return fClassloaderKey;
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.extension.AExtension#IExtension_getVersion()
     */
    public int IExtension_getVersion() {
        return fVersion;
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.extension.AExtension#IExtension_getSource()
     */
    public String IExtension_getSource() {
        return fTargetFile.safeGetCanonicalPath();
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.extension.AExtension#IExtension_getStringLocalizer(com.dorratra.util.text.IStringLocalizer)
     */
    public IStringLocalizer IExtension_getStringLocalizer(IStringLocalizer fallback) {
        // fExtensionLocalizer is set by IExtension_setParentClassLoader, so before that call the
        // wrapper receives null.
        return new ExtensionStringLocalizer(fExtensionLocalizer, fallback);
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.extension.AExtension#IExtension_getType()
     */
    public String IExtension_getType() {
        return fType;
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.extension.AExtension#IExtension_getDependencies()
     */
    public String[] IExtension_getDependencies() {
        // Returns a new array on each call, so callers cannot change the stored list through it.
        return (String[]) fDependencies.toArray(new String[0]);
    }

    /* (non-Javadoc)
     * @see com.dorratra.util.extension.AExtension#IExtension_getAttributes()
     */
    public IStringDictionaryReader IExtension_getAttributes() {
        return fAttributesReader;
    }

    private IModuleFeedbackChannel getFeedback() {
        return fFeedback;
    }

    Map getMainAttributes() {
        return fMainAttributes;
    }

    private ClassLoader getExtensionClassLoader() {
        // The assertion fails when IExtension_setParentClassLoader has not yet run.
        Assertion.wilyAssert(fClassLoader != null);
        return fClassLoader;
    }

    /**
     * Walks the jars depth-first with a stack, starting at this jar and following the class path
     * that JarURLPhysicalModule reports for each one; each URL is added once. For example, if this
     * jar lists A then B and neither lists further jars, the result is [self, B, A], because B is
     * pushed last and popped first.
     */
    private final URL[] getRecursiveUniqueClassPath(URL selfURL) throws IOException,MalformedURLException{
        List deepResultList = new ArrayList();
        Stack stack = new Stack();
        stack.push(selfURL);

        while(!stack.empty()){
            URL jarFile = (URL)stack.pop();

            // A URL can be pushed twice before either copy is popped, so it is checked again here.
            if(!deepResultList.contains(jarFile)){
                boolean fileExists = true;
                URL[] cp = null;
                try {
                    // A ZipException or FileNotFoundException marks the jar as absent: it is
                    // warned about, left out, and its own class path is not followed. Other
                    // IOExceptions propagate, and IExtension_setParentClassLoader reports them as
                    // an invalid extension.
                    cp = new JarURLPhysicalModule(jarFile).getClassPath();
                } catch (ZipException e) {
                    fileExists = false;
                } catch (FileNotFoundException e) {
                    fileExists = false;
                }

                //only add an entry to the classpath if the jar file exists on disk.
                if(fileExists){
                    deepResultList.add(jarFile);
                    for(int y=0;y<cp.length;y++){
                        if(!deepResultList.contains(cp[y])) stack.push(cp[y]);  
                    }
                }else{
                    fFeedback.warn(new StringBuffer("Cannot locate manifest class path entry ").append(jarFile.getFile()).append(" for extension located at ").append(fTargetFile.getAbsolutePath()).toString());
                }
            }
        }
        return (URL[])deepResultList.toArray(new URL[deepResultList.size()]);
    }

    /**
     * The sort id is the extension name, and the dependencies are the names given to the
     * constructor.
     */
    public String ITopologicalSortNode_getId() {
        return IExtension_getName();
    }

    public String[] ITopologicalSort_getDependencies() {
        return IExtension_getDependencies();
    }

    public int ITopologicalSort_getRank() {
        return fSortRank;
    }

    public void ITopologicalSort_setRank(int v) {
        fSortRank = v;
    }
}
