/*
 * Stand-in for the broker client library's exception for a broker that belongs to no territory.
 */
package COM.activesw.api.client;

public class BrokerNotInTerritoryException extends BrokerException {
	public BrokerNotInTerritoryException(String message) {
		super(message);
	}
}
