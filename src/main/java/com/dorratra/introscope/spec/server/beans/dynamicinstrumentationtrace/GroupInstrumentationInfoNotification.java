/*
 * Builds a BaseDINotification that links a PostOffice and a callback to the
 * IGroupInstrumentationInfoNotification interface class, which is resolved by name on first use
 * and cached statically. Each non-default constructor passes that interface class to the
 * superclass; getInstance and getCloneInstance reach it through the private constructors for
 * ABaseDINotification and ICallback callbacks. getResultType names GroupInstrumentationInfoResult,
 * cached the same way.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class GroupInstrumentationInfoNotification extends BaseDINotification {
	static Class iGroupInstrumentationInfoNotificationClass;
	static Class groupInstrumentationInfoResultClass;
	private static final long serialVersionUID = -4194520052797711758L;

	public GroupInstrumentationInfoNotification() {
		super();
	}

	/**
	 * Accepts the typed callback; the interface class is looked up only if no earlier constructor
	 * stored it.
	 */
	public GroupInstrumentationInfoNotification(PostOffice po, AGroupInstrumentationInfoNotification notification) {
		super(po, iGroupInstrumentationInfoNotificationClass == null ?
				(iGroupInstrumentationInfoNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IGroupInstrumentationInfoNotification")) :
					iGroupInstrumentationInfoNotificationClass,
			notification);
	}
	
	private GroupInstrumentationInfoNotification(PostOffice po, ICallback notification) {
		super(po, iGroupInstrumentationInfoNotificationClass == null ?
				(iGroupInstrumentationInfoNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IGroupInstrumentationInfoNotification")) :
					iGroupInstrumentationInfoNotificationClass,
			notification);
	}
	
	private GroupInstrumentationInfoNotification(PostOffice po, ABaseDINotification notification) {
		super(po, iGroupInstrumentationInfoNotificationClass == null ?
				(iGroupInstrumentationInfoNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IGroupInstrumentationInfoNotification")) :
					iGroupInstrumentationInfoNotificationClass,
			notification);
	}
	/**
	 * Produces a new instance bound to the given PostOffice and callback, with the same interface
	 * class as this one.
	 */
	public com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.BaseDINotification getCloneInstance(PostOffice po, ICallback notification) {
		return new GroupInstrumentationInfoNotification(po, notification);
	}
	public Class getResultType() {
		return groupInstrumentationInfoResultClass == null ?
				(groupInstrumentationInfoResultClass = loadClass("com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult")) :
					groupInstrumentationInfoResultClass;
	}

	public static GroupInstrumentationInfoNotification getInstance(PostOffice po, ABaseDINotification notification) {
		return new GroupInstrumentationInfoNotification(po, notification);
	}
	
	/**
	 * A missing class surfaces as NoClassDefFoundError with the ClassNotFoundException as its
	 * cause, not as a checked exception.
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
			// Never returns normally; the RuntimeException return type lets the caller write throw
			// rethrow(...) so the compiler sees the path end.
			throw (T) thrown;
	}
}
