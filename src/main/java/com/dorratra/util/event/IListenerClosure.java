/*
 * One operation that callers apply to a given event listener.
 */
package com.dorratra.util.event;

import java.util.EventListener;

public interface IListenerClosure {
	public void execute(EventListener listener);
}
