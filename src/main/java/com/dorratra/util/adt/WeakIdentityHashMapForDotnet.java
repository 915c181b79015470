/*
 * Keeps key-value pairs in a chained hash table whose entries weakly reference their keys, placing
 * keys by System.identityHashCode and matching them with ==. Without a reference queue, each
 * public method except clear calls purge() first. That call walks every bucket and unlinks the
 * entries whose get() returns null. Lookup and insertion therefore cost a full table scan in
 * addition to the chain walk. put grows the table past the load factor, and after a growth it may
 * shrink it back.
 */
package com.dorratra.util.adt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A map which holds its keys through java.lang.ref.WeakReference objects and
 * looks them up by identity. Neither keys nor values may be null. Does NOT
 * implement Map because a Map implementor uses equals() to look up keys,
 * which is NOT the way this implementation wants to find keys.
 * @see java.lang.ref.WeakReference
 * @see java.lang.ref.Reference
 * @see com.dorratra.util.adt.WeakIdentityKey
 */
// No reference queue is used: expired entries are found by scanning the
//    whole table on each access.
public final class WeakIdentityHashMapForDotnet {

    /**
     * The default size and also the floor for shrinking in put.
     */
    private static final int kDefaultInitialCapacity = 11;
    private static final float kLoadFactor = 0.75f;

    /**
     * Buckets of singly linked entries; all the chains are replaced whenever rehash runs.
     */
    private Entry[] fTable;
    /**
     * Count of linked entries, including entries whose keys were cleared after the last scan.
     */
    private  int fCount;
    /**
     * Set on each growth and cleared on each shrink, allowing at most one shrink per growth.
     */
    private volatile boolean isRehashToReduceAllowed;


    public WeakIdentityHashMapForDotnet() {
        this(kDefaultInitialCapacity);
    }

    public WeakIdentityHashMapForDotnet(int initialCapacity) {
        if (initialCapacity < 1) {
            throw new IllegalArgumentException("Capacity must be positive: " +
                                               initialCapacity);
        }

        // Without a queue, the table and the count are the whole state.
        fTable = new Entry[initialCapacity];
        fCount = 0;
    }

    public int size() {
        // The full scan runs first, so the count covers only entries whose keys were still
        // reachable at that moment.
        purge();
        return fCount;
    }

    public Object get(Object key) {
        purge();
        if (key == null) {
            throw new NullPointerException();
        }

        int hashCode = System.identityHashCode(key);
        // The mask keeps the index non-negative; a hash of -5 becomes 2147483643, which is bucket
        // 8 of 11.
        int index = (hashCode & 0x7FFFFFFF) % fTable.length;
        for (Entry e = fTable[index]; e != null; e = e.fNext) {
            if (e.keyEquals(key)) {
                return e.fValue;
            }
        }
        return null;
    }

    public Object put(Object key, Object value) {
        purge();
        if (key == null) {
            throw new NullPointerException();
        }

        if (value == null) {
            throw new NullPointerException();
        }

        int hashCode = System.identityHashCode(key);
        int index = (hashCode & 0x7FFFFFFF) % fTable.length;
        for (Entry e = fTable[index]; e != null; e = e.fNext) {
            // Replacing the value of an existing key leaves the count and table size unchanged.
            if (e.keyEquals(key)) {
                Object result = e.fValue;
                e.fValue = value;
                return result;
            }
        }
        // New entries go at the head of the chain, and the identity hash is kept so a later rehash
        // or purge can place the entry after its key is cleared.
        Entry newEntry = new Entry(hashCode, key, value, fTable[index]);
        fTable[index] = newEntry;
        fCount++;
        int fReducedTableLength = (fTable.length/4);
        // For example, 11 buckets allow 8 entries; the ninth new key moves the table to 23
        // buckets.
        if (fCount > (fTable.length * kLoadFactor)) {
            isRehashToReduceAllowed = true;
            rehash();
        }
        else if (isRehashToReduceAllowed && (fCount < fReducedTableLength)) {
            if (fReducedTableLength > kDefaultInitialCapacity) {
                rehash(fReducedTableLength);
            }
            else {
                rehash(kDefaultInitialCapacity);
            }
            isRehashToReduceAllowed = false;
        }
        return null;
    }

    public IdentityHashSet keySet() {
        purge();
        IdentityHashSet result = new IdentityHashSet();
        Entry e = null;
        for (int index = 0; index < fTable.length; index++) {
            for (e = fTable[index]; e != null; e = e.fNext) {
                // A key can be collected after the scan above, so a null referent is skipped
                // rather than added.
                Object o = e.get();
                if (o != null) {
                    result.add(o);
                }
            }
        }
        return result;
    }

