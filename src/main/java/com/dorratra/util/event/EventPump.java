package com.dorratra.util.event;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Executor;
import com.dorratra.EDU.oswego.cs.dl.util.concurrent.Latch;
import com.dorratra.util.HashCodeUtils;
import com.dorratra.util.IComparer;
import com.dorratra.util.adt.BlockingQueue;
import com.dorratra.util.adt.PriorityQueue;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Single-threaded event dispatcher: every posting runs on one daemon pump thread, in the order its
 * event markers define. Master postings come from any thread; slave postings come only from the
 * pump thread itself.
 */
public final class EventPump implements Executor {
	
	private final EventMarkerGenerator fEventMarkerGenerator;
	private final IStableEventMarkerTracker fStableEventMarkerTracker;
	private final DeathWatchTable fDeathWatchTable;
	private final EventPumpThread fPumpThread;
	private final IModuleFeedbackChannel fFeedback;
	
	/**
	 * Posted from any thread and drained in arrival order; the pump thread blocks here when both
	 * queues are empty.
	 */
	private final BlockingQueue fMasterQueue; 
	/**
	 * Ordered by event marker rather than arrival, so slave events drain in marker order. Only the
	 * pump thread inserts and removes, through postSlave and getNextPosting.
	 */
	private final PriorityQueue fSlaveQueue;
	
	//logging instances
	private PrintWriter fLog;

	
	// Close flag to indicate that this event pump has 
	// been closed, and should no longer accept new postings
	private boolean fClosed;
	
	/**
	 * Slave postings take priority only while fewer than this many postings wait on the master
	 * queue. At 250 or more the master queue is drained first, so a burst of slave events cannot
	 * hold master postings back without limit.
	 */
	private final int kEventLimit = 250;
	
	
	public EventPump(String name, IModuleFeedbackChannel feedback) {
		this(name, feedback, new EventMarkerGenerator(), new DefaultStableEventMarkerTracker());		
	}
	
	public EventPump(String name, IModuleFeedbackChannel feedback, IStableEventMarkerTracker stableEventMarkerTracker) {
		this(name, feedback, new EventMarkerGenerator(), stableEventMarkerTracker);		
	}
	
	/**
	 * All fields must be assigned before the pump thread starts, because that thread reads them as
	 * soon as it runs.
	 */
	public EventPump(String name, IModuleFeedbackChannel feedback, EventMarkerGenerator eventMarkerGenerator, IStableEventMarkerTracker stableEventMarkerTracker) {

		fEventMarkerGenerator = eventMarkerGenerator;
		fStableEventMarkerTracker = stableEventMarkerTracker;
		fFeedback = feedback;
		
		fDeathWatchTable = new DeathWatchTable();
		
		// Create our queues. The slave queue orders postings by their event markers
		fSlaveQueue = new PriorityQueue(new PostingComparer());
		fMasterQueue = new BlockingQueue("master event queue", feedback);
		
		fPumpThread = new EventPumpThread(name);
		
		// The tracker is seeded with the generator's first marker before any posting can complete
		// and report back to it.
		getStableEventMarkerTracker().IStableEventMarkerTracker_setInitialEventMarker(getEventMarkerGenerator().getFirstEventMarker());

		// We need to start this as the last thing we do in the constructor, so that all
		// fields are set before the pump thread starts delivering postings.
		fPumpThread.start();
	}
	
	/**
	 * The order matters. The thread is flagged first, then woken with an empty posting so a
	 * blocked dequeue returns, and only then are new posts refused. Reversing the last two would
	 * drop the wake-up posting and could leave join() waiting forever. An interrupt while joining
	 * is swallowed, and the master queue is then left uncleared.
	 */
	public void close() {		
		try {
			//tells the pump thread to exit before delivering any further postings
			fPumpThread.close();
			
			//does nothing except waking up the pump thread if it is waiting on its queue,
			//so that it can notice the close request
			invokeLater(new IEventMarkedRunnable() {
				public void IEventMarkedRunnable_run(EventMarker eventMarker) {}});
			
			//from now on, all new posts are not added to the queues
			synchronized (this) {
				fClosed = true;			
			}
			
			//wait for the pump thread to exit
			fPumpThread.join();

			//the pump thread has exited, so clear out anything left on the master queue
			fMasterQueue.removeAllElements();
		} catch (InterruptedException e) {
		}
	}

