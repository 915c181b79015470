package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.InstantiableDynamicClassLookup;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

/**
 * <p>
 * The <code>NameFormatterLoader</code> class handles the creation of various
 * implementations of the <code>INameFormatter</code> interface.
 *
 */
final class NameFormatterLoader extends InstantiableDynamicClassLookup {

    /**
     * The singular dynamic-class type string that designates a plugin
     * dynamic-class name-formatter.
     */
    private static final String kNameFormatterPluginType = "nameformatter";

    /**
     * The name-formatter plugin version passed when loading a plugin's entry
     * point class.
     */
    private static final int kCurrentNameFormatterPluginVersion = 1;

    /**
     * The object to log validation feedback to for name formatter plugins.
     * This is only used in validation mode.
     */
    private IValidationFeedbackChannel fValidationFeedbackChannel;

    /**
     * The parameter types specified to any name-formatter's constructor.
     */
    private static final Class[] kNameFormatterConstructorParameterTypes = {
        IAgent.class,};

    /**
     * Creates a new <code>NameFormatterLoader</code> instance.
     *
     * @param agent The owning agent instance.
     */
    public NameFormatterLoader(IAgent agent) {
        super(agent,
                INameFormatter.class,
                kNameFormatterConstructorParameterTypes);

        // The feedback channel stays null outside validation mode, and logErrorValidationFeedback
        // checks for that before use.
        if (AInstrumentationHelper.isValidate()) {
            // get object to send validation message to.
            fValidationFeedbackChannel = AInstrumentationHelper.getValidationFeedbackChannel();
        }

        // Plugins are loaded during construction, after the feedback channel is set, so that
        // registration errors can reach the channel when validating.
        loadNameFormatterPlugins();
    }

    /**
     * Returns the parameters for the <code>INameFormatter</code>
     * constructor.
     *
     * @param agent The owning agent instance.
     *
     * @return The parameters for the
     * <code>INameFormatter</code> constructor.
     */
    protected Object[] getConstructorParameters(final IAgent agent) {
        // The returned values must match kNameFormatterConstructorParameterTypes: a single IAgent.
        return new Object[]{agent};
    }

    /**
     * Returns the name formatter registered under the given name.
     *
     * @param name The name of the name formatter to load.
     *
     * @return Name formatter.
     */
    public INameFormatter loadNameFormatter(String name) {
        return (INameFormatter) load(name);
    }

    /**
     * Loads all <code>INameFormatter</code> implementations found as installed
     * name-formatter plugins.
     */
    private void loadNameFormatterPlugins() {

        ExtensionAdministrator extensionAdministrator = getAgent().IAgent_getExtensionAdministrator();

        // This assertion checks the extension administrator before any plugin lookup.
        Assertion.wilyAssert(extensionAdministrator != null);

        IPlugin[] nameFormatterPlugins = extensionAdministrator.getAgentPluginsByType(kNameFormatterPluginType);
        // An empty plugin array leaves the loader with no name formatters registered from plugins.
        if (nameFormatterPlugins.length > 0) {
            // Name formatter plugins were located, proceed to load them.
            for (int iPlugin = 0; iPlugin < nameFormatterPlugins.length; iPlugin++) {
                loadNameFormatterPlugin(nameFormatterPlugins[iPlugin]);
            }
        }
    }

    /**
     * Helper method to load a name-formatter plugin.
     *
     * @param plugin The <code>IPlugin</code> that provides the
     * name-formatter.
     */
    private void loadNameFormatterPlugin(IPlugin plugin) {
        // The entry point class is checked against INameFormatter and plugin version 1; a null
        // result means it could not be loaded, and the plugin is skipped.
        Class nameFormatterClass = ExtensionUtilities.loadEntryPointClass(
                getModuleFeedback(),
                getStringLocalizer(),
                plugin,
                kCurrentNameFormatterPluginVersion,
                INameFormatter.class,
                fValidationFeedbackChannel);
        if (nameFormatterClass != null) {
            // Each plugin registers with its owning extension's localizer, which is built from
            // this loader's own localizer.
            IStringLocalizer localizer = plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(getStringLocalizer());
            // Now register the plugin.
            try {
                // Formatters are registered under the fully qualified class name of the plugin's
                // entry point class, not under the plugin name.
                register(nameFormatterClass.getName(), nameFormatterClass, localizer);
                getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Name_Formatter_Plugin_Registered_Message",
                        plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName()));
            } catch (DuplicateDynamicClassException ddce) {
                String errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Name_Formatter_Plugin_Duplicate_Message",
                        plugin.IPlugin_getOwningExtension().IExtension_getSource(),
                        plugin.IPlugin_getOwningExtension().IExtension_getName(),
                        plugin.IPlugin_getName());
                // A duplicate or invalid class is reported to the validation channel, the error
                // log and the verbose log, and loading continues with the next plugin.
                logErrorValidationFeedback(errorMessage, ddce);
                getModuleFeedback().error(errorMessage);
                getModuleFeedback().verbose(ddce);
            } catch (InvalidDynamicClassException idce) {
                String errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Name_Formatter_Plugin_Invalid_Message",
                        plugin.IPlugin_getOwningExtension().IExtension_getSource(),
                        plugin.IPlugin_getOwningExtension().IExtension_getName(),
                        plugin.IPlugin_getName());
                logErrorValidationFeedback(errorMessage, idce);
                getModuleFeedback().error(errorMessage);
                getModuleFeedback().verbose(idce);
            }
        }
    }

    /**
     * Adds all extensions found by the given OSGi loader.
     *
     * @param osgiLoader the associated OSGi loader
     */
    public void addAllExtensions(NameFormatterOSGiLoader osgiLoader) {
        super.addAllExtensions(osgiLoader);
    }

    /**
     * This does nothing unless a validation channel was obtained in the constructor.
     */
    private void logErrorValidationFeedback(String errorMessage, Throwable exception) {
        if (fValidationFeedbackChannel != null) {
            fValidationFeedbackChannel.error(errorMessage, exception);
        }
    }
}
