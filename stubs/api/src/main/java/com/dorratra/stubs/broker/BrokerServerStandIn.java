/*
 * Stand-in for a broker server (the message broker host whose client library COM.activesw.api.client stands in
 * for; no package serves it). It holds brokers, their client groups, clients and document types, and the
 * server's storage sessions in memory, and answers the stand-in client classes over TCP (the wire form is
 * described in COM.activesw.api.client.BrokerLink).
 *
 * Every broker gets the same layout: client groups admin, IntegrationServer and apps; document types
 * demo::Order (published by apps and IntegrationServer, subscribed by IntegrationServer) and demo::Invoice
 * (published by IntegrationServer, subscribed by apps); clients shop (apps, subscribes demo::Invoice) and
 * is:orders (IntegrationServer, subscribes demo::Order). A client that connects (an admin client) is a client
 * of the broker until it is destroyed or its connection closes. Two or more brokers form one territory: a
 * document published on one broker is forwarded to the others. A document delivered to a subscriber waits in
 * the subscriber's queue, and in the data storage session, until the subscriber retrieves its queue.
 *
 * Commands:
 *   serve [port] [broker ...]                                     (default: serve 6849 broker1 broker2)
 *   publish host:port broker client documentType [count] [bytes]  (default: 1 document of 1024 bytes)
 *   retrieve host:port broker client
 */
