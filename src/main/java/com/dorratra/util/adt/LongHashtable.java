package com.dorratra.util.adt;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A hash table with long keys.
 */
public final class LongHashtable {
	/**  
	 * table used for storing the values 
	 */
	private Entry[] fTable;
	private int fCount;

	/** 
	 * default initial capacity 
	 */
	private static final int kDefaultInitialCapacity = 11;

	/** 
	 * default load factor 
	 */
	private static final float kLoadFactor = 1.0F;

	/**
	 * Constructs a new hashtable with kDefaultInitialCapacity.
	 */
	public LongHashtable() {
		this(kDefaultInitialCapacity);
	}

	/**
	 * Constructs a new hashtable with the given initial capacity.
	 *
	 * @param initialCapacity positive initial capacity
	 */
	public LongHashtable(int initialCapacity) {

		if (initialCapacity < 1) {
			throw new IllegalArgumentException("Capacity must be positive: " + initialCapacity);
		}		

		fCount = 0;
		fTable = new Entry[initialCapacity];
	}

	/**
	 * Gets the current number of items in the hashtable.
	 */
	public synchronized int getSize() {
		return fCount;
	}

	/**
	 * Puts the given value in the hashtable with the given key.
	 *
	 * @param key key to associate with the given value
	 * @param value value to put in the hashtable
	 */
	public synchronized void put(long key, Object value) {
		// Keys are shifted by one; get applies the same shift, so stored keys never equal the
		// caller's keys. Long.MAX_VALUE wraps to Long.MIN_VALUE.
		key += 1;
		// Makes sure the key is not a duplicate
		int index = (int)(key & 0x7FFFFFFF) % fTable.length;
		for (Entry e = fTable[index] ; e != null ; e = e.fNext) {
			if (e.fKey == key) {
				e.fValue = value;
				return;
			}
		}

		// Create a new entry
		Entry e = fTable[index];
		Entry newEntry = new Entry(key, value, e);
		fTable[index] = newEntry;

		// Rehash the table if the fCount exceeds the maximum fCount
		if (++fCount > (fTable.length * kLoadFactor)) {
			rehash();
		}
	}

	/**
	 * Gets the objet from the hashtable with the given key.
	 *
	 * @param key key of the value to get from the hashtable
	 * @return the value associated with the given key
	 */
	public synchronized Object get(long key) {
		// Reads under the lock; key -1 maps to shifted key 0.
		key += 1;
		// The table is read into a local once, so a concurrent rehash swapping fTable cannot mix
		// two tables in one lookup.
		Entry[] table = fTable;
		int index = (int)(key & 0x7FFFFFFF) % table.length;

		if (key == 0) {
			synchronized (this) {
				for (Entry e = table[index] ; e != null ; e = e.fNext) {
					if (e.fKey == key) {
						return e.fValue;
					}		
				}
				return null;
			}
		}

		for (Entry e = table[index] ; e != null ; e = e.fNext) {
			if (e.fKey == key) {
				return e.fValue;
			}		
		}
		return null;
	}

	/**
	 * Grows the table and redistributes the existing entries.
	 */
	private void rehash() {

		// New size is 2n+1, keeping the length odd: 11, 23, 47.
		Entry[] newTable = new Entry[fTable.length * 2 + 1];
  
		for (int i = 0; i < fTable.length; i++) {
		
			Entry e = fTable[i];
			Entry nextE = null;
			   
			while (e != null) {

				// We need to hold on to this
				nextE = e.fNext;

				// Link the entry into the new table
				int newIndex = (int)(e.fKey & 0x7FFFFFFF) % newTable.length;
				Entry newNext = newTable[newIndex];
				e.fNext = newNext;
				newTable[newIndex] = e;

				// Run through the rest of the old hashtable
				e = nextE;
			}

		}

		fTable = newTable;
	}

	/**
	 * Gets an enumeration of the values in the hashtable.
	 */
	public synchronized Enumeration elements() {
		// Walks the table array captured now; entries added after a later rehash are not seen.
		return new HashtableEnumerator(fTable);
	}

	/**
	 * Hashtable entry inner class used for adding 
	 * to the hashtable.
	 */
	private static final class Entry {

		/**  
		 * key to which the value is associated 
		 */
		long fKey;

		/**  
		 * value associated with the key 
		 */
		Object fValue;

		/**  
		 * reference to the next entry 
		 */
		Entry fNext;

		/**
		 * Entry constructor.
		 *
		 * @param key the key to the hashtable entry
		 * @param val the value of the hashtable entry
		 * @param next the reference to the next entry in the hashtable
		 */
		private Entry(long key, Object val, Entry next) {
			fKey = key;
			fValue = val;
			fNext = next;
		}
	}

	/**
	 * Enumeration inner class used for getting the values of the hashtable.
	 */
	private static final class HashtableEnumerator implements Enumeration {

		/**  
		 * index into the table  
		 */
		int fIndex;

		/**
		 * Table of entries 
		 */
		Entry[] fTableSnapshot;

		/**
		 * Entry in the hashtable 
		 */
		Entry fEntry;				

		/**
		 * Enumerator over the given table.
		 *
		 * @param table table of entries to enumerate
		 */
		HashtableEnumerator(Entry[] table) {
			fTableSnapshot = table;
			fIndex = table.length;
		}

		/**
		 * Determines whether the hashtable has more entries or not.
		 *
		 * @return true if it has more elements and false if not
		 */
		public boolean hasMoreElements() {
			// Look in the current entry list
			if (fEntry != null) {
				return true;
			}

			// Look for the next non-null entry list
			while (fIndex-- > 0) {
				if ((fEntry = fTableSnapshot[fIndex]) != null) {
					return true;
				}
			}					
  
			// All done!
			return false;
		}

		/**
		 * Gets the next element in the hashtable.
		 *
		 * @return an object representing the next element in the 
		 *         hashtable
		 * @throws NoSuchElementException if there are no more elements
		 */
		public Object nextElement() {
			// Look in the current entry list
			if (fEntry == null) {
				while (fIndex-- > 0) {
					if ((fEntry = fTableSnapshot[fIndex]) != null) {
						break;
					}
				}					
			}
    
			if (fEntry != null) {
				Entry e = fEntry; 
				fEntry = e.fNext;
				return e.fValue;
			}
			throw new NoSuchElementException("HashtableEnumerator");
		}
	}
}
