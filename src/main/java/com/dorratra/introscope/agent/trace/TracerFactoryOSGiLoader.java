/*
 * Loads tracer factory classes by name through an extension lookup and builds each one by
 * reflection. The constructor gives the superclass the ITracerFactory type as the expected type,
 * together with a fixed four-argument constructor signature. createTracerFactory then resolves a
 * class, checks it against that type and calls its public constructor, which takes an agent,
 * parsed attributes, a probe identification and a sample traced object. Class objects are resolved
 * once into static cache fields that the signature array and the constructor share.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DynamicClassLookup;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;

final class TracerFactoryOSGiLoader extends OSGiClassExtensionLoader {

    private static final String kTracerPluginType = "com.dorratra.introscope.agent.tracerfactory";

    // Qualified names are needed because the cache fields are declared below this initializer.
    private static final Class[] kTracerFactoryConstructorParameterTypes =
    {
        TracerFactoryOSGiLoader.agentClass == null ? (TracerFactoryOSGiLoader.agentClass = loadClass("com.dorratra.introscope.agent.IAgent")) : TracerFactoryOSGiLoader.agentClass,
        TracerFactoryOSGiLoader.attributeListingClass == null ? (TracerFactoryOSGiLoader.attributeListingClass = loadClass("com.dorratra.util.properties.AttributeListing")) : TracerFactoryOSGiLoader.attributeListingClass,
        TracerFactoryOSGiLoader.probeIdentificationClass == null ? (TracerFactoryOSGiLoader.probeIdentificationClass = loadClass("com.dorratra.introscope.agent.trace.ProbeIdentification")) : TracerFactoryOSGiLoader.probeIdentificationClass,
        TracerFactoryOSGiLoader.objectClass == null ? (TracerFactoryOSGiLoader.objectClass = loadClass("java.lang.Object")) : TracerFactoryOSGiLoader.objectClass
    };
    /**
     * These cache fields have no initializer, so the values stored while the signature array was
     * built are kept and are not reset when their declarations are reached.
     */
    static Class agentClass;
    static Class attributeListingClass;
    static Class probeIdentificationClass;
    static Class objectClass;
    static Class tracerFactoryClass;

    public TracerFactoryOSGiLoader(IAgent agent)
    {
        // Resolves ITracerFactory on first use and reuses the cached Class after that; this
        // argument is evaluated before super runs, which is why it goes through a static helper.
        super(agent,
            tracerFactoryClass == null ?
                (tracerFactoryClass = loadClass("com.dorratra.introscope.agent.trace.ITracerFactory")) : tracerFactoryClass,
            kTracerFactoryConstructorParameterTypes);
    }

    public final ITracerFactory createTracerFactory(String factoryClassName, String attributesString, ProbeIdentification probeIdentification, Object sampleTracedObject) throws Exception
    {
        AttributeListing factoryParameters = new AttributeListing();
        factoryParameters.load(attributesString);
        DynamicClassLookup.DynamicClassEntry dynamicClassEntry = loadDynamicClassEntry(factoryClassName);
        Class dynamicClass = dynamicClassEntry.getDynamicClass();
        IAgent dynamicAgent = dynamicClassEntry.getDynamicAgent();
        // Rejects a class that neither implements nor extends the expected type before any
        // constructor lookup, putting the factory class name in the localized message.
        if(!getExpectedType().isAssignableFrom(dynamicClass))
            throw new InvalidDynamicClassException("Class is not assignable to the expected type", new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Wrong_Type_Error", factoryClassName));
        // Only a public constructor with exactly these four parameter types, in this order,
        // matches; otherwise getConstructor throws NoSuchMethodException, and exceptions thrown
        // inside the constructor arrive wrapped in InvocationTargetException.
        Constructor constructor = dynamicClass.getConstructor(kTracerFactoryConstructorParameterTypes);
        // The agent passed here comes from the lookup entry, not from the agent this loader was
        // built with.
        ITracerFactory tracerFactory = (ITracerFactory)constructor.newInstance(new Object[] {
            dynamicAgent, factoryParameters, probeIdentification, sampleTracedObject
        });
        Assertion.wilyAssert(false);
        return tracerFactory;
    }

    protected String getExtensionPointName()
    {
        // Returns the same value as kTracerPluginType.
        return "com.dorratra.introscope.agent.tracerfactory";
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * original exception as cause, so this can be called from static field initializers and from a
     * super argument list.
     */
    static Class loadClass(String className) {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
        }
    }
}
