/*
 * Stand-in for the broker client library's base exception (the library is not served by any registry).
 * Thrown by the stand-in client classes of this package when the stand-in broker server refuses a request
 * or cannot be reached.
 */
package COM.activesw.api.client;

public class BrokerException extends Exception {
	public BrokerException(String message) {
		super(message);
	}

	public BrokerException(String message, Throwable cause) {
		super(message, cause);
	}
}
