package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * Callback connector for directives including dynamic instrumentation
 * 
 */
public class DynamicInstrumentationNotificationConnector extends CallbackConnector {
	/**
	 * Interface classes are loaded by name on first use and cached; the check is unsynchronized,
	 * so a repeated load can happen but yields the same Class.
	 */
	static Class iTemporaryInstrumentationNotificationClass;
	static Class iBaseDINotificationClass;
	
	/**
	 * Creates a connector on the given post office for a TemporaryInstrumentationNotification helper.
	 * 
	 * @param po
	 *            the post office.
	 * @param notification
	 *            the helper notification.
	 * @param closeNotification
	 *            the close notification.
	 */
	public DynamicInstrumentationNotificationConnector(PostOffice po, TemporaryInstrumentationNotification notification, ICallbackConnectorCloseNotification closeNotification) throws EndpointNotFoundException {
		// Registers the helper under ITemporaryInstrumentationNotification; may throw
		// EndpointNotFoundException from the post office.
		super(po, notification, iTemporaryInstrumentationNotificationClass == null ?
			(iTemporaryInstrumentationNotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ITemporaryInstrumentationNotification")) :
				iTemporaryInstrumentationNotificationClass, closeNotification);
	}
	
	/**
	 * Creates a connector on the given post office for a BaseDINotification helper.
	 * 
	 * @param po
	 *            the post office.
	 * @param notification
	 *            the helper notification.
	 * @param closeNotification
	 *            the close notification.
	 */
	public DynamicInstrumentationNotificationConnector(PostOffice po, BaseDINotification notification, ICallbackConnectorCloseNotification closeNotification) throws EndpointNotFoundException {
		// Registers any BaseDINotification subclass under the shared IBaseDINotification
		// interface, not its own specific interface.
		super(po, notification, iBaseDINotificationClass == null ?
			(iBaseDINotificationClass = loadClass("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IBaseDINotification")) :
				iBaseDINotificationClass, closeNotification);
	}
	
	/**
	 * Missing classes are reported as NoClassDefFoundError with the original exception as cause;
	 * other throwables pass through unchecked.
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
