package com.dorratra.util.event;

import com.dorratra.util.ICloseable;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.utilities.properties.Messages;

import java.io.PrintWriter;
import java.util.Vector;

/***
 * <p>
 * Tracks the listeners that are registered for asynchronous events and
 * delivers events to them.
 * </p>
 **/
public class ListenerTracker implements ICloseable {

	
	/**
	 * Shared sentinel target. Passing it as the specific listener makes EventPump deliver to every
	 * registered listener.
	 */
	public static final ITrackableListener kBroadcastToAllListeners = new DummyListener();
	private static final ITrackableListener[] kZeroLengthTrackableListenerArray = new ITrackableListener[0];
	
	private static class DummyListener implements ITrackableListener, ITrackableListenerAllListeners {
		public void handleEvent(AListenerEvent event) throws BadEventException {
			
		}

		public String getTrackableListenerName() {
			return "DummyListener";
		}
	}
    
    private final IModuleFeedbackChannel fFeedback;
	
	// The set of listeners that are registered for asynchronous IEvents
	private final Vector fAsyncListeners;
	
	private static final boolean sDebug = false;
	private static Vector sTrackers;
	
	static {
		debug_init();
	}

	public ListenerTracker(IModuleFeedbackChannel feedback, String name, Class listenerClass) {    
		fFeedback = feedback;
		
		fAsyncListeners = new Vector(2);
		
		debug_track(this);		
	}
	
	private IModuleFeedbackChannel getModuleFeedback() {
		return fFeedback;
	}
	
	public boolean isListener(ITrackableListener listener) {
		return fAsyncListeners.contains(listener);
	}
	
	/**
	 * This is safe to be called from any thread
	 */
	public void close() {
		
    	// Listeners removed here still have any pending removals counted in EventPump's death
    	// table.
    	fAsyncListeners.clear();
	}
		
	String getName() {
		return "ListenerTracker";
	}
	
	/**
	 * Used inside the event thread as the actual implementation
	 * behind tracking listeners. Do not use this
	 * method if you are not sure that you are inside the event
	 * thread.
	 **/
	void addBroadcastListener(ITrackableListener newListener) {
		fAsyncListeners.addElement(newListener);
	}
	
	/**
	 * Used inside the event thread as the actual implementation
	 * behind tracking listeners. Do not use this method if you
	 * are not sure that you are inside the event thread.
	 **/
	void removeBroadcastListener(ITrackableListener listenerToRemove) {
		fAsyncListeners.removeElement(listenerToRemove);
	}
	
	/**
	 * @param listener the {@link ITrackableListener} to be added
	 * @return  a {@link Runnable} which invokes {@link #addBroadcastListener(ITrackableListener)} with the
	 * 			needed parameters
	 */
	Runnable getAddListenerRunnable(final ITrackableListener listener) {
		Runnable runnable =new Runnable() {
			public void run() {
				ListenerTracker.this.addBroadcastListener(listener);
			}
		};
		
		return runnable;
	}
	
	/**
	 * @param listener the {@link ITrackableListener} to be removed
	 * @return  a {@link Runnable} which invokes {@link #removeBroadcastListener(ITrackableListener)} with the
	 * 			needed parameters
	 */
	Runnable getRemoveListenerRunnable(final ITrackableListener listener) {
		Runnable runnable = new Runnable() {
			public void run() {
				ListenerTracker.this.removeBroadcastListener(listener);
			}
		};
		
		return runnable;
	}
    
	void sendEventToAllAsyncListeners(AListenerEvent event) {
		// Works on a clone, so listeners added or removed during delivery do not change this pass.
		// Listeners are visited from last to first.
		Vector asyncListenersSnapshot = (Vector)fAsyncListeners.clone();
		for (int i = asyncListenersSnapshot.size() - 1; i >= 0; i--) {
			ITrackableListener listener = (ITrackableListener) asyncListenersSnapshot.elementAt(i);
			sendEventToOneListener(listener, event);
		}
	}
	
	ITrackableListener[] getBroadcastListenerSnapshot() {
		// A new array each call; an empty tracker yields a zero-length array.
		return (ITrackableListener[])fAsyncListeners.toArray(kZeroLengthTrackableListenerArray);			
	}
    
	/**
	 * Any Throwable from a listener is reported and swallowed, so one failing listener does not
	 * stop delivery to the rest.
	 */
	void sendEventToOneListener(ITrackableListener listener, AListenerEvent event) {
		try {
			listener.handleEvent(event);
		}  catch (Throwable e) {
		    IModuleFeedbackChannel feedbackChannel = getModuleFeedback();
			feedbackChannel.error(Messages.getString("ListenerTracker.ListenerTrackerSendEventError_Log", event, listener),e); //$NON-NLS-1$			
		}
	}
	
    /* Debugging code only ************************************************/
	
	private static void debug_init() {
	}
	
	private static void debug_track(ListenerTracker tracker) {
	}
	
	public static void debugLogAll(IModuleFeedbackChannel feedback) {
	    feedback.debug(Messages.getString("ListenerTracker.DebugLogMsg_Log")); //$NON-NLS-1$
	}
	
	public void debugLog(IModuleFeedbackChannel feedback) {
		feedback.debug(Messages.getString("ListenerTracker.DebugName_Log") + getName()); //$NON-NLS-1$
		feedback.debug(Messages.getString("ListenerTracker.ListenerCount_Log") + fAsyncListeners.size()); //$NON-NLS-1$
		for (int i = 0; i < fAsyncListeners.size(); i++) {
			feedback.debug( "\t" + i + "\t" + fAsyncListeners.elementAt(i).toString() ); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
	
	public void debugLog(PrintWriter log) {
		log.println(Messages.getString("ListenerTracker.DebugName_Log") + getName()); //$NON-NLS-1$
		log.println(Messages.getString("ListenerTracker.ListenerCount_Log") + fAsyncListeners.size()); //$NON-NLS-1$
		for (int i = 0; i < fAsyncListeners.size(); i++) {
			log.println( "\t" + i + "\t" + fAsyncListeners.elementAt(i).toString() ); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
