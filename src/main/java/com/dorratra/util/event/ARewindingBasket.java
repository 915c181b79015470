package com.dorratra.util.event;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.util.ICloseable;
import com.dorratra.util.exception.UnexpectedExceptionError;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.utilities.properties.Messages;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * A basket of rewindable basketable objects. Listeners on the basket are told
 * about basketables that appear, disappear or change state, and can be
 * rewound to the current contents of the basket when they are added.
 */
public abstract class ARewindingBasket {
  /**
   * The feedback channel instance for this object.
   */
  private final IModuleFeedbackChannel fFeedback;

  /**
   * The synchronization lock for this object.
   */
  private final Object fBasketLock;

  /**
   * Collection of immutable values that are the eggs in the basket.
   */
  private final HashMap fBasketables;

  /**
   * Broadcast listeners of the basket. This is a <code>Vector</code> so
   * modifications are automatically synchronized on the Vector itself which
   * eliminates worry about concurrent-modification exceptions.
   */
  private final Vector fListeners;

  /**
   * List of listeners for handling the availability of any basketable. This
   * List is modified synchronously with the basket Map. This is so that a
   * listener to all basketables is guaranteed to receive one added notification
   * for each basketable added and one removed notification for each basketable
   * that is removed.
   */
  private final List fAllBasketablesListenersList;

  /**
   * Create a basket that eggs can be put in.
   */
  protected ARewindingBasket(IModuleFeedbackChannel feedback, Class basketListenerClass, Object basketLock) {
    //
    // Everything that needs to be synchronized is done on the basket lock.
    //
    fFeedback = feedback;
    // The lock comes from the caller, so code outside this class may share it with the basket.
    fBasketLock = basketLock;
    fBasketables = new HashMap();
    fListeners = new Vector();
    fAllBasketablesListenersList = new ArrayList();
  }

  /**
   * We return an Object because this method is actually just here to get the
   * lock for synchronization, so people should be able to do anything with it,
   * as long as they know what they are doing (so their code won't be surprised
   * by what it is seeing).
   */
  private Object getBasketLock() {
    return fBasketLock;
  } // getBasketLock

  IModuleFeedbackChannel getModuleFeedback() {
    return fFeedback;
  } // getModuleFeedback

  private ARewindingBasketable lookupBasketableFromKey(Object key) {
    if (key == null) {
      return null;
    } // if
    ARewindingBasketable basketable;
    // Lookups take the basket lock so they never read the HashMap while another thread changes it.
    synchronized (getBasketLock()) {
      basketable = (ARewindingBasketable) fBasketables.get(key);
    } // synchronized
    return basketable;
  } // lookupBasketableFromKey

  private Object lookupValueFromKey(Object key) {
    ARewindingBasketable basketable = lookupBasketableFromKey(key);
    if (basketable != null) {
      return basketable.IBasketable_getBasketableValue();
    } else {
      return null;
    } // if
  } // lookupValueFromKey

  private Object findValueFromKey(Object key) throws com.dorratra.util.event.BasketableNotFoundException {
    // Goes through the public lookup so an override of IBasket_lookupValueFromKey also changes
    // this method; a stored null value is reported as not found.
    Object value = IBasket_lookupValueFromKey(key);
    if (value == null) {
      throw new BasketableNotFoundException();
    } // if
    return value;
  } // findValueFromKey

  public abstract Executor getExecutor();

  void execute(Runnable runnable) {
    try {
      Executor executor = getExecutor();
      // Interruption while handing off is only logged, so the runnable is dropped and its
      // notification never happens.
      executor.execute(runnable);
    } catch (InterruptedException interruptedException) {
      getModuleFeedback().debug(interruptedException);
    } // catch
  } // execute

  public abstract AListenerEvent IBasket_allocateBasketEvent(final int eventID);

  public IModuleFeedbackChannel IBasket_getModuleFeedback() {
    return getModuleFeedback();
  } // IBasket_getModuleFeedback

  public Object IBasket_lookupValueFromKey(Object key) {
    return lookupValueFromKey(key);
  } // IBasket_lookupValueFromKey

  public Object IBasket_findValueFromKey(Object key) throws com.dorratra.util.event.BasketableNotFoundException {
    return findValueFromKey(key);
  } // IBasket_findValueFromKey

  public int getSize() {
    // Read without the basket lock, so the size may be out of date under concurrent changes.
    return fBasketables.size();
  } // getSize

