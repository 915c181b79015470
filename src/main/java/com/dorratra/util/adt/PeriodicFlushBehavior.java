package com.dorratra.util.adt;

import com.dorratra.util.heartbeat.ITimestampedRunnable;

import java.util.ArrayList;

/**
 * Runs IFlushable_flush on every registered item each time the heartbeat fires, in the order they
 * were added.
 */
public class PeriodicFlushBehavior implements ITimestampedRunnable {
   
   
   /**
    * List of IFlushable objects
    */
   private final ArrayList fFlushables = new ArrayList();
   
   
   /**
    * Lock object for accessing the flushables
    */
   private final Object fLock = new Object();
   
   
   
   
   
   
   public PeriodicFlushBehavior(final IFlushable[] items) {
      
      
      for (int x = 0; x < items.length; x++) {
         fFlushables.add(items[x]);
      }
   }
   
   
   /**
    * Hook to add to a heartbeat behavior
    */
   public void ITimestampedRunnable_execute(final long unused) {
      
      // Holding fLock for the whole pass means add and remove called from other threads wait until
      // every item has been flushed.
      synchronized (fLock) {
         for (int x = 0; x < fFlushables.size(); x++) {
            ((IFlushable)fFlushables.get(x)).IFlushable_flush();
         }
      }
   }
   
   
   /**
    * Adds an item to the flush list
    */
   public void add(final IFlushable item) {
      
      synchronized (fLock) {
         fFlushables.add(item);
      }
   }
   
   
   
   /**
    * Removes an item from the flush list
    */
   public void remove(final IFlushable item) {
      
      synchronized (fLock) {
         fFlushables.remove(item);
      }
   }
}
