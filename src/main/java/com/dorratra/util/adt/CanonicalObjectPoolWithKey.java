package com.dorratra.util.adt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This class allows you to look up canonical objects based on an object and an
 * associated key. If the found object also provides a the same hashcode then it
 * will be returned if cached. This addition to the Canonical Object Pool allows
 * a client to share the results of an expensive Object creation operation by
 * keying the object using a key derived from the canonical Object. Only the key
 * needs to be generated to check the cache.
 */

public class CanonicalObjectPoolWithKey
{
    /**
     * Table holding the actual objects
     */
    private Entry[] fEntries;

    /**
     * Defines how many bits the index mask needs to cover the number of
     * entries.
     */

    private int fEntryShiftSize = 2;

    /**
     * Defines the index table to cover the current number of entries
     */
    private int fIndexMask;

    /**
     * Number of table entries that may be stale or empty due to garbage
     * collection until the next table entry is cleaned
     */

    private int fCleanEntries = 0;

    /*
     * Number of entries in the table (note there may be entries that are
     * already defunct, but haven't been cleaned yet)
     */

    private int fCount;

    public CanonicalObjectPoolWithKey()
    {
        // The table starts at 4 slots with mask 3. Slots are chosen from the key's hash, not the
        // value's.
        fIndexMask = (1 << fEntryShiftSize) - 1;
        fEntries = new Entry[1 << fEntryShiftSize];
    }

    /**
     * Re-size the table.
     */

    private void growTable()
    {
        fEntryShiftSize++;
        fIndexMask = (1 << fEntryShiftSize) - 1;

        Entry[] oldtable = fEntries;
        fEntries = new Entry[1 << fEntryShiftSize];

        for (int i = 0; i < oldtable.length; i++)
        {
            int index;
            int hashCode;
            Entry entry = oldtable[i];
            Entry nxtEntry;

            while (entry != null)
            {
                nxtEntry = entry.getNext();
                Object reference = entry.get();
                // The key is held strongly, but the entry is kept only while its value is still
                // reachable.
                if (reference != null)
                {
                    // Rehashing uses the key's hash to match the slot lookup uses.
                    hashCode = entry.getKey().hashCode();
                    index = hashCode & fIndexMask;
                    entry.setNext(fEntries[index]);
                    fEntries[index] = entry;
                }
                else
                {
                    fCount--;
                }
                entry = nxtEntry;
            }
        }
    }

    /**
     * Walks entries contained in the table and removes references that have
     * been cleared (due to garbage collection of the actual values
     */
    private void cleanEntries()
    {
        for (int i = 0; i < fEntries.length; i++)
        {
            Entry prior = null;
            Entry entry = fEntries[i];
            while (entry != null)
            {
                if (entry.get() == null)
                {
                    Entry nxtEntry = entry.getNext();
                    if (prior == null)
                    {
                        fEntries[i] = nxtEntry;
                    }
                    else
                    {
                        prior.setNext(nxtEntry);
                    }
                    fCount--;
                    entry = nxtEntry;
                }
                else
                {
                    prior = entry;
                    entry = entry.getNext();
                }
            }
        }
    }
    
    /**
     * Rerurn the size of the canonical pool.
     */
    public int size()
    {
        // Purges cleared values first so the count reflects live entries only. This costs a full
        // table walk on every call.
        cleanEntries();
        return fCount;
    }

    /**
     * Looks up the object for the specified key in the pool. Returns null if
     * no entry is found; nothing is added.
     */

    public Object getCanonicalObject(Object key)
    {
        // A null value means lookup only; nothing is inserted on a miss.
        return getCanonicalObjectInternal(key, null);
    }

    /**
     * Looks up the specified object in the pool and add it if not presend. If
     * the value is null, no entry will be added. If the entry is a found it will
     * not be modified.
     * 
     * @return The canonical entry. Returns null if the entry is not found but a
     *         valid value has not been provided to be cached.
     */

    public Object getCanonicalObject(Object key, Object value)
    {
        return getCanonicalObjectInternal(key, value);
    }

