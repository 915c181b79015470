package com.dorratra.util.extension;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.topologicalsort.CycleExistsException;
import com.dorratra.util.topologicalsort.TopologicalSorter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of the <code>IExtensionBroker</code> interface.
 * <p>
 * A simple, default implementation of the extension mechanism.
 * </p>
 * <p>
 * The responsibility of an <code>ExtensionBroker</code> is to locate instances, and possibly narrower
 * implementations, of <code>IExtension</code> by means of:
 * <ul>
 * <li>the <code>IExtension</code> class and any other classes of interest in the package
 * <code>com.dorratra.util.extension</code>,
 * <li>a <code>IExtensionLocator</code> delegate object, which finds and delivers
 * <code>IExtensionProxy</code> instances,
 * <li>a <code>IModuleFeedbackChannel</code> instance for reporting low-level feedback from extension to
 * developer, and
 * <li>a <code>IStringLocalizer</code> instance for finding the right message strings for the
 * current locale.
 * </ul>
 * </p>
 * <p>
 * <code>ExtensionBroker</code> and <code>IExtension</code> are loosely coupled. The former
 * depends on the latter to load and instantiate its extensions, but the latter would be able
 * to run standalone by some other mechanism. It is important, therefore, to make the
 * extension infrastructure as short on dependencies between these two as possible.
 * </p>
 *
 */
public class ExtensionBroker implements IExtensionBroker {
    
    /**
     * Stays null until the first load, so any later filter call triggers a load with no type mask;
     * an explicit loadExtensions call replaces the whole list.
     */
    private List fExtensionList = null;

    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    private final IExtensionLocator[] fLocatorArray;
    private final ClassLoader fParentClassloader;
    private final IValidationFeedbackChannel fValidationFeedbackChannel;
    
    /**
     * Standard constructor.
     * @param parentClassloader the <code>ClassLoader</code> to use as the parent of all
     *        <code>IExtension</code> <code>ClassLoader</code> instances
     * @param locator the <code>IExtensionLocator</code> instance, which provides instances of
     *        <code>IExtensionProxy</code> for the broker to turn into <code>IExtension</code>
     *        instances.
     * @param feedback the <code>IModuleFeedbackChannel</code> to use for feedback.
     * @param localizer the <code>IStringLocalizer</code> to use for error messages.
     */
    public ExtensionBroker(ClassLoader parentClassloader, 
                              IExtensionLocator locator, 
                              IModuleFeedbackChannel feedback, 
                              IStringLocalizer localizer) {
        // Wraps the single locator in a one-element array so every constructor funnels into the
        // same array-based path.
        this(parentClassloader, new IExtensionLocator[]{locator}, feedback, localizer);
    }
    
    /**
     * Standard constructor.
     * @param parentClassloader the <code>ClassLoader</code> to use as the parent of all
     *        <code>IExtension</code> <code>ClassLoader</code> instances
     * @param locatorArray the <code>IExtensionLocator</code> instances, which provide instances of
     *        <code>IExtensionProxy</code> for the broker to turn into <code>IExtension</code>
     *        instances.
     * @param feedback the <code>IModuleFeedbackChannel</code> to use for feedback.
     * @param localizer the <code>IStringLocalizer</code> to use for error messages.
     */
    public ExtensionBroker(ClassLoader parentClassloader,
                              IExtensionLocator[] locatorArray, 
                              IModuleFeedbackChannel feedback, 
                              IStringLocalizer localizer) {
        // Passes a null validation channel, so unexpected load errors go only to the module
        // feedback channel.
        this(parentClassloader, locatorArray, feedback, localizer, null);
    }
    
    /**
     * Constructor that additionally takes a validation feedback channel.
     * @param parentClassloader the <code>ClassLoader</code> to use as the parent of all
     *        <code>IExtension</code> <code>ClassLoader</code> instances
     * @param locatorArray the <code>IExtensionLocator</code> instances, which provide instances of
     *        <code>IExtensionProxy</code> for the broker to turn into <code>IExtension</code>
     *        instances.
     * @param feedback the <code>IModuleFeedbackChannel</code> to use for feedback.
     * @param localizer the <code>IStringLocalizer</code> to use for error messages.
     * @param validationFeedbackChannel a reference to a <code>IValidationFeedbackChannel</code>
     *         instance or <code>null</code>, to which ExtensionBroker also reports unexpected
     *         errors while loading extensions.
     */
    public ExtensionBroker(ClassLoader parentClassloader,
                              IExtensionLocator[] locatorArray, 
                              IModuleFeedbackChannel feedback, 
                              IStringLocalizer localizer,
                              IValidationFeedbackChannel validationFeedbackChannel) {
    	// Passes null properties on to EagerAllPermissionsClassLoader.setProperties.
    	this(parentClassloader, locatorArray, feedback, localizer, validationFeedbackChannel, null);
    }

