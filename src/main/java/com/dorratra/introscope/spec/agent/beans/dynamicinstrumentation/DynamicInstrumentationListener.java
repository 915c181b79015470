package com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation;

import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.BaseDINotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.DynamicInstrumentationNotificationConnector;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IBaseDINotification;
import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.TemporaryInstrumentationNotification;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Connects a dynamic instrumentation result to the callbacks that wait for it. When any connector
 * closes, the whole listener is torn down.
 */
public class DynamicInstrumentationListener implements IDynamicInstrumentationListener {

	/**
	 * This causes getResult() to be called on this with callback as arg
	 */
	protected final DynamicInstrumentationNotificationConnector fNotificationConnector;
	

	/**
	 * Connectors added through addRemoteCallback; teardown empties the list and then closes all of
	 * them.
	 */
	protected final List fRemoteNotifications;
	
	private final PostOffice fPostOffice;

	private final IModuleFeedbackChannel kLog;
	private final Module kModule;

	/**
	 * Handles the notifications to the agent when the dynamic instrumentation is complete.
	 * @param po EM post office which invokes callbacks to agent
	 * @param notification TemporaryInstrumentationNotification to be executed when work is complete
	 * @throws EndpointNotFoundException
	 */
	DynamicInstrumentationListener(PostOffice po, TemporaryInstrumentationNotification notification ) throws EndpointNotFoundException {
		// logging is disabled for this listener
		kLog = null;
		// Both logging fields are null here, so deliverResult skips its debug output for listeners
		// made with this constructor.
		kModule = null;
		this.fPostOffice = po;
		
		// With no notification, fNotificationConnector stays null and deliverResult does nothing.
		if ( notification != null) {
			
			this.fRemoteNotifications = new ArrayList();
			// If the connector closes, teardown releases every registered agent callback too.
			ICallbackConnectorCloseNotification csn = new ICallbackConnectorCloseNotification() {
				public void closing(CallbackConnector c) {
					teardown();
				}
			};
			this.fNotificationConnector = new DynamicInstrumentationNotificationConnector(fPostOffice, notification, csn );
		} else {//dont allow adding callbacks
			this.fRemoteNotifications = new ArrayList();
			this.fNotificationConnector = null;
		}
	}

	/**
	 * Handles the notifications to the agent when the dynamic instrumentation is complete.
	 * @param log wily logging
	 * @param module module for logging
	 * @param po EM post office which invokes callbacks to agent
	 * @param msg original msg to get the result
	 * @throws EndpointNotFoundException
	 */
	public DynamicInstrumentationListener(IModuleFeedbackChannel log, Module module, PostOffice po, BaseDINotification msg ) throws EndpointNotFoundException {
		kLog = log;
		kModule = module;
		this.fPostOffice = po;
		
		this.fRemoteNotifications = new ArrayList();
		ICallbackConnectorCloseNotification csn = new ICallbackConnectorCloseNotification() {
			public void closing(CallbackConnector c) {
				teardown();
			}
		};
		this.fNotificationConnector = new DynamicInstrumentationNotificationConnector(fPostOffice, msg, csn );
	}



	/**
	 * Override this to clear stuff before unreg'ing handler.
	 * Do NOT try to reuse here (there is recursion potential)
	 * Subclasses should call super.onTeardown().
	 */
	protected void onTeardown() {
	}

	/**
	 * Method which does the unreg'ing. This should be called
	 * in line.
	 */
	protected synchronized void teardown() {
		// The subclass hook runs first, while the connectors are still open.
		onTeardown();
		// Closing a connector can call teardown again through its close notification; synchronized
		// is reentrant, so the same thread re-enters this method.
		List toClose = new ArrayList(this.fRemoteNotifications);
		this.fRemoteNotifications.clear();
		for(Iterator iter = toClose.iterator(); iter.hasNext(); ) {
			CallbackConnector next = (CallbackConnector) iter.next();
			next.close();
		}
		// The check skips closing a connector that has already closed.
		if ( fNotificationConnector != null && !fNotificationConnector.isClosed() ) {
			fNotificationConnector.close();
		}
		// Also drops any connector added while the others were closing.
		this.fRemoteNotifications.clear();
	}

	/**
	 * Adds the agent's callback to the result.
	 * @param adderPostOffice Post office from the agent so result will get there.
	 * @param agentCallback The actual agent callback to be run.
	 * @throws EndpointNotFoundException
	 */
	public CallbackConnector addRemoteCallback(PostOffice adderPostOffice, Callback agentCallback ) throws EndpointNotFoundException {
		// When the agent connector closes, the whole listener is torn down, not just this one
		// callback.
		ICallbackConnectorCloseNotification csn = new ICallbackConnectorCloseNotification() {
			public void closing(CallbackConnector c) {
				teardown();
			}
		};
		CallbackConnector notificationToAgent = new CallbackConnector(adderPostOffice, agentCallback, ICallback.class, csn );
		// This add is not synchronized, unlike teardown.
		this.fRemoteNotifications.add(notificationToAgent);
		return notificationToAgent;
	}


	/**
	 * If the dynamic instrumentation is successful, use this with the result.
	 * @param result The result which should be delivered
	 */
	public void deliverResult(DynamicInstrumentationResult result) {
		try {
			IBaseDINotification notifier = getNotificationConnectorInterface();
			// The notifier is null when this listener was built without a notification.
			if ( notifier != null ) { // const could be null if not a remote command
				//only do this if we are deliverring results remotely
				if ( result != null && kLog != null && kModule != null &&  kLog.isDebugEnabled(kModule) ) {
					kLog.debug(kModule, "Delivering result with error status " + result.getErrorStatus() );
				}

				// A ConnectionException from here tears down the listener, and the result is not
				// delivered.
				notifier.executeOnResult(result);
			}
		} catch (ConnectionException e) {
			//only happens if link is severed... clear stuff
			teardown();
		}
	}

	// can be null if not a remote command
	private IBaseDINotification getNotificationConnectorInterface() {
		if ( fNotificationConnector != null ) {
			// Cast to IBaseDINotification so executeOnResult can be called on the connector.
			return (IBaseDINotification) fNotificationConnector.getInterface();
		}
		return null;
	}
}
