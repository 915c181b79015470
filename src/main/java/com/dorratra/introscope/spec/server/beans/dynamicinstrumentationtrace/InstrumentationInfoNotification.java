package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Notification helper bound to IInstrumentationInfoNotification; expected result is
 * InstrumentationInfoResult.
 */
public class InstrumentationInfoNotification extends BaseDINotification {
	/**
	 * Loaded by name on first use and cached; a duplicate load under a race is harmless.
	 */
	static Class iInstrumentationInfoNotificationClass;
	static Class instrumentationInfoResultClass;
	private static final long serialVersionUID = -4194520052797711758L;

	public InstrumentationInfoNotification() {
		super();
	}

	public InstrumentationInfoNotification(PostOffice paramPostOffice, AInstrumentationInfoNotification paramInstrumentationInfoNotification) {
		// Every constructor uses the same interface class, so instances from the clone and
		// getInstance paths match this one.
		super(paramPostOffice, iInstrumentationInfoNotificationClass == null ?
				(iInstrumentationInfoNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IInstrumentationInfoNotification")) :
					iInstrumentationInfoNotificationClass,
			paramInstrumentationInfoNotification);
	}
	
	private InstrumentationInfoNotification(PostOffice paramPostOffice, ABaseDINotification paramInstrumentationInfoNotification) {
		super(paramPostOffice, iInstrumentationInfoNotificationClass == null ?
				(iInstrumentationInfoNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IInstrumentationInfoNotification")) :
					iInstrumentationInfoNotificationClass,
			paramInstrumentationInfoNotification);
	}
	
	private InstrumentationInfoNotification(PostOffice paramPostOffice, ICallback paramInstrumentationInfoNotification) {
		super(paramPostOffice, iInstrumentationInfoNotificationClass == null ?
				(iInstrumentationInfoNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IInstrumentationInfoNotification")) :
					iInstrumentationInfoNotificationClass,
			paramInstrumentationInfoNotification);
	}
	
	/**
	 * Creates an instance for the given post office and notification.
	 * @param paramPostOffice
	 * @param paramInstrumentationInfoNotification
	 */
	public static InstrumentationInfoNotification getInstance(PostOffice paramPostOffice, ABaseDINotification paramInstrumentationInfoNotification) {
		// Accepts any ABaseDINotification, a wider type than the public constructor takes.
		return new InstrumentationInfoNotification(paramPostOffice, paramInstrumentationInfoNotification);
	}
	/**
	 * Copy bound to the given callback on the given post office.
	 */
	public com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.BaseDINotification getCloneInstance(PostOffice paramPostOffice, ICallback paramInstrumentationInfoNotification) {
		return new InstrumentationInfoNotification(paramPostOffice, paramInstrumentationInfoNotification);
	}
	public Class getResultType() {
		return instrumentationInfoResultClass == null ?
				(instrumentationInfoResultClass = loadClass("com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult")) :
					instrumentationInfoResultClass;
	}
	
	/**
	 * ClassNotFoundException is rethrown as NoClassDefFoundError with it as the cause; other
	 * throwables escape unchecked.
	 */
	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			}
			catch (ClassNotFoundException notFound) {
				throw new NoClassDefFoundError().initCause(notFound);
			}
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	// Rethrows any throwable without declaring it as checked.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
			throws T {
			throw (T) thrown;
	}
}
