package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.adt.ConcurrentWeakThreadLocalHashMap;
import com.dorratra.util.adt.IConcurrentMapFactory15;
import com.dorratra.wilyassert.Assertion;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Map used to store info about Sockets.
 *
 *
 */
public final class SocketMap {
  /**
   * Created lazily on first use; it stays null while no agent is available, and every call tries
   * again.
   */
  private static AtomicReference<ConcurrentWeakThreadLocalHashMap<Object, SocketInfo>> sSocketMapCache = new AtomicReference<ConcurrentWeakThreadLocalHashMap<Object, SocketInfo>>(null); 

  /***************************************************************************
   * Store info for a message socket
   * 
   * @param socket
   * @param resourceName
   * @param address
   * @param isClientConnection
   **************************************************************************/
  public static final void put(Socket socket, String resourceName, InetSocketAddress address, boolean isClientConnection) {
    // Null arguments are ignored, so a lookup afterwards finds nothing for that socket.
    if (socket != null && resourceName != null && address != null) {
      put(socket, new SocketInfo(resourceName, address, isClientConnection));
    }
  }

  /***************************************************************************
   * Store info for a server
   * 
   * @param serverSocket
   * @param resourceName
   * @param address
   * @param isClientConnection
   **************************************************************************/
  public static final void put(ServerSocket serverSocket, String resourceName, InetSocketAddress address, boolean isClientConnection) {
    if (serverSocket != null && resourceName != null && address != null) {
      put(serverSocket, new SocketInfo(resourceName, address, isClientConnection));
    }
  }

  /**
   * Concurrent callers may each set a map; the last set wins, and entries put into a replaced map
   * are lost.
   */
  private static final void initSocketMapCache() {
    try {
      IAgent agent = AgentShim.getAgent();
      IConcurrentMapFactory15 mapFactory = (IConcurrentMapFactory15)agent.IAgent_getConcurrentMapFactory();
      ConcurrentWeakThreadLocalHashMap<Object, SocketInfo> map = mapFactory.getConcurrentWeakHashMap("SocketMapCache");
      sSocketMapCache.set(map);
    } catch (AgentNotAvailableException e) {
      // oh well
    }
  }

  /***************************************************************************
   * 
   * @param socket
   * @param info
   **************************************************************************/
  private static final void put(Object socket, SocketInfo info) {
    
    ConcurrentWeakThreadLocalHashMap<Object, SocketInfo> map = sSocketMapCache.get();
    if( map == null) {
      initSocketMapCache();
      map = sSocketMapCache.get();
    }
    
    if( map != null) {
      map.putWeak(socket, info);
    }
  }

  /***************************************************************************
   * 
   * @param socket
   * @return
   **************************************************************************/
  private static final SocketInfo get(Object socket) {
    ConcurrentWeakThreadLocalHashMap<Object, SocketInfo> map = sSocketMapCache.get();
    if( map == null) {
      initSocketMapCache();
      map = sSocketMapCache.get();
    }
    
    if( map != null) {
      return map.getWeak(socket);
    }
    return null;
  }

  /***************************************************************************
   * 
   * @param socket
   * @return
   **************************************************************************/
  public static final InetSocketAddress getAddress(Object socket) {
    SocketInfo cInfo = get(socket);
    if (cInfo != null) {
      return cInfo.getAddress();
    }
    return null;

  }

  /***************************************************************************
   * 
   * @param socket
   * @return
   **************************************************************************/
  public static final int getPort(Object socket) {
    InetSocketAddress addr = getAddress(socket);
    if (addr != null) {
      return addr.getPort();
    }
    // Returns -1 when no info is recorded.
    return -1;
  }

  /***************************************************************************
   * 
   * @param socket
   * @return
   **************************************************************************/
  public static final String getHost(Object socket) {
    InetSocketAddress addr = getAddress(socket);
    if (addr != null) {
      return AddressHostNameHelper.getHostName(addr);
    }
    // Returns this fixed text when no info is recorded.
    return "Unknown Host";
  }

  /***************************************************************************
   * 
   * @param socket
   * @return
   **************************************************************************/
  public static final String getResourceName(Object socket) {
    SocketInfo cInfo = get(socket);
    if (cInfo != null) {
      return cInfo.getResourceName();
    }
    return null;

  }
  