  /**
   * Add the egg to the basket and open up shop for business.
   */
  public final void addBasketable(ARewindingBasketable basketable) {
    synchronized (getBasketLock()) {
      // A basketable with a key already present replaces the old one, which gets no removal
      // notice.
      fBasketables.put(basketable.IBasketable_getBasketableKey(), basketable);
      //
      // Fire any broadcast events for the item available events. The ordering
      // of event firing is as follows:
      //
      // 1. Value added to the basket
      // 2. "Available" events to broadcast listeners of the basket
      // 3. All-basketables listeners added to the egg itself
      //
      broadcastFireBasketableAvailable(basketable);
      // Add this egg to the broadcast listeners for all basketables listeners.
      // Do it while locked on the basket lock so that we are guaranteed
      // that each all basketables listener will get exactly one addition and
      // exactly one removal notification.
      Iterator i = fAllBasketablesListenersList.iterator();
      // Holding the lock means a concurrent add or remove of an all-basketables listener cannot
      // miss or double this egg.
      while (i.hasNext()) {
        IBasketableListener basketListener = (IBasketableListener) i.next();
        basketable.IBasketable_addBroadcastListener(basketListener);
      } // while
    } // synchronized
  } // addBasketable

  /**
   * Remove the Basketable from the basket and notify any basket listeners that
   * the object is no longer in the basket.
   */
  public final void removeBasketable(ARewindingBasketable basketable) throws BasketableNotFoundException {
    // Throws before any notification if the basketable is not in the basket, so listeners never
    // hear of a removal that did not happen.
    removeBasketableQuietly(basketable);
    // First notice that the egg is disappearing, and then notify the egg.
    broadcastFireBasketableDisappeared(basketable);
    // The basket listeners' event is queued before the egg's own listeners are told.
    basketable.noticeRemoved();
  } // removeBasketable

  /**
   * Remove the Basketable from the basket but <i>don't</i> notify any basket
   * listeners that the object is no longer in the basket.
   */
  public final void removeBasketableQuietly(ARewindingBasketable basketable) throws BasketableNotFoundException {
    synchronized (getBasketLock()) {
      // Do a primitive check on the basketable argument to make sure it
      // is in the basket, by key. If it isn't, throw an exception.
      if (!fBasketables.containsKey(basketable.IBasketable_getBasketableKey())) {
        // The key is checked again here because the removal below is by key, not by identity.
        throw new BasketableNotFoundException(new StringBuffer(String.valueOf(
          Messages.getString("ARewindingBasket.BasketableNotFoundError_Log"))).append(basketable.toString()).toString()); //$NON-NLS-1$
      } // if
      fBasketables.remove(basketable.IBasketable_getBasketableKey());
      // Remove this egg from the broadcast lists for all basketables broadcast
      // listeners. The removal is queued on the executor, so events already
      // queued for the listeners still get delivered before the listeners are
      // removed from the broadcast list.
      Iterator i = fAllBasketablesListenersList.iterator();
      // The loop runs under the basket lock, as other methods change this plain ArrayList under
      // it.
      while (i.hasNext()) {
        final IBasketableListener basketListener = (IBasketableListener) i.next();
        basketable.IBasketable_removeBroadcastListener(basketListener);
      } // while
    } // synchronized
  } // removeBasketableQuietly

  /**
   * This method adds the basket listener to this basket and marks the listener
   * to be notified about any eggs already in the basket.
   * <p>
   * The listener first receives the "available" events for all eggs currently
   * in the basket, then a rewind-finished event, and only after that is it
   * added to the broadcast listeners of the basket.
   */
  public ICloseable addBroadcastListenerWithRewind(IBasketListener basketListener, boolean synchronous) {
    // A synchronous request uses a new SynchronousExecutor; otherwise the basket's shared executor
    // is used.
    return addBroadcastListenerWithRewind(basketListener, synchronous ? new SynchronousExecutor() : getExecutor());
  } // addBroadcastListenerWithRewind

  /**
   * Add a listener to deal with the basket, getting the rewind events followed
   * by on-going state change events.
   */
  public ICloseable addBroadcastListenerWithRewind(final IBasketListener basketListener) {
    return addBroadcastListenerWithRewind(basketListener, false);
  } // addBroadcastListenerWithRewind

