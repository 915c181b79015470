/*
 * Opens plain TCP sockets for client hubs; with a null localAddress the system picks the local end
 * and localPort is ignored.
 */
package com.dorratra.isengard.postofficehub.link.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Plain TCP sockets.
 */
public class DefaultSocketFactory implements ISocketFactory {
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return localAddress == null ? new Socket(host, port) : new Socket(host, port, localAddress, localPort);
    }
}
