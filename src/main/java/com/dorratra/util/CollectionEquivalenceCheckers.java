package com.dorratra.util;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CollectionEquivalenceCheckers {
    /**
     * Returns if <code>s1</code> and <code>s2</code> are equivalent
     * @param s1
     * @param s2
     * 
     * @return true if they are equivalent
     */
    public static boolean setsAreEquivalent(Set s1, Set s2) {
        // Checks containment in both directions. A null set throws NullPointerException.
        for (Iterator it = s1.iterator(); it.hasNext();) {
            Object o = it.next();
            if (!s2.contains(o))
                return false;
        }
        
        for (Iterator it = s2.iterator(); it.hasNext();) {
            Object o = it.next();
            if (!s1.contains(o))
                return false;
        }
        
        return true;
    }

    /**
     * Returns if <code>l1</code> and <code>l2</code> are equivalent in that they contain the same entries but not
     * necessarily in the same order.
     * @param l1
     * @param l2
     * 
     * @return true if they are equivalent
     */
    public static boolean listsAreEquivalent(List l1, List l2) {
        // Unlike the set check, duplicate counts must match, because equalsIgnoreOrder pairs
        // elements one-to-one.
        Object[] a1 = l1.toArray();
        Object[] a2 = l2.toArray();
        
        return ArrayUtilities.equalsIgnoreOrder(a1, a2);
    }
}
