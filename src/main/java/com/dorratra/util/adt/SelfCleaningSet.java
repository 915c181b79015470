package com.dorratra.util.adt;

import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.wilyassert.Assertion;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class protects memory owned by the caller by allowing objects (presumably<br>
 * those belonging to the caller or a superset) to be slowly 'aged out'. <br>
 * <br>
 * This class makes the following assumptions: <br>
 * <br>
 * 1. The memory semantics associated with adding or removing elements from the <br>
 * collection being monitored is the responsibility of the owning object. To this <br>
 * end, when an element has to be removed as a result of collection <br>
 * purging, it is added to a collection supplied by the owner <br>
 * containing the elements which are ripe for disposal. <br>
 * <br>
 * 2. The constructor specifies a periodic interval on which the collection will <br>
 * automatically try to purge elements by incrementing a counter associated with each <br>
 * element placed in the collection. If an element's age has reached the age limit, then it <br>
 * will be removed from the collection, and added to the dead list (for removal by the client). <br>
 */
public class SelfCleaningSet {
    /** Purge interval used if not explicitly set */
    private final static int kDefaultPurgeInterval = 7500;

    /** Name assigned to the ITimestampedRunnable object containing the collection cleaner */
    private final static String kSelfCleaningSetName = "SelfCleaningSet";

    /**
     * Age that an element must reach before it is a candidate for cleanup, if not explicitly set.
     */
    private final static int kDefaultAgeLimit = 4;

    /** HeartBeat instance subscribed to the collection cleaner */
    private final IntervalHeartbeat fHeartbeat;

    /** List receiving all elements which have been purged out of the collection */
    private final Collection fDeadList;

    /** Behavior registered by connectBehavior to purge the collection periodically */
    private IRegisteredBehavior fSetCleaner;

    /** Age limit after which time purgeSet removes the item from the collection. */
    private final int fAgeLimit;

    /**
     * Maps each element of the set to its current age.
     */
    private final Map fAgingMap;

    /**
     * Constructs a SelfCleaningSet using the default purge interval and <br>
     * the default age limit.
     */
    public SelfCleaningSet(final IntervalHeartbeat heartbeat, final Collection deadList) {
        // With the defaults, an element is purged on the pass after its fourth aging pass, which
        // is about 37.5 s with 7500 ms intervals if the period is in milliseconds.
        this(heartbeat, deadList, kDefaultPurgeInterval, kDefaultAgeLimit);
    }

    /**
     * Constructs a SelfCleaningSet using the passed purge interval, on which <br>
     * purging of the set is invoked, and the passed age limit.
     */
    public SelfCleaningSet(final IntervalHeartbeat heartbeat, final Collection deadList, final int purgeInterval, final int ageLimit) {
        Assertion.wilyAssert(heartbeat != null);
        Assertion.wilyAssert(deadList != null);
        Assertion.wilyAssert(purgeInterval > 0);
        Assertion.wilyAssert(ageLimit > 0);

        this.fHeartbeat = heartbeat;
        this.fDeadList = deadList;
        this.fAgeLimit = ageLimit;

        fAgingMap = new HashMap();

        connectBehavior(purgeInterval);
    }

    /**
     * Add an element to the cleansing set behavior
     *
     * @param o item to add
     */
    public synchronized void add(final Object o) {
        Assertion.wilyAssert(o != null);

        // Adding an element that is already present keeps its current age and does not reset it to
        // zero.
        if (!fAgingMap.containsKey(o)) {
            fAgingMap.put(o, new Integer(0));
        }
    }

    /**
     * Remove an item from the cleansing set behavior
     *
     * @param o item to remove
     */
    public synchronized Object remove(final Object o) {
        return fAgingMap.remove(o);
    }

    /**
     * Checks to see if key is present in this collection.
     *
     * @param key Object to check for presence in collection
     * @return true if Object is present in collection, false if it is not
     */
    public synchronized boolean contains(final Object key) {
        return fAgingMap.containsKey(key);
    }

