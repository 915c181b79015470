/*
 * An event listener with a single callback that receives the rewind event.
 */
package com.dorratra.util.event;

import java.util.EventListener;

public interface IRewindableListener extends EventListener {
	public void rewound(AListenerEvent event);
}
