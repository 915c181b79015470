/*
 * Callbacks for when a basketable is rewound, changes state or disappears, each passed the event.
 */
package com.dorratra.util.event;

public interface IBasketableListener extends IRewindableListener {
	public void noticeBasketableRewound(AListenerEvent event);
	public void noticeStateChanged(AListenerEvent event);
	public void noticeBasketableDisappeared(AListenerEvent event);
}
