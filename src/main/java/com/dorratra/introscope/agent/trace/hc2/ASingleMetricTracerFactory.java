/*
 * Adds a single-metric path on top of the single-instance tracer factory. When blame is off and
 * caching is allowed, one metric holder is built on the first start, published through a
 * compareAndSet, and every start and end goes straight to the subclass hooks with it, bypassing
 * the transaction structure. Otherwise calls go through the transaction structure, and this class,
 * as element provider, builds a BlameTransactionElement with a fresh holder for each start and an
 * end element that reuses the start's holder. Holders come in a shared form and a private form.
 * Private forms are listed in the structure's privateMetricHolder collection and expose their
 * repository and metrics as one map entry.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactoryHC implements ITransactionElementProvider {

    private static final String kHighConcurrency = "highconcurrency";

    /**
     * Defaults to no reentrancy unless the parameters say otherwise.
     */
    private final ReentrancyLevel fReentrancyLevel;

    protected final boolean fHighConcurrency;

    /**
     * Off by default; when on, start and end always go through the transaction structure and
     * instance tracking is enabled.
     */
    private final boolean fUseBlame;

    /**
     * Yields one entry whose key is the holder's repository and whose value is its metric array;
     * hasNext turns false after the first next. setValue ignores its argument and returns the
     * current metrics, and remove does nothing.
     */
    static class ASinglePrivateMetricHolderIterator implements Iterator {

        ASinglePrivateMetricHolder holder;

        ASinglePrivateMetricHolderIterator(ASinglePrivateMetricHolder metricHolder) {
            holder = metricHolder;
        }

        boolean hasNext = true;

        public boolean hasNext() {
            return hasNext;
        }

        public Object next() {
            hasNext = false;
            // The entry reads the holder's fields when it is asked, so a later addMetric on the
            // holder changes what it returns.
            return new Map.Entry() {

                public Object getKey() {
                    return holder.rep;
                }

                public Object getValue() {
                    return holder.metric.getMetrics();
                }

                public Object setValue(Object value) {
                    return holder.metric.getMetrics();
                }
            };
        }

        public void remove() {

        }

    }

    /**
     * Keeps one repository and one metric array. Each addMetric replaces both rather than adding
     * to them, and getSingleMetric needs addMetric to have run first.
     */
    class ASingleSharedMetricHolder implements ISharedMetricHolder, ISingleMetricHolder {

        AAgentMetricArray metric;

        IRepository rep;

        public AgentMetric getSingleMetric() {
            // Only the first metric of the array counts as the single metric.
            return (AgentMetric) this.metric.getMetrics()[0];
        }

        public void addMetric(AgentMetric addedMetric, IRepository structure) {
            this.rep = structure;
            this.metric = AAgentMetricArray.getInstance(addedMetric);
        }

        public void addMetric(AgentMetric[] addedMetric, IRepository structure) {
            this.rep = structure;
            this.metric = AAgentMetricArray.getInstance(addedMetric);
        }

        public IRepository getRepository() {
            return this.rep;
        }

        /**
         * Each call returns a new holder seeded with this holder's first metric and repository.
         */
        public IMetricHolder getCorrespondingMetricHolder() {
            return new ASingleSharedMetricMetricHolder(this);
        }

    }

    class ASingleSharedMetricMetricHolder extends ASingleSharedMetricHolder implements IMetricHolder {

        ASingleSharedMetricMetricHolder(ASingleSharedMetricHolder seed) {
            this.addMetric(seed.getSingleMetric(), seed.rep);
        }

        /**
         * Yields no entries, so a holder of this kind contributes nothing when metrics are
         * iterated.
         */
        public Iterator getMetrics() {

            // only used with non-shared metrics
            return Collections.EMPTY_MAP.entrySet().iterator();
        }
    }

    class ASinglePrivateMetricHolder extends ASingleSharedMetricHolder implements IMetricHolder {

        ASinglePrivateMetricHolder() {
        }

        public Iterator getMetrics() {

            return new ASinglePrivateMetricHolderIterator(this);
        }

    }

    /**
     * High concurrency is off unless the parameter enables it.
     */
    public ASingleMetricTracerFactory(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
        fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
        fUseBlame = calculateUseBlame(false);
        fHighConcurrency = calculateBooleanParameter(kHighConcurrency, false);
    }

    /**
     * Holds the one holder of the single-probe path; it starts null and is set once by
     * compareAndSet.
     */
    private final AtomicReference fPrivateMetrics = new AtomicReference(null);

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        // The same test appears in ITracer_finishTrace, so start and end of a call take the same
        // path.
        if (useBlame() || (!canUseCaching())) {
            // The thread is recorded only if the data does not already name one.
            if (data.getMyThread() == null) {
                data.setMyThread(Thread.currentThread());
            }
            // use bundle and transaction structures.
            submitToTransactionStructureOnStartTrace(tracerIndex, data, this);
        } else {
            // single probe: everything is encapsulated within the metric
            // holder.
            ASingleSharedMetricHolder mh = (ASingleSharedMetricHolder) fPrivateMetrics.get();
            if (mh == null) {
                // first time I come here
                if (fShouldUseSharedMetrics) {
                    mh = new ASingleSharedMetricHolder();
                    // The holder is handed to getRepository before it is published; the returned
                    // repository is not kept here.
                    getRepository(data, mh);
                } else {
                    mh = new ASinglePrivateMetricHolder();
                    getRepository(data, mh);
                }
                // Two threads may both build a holder here; only the one that wins the
                // compareAndSet is stored and, if private, added to the structure's list.
                boolean succededSet = fPrivateMetrics.compareAndSet(null, mh);
                if (!fShouldUseSharedMetrics && succededSet) {
                    this.getWilyTransactionStructureInstance().privateMetricHolder.add(mh);
                }
            }
            doOnStartTrace(tracerIndex, data, mh);
        }
    }

    protected abstract IRepository getRepository(InvocationData data, ISharedMetricHolder metricHolder);

    /**
     * Must be thread safe and non blocking
     * 
     * @param data
     * @param metricHolder
     */
    protected abstract void doOnStartTrace(int tracerIndex, IStackElement data, ISingleMetricHolder metricHolder);

    /**
     * Must be thread safe and non blocking
     * 
     * @param data
     * @param metricHolder
     */
    protected abstract void doOnEndTrace(int tracerIndex, IStackElement data, ISingleMetricHolder metricHolder);

    /**
     * On the single-probe path this passes whatever holder was published at start, or null if none
     * was published.
     */
    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        if (useBlame() || (!canUseCaching())) {
            // use bundle and transaction structures.
            submitToTransactionStructureOnEndTrace(tracerIndex, data, this);
        } else {
            // single probe
            doOnEndTrace(tracerIndex, data, (ISingleMetricHolder) fPrivateMetrics.get());
        }
    }

    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
        return fReentrancyLevel;
    }

    /**
     * Never reports itself shut off.
     */
    public boolean ITracerFactory_isShutoff() {
        return false;
    }

    protected final boolean useBlame() {
        return fUseBlame;
    }

    /**
     * Passes index 0 and a null stack element; a null is not an InvocationData, so
     * getElementOnStartTrace throws TransactionTransitionException.
     */
    public ITransactionElement getElement(Object key, ITransactionElement parent) {
        return this.getElementOnStartTrace(key, 0, null, parent);
    }

    /**
     * The key is ignored; every start builds a new element with its own holder. The element is
     * stored as the start cursor at the tracer index so getElementOnEndTrace can find it. Any
     * stack element that is not an InvocationData is rejected.
     */
    public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement stackElement, ITransactionElement parent) {
        // in this case metrics are shared between the repository and the
        // transaction map
        if (stackElement instanceof InvocationData) {
            InvocationData data = (InvocationData) stackElement;
            BlameTransactionElement result = null;
            if (fShouldUseSharedMetrics) {
                ASingleSharedMetricHolder mh = new ASingleSharedMetricHolder();
                getRepository(data, mh);
                // With shared metrics the element gets a copy of the holder, whose metric iterator
                // is empty.
                IMetricHolder correspondingMetricHolderForBlameElement = mh.getCorrespondingMetricHolder();
                result = new BlameTransactionElement(this.getComponentName((InvocationData) stackElement), true, 0, parent, null, null,
                        correspondingMetricHolderForBlameElement);
            } else {
                IMetricHolder mh = new ASinglePrivateMetricHolder();
                getRepository(data, mh);
                result = new BlameTransactionElement(this.getComponentName((InvocationData) stackElement), true, 0, parent, null, null, mh);
            }
            data.setStartCursorAt(result, tracerIndex);
            return result;
        }
        throw new TransactionTransitionException("Element is not a invocation data");
    }

    public ITransactionElement getElementOnEndTrace(Object key, int index, IStackElement data, ITransactionElement parent) {
        // Needs the start cursor stored at this index by the start step. The end element reuses
        // the start's component name and holder and links back to the start element.
        BlameTransactionElement startTrace = (BlameTransactionElement) data.getStartCursorAt(index);
        BlameTransactionElement result = new BlameTransactionElement(startTrace.getComponentName(), false, 0, parent, null, startTrace,
                startTrace.getMetricHolder());
        return result;
    }

    /**
     * Stores the element as the start cursor, then forwards its holder. Both holder classes here
     * implement ISingleMetricHolder, which is why the cast is made.
     */
    public void doOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement element) {
        ((InvocationData) data).setStartCursorAt(element, tracerIndex);
        this.doOnStartTrace(tracerIndex, data, (ISingleMetricHolder) ((BlameTransactionElement) element).getMetricHolder());
    }

    public void doOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement element) {
        this.doOnEndTrace(tracerIndex, data, (ISingleMetricHolder) ((BlameTransactionElement) element).getMetricHolder());
    }

    @Override
    public void offerNewTransactionInstanceElementOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement newElement) {
        // Instance tracking happens only when blame is on; otherwise these offers are dropped.
        if (useBlame()) {
            super.offerNewTransactionInstanceElementOnStartTrace(tracerIndex, data, newElement);
        }
    }

    @Override
    public void offerNewTransactionInstanceElementOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement newElement) {
        if (useBlame()) {
            super.offerNewTransactionInstanceElementOnEndTrace(tracerIndex, data, newElement);
        }
    }

    @Override
    protected void doOnAbortedTransactionEndTrace(int tracerIndex, IStackElement data) {
        // doing nothing
    }

    /**
     * Read access to the single metric and its repository, as passed to the subclass hooks.
     */
    public interface ISingleMetricHolder {

        public AgentMetric getSingleMetric();

        public IRepository getRepository();
    }

}
