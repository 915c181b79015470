/*
 * Receives an event noticed at a probe, with the probed class, method, descriptor and
 * event-specific data.
 */
package com.dorratra.introscope.agent.event;

public interface IEventNoticer {

	void IEventNoticer_noticeEvent(
			String probeClassName,
			String probeMethodName,
			String probeMethodDescriptor,
			String eventType,
			Object eventSpecificReference,
			String eventSpecificData1,
			String eventSpecificData2);
	
}
