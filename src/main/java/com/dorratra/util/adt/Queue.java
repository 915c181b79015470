package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Array;

/**
 *
 * An unbounded, non-blocking queue
 *
 */
public class Queue {
   
   
   /**
    * Debugging feature identifier - grow
    */
   public static final String kQueueLogGrowth = "com.dorratra.util.adt.Queue.log.growth";
   
   
   /**
    * Debugging feature identifier - shrink
    */
   public static final String kQueueLogShrink = "com.dorratra.util.adt.Queue.log.shrink";
   

   /**
    * Local feedback implementor
    */
   private final IModuleFeedbackChannel fFeedback;


   /**
    * Pointer to the head of the Queue
    */
   private QueueNode fHead;


   /**
    * Pointer to the tail of the Queue
    */
   private QueueNode fTail;


   /**
    * Current size of the Queue
    *
    * @dbc invariant fSize >= 0
    */
   private volatile int fSize;
   
   
   /**
    * The name of this queue
    */
   private final String fName;
   
   
   /**
    * The head of the freelist
    */
   private QueueNode fFree;
   
   

// ---------------------------------------------------------------------
// Diagnostics/performance analysis stuff
// ---------------------------------------------------------------------


   /**
    * The default growth interval for logging
    */
   private static final int kDefaultLogGrowthInterval = 250;


   /**
    * The default shrink interval for logging
    */
   private static final int kDefaultLogShrinkInterval = 250;


   /**
    * Determines whether or not we log growth
    */
   private boolean fLogGrowthEnabled;


   /**
    * Controls the interval used for growth logging
    */
   private int fLogGrowthInterval;


   /**
    * A customizable message string
    */
   private String fLogGrowthMessage;


   /**
    * The last reported size
    */
   private int fLogGrowthLastReportedSize;


   /**
    * Determines whether or not we log shrinkage
    */
   private boolean fLogShrinkEnabled;


   /**
    * Controls the interval used for shrink logging
    */
   private int fLogShrinkInterval;


   /**
    * A customizable message string
    */
   private String fLogShrinkMessage;


   /**
    * The last reported size
    */
   private int fLogShrinkLastReportedSize;



   /**
    * Constructs an empty queue with default settings
    *
    */
   public Queue(final String name, final IModuleFeedbackChannel feedback) {
       
      fName = name;
      fFeedback = feedback;
      
      fLogGrowthEnabled = false;
      fLogShrinkEnabled = false;
   }


   public IModuleFeedbackChannel getModuleFeedback() {
      return fFeedback;
   }
   
   
   public String getName() {
      return fName;
   }


   /**
    * Adds an element to the queue, enlarging it if necessary
    * Element is added to tail
    *
    * @nonblocking Never blocks
    *
    * @param data element being added
    *
    * @return true
    */
   public synchronized boolean enqueue(final Object data) {
   
      // Nodes from dequeued items are kept on fFree and reused here, so a queue that holds steady
      // in size stops allocating new nodes.
      QueueNode node = null;
      
      if (fFree != null) {
         node = fFree;
         node.fNext = null;
         fFree = fFree.fNext;
      }
      else {
         node = new QueueNode(data);
      }
      
      node.fData = data;
      
      if (fTail != null) {
         fTail.fNext = node;
      }
      
      fTail = node;
      fSize++;
      
      if (fHead == null) {
         fHead = node;
      }
      
      
      // log growth
      
      if (fLogGrowthEnabled) {
         logGrowth();
      }

      return true;
   }


   /**
    * Removes the first element in the queue
    * Element is removed from head
    *
    * @nonblocking Never blocks
    *
    * @return first element if there is one; null otherwise
    *
    * @throws InterruptedException declared for callers; not thrown by this implementation
    */
   public synchronized Object dequeue() throws InterruptedException {

      // nothing to grab if empty
      if (fHead == null) {
         return null;
      }

      final Object data = fHead.fData;
      // Clearing fData before the node goes onto the free list keeps the list from holding on to
      // the dequeued object.
      fHead.fData = null;
      
      
      final QueueNode temp = fHead;
      
      fHead = fHead.fNext;
      
      temp.fNext = fFree;
      fFree = temp;
      
      fSize--;
      
      // An empty queue always has both fHead and fTail null; enqueue depends on this to set the
      // new head.
      if (fHead == null) {    // Need to make sure tail is null too
         fTail = null;
      }
      
      
      // log shrink
      
      if (fLogShrinkEnabled) {
         logShrink();
      }

      return data;
   }
   
   
   
