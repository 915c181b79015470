package com.dorratra.isengard.api;

import com.dorratra.isengard.postofficehub.link.net.DefaultSocketFactory;
import com.dorratra.isengard.postofficehub.link.net.ISocketFactory;

/**
 * Where a server hub listens and how a client hub reaches it: host and port, the optional local
 * address and port to bind, socket buffer sizes (0 = system default), the socket type and the
 * socket factory class.
 */
public class ServerInstanceLocator {
    public static final String kDefaultSocketType = "default";

    private final String fHostName;
    private final int fPort;
    /**
     * Until set: bind to localhost with port 0, system buffer sizes, the default socket type and
     * DefaultSocketFactory.
     */
    private String fLocalHostName = "localhost";
    private int fLocalPort;
    private int fSocketReceiveBufferSize;
    private int fSocketSendBufferSize;
    private String fSocketType = kDefaultSocketType;
    private Class fSocketFactoryClass = DefaultSocketFactory.class;

    /**
     * Host and port are fixed. Every other setting can change after construction.
     */
    public ServerInstanceLocator(String hostName, int port) {
        fHostName = hostName;
        fPort = port;
    }

    /** A locator for host:port with the other settings of the given one. */
    public static ServerInstanceLocator copyOf(String hostName, int port, ServerInstanceLocator settings) {
        // Copies every setting except host and port. The factory class is shared, but each
        // createSocketFactory call makes its own instance.
        ServerInstanceLocator copy = new ServerInstanceLocator(hostName, port);
        copy.fLocalHostName = settings.fLocalHostName;
        copy.fLocalPort = settings.fLocalPort;
        copy.fSocketReceiveBufferSize = settings.fSocketReceiveBufferSize;
        copy.fSocketSendBufferSize = settings.fSocketSendBufferSize;
        copy.fSocketType = settings.fSocketType;
        copy.fSocketFactoryClass = settings.fSocketFactoryClass;
        return copy;
    }

    public String getHostName() {
        return fHostName;
    }

    public int getPort() {
        return fPort;
    }

    public String getLocalHostName() {
        return fLocalHostName;
    }

    /** The local port to bind, 0 when the socket is not bound. */
    public int getLocalPort() {
        return fLocalPort;
    }

    public void setLocalAddress(String localHostName, int localPort) {
        fLocalHostName = localHostName;
        fLocalPort = localPort;
    }

    public int getSocketReceiveBufferSize() {
        return fSocketReceiveBufferSize;
    }

    public int getSocketSendBufferSize() {
        return fSocketSendBufferSize;
    }

    public void setSocketBufferSizes(int receiveBufferSize, int sendBufferSize) {
        fSocketReceiveBufferSize = receiveBufferSize;
        fSocketSendBufferSize = sendBufferSize;
    }

    public String getSocketType() {
        return fSocketType;
    }

    public void setSocketType(String socketType) {
        fSocketType = socketType;
    }

    /** The class must implement {@link ISocketFactory}. */
    public void setSocketFactoryClass(Class socketFactoryClass) {
        fSocketFactoryClass = socketFactoryClass;
    }

    public ISocketFactory createSocketFactory() throws IllegalAccessException, InstantiationException {
        // Needs a public no-argument constructor. A class that is not an ISocketFactory fails here
        // with ClassCastException.
        return (ISocketFactory)fSocketFactoryClass.newInstance();
    }

    /** Gives "host:port" with the socket type, e.g. "localhost:5001 (default)". */
    public String toString() {
        // Leaves out the local address, buffer sizes and factory, so locators that differ only in
        // those print the same.
        return fHostName + ':' + fPort + " (" + fSocketType + ')';
    }
}
