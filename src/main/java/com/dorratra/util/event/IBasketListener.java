package com.dorratra.util.event;

import java.util.Collection;

/**
 * Receives collections of basketables as they appear and disappear, and single change events.
 */
public interface IBasketListener extends IRewindableListener {
	public void basketablesAvailable(Collection listenerEvent);
	public void basketablesDisappeared(Collection listenerEvent);
	/**
	 * Called when a basketable tracked by this listener has changed.
	 */
	public void basketableChanged(AListenerEvent listenerEvent);
}