    /**
     * Look up the entry matching the key and return a wrapper of the key and
     * value of the entry. If no entry is present, null will be returned.
     */
    public KeyValueWrapper getCanonicalObjectWrapper(Object key)
    {
        return getCanonicalObjectWrapperInternal(key, null);
    }

    /**
     * Add/edit the item in the cache and return a wrapper with the value and
     * key. If the value is null and the key has not canonical entry, null will
     * be returned.
     */
    public KeyValueWrapper getCanonicalObjectWrapper(Object key, Object value)
    {
        return getCanonicalObjectWrapperInternal(key, value);
    }

    /**
     * Nothing here is synchronized. Callers sharing a pool across threads must lock externally.
     */
    private Object getCanonicalObjectInternal(Object key, Object value)
    {
        // Compute hashcode once
        int hashCode = key.hashCode();
        int index = hashCode & fIndexMask;

        Entry entry = fEntries[index];
        Entry prior = null;

        while (entry != null)
        {
            Object reference = entry.get();
            if (reference == null)
            {
                Entry nxtEntry = entry.getNext();

                if (prior == null)
                {
                    fEntries[index] = nxtEntry;
                }
                else
                {
                    prior.setNext(nxtEntry);
                }
                fCount--;
                entry = nxtEntry;
            }
            else
            {

                // If the hashing of the two objects are equal, check the
                // equivalence of the objects
                Object entryKey = entry.getKey();
                // A found entry is returned unchanged even when a different value is supplied.
                if (entryKey.hashCode() == hashCode && entryKey.equals(key))
                {
                    return reference;
                }
                prior = entry;
                entry = entry.getNext();
            }
        }

        // A miss with no value returns null and leaves the table untouched.
        if (value == null)
        {
            return null;
        }

        // Object is not currently in the pool, so add it
        Entry newEntry = new Entry(key, value);
        newEntry.setNext(fEntries[index]);
        fEntries[index] = newEntry;
        fCount++;

        // Grow the table if needed
        if (fCount >> 2 > fIndexMask)
        {
            growTable();
        }

        // Clean the references if needed
        if ((fCleanEntries++ & ((fIndexMask << 3) | 7)) == ((fIndexMask << 3) | 7))
        {
            cleanEntries();
        }

        return value;
    }

    private KeyValueWrapper getCanonicalObjectWrapperInternal(Object key, Object value)
    {
        Object o = getCanonicalObject(key, value);
        if (o != null)
        {
            // The wrapper carries the caller's key, which is equal to but maybe not the same
            // instance as the stored key.
            return new KeyValueWrapper(key, o);
        }
        return null;
    }

    /**
     * Returns list of all entries in the pool.
     */
    public Object[] toArray(Object[] returnArray)
    {
        ArrayList results = new ArrayList(fCount);
        for (int i = 0; i < fEntries.length; i++)
        {
            Entry entry = fEntries[i];
            while (entry != null)
            {
                Object reference = entry.get();
                if (reference != null)
                {
                    results.add(reference);
                }
                entry = entry.getNext();
            }
        }
        return results.toArray(returnArray);
    }
    
    /**
     * Returns list of all entries in the pool that are accepted by the provided
     * filter.
     */
    public Object[] toArray(IObjectFilter filter, Object[] returnArray)
    {
        ArrayList results = new ArrayList(fCount);
        for (int i = 0; i < fEntries.length; i++)
        {
            Entry entry = fEntries[i];
            while (entry != null)
            {
                Object reference = entry.get();
                // filter must be non-null and is only asked about live values.
                if (reference != null && filter.matches(reference))
                {
                    results.add(reference);
                }
                entry = entry.getNext();
            }
        }
        return results.toArray(returnArray);
    }

    /**
     * Class holding the actual object instances
     */
    private static class Entry extends WeakReference
    {
        private Entry fNext;
        private final Object fKey;

        public Entry(Object key, Object ref)
        {
            super(ref);
            fKey = key;
        }

        public Entry getNext()
        {
            return fNext;
        }

        public Object getKey()
        {
            return fKey;
        }

        public void setNext(Entry next)
        {
            fNext = next;
        }
    }
}
