/*
 * Keeps key-value pairs in a chained hash table whose entries are weak references to their keys,
 * so the table does not keep a key alive, and the entry is dropped once the collector clears it.
 * Keys are placed by System.identityHashCode and matched with ==, so two equal but distinct
 * objects are separate keys. The collector enqueues cleared entries on the shared reference queue.
 * Every public method except clear first drains that queue through purge(), so those entries are
 * unlinked and no longer counted. put grows the table past the load factor, and after a growth it
 * may shrink the table again.
 */
package com.dorratra.util.adt;

import java.lang.ref.ReferenceQueue;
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
 * @see java.lang.ref.ReferenceQueue
 * @see java.lang.ref.Reference
 * @see com.dorratra.util.adt.WeakIdentityKey
 */
public final class WeakIdentityHashMap {

    /**
     * Also the floor for shrinking: put never shrinks the table below this many buckets.
     */
    private static final int kDefaultInitialCapacity = 11;
    private static final float kLoadFactor = 0.75f;

    /**
     * Every Entry is registered here at creation, so the collector enqueues the Entry object
     * itself once its key is cleared.
     */
    private final ReferenceQueue fReferenceQueue;
    private Entry[] fTable;
    /**
     * Number of entries still linked into the chains; purge and remove decrement it only when they
     * actually unlink an entry.
     */
    private  int fCount;
    /**
     * Set by a growth and cleared by a shrink, so the table shrinks at most once per growth and
     * never before the first growth.
     */
    private volatile boolean isRehashToReduceAllowed;


    public WeakIdentityHashMap() {
        this(kDefaultInitialCapacity);
    }

    public WeakIdentityHashMap(int initialCapacity) {
        if (initialCapacity < 1) {
            throw new IllegalArgumentException("Capacity must be positive: " +
                                               initialCapacity);
        }
        fReferenceQueue = new ReferenceQueue();
        fTable = new Entry[initialCapacity];
        fCount = 0;
    }

    public int size() {
        // Collected keys are unlinked first, so the returned count excludes entries the collector
        // has already enqueued.
        purge();
        return fCount;
    }

    public Object get(Object key) {
        purge();
        if (key == null) {
            throw new NullPointerException();
        }

        int hashCode = System.identityHashCode(key);
        // The mask clears the sign bit so the modulo is never negative; for example, a hash of -5
        // masks to 2147483643, which lands in bucket 8 of 11.
        int index = (hashCode & 0x7FFFFFFF) % fTable.length;
        for (Entry e = fTable[index]; e != null; e = e.fNext) {
            // A cleared entry's get() returns null, so it can never match the non-null key being
            // looked up.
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
            // An existing mapping keeps its Entry and hash; only the value is replaced, and the
            // count and table size stay unchanged.
            if (e.keyEquals(key)) {
                Object result = e.fValue;
                e.fValue = value;
                return result;
            }
        }
        // The new entry is pushed onto the head of its chain, with its hash stored because the key
        // may later be cleared.
        Entry newEntry = new Entry(hashCode, key, value, fTable[index], fReferenceQueue);
        fTable[index] = newEntry;
        fCount++;
        int fReducedTableLength = (fTable.length/4);
        // With 11 buckets the limit is 8.25, so the ninth new key triggers a rehash to 23 buckets,
        // and the eighteenth key triggers one to 47.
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
                // An entry whose key was cleared but not yet enqueued is still linked, so get()
                // can return null here and that entry is skipped.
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
                    // The Entry objects themselves are collected, with their stored identity hash
                    // as the hash code.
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
                // Values are taken from every linked entry without reading the key.
                result.add(e.fValue);
            }
        }
        return result;
    }

    /**
     * Entries already on the reference queue stay there; a later purge finds no match for them in
     * the chains and leaves the count untouched.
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
        // The length doubles plus one, for example 11 to 23 to 47, which keeps it odd.
        rehash(fTable.length * 2 + 1);
    }

    /**
     * Reuses the existing Entry objects, pushing each onto the head of its new bucket's chain, so
     * entries whose keys are already cleared move along too, since placement uses only the stored
     * hash.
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
        int hashCode = System.identityHashCode(key);
        // Same bucket formula as get and put, so the key is looked for in the chain where put
        // placed it.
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

    /**
     * poll() never blocks, so this unlinks only the entries the collector has enqueued so far.
     */
    private void purge() {
        int nPurged = 0;
        for (Entry entry = (Entry)fReferenceQueue.poll();
             entry != null;
             entry = (Entry)fReferenceQueue.poll()) {
            purge(entry);
            nPurged++;
        }
    }

    private void purge(Entry entry) {
        // The referent is already cleared, so the bucket comes from the hash stored at creation;
        // the entry is matched by reference, and if it is no longer linked nothing changes.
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
     * The entry is itself the weak reference to its key, so one object serves as the chain node,
     * the holder of the mapping and the item delivered by the queue.
     */
    public static final class Entry extends WeakReference {
        private final int fHashCode;
        Object fValue;
        Entry fNext;
    
        Entry(int hashCode, Object key, Object value,
              Entry next, ReferenceQueue queue) {
            super(key, queue);
            fHashCode = hashCode;
            fValue = value;
            fNext = next;
        }

        public int hashCode() {
            return fHashCode;
        }

        boolean keyEquals(Object key) {
            // Compares by identity only; equals() on the key is never called.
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
