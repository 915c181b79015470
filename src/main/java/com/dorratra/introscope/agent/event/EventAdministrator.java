package com.dorratra.introscope.agent.event;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Dispatches noticed events to lazily loaded event noticers.
 */
final public class EventAdministrator {
	final private IAgent fAgent;
	final private Map fEventNoticers;
	final private EventNoticerLoader fEventNoticerLoader;

	public EventAdministrator(IAgent agent) {
		fAgent = agent;
		fEventNoticers = Collections.synchronizedMap(new HashMap());
		fEventNoticerLoader = new EventNoticerLoader(agent);
	}

	private IAgent getAgent() {
		return fAgent;
	}

	private IModuleFeedbackChannel getModuleFeedback() {
		return getAgent().IAgent_getModuleFeedback();
	}

	private IStringLocalizer getStringLocalizer() {
		return getAgent().IAgent_getStringLocalizer();
	}

	/**
	 * Register an event noticer class.
	 * 
	 * @param eventNocticerName		The name of the event noticer.
	 * @param eventNoticerClass	The event noticer class to register.
	 * @param eventNoticerStringLocalizer		A string localizer to be used to look up strings from the event
	 *                                   	noticer class's resource bundle.
	 * 
	 * @exception DuplicateDynamicClassException if the event noticer class name matches that of another event noticer class.
	 * @exception InvalidDynamicClassException if the class is not a valid event noticer class.
	 */
	public final void registerEventNoticer(String eventNocticerName,
		Class eventNoticerClass,
		IStringLocalizer eventNoticerStringLocalizer)
		throws DuplicateDynamicClassException, InvalidDynamicClassException {

		fEventNoticerLoader.register(eventNocticerName, eventNoticerClass, eventNoticerStringLocalizer);
	}

	/**
	 * Notice an event.
	 * 
	 * @param probeClassName
	 * @param probeMethodName
	 * @param probeMethodDescriptor
	 * @param eventNoticingClass
	 * @param eventType
	 * @param eventSpecificReference
	 * @param eventSpecificData1
	 * @param eventSpecificData2
	 */
	public final void noticeEvent(String probeClassName, String probeMethodName, String probeMethodDescriptor,
			String eventNoticingClass, String eventType, Object eventSpecificReference, String eventSpecificData1,
			String eventSpecificData2) {
		// Any failure while loading or running a noticer is logged and swallowed so the probed
		// application keeps running.
		try {
			IEventNoticer eventNoticer = loadEventNoticer(eventNoticingClass);
			// An unknown or unloadable noticer is silently ignored.
			if (eventNoticer != null) {
				eventNoticer.IEventNoticer_noticeEvent(probeClassName, probeMethodName, probeMethodDescriptor, eventType,
						eventSpecificReference, eventSpecificData1, eventSpecificData2);
			}
		} catch (Exception ex) {
			getModuleFeedback().error(
					getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"Agent_Event_Noticer_Running_Error_Message", eventNoticingClass));
			getModuleFeedback().verbose(ex);
		}
	}

	private IEventNoticer loadEventNoticer(String eventNoticingClass) throws Exception {
		// First read takes only the map's own lock; on a miss the map is checked again under its lock so two
		// threads never both load the same noticer.
		IEventNoticer eventNoticer = (IEventNoticer) fEventNoticers.get(eventNoticingClass);
		if (eventNoticer == null) {
			synchronized (fEventNoticers) {
				eventNoticer = (IEventNoticer) fEventNoticers.get(eventNoticingClass);
				if (eventNoticer == null) {
					eventNoticer = fEventNoticerLoader.loadEventNoticer(eventNoticingClass);
					// A null result is not cached, so every later call for that class tries
					// loading again.
					if (eventNoticer != null) {
						fEventNoticers.put(eventNoticingClass, eventNoticer);
					}
				}
			}
		}
		return eventNoticer;
	}
}
