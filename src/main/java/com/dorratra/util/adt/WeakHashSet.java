/*
 * Keeps a set as the keys of a WeakHashMap, each mapped to one shared marker, so members are held
 * weakly and may drop out, changing size and contents, once nothing else strongly reaches them.
 */
package com.dorratra.util.adt;

import com.dorratra.wilyassert.UnimplementedException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public final class WeakHashSet {
   private final WeakHashMap fInternalMap;
   
   public WeakHashSet(){
      fInternalMap = new WeakHashMap();
   }
   /**
    * Copies the other set's current entries into a new map, so later changes to either set do not
    * reach the other.
    */
   public WeakHashSet(final WeakHashSet t){
      fInternalMap = new WeakHashMap(t.fInternalMap);
   }
   public Set entrySet(){
      return fInternalMap.entrySet();
   }
   public Set keySet(){
      return fInternalMap.keySet();
   }
   private static final Object kPRESENT = new Object();
   public boolean isEmpty(){
      return fInternalMap.isEmpty();
   }
   public int size(){
      return fInternalMap.size();
   }

   public boolean remove(final Object o){
      
      // Only add stores kPRESENT, so a match means the object was a member; an absent key gives
      // null and false.
      if(fInternalMap.remove(o) == kPRESENT){
         return true;
      }
      return false;
   }
   public boolean add(final Object o){
      // put returns the previous value, null only when the key was absent, so adding an existing
      // member returns false.
      if(fInternalMap.put(o,kPRESENT) == null){
         return true;
      }
      return false;
   }
   public boolean addAll(final Collection c){
      throw new UnimplementedException("Not a supported method");
   }

   
   public void clear(){
         fInternalMap.clear();
   }
 
   public boolean contains(final Object o){
         return fInternalMap.containsKey(o);
   }
 
   public boolean containsAll(final Collection c){
      throw new UnimplementedException("Not a supported method");
   }

   
   public boolean equals(final Object o){
      // Compares the inner maps, so two WeakHashSet objects holding the same keys are equal to
      // each other through this method.
      return o instanceof WeakHashSet && fInternalMap.equals(((WeakHashSet) o).fInternalMap);
   }
   public int hashCode(){
      return fInternalMap.hashCode();
   }
   public Iterator iterator(){
      return fInternalMap.keySet().iterator();
   }
   
}
