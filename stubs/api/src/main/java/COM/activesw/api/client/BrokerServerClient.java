/*
 * Stand-in for the broker client library's broker server client: lists the brokers on a broker server and
 * reads its storage statistics, from the stand-in broker server (com.dorratra.stubs.broker.BrokerServerStandIn) over TCP.
 */
package COM.activesw.api.client;

import java.util.Map;

public class BrokerServerClient {
	private final BrokerLink fLink;

	/** serverHost is "host:port" */
	public BrokerServerClient(String serverHost, BrokerConnectionDescriptor desc) throws BrokerException {
		fLink = new BrokerLink(serverHost, desc, new Object[] { "server" });
		fLink.open();
	}

	public BrokerInfo[] getBrokers() throws BrokerException {
		String[] names = (String[]) fLink.call("brokers");
		BrokerInfo[] brokers = new BrokerInfo[names.length];
		for (int i = 0; i < names.length; i++) {
			brokers[i] = new BrokerInfo();
			brokers[i].broker_host = fLink.fHost + ":" + fLink.fPort;
			brokers[i].broker_name = names[i];
		}
		return brokers;
	}

	/** Field "sessions": a sequence of structs, one per storage session. */
	@SuppressWarnings("unchecked")
	public BrokerEvent getStorageStats() throws BrokerException {
		return new BrokerEvent((Map<String, Object>) fLink.call("storage"));
	}

	public String getHostName() {
		return fLink.fHost;
	}

	public int getActivePort() {
		return fLink.fPort;
	}

	public void destroy() throws BrokerException {
		fLink.close();
	}
}
