package com.dorratra.isengard.postofficehub.link.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Makes the socket a client hub connects to a server hub with. Implementations are named by class
 * in the client's transport properties and need a public no-argument constructor.
 */
public interface ISocketFactory {
    /**
     * A socket connected to host:port, bound to localAddress:localPort when localAddress is not
     * null.
     */
    Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException;
}
