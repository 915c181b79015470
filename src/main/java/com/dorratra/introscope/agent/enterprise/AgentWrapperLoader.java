/*
 * Builds the agent that callers should use. It asks the extension administrator for plugins of
 * type "agentwrapper", loads the first one's entry-point class at plugin version 1 with IAgent as
 * the expected type, and constructs it around the given delegate through a public single-IAgent
 * constructor. Construction failures are logged as localized errors and the delegate is returned
 * unwrapped. The IAgent class object is looked up by name and kept in a static cache.
 */
package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

final class AgentWrapperLoader
{
    private static final String kAgentWrapperPluginType = "agentwrapper";
    private static final int kCurrentAgentWrapperPluginVersion = 1;
    /**
     * Filled during class initialization, where the conditional looks up IAgent by name and stores
     * it in cachedIAgentClass. This works because that field, declared further down, has no
     * initializer; giving it one, even = null, would run later in textual order and discard the
     * stored value.
     */
    private static final Class[] kAgentWrapperConstructorParameterTypes = new Class[]
                                                                                    {
                                                                                     AgentWrapperLoader.cachedIAgentClass == null ? 
                                                                                                                  (AgentWrapperLoader.cachedIAgentClass = loadClass(IAgent.class.getName())) :
                                                                                                                          AgentWrapperLoader.cachedIAgentClass};

    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    private final ExtensionAdministrator fExtensionAdministrator;

    public AgentWrapperLoader(IModuleFeedbackChannel feedback, IStringLocalizer localizer, 
                              ExtensionAdministrator extensionAdministrator)
    {
        super();
        fFeedback = feedback;
        fLocalizer = localizer;
        fExtensionAdministrator = extensionAdministrator;
    }

    private IModuleFeedbackChannel getModuleFeedback()
    {
        return fFeedback;
    }

    private IStringLocalizer getStringLocalizer()
    {
        return fLocalizer;
    }

    public IAgent createAgentWrapper(IAgent delegate)
    {
        // A null or empty result goes straight to returning the delegate; when several plugins
        // match, all but the first are ignored.
        IPlugin[] agentWrapperPlugins = fExtensionAdministrator.getAgentPluginsByType(kAgentWrapperPluginType);
        if (agentWrapperPlugins != null && agentWrapperPlugins.length != 0)
        {
            IPlugin plugin = agentWrapperPlugins[0]; // use the first wrapper that is returned
            Class wrapperClass = ExtensionUtilities.loadEntryPointClass
                    (getModuleFeedback(), getStringLocalizer(), plugin, kCurrentAgentWrapperPluginVersion, 
                                cachedIAgentClass == null ? 
                                        (cachedIAgentClass = loadClass(IAgent.class.getName())) :
                                                    cachedIAgentClass);
            if (wrapperClass != null)
            {
                try
                {
                    // Matches only a public constructor whose sole parameter is IAgent; any other
                    // signature raises NoSuchMethodException below.
                    Constructor constructor = wrapperClass.getConstructor(kAgentWrapperConstructorParameterTypes);
                    return (IAgent)constructor.newInstance((new Object[]
                                        { delegate }));
                }
                catch (InvocationTargetException ite)
                {
                    // Unwraps the exception thrown by the plugin constructor itself, so the
                    // verbose log shows the real cause rather than the reflection wrapper.
                    Throwable target = ite.getTargetException();
                    getModuleFeedback().error
                            (getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", wrapperClass.getName()));
                    getModuleFeedback().verbose(target);
                    return delegate;
                }
                catch (NoSuchMethodException nsme)
                {
                    getModuleFeedback().error
                            (getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", wrapperClass.getName()));
                    return delegate;
                }
                catch (SecurityException se)
                {
                    getModuleFeedback().error
                            (getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", wrapperClass.getName()));
                    return delegate;
                }
                catch (Throwable t)
                {
                    getModuleFeedback().error
                            (getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", wrapperClass.getName()));
                    getModuleFeedback().verbose(t);
                    return delegate;
                }
            }
        }
        // Reached when no plugin is found or its entry-point class could not be loaded, so the
        // unwrapped delegate is used.
        return delegate;
    }
    
    static Class cachedIAgentClass;
    
    /**
     * Turns a ClassNotFoundException into a NoClassDefFoundError carrying it as cause. Because
     * initCause is typed as Throwable, the outer catch hands the error to sneakyRethrow, so this
     * method needs no throws clause.
     */
    static Class loadClass(String className) 
    {
        try
        {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException cnfe) {
                throw new NoClassDefFoundError().initCause(cnfe);
            }
        }
        catch (Throwable caught)
        {
            throw sneakyRethrow(caught);
        }
    }
    
    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time and T is inferred as an unchecked type at the call
        // site, so any throwable propagates as is; the RuntimeException return type only lets
        // callers write throw, and the method never returns normally.
        throw (T) thrown;
    }
}
