package com.dorratra.util.adt;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This class allows you to look up canonical objects. It follows the Flyweight
 * Pattern, whose goal is to provide a single instance of an object that can be
 * used in many places; in particular this pattern is geared towards objects
 * that provide value semantics. With the Flyweight Pattern, you can put a copy
 * of an object in the pool and get back the copy in the pool; this provides a
 * single instance for all "equal" objects. This implementation will attempt to
 * clean the pool of entries not referenced as time goes on.
 */

public class CanonicalObjectPool
{
    /**
     * A special instance of table used for interning Strings.
     * 
     * The client can use this to get a canonical instance of a string
     */
    private static final CanonicalObjectPool sStringPool = new CanonicalObjectPool();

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

    public CanonicalObjectPool()
    {
        // The table starts at 4 slots with mask 3. Index = hashCode & mask, so the table size must
        // stay a power of two.
        fIndexMask = (1 << fEntryShiftSize) - 1;
        fEntries = new Entry[1 << fEntryShiftSize];
    }

    /**
     * Re-size the table.
     */

    private void growTable()
    {
        // Each growth doubles the table, e.g. 4 to 8 slots and mask 3 to 7.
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
                // Cleared references are dropped while rehashing, and fCount is corrected for
                // them.
                if (reference != null)
                {
                    hashCode = reference.hashCode();
                    // A surviving object's hash is recomputed here, so it must keep a stable
                    // hashCode while pooled.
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
            Entry entry = fEntries[i];
            Entry prior = null;
            Entry nxtEntry;

            while (entry != null)
            {
                if (entry.get() == null)
                {
                    nxtEntry = entry.getNext();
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
     * Looks up the specified object in the pool and returns the pooled
     * instance if found, otherwise it will add the supplied object and return it
     */

    public Object getCanonicalObject(Object inputObject)
    {
        // Compute hashcode once
        int hashCode = inputObject.hashCode();
        
        synchronized (this)
        {
            int index = hashCode & fIndexMask;
            Entry entry = fEntries[index];
            Entry prior = null;

            while (entry != null)
            {
                Object reference = entry.get();
                if (reference == null)
                {
                    // Cleared entries met on this chain are unlinked on the spot and not counted.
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
                    if (reference.hashCode() == hashCode && reference.equals(inputObject))
                    {
                        return reference;
                    }
                    else
                    {
                        prior = entry;
                        entry = entry.getNext();
                    }
                }
            }
    
            // Object is not currently in the pool, so add it
            Entry newEntry = new Entry(inputObject);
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
    
            return inputObject;
        }
    }

    /**
     * Returns list of all entries in the pool.
     */
    public Object[] toArray(Object[] returnArray)
    {
        // Runs without holding the lock, so it can race with insertions and growth. fCount is only
        // a capacity hint.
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
     * Class holding the actual object instances
     */
    private static class Entry extends WeakReference
    {
        private Entry fNext;

        public Entry(Object ref)
        {
            super(ref);
        }

        public Entry getNext()
        {
            return fNext;
        }

        public void setNext(Entry next)
        {
            fNext = next;
        }

    }

    /**
     * Client hook to get the single instance String entry for the string passed
     * in (a client might do this to put a really long string away for later
     * use).
     */
    public static String getCanonicalString(String s)
    {
        // Strings go through a shared, process-wide pool guarded by its own lock.
        return (String) sStringPool.getCanonicalObject(s);
    }
}
