/*
 * Caps a concurrent linked queue by a counter that is reserved before each add; removals made
 * through the queue's iterator also lower the counter, so it tracks how many items are held.
 */
package com.dorratra.util.adt;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class QueueWrapper {
   
   final int fMaxSize;
   
   public QueueWrapper(int maxSize){
      fMaxSize = maxSize;
   }
   
   final AtomicInteger estimateCount = new AtomicInteger();
   final ConcurrentLinkedQueue list = new ConcurrentLinkedQueue();
   
   public int offer(Object obj){
      // Reserves a slot first: with fMaxSize 2 and two items held, the count goes to 3, the add is
      // refused, and 2 is returned.
      int estimate = estimateCount.incrementAndGet();
      if(estimate <= fMaxSize){
         list.offer(obj);
      } else {
         estimate = estimateCount.decrementAndGet();
      }
      
      return estimate;
   }
   
   public void removeCurrentInIterator(Iterator<?> i){
      try {
         i.remove();
         estimateCount.decrementAndGet();
      }
      catch (IllegalStateException e) {}
     
   }
   
   public Iterator<?> iterator(){
      return list.iterator();
   }
   
   public int size(){
      return list.size();
   }
   
   public int getEstimateSize(){
      return estimateCount.get();
   }

}
