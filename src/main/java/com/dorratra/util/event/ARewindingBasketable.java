package com.dorratra.util.event;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.util.ICloseable;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.util.EventListener;
import java.util.Vector;

/**
 * Abstract base class for all object types that are to be managed as part of a
 * {@link ARewindingBasket basket}. Each object of this class has
 * {@link IBasketableListener change listeners} that get called back when
 * something about the object has changed, and that can be rewound to the
 * current state of the object.
 */
public abstract class ARewindingBasketable {
  /**
   * The basket that this object is a member of.
   */
  private final ARewindingBasket fBasket;

  /**
   * Broadcast listeners to be applied to the egg. This is a
   * <code>Vector</code> so modifications are automatically synchronized on
   * the Vector itself which eliminates worry about concurrent-modification
   * exceptions.
   */
  private final Vector fListeners;

  /**
   * Get the object locking model for the object contained within.
   */
  protected abstract Object getEggLock();

  /**
   * Get the feedback instance for this object.
   */
  public IModuleFeedbackChannel IBasketable_getModuleFeedback() {
    // Feedback always comes from the owning basket's channel.
    return getBasket().IBasket_getModuleFeedback();
  } // IBasketable_getModuleFeedback

  /**
   * Rewind the listener using the executor of the basket.
   */
  public void rewind(IBasketableListener listener) {
    rewind(listener, getBasket().getExecutor());
  } // rewind

  /**
   * Rewind the listener: it is sent the current state, the events of
   * {@link #doBasketableRewind}, and then a rewind-finished event.
   */
  public void rewind(IBasketableListener listener, Executor executor) {
    Assertion.wilyAssert(listener != null, "Listener is null, see jdoe"); //$NON-NLS-1$
    try {
      synchronized (getEggLock()) {
        // The current-state event is built now, under the egg lock, so it matches the state at
        // rewind time.
        IListenerClosure closure = getNoticeStateChangedClosure(getCurrentState(), null);
        executor.execute(new SingleListenerClosureRunnable(closure, listener));
        doBasketableRewind(listener, executor);
        // 1007 is the event ID used for the egg's rewind-finished event.
        AListenerEvent rewindFinishEvent = IBasketable_allocateEvent(1007);
        executor.execute(new RewindRunnable(listener, rewindFinishEvent));
      } // synchronized
    } catch (InterruptedException ignored) {
      throw new UnexpectedExceptionError(ignored);
    } // catch
  } // rewind

  /**
   * Derived classes implement this method to issue the body of operations
   * necessary to issue the rewind event.
   */
  public abstract void doBasketableRewind(IBasketableListener listener, Executor executor);

  /**
   * Send the message to cause all listeners to be rewound.
   */
  public void broadcastRewind() {
    IListenerClosure closure = new IListenerClosure() {
      public void execute(EventListener eventListener) {
        // Each listener's rewind runs on the basket executor, queued from inside the broadcast.
        rewind((IBasketableListener) eventListener);
      } // execute
    };
    broadcastListenerClosure(closure);
  } // broadcastRewind

  /**
   * Broadcast the indicated closure to all listeners on the event executor.
   */
  public void broadcastListenerClosure(final IListenerClosure listenerClosure) {
    try {
      getEventExecutor().execute(new AListenerClosureRunnable(listenerClosure) {
        public EventListener[] getEventListeners() {
          return getListenerSnapshot();
        } // getEventListeners
      });
    } catch (InterruptedException interruptedException) {
      // An interrupted hand-off is only logged, and the broadcast is lost.
      getBasket().getModuleFeedback().debug(interruptedException);
    } // catch
  } // broadcastListenerClosure

  EventListener[] getListenerSnapshot() {
    return (EventListener[]) fListeners.toArray(new EventListener[0]);
  } // getListenerSnapshot

  /**
   * Get the key to this basketable object for finding it in the basket.
   */
  public abstract Object IBasketable_getBasketableKey();

  /**
   * Get the actual value object contained in this basketable object.
   */
  public abstract Object IBasketable_getBasketableValue();

  /**
   * Allocate an event from this egg.
   * 
   * @param eventID The event type to allocate.
   */
  public abstract AListenerEvent IBasketable_allocateEvent(final int eventID);

  /**
   * Construct the egg that understands its basket origin.
   */
  public ARewindingBasketable(ARewindingBasket basket, Class basketableListenerClass) {
    // The listener class argument is not stored.
    fBasket = basket;
    // Create a vector to hold the various listeners as they are
    // added to the egg. A Vector makes insert and remove synchronized
    // automatically.
    fListeners = new Vector();
  } // ARewindingBasketable

  public ICloseable addBroadcastListenerWithRewind(IBasketableListener listener, boolean synchronous) {
    return addBroadcastListenerWithRewind(listener, synchronous ? new SynchronousExecutor() : getBasket().getExecutor());
  } // addBroadcastListenerWithRewind

  public ICloseable IBasketable_addBroadcastListenerWithRewind(IBasketableListener listener) {
    return addBroadcastListenerWithRewind(listener, false);
  } // IBasketable_addBroadcastListenerWithRewind

  ICloseable addBroadcastListenerWithRewind(final IBasketableListener listener, final Executor executor) {
    Assertion.wilyAssert(listener != null, "Listener is null, see jdoe"); //$NON-NLS-1$
    synchronized (getEggLock()) {
      //
      // The rewind is done first, and then the adding of the listener to the
      // broadcast list is queued, so that the listener sees the rewind events
      // before any later broadcast events.
      //
      rewind(listener, executor);
      // Registration uses the basket's executor even when the rewind went to a synchronous one.
      getBasket().execute(new AddToCollectionRunnable(fListeners, listener));
    } // synchronized
    return new ICloseable() {
      public void close() {
        IBasketable_removeBroadcastListener(listener);
      } // close
    };
  } // addBroadcastListenerWithRewind

