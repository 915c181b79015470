package com.dorratra.util.adt;

import com.dorratra.util.IComparer;

import java.lang.reflect.Array;

/**
 * A priority queue is a data structure that allows the user to get the object with the highest
 * priority (i.e. lowest value according to the comparer) at any time.
 *
 * The queue is implemented as a binary heap stored in an array.
 */
public class PriorityQueue {
   
   
   /** 
    * How many slots are added to the internal array when it has to grow
    */
   private static final int kAllocationIncrement = 5;
  
  
   /**
    * This is the internal comparer object that determines the ordering algorithm for the entire
    * priority queue
    */
   private final IComparer fComparer;


   /**
    * An array of the objects in the queue. We represent the complete binary tree as 
    * a linear array, the left child of a node is stored at location 2*location; the 
    * right child of a node at location 2*location + 1; the parent of a child at
    * location/2. We treat the tree as 1-indexed, so we ignore location 0, and add
    * a space at the end for safety (so that no matter how much you're removing, 
    * and how unbalanced it is, your array doesn't have to be rebuilt while
    * removing)
    */
   private Object[] fQueue;    
   
   /**
    * The current number of nodes in the heap
    */ 
   private int fNumObjects;
  
  
   /**
    * Creates an empty queue with the default initial size
    */
   public PriorityQueue(final IComparer comparer) {
      this(comparer, 0);
   }

   /**
    * The array gets two extra slots: slot 0 stays unused so the tree can be 1-indexed, and one
    * spare slot is kept at the end.
    */
   public PriorityQueue(final IComparer comparer, int sizeToAllocate) {
      fComparer = comparer;
      fQueue = new Object[sizeToAllocate + 2]; // ignore location 0, and one more drop in the bucket
      fNumObjects = 0; 
   }

    
    
   /**
    * Insert the object into the queue
    */
   public void insert(final Object obj) {
      fNumObjects++; 

      // Grows by kAllocationIncrement once the count reaches length - 1, which always leaves slot
      // fNumObjects + 1 inside the array and null. For example, with length 7, adding the 6th
      // object grows the array to 12.
      if (fNumObjects == fQueue.length - 1) {  // 1 for leading space-holder, 1 for trailing array insurance, 1 for fenceposting
         
         final Object[] temp = new Object[fQueue.length + kAllocationIncrement];
         System.arraycopy(fQueue, 0, temp, 0, fQueue.length);
         fQueue = temp;
      }
	    
      fQueue[fNumObjects] = obj;    // Put the new node at the next empty location
      balanceUp(fNumObjects);      // Bubble up so the new node is inserted properly
   }

   
   /**
    * Removes a specific target object from the PriorityQueue if it is present
    * @param target object to remove from the queue
    * @return whether or not we were successful in removing an object
    */
   public boolean remove(final Object target) {
      boolean found = false;
      int index;
      
      // find the target from the queue; ignore 0 because of our 0-filler and the purpose of the queue
      for (index = 1; index <= fNumObjects; index++) {
         // Matches with the comparer's equalTo and not with equals, so which object counts as a
         // match depends on the comparer.
         if (fComparer.equalTo(fQueue[index], target)) {  // same object (don't trust equals)
            found = true;
            
            // stop here so that index keeps the position of the target
            break;
         }
      }
      
      if (!found) {
         return false;
      }
      
      // at this point: 1 <= index <= fNumObjects;
      
      // target is the last element: just clear it out (no balancing needed)
      if (index == fNumObjects) {
         fQueue[fNumObjects] = null;
         fNumObjects--;
         
         return true;
      }
      
      // otherwise move the last element into the target's slot and rebalance
      fQueue[index] = fQueue[fNumObjects]; 
      fQueue[fNumObjects] = null; // clear it
      
      fNumObjects--;
      
      // When the moved last element ranks after the removed target, it can only need to sink;
      // otherwise it can only need to rise.
      if (fComparer.lessThan(target, fQueue[index])) {  //moved downwards
         balanceDown(index);
      }
      else {  //moved upwards or standing still (moving between equal values)
         balanceUp(index);
      }
      
      return true;
   }
   
   
   /**
    * If potential is in the PriorityQueue, then return true; otherwise return false
    * @param potential object to search for
    * @return whether or not this object is in the queue
    */
   public boolean contains(final Object potential) {
      // Unlike remove, this test uses equals and not the comparer, so the two methods can disagree
      // on whether an object is present.
      if (potential == null) {
         return false;
      }
      
      for (int x = 1; x <= fNumObjects; x++) {
         
         if (fQueue[x] != null) {
            if (potential.equals(fQueue[x])) {
               return true;	
            }
         }
      }
	
      return false;
   }
   
 
   
