package com.dorratra.util.event;

import java.util.EventListener;

/**
 * Base closure class for use with ListenerClosures to perform a series of
 * notifications as a stream of events instead of doing it inline.
 */
public abstract class AListenerClosureRunnable implements Runnable {
  /**
   * The broadcaster {@link IListenerClosure IListenerClosure} object.
   */
  private final IListenerClosure fListenerClosure;

  /**
   * This method sets the event notifier object that this event closure is to
   * perform the event notification for.
   * 
   * @param listenerClosure The {@link IListenerClosure IListenerClosure}
   *          object that this closure is a wrapper for.
   */
  protected AListenerClosureRunnable(final IListenerClosure listenerClosure) {
    fListenerClosure = listenerClosure;
  }

  /**
   * Get the array of targets for which the listener closure managed by this
   * object is to be broadcast. This is an abstract method that is supplied by a
   * class derived from this base class.
   * 
   * @return The array of listener objects. The returned array must not be null,
   *         but may be zero-length.
   */
  abstract protected EventListener[] getEventListeners();

  /**
   * This method implements the Runnable interface by executing the listener
   * closure on each of the event listeners.
   */
  public void run() {
    // The listener array is fetched when the runnable runs, not when it is queued, so listeners
    // added or removed in between are taken into account.
    EventListener[] listenerArray = getEventListeners();
    // A zero-length array simply means no notifications; a null array would throw here.
    for (int i = 0; i < listenerArray.length; i++) {
      fListenerClosure.execute(listenerArray[i]);
    }
  }

  /**
   * Get the listener closure managed by this object.
   * 
   * @return The listener closure object managed by this class.
   */
  protected IListenerClosure getListenerClosure() {
    return fListenerClosure;
  }
}