package com.dorratra.stubs.broker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BrokerServerStandIn implements Runnable {
	private static final String kTerritory = "territory1", kStorageDir = "/var/opt/broker-standin/default";
	private static final long kConfigBaseKB = 16, kConfigMaxKB = 32768, kDataBaseKB = 64, kDataMaxKB = 512000, kMaxTransactionKB = 8192;
	private static final int kRetryQueueLimit = 1000;
	private static final String[] kIdleBrokerFields = { "numTracesPublished", "retryQueueNextOpSequenceNum",
		"retryQueueReservedTotalPublishes", "retryQueueReservedVolatilePublishes", "retryQueueReservedGuaranteedEvents",
		"retryQueueReservedVolatileEvents", "retryQueueCurrentPublishes", "retryQueueCurrentEvents",
		"retryQueueNumberOfAttempts", "traceNumEventsQueued" };

	private final ServerSocket fServerSocket;
	private final Map<String, Broker> fBrokers = new LinkedHashMap<String, Broker>();
	private final Set<Socket> fSockets = Collections.synchronizedSet(new HashSet<Socket>());
	private int fClientSeq;

	/** Starts a server on the port (0: any free port) in a daemon thread. */
	public static BrokerServerStandIn start(int port, String... brokers) throws IOException {
		BrokerServerStandIn server = new BrokerServerStandIn(port, brokers);
		Thread thread = new Thread(server, "broker server stand-in");
		thread.setDaemon(true);
		thread.start();
		return server;
	}

	private BrokerServerStandIn(int port, String[] brokers) throws IOException {
		fServerSocket = new ServerSocket(port);
		for (String name : brokers) {
			fBrokers.put(name, new Broker());
		}
	}

	public int getPort() {
		return fServerSocket.getLocalPort();
	}

	/** Closes the port and every open connection. */
	public void close() throws IOException {
		fServerSocket.close();
		synchronized (fSockets) {
			for (Socket socket : fSockets) {
				socket.close();
			}
		}
	}

	public void run() {
		while (!fServerSocket.isClosed()) {
			try {
				final Socket socket = fServerSocket.accept();
				fSockets.add(socket);
				Thread thread = new Thread("broker server stand-in connection") {
					public void run() {
						serve(socket);
					}
				};
				thread.setDaemon(true);
				thread.start();
			} catch (IOException e) {
				// the port was closed
			}
		}
	}

	/** Answers the requests of one connection; a connection that opens with "client" is that client's session. */
	private void serve(Socket socket) {
		Broker broker = null;
		Client client = null;
		try {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) {
				Object[] request = (Object[]) in.readObject();
				Object[] reply;
				try {
					synchronized (this) {
						if ("client".equals(request[0])) {
							broker = broker(request[1]);
							client = broker.connect((String) request[2], (String) request[3]);
							reply = new Object[] { null, client.fId };
						} else if ("destroy".equals(request[0]) && client != null) {
							broker.fClients.remove(client.fId);
							client = null;
							reply = new Object[] { null, null };
						} else {
							reply = new Object[] { null, answer(broker, request) };
						}
					}
				} catch (Refusal e) {
					reply = new Object[] { e.fKind, e.getMessage() };
				}
				out.writeObject(reply);
				out.reset();
				out.flush();
			}
		} catch (Exception e) {
			// the connection closed
		} finally {
			synchronized (this) {
				if (client != null && --client.fSessions == 0) {
					broker.fClients.remove(client.fId);
				}
			}
			fSockets.remove(socket);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private Object answer(Broker broker, Object[] request) throws Refusal {
		String operation = (String) request[0];
		Object name = request.length > 1 ? request[1] : null;
		if ("server".equals(operation)) {
			return null;
		} else if ("brokers".equals(operation)) {
			return fBrokers.keySet().toArray(new String[0]);
		} else if ("storage".equals(operation)) {
			return storageStats();
		} else if ("publish".equals(operation)) {
			publish((String) name, (String) request[2], (String) request[3], (Integer) request[4], (Integer) request[5]);
			return null;
		} else if ("retrieve".equals(operation)) {
			return retrieve((String) name, (String) request[2]);
		} else if (broker == null) {
			throw new Refusal("Not connected as a client of a broker");
		} else if ("brokerStats".equals(operation)) {
			return broker.stats();
		} else if ("territoryStats".equals(operation)) {
			return broker.territoryStats();
		} else if ("eventTypeNames".equals(operation)) {
			return broker.fTypes.keySet().toArray(new String[0]);
		} else if ("eventTypeStats".equals(operation)) {
			return broker.type(name).stats(broker, name);
		} else if ("clientGroupNames".equals(operation)) {
			return broker.fGroups.keySet().toArray(new String[0]);
		} else if ("clientGroupStats".equals(operation)) {
			return broker.group(name).stats();
		} else if ("clientIds".equals(operation)) {
			broker.group(name);
			List<String> ids = new ArrayList<String>();
			for (Client client : broker.fClients.values()) {
				if (client.fGroup.equals(name)) {
					ids.add(client.fId);
				}
			}
			return ids.toArray(new String[0]);
		} else if ("clientStats".equals(operation)) {
			return broker.client(name).stats();
		} else if ("clientSessions".equals(operation)) {
			return broker.client(name).fSessions;
		}
		throw new Refusal("Unknown request " + operation);
	}

	/**
	 * The client publishes count documents of the type: they are delivered to the subscribers on the broker and
	 * forwarded to the other brokers of the territory, which deliver them to their subscribers.
	 */
	public synchronized void publish(String brokerName, String clientId, String typeName, int count, int bytes) throws Refusal {
		Broker broker = broker(brokerName);
		Client client = broker.client(clientId);
		DocumentType type = broker.type(typeName);
		if (!type.fPublishers.contains(client.fGroup)) {
			throw new Refusal("Client group " + client.fGroup + " may not publish " + typeName);
		}
		client.fPublished += count;
		broker.group(client.fGroup).fPublished += count;
		type.fPublished += count;
		broker.deliver(typeName, count, bytes);
		for (Map.Entry<String, Broker> peer : fBrokers.entrySet()) {
			if (peer.getValue() != broker) {
				long[] link = broker.link(peer.getKey());
				link[0] += count;
				link[2] = Math.max(link[2], count);
				peer.getValue().link(brokerName)[1] += count;
				peer.getValue().type(typeName).fForwardsReceived += count;
				peer.getValue().deliver(typeName, count, bytes);
			}
		}
	}

	/** The client takes every document of its queue; returns how many. */
	public synchronized int retrieve(String brokerName, String clientId) throws Refusal {
		Client client = broker(brokerName).client(clientId);
		int count = (int) client.fQueueLength;
		client.fRetrieved += count;
		client.fRetrieveSessions++;
		client.fQueueLength = 0;
		client.fQueueBytes = 0;
		return count;
	}

	private Broker broker(Object name) throws Refusal {
		Broker broker = fBrokers.get(name);
		if (broker == null) {
			throw new Refusal("Unknown broker " + name);
		}
		return broker;
	}

	/** A configuration session, growing with the clients, and a data session, growing with the queued documents. */
	private Map<String, Object> storageStats() {
		long queuedBytes = 0;
		int clients = 0;
		for (Broker broker : fBrokers.values()) {
			clients += broker.fClients.size();
			for (Client client : broker.fClients.values()) {
				queuedBytes += client.fQueueBytes;
			}
		}
		List<Map<String, Object>> sessions = new ArrayList<Map<String, Object>>();
		sessions.add(session("Configuration", "BrokerConfig", kConfigBaseKB + clients, kConfigMaxKB));
		sessions.add(session("Data", "BrokerData", kDataBaseKB + (queuedBytes + 1023) / 1024, kDataMaxKB));
		return struct("sessions", sessions);
	}

	private static Map<String, Object> session(String usage, String file, long inUseKB, long maxKB) {
		Long reservedKB = (inUseKB + 63) / 64 * 64;
		Map<String, Object> fileStats = struct("file_name", kStorageDir + "/" + file + ".qs.stor", "current_kbytes_inuse", inUseKB,
				"max_kbytes_available", maxKB, "current_kbytes_reserved", reservedKB);
		return struct("session_usage", usage, "session_url", "file:" + kStorageDir + "/" + file + ".qs",
				"max_transaction_kbytes", kMaxTransactionKB, "max_kbytes_available", maxKB, "current_kbytes_reserved", reservedKB,
				"current_kbytes_inuse", inUseKB, "stats", Arrays.asList(fileStats));
	}

	/** The fields from name and value pairs; counts are Integer, sizes Long. */
	private static Map<String, Object> struct(Object... pairs) {
		Map<String, Object> fields = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			fields.put((String) pairs[i], pairs[i + 1]);
		}
		return fields;
	}

	private final class Broker {
		final Map<String, Group> fGroups = new LinkedHashMap<String, Group>();
		final Map<String, DocumentType> fTypes = new LinkedHashMap<String, DocumentType>();
		final Map<String, Client> fClients = new LinkedHashMap<String, Client>();
		/** per other broker of the territory: documents forwarded to it, received from it, most forwarded at once */
		final Map<String, long[]> fLinks = new LinkedHashMap<String, long[]>();

		Broker() {
			for (String group : new String[] { "admin", "IntegrationServer", "apps" }) {
				fGroups.put(group, new Group());
			}
			fTypes.put("demo::Order", new DocumentType(new String[] { "apps", "IntegrationServer" }, new String[] { "IntegrationServer" }));
			fTypes.put("demo::Invoice", new DocumentType(new String[] { "IntegrationServer" }, new String[] { "apps" }));
			fClients.put("shop", new Client("shop", "apps", "demo::Invoice"));
			fClients.put("is:orders", new Client("is:orders", "IntegrationServer", "demo::Order"));
		}

		/** A null id asks for a new one; an existing id opens another session of that client. */
		Client connect(String clientId, String groupName) throws Refusal {
			Client client = clientId == null ? null : fClients.get(clientId);
			if (client == null) {
				group(groupName);
				client = new Client(clientId != null ? clientId : groupName + "-" + (++fClientSeq), groupName);
				client.fSessions = client.fConnectSessions = 0;
				fClients.put(client.fId, client);
			}
			client.fSessions++;
			client.fConnectSessions++;
			return client;
		}

		void deliver(String typeName, int count, int bytes) {
			for (Client client : fClients.values()) {
				if (client.fSubscriptions.contains(typeName)) {
					client.fDelivered += count;
					fGroups.get(client.fGroup).fDelivered += count;
					fTypes.get(typeName).fDelivered += count;
					client.fQueueLength += count;
					client.fQueueBytes += (long) count * bytes;
					client.fQueueHighest = Math.max(client.fQueueHighest, client.fQueueLength);
				}
			}
		}

		long[] link(String peer) {
			long[] link = fLinks.get(peer);
			if (link == null) {
				fLinks.put(peer, link = new long[3]);
			}
			return link;
		}

		Group group(Object name) throws Refusal {
			Group group = fGroups.get(name);
			if (group == null) {
				throw new Refusal("unknownClientGroup", "Unknown client group " + name);
			}
			return group;
		}

		DocumentType type(Object name) throws Refusal {
			DocumentType type = fTypes.get(name);
			if (type == null) {
				throw new Refusal("Unknown document type " + name);
			}
			return type;
		}

		Client client(Object id) throws Refusal {
			Client client = fClients.get(id);
			if (client == null) {
				throw new Refusal("Unknown client " + id);
			}
			return client;
		}

		Map<String, Object> stats() {
			int published = 0, delivered = 0, queued = 0;
			for (Client client : fClients.values()) {
				published += client.fPublished;
				delivered += client.fDelivered;
				queued += client.fQueueLength;
			}
			Map<String, Object> stats = struct("numClients", fClients.size(), "numEventsPublished", published,
					"numEventTypes", fTypes.size(), "numEventsDelivered", delivered, "numEventsQueued", queued,
					"retryQueueMaxPublishes", kRetryQueueLimit, "retryQueueMaxEvents", kRetryQueueLimit,
					"traceQueueLength", 0L, "traceQueueByteSize", 0L);
			for (String field : kIdleBrokerFields) {
				stats.put(field, 0);
			}
			return stats;
		}

		/** Every document forwarded passes the forward queue at once, so that queue is empty between polls. */
		Map<String, Object> territoryStats() throws Refusal {
			if (fBrokers.size() < 2) {
				throw new Refusal("notInTerritory", "The broker is not a member of a territory");
			}
			List<Map<String, Object>> peers = new ArrayList<Map<String, Object>>();
			for (String peer : fBrokers.keySet()) {
				if (fBrokers.get(peer) != this) {
					long[] link = link(peer);
					peers.add(struct("broker_name", peer, "numEventsForwarded", (int) link[0], "numEventsReceived", (int) link[1],
							"numEventsEnqueued", (int) link[0], "queueLength", 0L, "queueByteSize", 0L, "queueHighestLength", link[2]));
				}
			}
			return struct("territoryName", kTerritory, "brokers", peers);
		}
	}

	private static final class Group {
		int fPublished, fDelivered;

		Map<String, Object> stats() {
			return struct("numEventsPublished", fPublished, "numEventsDelivered", fDelivered);
		}
	}

	private static final class DocumentType {
		final List<String> fPublishers, fSubscribers;
		int fPublished, fDelivered, fForwardsReceived;

		DocumentType(String[] publishers, String[] subscribers) {
			fPublishers = Arrays.asList(publishers);
			fSubscribers = Arrays.asList(subscribers);
		}

		Map<String, Object> stats(Broker broker, Object name) {
			int subscriptions = 0;
			for (Client client : broker.fClients.values()) {
				if (client.fSubscriptions.contains(name)) {
					subscriptions++;
				}
			}
			return struct("numClientSubscriptions", subscriptions, "numEventsPublished", fPublished,
					"numEventsDelivered", fDelivered, "numForwardsReceived", fForwardsReceived,
					"numGroupsCanPublish", fPublishers.size(), "numGroupsCanSubscribe", fSubscribers.size());
		}
	}

	private static final class Client {
		final String fId, fGroup;
		final List<String> fSubscriptions;
		int fPublished, fDelivered, fRetrieved, fSessions = 1, fConnectSessions = 1, fRetrieveSessions;
		long fQueueLength, fQueueBytes, fQueueHighest;

		Client(String id, String group, String... subscriptions) {
			fId = id;
			fGroup = group;
			fSubscriptions = Arrays.asList(subscriptions);
		}

		/** The last retrieve session is set once the client has retrieved its queue. */
		Map<String, Object> stats() {
			Map<String, Object> stats = struct("numEventsPublished", fPublished, "numEventsDelivered", fDelivered,
					"numEventsQueued", (int) fQueueLength, "numEventsRetrieved", fRetrieved, "lastConnectSession", fConnectSessions,
					"queueLength", fQueueLength, "queueByteSize", fQueueBytes, "queueHighestLength", fQueueHighest);
			if (fRetrieveSessions > 0) {
				stats.put("lastRetrieveSession", fRetrieveSessions);
			}
			return stats;
		}
	}

	/** A request the server refuses; the kind tells the client which exception to throw. */
	public static final class Refusal extends Exception {
		final String fKind;

		Refusal(String message) {
			this("error", message);
		}

		Refusal(String kind, String message) {
			super(message);
			fKind = kind;
		}
	}

	public static void main(String[] args) throws Exception {
		String command = args.length > 0 ? args[0] : "serve";
		if ("serve".equals(command)) {
			String[] brokers = args.length > 2 ? Arrays.copyOfRange(args, 2, args.length) : new String[] { "broker1", "broker2" };
			BrokerServerStandIn server = new BrokerServerStandIn(args.length > 1 ? Integer.parseInt(args[1]) : 6849, brokers);
			System.out.println("Broker server stand-in on port " + server.getPort() + " with brokers " + Arrays.asList(brokers));
			server.run();
			return;
		}
		Object[] request;
		if ("publish".equals(command) && args.length >= 5) {
			request = new Object[] { "publish", args[2], args[3], args[4], args.length > 5 ? Integer.valueOf(args[5]) : 1,
				args.length > 6 ? Integer.valueOf(args[6]) : 1024 };
		} else if ("retrieve".equals(command) && args.length >= 4) {
			request = new Object[] { "retrieve", args[2], args[3] };
		} else {
			System.err.println("Usage: serve [port] [broker ...] | publish host:port broker client documentType [count] [bytes]"
					+ " | retrieve host:port broker client");
			System.exit(2);
			return;
		}
		int colon = args[1].lastIndexOf(':');
		Socket socket = new Socket(args[1].substring(0, colon), Integer.parseInt(args[1].substring(colon + 1)));
		try {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(request);
			out.flush();
			Object[] reply = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
			System.out.println(reply[0] == null ? "ok" + (reply[1] != null ? ": " + reply[1] : "") : "refused: " + reply[1]);
			if (reply[0] != null) {
				System.exit(1);
			}
		} finally {
			socket.close();
		}
	}
}
