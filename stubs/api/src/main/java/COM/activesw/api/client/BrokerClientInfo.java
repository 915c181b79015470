/*
 * Stand-in for the broker client library's description of one client of a broker.
 */
package COM.activesw.api.client;

public class BrokerClientInfo {
	/** one entry per open session of the client */
	public BrokerClientSession[] sessions;
}