	private IModuleFeedbackChannel getModuleFeedback() {
		return fFeedback;
	}
	
	private EventMarkerGenerator getEventMarkerGenerator() {
		return fEventMarkerGenerator;		
	}
	
	private IStableEventMarkerTracker getStableEventMarkerTracker() {
		return fStableEventMarkerTracker;
	}
	
	public String getName() {
		return fPumpThread.getName();
	}
	
	/**
	 * Returns true if and only if the current thread is run by the event pump.
	 *
	 */
	public boolean isEventPumpThread() {
		if (Thread.currentThread() == fPumpThread) {
			return true;
		} else {
			return false;
		}
	}
	
	// sends the specified notification event to all 
	// listeners registered for asynchronous events
	private void immediateDeliverBroadcastEventAsync(ListenerTracker tracker, AListenerEvent event) {
		// make a snapshot of all the listeners, so that changes to the set of listeners
		// made while the event is being delivered do not affect this delivery.
		ITrackableListener[] listeners = tracker.getBroadcastListenerSnapshot();
		
		// iterate from last element to first element.
		for (int i = listeners.length - 1; i >= 0; i--) {
			immediateDeliverEventIfListenerNotDead(tracker, listeners[i], event);
		}
		
		getStableEventMarkerTracker().IStableEventMarkerTracker_noticeCompletedEvent(event);
	}
	
	// sends the specified notification event to one listener
	// which is registered for asynchronous events
	private void immediateDeliverTargetEventAsync(ListenerTracker tracker, ITrackableListener specificListener, AListenerEvent event) {
		immediateDeliverEventIfListenerNotDead(tracker, specificListener, event);
		
		getStableEventMarkerTracker().IStableEventMarkerTracker_noticeCompletedEvent(event);
	}
	
	/**
	 * A listener with a pending removal counts as dead, so it gets nothing from the moment removal
	 * was posted, even though it is still in the tracker.
	 */
	private void immediateDeliverEventIfListenerNotDead(ListenerTracker tracker,final ITrackableListener specificListener,final AListenerEvent event) {
		assert specificListener != null;
		// The broadcast sentinel must be expanded by the caller and never delivered as a real
		// listener.
		assert ! (specificListener instanceof ITrackableListenerAllListeners); //forceBroadcast
				
		if (!fDeathWatchTable.isDead(tracker, specificListener)) {			
			tracker.sendEventToOneListener(specificListener, event);
		}
	}
	
	// adds the specified listener to the set of listeners
	// registered for asynchronous events
	private void immediateAddBroadcastListener(ListenerTracker tracker, ITrackableListener specificListener) {
		Assertion.wilyAssert(specificListener != null, "Listener is null, contact jdoe");
		// Adding the same listener twice to one tracker is an assertion failure, not a silent
		// no-op.
		Assertion.wilyAssert(!tracker.isListener(specificListener), "Illegal add for Listener");
		tracker.addBroadcastListener(specificListener);
	}
	
	// removes the specified listener from the set of listeners
	// registered for asynchronous events
	private void immediateRemoveBroadcastListener(ListenerTracker tracker, ITrackableListener specificListener) {
		Assertion.wilyAssert(specificListener != null, "Listener is null, contact jdoe");
		tracker.removeBroadcastListener(specificListener);
	}
	
	// Immediately runs the runnable. 
	private void immediateRun(EventMarker eventMarker, IEventMarkedRunnable runnable) {
		assert runnable != null;
		runnable.IEventMarkedRunnable_run(eventMarker);
	}
	
