/*
 * Works out once per probe, from its array of tracer factories, the facts that each invocation
 * needs later: a parallel array of factories that are also parameter callbacks, whether any
 * factory is a FrontendTracer, whether instance or method-name reentrancy is needed, and whether
 * the factories form a sandwich. The constructor does all of this scanning, so the getters only
 * return stored results. getExternalTracer passes the frontend and sandwich flags to each new
 * InvocationData it builds. When a sandwich is found and debug output is on for this module, the
 * constructor logs the probe and each factory's class with its supertypes.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;

/**
 * Class containing all information required for getting an appropriate ITracer
 * instance.
 */
public final class ProbeInformation {

    /**
     * The array is kept as passed in and may hold null slots; every scan in this class skips the
     * nulls.
     */
    private final ITracerFactory[] fTracerFactories;

    private final ProbeIdentification fProbeIdentification;

    /**
     * Same length and order as fTracerFactories; a slot is null unless the factory at that index
     * is also an IFactoryLevelParameterCallback.
     */
    private final IFactoryLevelParameterCallback[] fCallbacks;

    private final boolean fNeedsInstanceReentrancy;

    private final boolean fNeedsMethodNameReentrancy;

    private final boolean fHasSandwich;

    private final Module kModule = new Module("ProbeInformation");

    private final boolean fContainsFrontendTracer;

    private final IAgent fAgent;