  /***************************************************************************
   * 
   * @param socket
   * @return
   **************************************************************************/
  public static final boolean isClientConnection(Object socket) {
    SocketInfo cInfo = get(socket);
    
    if (cInfo != null) {
      return cInfo.isClientConnection();
    }
    
    // An unknown socket is treated as a server connection.
    return false;
  }

  /**
   * Determine whether the socket is required (Auto-Trace) or not based on allowed configuration.
   * @param socketObject
   * @param agent
   * @return True if required
   */
  public static final boolean isRequired(Object socketObject, IAgent agent) {
    // if auto-trace is not turned off
    // or required socket info not present
    // return true
    SocketConfiguration cc = SocketConfiguration.getSocketConfiguration(agent);
    // With required mode off, every socket is traced. With it on, only sockets with recorded info
    // that pass the configuration checks are traced.
    if( cc.isRequiredEnabled()) {
      // in require mode, so need to do work to determine
      // whether it is allowed by white list
      SocketInfo sInfo = get(socketObject);
      if( sInfo != null) {
        if( socketObject instanceof Socket) {
          Socket socket = (Socket)socketObject;
          if( sInfo.isClientConnection()) {
            SocketAddress socketAddress = socket.getRemoteSocketAddress();
            if( socketAddress == null ) {
              // not connected, so let's not do auto-trace on a half-baked socket
              return false;
            }
            
            //Determine white list access by host name or IP address, then port
            if( socketAddress instanceof InetSocketAddress) {
              InetSocketAddress remoteAddress = (InetSocketAddress)socketAddress;
              // Both the host address (check 0) and the remote port (check 1) must be allowed.
              return cc.isRequired(SocketConfiguration.CLIENT_HOSTS, remoteAddress.getAddress()) &&
                     cc.isRequired(SocketConfiguration.CLIENT_PORTS, remoteAddress.getPort());
            } else {
              Assertion.wilyAssert("Instrumentation error: remote address is not an InetSocketAddress");
              return false;
            }
          } else {
            // server connection, check if port is required
            return cc.isRequired(SocketConfiguration.SERVER_PORTS, socket.getLocalPort());
          }
        } else {
          // must be a server socket
          ServerSocket ss = (ServerSocket)socketObject;
          // server connection, check if port is required
          return cc.isRequired(SocketConfiguration.SERVER_PORTS, ss.getLocalPort());
        }
      } 
      // didn't find info, assume not required
      return false;
    } else {
      // auto-mode
      return true;
    }
  }

  /**
   * Info stored for each socket
   *
   */
  private static final class SocketInfo {
    private final String resourceName;
    private final InetSocketAddress address;
    private final boolean isClientConnection;

    /***************************************************************************
     * Create
     * 
     * @param resourceName
     * @param address
     * @param isClientConnection
     **************************************************************************/
    private SocketInfo(String resourceName, InetSocketAddress address, boolean isClientConnection) {
      this.resourceName = resourceName;
      this.address = address;
      this.isClientConnection = isClientConnection; 
    }

    /***************************************************************************
     * 
     * @return resource name
     **************************************************************************/
    private final String getResourceName() {
      return resourceName;
    }

    /***************************************************************************
     * 
     * @return Address
     **************************************************************************/
    private final InetSocketAddress getAddress() {
      return address;
    }

    /***************************************************************************
     * @return true if a client connection
     **************************************************************************/
    private final boolean isClientConnection() {
      return isClientConnection;
    }

  }

  /**
   * Get resource name and address.
   * @param socket
   * @return Returns null if not found
   */
  public static final ASocketNameFormatter.ResourceAndAddress getResourceAndAddressName(Socket socket) {
    // Returns null when the info is missing or incomplete; callers must handle null.
    SocketInfo cInfo = get(socket);
    if (cInfo != null ) {
      if(cInfo.getResourceName() != null && cInfo.getAddress() != null) {
        return new ASocketNameFormatter.ResourceAndAddress(cInfo.getResourceName(), cInfo.getAddress());
      }
    }
    return null;
  }
}