	public synchronized void postBroadcastEvent(ListenerTracker tracker, final AListenerEvent event) {
		postTargetedEvent(tracker, ListenerTracker.kBroadcastToAllListeners, event);			
	}
	
	/**
	 * The master marker is assigned under the pump lock and the posting is enqueued in the same
	 * call. Master markers therefore reach the queue in the order they were generated.
	 */
	public synchronized void postTargetedEvent(ListenerTracker tracker, final ITrackableListener specificListener, AListenerEvent event) {
		Assertion.wilyAssert(specificListener != null, "Listener is null, contact jdoe");

		event.setEventMarker(getEventMarkerGenerator().generateMasterEventMarker());
		
		post(new Posting(tracker, specificListener, event));
	}
	
	/**
	 * Posts an event to the slave queue.  An event posted to the slave queue is assigned a slave event marker
	 * derived from the event marker of the posting currently being delivered.  Slave events may only be
	 * posted from the event pump thread itself.  The event which is passed in should not have already been
	 * assigned an event marker. 
	 */
	public synchronized EventMarker postBroadcastSlaveEvent(
			ListenerTracker tracker, AListenerEvent event) {
		
		return postTargetedSlaveEvent(tracker, ListenerTracker.kBroadcastToAllListeners, event);
	}
	
	/**
	 * Posts an event to the slave queue for a specific target listener.  An event posted to the slave queue
	 * is assigned a slave event marker derived from the event marker of the posting currently being delivered.
	 * Slave events may only be posted from the event pump thread itself.  The event which is passed in should
	 * not have already been assigned an event marker. 
	 */
	public synchronized EventMarker postTargetedSlaveEvent(ListenerTracker tracker,
			ITrackableListener specificListener, AListenerEvent event) {
		
		assert isEventPumpThread() : "Slave events can only be posted from the event pump thread itself";
		assert specificListener != null : "Listener is null, contact jdoe";
		
		// The marker is derived from the posting being delivered right now. Calling this outside a
		// delivery passes null to the generator.
		EventMarker marker = getEventMarkerGenerator().generateSlaveEventMarker(fPumpThread.getCurrentEventMarker());
		event.setEventMarker(marker);
		
		postSlave(new Posting(tracker, specificListener, event));
		
		return marker;
	}
	
	/*
	 * Overloads the postAddBroadcastListener method to always pass null as the 
	 * notificationEvent parameter.
	 */
	public void postAddBroadcastListener(ListenerTracker tracker, ITrackableListener specificListener) {
		postAddBroadcastListener(tracker, specificListener, null);		
	}

	/**
	 * Add will be done by the EventPump's thread.  Allows for the EventPump to 
	 * deliver the notificationEvent to this listener before delivering any other
	 * events.  If the notificationEvent is null then no notification event is 
	 * delivered and the listener is not notified.
	 */
	public synchronized void postAddBroadcastListener(
		ListenerTracker tracker, ITrackableListener specificListener, AListenerEvent notificationEvent) {
		
		// A notification event gets a slave marker derived from the add posting's marker, so it
		// sorts directly after that add.
		EventMarker addListenerMarker = getEventMarkerGenerator().generateMasterEventMarker();
		if (notificationEvent != null) {
			EventMarker notificationMarker = getEventMarkerGenerator().generateSlaveEventMarker(addListenerMarker);			
			notificationEvent.setEventMarker(notificationMarker);
		}
		post(new Posting(Posting.kPostingAdd, tracker, specificListener, notificationEvent, addListenerMarker));		
	}
	
	public synchronized void postRemoveBroadcastListener(ListenerTracker tracker, ITrackableListener specificListener) {
		// The listener is marked dead at posting time, not when the removal runs. Events already
		// queued for it are skipped from this call on, and each call adds one to the count.
		fDeathWatchTable.incrementDeathWatchCounter(tracker, specificListener);
		post(new Posting(Posting.kPostingRemove, tracker, specificListener, null, getEventMarkerGenerator().generateMasterEventMarker()));
	}
	
