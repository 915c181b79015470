/*
 * Builds a BaseDINotification that binds a PostOffice and a callback to the
 * IDynamicInstrumentationNotification interface class, which is resolved by name once and kept in
 * a static field. Three entry points reach the superclass with that class: the public typed
 * constructor, getInstance through the private ABaseDINotification constructor, and
 * getCloneInstance through the private ICallback constructor. getResultType reports
 * DynamicInstrumentationResult, resolved and cached the same way.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class DynamicInstrumentationNotification extends BaseDINotification {
	static Class iDynamicInstrumentationNotificationClass;
	static Class iDynamicDirectivesNotificationClass;
	static Class dynamicInstrumentationResultClass;
	private static final long serialVersionUID = -4194520052797711758L;

	/**
	 * Leaves all setup to the superclass no-argument constructor; no interface class is resolved
	 * here.
	 */
	public DynamicInstrumentationNotification() {
		super();
	}

	public DynamicInstrumentationNotification(PostOffice po, ADynamicInstrumentationNotification notification) {
		// Binds to IDynamicInstrumentationNotification.
		super(po, iDynamicInstrumentationNotificationClass == null ?
				(iDynamicInstrumentationNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IDynamicInstrumentationNotification")) :
					iDynamicInstrumentationNotificationClass,
			notification);
	}
	
	/**
	 * This constructor, the clone path and getInstance bind to IDynamicInstrumentationNotification,
	 * the same interface class the public constructor gives.
	 */
	private DynamicInstrumentationNotification(PostOffice po, ICallback notification) {
		super(po, iDynamicInstrumentationNotificationClass == null ?
				(iDynamicInstrumentationNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IDynamicInstrumentationNotification")) :
					iDynamicInstrumentationNotificationClass,
			notification);
	}
	
	private DynamicInstrumentationNotification(PostOffice po, ABaseDINotification notification) {
		super(po, iDynamicInstrumentationNotificationClass == null ?
				(iDynamicInstrumentationNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IDynamicInstrumentationNotification")) :
					iDynamicInstrumentationNotificationClass,
			notification);
	}
	/**
	 * The clone goes through the private ICallback constructor and so gets the instrumentation
	 * interface class.
	 */
	public com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.BaseDINotification getCloneInstance(PostOffice po, ICallback notification) {
		return new DynamicInstrumentationNotification(po, notification);
	}

	/**
	 * Checks the cache first, so Class.forName runs only while the field is still null.
	 */
	public Class getResultType() {
		return dynamicInstrumentationResultClass == null ?
				(dynamicInstrumentationResultClass = loadClass("com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult")) :
					dynamicInstrumentationResultClass;
	}

	public static DynamicInstrumentationNotification getInstance(PostOffice po, ABaseDINotification notification) {
		return new DynamicInstrumentationNotification(po, notification);
	}
	
	/**
	 * Class.forName also initializes the class it finds; an error from that step, such as
	 * ExceptionInInitializerError, passes through the outer catch unchanged.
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
			// The cast to T is unchecked and erased, so the throwable is thrown as it is; with T
			// inferred as unchecked at the call site, checked exceptions need no throws clause.
			throw (T) thrown;
	}
}