  /**
   * Do the work of adding the IBasketListener to this basket, notifying the
   * listener of things in the basket up to its registration.
   */
  public ICloseable addBroadcastListenerWithRewind(final IBasketListener basketListener, final Executor executor) {
    ICloseable toBeClosed;
    try {
      // The closeable is made before the assertion, so it exists even if the null check fails.
      toBeClosed = new ListenerCloseable(basketListener);
      //
      // The ordering of the steps is as follows:
      //
      // 1. The "available" events for the current contents are queued.
      // 2. A rewind-finished event is queued.
      // 3. The listener is added to the broadcast listeners.
      //
      Assertion.wilyAssert(basketListener != null, Messages.getString("ARewindingBasket.NullListenerError_Log")); //$NON-NLS-1$
      synchronized (getBasketLock()) {
        // The available events are built now, under the lock, so the snapshot matches the moment
        // of registration.
        executor.execute(new RewindBasketableRunnable(basketListener));
        // 1002 is the event ID used for the rewind-finished event.
        AListenerEvent rewindFinishedEvent = allocateBasketEvent(1002);
        executor.execute(new RewindRunnable(basketListener, rewindFinishedEvent));
        // Queued on the basket executor after the rewind runnables; with a separate executor,
        // ordering between the two queues is not guaranteed.
        basketPostAddBroadcastListener(basketListener);
      } // synchronized
    } catch (InterruptedException ignored) {
      // An interrupt during registration is turned into an unchecked error rather than being
      // ignored.
      throw new UnexpectedExceptionError(ignored);
    } // catch
    return toBeClosed;
  } // addBroadcastListenerWithRewind

  /**
   * This method removes the adapter from the basket so that it will no longer
   * receive events of any kind.
   */
  public void removeBroadcastListener(IBasketListener basketListener) {
    Assertion.wilyAssert(basketListener != null, Messages.getString("ARewindingBasket.NullListenerError_Log")); //$NON-NLS-1$
    synchronized (getBasketLock()) {
      // Removal is queued on the executor, so events already queued may still reach the listener.
      basketPostRemoveBroadcastListener(basketListener);
    } // synchronized
  } // removeBroadcastListener

  /**
   * This method adds the basket basketables listener to this basket and marks
   * the listener to be notified about any eggs already in the basket followed
   * by all eggs that will appear in the basket in the future. This listener can
   * be used to implement the situation where something is looking at every egg
   * in the basket, as opposed to a preselected set of eggs.
   * <p>
   * This method can be used synchronously as well as asynchronously.
   * <ul>
   * <li>A <b>synchronous</b> listener will be notified inline with the thread
   * getting the notification. This is good for a listener that needs to do a
   * simple activity and then return as soon as possible.
   * <li>An <b>asynchronous</b> listener will be notified in the background by
   * a different thread. This is good for a listener that is potentially going
   * to do some lengthy processing during a synchronous event where the response
   * could potentially be delayed for too long without impeding the operation of
   * the underlying object.
   * </ul>
   */
  public ICloseable addBroadcastAllBasketablesListenerWithRewind(IBasketableListener basketListener,
    boolean synchronous) {
    // Same choice as for basket listeners: a fresh SynchronousExecutor, or the basket's shared
    // executor.
    return addBroadcastAllBasketablesListenerWithRewind(basketListener,
      synchronous ? new SynchronousExecutor() : getExecutor());
  } // addBroadcastAllBasketablesListenerWithRewind

  /**
   * Add a listener that will listen to all basketables added asynchronously.
   */
  public ICloseable addBroadcastAllBasketablesListenerWithRewind(final IBasketableListener basketListener) {
    return addBroadcastAllBasketablesListenerWithRewind(basketListener, getExecutor());
  } // addBroadcastAllBasketablesListenerWithRewind