    /**
     * Utility constructor that allows caller to pass in the classloading properties.
     * @param parentClassloader the <code>ClassLoader</code> to use as the parent of all
     *        <code>IExtension</code> <code>ClassLoader</code> instances
     * @param locatorArray the <code>IExtensionLocator</code> instances, which provide instances of
     *        <code>IExtensionProxy</code> for the broker to turn into <code>IExtension</code>
     *        instances.
     * @param feedback the <code>IModuleFeedbackChannel</code> to use for feedback.
     * @param localizer the <code>IStringLocalizer</code> to use for error messages.
     * @param validationFeedbackChannel a reference to a <code>IValidationFeedbackChannel</code>
     *         instance or <code>null</code>, to which ExtensionBroker also reports unexpected
     *         errors while loading extensions.
     * @param properties <code>IndexedProperties</code> to specify class loading options from
     */
    public ExtensionBroker(ClassLoader parentClassloader,
                              IExtensionLocator[] locatorArray, 
                              IModuleFeedbackChannel feedback, 
                              IStringLocalizer localizer,
                              IValidationFeedbackChannel validationFeedbackChannel, 
                              IndexedProperties properties) {
        fFeedback = feedback;
        fLocalizer = localizer;
        fLocatorArray = locatorArray;
        fParentClassloader = parentClassloader;
        fValidationFeedbackChannel = validationFeedbackChannel;
        // This sets state through a static method, so the last broker constructed decides the
        // properties seen by every user of that class loader, not only this broker.
        EagerAllPermissionsClassLoader.setProperties(properties);
    }
    
    //
    //
    // Ensure the extension list is loaded.
    //
    //

    public void loadExtensions() {
        loadExtensions(null);
    }
    
    /**
     * A null mask loads every located type; a non-null mask, even an empty one, drops any proxy
     * whose type is not listed, so an empty array loads nothing.
     */
    public void loadExtensions(String[] extensionTypeMask) {
    	Collection types = null;
	    if (extensionTypeMask != null) {
    		types  = Arrays.asList(extensionTypeMask);
	    }
	    fExtensionList = locateAndLoadExtensions(fLocatorArray, types);
    }

    //
    //
    // Implement an IExtensionBroker.
    //
    //
    
    public IExtension[] IExtensionBroker_getFilteredExtensionList(String extensionTypeFilter) {
        // Reading the list here loads the extensions on the first call if no load has happened
        // yet.
        Iterator allExtensions = getExtensionsList().iterator();
        List bag = new ArrayList();
        while (allExtensions.hasNext()) {
            IExtension currentExtension = (IExtension)allExtensions.next();
            // The extension type is the receiver of equals, so an extension reporting a null type
            // throws here; a null filter simply matches nothing.
            if (currentExtension.IExtension_getType().equals(extensionTypeFilter)) {
                bag.add(currentExtension);        
            }
        }
        // Handing toArray a shared zero-length array makes it allocate a correctly typed array of
        // the right size.
        return (IExtension[]) bag.toArray(KExtensionConstants.kZeroLengthExtensionArray);
    }

    public IPlugin[] IExtensionBroker_getFilteredPluginList(String extensionTypeFilter, String pluginTypeFilter) {
        List pluginBag = new ArrayList();
        List extensionList = Arrays.asList(IExtensionBroker_getFilteredExtensionList(extensionTypeFilter));
        Iterator filteredExtensions = extensionList.iterator();
        while (filteredExtensions.hasNext()) {
            IExtension currentExtension = (IExtension) filteredExtensions.next();
            // The extension has already filtered by plugin type; the check below filters again by
            // exact equality before anything is kept.
            List pluginsList = Arrays.asList(currentExtension.IExtension_getFilteredPluginList(pluginTypeFilter));
            Iterator plugins = pluginsList.iterator();
            while (plugins.hasNext()) {
                IPlugin currentPlugin = (IPlugin) plugins.next();
                if (currentPlugin.IPlugin_getType().equals(pluginTypeFilter)) {
                    pluginBag.add(currentPlugin);
                }
            }           
        }
        return (IPlugin[])pluginBag.toArray(KExtensionConstants.kZeroLengthPluginArray);
    }

