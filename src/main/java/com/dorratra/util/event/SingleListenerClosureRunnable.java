package com.dorratra.util.event;

import java.util.EventListener;

/**
 * Extension of AListenerClosureRunnable which enables the
 * delivery of events to a single listener.  This can be useful
 * when it is desired to create an instance of an closure runnable
 * in order to be able to asynchronously execute the ability to
 * deliver an event to a single listener.
 */
public class SingleListenerClosureRunnable extends AListenerClosureRunnable
{
   /**
    * Always exactly one element, the listener given to the constructor; the same array is returned
    * on every call.
    */
   private final EventListener[] fListeners;

   /**
     * Constructs a single-listener closure runnable.
     *
     * @param listenerClosure closure to be delivered to a single listener
     * @param listener listener to receive the closure runnable
     */
   public SingleListenerClosureRunnable(IListenerClosure listenerClosure,
                                        EventListener listener)
   {
      super(listenerClosure);

      fListeners = new EventListener[] { listener };
   }//end constructor(IListenerClosure,EventListener)

   /**
    * Returns the internal array itself, so a caller writing into it changes which listener the
    * closure reaches.
    */
   public final EventListener[] getEventListeners()
   {
      return fListeners;
   }//end method getEventListeners():EventListener[]
}//end class SingleListenerClosureRunnable