  /**
   * This is the core method that is able to use synchronous or asynchronous
   * event delivery mechanisms.
   */
  private ICloseable addBroadcastAllBasketablesListenerWithRewind(final IBasketableListener basketListener,
    final Executor executor) {
    final ICloseable toBeClosed;
    Assertion.wilyAssert(basketListener != null, Messages.getString("ARewindingBasket.NullListenerError_Log")); //$NON-NLS-1$
    synchronized (getBasketLock()) {
      //
      // Add the listener to the list of all-basketables listeners.
      //
      boolean mustBeTrue = fAllBasketablesListenersList.add(basketListener);
      // The listener is registered here before the eggs are rewound, so any egg added after the
      // lock is released picks it up in addBasketable.
      Assertion.wilyAssert(mustBeTrue);
      //
      // Add the listener with rewind to all existing basketables so that they can
      // get busy getting their events out the door.
      //
      Iterator i = getBasketablesIterator();
      while (i.hasNext()) {
        ARewindingBasketable basketable = (ARewindingBasketable) i.next();
        // Each egg queues its own rewind events and then its listener registration on the given
        // executor.
        basketable.addBroadcastListenerWithRewind(basketListener, executor);
      } // while
      // Add a rewind-finished event to the event queue after the rewind events
      // of the basketables.
      AListenerEvent rewindFinishedEvent = allocateBasketEvent(1002);
      try {
        executor.execute(new RewindRunnable(basketListener, rewindFinishedEvent));
      } catch (InterruptedException ignored) {
        throw new UnexpectedExceptionError(ignored);
      } // catch
      //
      // Any future egg added to the basket will get the listener from the
      // fAllBasketablesListenersList.
      //
      toBeClosed = new AllBasketablesListenerCloseable(basketListener);
    } // synchronized
    return toBeClosed;
  } // addBroadcastAllBasketablesListenerWithRewind

  /**
   * This method plugs a basket basketables listener adapter into the
   * infrastructure of the basket, without rewinding it. The listener will be
   * added to every egg in the basket and to every egg added later.
   */
  public ICloseable addBroadcastAllBasketablesListener(IBasketableListener basketListener) {
    Assertion.wilyAssert(basketListener != null, Messages.getString("ARewindingBasket.NullListenerError_Log")); //$NON-NLS-1$
    synchronized (getBasketLock()) {
      //
      // Add the listener to the list of all-basketables listeners.
      //
      boolean mustBeTrue = fAllBasketablesListenersList.add(basketListener);
      Assertion.wilyAssert(mustBeTrue);
      //
      // Add the listener to all values already in the basket.
      //
      Iterator i = getBasketablesIterator();
      while (i.hasNext()) {
        ARewindingBasketable basketable = (ARewindingBasketable) i.next();
        basketable.IBasketable_addBroadcastListener(basketListener);
      } // while
      //
      // Any future egg added to the basket will get the listener from the
      // fAllBasketablesListenersList.
      //
    } // synchronized
    return new AllBasketablesListenerCloseable(basketListener);
  } // addBroadcastAllBasketablesListener

  /**
   * Remove a broadcast all basketables listener from the basket and from all
   * eggs currently in the basket.
   */
  public void removeBroadcastAllBasketablesListener(IBasketableListener basketListener) {
    Assertion.wilyAssert(basketListener != null, Messages.getString("ARewindingBasket.NullListenerError_Log")); //$NON-NLS-1$
    synchronized (getBasketLock()) {
      //
      // Remove from the list of listeners that wants to be notified about
      // new arrivals in the basket and remove it from the list of listeners
      // for the objects currently in the basket.
      //
      fAllBasketablesListenersList.remove(basketListener);
      Iterator i = getBasketablesIterator();
      while (i.hasNext()) {
        ARewindingBasketable basketable = (ARewindingBasketable) i.next();
        basketable.IBasketable_removeBroadcastListener(basketListener);
      } // while
      //
      // No other work is required. Future basketables will not be listened
      // to because the basket will find that the listener has been removed.
      //
    } // synchronized
  } // removeBroadcastAllBasketablesListener

  /**
   * Lobotomize this basket by removing all items from the list of managed items
   * without notifying the items being removed from the basket. Normally this
   * action should be undertaken if there is no more use for the basket and the
   * basket is going to go out of scope. If this is not the case, yet you have
   * some cataclysm that forces your hand into this operation, be sure to
   * notice all your eggs yourself.
   */
  public void lobotomize() {
    synchronized (getBasketLock()) {
      // Eggs are dropped without any notification, and all-basketables listeners stay attached to
      // them.
      fBasketables.clear();
    } // synchronized
  } // lobotomize

  /**
   * Close the basket by lobotomizing it and removing all listeners that are
   * attached to the basket for notification of activity.
   */
  public void close() {
    // lobotomize any remaining values in the basket.
    lobotomize();
    // remove all listeners and clear the broadcast listener list.
    fAllBasketablesListenersList.clear();
    fListeners.clear();
  } // close

