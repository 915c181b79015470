/*
 * Represents a socket backend as a leaf of the transaction element tree: it has no children, every
 * child lookup returns null, and it reports itself as a backend. The constructor that takes a
 * plain parent builds a dummy with no blame parent, no frontend, no agent metrics and do-nothing
 * repositories. The other constructor links a blame parent and a frontend and uses the given
 * repositories, falling back to do-nothing ones when they are null. Metrics are delegated to an
 * ABlameMetricHolder, and touch time, validity and blame-chain queries are answered through the
 * parent.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.cas.ABlameMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IErrorSubscriber;
import com.dorratra.introscope.agent.trace.cas.IFaultSubscriber;
import com.dorratra.introscope.agent.trace.cas.IMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;
import com.dorratra.introscope.agent.trace.cas.IStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.IUpdater;
import com.dorratra.introscope.spec.metric.AgentMetric;

import java.util.Iterator;
import java.util.Map;

public class SocketTransactionElement implements IBlameTransactionElement, IMetricHolder {

    final private String socketName;

    /**
     * This holds the index of the last colon in the name, -1 when there is none, or 0 for a null
     * name; getResourceName cuts the name at this index.
     */
    private final int fPosition;

    private final short fDepth;

    private final ITransactionElement fParent;

    private final IBlameTransactionElement fBlameParent;

    private final IBlameTransactionElement fFrontend;

    private final boolean fIsDummy;

    final IRepository fTimerDataStructure; // the data accumulators directly on this element

    /**
     * Never null, because both constructors substitute a do-nothing repository.
     */
    final IRepository fPerIntervalDataStructure;

    private final IMetricHolder metricHolder;

    public SocketTransactionElement(String componentName, ITransactionElement parent) {
        socketName = componentName;
        fParent = parent;
        fBlameParent = null;
        fFrontend = null;
        fTimerDataStructure = new NullTimerDataStructure();
        fPerIntervalDataStructure = new NullPerIntervalDataStructure();
        // The dummy's metric holder is created with a null agent metric map.
        metricHolder = new ABlameMetricHolder(null);
        fIsDummy = true;
        // Example: "host:8080" gives 4, and "host" gives -1.
        fPosition = componentName == null ? 0 : componentName.lastIndexOf(":");
        // The depth comes from the parent, so fParent must already be assigned when this line
        // runs.
        fDepth = WilyTransactionStructure.getDepth(fParent);
    }

    public SocketTransactionElement(String componentName, IBlameTransactionElement parent, IBlameTransactionElement frontend, Map agentMetrics, IRepository timerSds, IRepository perIntervalSds) {
        socketName = componentName;
        fParent = parent;
        fBlameParent = parent;
        fFrontend = frontend;
        // Null repositories are replaced with do-nothing ones, so the getters never return null.
        fTimerDataStructure = timerSds != null ? timerSds : new NullTimerDataStructure();
        fPerIntervalDataStructure = perIntervalSds != null ? perIntervalSds : new NullPerIntervalDataStructure();
        metricHolder = new ABlameMetricHolder(agentMetrics);
        fIsDummy = false;
        fPosition = componentName == null ? 0 : componentName.lastIndexOf(":");
        fDepth = WilyTransactionStructure.getDepth(fParent);
    }

    public IBlameTransactionElement getPreviousBlamePoint() {
        return fFrontend;
    }

    public IBlameTransactionElement getStartTraceBlamePoint() {
        // Delegates up the blame chain; a dummy element, which has no blame parent, returns null.
        return fBlameParent != null ? fBlameParent.getStartTraceBlamePoint() : null;
    }

    public boolean isBackend() {
        return true;
    }

    public boolean isFrontend() {
        return false;
    }

    public int countChildren() {
        return 0;
    }

    public ITransactionElement getParent() {
        return fParent;
    }

    public ITransactionElement goToChild(Object key, ITransactionElementProvider provider) {
        return null;
    }

    public ITransactionElement goToChild(Object keyToNextStep, IStackElement currentData, ITransactionElementProvider elementProvider) {
        return null;
    }

    public ITransactionElement goToChildEndTransaction(Object key, int tracerIndex, IStackElement data, ITransactionElementProvider provider) {
        return null;
    }

    public ITransactionElement goToChildStartTransaction(Object key, int tracerIndex, IStackElement data, ITransactionElementProvider provider) {
        return null;
    }

    public boolean hasChildren() {
        return false;
    }

    public boolean isLastInTransaction() {
        return false;
    }

    public Iterator iterateChildren() {
        // Returns null rather than an empty iterator, so callers must check for null before
        // iterating.
        return null;
    }

    public void terminateTransaction(String endKey) {
    }

    public void addMetric(AgentMetric[] addedMetric, IRepository structure) {
        metricHolder.addMetric(addedMetric, structure);
    }

    public void addMetric(AgentMetric addedMetric, IRepository structure) {
        metricHolder.addMetric(addedMetric, structure);
    }

    public Iterator getMetrics() {
        return metricHolder.getMetrics();
    }

    public IRepository getPerIntervalRepository() {
        return fPerIntervalDataStructure;
    }

    public IRepository getTimerRepository() {
        return fTimerDataStructure;
    }

    public String getSocketDescription() {
        return socketName;
    }

    public IErrorSubscriber getErrorSubscriber() {
        return null;
    }

    public IStallSubscriber getStallSubscriber() {
        return null;
    }

    public IFaultSubscriber getFaultSubscriber() {
        return null;
    }

    /**
     * touch(long) returns this element, but touch() returns the parent, so the two are not
     * interchangeable.
     */
    public ITransactionElement touch(long now) {
        return this;
    }

    public ITransactionElement touch() {
        return getParent();
    }

    public void markReadTime( long readTime) {
    }

    public boolean wasTouchedSinceLastReadTime() {
        // Always reports being touched, because markReadTime records nothing to compare against.
        return true;
    }

    public ITransactionElement getNextOnEndTransaction() {
        return getParent();
    }

    public long getFilterEnablerBit() {
        return 0;
    }

    public long lastTouched() {
        // Requires a non-null parent, since the element keeps no touch time of its own; isNotValid
        // has the same requirement.
        return fParent.lastTouched();
    }

    public void notifyPublished() {
    }

    public void notifyRemoved() {

    }

    public boolean hasBackendInStack() {
        // Without a blame parent, as in a dummy element, no backend is reported in the stack.
        return fBlameParent != null ? fBlameParent.hasBackendInStack() : false;
    }

    public String getComponentName() {
        return socketName;
    }

    public boolean isNotDummy() {
        // This is false only for elements built with the parent-only constructor.
        return !fIsDummy;
    }

    public boolean isNotValid() {
        return getParent().isNotValid();
    }

    public String getResourceName() {
        // Example: "host:8080" yields "host"; a null name, a name with no colon or a name with a
        // leading colon is returned unchanged.
        return socketName != null && fPosition > 0 ? socketName.substring(0, fPosition) : socketName;
    }

    public short getDepth() {
        return fDepth;
    }

    /**
     * A repository that ignores every update and offer, returns null from every read, always
     * reports no change and never asks to be harvested.
     */
    private final class NullPerIntervalDataStructure implements IRepository {

        public NullPerIntervalDataStructure() {
        }

        public ISharedElement get() {
            return null;
        }

        public void offer(ISharedElement offered) {
        }

        public ISharedElement read() {
            return null;
        }

        public void reset() {
        }

        public void update(IUpdater updater, long value, long startTime, long endTime) {
        }

        public boolean hasNotChanged() {
            return true;
        }

        public boolean shouldBeHarvested() {
            return false;
        }

        public void update(IUpdater updater, long value, long startTime, long endTime, int hashcode) {
        }

        public ISharedElement read(ISharedElement readTarget) {
            return null;
        }

        public ISharedElement read(IRepositorySustainabilityCallback callback) {
            return null;
        }

        public void update(IUpdater updater, long value, long startTime, int hashcode) {
        }

		public void cleanup(boolean offerBack) {
		}

    }

    /**
     * Has the same do-nothing behaviour as the per-interval variant and stands in for the timer
     * repository.
     */
    private final class NullTimerDataStructure implements IRepository {
        public NullTimerDataStructure() {
        }

        public ISharedElement get() {
            return null;
        }

        public void offer(ISharedElement offered) {
        }

        public ISharedElement read() {
            return null;
        }

        public void reset() {
        }

        public void update(IUpdater updater, long value, long startTime, long endTime) {
        }

        public boolean hasNotChanged() {
            return true;
        }

        public boolean shouldBeHarvested() {
            return false;
        }

        public void update(IUpdater updater, long value, long startTime, long endTime, int hashcode) {
        }

        public ISharedElement read(ISharedElement readTarget) {
            return null;
        }

        public ISharedElement read(IRepositorySustainabilityCallback callback) {
            return null;
        }

        public void update(IUpdater updater, long value, long startTime, int hashcode) {
        }

		public void cleanup(boolean offerBack) {
		}
    }
}
