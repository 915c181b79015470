/*
 * Part of the stand-in broker client library: one TCP connection to the stand-in broker server
 * (com.dorratra.stubs.broker.BrokerServerStandIn). A request is an Object[] (operation name, arguments) and a reply an
 * Object[] (error kind or null, value or message), both written with Java serialization. A closed port is a
 * failed connection.
 */
package COM.activesw.api.client;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

final class BrokerLink {
	final String fHost;
	final int fPort;
	/** Sent first on each connection; the owner may update it, e.g. with the client id the server gave */
	final Object[] fHello;
	private final boolean fReconnect;
	private Socket fSocket;
	private ObjectOutputStream fOut;
	private ObjectInputStream fIn;

	BrokerLink(String hostPort, BrokerConnectionDescriptor desc, Object[] hello) throws BrokerException {
		int colon = hostPort.lastIndexOf(':');
		fHost = colon < 0 ? hostPort : hostPort.substring(0, colon);
		try {
			fPort = colon < 0 ? 6849 : Integer.parseInt(hostPort.substring(colon + 1));
		} catch (NumberFormatException e) {
			throw new BrokerException("Invalid broker server port: " + hostPort);
		}
		if (desc != null && desc.fSSL) {
			throw new BrokerException("The stand-in broker server takes plain connections only, no SSL");
		}
		fHello = hello;
		fReconnect = desc != null && desc.fAutomaticReconnect;
	}

	/** Connects and sends the hello; returns the server's answer to it. */
	synchronized Object open() throws BrokerException {
		try {
			fSocket = new Socket(fHost, fPort);
			fOut = new ObjectOutputStream(fSocket.getOutputStream());
			fOut.flush();
			fIn = new ObjectInputStream(fSocket.getInputStream());
			return exchange(fHello);
		} catch (IOException e) {
			close();
			throw new BrokerException("Cannot connect to broker server " + fHost + ":" + fPort + ": " + e.getMessage(), e);
		}
	}

	/** With automatic reconnect, a lost or closed connection is opened again once per call. */
	synchronized Object call(Object... request) throws BrokerException {
		for (int attempt = 0;; attempt++) {
			if (fSocket == null) {
				if (!fReconnect) {
					throw new BrokerException("Not connected to broker server " + fHost + ":" + fPort);
				}
				open();
			}
			try {
				return exchange(request);
			} catch (IOException e) {
				close();
				if (!fReconnect || attempt > 0) {
					throw new BrokerException("Connection to broker server " + fHost + ":" + fPort + " lost: " + e.getMessage(), e);
				}
			}
		}
	}

	private Object exchange(Object[] request) throws IOException, BrokerException {
		fOut.writeObject(request);
		fOut.reset();
		fOut.flush();
		Object[] reply;
		try {
			reply = (Object[]) fIn.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
		if ("unknownClientGroup".equals(reply[0])) {
			throw new BrokerUnknownClientGroupException((String) reply[1]);
		} else if ("notInTerritory".equals(reply[0])) {
			throw new BrokerNotInTerritoryException((String) reply[1]);
		} else if (reply[0] != null) {
			throw new BrokerException((String) reply[1]);
		}
		return reply[1];
	}

	synchronized void close() {
		try {
			if (fSocket != null) {
				fSocket.close();
			}
		} catch (IOException e) {
			// already closed
		}
		fSocket = null;
	}
}