	/** 
	 * Runs the runnable on the event pump thread when it gets to that point in 
	 * the event queue.  If there are other events in queue, then the runnable
	 * will be run after those events are processed.  The eventMarker passed into the 
	 * runnable can be used to track when the runnable ran. 
	 */
	public synchronized void invokeLater(IEventMarkedRunnable runnable) {
		assert runnable != null;
	
		// Runs after every posting enqueued before it on the master queue. Slave postings may
		// still run first.
		EventMarker runnableMarker = getEventMarkerGenerator().generateMasterEventMarker();	
		post(new Posting(runnable, runnableMarker));		
	}
	
	
	public EventMarker getLastStableEventMarker() {
		return getStableEventMarkerTracker().IStableEventMarkerTracker_getLastStableEventMarker();
	}
	
	
	public void addStableEventMarkerChangeLatch(EventMarker marker, Latch latch) {
		getStableEventMarkerTracker().IStableEventMarkerTracker_addStableEventMarkerChangeLatch(marker, latch);
	}
	
	public void setLog(PrintWriter log) {
	
		fLog = log;
		
		// A null log passed here fails in this println call.
		getLog().println("initializing log for EventPump: " + getName());
	}
	
	private boolean loggingEnabled() {
		if (fLog != null) {
			return true;
		}
		return false;
	}
	
	private PrintWriter getLog() {
		return fLog;	
	}
	
	// local utility to get the next Posting to be dispatched to listeners
	private Posting getNextPosting() throws InterruptedException {

		// if the slave queue is not empty, and the master queue has not yet
		// reached the event limit, then we grab the next item in the slave
		// event queue.
		
		// otherwise we use the master queue (which may block).
		if (!fSlaveQueue.isEmpty() && fMasterQueue.size() < kEventLimit) {
			return (Posting) fSlaveQueue.dequeue();
		} else {
			return (Posting) fMasterQueue.dequeue();
		}
	}
	
	// local utility
	private void post(Posting newPosting) {
		
		// Only the closed check is under the lock. The enqueue happens outside it, so a post that
		// races close() can still land after the pump has stopped.
		synchronized (this) {
			// Don't add the posting if we've been closed
			if (fClosed) {
				return;
			}
		}
		
		fMasterQueue.enqueue(newPosting);
	}

	// local utility
	private void postSlave(Posting newPosting) {
		synchronized (this) {
			if (fClosed) {
				//abort since we've been closed
				return;
			}
		}
		
		fSlaveQueue.insert(newPosting);
	}
	
	/**
	 * Compares Postings based on the EventMarker values of the Postings, 
	 * not on the Postings' content.
	 */
	private final class PostingComparer implements IComparer {
		public boolean lessThan(Object obj1, Object obj2) {
	        
	        Posting posting1 = (Posting)obj1;
	        Posting posting2 = (Posting)obj2;
	        if(posting1.getEventMarker().compareTo(posting2.getEventMarker()) < 0) {
	            return true;
	        } else {
	            return false;
	        }	
		}
	
		public boolean equalTo(Object obj1, Object obj2) {
	        
	        Posting posting1 = (Posting)obj1;
	        Posting posting2 = (Posting)obj2;
	        if(posting1.getEventMarker().compareTo(posting2.getEventMarker()) == 0) {
	            return true;
	        } else {
	            return false;
	        }	
		}
	}
	
	/**
	 * One queued unit of work, selected by fCode: deliver an event, add a listener, remove a
	 * listener, or run a runnable.
	 */
	private final class Posting {

		// codes which indicate what type of behavior the posting represents
		private static final int kPostingEvent = 4;
		public static final int kPostingAdd = 5;
		public static final int kPostingRemove = 6;
		private static final int kPostingInvokeLater = 7;
		
		private final int fCode;
		//the ListenerTracker
		private final ListenerTracker fTargetListeners;
		private final ITrackableListener fSpecificListener;
		// only used when posting a notification event
		private final AListenerEvent fEvent;
	    private final IEventMarkedRunnable fRunnable;
	    private final EventMarker fEventMarker;
		
