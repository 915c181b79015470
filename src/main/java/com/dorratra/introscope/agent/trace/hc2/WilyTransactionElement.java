package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ICounterRepository;
import com.dorratra.introscope.agent.trace.cas.IErrorSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IStringRepresentable;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Represents a concrete ITransactionElement
 */
public class WilyTransactionElement extends BlameTransactionElement implements IErrorSubscriber, IStallSubscriber, IStringRepresentable {
    /**
     * Shared marker set used when concurrent invocations are not tracked through a per-element set.
     */
    static final CopyOnWriteArraySet kStaticRepository = new CopyOnWriteArraySet();

    /**
     * Representation of the IRepository timer metric type.
     */
    final IRepository fTimerDataStructure;

    /**
     * Representation of the IRepository per interval metric type.
     */
    final IRepository fPerIntervalDataStructure;

    /**
     * Representation of the de facto IRepository concurrent invocation metric type for this TransactionElement (along with fConcurrentInvocationSet).
     */
    final ICounterRepository fConcurrentInvocationDataStructure;

    /**
     * The references ICounterRepository items that need to be updated if this element sees a concurrency invocation happen.
     */
    final CopyOnWriteArraySet fConcurrentInvocationSet;

    /**
     * Array copy of fConcurrentInvocationSet, used to facilitate the updating of concurrent invocations.
     *
     * The counter at 0 is the metric for the concurrent invocation of this element.
     */
    volatile ICounterRepository[] fConcurrentInvocation;

    /**
     * Not read or written in this class.
     */
    volatile int invocationSetSize;

    final IRepository fErrorsDataStructure;

    final IRepository fStallsDataStructure;

    final ProbeInformation fInfo;

    final boolean isSubscribedForDownstreamErrors;

    final boolean isSubscribedForDownstreamStalls;

    private volatile boolean hasCalledBackendMetrics = false;

    /**
     * Defaults to every bit but the sign bit set; only the filter-bit constructor overrides it.
     */
    private long fFilterEnablerBit = Long.MAX_VALUE;

    /**
     * Instantiates a new Transaction Element
     */
    public WilyTransactionElement(final Object key, final String componentName, final int blamePriority, final boolean startTrace, final ITransactionElement parentElement, final IBlameTransactionElement childWithBlame,
        final IBlameTransactionElement associatedStartTrace, final Map metrics, final IRepository timerDataStructure, final IRepository perIntervalDataStructure, final IRepository concurrentInvocationDataStructure,
        final IRepository errorsDataStructure, final IRepository stallsDataStructure, final ProbeInformation info, final boolean subscribeToDownStreamErrors,
        final boolean subscribeToDownStreamStalls) {
        super(componentName, startTrace, blamePriority, parentElement, childWithBlame, associatedStartTrace, metrics);
        fTimerDataStructure = timerDataStructure;
        fPerIntervalDataStructure = perIntervalDataStructure;
        // A metrics map decides the tracking mode: with one, counters live in a per-element set
        // plus array; without one, a single counter is held directly and the set is the shared
        // marker.
        if (metrics != null) {
            // Concurrent invocations are tracked through the set and its array copy
            fConcurrentInvocation = new ICounterRepository[1];
            fConcurrentInvocation[0] = (ICounterRepository) concurrentInvocationDataStructure;
            fConcurrentInvocationSet = new CopyOnWriteArraySet();
            fConcurrentInvocationSet.add(concurrentInvocationDataStructure);
            fConcurrentInvocationDataStructure = null;
        } else {
            // An empty array keeps the loops in notifyPublished and notifyRemoved harmless in this
            // mode.
            fConcurrentInvocation = new ICounterRepository[0];
            // Sharing the static set marks this element as not tracking per-address counters;
            // addConcurrentInvocation tests for it by identity.
            fConcurrentInvocationSet = kStaticRepository;
            fConcurrentInvocationDataStructure = (ICounterRepository) concurrentInvocationDataStructure;
        }
        fErrorsDataStructure = errorsDataStructure;
        fStallsDataStructure = stallsDataStructure;
        isSubscribedForDownstreamErrors = subscribeToDownStreamErrors;
        isSubscribedForDownstreamStalls = subscribeToDownStreamStalls;
        fInfo = info;
    }

