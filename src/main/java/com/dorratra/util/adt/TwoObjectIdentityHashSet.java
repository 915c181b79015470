package com.dorratra.util.adt;

/**
 *
 * A set of object pairs compared by identity. The pairs are stored in a
 * chained hash table that is rehashed into a larger table once the
 * load factor is exceeded.
 *
 */
public final class TwoObjectIdentityHashSet {
   
   
   /**
    * The default initial capacity
    */
   private static final int kDefaultInitialCapacity = 11;
   
   
   /**
    * The load factor for this HashMap.  After the percentage of used nodes is equal
    * to the kLoadFactor, we rehash.
    */
   private static final float kLoadFactor = 0.75F;
   
   
   /**
    * The table from which data is queried.
    */
   private Entry[] fTable;
   
   
   /**
    * The number of objects in the collection
    *
    * @dbc invariant 0 <= fCount
    */
   private int fCount;
   
   
   
   
   
   public TwoObjectIdentityHashSet() {
      this(kDefaultInitialCapacity);
      
   }
   
   
   
   public TwoObjectIdentityHashSet(final int initialCapacity) {
      
      if (initialCapacity < 1) {
         throw new IllegalArgumentException("Capacity must be positive: " + initialCapacity);
      }
      
      fTable = new Entry[initialCapacity];
      fCount = 0;
   }
   
   
   
   /**
    * Get the number of elements in this collection
    */
   public int size() {
      return fCount;
   }
   
   
   
   
   /**
    * Add an object to this collection if there is not one here yet
    *
    * @param value1 the first value to add
    * @param value2 the second value to add
    *
    * @return true if the object was not in the collection already; false otherwise
    */
   public boolean add(final Object value1, final Object value2) {
      
      // 1st - check to make sure that the pair is not here yet
      final int hashcode = System.identityHashCode(value1) + System.identityHashCode(value2);
      // Masking off the sign bit keeps the index from going negative when the sum of the two hash
      // codes overflows.
      final int index = (hashcode & 0x7FFFFFFF) % fTable.length;
      
      Entry e;
      for (e = fTable[index]; e != null; e = e.fNext) {
         
         // Pairs are ordered: (a, b) and (b, a) land in the same bucket but are different entries.
         if (e.fValue1 == value1 && e.fValue2 == value2) {
            return false;
         }
      }
      
      // the pair isn't there--add it
      e = fTable[index];
      final Entry newEntry = new Entry(hashcode, value1, value2, e);
      fTable[index] = newEntry;
      fCount++;
      
      // With the default 11 slots, the 9th entry pushes the count above 8.25 and the table is
      // rehashed to 23 slots.
      if (fCount > (fTable.length * kLoadFactor)) {
         rehash();
      }
      return true;
   }
   
   
   
   
   
   
   /**
    * Remove an object from this collection if present
    *
    * @param value1 the first value to search on
    * @param value2 the second value to search on
    *
    * @return true if the object was in the collection and was removed; false otherwise
    */
   public boolean remove(final Object value1, final Object value2) {
      
      final int hashcode = System.identityHashCode(value1) + System.identityHashCode(value2);
      final int index = (hashcode & 0x7FFFFFFF) % fTable.length;
      Entry previous = null;
      for (Entry e = fTable[index]; e != null; e = e.fNext) {
         
         if (e.fValue1 == value1 && e.fValue2 == value2) {
            
            if (previous == null) {
               fTable[index] = e.fNext;
            }
            else {
               previous.fNext = e.fNext;
            }
            fCount--;
            return true;
         }
         
         previous = e;
      }
      
      return false;
   }
   
   
   
   /**
    * Determine if an object is present in this collection
    *
    * @param value1 the first value to search on
    * @param value2 the second value to search on
    *
    * @return true if the object was in the collection; false otherwise
    */
   public boolean contains(final Object value1, final Object value2) {
      
      final int hashcode = System.identityHashCode(value1) +System.identityHashCode(value2);
      final int index = (hashcode & 0x7FFFFFFF) % fTable.length;
      for (Entry e = fTable[index]; e != null; e = e.fNext) {
         
         if (e.fValue1 == value1 && e.fValue2 == value2) {
            return true;
         }
      }
      
      return false;
   }
   
   
   
   /**
    * Moves all entries into a table of twice the size plus one
    */
   private void rehash() {
      
      final Entry[] newTable = new Entry[fTable.length * 2 + 1];
      
      for (int i = 0; i < fTable.length; i++) {
         
         Entry e = fTable[i];
         
         Entry nextE = null;
         
         while (e != null) {
            
            nextE = e.fNext;
            
            // The index is computed from the stored hashcode, so the values' identity hash codes
            // are not computed again. Entries are pushed onto the front of their new chains.
            final int newIndex = (e.fHashcode & 0x7FFFFFFF) % newTable.length;
            
            final Entry newNext = newTable[newIndex];
            e.fNext = newNext;
            newTable[newIndex] = e;
            
            e = nextE;
         }
      }
      
      fTable = newTable;
   }
   
   
   
   
   /**
    * An entry holding a pair of values and its hashcode.
    * Collisions are handled in a chained manner off of the first entry of a slot
    */
   private static final class Entry {
      
      
      private Entry(
                    final int hashcode,
                    final Object value1,
                    final Object value2,
                    final Entry next) {
         
         fHashcode = hashcode;
         fValue1 = value1;
         fValue2 = value2;
         fNext = next;
      }
      
      
      
      
      
      /**
       * The Hashcode of this node, kept so it need not be recomputed when rehashing
       */
      final int fHashcode;
      
      
      
      /**
       * The value of the first element in the object being stored
       */
      final Object fValue1;
      
      
      /**
       * The value of the second element in the object stored -- together, fValue1 and fValue2
       * are unique in this data structure
       */
      final Object fValue2;
      
      
      /**
       * The next Entry (for chaining)
       */
      Entry fNext;
   }
}