   /**
    * Returns everything in the queue, removes it from the Queue, then returns it.
    * Does not use iterator - grabs the entire array at once
    * 
    * @param candidateArray an array giving the component type of the result; a new array of
    *                       that type and of the queue's size is always allocated.
    * 
    * @return an Object[] containing the existing Queue data
    */
   public synchronized Object[] dequeueToArray(final Object[] candidateArray) {
      
      // The result array is sized from fSize, so it has exactly one slot for each node walked
      // below. The nodes are dropped and not put on the free list.
      final Object[] result = (Object[])Array.newInstance(candidateArray.getClass().getComponentType(), fSize);
      int index = 0;
      
      QueueNode tmp = fHead;
      
      QueueNode oldHead = fHead;
      
      while (tmp != null) {
         oldHead = tmp;
         tmp = tmp.fNext;
         
         result[index++] = oldHead.fData;
         
         oldHead.fNext = null;
         oldHead.fData = null;
      }
      
      fHead = null;
      fTail = null;
      fSize = 0;

      return result;
   }


   /**
    * Gets the first element in the queue
    *
    * Element is peeked at from head
    *
    * @nonblocking Never blocks
    *
    * @return first element if there is one; null otherwise
    */
   public synchronized Object peek() {

      // nothing to grab if empty
      if (fHead != null) {
        
        return fHead.fData;
      }

      return null;
   }


   /**
    * Returns true if the queue is empty; false otherwise
    *
    * @nonblocking Never blocks
    *
    * @return true if the queue is empty; false otherwise
    */
   public boolean isEmpty() {
   
      // fSize is volatile and this method is not synchronized, so it may report a state that is
      // out of date the moment it returns.
      if (fSize == 0) {
         return true;
      }
         
      return false;
   }


   /**
    * Gets the number of elements in the queue
    *
    * @nonblocking Never blocks
    *
    * @return number of objects in the queue
    */
   public int size() {
   
      return (fSize);
   }



   /**
    * Removes all elements from the queue
    */
   public synchronized void removeAllElements() {
      
      QueueNode tmp = fHead;
      
      while (tmp != null) {
         fHead = tmp;
         tmp = tmp.fNext;
         
         fHead.fNext = null;
         fHead.fData = null;
      }
      
      fHead = null;
      fTail = null;
      fSize = 0;
   }


    /**
     * Copies all elements of the queue into the specified array.
     * Array must be large enough to contain all of the elements.
     *
     * @dbc precondition targetArray of size() or greater
     *
     * @param targetArray The array into which elements are to be copied
     */
   public synchronized void copyInto(final Object[] targetArray) {
   
      int counter = 0;      
      QueueNode walker = fHead;
      
      while (walker != null) {
         
         // There is no bounds check. A target array shorter than size() raises
         // ArrayIndexOutOfBoundsException after some elements have already been copied.
         targetArray[counter++] = walker.fData;
         
         walker = walker.fNext;
      }
   }




//---------------------------------------------------------------------
// Configurable performance and diagnostics methods
//---------------------------------------------------------------------


   /**
    * Sets debugging/diagnostics features
    * @param whichFeature what feature we are turning on
    * @param message a customizable message field (depends on the feature desired)
    * @param parameter a customizable element field (depends on the feature desired)
    */ 
   public synchronized void setDebuggingFeature(final String whichFeature, final String message, final Object parameter) {
      // Any failure here, such as a non-Integer or null parameter or a null feature name, is
      // swallowed, leaving the logging settings as they were.
      try {
         if (whichFeature.equals(kQueueLogGrowth)) {
            setLogGrowth(message, parameter);
         }
         else if (whichFeature.equals(kQueueLogShrink)) {
            setLogShrink(message, parameter);
         }
      }
      catch (Throwable t) {
         // ignore
      }
   } 


