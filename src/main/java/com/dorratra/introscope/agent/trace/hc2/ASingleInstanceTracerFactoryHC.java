/*
 * Base for tracer factories that act as their own single tracer and feed each invocation into the
 * shared WilyTransactionStructure. On start, the invocation is pushed on the VirtualStack and the
 * element it replaces decides the path: the start-transaction sentinel opens a new transaction,
 * the aborted sentinel submits nothing, and any other parent with a cursor gets a nested start
 * under that cursor. On end, an end element is submitted, or the abort hook runs, and the stack is
 * always popped. The same object is passed to the structure as metric updater and instance
 * provider, and it records start and end instances in the invocation's instance list. The only
 * mutable state shared by all invocations is a lazily built blame component.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.AbortedStackElement;
import com.dorratra.introscope.agent.trace.IBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.StartTransactionStackElement;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.cas.IMetricUpdater;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.List;

/**
 * Acts as the tracer for every call, so state for each call lives in the InvocationData passed in
 * rather than in fields.
 */
public abstract class ASingleInstanceTracerFactoryHC extends ABundledTracerFactory implements ITracer, IMetricUpdater,
        ITransactionInstanceProvider {
    private static final String kShouldUseProbeInfoKey = "useprobeinfo";

    private static final String kShouldUseComputedBlameKey = "usecomputedblame";

    private static final String kShouldUseSharedMetricsKey = "usesharedmetrics";

    protected static final Module kModule = new Module("ASingleInstanceTracerFactoryHC");

    /**
     * Built lazily by the probe-info and caching branches of getBlameComponent. Two threads may
     * both see null and both assign it, and volatile makes whichever value is written visible to
     * other threads.
     */
    private volatile ABlameComponent cachedBlameComponent;

    private final boolean fShouldUseProbeInfo = calculateBooleanParameter(kShouldUseProbeInfoKey, false);

    protected final boolean fShouldUseComputedBlameKey = calculateBooleanParameter(kShouldUseComputedBlameKey, false);

    /**
     * Unless the parameter is given, the default comes from the structure's own setting for shared
     * accumulators.
     */
    protected final boolean fShouldUseSharedMetrics = calculateBooleanParameter(kShouldUseSharedMetricsKey,
            WilyTransactionStructure.fShouldUseSharedAccumulatorsForSameMetric);

    /**
     * Limits the computed-key failure trace to the first failure seen by this factory; it is set
     * before the message is written.
     */
    private volatile boolean fAlreadyLogged;

    /**
     * Captured once when the factory is built, so every call uses the same structure.
     */
    private final WilyTransactionStructure kInstance = WilyTransactionStructure.getInstance();

    public ASingleInstanceTracerFactoryHC(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    /**
     * No tracer is allocated for each call: every index gets this factory, which is why release
     * has nothing to undo.
     */
    public final ITracer ITracerFactory_allocateTracer(int i, InvocationData data) {
        return this;
    }

    public final void ITracerFactory_releaseTracer(int i, ITracer tracer) {
        // nothing to release
    }

    /**
     * Checks the flags in a fixed order: computed key first, then probe info, then caching, then a
     * fresh component for each call. For example, with both computed-key and probe-info flags on,
     * only the computed-key branch runs. Whatever branch yields null ends in fallback.
     */
    protected IBlameComponent getBlameComponent(int index, InvocationData data) {
        IBlameComponent component;
        if (fShouldUseComputedBlameKey) {
            // Returns null when the custom formatter is neither kind of blame-key formatter, which
            // sends control to the fallback key below.
            IBlameComponent result = getBlameKey(index, data, getModuleFeedback(), getCustomNameFormatter());
            if (result == null) {
                // By default this is the component name String, which is not an IBlameComponent,
                // so unless a subclass overrides getBlameKey the else branch runs.
                Object fallbackKey = getBlameKey(data);
                if (fallbackKey != null && fallbackKey instanceof IBlameComponent) {
                    component = (IBlameComponent) fallbackKey;
                } else {
                    if (!fAlreadyLogged) {
                        fAlreadyLogged = true;
                        if (getAgent().IAgent_getModuleFeedback().isTraceEnabled()) {
                            getAgent()
                                    .IAgent_getModuleFeedback()
                                    .trace(kModule,
                                            "The Tracer" + getParameter("name") + " on method "
                                                    + data.getProbeInformation().getProbeIdentification().getRuntimeFullClassName() + "."
                                                    + data.getProbeInformation().getProbeIdentification().getProbeMethodName()
                                                    + " is set to use computed key but failed and will use the component name. This could impact the performance of the system.");
                        }
                    }
                    // Wraps whatever fallback key was produced, which may be null.
                    component = ABlameComponent.getInstance(fallbackKey);
                }
            } else {
                component = result;
            }
        } else if (fShouldUseProbeInfo) {
            if (cachedBlameComponent == null) {
                // Built once from the probe identification, so later calls reuse it no matter what
                // their InvocationData holds.
                cachedBlameComponent = AImmutableBlameComponent.getImmutableInstance(data.getProbeInformation().getProbeIdentification());
            }
            component = cachedBlameComponent;
        } else if (canUseCaching()) {
            if (cachedBlameComponent == null) {
                String componentString = getComponentName(data);
                cachedBlameComponent = AImmutableBlameComponent.getImmutableInstance(componentString);
                // The component name is stored in the data only on the call that fills the cache;
                // later calls reuse the component without storing a name at this index.
                data.setComponentNameAt(componentString, index);
            }
            component = cachedBlameComponent;
        } else {
            // Without caching, the name is formatted and a component built on every call.
            String componentString = getComponentName(data);
            component = ABlameComponent.getInstance(componentString);
            data.setComponentNameAt(componentString, index);
        }
        // Only a null result reaches here; fallback rebuilds the component from the component name
        // and records that name at the index.
        if (component == null) {
            component = fallback(index, data);
        }
        return component;
    }

    /**
     * Subclasses may override this; the default formats the parameterized name from the
     * invocation.
     */
    protected String getComponentName(InvocationData data) {
        return formatParameterizedName(data);
    }

    protected Object getBlameKey(InvocationData data) {
        return getComponentName(data);
    }

    /**
     * A cacheable formatter first gives an object key, which is looked up in the structure's key
     * cache; on a miss the blame key is computed and stored. A plain blame-key formatter computes
     * the key on every call. Any other formatter, including null, yields null.
     */
    protected final IBlameComponent getBlameKey(int index, InvocationData data, IModuleFeedbackChannel feedback,
            INameFormatter input) {
        ICacheableBlameKeyNameFormatter cacheableFormatter = input instanceof ICacheableBlameKeyNameFormatter
                ? (ICacheableBlameKeyNameFormatter) input : null;
        if (cacheableFormatter != null) {

            Object objectKey = cacheableFormatter.getObjectKey(feedback, index, data);
            if (objectKey == null) {
                // Without an object key there is nothing to cache under, so the key is computed
                // directly.
                return cacheableFormatter.getKey(feedback, getFormattedName(), data);
            }
            IBlameComponent result = (IBlameComponent) getWilyTransactionStructureInstance().getFromKeyCacheMap(objectKey);
            if (result != null)
                return result;
            result = cacheableFormatter.getKey(feedback, getFormattedName(), data);
            if (result != null) {
                // Only non-null keys are cached, so a key that fails to compute is tried again on
                // the next call.
                getWilyTransactionStructureInstance().putInKeyCacheMap(objectKey, result);
            }
            return result;
        }
        IBlameKeyNameFormatter formatter = input instanceof IBlameKeyNameFormatter ? (IBlameKeyNameFormatter) input : null;
        if (formatter != null)
            return formatter.getKey(feedback, getFormattedName(), data);
        return null;
    }

    private ABlameComponent fallback(int index, InvocationData data) {
        String component = getComponentName(data);
        data.setComponentNameAt(component, index);
        ABlameComponent result = ABlameComponent.getInstance(component);
        return result;
    }

    /**
     * Status and abort flag are read before the try so the finally block can still use the status
     * if submitting throws. When this invocation opened the transaction, the end is submitted as
     * final and the cursor is not stored back. Otherwise the advanced cursor is written into the
     * data.
     */
    protected final void submitToTransactionStructureOnEndTrace(int index, InvocationData data, ITransactionElementProvider provider) {
        boolean isAborted = data.isTransactionAborted();
        int transactionStatus = data.getTransactionStatus(index);
        try {
            if (!isAborted) {
                ITransactionElement currentCursor = data.getCursor();
                if (transactionStatus == InvocationData.kStartedTransaction) {
                    // begin transaction==end transaction
                    // I need to shift cursor to end
                    currentCursor = getWilyTransactionStructureInstance().submitNextEndTransaction(WilyTransactionElement.kEndKey,
                            currentCursor, index, data, provider, this, this, true);
                } else {
                    currentCursor = getWilyTransactionStructureInstance().submitNextEndTransaction(WilyTransactionElement.kEndKey,
                            currentCursor, index, data, provider, this, this, false);
                    // I must end ME! (and now it is me that is still able to
                    // write!)
                    data.setCursor(currentCursor);
                }
            } else {
                // Aborted transactions skip the structure entirely and leave the work to the
                // subclass hook.
                doOnAbortedTransactionEndTrace(index, data);
            }
        } finally {
            // Runs even when submitting fails, so the stack stays balanced with the push made at
            // start.
            VirtualStack.pop(data);
            if (transactionStatus == InvocationData.kStartedTransaction) {
                // The invocation that opened the transaction also closes it, so the whole stack is
                // torn down here.
                VirtualStack.tearDown(); // begin transaction==end
                // transaction, so I must pop my
                // stack too!
            }
        }
    }

    /**
     * Called instead of submitting an end element when the invocation's transaction was aborted.
     */
    protected abstract void doOnAbortedTransactionEndTrace(int index, IStackElement data);

    protected final void submitToTransactionStructureOnStartTrace(int index, InvocationData data, ITransactionElementProvider provider) {
        // ensure that the stack is set on the corresponding stack element (and
        // get the parent).
        IStackElement previousData = VirtualStack.push(data);
        try {
            // The push returned the start-transaction sentinel, so there is no parent and this
            // invocation opens a transaction.
            if (previousData == StartTransactionStackElement.kInstance) {
                // setting start transaction.
                Object component = getBlameComponent(index, data);
                getWilyTransactionStructureInstance().submitStartTransaction(component, index, data, provider, this, this);
            } else {
                // Under an aborted parent nothing is submitted, and the blame component is not
                // computed either.
                if (previousData != AbortedStackElement.kInstance) {
                    // parent might be null, I won't set a parent where it's
                    // impossible.
                    ITransactionElement currentCursor = previousData.getCursor();
                    if (currentCursor == null) {
                        // this might happen if the tracer is started with no
                        // parent
                    } else {
                        // The blame component is computed only when there is a parent cursor to
                        // attach it to.
                        Object component = getBlameComponent(index, data);
                        getWilyTransactionStructureInstance()
                                .submitNextStartTransaction(component, currentCursor, index, data, provider, this, this);
                    }
                }
            }
        } finally {
            // In a finally block, so the started-blame mark is set at this index even when nothing
            // was submitted or submitting threw.
            data.setStartedBlame(index);
        }
    }

    /**
     * Records where the start instance will sit so the matching end can find it. For example, with
     * 3 entries in the list, position 3 is stored at this tracer index and the new start instance
     * is appended at index 3.
     */
    public void offerNewTransactionInstanceElementOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement newElement) {
        List current = data.getTransactionInstanceList();
        int position = current.size();
        data.setStartInstancePositionAt(position, tracerIndex);
        WilyStartTransactionInstance instance = new WilyStartTransactionInstance(data, newElement);
        current.add(instance);
    }

    public void offerNewTransactionInstanceElementOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement newElement) {
        List current = data.getTransactionInstanceList();
        int startInstancePosition = data.getStartInstancePositionAt(tracerIndex);
        // If the stored position is not within the list, or holds null, no end instance is added.
        if (startInstancePosition < current.size()) {
            WilyStartTransactionInstance start = (WilyStartTransactionInstance) current.get(startInstancePosition);
            if (start != null) {
                // Pairs the invocation's elapsed wall-clock time with its start instance.
                WilyEndTransactionInstance instance = new WilyEndTransactionInstance(data.getWallClockElapsedTime(), newElement, start);
                current.add(instance);
            }
        }
    }

    public void suggestEndTrace(int index, IStackElement data, ITransactionElement newElement) {
        WilyTransactionStructure structure = getWilyTransactionStructureInstance();
        // Instances are harvested only when the structure says this invocation's instances should
        // be traced.
        if (structure.shouldTraceTransactionInstances(data)) {
            TransactionHarvestHelper.doHarvest(structure, data);
        }
    }

    public boolean isActive() {
        return true;
    }

    protected final WilyTransactionStructure getWilyTransactionStructureInstance() {
        return kInstance;
    }
}