		/** 
		 * Creates a Posting which informs the EventPump that the listeners of tracker
		 * are to receive a notification event. 
		 * 
		 * @param tracker the ListenerTracker to be notified.
		 * @param event the event to deliver.
		 */
		public Posting(ListenerTracker tracker, AListenerEvent event) {
			fCode = kPostingEvent;
			fTargetListeners = tracker;
			fSpecificListener = null;
			fEvent = event;
			fRunnable = null;
			fEventMarker = null;
		}	
		
		/** 
		 * Creates a Posting which informs the EventPump that specificListener is to receive
		 * a notification event. 
		 * 
		 * @param specificListener the listener to be notified.
		 */
		public Posting(ListenerTracker tracker, ITrackableListener specificListener, AListenerEvent event) {
			Assertion.wilyAssert(specificListener != null, "Listener is null, contact jdoe");
			
			
			fCode = kPostingEvent;
			fTargetListeners = tracker;
			fSpecificListener = specificListener;
			fEvent = event;
			fRunnable = null;
			fEventMarker = null;
		}
		
		/** 
		 * Creates a Posting which informs the EventPump that this specificListener
		 * is to be added to or removed from the set of listeners which want to hear
		 * about asynchronous events.  Note that a listener to be added will receive
		 * the notification event before it receives any other asynchronous
		 * notification events.
		 * 
		 * @param specificListener the listener to be added or removed
		 * @param notificationEvent the event which the listener will receive immediately
		 * 	after being added to the set of listeners for asynchronous IEvents.  This parameter 
		 *  may be null which does not result in any event notification for the specificListener
		 */
		public Posting(int op, ListenerTracker tracker, ITrackableListener specificListener, 
				AListenerEvent notificationEvent, EventMarker postingMarker) {
			
			Assertion.wilyAssert(specificListener != null, "Listener is null, contact jdoe");
			
			fCode = op; 
			fTargetListeners = tracker;
			fSpecificListener = specificListener;
			fEvent = notificationEvent;
			fRunnable = null;
			fEventMarker = postingMarker;		
		}
		
		public Posting(IEventMarkedRunnable runnable, EventMarker postingMarker) {
			fCode = kPostingInvokeLater;
			fTargetListeners = null;
			fSpecificListener = null;
			fEvent = null;
			fRunnable = runnable;
			fEventMarker = postingMarker;
		}
		
		/**
		 * The event's own marker takes precedence, so an add posting with a notification event
		 * sorts by the notification's slave marker.
		 */
		private AListenerEvent getEvent() {
			return fEvent;
		}
		
		public EventMarker getEventMarker() {
			//Every Posting must have an EventMarker, either through its event or its own marker
			assert(fEvent != null || fEventMarker != null);		
			
			if (getEvent() != null) {	
				return getEvent().getEventMarker();
			} else {
				return fEventMarker;
			}
		}
		
