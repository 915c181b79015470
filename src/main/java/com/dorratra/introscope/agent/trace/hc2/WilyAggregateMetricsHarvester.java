/*
 * Turns the data gathered in the WilyTransactionStructure singleton into timesliced
 * AgentMetricData. A harvest walks the structure's element tree, then its global gatherer map,
 * then its private metric holder set. It reads each harvestable repository and merges the offered
 * shared element into one aging wrapper per AgentMetric kept in longmetrics. It then builds one
 * slice per live wrapper and resets that wrapper's element. Cleanup walks the same three sources
 * and calls cleanup(true) on each harvestable repository, and a static state flag lets only one
 * harvest or cleanup run at a time across all instances.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IDataAccumulatorTracker;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.IEditableTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IInstanceFactoryRepository;
import com.dorratra.introscope.agent.trace.cas.IMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.SetElement;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure4;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure5;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.Frequency;
import com.dorratra.introscope.spec.metric.IncompatibleTypesException;
import com.dorratra.introscope.spec.metric.TypeInquisitor;
import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.gatherer.IGatherer;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.AssertionFailureException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Each instance keeps its own longmetrics map and slice timestamps, while the state flag and
 * longerCursor are static and therefore shared by all instances.
 */
public class WilyAggregateMetricsHarvester
{
    
    //harvester counter
    private static final int countNodes = 0;
    /**
     * Indexes into the long[24] counter array created fresh for every harvest. Slot 0 counts every
     * node the tree walk pops, slot 14 keeps the deepest leaf depth seen and slot 16 the slowest
     * single element in milliseconds; both maxima start from 0.
     */
    private static final int countDepth = 13;
    private static final int maxDepthTree = 14;
    
    private static final int countHarvest = 15;

    private static final int maxHarvestingNodeTime = 16;
    
    //repository counter
    private static final int readTimeQueueStrTree = 1;
    /**
     * Slots 1 to 6 sum nanoseconds spent reading and then merging repositories found on tree
     * elements, split by repository class: SharedDataStructure4, SharedDataStructure5, or any
     * other class.
     */
    private static final int mergeTimeQueueStrTree = 2;

    private static final int readTimeSynchStrTree = 3;
    private static final int mergeTimeSynchStrTree = 4;

    private static final int readTimeOthersTree = 5;
    private static final int mergeTimeOthersTree = 6;
    
    
    /**
     * Slots 7 to 12 are the same split for the global gatherer map; harvestHolder also adds the
     * private metric holders' times into these slots.
     */
    private static final int readTimeQueueStrMap = 7;
    private static final int mergeTimeQueueStrMap = 8;

    private static final int readTimeSynchStrMap = 9;
    private static final int mergeTimeSynchStrMap = 10;

    private static final int readTimeOthersMap = 11;
    private static final int mergeTimeOthersMap = 12;
    
    /**
     * Slots 17 and 19 are filled only by harvestMap, counting entries seen and entries whose
     * repository declines harvesting. Slot 18 is raised by all three harvest loops for each metric
     * that gets past the shut-off check, including metrics that had no wrapper to merge into.
     */
    private static final int repositoriesConsidered = 17;
    private static final int metricMerged = 18;
    private static final int repositoriesSkipped = 19;
    
    /**
     * Entries seen and skipped by harvestMap2 and harvestHolder; unlike the other slots these two
     * are raised even when debug metrics are off.
     */
    private static final int countMap = 20;
    private static final int countMapSkipped = 21;

    /**
     * Running sums of the elementsInQueue values passed to the read callback, which only
     * SharedDataStructure4 repositories are given; one slot for map and holder reads, one for tree
     * reads.
     */
    private static final int queueSizeQueueStrMap = 22;
    private static final int queueSizeQueueStrTree = 23;

    
    
   /**
    * Last tree element that set a new maximum in slot 16. The comparison is strict and the slot
    * starts at 0 each harvest, so with element times of 0, 3, 2 and 5 ms it is set at 3 and then
    * at 5, and a harvest where every element takes 0 ms leaves the previous harvest's element in
    * place.
    */
   private static final AtomicReference longerCursor = new AtomicReference();
    //harvester state
    
    private static final int kResting = 0;
    private static final int kHarvesting = 1;
    private static final int kCleaning = 2;
    
    
    /**
     * Static, so a harvest on one instance also blocks a harvest or cleanup on any other instance
     * until it finishes.
     */
    private static final AtomicInteger fHarvestingState = new AtomicInteger(kResting); 
   
    /**
     * Reassigned from WilyTransactionStructure.getInstance() at the start of each harvest and
     * cleanup before any other use; volatile so the new reference is visible to the thread that
     * runs the next pass.
     */
    private volatile WilyTransactionStructure structure;
    
    /**
     * Maps AgentMetric to MetricAgingSharedElementWrapper. It is a plain HashMap, and it is only
     * read or changed from inside doHarvest(IAgent), which the state flag confines to one thread
     * at a time.
     */
    private final HashMap longmetrics = new HashMap();
    /**
     * Span used for value-less slices. Starting at Long.MAX_VALUE makes the first harvest's
     * currentTime < lastStartTimestamp test true, so the first span starts at that harvest's time.
     */
    private long lastStartTimestamp = Long.MAX_VALUE;
    private long lastEndTimestamp = Long.MAX_VALUE;
    
