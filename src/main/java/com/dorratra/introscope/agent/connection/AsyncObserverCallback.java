package com.dorratra.introscope.agent.connection;

import com.dorratra.util.ObserverAction;
import com.dorratra.util.task.ASimpleExecutableItem;

/**
 * Executable item that notifies the connection manager's observers with the given action.
 */
class AsyncObserverCallback extends ASimpleExecutableItem {
	
	private final IsengardServerConnectionManager fConnectionManager;
	private final ObserverAction fAction;
	
	public AsyncObserverCallback(IsengardServerConnectionManager cm, ObserverAction action) {
		fConnectionManager = cm;
		fAction = action;
	}

	public void IExecutableItem_execute() {

		fConnectionManager.syncNotifyObservers(fAction);

	}
	
}