   /**
    * Returns and removes the top element in priority, or null if queue is empty
    * @return top element of queue
    */
   public Object dequeue() {
      if (isEmpty()) {
         return null;
      }
      else {
         final Object temp = fQueue[1];
         // Moving the last leaf to the root and then sinking it keeps the tree complete, so slots
         // 1..fNumObjects stay filled with no gaps.
         fQueue[1] = fQueue[fNumObjects];   // Place the last one in the top spot 
         fQueue[fNumObjects] = null;   // clear it (to help garbage collector)
                  
         fNumObjects--;
         balanceDown(1);
	    
         return temp;
      }  
   }
   
   /**
    * Rebalances the queue
    */
   public void rebalance() {
      // This only sinks the root, so it repairs the order after the top element's priority has
      // gone down, but not after a change deeper in the tree.
      balanceDown(1);
   }


   /**
    * Returns true if queue is empty, false otherwise
    * @return are we empty?
    */
   public boolean isEmpty() {
      return (fNumObjects == 0);
   }


  /**
   * Returns the number of elements in the priority queue
   * @return number of elements in the queue
   */
   public int getSize() {
      return fNumObjects;
   }

   
   /**
    * Returns top element, or null if queue is empty
    * @return top element, or null if empty
    */
   public Object peek() {
      if (!isEmpty()) {
         return fQueue[1];
      }
      
      return null;
   }
      
   
   /**
    * Copies the current number of elements in the PriorityQueue into an Object[]
    * @return an Object[] of the current populated elements of the PriorityQueue
    */
   public Object[] toArray() {
      
      final Object[] all = new Object[fNumObjects];
      
      System.arraycopy(fQueue, 1, all, 0, fNumObjects);
      
      return all;
   }
   
   
   
   public Object[] toArray(final Object[] typedCandidateArray) {
      
      // The result takes its element type from the argument array, which is never filled itself.
      // An element that does not match that type raises ArrayStoreException.
      final Object[] result = (Object[])Array.newInstance(typedCandidateArray.getClass().getComponentType(), fNumObjects);
      
      System.arraycopy(fQueue, 1, result, 0, fNumObjects);
      
      return result;
   }
   
   
   
   
   
  /**
   * The node at location is assumed to be sitting in place of a node that was removed.
   * This algorithm makes sure that the node at location and all nodes above it go where they belong
   */
   private void balanceUp(final int location) { 
      
      if (location == 1) { 
         return;  // We're at the top of the whole shebang....nothing to do...
      }
      
      // Integer division gives the parent slot. For example, slots 6 and 7 both have parent 3.
      if (fComparer.lessThan(fQueue[location], fQueue[location/2])) {//floor(location/2) 
	  
         swap(location, location/2);//floor(location/2)
         balanceUp(location/2);//floor(location/2) 
      }
      
   }
  
  
   /**
    * Take <b>location</b> and place him in the appropriate location moving down
    * @param location position to bubble within the tree (one-indexed)
    */
   private void balanceDown(final int location) {
      if (2*location > fNumObjects) {
         return;  //We don't have any kids.... nothing to do...
      }

      final int compareTo;
      // A null right child means the node has only a left child. The slot is always inside the
      // array, because there is always a spare slot past fNumObjects.
      if ( (fQueue[2*location + 1] == null) || (fComparer.lessThan(fQueue[2*location], fQueue[2*location+1])) ) {
         compareTo = (2*location);
      }
      else {
         compareTo = (2*location + 1);
      }
      
      // Swaps only when the child is strictly less, so equal keys stop the sinking early.
      if (fComparer.lessThan(fQueue[compareTo], fQueue[location])) {  // Need to move the smaller child up
         swap(compareTo, location);
         balanceDown(compareTo);  //recursively bubble this one down..
      }
   }
  
  
   /**
    * This method takes two locations in the queue and swaps them
    */
   private void swap(final int x, final int y) {
      
      final Object temp = fQueue[x];
      fQueue[x] = fQueue[y];
      fQueue[y] = temp;
   }
}