    private static final long kProbablySkippedHaverstCycle = (60*1000)/8;
    
    
    /**
     * Per-metric accumulator handed to the agent's tracker. It carries the shared element that
     * repositories merge into, plus the aging and shut-off state; its own gatherer methods yield
     * no data, because unsafeDoHarvest reads the element directly to build slices.
     */
    class MetricAgingSharedElementWrapper implements IDataAccumulator, IGatherer {
        /**
         * Harvest cycles since the metric last changed. A changed repository sets it to -1, and
         * unsafeDoHarvest adds 1 before building each slice, so it reads 0 in the cycle of a
         * change and 1 or more after.
         */
        volatile int countCyclesWithoutUpdates;
 
        final ISharedElement element;
        
        final AgentMetric metric;

        /**
         * setRemoval raises both flags together. A removed wrapper is dropped from longmetrics at
         * the next slice pass; a shut-off one stays in the map but is skipped.
         */
        volatile boolean fShutoff;
        volatile boolean fRemoved;

        MetricAgingSharedElementWrapper(ISharedElement e, AgentMetric m) {
            element = e;
            metric = m;
        }

        public AgentMetric IDataAccumulator_getMetric() {
            return metric;
        }

        public IGatherer IDataAccumulator_getGatherer() {
            return this;
        }

        public boolean IDataAccumulator_isConstant() {
            return false;
        }

        public boolean IDataAccumulator_isShutOff() {
            return fShutoff;
        }

        /**
         * Turning the wrapper back on also clears fRemoved and sets the age to -1, so the next
         * slice pass treats it as freshly updated.
         */
        public void IDataAccumulator_setShutOff(boolean isShutOff) {
            fShutoff = isShutOff;
            if (!fShutoff) {
                countCyclesWithoutUpdates = -1;
                fRemoved = false;
            }
        }

        public void forceMetricToExist(BlameStackSnapshot snapshot) {
        }

        /**
         * True while the age is at most the given count. Example with 0: age -1 after a change
         * becomes 0 at the slice pass, giving true; one cycle later it is 1, giving false.
         */
        public boolean IDataAccumulator_hasNewData(int timeslices) {
            return countCyclesWithoutUpdates <= timeslices;
        }

        public boolean isRemoved() {
            return fRemoved;
        }

        /**
         * Sets both flags, so the slice pass first sees isRemoved and evicts the wrapper instead
         * of just skipping it.
         */
        public void setRemoval() {
            fRemoved = true;
            fShutoff = true;
        }

        
        /**
         * Every harvest variant returns the shared zero-length emptySlice; values flow through
         * element instead.
         */
        public ATimeslicedValue[] IGatherer_harvestAndReset(long when) {
            return emptySlice;
        }

        public ATimeslicedValue[] IGatherer_harvestAndReset(long when, BlameStackSnapshot blameStack) {
            return emptySlice;
        }

        public ATimeslicedValue[] IGatherer_harvest(long when) {
            return emptySlice;
        }

        public ATimeslicedValue[] IGatherer_harvest(long when, BlameStackSnapshot blameStack) {
            return emptySlice;
        }

        public void IGatherer_reset(long when) {
        }

        public void IGatherer_acceptAggregateTimeslicedValue(ATimeslicedValue newAggregate) throws IncompatibleTypesException {
        }

        public void IGatherer_reinitialize() {
        }

        /**
         * Reports the metric's attribute type as the gatherer type.
         */
        public int IGatherer_getESETypeCookie() {
            return metric.getAttributeType();
        }

        public boolean IGatherer_canCombineData() {
            return false;
        }

        public void forceToExist(BlameStackSnapshot blameStack) {
        }

        public void acceptValueNonSync(IMetricDataValue value) throws IncompatibleTypesException {
        }

        public IMetricDataValue harvestAndReinitializeNonSync(long harvestTimeMS) {
            return null;
        }

        public IMetricDataValue harvestAndAbandonNonSync(long harvestTimeMS) {
            return null;
        }

        public boolean IGatherer_hasNewData(int timeslices) {
            return false;
        }

        public long IGatherer_getStartTimestamp() {
            return 0;
        } 

    }

    /**
     * Uses the given structure until the next harvest or cleanup replaces it with the singleton.
     */
    public WilyAggregateMetricsHarvester(WilyTransactionStructure structure) {
        this.structure = structure;
    }
    
    /**
     * Leaves structure null; the public harvest and cleanup calls assign it before any use.
     */
    public WilyAggregateMetricsHarvester() {
    }
    
    /**
     * Feedback module gating the per-element trace messages; whether it is enabled is checked once
     * per harvest.
     */
    private static final Module kHarvertingTrace = new Module("TraceHarvesting");