		/**
		 * Does whatever the Posting is intended to do: delivers the event,
		 * adds or removes a listener, or runs the runnable.
		 */
		public void deliver() {
            // if logging is enabled, write this thread sequence out.
            if (loggingEnabled()) {
                // print out all of the listeners in the list.
                PrintWriter log = getLog();
                switch (fCode) {
                    case Posting.kPostingEvent:
                        log.println("[" + getEventMarker() + "] " + fEvent.toString());
                        break;
                    case Posting.kPostingAdd:
                        log.println("[" + getEventMarker() + "] " + "adding new broadcast listener");
                        break;
                    case Posting.kPostingRemove:
                        log.println("[" + getEventMarker() + "] " + "removing existing broadcast listener");
                        break;
                    case Posting.kPostingInvokeLater:
                        log.println("[" + getEventMarker() + "] " + "running " + fRunnable.toString());
                        break;
                    default:
                        break;
                }
                // runnable postings have no tracker
                if (fTargetListeners != null) {
                    fTargetListeners.debugLog(log);
                }
            }
            
            // the code for the posting implies a behavior.  Do that behavior.
            switch (fCode) {
                case Posting.kPostingEvent:
                	// The broadcast sentinel expands to every current listener of the tracker; any
                	// other listener gets only its own copy.
                	if (this.fSpecificListener instanceof ITrackableListenerAllListeners) { //forceBroadcast
	                    immediateDeliverBroadcastEventAsync(fTargetListeners, fEvent);
                	} else {
	                	if (!fDeathWatchTable.isDead(fTargetListeners,fSpecificListener)) {
	                		//We send only to this listener, and to nobody else.
	                		immediateDeliverTargetEventAsync(fTargetListeners, fSpecificListener, fEvent);	                		
	                	} else {
	                		getStableEventMarkerTracker().IStableEventMarkerTracker_noticeCompletedEvent(fEvent);
	                	}
                	}
                    break;
                case Posting.kPostingAdd:
                	// An add whose removal was posted before this add is delivered is skipped
                	// entirely. The pending removal then reaches a listener that is absent from
                	// the tracker.
                	if (!fDeathWatchTable.isDead(fTargetListeners,fSpecificListener)) {
	                    immediateAddBroadcastListener(fTargetListeners, fSpecificListener);
	                    // the listener is notified after it is added, if there is a notification event
	                    if (getEvent() != null) {
	                        immediateDeliverTargetEventAsync(fTargetListeners, fSpecificListener, getEvent());
	                    }
	                }
                    break;
                case Posting.kPostingRemove:
                	//We use the removeListener to decrement the death watch count
                	fDeathWatchTable.decrementDeathWatchCounter(fTargetListeners, fSpecificListener);
                	
                    immediateRemoveBroadcastListener(fTargetListeners, fSpecificListener);
                    break;
                case kPostingInvokeLater:
                	immediateRun(getEventMarker(), fRunnable);
                	break;
                default:
                    break;
            }
        } 
		
		public String toString() {
			StringBuffer result = new StringBuffer();
			result.append("[");
			result.append(getEventMarker().toString());
			result.append("] ");
			switch(fCode) {
				case kPostingEvent:
					result.append("kPostingEvent: ");
					if(fEvent == null) {
						result.append("<null>");
					} else {
						result.append(fEvent.toString());
					}
					break;
				case kPostingAdd:
					result.append("kPostingAdd: ");
					if(fSpecificListener == null) {
						result.append("<null>");
					} else {
						result.append(fSpecificListener.toString());
					}
					break;
				case kPostingRemove:
					result.append("kPostingRemove");
					if(fSpecificListener == null) {
						result.append("<null>");
					} else {
						result.append(fSpecificListener.toString());
					}
					break;
				case kPostingInvokeLater:
					result.append(fRunnable.toString());
					break;
				default:
					result.append("!!unknown posting code!!");
					
					break;
			}
			return result.toString();
		}
	}
	
	/**
	 * Counts pending removals per tracker and listener pair. The pair is dead while its count is
	 * at least 1, and its entry is deleted once the count falls to 0.
	 */
	private final class DeathWatchTable {
		
		private final Map fDeathCountMap;
		
		public DeathWatchTable() {
			fDeathCountMap = new HashMap();
		}
		
		public synchronized void incrementDeathWatchCounter(ListenerTracker tracker, ITrackableListener listener) {
			TrackerListenerPairKey key = new TrackerListenerPairKey(tracker, listener);
			
			Integer deathCount = (Integer)fDeathCountMap.get(key);
			if (deathCount == null) {
				deathCount = new Integer(1);
			} else {
				deathCount = new Integer(deathCount.intValue() + 1);
			}
			
			fDeathCountMap.put(key, deathCount);
		}
		
