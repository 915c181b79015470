package com.dorratra.util.extension;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;
import java.text.MessageFormat;

/**
 * Utility class for extensions support.
 * <p>
 * Contains convenience methods for extensions that are generally useful to plugin subclass authors.
 * </p>
 *
 */
public final class ExtensionUtilities {

	/**
	 * A version of -1 turns off the version check, so a plugin actually at version -1 can never be
	 * required explicitly.
	 */
	private static final int kNoExpectedVersion = -1;
	/**
	 * A null expected type turns off the type check.
	 */
	private static final Class kNoExpectedType = null;

    private ExtensionUtilities() {}

    //
    //
    // Convenience methods to instantiate a plugin entry point or any subclass.
    //
    //

    public static final Object createEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin) {
		// No version or type check; the null parameter types and arguments give the no-argument
		// public constructor.
		return doCreateEntryPointClass(feedback, localizer, plugin, kNoExpectedVersion, kNoExpectedType, null, null);
    }    

    /**
     * @param expectedVersion the version expected by the caller, which must correspond to the plugin's
     *        version for instantiation to proceed.  The caller can use this mechanism to correlate a
     *        plugin instance's version with its own capabilities.
     */
    public static final Object createEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int expectedVersion) {
		Assertion.wilyAssert(false);
		return doCreateEntryPointClass(feedback, localizer, plugin, expectedVersion, kNoExpectedType, null, null);
    }  
    
    /**
     * @param expectedType the type that the class must be or subclass to be instantiated.  The caller can
     *        use this parameter to ensure a property type relationship between a plugin instance and its own
     *        capabilities.
     */
    public static final Object createEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, Class expectedType) {
		Assertion.wilyAssert(false);
		return doCreateEntryPointClass(feedback, localizer, plugin, kNoExpectedVersion, expectedType, null, null);
    }    
    
    public static final Object createEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int expectedVersion, Class expectedType) {
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);
		return doCreateEntryPointClass(feedback, localizer, plugin, expectedVersion, expectedType, null, null);
    }    
    
    public static final Object createEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, Class[] parameterTypes, Object[] initargs) {
		// The parameter types and arguments must match a public constructor exactly, since lookup
		// goes through getConstructor.
		return doCreateEntryPointClass(feedback, localizer, plugin, kNoExpectedVersion, kNoExpectedType, parameterTypes, initargs);
    }    
    
    public static final Object createEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int expectedVersion, Class[] parameterTypes, Object[] initargs) {
		Assertion.wilyAssert(false);
		return doCreateEntryPointClass(feedback, localizer, plugin, expectedVersion, kNoExpectedType, parameterTypes, initargs);
    }    
    
    public static final Object createEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, Class expectedType, Class[] parameterTypes, Object[] initargs) {
		Assertion.wilyAssert(false);
		return doCreateEntryPointClass(feedback, localizer, plugin, kNoExpectedVersion, expectedType, parameterTypes, initargs);
    }        
    
    public static final Object createEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int expectedVersion, Class expectedType, Class[] parameterTypes, Object[] initargs) {
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);
		return doCreateEntryPointClass(feedback, localizer, plugin, expectedVersion, expectedType, parameterTypes, initargs);
    }            

	public static final Object createClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int expectedVersion, Class expectedType, String className, Class[] parameterTypes, Object[] initargs) {
		Assertion.wilyAssert(false);
		return doCreateClass(feedback, localizer, plugin, expectedVersion, expectedType, className, parameterTypes, initargs);
	}
    
    private static final Object doCreateEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int expectedVersion, Class expectedType, Class[] parameterTypes, Object[] initargs) {
		Assertion.wilyAssert(false);
		String className = plugin.IPlugin_getEntryPointClassName();
		return doCreateClass(feedback, localizer, plugin, expectedVersion, expectedType, className, parameterTypes, initargs);
    }
    
	/**
	 * Returns null when loading fails, when version or type does not match, or when instantiation
	 * fails; each case has already been reported to feedback.
	 */
	private static final Object doCreateClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int expectedVersion, Class expectedType, String className, Class[] parameterTypes, Object[] initargs) {
		Object instance = null;
		Class pluginClass = doLoadClass(feedback, localizer, plugin, expectedVersion, className, expectedType);
		if (pluginClass != null) {
		    instance = createNewInstance(feedback, localizer, plugin, pluginClass, parameterTypes, initargs);
		}
		return instance; 
	}

    //
    //
    // Load the plugin entry point class.
    //
    //

	public static Class loadEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin) {
		return doLoadEntryPointClass(feedback, localizer, plugin, kNoExpectedVersion, kNoExpectedType, null);
	}	

    /**
     * @param expectedVersion the version expected by the caller, which must correspond to the plugin's
     *        version for instantiation to proceed.  The caller can use this mechanism to correlate a
     *        plugin instance's version with its own capabilities.
     */
	public static Class loadEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int expectedVersion) {
		Assertion.wilyAssert(false);
		return doLoadEntryPointClass(feedback, localizer, plugin, expectedVersion, kNoExpectedType, null);
	}	
    
    /**
     * @param expectedType the type that the class must be or subclass to be instantiated.  The caller can
     *        use this parameter to ensure a property type relationship between a plugin instance and its own
     *        capabilities.
     */
	public static Class loadEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, Class expectedType) {
		Assertion.wilyAssert(false);
		return doLoadEntryPointClass(feedback, localizer, plugin, kNoExpectedVersion, expectedType, null);
	}	    
	
	public static Class loadEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int expectedVersion, Class expectedType) {
		return loadEntryPointClass(feedback, localizer, plugin, expectedVersion, expectedType, null);
	}	    
	
	/**
	 * Variant of <code>loadEntryPointClass(IModuleFeedbackChannel, IStringLocalizer, IPlugin, int, Class)</code> 
	 * that allows callers to pass in a <code>IValidationFeedbackChannel</code> to which <code>ExtensionUtilities</code>
	 * can submit traditionally resource-based errors thrown in load attempts.
	 * @param plugin the plugin for which the entry point class will load
	 * @param expectedVersion the plugin version that ExtensionUtilities should attempt to load
     * @param expectedType the type that the class must be or subclass to be instantiated.  The caller can
     *        use this parameter to ensure a property type relationship between a plugin instance and its own
     *        capabilities.
     * @param validationFeedbackChannel the channel, or <code>null</code>, to which a failure to find
     *        the entry point class is also reported
	 */
	public static Class loadEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int expectedVersion, Class expectedType, IValidationFeedbackChannel validationFeedbackChannel) {
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);
		return doLoadEntryPointClass(feedback, localizer, plugin, expectedVersion, expectedType, validationFeedbackChannel);		
	}
	
	private static Class doLoadEntryPointClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int expectedVersion, Class expectedType, IValidationFeedbackChannel validationFeedbackChannel) {
		Assertion.wilyAssert(false);
		// The entry point class name comes from the plugin and is then loaded through the owning
		// extension's class loader.
		return doLoadClass(feedback, localizer, plugin, expectedVersion, plugin.IPlugin_getEntryPointClassName(), expectedType, validationFeedbackChannel);
	}

	private static final Class doLoadClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int expectedVersion, String className, Class expectedType) {
		return doLoadClass(feedback, localizer, plugin, expectedVersion, className, expectedType, null);
	}
	
	/**
	 * Variant of <code>doLoadClass(IModuleFeedbackChannel, IStringLocalizer, IPlugin, int, String, Class)</code> 
	 * that allows callers to pass in a <code>IValidationFeedbackChannel</code> to which <code>ExtensionUtilities</code>
	 * can submit traditionally resource-based errors thrown during the load attempt.
	 * @param plugin the plugin for which the entry point class will load
	 * @param expectedVersion the plugin version that ExtensionUtilities should attempt to load
     * @param expectedType the type that the class must be or subclass to be instantiated.  The caller can
     *        use this parameter to ensure a property type relationship between a plugin instance and its own
     *        capabilities.  
     * @param validationFeedbackChannel the <code>IValidationFeedbackChannel</code>, or <code>null</code>, to which
     *        <code>ExtensionUtilities</code> submits a failure to find the class during load.
	 */
	private static final Class doLoadClass(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int expectedVersion, String className, Class expectedType, IValidationFeedbackChannel validationFeedbackChannel) {
		Assertion.wilyAssert(false);
		Assertion.wilyAssert(false);
		
		Class pluginClass = null;
		// The version is checked before any class loading, so a version mismatch never touches the
		// class loader.
		if (expectedVersion == kNoExpectedVersion || isExpectedVersion(feedback, localizer, plugin, expectedVersion)) {
		    try {
		        ClassLoader classloader = plugin.IPlugin_getOwningExtension().IExtension_getClassLoader();
		        // Loading through the owning extension's loader makes the class resolve against
		        // the parents wired from its dependencies.
		        pluginClass = classloader.loadClass(className);
		        // A loaded class of the wrong type falls through to the null return;
		        // isExpectedType has already reported it.
		        if (expectedType == kNoExpectedType || isExpectedType(feedback, localizer, plugin, pluginClass, expectedType)) {
				    return pluginClass;
				}
		    } catch (ClassNotFoundException t) {
		        // MessageFormat indexes follow the array: {0} source, {1} extension name, {2}
		        // plugin name, {3} class name.
		        String errorMessage = MessageFormat.format(
		        		"Could not find entry point class {3} for plugin \"{2}\" in extension \"{1}\" loaded from \"{0}\"", 
		        		new String[] {
						    plugin.IPlugin_getOwningExtension().IExtension_getSource(),
						    plugin.IPlugin_getOwningExtension().IExtension_getName(),
						    plugin.IPlugin_getName(),
						    className
						}
		        );
		        
		        feedback.error(errorMessage);
		        
		        if (validationFeedbackChannel != null) {
		        	validationFeedbackChannel.error(errorMessage, t);
		        }
		    }
		}
		// Reached when the version or type does not match or the class is not found; other
		// exceptions from loading are not caught here.
		return null;
	}
	
    //
    //
    // Inspect a plugin against client expectations.
    //
    //

    public static boolean isExpectedVersion(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, int expectedVersion) {
        // Requires an exact match; there is no range or "at least this version" test.
        boolean result = plugin.IPlugin_getVersion() == expectedVersion;
        if (!result) {
            feedback.error(localizer.IStringLocalizer_getFormattedLocalizedString("Extension_Unexpected_Plugin_Version_Message",
                plugin.IPlugin_getOwningExtension().IExtension_getSource(),
                plugin.IPlugin_getOwningExtension().IExtension_getName(),
                plugin.IPlugin_getName(),
                String.valueOf(expectedVersion),
                String.valueOf(plugin.IPlugin_getVersion())
                ));
        }
        return result;
    }

    public static boolean isExpectedType(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, Class pluginClass, Class expectedType) {
        // Passes when the class is the expected type itself, a subclass, or an implementor of it.
        boolean result = expectedType.isAssignableFrom(pluginClass);
        if (!result) {
            feedback.error(localizer.IStringLocalizer_getFormattedLocalizedString("Extension_Class_Is_Not_Expected_Type_Message",
                plugin.IPlugin_getOwningExtension().IExtension_getSource(),
                plugin.IPlugin_getOwningExtension().IExtension_getName(),
                plugin.IPlugin_getName(),
                pluginClass.getName(),
                expectedType.getName()
                ));
        }
        return result;
    }

    //
    //
    // Ensure standard creation of plugin instances.
    //
    //

    public static Object createNewInstance(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, Class pluginClass) {
        return createNewInstance(feedback, localizer, plugin, pluginClass, null, null);
    }

    public static Object createNewInstance(IModuleFeedbackChannel feedback, IStringLocalizer localizer, IPlugin plugin, Class pluginClass, Class[] parameterTypes, Object[] initargs) {
        Object instance = null;
        try {
            // Null parameter types and null arguments pick and call the no-argument public
            // constructor; non-public constructors are not found.
            Constructor c = pluginClass.getConstructor(parameterTypes);
            instance = c.newInstance(initargs);
        } catch (Throwable t) {
            feedback.error(localizer.IStringLocalizer_getFormattedLocalizedString("Extension_Create_New_Instance_Failed_Message",
                plugin.IPlugin_getOwningExtension().IExtension_getSource(),
                plugin.IPlugin_getOwningExtension().IExtension_getName(),
                plugin.IPlugin_getName(),
                pluginClass.getName()
                ));
            feedback.verbose(t);
        }
        return instance;
    }
}