    /**
     * Depth-first walk of the element tree from root using an explicit Stack instead of recursion.
     * When isHarvestingMetrics is true, each element is pushed followed by its depth as an
     * Integer, so every pop takes the depth first and the element second; with it false only
     * elements are pushed. Each popped element that holds metrics, directly or inside a
     * SetElement, goes to harvestWilyElement.
     */
    private void doHarvest(final IAgent agent, final long readTime, final boolean isHarvestingMetrics, boolean isHarvestingTrace, final long[] counter, ITransactionElement root ) { 
        final Stack target = new Stack();
        // One-slot array so the anonymous IChildRead can see the depth that the loop sets just
        // before offering children.
        final Integer[] newCursorDepth = new Integer[] {new Integer(0)};
        IChildRead read = new IChildRead() {
            public void readElement(ITransactionElement e) {
                target.push(e);
                if(isHarvestingMetrics) {
                    target.push(newCursorDepth[0]);
                }
            }
        };
        Integer currentCursorDepth = null;
        // The walk starts from what touch returns for this harvest's time, with depth 0 when
        // depths are tracked.
        target.push(root.touch(readTime));
        if(isHarvestingMetrics) {
            target.push(new Integer(0));
        }
        
        // Runs until the stack is empty; pops mirror the pushes, depth first and then element when
        // depths are tracked.
        while (!target.isEmpty()) {
            if(isHarvestingMetrics)
                currentCursorDepth = (Integer)target.pop();
            ITransactionElement cursor = (ITransactionElement)target.pop();
            // True only when tracing is enabled and the element is a WilyTransactionElement, the
            // one type whose blame name is printed.
            boolean isCorrectCasting = isHarvestingTrace && cursor != null && cursor instanceof WilyTransactionElement; 
            if (isCorrectCasting && isHarvestingTrace){
                agent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "Start harvesting element " +  ((WilyTransactionElement)cursor).getBlameName() );
            }
            // Stays null for elements that hold no metrics; those are still walked, marked and
            // counted.
            IMetricHolder element = null;
            if(cursor instanceof IMetricHolder) {
                element = (IMetricHolder) cursor;
                harvestWilyElement(isHarvestingMetrics, counter, cursor, element);
            } else if(cursor instanceof SetElement && ((SetElement)cursor).element instanceof IMetricHolder) {
                element = (IMetricHolder)((SetElement)cursor).element; 
                harvestWilyElement(isHarvestingMetrics, counter, cursor, element);
            } 
            
            // Read on every pop, so a change to the property takes effect in the middle of a walk.
            boolean optimizeHarvesting = WilyTransactionStructure.fOptimizeHarvestingProperty.value;
            
            // With optimization on, an element not touched since its last read is still harvested
            // itself, but its subtree is not entered.
            if( !optimizeHarvesting || cursor.wasTouchedSinceLastReadTime() ) {
                if (cursor.hasChildren()) {
                    {
                        if (isCorrectCasting && isHarvestingTrace){
                            agent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "Start iterating element " +  ((WilyTransactionElement)cursor).getBlameName() + " childrens " );
                        }
                        // All children of this element get depth plus one; children of a depth-2
                        // element are pushed with 3. The shared slot must be set before the
                        // children are offered, because the callback reads it at push time.
                        if (isHarvestingMetrics)
                            newCursorDepth[0] = new Integer(currentCursorDepth.intValue() + 1);
                        // Editable elements push their children through the read callback; others
                        // are iterated here. Both paths push the same element-depth pairs.
                        if(cursor instanceof IEditableTransactionElement) {
                            ((IEditableTransactionElement)cursor).offerChildrenForRead(read);
                        } else {
                            Iterator i = cursor.iterateChildren();
                            while(i.hasNext()) {
                                target.push(i.next());
                                if(isHarvestingMetrics)
                                    target.push(newCursorDepth[0]);
                            }
                        }
                    }  
                } else {
                    // Only leaves update the maximum depth; an element whose subtree is skipped by
                    // the optimization reaches neither branch.
                    if(isHarvestingMetrics && currentCursorDepth.intValue() > counter[maxDepthTree])
                        counter[maxDepthTree] = currentCursorDepth.intValue();
                }
            }
            
