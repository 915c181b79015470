/*
 * Builds a BaseDINotification that pairs a PostOffice and a callback with the
 * IDynamicDirectivesNotification interface class, which is resolved by name on first use and
 * cached in a static field. The public typed constructor, getInstance and getCloneInstance all
 * hand that one interface class to the superclass and differ only in the callback type they
 * accept. getResultType reports DynamicDirectivesResult, resolved and cached the same way.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class DynamicDirectivesNotification extends BaseDINotification {
	/**
	 * Null until the first non-default constructor resolves it; not synchronized, so threads
	 * racing on first use may each run the lookup and store the same Class.
	 */
	static Class iDynamicDirectivesNotificationClass;
	static Class dynamicDirectivesResultClass;
	private static final long serialVersionUID = -4194520052797711758L;

	public DynamicDirectivesNotification() {
		super();
	}

	public DynamicDirectivesNotification(PostOffice po, ADynamicDirectivesNotification notification) {
		super(po, iDynamicDirectivesNotificationClass == null ?
				(iDynamicDirectivesNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IDynamicDirectivesNotification")) :
					iDynamicDirectivesNotificationClass,
			notification);
	}
	
	private DynamicDirectivesNotification(PostOffice po, ICallback notification) {
		super(po, iDynamicDirectivesNotificationClass == null ?
				(iDynamicDirectivesNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IDynamicDirectivesNotification")) :
					iDynamicDirectivesNotificationClass,
			notification);
	}
	
	private DynamicDirectivesNotification(PostOffice po, ABaseDINotification notification) {
		super(po, iDynamicDirectivesNotificationClass == null ?
				(iDynamicDirectivesNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IDynamicDirectivesNotification")) :
					iDynamicDirectivesNotificationClass,
			notification);
	}
	public com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.BaseDINotification getCloneInstance(PostOffice po, ICallback notification) {
		return new DynamicDirectivesNotification(po, notification);
	}
	/**
	 * Example: the first call loads DynamicDirectivesResult and stores it, and later calls return
	 * the stored Class with no lookup.
	 */
	public Class getResultType() {
		return dynamicDirectivesResultClass == null ?
				(dynamicDirectivesResultClass = loadClass("com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult")) :
					dynamicDirectivesResultClass;
	}

	public static DynamicDirectivesNotification getInstance(PostOffice po, ABaseDINotification notification) {
		return new DynamicDirectivesNotification(po, notification);
	}
	
	static Class loadClass(String className) {
		try {
			try {
				return Class.forName(className);
			}
			catch (ClassNotFoundException notFound) {
				// initCause returns Throwable, so this throw is caught by the outer handler below
				// and leaves through rethrow.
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
