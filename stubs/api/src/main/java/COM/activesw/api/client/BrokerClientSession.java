/*
 * Stand-in for the broker client library's description of one session of a client.
 */
package COM.activesw.api.client;

public class BrokerClientSession {
}