  /**
   * Get an array of all of the values presently available in the basket.
   */
  public Object[] IBasket_getAllValuesArray(Object[] candidateArray) {
    synchronized (getBasketLock()) {
      Collection basketables = getBasketablesCollection();
      // The result array has the runtime component type of candidateArray; candidateArray's
      // contents are ignored and a null argument throws.
      Object[] result = (Object[]) Array.newInstance(candidateArray.getClass().getComponentType(), basketables.size());
      // Loop through all basketables and put the value of each into the result
      // list.
      Iterator allEggs = basketables.iterator();
      int index = 0;
      while (allEggs.hasNext()) {
        ARewindingBasketable currentEgg = (ARewindingBasketable) allEggs.next();
        result[index++] = currentEgg.IBasketable_getBasketableValue();
      } // while
      return result;
    } // synchronized
  } // IBasket_getAllValuesArray

  /**
   * Return a Map that maps keys to the basketables that exist in the basket.
   * 
   * @return The map of key->basketable pairs.
   */
  public Map IBasket_getMap() {
    synchronized (getBasketLock()) {
      // A copy is returned so callers can iterate it without holding the basket lock.
      return new HashMap(fBasketables);
    } // synchronized
  } // IBasket_getMap

  /**
   * Return a list of all of the basketables currently contained in the basket.
   * 
   * @return List of all of the basketables currently in the basket. The list
   *         will contain all the basketables of the basket at the time of the
   *         call. No changes in the basket made after the call is made will be
   *         reflected.
   */
  public Collection IBasket_getValues() {
    synchronized (getBasketLock()) {
      return new ArrayList(getBasketablesCollection());
    } // synchronized
  } // IBasket_getValues

  /**
   * Allocate an event from the basket. The event will have a code matching the
   * value passed in by the caller.
   */
  private AListenerEvent allocateBasketEvent(int eventId) {
    return IBasket_allocateBasketEvent(eventId);
  } // allocateBasketEvent

  /**
   * Allocate an event from the egg.
   */
  AListenerEvent allocateBasketableEvent(int eventId, ARewindingBasketable basketable) {
    return basketable.IBasketable_allocateEvent(eventId);
  } // allocateBasketableEvent

  /**
   * Tell all listeners that an egg is available. This is used in core methods
   * of the egg, such as when an object is added to the basket.
   */
  private void broadcastFireBasketableAvailable(ARewindingBasketable basketable) {
    // The event is needed only for the closure.
    AListenerEvent event = getBasketableAvailableEvent(basketable);
    // The event is allocated now, but the listener list is taken only when the closure runs.
    broadcastListenerClosure(getBasketableAvailableClosure(event));
  } // broadcastFireBasketableAvailable

  /**
   * Broadcast a closure whose sole additional input is the listener.
   */
  public void broadcastListenerClosure(final IListenerClosure closure) {
    execute(new AListenerClosureRunnable(closure) {
      public EventListener[] getEventListeners() {
        return getListenerSnapshot();
      } // getEventListeners
    });
  } // broadcastListenerClosure

  EventListener[] getListenerSnapshot() {
    // A copy of the Vector's contents, so notification loops do not touch the live list.
    return (EventListener[]) fListeners.toArray(new EventListener[0]);
  } // getListenerSnapshot

  /**
   * When an egg's state is changed, listeners on the basket are informed here.
   */
  void noticeBasketableStateChange(final AListenerEvent event) {
    IListenerClosure closure = new IListenerClosure() {
      // Listeners in fListeners are assumed to be IBasketListener; any other type fails with a
      // ClassCastException here.
      public void execute(EventListener eventListener) {
        ((IBasketListener) eventListener).basketableChanged(event);
      } // execute
    };
    broadcastListenerClosure(closure);
  } // noticeBasketableStateChange

  /**
   * Construct a closure used by the core {@link #broadcastFireBasketableAvailable}
   * method for notifying listeners of the availability of an egg on the basket.
   */
  private IListenerClosure getBasketableAvailableClosure(final AListenerEvent availableEvent) {
    IListenerClosure closure = new IListenerClosure() {
      public void execute(EventListener eventListener) {
        ((IBasketListener) eventListener).basketablesAvailable(Arrays.asList(new AListenerEvent[] {availableEvent}));
      } // execute
    };
    return closure;
  } // getBasketableAvailableClosure

  /**
   * Get a closure that can be supplied to listeners of the basket to notify
   * them that something has disappeared.
   */
  private IListenerClosure getBasketableDisappearedClosure(final AListenerEvent disappearedEvent) {
    IListenerClosure closure = new IListenerClosure() {
      public void execute(EventListener eventListener) {
        ((IBasketListener) eventListener).basketablesDisappeared(Arrays.asList(new AListenerEvent[] {disappearedEvent}));
      } // execute
    };
    return closure;
  } // getBasketableDisappearedClosure