    /**
     * Removes all elements without adding them to the dead list.
     */
    public synchronized void clear() {
        fAgingMap.clear();
    }

    /**
     * Removes registered behavior to purge set & clears collection.
     */
    public synchronized void tearDown() {
        // The registered behavior is removed before the map is cleared. Elements cleared here
        // never reach the dead list.
        fHeartbeat.removeBehavior(fSetCleaner);
        fAgingMap.clear();
    }

    /**
     * Removes all behavior associated with old time period and restarts according <br>
     * to the new periodic interval set.
     */
    public synchronized void setPurgeInterval(final int newPurgeInterval) {
        // The old behavior is removed before the new one is registered, so only one cleaner runs
        // at a time. Ages carry over to the new interval.
        fHeartbeat.removeBehavior(fSetCleaner);
        connectBehavior(newPurgeInterval);
    }

    /**
     * Registers the cleansing behavior with the heartbeat on the given <br>
     * interval. On each run every element of the collection is given a higher <br>
     * 'age'; once an element's age reaches the age limit, it is moved <br>
     * to the dead list.
     *
     * @param period Periodic interval on which purging will be invoked
     */
    private void connectBehavior(final long period) {
        fSetCleaner = fHeartbeat.addBehavior(new SetCleaner(), kSelfCleaningSetName, true, period, false);
    }

    /**
     * Moves every element that has reached the age limit from the set to the <br>
     * dead list, and increments the age of all remaining elements.
     */
    synchronized void purgeSet() {
        Assertion.wilyAssert(fAgingMap != null);

        if (fAgingMap.size() <= 0) {
            return;
        }

        final Set set = fAgingMap.keySet();

        if (set != null) {
            final LinkedList ageList = new LinkedList();

            // Ripe elements are removed through the iterator, which is the only safe way to remove
            // during this loop. Survivors are aged in a second pass, because incrementElementAge
            // changes the map and that would break this iterator.
            for (final Iterator i = set.iterator(); i.hasNext();) {
                final Object o = i.next();

                if (isRipeForPurging(o)) {
                    i.remove();
                    fDeadList.add(o);
                }
                else {
                    ageList.add(o);
                }
            }

            ageElements(ageList);
        }
    }

    /**
     * For a given list of objects, their age is incremented.
     *
     * @param list List of objects which have not been purged whose age is being incremented
     */
    private void ageElements(final List list) {
        for (final Iterator i = list.iterator(); i.hasNext();) {
            incrementElementAge(i.next());
        }
    }

    /**
     * Given an Object key, checks whether or not it has reached <br>
     * the age threshold - and hence is suitable to be purged. Note this method is <br>
     * private and assumes the monitor of this set is held.
     *
     * @param key Key to look up in fAgingMap
     * @return true if element has aged to the point where it is presumed to be inactive, false if
     * this element is still active and/or young
     */
    private boolean isRipeForPurging(final Object key) {
        final Integer i = (Integer) fAgingMap.get(key);

        // An element is purged on the first pass where its age is at least fAgeLimit. Its age goes
        // 0, 1, ... fAgeLimit, so the element lives for fAgeLimit + 1 passes.
        return (i.intValue() >= fAgeLimit) ? true : false;
    }

    /**
     * Given an object key, increments the age of that element by 1 unit.
     *
     * @param key Key to look up and increment in fAgingMap
     */
    private void incrementElementAge(final Object key) {
        // Removing and then putting the entry back replaces the boxed Integer with a new one
        // holding the age plus 1.
        final Integer i = (Integer) fAgingMap.remove(key);
        fAgingMap.put(key, new Integer(i.intValue() + 1));
    }

    //
    // Heartbeat hook that triggers the purging of the set
    //
    private class SetCleaner implements ITimestampedRunnable {
        public void ITimestampedRunnable_execute(final long nowInMillis) {
            purgeSet();
        }
    }
}
