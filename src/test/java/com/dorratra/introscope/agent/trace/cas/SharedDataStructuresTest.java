package com.dorratra.introscope.agent.trace.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.introscope.agent.trace.hc2.AtomicCountMetricGathererWrapper;

import org.junit.Test;

public class SharedDataStructuresTest {

    /** Folds each value into the element as a combined value. */
    private static final IUpdater kCombiner = new IUpdater() {
        public void update(IGathererElement metricStruct, long value, long startTime, long endTime) {
            update(metricStruct, value, startTime);
        }

        public void update(IGathererElement metricStruct, long value, long startTime) {
            metricStruct.combineValue(value);
        }
    };

    /** A harvest read returns what was recorded since the last read, and a consumed value is gone afterwards. */
    @Test
    public void casRepositoryReadReturnsTheRecordedValues() {
        IRepository repository = new SharedDataStructureCAS2(
            new AtomicCountMetricGathererWrapper(true, new DoubleIntInLong(), new DoubleIntInLong()));
        repository.update(kCombiner, 3, 1000L, 0);
        repository.update(kCombiner, 4, 1000L, 0);

        ISharedElement read = repository.read();
        assertEquals(7, read.getValue());
        assertEquals(2, read.getCount());

        ISharedElement next = repository.read();
        assertEquals(0, next.getValue());
        assertEquals(0, next.getCount());
    }

    /**
     * Runs the first update after a reset on another thread and holds the counter's monitor until
     * that thread waits for it, so that a second update, made here meanwhile, takes its bound
     * first: the bounds must still hold the value.
     */
    private static void updateTwiceConcurrently(final SharedDataStructure5.SynchronizedStateCounter counter,
                                                final boolean increase) throws Exception {
        Thread first = new Thread() {
            public void run() {
                if (increase) {
                    counter.increase();
                } else {
                    counter.decrease();
                }
            }
        };
        synchronized (counter.monitor) {
            first.start();
            while (first.getState() != Thread.State.BLOCKED) {
                Thread.sleep(1);
            }
            if (increase) {
                counter.increase();
            } else {
                counter.decrease();
            }
        }
        first.join();
    }

    @Test
    public void stateCounterBoundsHoldTheValueAfterConcurrentDecreases() throws Exception {
        SharedDataStructure5.SynchronizedStateCounter counter = new SharedDataStructure5.SynchronizedStateCounter(true);
        updateTwiceConcurrently(counter, false);
        assertEquals(-2, counter.getValue());
        assertEquals(-2, counter.getMinimum());
        assertTrue(counter.getMaximum() >= counter.getValue());
    }

    @Test
    public void stateCounterBoundsHoldTheValueAfterConcurrentIncreases() throws Exception {
        SharedDataStructure5.SynchronizedStateCounter counter = new SharedDataStructure5.SynchronizedStateCounter(true);
        updateTwiceConcurrently(counter, true);
        assertEquals(2, counter.getValue());
        assertEquals(2, counter.getMaximum());
        assertTrue(counter.getMinimum() <= counter.getValue());
    }

    /** The earliest start time of the updates is kept, as in the plain synchronized counter. */
    @Test
    public void stateCounterKeepsTheEarliestStartTime() {
        SharedDataStructure5.SynchronizedStateCounter counter = new SharedDataStructure5.SynchronizedStateCounter(true);
        counter.increase(2000L);
        counter.decrease(1500L);
        counter.increase(1800L);
        assertEquals(1500L, counter.getStartTimestamp());
    }

    /** Each harvest read returns only the updates made since the read before it. */
    @Test
    public void listRepositoryReadReturnsEachUpdateOnce() {
        IRepository repository = new ListSharedDataStructure(new SharedDataStructure5.SynchronizedCounter(true));
        repository.update(kCombiner, 3, 1000L, 0);
        ISharedElement first = repository.read();
        repository.update(kCombiner, 4, 1000L, 0);
        ISharedElement second = repository.read();

        assertEquals(3, first.getValue());
        assertEquals(4, second.getValue());
        assertEquals(1, second.getCount());
    }

    /** Without an instance, the repository takes offered updates and reads them into a given holder. */
    @Test
    public void listRepositoryWithoutInstanceTakesOfferedUpdates() {
        IRepository repository = new ListSharedDataStructure();
        SharedDataStructure5.SynchronizedCounter offered = new SharedDataStructure5.SynchronizedCounter(true);
        offered.combineValue(5);
        repository.offer(offered);

        ISharedElement holder = repository.read(new SharedDataStructure5.SynchronizedCounter(true));
        assertEquals(5, holder.getValue());
        assertEquals(1, holder.getCount());
    }
}
