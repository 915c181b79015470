/*
 * Builds a BaseDINotification that connects a PostOffice and a callback to the
 * IInstrumentationInfoNotification interface class, resolved by name when first needed and held in
 * a static field. The public typed constructor and both private constructors pass that one class
 * to the superclass; getInstance and getCloneInstance are the routes to the private ones.
 * getResultType reports InstrumentationInfoResult, resolved and cached the same way.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class InstrumentationInfoNotification extends BaseDINotification {
	/**
	 * Shared by all three non-default constructors; once set it is never reset, so later instances
	 * skip Class.forName.
	 */
	static Class iInstrumentationInfoNotificationClass;
	static Class instrumentationInfoResultClass;
	private static final long serialVersionUID = -4194520052797711758L;

	public InstrumentationInfoNotification() {
		super();
	}

	public InstrumentationInfoNotification(PostOffice po, AInstrumentationInfoNotification notification) {
		super(po, iInstrumentationInfoNotificationClass == null ?
				(iInstrumentationInfoNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IInstrumentationInfoNotification")) :
					iInstrumentationInfoNotificationClass,
			notification);
	}
	
	private InstrumentationInfoNotification(PostOffice po, ABaseDINotification notification) {
		super(po, iInstrumentationInfoNotificationClass == null ?
				(iInstrumentationInfoNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IInstrumentationInfoNotification")) :
					iInstrumentationInfoNotificationClass,
			notification);
	}
	
	private InstrumentationInfoNotification(PostOffice po, ICallback notification) {
		super(po, iInstrumentationInfoNotificationClass == null ?
				(iInstrumentationInfoNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IInstrumentationInfoNotification")) :
					iInstrumentationInfoNotificationClass,
			notification);
	}
	
	/**
	 * Creates an instance for the given post office and notification.
	 * @param po
	 * @param notification
	 */
	public static InstrumentationInfoNotification getInstance(PostOffice po, ABaseDINotification notification) {
		return new InstrumentationInfoNotification(po, notification);
	}
	/**
	 * Picks the private ICallback constructor, so the copy carries the
	 * IInstrumentationInfoNotification class for any callback passed in.
	 */
	public com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.BaseDINotification getCloneInstance(PostOffice po, ICallback notification) {
		return new InstrumentationInfoNotification(po, notification);
	}
	public Class getResultType() {
		return instrumentationInfoResultClass == null ?
				(instrumentationInfoResultClass = loadClass("com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult")) :
					instrumentationInfoResultClass;
	}
	
	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			}
			catch (ClassNotFoundException notFound) {
				// Wrapping keeps the lookup failure as the cause while turning it into an Error
				// that callers need not declare.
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
			// Throws the given throwable itself, unchanged; the generic cast is erased, so no
			// ClassCastException arises for checked types.
			throw (T) thrown;
	}
}