   /**
    * Turns on log growth - size will be logged at intervals
    * @param message - string description of feature to be logged
    * @param parameter Integer to log growth at - 0 == use default
    */
   private synchronized void setLogGrowth(final String message, final Object parameter) {

      final int growthInterval = ((Integer)parameter).intValue();

      fLogGrowthEnabled = true;   // Go ahead and turn this on no matter what...
      
      if (message == null) {  // They didn't provide a message....create it....
         fLogGrowthMessage = "growth interval: ";
      }
      else {
         fLogGrowthMessage = message;
      }

      if (growthInterval == 0 ) {     // they didn't specify an interval....use the default...
         fLogGrowthInterval = kDefaultLogGrowthInterval;
      }
      else {
         fLogGrowthInterval = growthInterval;
      }
      
      getModuleFeedback().info(new StringBuffer(String.valueOf(getName())).append(" configured ").append(fLogGrowthMessage).append(" to ").append(fLogGrowthInterval).toString());
   }


   /** 
    * Turns on log shrink - size will be logged at intervals
    * @param message string description of feature to be logged
    * @param parameter Integer to log shrink at - 0 == use default
    */
   private synchronized void setLogShrink(final String message, final Object parameter) {
      
      final int shrinkInterval = ((Integer)parameter).intValue();
      
      fLogShrinkEnabled = true;   // Go ahead and turn this on no matter what...
      
      if (message == null) {  // They didn't provide a message....create it....
         fLogShrinkMessage = "shrink interval: ";
      }
      else {
         fLogShrinkMessage = message;
      }

      if (shrinkInterval == 0 ) {     // they didn't specify an interval....use the default...
         fLogShrinkInterval = kDefaultLogShrinkInterval;
      }
      else {
         fLogShrinkInterval = shrinkInterval;
      }
      
      getModuleFeedback().info(new StringBuffer(String.valueOf(getName())).append(" configured ").append(fLogShrinkMessage).append(" to ").append(fLogShrinkInterval).toString());
   
   }


   /**
    * Logs the queue's growth
    * At the designated growth interval, Queue size is logged
    */
   private void logGrowth() {
     
      final int currentSize = size();
      
      // Logs only at multiples of the interval, and never twice in a row at the same size. For
      // example, with interval 250, sizes 250 and 500 are logged and 251 is not.
      if ( (currentSize % fLogGrowthInterval == 0) && (currentSize != fLogGrowthLastReportedSize) ) {  // Wait until we are at the proper size
         fLogGrowthLastReportedSize = currentSize;
         
         getModuleFeedback().info(new StringBuffer(String.valueOf(getName())).append(" ").append(fLogGrowthMessage).append(" ").append(currentSize).toString());
      } 
   }


    /**
     * Logs the queue's shrinkage
     * At the designated shrink interval, Queue size is logged
     *
     */
   private void logShrink() {

      final int currentSize = size();
      
      if ( (currentSize % fLogShrinkInterval == 0) && (currentSize != fLogShrinkLastReportedSize) ) {
         fLogShrinkLastReportedSize = currentSize;
      
         getModuleFeedback().info(new StringBuffer(String.valueOf(getName())).append(" ").append(fLogShrinkMessage).append(" ").append(currentSize).toString());
      }
      
      // Once the queue is empty, the last reported growth size is reset, so growth through the
      // same sizes is logged again.
      if (currentSize == 0) {
         fLogGrowthLastReportedSize = 0;
      }         
   }
   
   
   
   private static final class QueueNode {
      
      
      /**
       * The data object being enqueued or dequeued
       */
      public Object fData;
      
      
      /**
       * The next node in this linked list
       */
      public QueueNode fNext;
            
      
      /**
       * Constructs a queue node with the given data
       */
      public QueueNode(final Object data) {
         
         fData = data;
      }
   }

}
