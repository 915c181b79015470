package com.dorratra.util.adt;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class wraps a value stored in a ConcurrentLRUAgingHashMap together with a
 * usage counter that is advanced relative to the map's counter on each access.
 */
public class UsedCounterValue<T> {
    T fObject;
    AtomicInteger usedCount;

    public UsedCounterValue(final T referent, final ConcurrentLRUAgingHashMap map) {
        fObject = referent;
        // The counter starts from the map's current shared count when the value is created.
        usedCount = new AtomicInteger(map.usedCount.get());
    }
    
    public T get(final ConcurrentLRUAgingHashMap map) {
           
        if(!map.ismaxUsedCount.get())
        {
            // The map's count only advances if it still equals this value's count from before the
            // increment. If another access moved it first, the compare-and-set fails and the map's
            // count stays as it is.
            map.usedCount.compareAndSet(usedCount.getAndIncrement(), usedCount.get());
        }

        // When this counter reaches Integer.MAX_VALUE, the map flag is set once and stops all
        // further advancing of the map's count.
        if(usedCount.get() == Integer.MAX_VALUE)
        {
            map.ismaxUsedCount.compareAndSet(false, true);
        }
               
        return fObject;
    }
}