  public ICloseable IBasketable_addBroadcastListener(final IBasketableListener listener) {
    Assertion.wilyAssert(listener != null, "Listener is null, see jdoe"); //$NON-NLS-1$
    synchronized (getEggLock()) {
      //
      // No rewind is done here; the listener only receives events broadcast
      // after it has been added.
      //
      getBasket().execute(new AddToCollectionRunnable(fListeners, listener));
    } // synchronized
    return new ICloseable() {
      public void close() {
        IBasketable_removeBroadcastListener(listener);
      } // close
    };
  } // IBasketable_addBroadcastListener

  /**
   * Remove the listener from this egg while holding the egg lock.
   */
  public void IBasketable_removeBroadcastListener(IBasketableListener listener) {
    Assertion.wilyAssert(listener != null, "Listener is null, see jdoe"); //$NON-NLS-1$
    //
    // Do the synchronization boundary code separately so that it can be reused
    // by other listener types -- like the rewinding listener type.
    //
    synchronized (getEggLock()) {
      // The egg lock is reentrant, so coreRemoveBroadcastListener taking it again does not
      // deadlock.
      doRemoveBroadcastListener(listener);
    } // synchronized
  } // IBasketable_removeBroadcastListener

  /**
   * In the case of the plain basket listener type, no special steps are
   * required here; derived classes may override this.
   */
  protected void doRemoveBroadcastListener(EventListener listener) {
    Assertion.wilyAssert(listener != null, "Listener is null, see jdoe"); //$NON-NLS-1$
    coreRemoveBroadcastListener(listener);
  } // doRemoveBroadcastListener

  /**
   * Queue the removal of the indicated listener on the basket's executor,
   * while holding the egg lock.
   */
  public void coreRemoveBroadcastListener(EventListener listener) {
    Assertion.wilyAssert(listener != null, "Listener is null, see jdoe"); //$NON-NLS-1$
    synchronized (getEggLock()) {
      // Removal is queued, so events already queued still reach the listener.
      getBasket().execute(new RemoveFromCollectionRunnable(fListeners, listener));
    } // synchronized
  } // coreRemoveBroadcastListener

  /**
   * This worker method broadcasts changes to all state listeners and at the
   * same time broadcasts notification of the change to the basket as well.
   */
  public void broadcastNoticeStateChanged(final Object newState, final Object oldState) {
    //
    // Create the event that will be used for the basket.
    //
    AListenerEvent event = allocateStateChangedEvent(1005, newState, oldState);
    //
    // Inform the basket of the state change first.
    //
    fBasket.noticeBasketableStateChange(event);
    //
    // The state change must be broadcast to all listeners that are observing the
    // basketable object.
    //
    broadcastListenerClosure(getNoticeStateChangedClosure(newState, oldState));
  } // broadcastNoticeStateChanged

  /**
   * Create a closure to notify all listeners (but not the basket) of a state
   * change.
   */
  private IListenerClosure getNoticeStateChangedClosure(final Object newState, final Object oldState) {
    // The event is allocated now, when the closure is created, not when the
    // closure is executed.
    final AListenerEvent event = allocateStateChangedEvent(1005, newState, oldState);
    //
    // Tell all basketables broadcast listeners about the state change.
    //
    IListenerClosure closure = new IListenerClosure() {
      public void execute(EventListener eventListener) {
        ((IBasketableListener) eventListener).noticeStateChanged(event);
      } // execute
    };
    return closure;
  } // getNoticeStateChangedClosure

  /**
   * Get the basket that this egg is a member of.
   */
  private ARewindingBasket getBasket() {
    return fBasket;
  } // getBasket

  /**
   * Get the Executor that is used to deliver events to sub-classes.
   */
  protected Executor getEventExecutor() {
    return getBasket().getExecutor();
  } // getEventExecutor

  /**
   * Return the current state as supplied by the derived class.
   */
  private final Object getCurrentState() {
    return doGetCurrentState();
  } // getCurrentState

  /**
   * Allocate a state changed event from this egg.
   */
  private final AListenerEvent allocateStateChangedEvent(final int eventId, final Object newState,
    final Object oldState) {
    return doAllocateStateChangedEvent(eventId, newState, oldState);
  } // allocateStateChangedEvent

  /**
   * This method should be overloaded by the derived class to return an Object
   * that represents the "current state" of the implementing object.
   */
  protected abstract Object doGetCurrentState();

  /**
   * This method should be overloaded by the derived class to return an event
   * that represents a "state change" of the implementing object.
   */
  protected abstract AListenerEvent doAllocateStateChangedEvent(final int eventId, final Object newState, final Object oldState);

  void noticeRemoved() {
    // Uses 1003, the same ID as an available event, for the disappearance notice sent to egg
    // listeners.
    final AListenerEvent event = fBasket.allocateBasketableEvent(1003, this);
    // Tell all basketables broadcast listeners about the disappearance.
    IListenerClosure closure = new IListenerClosure() {
      public void execute(EventListener eventListener) {
        ((IBasketableListener) eventListener).noticeBasketableDisappeared(event);
      } // execute
    };
    broadcastListenerClosure(closure);
  } // noticeRemoved
} // class ARewindingBasketable