		public synchronized void decrementDeathWatchCounter(ListenerTracker tracker, ITrackableListener listener) {
			TrackerListenerPairKey key = new TrackerListenerPairKey(tracker, listener);		
			
			Integer deathCount = (Integer)fDeathCountMap.get(key);
			// Decrementing a pair that has no entry is an assertion failure.
			Assertion.wilyAssert(deathCount != null, "death count cannot be negative");
			int intDeathCount = deathCount.intValue();
			
			if(intDeathCount == 1) {
				fDeathCountMap.remove(key);
			} else {
				fDeathCountMap.put(key, new Integer(intDeathCount -1));
			}
		}
		
		public synchronized boolean isDead(ListenerTracker tracker, ITrackableListener listener) {
			TrackerListenerPairKey key = new TrackerListenerPairKey(tracker, listener);
			Object deathCount = fDeathCountMap.get(key);
			if (deathCount != null) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Matches by identity, not equals(), on both parts. The hashes come from each object's own
	 * hashCode().
	 */
	private class TrackerListenerPairKey {
		
		private ListenerTracker fListenerTracker;
		private ITrackableListener fTrackableListener;
		
		public TrackerListenerPairKey(ListenerTracker tracker, ITrackableListener listener) {
			Assertion.wilyAssert(tracker != null && listener != null);		
			fListenerTracker = tracker;
			fTrackableListener = listener;
		}
		
		public boolean equals(Object obj) {
			// Casts without a type check, so comparing against any other type throws
			// ClassCastException.
			TrackerListenerPairKey candidate = (TrackerListenerPairKey)obj;
			if (candidate.fListenerTracker == fListenerTracker && 
					candidate.fTrackableListener == fTrackableListener) {
				return true;
			}
			
			return false;
		}
		
		public int hashCode() {
			int hash = 17;
			hash = HashCodeUtils.accumulateHashCode(hash, fListenerTracker.hashCode());
			hash = HashCodeUtils.accumulateHashCode(hash, fTrackableListener.hashCode());
			return hash;
		}
	}
	
	private final class EventPumpThread extends Thread {
		private Posting fCurrentPosting;
		private boolean fClosing;
		
		public EventPumpThread(String name) {
			super(name);
			// Daemon, so a pump that is never closed does not keep the JVM alive.
			setDaemon(true);
			fCurrentPosting = null;
		}
		
		/**
		 * Returns the event marker of the posting that is currently being delivered by the event pump.  
		 * Must be called on the event pump thread.
		 * @return The event marker which is associated with the posting that the pump is delivering, 
		 *    or null if none are being delivered.
		 */
		public EventMarker getCurrentEventMarker() {
			assert Thread.currentThread() == this;
			
			if (fCurrentPosting != null) {
				return fCurrentPosting.getEventMarker();
			} else {
				return null; 
			}		
		}
		
		/**
		 * The close on this thread will cause the thread to exit before processing 
		 * any more postings on its queue. 
		 */
		public synchronized void close() {
			fClosing = true;
		}
		
		public void run() {
			while (true) {
				try {
					// The closing flag is checked after dequeue, so a dequeued posting is dropped
					// rather than delivered once close() has been called.
					fCurrentPosting = getNextPosting();
					
					//check for shutdown 
					synchronized (this) {
						if (fClosing) {
							return;
						}
					}
					
					fCurrentPosting.deliver();				
				} catch (InterruptedException ex) {
					return;
				} catch (Throwable t) {
					// A failing posting is reported and the loop continues; only an interrupt or a
					// close stops the pump.
					getModuleFeedback().error(t);
				} finally {
					fCurrentPosting = null;
				}
			}
		}
	}

	/**
	 * Adapts a plain Runnable to invokeLater; the marker it receives is ignored.
	 */
	public void execute(final Runnable runnable) {
		IEventMarkedRunnable eventMarkerRunnable = new IEventMarkedRunnable() {
			public void IEventMarkedRunnable_run(EventMarker eventMarker) {
				runnable.run();
			}
		};
		
		this.invokeLater(eventMarkerRunnable);				
	}	
}