  /**
   * Allocate an event that is the basis for all "available" events sent to
   * basket listeners.
   */
  private AListenerEvent getBasketableAvailableEvent(ARewindingBasketable basketable) {
    // Create the event that will be used by the available closure.
    AListenerEvent availableEvent = allocateBasketableEvent(1003, basketable);
    return availableEvent;
  } // getBasketableAvailableEvent

  /**
   * Tell all listeners that an egg is disappearing from the basket. This is
   * used in core methods of the egg, such as when an object is removed from the
   * basket.
   */
  private void broadcastFireBasketableDisappeared(ARewindingBasketable basketable) {
    // The event is needed only for the disappeared closure.
    AListenerEvent event = allocateBasketableEvent(1004, basketable);
    broadcastListenerClosure(getBasketableDisappearedClosure(event));
  } // broadcastFireBasketableDisappeared

  /**
   * Get the values of the collection that represents the basket. The calling
   * method must hold the basket lock.
   * 
   * @return The collection of values in the basket. It is the job of the caller
   *         to insure that the value returned doesn't get changed.
   */
  private Collection getBasketablesCollection() {
    // A live view of the map; iterating it without the basket lock risks a
    // ConcurrentModificationException.
    return fBasketables.values();
  } // getBasketablesCollection

  private Iterator getBasketablesIterator() {
    return getBasketablesCollection().iterator();
  } // getBasketablesIterator

  /**
   * Post the addition of the listener adapter to this basket such that it is
   * called after all previous actions on the basket get reported as events to
   * the listener.
   */
  private void basketPostAddBroadcastListener(final EventListener basketListener) {
    Assertion.wilyAssert(basketListener != null, Messages.getString("ARewindingBasket.NullListenerError_Log")); //$NON-NLS-1$
    // Queued so that events queued earlier are sent before the listener joins, and it then
    // receives only later events.
    execute(new AddToCollectionRunnable(fListeners, basketListener));
  } // basketPostAddBroadcastListener

  private void basketPostRemoveBroadcastListener(final EventListener basketListener) {
    Assertion.wilyAssert(basketListener != null, Messages.getString("ARewindingBasket.NullListenerError_Log")); //$NON-NLS-1$
    execute(new RemoveFromCollectionRunnable(fListeners, basketListener));
  } // basketPostRemoveBroadcastListener

  /**
   * Class that is returned by the basket to listeners that register for
   * addition of any egg to the basket.
   */
  private class AllBasketablesListenerCloseable implements ICloseable {
    private final IBasketableListener fListener;

    public AllBasketablesListenerCloseable(IBasketableListener baskettablesListener) {
      fListener = baskettablesListener;
    } // AllBasketablesListenerCloseable

    public void close() {
      removeBroadcastAllBasketablesListener(fListener);
    } // close
  } // class AllBasketablesListenerCloseable

  private class ListenerCloseable implements ICloseable {
    private final IBasketListener fListener;

    public ListenerCloseable(IBasketListener basketListener) {
      fListener = basketListener;
    } // ListenerCloseable

    public void close() {
      removeBroadcastListener(fListener);
    } // close
  } // ListenerCloseable

  /**
   * This class sends the "available" events for each of the things in the
   * basket to a listener when it is run. The events are created when the
   * instance is constructed.
   */
  private class RewindBasketableRunnable implements Runnable {
    private final IBasketListener fListener;
    private final Collection fEvents;

    public RewindBasketableRunnable(IBasketListener basketListener) {
      fListener = basketListener;
      // Make a list of available events for each of the eggs in the basket and
      // use it to send a batch of events to the listener initially.
      fEvents = new ArrayList();
      // Runs in the constructor, which is called only while the basket lock is held, so iteration
      // is stable.
      Iterator i = getBasketablesIterator();
      while (i.hasNext()) {
        AListenerEvent event = getBasketableAvailableEvent((ARewindingBasketable) i.next());
        fEvents.add(event);
      } // while
    } // RewindBasketableRunnable

    public void run() {
      // A basket that was empty at registration still yields one call, with an empty collection.
      fListener.basketablesAvailable(fEvents);
    } // run
  } // class RewindBasketableRunnable
} // class ARewindingBasket
