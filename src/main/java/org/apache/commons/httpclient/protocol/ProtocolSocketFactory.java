package org.apache.commons.httpclient.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;

/**
 * Interface for creating sockets. The HttpClient uses {@link Protocol protocol} 
 * objects to obtain socket connections for {@link 
 * org.apache.commons.httpclient.HttpConnection HTTP connection} 
 * objects. Implementations of {@link HttpConnectionManager} are also able to influence 
 * {@link org.apache.commons.httpclient.HttpConnection HTTP connection} instances by 
 * utilizing custom {@link ProtocolSocketFactory} implementations.
 *
 * @see Protocol
 * @see org.apache.commons.httpclient.HttpConnectionManager
 * @see org.apache.commons.httpclient.SimpleHttpConnectionManager
 */
public interface ProtocolSocketFactory {

    /**
     * Creates an instance of java.net.Socket which represents a connection to the HTTP host specified by 
     * the <code>host</code> and <code>port</code> parameters. The socket will be bound to
     * the local address and port specified by the <code>localAddress</code> and
     * <code>localPort</code> parameters.
     * 
     * @see org.apache.commons.httpclient.HttpConnectionManager
     * @see org.apache.commons.httpclient.SimpleHttpConnectionManager
     * 
     * @param host The host the connection is to.
     * @param port The port the connection is to.
     * @param localAddress The local address the connection should be bound to.
     * @param localPort The local port the connection should be bound to.
     * @param params Http connection parameters.
     * @param protocol The protocol to use.
     * 
     * @return the connected socket connection.
     * 
     * @throws IOException if an I/O error occurs while creating the socket.
     * @throws UnknownHostException if the IP address of the host cannot be determined.
     * @throws ConnectTimeoutException if the connection cannot be established in time
     */
    Socket createSocket(
        String host, 
        int port,
        InetAddress localAddress, 
        int localPort,
        HttpConnectionParams params,
        String protocol)
        throws IOException, UnknownHostException, ConnectTimeoutException;        

    /**
     * Creates an instance of java.net.Socket which represents a connection to the host specified 
     * by the <code>host</code> and <code>port</code> parameters. The socket will be bound to
     * the local address and port specified by the <code>localAddress</code> and
     * <code>localPort</code> parameters.
     *
     * @see org.apache.commons.httpclient.HttpConnectionManager
     * @see org.apache.commons.httpclient.SimpleHttpConnectionManager
     * 
     * @param host The host the connection is to.
     * @param port The port the connection is to.
     * @param localAddress The local address the connection should be bound to.
     * @param localPort The local port the connection should be bound to.
     * @param protocol The protocol to use.
     * 
     * @return the connected socket connection.
     * 
     * @throws IOException if an I/O error occurs while creating the socket.
     * @throws UnknownHostException if the IP address of the host cannot be determined.
     */
    Socket createSocket(
        String host, 
        int port,
        InetAddress localAddress, 
        int localPort,
        String protocol
    ) throws IOException, UnknownHostException;
    
    /**
     * Creates an instance of java.net.Socket which represents a connection to the host specified 
     * by the <code>host</code> and <code>port</code> parameters. 
     *
     * @see org.apache.commons.httpclient.HttpConnectionManager
     * @see org.apache.commons.httpclient.SimpleHttpConnectionManager
     * 
     * @param host The host the connection is to.
     * @param port The port the connection is to.
     * 
     * @return the connected socket connection.
     * 
     * @throws IOException if an I/O error occurs while creating the socket.
     * @throws UnknownHostException if the IP address of the host cannot be determined.
     */
    Socket createSocket(
        String host, 
        int port
    ) throws IOException, UnknownHostException;
    
}