    //
    //
    // Manage the extension list.
    //
    //

    private List getExtensionsList() {
        // Lazy load happens on the first read only; an empty result is a non-null list and is not
        // reloaded.
        if (fExtensionList == null) {
            loadExtensions();
        }
        return fExtensionList;
    }

    /**
     * Collects proxies from every locator in order, keyed by name; when a name repeats, the first
     * one found wins and later ones only produce a warning.
     */
    private List locateAndLoadExtensions(IExtensionLocator[] locatorArray, Collection typeFilter) {
        Map extensionProxies = new HashMap();
        for (int x = 0; x < locatorArray.length; x++) {
            IExtensionProxy[] locatedExtensionProxies = locatorArray[x].IExtensionLocator_locateExtensionProxies();
            for (int i = 0; i < locatedExtensionProxies.length; i++) {
                IExtensionProxy extensionProxy = locatedExtensionProxies[i];
                // Filtered-out proxies are logged but never stored, so they cannot block a
                // same-named proxy of an allowed type later on.
                if (typeFilter != null && !typeFilter.contains(extensionProxy.IExtensionProxy_getType())) {
                    fFeedback.verbose(
                            new StringBuffer("Ignoring extension ").append(extensionProxy.IExtensionProxy_getName())
                                                                   .append(" of type ")
                                                                   .append(extensionProxy.IExtensionProxy_getType()).append(".").toString()
                            );
                }
                else if (extensionProxies.containsKey(extensionProxy.IExtensionProxy_getName())) {
                    fFeedback.warn(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Extension_Duplicate_Message", new String[]{extensionProxy.IExtensionProxy_getName()}));
                }
                else {
                    fFeedback.debug(new StringBuffer("adding extension proxy ").append(extensionProxy.IExtensionProxy_getName()).toString());
                    // The map is a HashMap, so the order proxies were found in is lost here; the
                    // topological sort below sets the load order.
                    extensionProxies.put(extensionProxy.IExtensionProxy_getName(), extensionProxy);
                }
            }
        }
        // Once a locator has been consulted, its proxies are kept only through this map; nothing
        // else holds them.
        return loadExtensionsFromProxies(extensionProxies);
    }

    /**
     * Loads proxies so that each dependency is loaded before the extensions that need it, and
     * wires each one's parent class loader from its dependencies' loaders.
     */
    private List loadExtensionsFromProxies(Map extensionProxies) {
        List extensionProxyList = new ArrayList(extensionProxies.values());

        try {
            // Sorts in place so dependencies come first. If a cycle exists the error is reported
            // and loading goes on in whatever order the list is left in, so some dependencies will
            // not be found yet.
            TopologicalSorter.sort(extensionProxyList);
        } catch (CycleExistsException e) {	
            fFeedback.error("Cycle exists in proxy list", e);		
        }
        
        Map loadedExtensions = new HashMap();    
        for(int i = 0; i < extensionProxyList.size(); i++) {
			IExtensionProxy extensionProxy = (IExtensionProxy)extensionProxyList.get(i);
			String extensionProxyName = extensionProxy.IExtensionProxy_getName();
        	String[] dependencies = extensionProxy.IExtensionProxy_getDependencies();
        	
        	IExtension extension = null;                    
        	
            fFeedback.debug(new StringBuffer("Extension Name ### ->").append(extensionProxyName).toString());
        	fFeedback.debug(new StringBuffer("Dependency ->").append(dependencies == null ? null : Arrays.asList(dependencies)).toString());
        	fFeedback.debug(new StringBuffer("Loaded Extensions ########### ->").append(loadedExtensions).toString());
                            	
        	// An extension with no dependencies is parented directly on the broker's parent
        	// loader.
        	if (dependencies == null || dependencies.length == 0) {
        		extension = loadExtension(extensionProxy, fParentClassloader);
        	} else {        		
        		// A slot stays null when its dependency failed to load, is unknown, or comes later
        		// because of a cycle; that null is still passed on to the parent loader.
        		ClassLoader[] parentClassLoaders = new ClassLoader[dependencies.length];
            	for (int j = 0; j < dependencies.length; j++) {
					IExtension aParentExtension = (IExtension) loadedExtensions.get(dependencies[j]);
					if(aParentExtension != null) {
						parentClassLoaders[j] = aParentExtension.IExtension_getClassLoader();
					} else {
						fFeedback.error(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Extension_Invalid_Dependency_Message", new String[]{extensionProxyName, dependencies[j]}));
					}
				}
                
        		ClassLoader theParentLoader = null;
        		// With exactly one dependency its loader is used directly, with no delegating
        		// wrapper in between.
        		if (parentClassLoaders.length == 1) {
        			theParentLoader = parentClassLoaders[0];
        		} else {
	                theParentLoader = new DelegatingClassLoader(parentClassLoaders);
        		}        		
        		
        		extension = loadExtension(extensionProxy, theParentLoader);
        	}
	
		    // A failed load is left out of the map, so anything depending on it reports an invalid
		    // dependency and gets a null parent slot.
		    if (extension != null) {
		        loadedExtensions.put(extensionProxy.IExtensionProxy_getName(), extension);
		    }
        }
        // The returned order follows the HashMap, not the dependency order.
        return new ArrayList(loadedExtensions.values());
    }

    /**
     * Returns null on any failure. Invalid extensions are warned about, and only unexpected
     * throwables also reach the validation channel.
     */
    private IExtension loadExtension(IExtensionProxy extensionProxy, ClassLoader parentClassLoader) {
    	String message = null;
        try {
            IExtension extension = extensionProxy.IExtensionProxy_newInstance(fFeedback, parentClassLoader);
            return extension;
        } catch (InvalidExtensionException iee) {
            message = iee.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(fLocalizer);
            fFeedback.warn(message);
        } catch (Throwable t) {
            message = "Unexpected error loading extension ";
            fFeedback.error(message, t);
            logErrorValidationFeedback(message, t);
        }
        return null;
    }
    
    private void logErrorValidationFeedback(String message, Throwable cause) {
    	if (fValidationFeedbackChannel != null) {
    		fValidationFeedbackChannel.error(message, cause);
    	}
    }
    
    /**
     * Loop through extensions and set their parent class loaders to reflect their
     * dependencies on other extensions: the loader of the single dependency, or an
     * instance of DelegatingClassLoader for several dependencies. Extensions without
     * dependencies will simply have the parentLoader set.  The goal of this method is
     * to produce correctly wired class loaders between extensions without the need for
     * them to be rewired during plugin loading.
     * @param feedback the feedback mechanism to use
     * @param extensions list of extensions that need to be inspected
     * @param parentLoader default parent loader for extensions that do not depend on other extensions
     */
    public static void finalizeClassLoaderDependencies(IModuleFeedbackChannel feedback, IExtension[] extensions, ClassLoader parentLoader) {
    	
    	// Maps extension names to class loaders as each extension is wired, so a dependency must
    	// already be handled earlier in the sorted array to be found.
    	HashMap loaderMap = new HashMap();
    	
		try {
			// Reorders the caller's array in place; after a cycle is reported, wiring still goes
			// on in the current order.
			TopologicalSorter.sort(extensions);
            } catch (CycleExistsException e) {
	            feedback.error("Extensions contain circular dependency", e);
            }
    	for (int i = 0; i < extensions.length; i++) {
    		String[] dependencies = extensions[i].IExtension_getDependencies();

    		ClassLoader parent;
    		if (dependencies == null || dependencies.length == 0) {
    			parent = parentLoader;
    		} else {
    			ClassLoader[] parentLoaders = new ClassLoader[dependencies.length];
    			for (int j = 0; j < dependencies.length; j++) {
					parentLoaders[j] = (ClassLoader) loaderMap.get(dependencies[j]);
					// A missing dependency is reported, and its null slot is still used, as the
					// parent itself or inside the delegating loader.
					if (parentLoaders[j] == null) {
						feedback.error(new StringBuffer("Extension Depending Error. Extension: ").append(extensions[i].IExtension_getName()).append(" depends on extension ").append(dependencies[j]).append(" which wasn't found").toString());
					}
				}
    			
    			if (parentLoaders.length == 1) {
    				parent = parentLoaders[0];
    			} else {
   					parent = new DelegatingClassLoader(parentLoaders);
    			}
    		}
    		
			try {
				extensions[i].IExtension_setParentClassLoader(parent);
			} catch (InvalidExtensionException e) {
				feedback.error("Invalid extension", e);
			}
    		// Records the loader the extension holds after its parent is set, so later extensions
    		// depend on the rewired loader; this happens even when setting the parent failed.
    		loaderMap.put(extensions[i].IExtension_getName(), extensions[i].IExtension_getClassLoader());
    	}
    }
}
