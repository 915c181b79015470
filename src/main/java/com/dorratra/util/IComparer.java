package com.dorratra.util;

/**
 * Orders objects for Sorter and the priority queues.
 */
public interface IComparer {
    /**
     * True if obj1 comes before obj2.
     */
    public boolean lessThan(Object obj1, Object obj2);

    /**
     * True if obj1 and obj2 hold the same place in the order.
     */
    public boolean equalTo(Object obj1, Object obj2);
}