            // Marked after the touched check above, so that check compares against the previous
            // harvest's read.
            cursor.markReadTime(readTime);
            // Counted for every popped element, whether or not debug metrics are on.
            counter[countNodes]++;
            if (isCorrectCasting && isHarvestingTrace){
                agent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "End harvesting element " +  ((WilyTransactionElement)cursor).getBlameName() );
            }
        } 
    }

    /**
     * Harvests one metric holder via harvestMap and, when that reports a reactivation,
     * re-registers the holder's accumulators. With debug metrics on, it times the whole holder and
     * records the slowest one in slot 16 and longerCursor.
     */
    private void harvestWilyElement(final boolean isHarvestingMetrics, final long[] counter, ITransactionElement cursor, IMetricHolder element) {
        boolean elementHasReactivatedAccumulators = false;
        long startElement = 0;
        if(element != null) {
            if (isHarvestingMetrics) 
                startElement = System.nanoTime();
            Iterator iterator = element.getMetrics();
            // A null or empty iterator means nothing to harvest, so activateAccumulators is not
            // reached.
            if( iterator != null && iterator.hasNext() ) {
                elementHasReactivatedAccumulators = harvestMap(isHarvestingMetrics, counter, iterator);
                if (elementHasReactivatedAccumulators) {
                    activateAccumulators(element);
                }
            }
            if (isHarvestingMetrics) {
                // Integer division truncates, so 1,999,999 ns counts as 1 ms.
                long endElement =  (System.nanoTime() - startElement) / 1000000;
                if(counter[maxHarvestingNodeTime] < endElement) {
                    counter[maxHarvestingNodeTime] = endElement;
                    longerCursor.set(cursor);
                }
            }
        }
    }

    /**
     * Walks the holder's metrics again after a reactivation. A shut-off wrapper is handed back to
     * the tracker, and a missing one is created and tracked, but only when the entry's key is an
     * IInstanceFactoryRepository, from which the fresh shared element is taken.
     */
    private void activateAccumulators(IMetricHolder element) {
        IDataAccumulatorTracker fTracker = structure.getTracker();
        for(Iterator i = element.getMetrics(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                AgentMetric[] metric = (AgentMetric[]) entry.getValue();
                
                for (int j = 0; j < metric.length; j++) {
                    MetricAgingSharedElementWrapper existing = (MetricAgingSharedElementWrapper)longmetrics.get(metric[j]);
                    if (existing != null && existing.IDataAccumulator_isShutOff()) {
                        fTracker.IDataAccumulatorTracker_trackAccumulator(existing);
                    } else if (existing == null) {
                        Object key = entry.getKey();
                        if( key instanceof IInstanceFactoryRepository ) {
                            ISharedElement offered = ((IInstanceFactoryRepository)key).getSharedElementInstance();
                            existing =  new MetricAgingSharedElementWrapper(offered, metric[j]);

                            longmetrics.put(metric[j], existing);
                            fTracker.IDataAccumulatorTracker_trackAccumulator(existing);
                        }
                    }
                }
            }
    }

    /**
     * Reads each harvestable repository of a tree element's metric map (repository key,
     * AgentMetric[] value) and merges its offer into the wrapper of every metric listed. Returns
     * true when a wrapper was created or a removed wrapper saw a change.
     */
    private boolean harvestMap(final boolean isHarvestingMetrics, final long[] counter, Iterator iterator) {
        long startReadNano = 0;
        IDataAccumulatorTracker fTracker = structure.getTracker();
        boolean reactivate = false;
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            IRepository rep = (IRepository)entry.getKey();
            IRepository.IRepositorySustainabilityCallback callback = null;
            if (isHarvestingMetrics) {
                counter[repositoriesConsidered]++;
                final long[] myCounter = counter;
                // A new callback per entry, adding the reported queue length to slot 23; only
                // SharedDataStructure4 reads receive it.
                callback  = new IRepository.IRepositorySustainabilityCallback() {
                    public void onRead(int elementsInQueue) {
                        myCounter[queueSizeQueueStrTree] += elementsInQueue;
                    }
                };
            }
            
            
            // Skipped repositories are neither read nor merged, so their wrappers keep aging.
            if( !rep.shouldBeHarvested() ) {
                if (isHarvestingMetrics)
                    counter[repositoriesSkipped]++;
                continue;
            }
            
            // One value for the whole entry: either every metric of the entry counts as changed or
            // none does.
            boolean hasNotChanged = rep.hasNotChanged();
            AgentMetric[] metric = (AgentMetric[]) entry.getValue();
            ISharedElement offered = null;
            if (isHarvestingMetrics) {
                int index = 0;
                // Picks slot 1, 3 or 5 by repository class; the matching merge slot used below is
                // the next index.
                if(rep instanceof SharedDataStructure4 )
                    index = readTimeQueueStrTree;
                else if(rep instanceof SharedDataStructure5)
                    index = readTimeSynchStrTree;
                else
                    index = readTimeOthersTree;

                long endNano ;
                if (index == readTimeQueueStrTree) {
                    startReadNano = System.nanoTime();
                    offered = rep.read(callback);
                    endNano = System.nanoTime();
                } else {
                    startReadNano = System.nanoTime();
                    offered = rep.read();
                    endNano = System.nanoTime();
                }
                // Only the read call lies inside the timed span; choosing the slot does not.
                counter[index]+= (endNano - startReadNano);
            } else {
                offered = rep.read();
            }
            // startReadNano is reused to time the merge loop that follows.
            if (isHarvestingMetrics) {
                startReadNano = System.nanoTime();
            }
            for (int i = 0; i < metric.length; i++) {
                // Every listed metric must be a real metric; the null placeholder fails hard.
                if(metric[i] == AgentMetric.kNullAgentMetric)
                    throw new AssertionFailureException();
                MetricAgingSharedElementWrapper existing = (MetricAgingSharedElementWrapper)longmetrics.get(metric[i]);
                // Wrappers are created only on a change; for an unchanged repository no wrapper is
                // created and its offer goes unused for that metric.
                if(existing == null) {
                    if (!hasNotChanged) {
                        existing =  new MetricAgingSharedElementWrapper(offered.getSharedElementInstance() , metric[i]);
                        fTracker.IDataAccumulatorTracker_trackAccumulator(existing);
                        longmetrics.put(metric[i], existing);
                        reactivate = true;
                    }
                } else if(!hasNotChanged) {
                    // A removed wrapper is not renewed here; reactivate makes the caller hand it
                    // back to the tracker through activateAccumulators.
                    if (existing.fRemoved) {
                        reactivate = true;
                    } else {
                        existing.countCyclesWithoutUpdates = -1;
                    }
                }
                if( existing != null ) {
                    // reactivate is not reset between entries, so once any metric of this holder
                    // has set it, shut-off wrappers of later entries in the same map are merged
                    // too. A shut-off wrapper seen before any reactivation is left unmerged.
                    if( existing.IDataAccumulator_isShutOff() && !reactivate) {
                        continue;
                    }
                    // Merging adds the offer into the wrapper's element, which keeps the data
                    // until the slice pass resets it.
                    existing.element.merge(offered);
                }
                if (isHarvestingMetrics)
                    counter[metricMerged]++;
            }
            if (isHarvestingMetrics) {
                int index = 0;
                long endNano = System.nanoTime();
                if(rep instanceof SharedDataStructure4) 
                    index = mergeTimeQueueStrTree;
                else if(rep instanceof SharedDataStructure5)
                    index = mergeTimeSynchStrTree;
                else
                    index = mergeTimeOthersTree;
                counter[index] += (endNano - startReadNano);
            }
        }
        // Tells harvestWilyElement whether activateAccumulators must run for this holder.
        return reactivate;
    }
    
    /**
     * Same read and merge as harvestMap, applied to the global gatherer map, whose key is an
     * AAgentMetricArray and whose value is the repository. It differs in three ways: a null
     * repository is skipped, a removed wrapper is handed to the tracker at once instead of through
     * a reactivate flag, and shut-off wrappers are never merged.
     */
    private void harvestMap2(final boolean isHarvestingMetrics, final IAgent fAgent, final long[] counter, Iterator iterator) {
        long startReadNano = 0;
        IRepository.IRepositorySustainabilityCallback callback = null;
        IDataAccumulatorTracker fTracker = structure.getTracker();
        if (isHarvestingMetrics) {
            final long[] myCounter = counter;
            callback  = new IRepository.IRepositorySustainabilityCallback() {
                public void onRead(int elementsInQueue) {
                    myCounter[queueSizeQueueStrMap] += elementsInQueue;
                }
            };
        }
        
        
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            counter[countMap]++;
            // A null repository entry is counted in slot 20 but otherwise skipped.
            IRepository rep = (IRepository)entry.getValue();
            if (rep == null) {
                continue;
            } 
            
            // Non-harvestable repositories are counted in slot 21 and neither read nor merged.
            if( !rep.shouldBeHarvested() ) {
                counter[countMapSkipped]++;
                continue;
            }
            
            boolean hasNotChanged = rep.hasNotChanged();
            AAgentMetricArray metric = (AAgentMetricArray) entry.getKey();
            ISharedElement offered = null;
            if (isHarvestingMetrics) {
                int index = 0;
                if(rep instanceof SharedDataStructure4 )
                    index = readTimeQueueStrMap;
                else if(rep instanceof SharedDataStructure5)
                    index = readTimeSynchStrMap;
                else
                    index = readTimeOthersMap;
                long endNano ;
                if (index == readTimeQueueStrMap) {
                    startReadNano = System.nanoTime();
                    offered = rep.read(callback);
                    endNano = System.nanoTime();
                } else {
                    startReadNano = System.nanoTime();
                    offered = rep.read();
                    endNano = System.nanoTime();
                }
                counter[index]+= (endNano - startReadNano);
            } else {
                offered = rep.read();
            }
            if (isHarvestingMetrics)
                startReadNano = System.nanoTime();
            // The metrics come back as Object[], so each is cast to AgentMetric when a wrapper is
            // built.
            Object[] metrics = metric.getMetrics();
            for (int i = 0; i < metrics.length; i++) {
                if(metrics[i] == AgentMetric.kNullAgentMetric)
                    throw new AssertionFailureException();
                MetricAgingSharedElementWrapper existing = (MetricAgingSharedElementWrapper)longmetrics.get(metrics[i]);
                if(existing == null) {
                    if (!hasNotChanged) {
                        existing =  new MetricAgingSharedElementWrapper(offered.getSharedElementInstance() , (AgentMetric)metrics[i]);
                        fTracker.IDataAccumulatorTracker_trackAccumulator((IDataAccumulator)existing);
                        longmetrics.put(metrics[i], existing);
                    }
                } else if(!hasNotChanged) {
                    // A removed wrapper goes back to the tracker with its age kept; a live one has
                    // its age set to -1 as changed.
                    if (existing.fRemoved) {
                        fTracker.IDataAccumulatorTracker_trackAccumulator(existing);
                    }
                    else 
                        existing.countCyclesWithoutUpdates = -1;
                }
                if( existing != null ) {
                    // Shut-off wrappers, including one just handed back to the tracker, are
                    // skipped in this pass.
                    if( existing.IDataAccumulator_isShutOff() ) {
                        continue;
                    }
                    existing.element.merge(offered);
                }
                if (isHarvestingMetrics)
                    counter[metricMerged]++;
            }
            if (isHarvestingMetrics) {
                long endNano = System.nanoTime();
                int index;
                if(rep instanceof SharedDataStructure4) 
                    index = mergeTimeQueueStrMap;
                else if(rep instanceof SharedDataStructure5)
                    index = mergeTimeSynchStrMap;
                else
                    index = mergeTimeOthersMap;
                counter[index] += (endNano - startReadNano);
            }
        }
    }
    /**
     * Harvests every holder in the private metric holder set the same way as harvestMap2, except
     * that each holder's map has the repository as key and AgentMetric[] as value. Counts and
     * timings go to the map slots 7 to 12 and 20 to 22, not to the tree slots.
     */
    private void harvestHolder(final boolean isHarvestingMetrics, final IAgent fAgent, final long[] counter, Set elementMetrics) {
        
        long startReadNano = 0;
        IRepository.IRepositorySustainabilityCallback callback = null;
        IDataAccumulatorTracker fTracker = structure.getTracker();
        if (isHarvestingMetrics) {
            final long[] myCounter = counter;
            // Adds to slot 22, the same slot the global map pass fills, so the published queue
            // size covers both sources.
            callback  = new IRepository.IRepositorySustainabilityCallback() {
                public void onRead(int elementsInQueue) {
                    myCounter[queueSizeQueueStrMap] += elementsInQueue;
                }
            };
        }
        
        
        Iterator iteratorOnSet = elementMetrics.iterator();
        while (iteratorOnSet.hasNext()) {
            IMetricHolder holder = (IMetricHolder)iteratorOnSet.next();
            Iterator iterator = holder.getMetrics();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                counter[countMap]++;
                // Here the repository is the key, as in harvestMap and unlike the global map.
                IRepository rep = (IRepository)entry.getKey();
                
                if( !rep.shouldBeHarvested() ) {
                    counter[countMapSkipped]++;
                    continue;
                }
                
                boolean hasNotChanged = rep.hasNotChanged();
                ISharedElement offered = null;
                if (isHarvestingMetrics) {
                    int index = 0;
                    if(rep instanceof SharedDataStructure4 )
                        index = readTimeQueueStrMap;
                    else if(rep instanceof SharedDataStructure5)
                        index = readTimeSynchStrMap;
                    else
                        index = readTimeOthersMap;
                    long endNano ;
                    if (index == readTimeQueueStrMap) {
                        startReadNano = System.nanoTime();
                        offered = rep.read(callback);
                        endNano = System.nanoTime();
                    } else {
                        startReadNano = System.nanoTime();
                        offered = rep.read();
                        endNano = System.nanoTime();
                    }
                    counter[index]+= (endNano - startReadNano);
                } else {
                    offered = rep.read();
                }
                AgentMetric[] metrics = (AgentMetric[]) entry.getValue();
                if (isHarvestingMetrics)
                    startReadNano = System.nanoTime();
                for (int i = 0; i < metrics.length; i++) {
                    MetricAgingSharedElementWrapper existing = (MetricAgingSharedElementWrapper)longmetrics.get(metrics[i]);
                    if(existing == null) {
                        if (!hasNotChanged) {
                            existing =  new MetricAgingSharedElementWrapper(offered.getSharedElementInstance(), metrics[i]);
                            fTracker.IDataAccumulatorTracker_trackAccumulator(existing);
                            longmetrics.put(metrics[i], existing);
                        }
                    } else if(!hasNotChanged) {
                        if (existing.fRemoved) {
                            fTracker.IDataAccumulatorTracker_trackAccumulator(existing);
                        }
                        else 
                            existing.countCyclesWithoutUpdates = -1;
                    }
                    if( existing != null ) {
                        if( existing.IDataAccumulator_isShutOff() ) {
                            continue;
                        }
                        existing.element.merge(offered);
                    }
                    if (isHarvestingMetrics)
                        counter[metricMerged]++;
                }
                if (isHarvestingMetrics) {
                    long endNano = System.nanoTime();
                    int index;
                    if(rep instanceof SharedDataStructure4) 
                        index = mergeTimeQueueStrMap;
                    else if(rep instanceof SharedDataStructure5)
                        index = mergeTimeSynchStrMap;
                    else
                        index = mergeTimeOthersMap;
                    counter[index] += (endNano - startReadNano);
                }
            }
        }

    }
    
    /**
     * Claims the static state from kResting to kHarvesting; if another harvest or a cleanup holds
     * it, returns an empty array at once. The try is entered only after a successful claim, so the
     * finally resets only a state this call owns.
     */
    public AgentMetricData[] doHarvest(IAgent fAgent){
       if( !fHarvestingState.compareAndSet(kResting,kHarvesting) ){
            return new AgentMetricData[0];
        }else try { 
            return this.unsafeDoHarvest(fAgent);
        } finally {
            fHarvestingState.set(kResting);
        }
    }

     
    /**
     * Runs one full harvest: tree walk, global map, private holders, then one slice per live
     * wrapper. It is reached only through doHarvest(IAgent), which holds the state flag while
     * longmetrics and the timestamps are changed.
     */
    private AgentMetricData[] unsafeDoHarvest(IAgent fAgent){
        
        boolean isHarvestingTrace = fAgent.IAgent_getModuleFeedback().isTraceEnabled(kHarvertingTrace);
        // A null property counts as off; the flag decides whether depths and timings are recorded
        // and whether tryLog publishes them.
        boolean harvestMetric = WilyTransactionStructure.fDebugMetricProperty == null ? false : WilyTransactionStructure.fDebugMetricProperty.value;
        if (isHarvestingTrace){
            fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "Start harvesting");
        }
        // Span example with harvests at 1000 and 16000 ms: the first sets start and end to 1000
        // and the reset at the end leaves start at 1000. The second keeps start at 1000, since
        // 16000 is not smaller, and sets end to 16000, so value-less slices span 1000 to 16000;
        // start then moves on to 16000.
        long currentTime = System.currentTimeMillis();
        if(currentTime < lastStartTimestamp)
            lastStartTimestamp = currentTime;
        lastEndTimestamp = currentTime;
        
        structure = WilyTransactionStructure.getInstance();
        // Fresh array per harvest, so every slot starts at 0; 24 slots cover indexes 0 to 23.
        long[] counter = new long[24]; 
        
        if (isHarvestingTrace){
            fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "Start harvesting elements");
        }
        // The tree is walked first, so wrappers created there are already in longmetrics when the
        // map and holder passes run.
        doHarvest(fAgent, currentTime, harvestMetric, isHarvestingTrace, counter, structure.getRoot());
        if (isHarvestingTrace){
            fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "End harvesting elements");
        }
        // Runs between the tree pass and the map passes, so it publishes whatever the counter
        // holds at that point.
        if (harvestMetric)
            tryLog(fAgent, counter);
        if (isHarvestingTrace){
            fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "Start harvesting map");
        }
        // Global map next, then the private holder set. All sources share longmetrics, so a metric
        // found in several sources has one wrapper and every offer merges into it.
        harvestMap2(harvestMetric, fAgent, counter, structure.iterateOverGlobalGatherer());
        if (isHarvestingTrace){
            fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "End harvesting map" );
        }
        if (isHarvestingTrace){
            fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "Start harvesting map");
        }
        harvestHolder(harvestMetric, fAgent, counter, structure.privateMetricHolder);
        if (isHarvestingTrace){
            fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "End harvesting map" );
        }
        if (isHarvestingTrace){
            fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "Start creating timeslices" );
        }
        ArrayList bindings = new ArrayList();
        // Every slice is bound with the default agent frequency.
        Frequency frequency = Frequency.kDefaultAgentFrequency;

        // Builds one AgentMetricData per remaining wrapper, in HashMap iteration order.
        for (Iterator i = longmetrics.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            MetricAgingSharedElementWrapper wrapper = (MetricAgingSharedElementWrapper) e.getValue();
            // Removing through the iterator allows eviction during this loop without a
            // ConcurrentModificationException.
            if (wrapper.isRemoved()) {
                i.remove();
                continue;
            }
            if (wrapper.IDataAccumulator_isShutOff()) {
                continue;
            }
            AgentMetric metric = (AgentMetric) e.getKey();
            if(metric == AgentMetric.kNullAgentMetric)
                continue;
            // Both flags depend only on the metric's attribute type.
            boolean treatZeroAsHole = TypeInquisitor.isTreatZeroCountAsHole(metric.getAttributeType());
            boolean isLong = TypeInquisitor.isLong(metric.getAttributeType());
            // Only wrappers that reach this point age; evicted and shut-off ones keep their age.
            wrapper.countCyclesWithoutUpdates++;
            if (isLong) {
                LongTimeslicedValue slice = null;
                ISharedElement element = wrapper.element;
                // A wrapper without an element yields a value-less slice over the stored span.
                if (element == null) {
                    slice = new LongTimeslicedValue(metric.getAttributeType(), lastStartTimestamp, lastEndTimestamp, BlameStackSnapshot.kEmptyBlameStackSnapshot, true);
                } else if (element.getCount() == 0 && treatZeroAsHole && !wrapper.IDataAccumulator_hasNewData(0)) {
                    // Also value-less when the element has count 0, the type treats a zero count
                    // as a hole and the age is above 0. Example: changed this cycle, the age is 0
                    // and a full slice with count 0 is sent; unchanged, the age is 1 and the
                    // value-less form is sent.
                    slice = new LongTimeslicedValue(metric.getAttributeType(), lastStartTimestamp, lastEndTimestamp, BlameStackSnapshot.kEmptyBlameStackSnapshot, true);
                } else {
                    // Full slice: starts at the element's own start timestamp rather than
                    // lastStartTimestamp and carries its count, value, minimum and maximum.
                    slice = new LongTimeslicedValue(metric.getAttributeType(), element.getStartTimestamp(),lastEndTimestamp, BlameStackSnapshot.kEmptyBlameStackSnapshot, element.getCount(), false, element.getValue(), element.getMinimum(), element.getMaximum());
                } 
                
                AgentMetricData newBinding = new AgentMetricData(metric, frequency, slice);
                bindings.add(newBinding);
                // Reset after reading, so the next harvest reports only merges made after this
                // point.
                if (element != null)
                    element.reset();
                // The long case is complete here; falling through would emit a second, integer
                // slice for the same metric.
                continue;
                
            } 
            IntegerTimeslicedValue slice = null;
            ISharedElement element = wrapper.element;
            if (element == null) {
                slice = new IntegerTimeslicedValue(metric.getAttributeType(), lastStartTimestamp, lastEndTimestamp, BlameStackSnapshot.kEmptyBlameStackSnapshot, true);
            } else if (element.getCount() == 0 && treatZeroAsHole && !wrapper.IDataAccumulator_hasNewData(0)) {
                slice = new IntegerTimeslicedValue(metric.getAttributeType(), lastStartTimestamp, lastEndTimestamp, BlameStackSnapshot.kEmptyBlameStackSnapshot, true);
            } else {
                // Value, minimum and maximum are narrowed with int casts, which keep only the low
                // 32 bits of values outside the int range.
                slice = new IntegerTimeslicedValue(metric.getAttributeType(), element.getStartTimestamp(),lastEndTimestamp, BlameStackSnapshot.kEmptyBlameStackSnapshot, element.getCount(), false, (int)element.getValue(), (int)element.getMinimum(), (int)element.getMaximum());
            } 
            AgentMetricData newBinding = new AgentMetricData(metric, frequency, slice);
            bindings.add(newBinding);
            if (element != null)
                element.reset();
        }
        if (isHarvestingTrace){
            fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "The time slice metrics are " + longmetrics.size());
        }
        // The next value-less span starts at this harvest's time.
        lastStartTimestamp = currentTime;
        if (isHarvestingTrace){
            fAgent.IAgent_getModuleFeedback().trace(kHarvertingTrace, "End creating timeslices" );
        }
        // toArray with the shared zero-length array returns a new AgentMetricData array sized to
        // the list.
        return (AgentMetricData[]) bindings.toArray (AgentMetricData.kZeroLengthESETimeslicedBindingArray);
    }



    

    /**
     * Shared zero-length result returned by every gatherer harvest method of the wrapper.
     */
    static final ATimeslicedValue emptySlice[] = new ATimeslicedValue[0];
    
    /**
     * Publishes the counter slots as integer fluctuating counters under Agent
     * Stats|Sustainability|Harvester. Any exception is caught and printed, so a failing stats call
     * does not abort the harvest.
     */
    private void tryLog(IAgent agent, long[] counter) {
        
        
        try {
            IIntegerFluctuatingCounterDataAccumulator accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester:Count Nodes Harvested");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)counter[countNodes]);
            
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester:Maximum Structure Depth");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)counter[maxDepthTree]);
 
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester:Maximum Harvesting time");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)counter[maxHarvestingNodeTime]);
            
            //counter tree QueueStr
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Structure|QueueStructure:Read Time");
            // Time slots hold nanoseconds and are shown in milliseconds by integer division, so
            // 2,500,000 ns becomes 2. Slot 16 is already in milliseconds, and queue sizes and
            // counts are sent unchanged.
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[readTimeQueueStrTree]/1000000));
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Structure|QueueStructure:Merge Time");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[mergeTimeQueueStrTree]/1000000));
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Structure|QueueStructure:Total Queue size");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[queueSizeQueueStrTree]));
           
            //counter tree Synch
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Structure|SynchStructure:Read Time");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[readTimeSynchStrTree]/1000000));
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Structure|SynchStructure:Merge Time");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[mergeTimeSynchStrTree]/1000000));
            
            //counter tree Other
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Structure|Others:Read Time");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[readTimeOthersTree]/1000000));
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Structure|Others:Merge Time");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[mergeTimeOthersTree]/1000000));
           
            //QueueStrMap
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Shared Repositories|QueueStructure:Read Time");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[readTimeQueueStrMap]/1000000));
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Shared Repositories|QueueStructure:Merge Time");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[mergeTimeQueueStrMap]/1000000));
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Shared Repositories|QueueStructure:Total Queue size");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[queueSizeQueueStrMap]));
            
            //SynchStr Map
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Shared Repositories|SynchStructure:Read Time");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[readTimeSynchStrMap]/1000000));
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Shared Repositories|SynchStructure:Merge Time");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[mergeTimeSynchStrMap]/1000000));
            
            //Others
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Shared Repositories|Others:Read Time");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[readTimeOthersMap]/1000000));
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Shared Repositories|Others:Merge Time");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[mergeTimeOthersMap]/1000000));
            
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Repositories:Repositories Considered");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[repositoriesConsidered]));
            
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Repositories:Repositories Skipped");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[repositoriesSkipped]));
            
            accumulator = agent.IAgent_getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator("Agent Stats|Sustainability|Harvester|Repositories:Metric Merged");
            accumulator.IIntegerCounterDataAccumulator_setValue((int)(counter[metricMerged]));
            
            // Logs the slowest element time and the string form of that element at debug level.
            agent.IAgent_getModuleFeedback().debug(kHarvertingTrace,"longer element harverting time " + (int)counter[maxHarvestingNodeTime] + "\n" + longerCursor.get());
        
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps one metric, looked up against the structure's agent with the fixed type constant, in a
     * single-element array; the call is also given a fixed message string for invalid names.
     */
    protected AgentMetric[] createDebugCounterMetric(String formattedMetricName) {
        int metricType = 1073750018;
        AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(structure.getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
        return new AgentMetric[] {metric};
    }

    /**
     * Claims the state from kResting to kCleaning and does nothing if a harvest or another cleanup
     * holds it. It cleans tree repositories first, then the private holders, then the global map,
     * calling cleanup(true) only on repositories that accept harvesting.
     */
    public void doCleanup(IAgent fAgent) { 
        if( !fHarvestingState.compareAndSet(kResting,kCleaning) ){
            return;
        }else try { 
            structure = WilyTransactionStructure.getInstance();
            cleanupTransactionStructure();
            Iterator iteratorOnSet = structure.privateMetricHolder.iterator();
            while (iteratorOnSet.hasNext()) {
                IMetricHolder holder = (IMetricHolder)iteratorOnSet.next();
                cleanupMetricHolderRepositories(holder);
            }
            final Iterator iterator = structure.iterateOverGlobalGatherer();
            
            while(iterator.hasNext()) {
                final Map.Entry entry = (Map.Entry) iterator.next();
                // As in the harvest pass, entries with no repository are skipped.
                final IRepository rep = (IRepository) entry.getValue();
                if( rep == null || !rep.shouldBeHarvested() ) {
                    continue;
                }
                // Each harvestable global repository gets the same cleanup(true) call as the tree
                // and holder repositories.
                rep.cleanup(true);
            }
        } finally {
            fHarvestingState.set(kResting);
        }
    }

    /**
     * Same stack walk as the harvest, without depth tracking, reads, markReadTime or counters; the
     * repositories of every reachable holder are cleaned.
     */
    private void cleanupTransactionStructure() {
        final long currentTime = System.currentTimeMillis();
        // Updates the span timestamps as a harvest does, but lastStartTimestamp is not advanced
        // afterwards, so the next harvest's span still begins where the last harvest left it.
        if(currentTime < lastStartTimestamp)
            lastStartTimestamp = currentTime;
        lastEndTimestamp = currentTime;
        final ITransactionElement root = structure.getRoot();
        final Stack target = new Stack();
        final IChildRead read = new IChildRead() {
            public void readElement(ITransactionElement e) {
                target.push(e);
            }
        };
        // The walk starts from the root touched with the cleanup time, as the harvest walk starts
        // from its own time.
        target.push(root.touch(currentTime));
        while (!target.isEmpty()) {
            ITransactionElement cursor = (ITransactionElement)target.pop();
            IMetricHolder element = null;
            
            if(cursor instanceof IMetricHolder) {
                element = (IMetricHolder) cursor;
            } else if(cursor instanceof SetElement && ((SetElement)cursor).element instanceof IMetricHolder) {
                element = (IMetricHolder)((SetElement)cursor).element; 
            }
            
            cleanupMetricHolderRepositories(element);
            
            // Fixed to false, so the condition is always true and cleanup descends into every
            // child regardless of touched state.
            boolean optimizeHarvesting = false;
            if( !(optimizeHarvesting && !cursor.wasTouchedSinceLastReadTime()) ) {
                if (cursor.hasChildren()) {
                    if(cursor instanceof IEditableTransactionElement) {
                        ((IEditableTransactionElement)cursor).offerChildrenForRead(read);
                    } else {
                        Iterator i = cursor.iterateChildren();
                        while(i.hasNext()) {
                            target.push(i.next());
                        }
                    }
                } 
            }
        }
    }

    /**
     * Null holders, null iterators and empty maps are tolerated; only harvestable repositories are
     * cleaned.
     */
    private void cleanupMetricHolderRepositories(IMetricHolder element) {
        if(element != null) {
            Iterator iterator = element.getMetrics();
            if( iterator != null && iterator.hasNext() ) {
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry)iterator.next();
                    IRepository rep = (IRepository)entry.getKey();
                    if (!rep.shouldBeHarvested()) {
                        continue;
                    }
                    rep.cleanup(true);
                }
            }
        }
    }
    
}
