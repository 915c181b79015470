/*
 * Stand-in for the broker client library's description of one broker on a broker server.
 */
package COM.activesw.api.client;

public class BrokerInfo {
	/** "host:port" of the broker server that holds the broker */
	public String broker_host;
	public String broker_name;
}