    /**
     * @param tracerFactories
     *            must be non-null
     */
    public ProbeInformation(IAgent agent, ProbeIdentification probeIdentification, ITracerFactory[] tracerFactories) {
        fAgent = agent;

        fProbeIdentification = probeIdentification;
        fTracerFactories = tracerFactories;
        // The flag is true only when a FrontendTracer factory is present.
        boolean containsFrontendTracer = false;
        // -1 marks an index that has not been found yet; a sandwich is a
        // transaction instance provider, then a single-instance tracer, then
        // another transaction instance provider
        int indexOfFirstTransactionInstanceProvider = -1;
        int indexOfInternalTracer = -1;
        int indexOfLastTransactionInstanceProvider = -1;

        fCallbacks = new IFactoryLevelParameterCallback[fTracerFactories.length];

        // fCallbacks was sized from fTracerFactories, so this bound walks every factory.
        for (int i = 0; i < fCallbacks.length; i++) {
            if (fTracerFactories[i] != null) {
                if (fTracerFactories[i] instanceof IFactoryLevelParameterCallback) {
                    fCallbacks[i] = (IFactoryLevelParameterCallback) fTracerFactories[i];
                }
                if (fTracerFactories[i] instanceof FrontendTracer) {
                    containsFrontendTracer = true;
                }

                // Each later provider overwrites the last index, so it ends at the final provider;
                // a probe with only one provider leaves it at -1.
                if (tracerFactories[i] instanceof ITransactionInstanceProvider) {
                    if (indexOfFirstTransactionInstanceProvider < 0) {
                        indexOfFirstTransactionInstanceProvider = i;
                    } else {
                        indexOfLastTransactionInstanceProvider = i;
                    }
                }
                
                // Only the first single-instance factory seen at or after the first provider
                // counts. One that comes before any provider is ignored, so [single, provider,
                // provider] is not a sandwich.
                if (tracerFactories[i] instanceof ASingleInstanceTracerFactory && indexOfInternalTracer < 0 && indexOfFirstTransactionInstanceProvider >= 0) {
                    indexOfInternalTracer = i;
                }
            }
        }

        // Example: providers at 0 and 2 with a single-instance factory at 1 give first 0, internal
        // 1, last 2, so the flag is true. Providers at 0 and 1 with the single-instance factory at
        // 2 fail, because last (1) is not above internal (2).
        fHasSandwich = indexOfFirstTransactionInstanceProvider >= 0 && indexOfLastTransactionInstanceProvider > 0 && indexOfInternalTracer > 0
                && indexOfLastTransactionInstanceProvider > indexOfInternalTracer;
        if (fHasSandwich) {
            // The probe's declared class, its method with descriptor, and its runtime class form
            // the first lines of the debug listing.
            WilyStringBuilder baseDetails = new WilyStringBuilder();
            baseDetails.append("Probed declared class name: ").append(fProbeIdentification.getProbeClassName()).append("\n");
            baseDetails.append("Probed method: ").append(fProbeIdentification.getProbeMethodName()).append(fProbeIdentification.getProbeMethodDescriptor())
                    .append("\n");
            baseDetails.append("Probed runtime class name: ").append(fProbeIdentification.getRuntimeFullClassName()).append("\n");
            
            // The listing walks the type hierarchy of every factory, so it is built only when
            // debug output is enabled for this module.
            if (agent.IAgent_getModuleFeedback().isDebugEnabled(kModule)) {
                // have a split that allows us to generate a readable debug message
                WilyStringBuilder debugMsg = new WilyStringBuilder();
                debugMsg.append("Sandwich ordering of tracers detected in probe. Tracer Information Listing").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
                debugMsg.append(baseDetails.toString());
                debugMsg.append("Tracer factories on probe: ").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
                for (int i = 0; i < fTracerFactories.length; i++) {
                    if (fTracerFactories[i] != null) {
                        debugMsg.append(fTracerFactories[i].getClass().getName()).append("; ").append(getParentsAndInterfaces(fTracerFactories[i])).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                agent.IAgent_getModuleFeedback().debug(kModule, debugMsg.toString());
            }
        }
        // Must run after fTracerFactories is assigned; each flag is true when at least one
        // non-null factory reports that level.
        fNeedsInstanceReentrancy = containsReentrancyLevel(ReentrancyLevel.kInstance);
        fNeedsMethodNameReentrancy = containsReentrancyLevel(ReentrancyLevel.kMethodName);
        fContainsFrontendTracer = containsFrontendTracer;
    }

    /**
     * Returns the supertype names of the factory's class in list toString form, without
     * java.lang.Object, or an empty string if reflection throws anything but ThreadDeath. The
     * stack gives a depth-first walk, and the HashSet keeps each name once in the result, though
     * an interface reached by two paths is pushed and walked again.
     */
    private String getParentsAndInterfaces(ITracerFactory factory) {
        try {
            ArrayList retval = new ArrayList();
            HashSet map = new HashSet();
            Stack nodeStack = new Stack();
            nodeStack.add(factory.getClass());
            while (!nodeStack.isEmpty()) {
                Class checkMe = (Class) nodeStack.pop();
                if (!checkMe.isInterface()) {
                    Class superClass = checkMe.getSuperclass();
                    // java.lang.Object is looked up once and cached in the static objectClass;
                    // because it is neither listed nor pushed, the walk up a class chain stops
                    // below it.
                    if (superClass != null && !superClass.equals(objectClass == null ? (objectClass = lookupClass("java.lang.Object")) : objectClass)) {
                        if (map.add(superClass.getName())) {
                            retval.add(superClass.getName());
                        }
                        nodeStack.push(superClass);
                    }
                }
                Class[] ifaces = checkMe.getInterfaces();
                for (int pos = 0; pos < ifaces.length; pos++) {
                    if (map.add(ifaces[pos].getName())) {
                        retval.add(ifaces[pos].getName());
                    }
                    nodeStack.push(ifaces[pos]);
                }
            }
            return retval.toString();
        } catch (ThreadDeath th) {
            throw th;
        } catch (Throwable th) {
            // just ignore this -- we're just getting some basic info out
            // there, and
            // it's ok if it fails.
        }
        return ""; //$NON-NLS-1$
    }

    public final ProbeIdentification getProbeIdentification() {
        return fProbeIdentification;
    }

    /**
     * Returns the constructor's array itself, not a copy; changing its slots does not recompute
     * the flags and callbacks stored here.
     */
    public final ITracerFactory[] getTracerFactories() {
        return fTracerFactories;
    }

    /**
     * Null slots are counted too.
     */
    public final int getTracerCount() {
        return fTracerFactories.length;
    }

    public final boolean needsInstanceReentrancy() {
        return fNeedsInstanceReentrancy;
    }

    public final boolean needsMethodNameReentrancy() {
        return fNeedsMethodNameReentrancy;
    }

    private boolean containsReentrancyLevel(ReentrancyLevel desiredReentrancyLevel) {
        for (int pos = 0; pos < fTracerFactories.length; pos++) {
            // Comparing by identity is enough because ReentrancyLevel has a private constructor
            // and only its three constant instances.
            if (fTracerFactories[pos] != null && desiredReentrancyLevel == fTracerFactories[pos].ITracerFactory_getReentrancyLevel()) {
                return true;
            }
        }
        return false;
    }

    public final IFactoryLevelParameterCallback[] getCallbacks() {
        return fCallbacks;
    }

    /**
     * Builds a fresh InvocationData on each call, passing this object and the frontend and
     * sandwich flags from the constructor; it uses the agent argument, not the stored one.
     */
    public InvocationData getExternalTracer(IAgent agent, Object tracedObject, boolean isOldMode) {
        InvocationData data = new InvocationData(agent, this, tracedObject, false);
        data.setContainsFrontendTracer(fContainsFrontendTracer);
        data.initializeForTransactionElements(isOldMode, fHasSandwich);
        return data;
    }

    /**
     * @return Returns the agent.
     */
    public IAgent getAgent() {
        return fAgent;
    }

    /**
     * @return true if a single-instance tracer sits between two tracers that
     *         provide transaction instances
     */
    public boolean hasSandwich() {
        return fHasSandwich;
    }
    
    /**
     * Filled the first time getParentsAndInterfaces needs it and reused after that.
     */
    static Class objectClass;
    /**
     * Wraps a ClassNotFoundException as the cause of a NoClassDefFoundError, so callers need not
     * handle a checked exception.
     */
    static Class lookupClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