    public Set entrySet() {
        purge();
        Set result = new HashSet();
        Entry e = null;
        for (int index = 0; index < fTable.length; index++) {
            for (e = fTable[index]; e != null; e = e.fNext) {
                Object o = e.get();
                if (o != null) {
                    // The entries themselves are returned, so their getKey() may later yield null.
                    result.add(e);
                }
            }
        }
        return result;
    }

    public Collection values() {
        purge();
        List result = new ArrayList(fCount);
        Entry e = null;
        for (int index = 0; index < fTable.length; index++) {
            for (e = fTable[index]; e != null; e = e.fNext) {
                // Every linked value is added, without checking the key.
                result.add(e.fValue);
            }
        }
        return result;
    }

    /**
     * Dropping the chains is all the reset needed, since there is no queue to drain.
     */
    public void clear() {
        for (int index = 0; index < fTable.length; index++) {
            fTable[index] = null;
        }
        fCount = 0;
    }

    public String toString() {
        purge();
        StringBuffer result = new StringBuffer("[WIHM: {");
        Entry e = null;
        for (int index = 0; index < fTable.length; index++) {
            for (e = fTable[index]; e != null; e = e.fNext) {
                result.append(e.get());
                result.append(":");
                result.append(e.fValue);
                result.append(",");
            }
        }
        result.append("}]");
        return result.toString();
    }

    /**
     * Increases the capacity of and internally reorganizes this
     * hashtable, in order to accommodate and access its entries more
     * efficiently.  This method is called automatically when the
     * number of keys in the hashtable exceeds this hashtable's capacity
     * and load factor.
     */
    private void rehash() {
        // For example, 11 becomes 23 and 23 becomes 47.
        rehash(fTable.length * 2 + 1);
    }

    /**
     * Moves the existing Entry objects into the new buckets using only their stored hashes, so
     * entries with cleared keys are carried over too.
     */
    private void rehash(int size) {
        Entry[] newTable = new Entry[size];
        for (int i = 0; i < fTable.length; i++) {
            Entry e = fTable[i];
            Entry nextE = null;
            while (e != null) {
                nextE = e.fNext;
                int newIndex = (e.hashCode() & 0x7FFFFFFF) % newTable.length;
                Entry newNext = newTable[newIndex];
                e.fNext = newNext;
                newTable[newIndex] = e;
                e = nextE;
            }
        }
        fTable = newTable;
    }

    public Object remove(Object key) {
        purge();
        // Found through the same bucket formula that put used to place the key.
        int hashCode = System.identityHashCode(key);
        int index = (hashCode & 0x7FFFFFFF) % fTable.length;
        Entry previous = null;
        for (Entry e = fTable[index]; e != null; e = e.fNext) {
            if (e.keyEquals(key)) {
                if (previous == null) {
                    fTable[index] = e.fNext;
                }
                else {
                    previous.fNext = e.fNext;
                }
                fCount--;
                return e.fValue;
            }
            previous = e;
        }
        return null;
    }

    private void purge() {
        // Visits every bucket on each call, so its cost grows with the table length even when
        // nothing has been collected.
        for (int i = 0; i < fTable.length; i++) {
            Entry currentEntry = fTable[i];
            if (currentEntry != null) {
                Entry nextEntry = null;
                do {
                    // The successor is read before the current entry may be unlinked, so the walk
                    // continues down the original chain.
                    nextEntry = currentEntry.fNext;
                    // A null referent means the collector has cleared the key, and only such
                    // entries are removed.
                    if (currentEntry.get( ) == null) {
                        purge(currentEntry);
                    }
                    currentEntry = nextEntry;
                } while (nextEntry != null);
            }
        }
    }

    private void purge(Entry entry) {
        // The stored hash leads back to the bucket being scanned, and the entry is then unlinked
        // by matching the reference itself.
        int hashCode = entry.hashCode();
        int index = (hashCode & 0x7FFFFFFF) % fTable.length;
        Entry previous = null;
        for (Entry e = fTable[index]; e != null; e = e.fNext) {
            if (e == entry) {
                if (previous == null) {
                    fTable[index] = e.fNext;
                }
                else {
                    previous.fNext = e.fNext;
                }
                fCount--;
                return;
            }
            previous = e;
        }
    }

    /**
     * A weak reference to the key with no queue, found only by the scan in purge.
     */
    public static final class Entry extends WeakReference {
        private final int fHashCode;
        Object fValue;
        Entry fNext;
    
        Entry(int hashCode, Object key, Object value,
              Entry next) {
            super(key);
            fHashCode = hashCode;
            fValue = value;
            fNext = next;
        }

        public int hashCode() {
            return fHashCode;
        }

        boolean keyEquals(Object key) {
            // Identity comparison, so a cleared entry never matches a non-null key.
            if (this.get() == key) {
                return true;
            }
            return false;
        }

        public Object getKey() {
            return super.get();
        }
        
        public Object getValue() {
            return fValue;
        }
    }
}
