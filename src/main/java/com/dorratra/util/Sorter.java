package com.dorratra.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts arrays with an IComparer. The sort is stable: objects that compare equal keep their order.
 */
public final class Sorter
{
    private Sorter()
    {
    }

    public static void sort(Object[] objects, final IComparer comparer)
    {
        Arrays.sort(objects, new Comparator()
        {
            public int compare(Object obj1, Object obj2)
            {
                if (comparer.lessThan(obj1, obj2))
                {
                    return -1;
                }
                // If neither object comes before the other, the result is 0 and Arrays.sort keeps
                // their order. An inconsistent lessThan can make the sort throw.
                return comparer.lessThan(obj2, obj1) ? 1 : 0;
            }
        });
    }
}
