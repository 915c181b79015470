/*
 * Reports the health of concurrent maps through an iterator of items, each giving a name, start
 * and maximum capacity, current size and weak, aging and capped flags.
 */
package com.dorratra.util.adt;

import java.util.Iterator;

public interface IConcurrentMapHealthStatus
{
    public Iterator getCurrentHealthStatusItems();

    public static interface IConcurrentMapHealthStatusItem
    {
        public String getName();
        public int getStartCapacity();
        public int getMaxCapacity();
        public int getCurrentSize();
        public boolean isWeakKey();
        public boolean isAging();
        public boolean isCapped();
    }
}
