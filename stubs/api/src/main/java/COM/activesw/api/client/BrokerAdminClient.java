/*
 * Stand-in for the broker client library's admin client: a client of one broker that reads the statistics of
 * the broker, its territory, document types, client groups and clients from the stand-in broker server
 * (com.dorratra.stubs.broker.BrokerServerStandIn) over TCP. While connected it is itself a client of the broker.
 */
package COM.activesw.api.client;

import java.util.Map;

public class BrokerAdminClient {
	private final BrokerLink fLink;
	private final String fBrokerName;

	/** brokerHost is "host:port"; a null clientId lets the broker choose one. */
	public BrokerAdminClient(String brokerHost, String brokerName, String clientId, String clientGroup, String appName,
			BrokerConnectionDescriptor desc) throws BrokerException {
		fBrokerName = brokerName;
		fLink = new BrokerLink(brokerHost, desc, new Object[] { "client", brokerName, clientId, clientGroup, appName });
		// later reconnects come back as the same client
		fLink.fHello[2] = fLink.open();
	}

	public void destroy() throws BrokerException {
		try {
			fLink.call("destroy");
		} finally {
			fLink.close();
		}
	}

	public String getClientId() {
		return (String) fLink.fHello[2];
	}

	public String getBrokerHost() {
		return fLink.fHost;
	}

	public int getBrokerPort() {
		return fLink.fPort;
	}

	public String getBrokerName() {
		return fBrokerName;
	}

	public BrokerEvent getBrokerStats() throws BrokerException {
		return event("brokerStats", null);
	}

	/** Fields "territoryName" and "brokers" (a sequence of structs, one per other broker of the territory). */
	public BrokerEvent getTerritoryStats() throws BrokerException {
		return event("territoryStats", null);
	}

	public String[] getEventTypeNames() throws BrokerException {
		return (String[]) fLink.call("eventTypeNames");
	}

	public BrokerEvent getEventTypeStats(String eventTypeName) throws BrokerException {
		return event("eventTypeStats", eventTypeName);
	}

	public String[] getClientGroupNames() throws BrokerException {
		return (String[]) fLink.call("clientGroupNames");
	}

	public BrokerEvent getClientGroupStats(String clientGroup) throws BrokerException {
		return event("clientGroupStats", clientGroup);
	}

	public String[] getClientIdsByClientGroup(String clientGroup) throws BrokerException {
		return (String[]) fLink.call("clientIds", clientGroup);
	}

	public BrokerEvent getClientStatsById(String clientId) throws BrokerException {
		return event("clientStats", clientId);
	}

	public BrokerClientInfo getClientInfoById(String clientId) throws BrokerException {
		BrokerClientInfo info = new BrokerClientInfo();
		info.sessions = new BrokerClientSession[(Integer) fLink.call("clientSessions", clientId)];
		for (int i = 0; i < info.sessions.length; i++) {
			info.sessions[i] = new BrokerClientSession();
		}
		return info;
	}

	@SuppressWarnings("unchecked")
	private BrokerEvent event(String operation, String name) throws BrokerException {
		return new BrokerEvent((Map<String, Object>) fLink.call(operation, name));
	}
}
