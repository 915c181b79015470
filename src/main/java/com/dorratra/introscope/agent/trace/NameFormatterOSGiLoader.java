package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;

/**
 * <p>
 * The <code>NameFormatterOSGiLoader</code> class handles the creation of various
 * implementations of the <code>INameFormatter</code> interface.
 *
 */
final class NameFormatterOSGiLoader extends OSGiClassExtensionLoader {

    /**
     * The singular dynamic-class type string that designates name-formatter
     * extensions that are plugin-based.
     */
    private static final String kNameFormatterPluginType = "com.dorratra.introscope.agent.nameformatter";

    /**
     * The parameter types specified to any name-formatter's constructor.
     */
    private static final Class[] kNameFormatterConstructorParameterTypes = {
        IAgent.class,};

    /**
     * Creates a new <code>NameFormatterOSGiLoader</code> instance.
     *
     * @param agent The owning agent instance.
     */
    public NameFormatterOSGiLoader(IAgent agent) {
        super(agent,
                INameFormatter.class,
                kNameFormatterConstructorParameterTypes);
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
     * Gets the name of the OSGi extension point.
     *
     * @return Extension point name.
     */
    protected String getExtensionPointName() {
        // Only extensions declared on this extension point are handed to onExtensionFound.
        return kNameFormatterPluginType;
    }
}
