/*
 * Stores objects by reference identity: System.identityHashCode picks a bucket, and == decides
 * membership, so distinct objects that are equals() to each other are all kept. Each bucket is a
 * singly linked chain of Entry nodes, and add pushes each new node onto the chain's head. When the
 * count exceeds 0.75 times the table length, the table grows to twice its length plus one. The
 * iterator walks buckets in index order and follows each chain, stopping once it has returned
 * size() elements. Iterator.remove does nothing.
 */
package com.dorratra.util.adt;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A set that does not use the Object.equals() comparison as its
 * indicator of whether two elements are equal.
 * Instead it uses a (hashcode,== comparison) key.
 * Uses a basic bucket collision detection algorithm.
 */
public final class IdentityHashSet
{
    /**
     * With 11 buckets and a factor of 0.75, the ninth add makes the count 9, which exceeds 8.25,
     * so the table is rehashed to 23 buckets.
     */
    private static final int  kDefaultInitialCapacity = 11;
    private static final float kLoadFactor = 0.75f;

    private Entry []fTable;
    private int fCount;

    public IdentityHashSet()
    {
        this(kDefaultInitialCapacity);
    }
                
    public IdentityHashSet(int initialCapacity)
    {
        if (initialCapacity < 1)
            throw new IllegalArgumentException("Capacity must be positive: " + initialCapacity);
        fTable = new Entry[initialCapacity];
        fCount = 0;
    }


    public int size()
    {
        return fCount;
    }
    

    public boolean add(Object value)
    {
        int hashcode = System.identityHashCode(value);
        // Masking clears the sign bit so the modulo is never negative; for example, hashcode -5
        // masks to 2147483643, which mod 11 gives bucket 8. Null is allowed, because
        // identityHashCode(null) is 0, which maps to bucket 0.
        int index = (hashcode & 0x7FFFFFFF) % fTable.length;
        Entry e;
        for (e = fTable[index]; e != null; e = e.fNext)
        {
            // A match by identity means the object is already present, so the method returns false
            // and leaves the count and table unchanged.
            if (e.fValue == value)
            {
                return false;
            }
        }

        Entry oldE = fTable[index];
        Entry newEntry = new Entry(hashcode, value, oldE);
        fTable[index] = newEntry;

        fCount++;

        // The check runs after the increment, so growth happens on the add that pushes the count
        // over the threshold, not on the next add.
        if (fCount > fTable.length * kLoadFactor)
            rehash();

        return true;
    }


    public boolean remove(Object value)
    {
        int hashcode = System.identityHashCode(value);
        int index = (hashcode & 0x7FFFFFFF) % fTable.length;

        Entry previous = null;
        for (Entry e = fTable[index]; e != null; e = e.fNext)
        {
            if (e.fValue == value)
            {
                // A match at the head of the chain is unlinked by pointing the bucket at its
                // successor, and one further along by bypassing it from its predecessor. The table
                // never shrinks.
                if (previous == null)
                {
                    fTable[index] = e.fNext;
                }
                else
                {
                    previous.fNext = e.fNext;
                }
                fCount--;
                return true;
            }
            previous = e;
        }
        return false;
    }


    public boolean contains(Object value)
    {
        int hashcode = System.identityHashCode(value);
        int index = (hashcode & 0x7FFFFFFF) % fTable.length;

        for (Entry e = fTable[index]; e != null; e = e.fNext)
        {
            if (e.fValue == value)
            {
                return true;
            }
        }
        return false;
    }

    private void rehash()
    {
        // Create a new entry table!
        Entry []newTable = new Entry[(2 * fTable.length)+1];

        // Go through all the entries in the old table, moving them into the new
        // table.
        for (int i = 0; i < fTable.length; i++)
        {
            Entry e = fTable[i];
            Entry nextE = null;
            while (e != null)
            {
                // Get the next entry here...
                nextE = e.fNext;

                // Uses the hashcode stored in the entry instead of recomputing it, and reuses the
                // existing Entry objects. Each chain comes out in reverse order in its new bucket.
                int newIndex = (e.fHashcode & 0x7FFFFFFF) % newTable.length;

                // Tuck this entry at the beginning of the linked list.
                Entry newNext = newTable[newIndex];
                e.fNext = newNext;
                newTable[newIndex] = e;

                // Move onto the next entry.
                e = nextE;
            }
        }

        fTable = newTable;
    }


    public Iterator iterator()
    {
        return new IdentityHashSetIterator();
    }

    private final static class Entry
    {
        private Entry(int hashcode, Object value, Entry next)
        {
            fHashcode=hashcode;
            fValue=value;
            fNext=next;
        }

        final int fHashcode;
        final Object fValue;

        Entry fNext;
    }

    private class IdentityHashSetIterator implements Iterator
    {
        /**
         * currentPos is the next bucket to scan, lastEntry is the node last returned, and visited
         * counts returned elements against the set's live size().
         */
        private int currentPos = 0;
        private Entry lastEntry;
        private int visited = 0;
        
        public boolean hasNext()
        {
            if(visited < size() && (currentPos < fTable.length || (lastEntry != null && lastEntry.fNext != null)))
            {
                return true;
            }
            return false;
        }

        public Object next()
        {
            if(visited < size() && (currentPos < fTable.length || (lastEntry != null && lastEntry.fNext != null)))
            {
                Entry entry = null;
                // Continues along the current chain first. Only when that chain ends does the loop
                // below scan forward for the next non-empty bucket.
                if(lastEntry != null)
                {
                    entry = lastEntry.fNext;
                }

                while(entry == null && currentPos < fTable.length)
                {
                    entry = fTable[currentPos];
                    currentPos++;
                }

                if(entry != null)
                {
                    lastEntry = entry;
                    visited++;
                    return entry.fValue;
                }

                // Reached when visited is still below size() but no further entry exists in the
                // remaining buckets.
                throw(new RuntimeException("Logic Error"));
            }

            throw(new NoSuchElementException());
        }

        public void remove()
        {
            // Removal through the iterator is not supported; does nothing.
        }
    }
}