    /**
     * Same as the main constructor, but with an explicit filter enabler bit instead of the
     * default.
     */
    public WilyTransactionElement(final Object key, final String componentName, final int blamePriority, final boolean startTrace, final ITransactionElement parentElement, final IBlameTransactionElement childWithBlame,
        final IBlameTransactionElement associatedStartTrace, final Map metrics, final IRepository timerDataStructure, final IRepository perIntervalDataStructure, final IRepository concurrentInvocationDataStructure,
        final IRepository errorsDataStructure, final IRepository stallsDataStructure, final ProbeInformation info, final boolean subscribeToDownStreamErrors,
        final boolean subscribeToDownStreamStalls, long filterEnablerBit) {
        this(key, componentName, blamePriority, startTrace, parentElement, childWithBlame, associatedStartTrace, metrics, timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure,
            errorsDataStructure, stallsDataStructure, info, subscribeToDownStreamErrors, subscribeToDownStreamStalls);
        fFilterEnablerBit = filterEnablerBit;
    }

    /**
     * The node, owner, map, level and boundary strings are accepted but not stored, and downstream
     * error and stall subscription is always off.
     */
    public WilyTransactionElement(final Object key, final String componentName, final int blamePriority, final boolean startTrace, final ITransactionElement parentElement, final IBlameTransactionElement childWithBlame,
        final IBlameTransactionElement associatedStartTrace, final Map metrics, final IRepository timerDataStructure, final IRepository perIntervalDataStructure, final IRepository concurrentInvocationDataStructure,
        final IRepository errorsDataStructure, final IRepository stallsDataStructure, final ProbeInformation info, final String nodeType, final String ownerType, final String appMapName,
        final String btcMapName, final String nodeLevel, final String boundaryType) {
        this(key, componentName, blamePriority, startTrace, parentElement, childWithBlame, associatedStartTrace, metrics, timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure,
            errorsDataStructure, stallsDataStructure, info, false, false);
    }

    @Override
    public String toString() {
        return getParent() + getStringRepresentation();
    }

    public String getStringRepresentation() {
        // Only the non-backend branch appends the child count and the map flag, because the
        // parentheses close after the "[N]"/"[F]" choice; a backend element ends at "[B]".
        return "(WTE" + (isStartTrace() ? "-S)" : "-E)") + fComponentName + ";" + (isBackend() ? "[B]" : (isFrontend() ? "[F]" : "[N]") + "[" + countChildren() + "]" + (fUseMap ? "+" : "-"));
    }

    public String getBlameName() {
        return fComponentName;
    }

    /**
     * Adds the concurrency-counting for the object associated with the concurrentSds object and rebuilds the array copy of the set.
     *
     * @param concurrentSds an IRepository held for the server address associated with this invocation
     */
    public void addConcurrentInvocation(final IRepository concurrentSds) {
        // Per-address counters are only collected when this element owns its own set, that is,
        // when a metrics map was supplied.
        if (fConcurrentInvocationSet != kStaticRepository) {
            // A referrer is registered only on first insertion, so a repeated repository is not
            // registered twice.
            if (fConcurrentInvocationSet.add(concurrentSds)) {
                WilyTransactionStructure.addTransactionElementReferrer(concurrentSds, this);
            }
            // Need to ensure that no strays are missed if a concurrent addition fires at the same moment. Just wait for the size to stablize.
            while (true) {
                // The array is rebuilt from a snapshot; copy-on-write iteration never fails on
                // concurrent adds, but it may hold more items than the size read here.
                final int newSize = fConcurrentInvocationSet.size();
                ICounterRepository[] newRepository = new ICounterRepository[newSize];
                int i = 0;
                for (final Iterator iter = fConcurrentInvocationSet.iterator(); iter.hasNext(); i++) {
                    final Object next = iter.next();
                    if (i < newRepository.length) { // The set may have grown since its size was read
                        newRepository[i] = (ICounterRepository) next;
                    }
                }
                // If the size changed during the copy, another thread added an item, so the loop
                // retries; the published array then never misses an item added before the last
                // size read.
                if (newSize == fConcurrentInvocationSet.size()) {
                    // Set size is the same before and after array creation, so the array holds the current contents.
                    fConcurrentInvocation = newRepository;
                    break;
                }
            }
        }
    }

    @Override
    public String getComponentName() {
        return fComponentName;
    }

    public IRepository getPerIntervalRepository() {
        return fPerIntervalDataStructure;
    }

    public IRepository getTimerRepository() {
        return fTimerDataStructure;
    }

    public IRepository getErrorsRepository() {
        return fErrorsDataStructure;
    }

    public IRepository getStallsRepository() {
        return fStallsDataStructure;
    }

    public CopyOnWriteArraySet getConcurrentInvocationsRepository() {
        return fConcurrentInvocationSet;
    }

    public ICounterRepository[] getConcurrentInvocationsRepositoryAsArray() {
        return fConcurrentInvocation;
    }

