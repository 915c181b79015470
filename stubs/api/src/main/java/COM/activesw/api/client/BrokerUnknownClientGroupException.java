/*
 * Stand-in for the broker client library's exception for a client group the broker does not hold.
 */
package COM.activesw.api.client;

public class BrokerUnknownClientGroupException extends BrokerException {
	public BrokerUnknownClientGroupException(String message) {
		super(message);
	}
}