    public int getPosition() {
        // Always zero for this element type.
        return 0;
    }

    public boolean subscribeToDownstreamStalls() {
        return isSubscribedForDownstreamStalls;
    }

    public IRepository getLocalStallRepository() {
        return fStallsDataStructure;
    }

    public boolean subscribeToDownstreamErrors() {
        return isSubscribedForDownstreamErrors;
    }

    public IRepository getLocalErrorRepository() {
        return fErrorsDataStructure;
    }

    public ICounterRepository getConcurrentInvocations() {
        return fConcurrentInvocationDataStructure;
    }

    @Override
    public IErrorSubscriber getErrorSubscriber() {
        return this;
    }

    @Override
    public IStallSubscriber getStallSubscriber() {
        return this;
    }

    @Override
    public long getFilterEnablerBit() {
        return fFilterEnablerBit;
    }

    @Override
    public void notifyPublished() {
        // Timer, per-interval, stall and error referrers are tied to elements built without a
        // metrics map; notifyRemoved applies the same test, so add and remove stay paired.
        if (getMetrics() == null) { // Only register these referrers when no metrics map was supplied
            if (fTimerDataStructure != null) {
                WilyTransactionStructure.addTransactionElementReferrer(fTimerDataStructure, this);
            }
            if (fPerIntervalDataStructure != null) {
                WilyTransactionStructure.addTransactionElementReferrer(fPerIntervalDataStructure, this);
            }
            if (fStallsDataStructure != null) {
                WilyTransactionStructure.addTransactionElementReferrer(fStallsDataStructure, this);
            }
            if (fErrorsDataStructure != null) {
                WilyTransactionStructure.addTransactionElementReferrer(fErrorsDataStructure, this);
            }
        }
        // Exactly one concurrency mode is active: the direct counter without a metrics map, or the
        // array with a metrics map.
        if (fConcurrentInvocationDataStructure != null) {
            WilyTransactionStructure.addTransactionElementReferrer(fConcurrentInvocationDataStructure, this);
        } else {
            for (int i = 0; i < fConcurrentInvocation.length; i++) {
                if (fConcurrentInvocation[i] != null) {
                    WilyTransactionStructure.addTransactionElementReferrer(fConcurrentInvocation[i], this);
                }
            }
        }
    }

    @Override
    public void notifyRemoved() {
        // Invalidated first, before its referrers are removed.
        invalidate();
        if (getMetrics() == null) { // Only these referrers were registered when no metrics map was supplied
            if (fTimerDataStructure != null) {
                WilyTransactionStructure.removeTransactionElementReferrer(fTimerDataStructure, this);
            }
            if (fPerIntervalDataStructure != null) {
                WilyTransactionStructure.removeTransactionElementReferrer(fPerIntervalDataStructure, this);
            }
            if (fStallsDataStructure != null) {
                WilyTransactionStructure.removeTransactionElementReferrer(fStallsDataStructure, this);
            }
            if (fErrorsDataStructure != null) {
                WilyTransactionStructure.removeTransactionElementReferrer(fErrorsDataStructure, this);
            }
        }
        if (fConcurrentInvocationDataStructure != null) {
            WilyTransactionStructure.removeTransactionElementReferrer(fConcurrentInvocationDataStructure, this);
        } else {
            for (int i = 0; i < fConcurrentInvocation.length; i++) {
                if (fConcurrentInvocation[i] != null) {
                    WilyTransactionStructure.removeTransactionElementReferrer(fConcurrentInvocation[i], this);
                }
            }
        }
    }

    /**
     * @return getStartTraceBlamePoint() cast to WilyTransactionElement. Throws ClassCastException if can't cast.
     */
    public WilyTransactionElement getWilyStartTraceBlamePoint() {
        return (WilyTransactionElement) getStartTraceBlamePoint();
    }

    /**
     * Sets whether this element has seen a backend metric pulse.
     */
    public void setHasCalledBackendMetrics(final boolean hasCalledBackendMetrics) {
        this.hasCalledBackendMetrics = hasCalledBackendMetrics;
    }

    /**
     * @return True if the start trace blame point (or this, if there is none) has seen a backend metric pulse.
     */
    public boolean isHasCalledBackendMetrics() {
        final ITransactionElement startTrace = getStartTraceBlamePoint();
        // The flag is read from the start trace blame point when one exists, so every element of a
        // trace shares one answer; a start trace that is not a WilyTransactionElement throws
        // ClassCastException.
        return startTrace != null ? ((WilyTransactionElement) startTrace).hasCalledBackendMetrics : hasCalledBackendMetrics;
    }
}
