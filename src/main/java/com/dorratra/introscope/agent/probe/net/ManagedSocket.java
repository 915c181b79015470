package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.UnknownHostException;

/**
 * Socket whose open, close and stream traffic are reported to a SocketMonitor. Monitoring starts
 * only once a connection exists, from the connecting constructors or from connect. Monitoring
 * errors are logged and swallowed; ThreadDeath is always rethrown.
 */
public class ManagedSocket extends Socket
{
   private SocketMonitor fMonitor;

   /* package */ ManagedSocket(SocketMonitor monitor)
   {
      // intended to be used by ServerSockets
      super();
      // The monitor comes from the server socket, so no eventOpen is sent for accepted sockets and
      // com_dorratra_initialize will not replace it.
      fMonitor = monitor;
   }
   
   /* package */ ManagedSocket(SocketMonitor monitor, SocketImpl impl) throws SocketException
   {
      // intended to be used by ServerSockets
      super(impl);
      fMonitor = monitor;
   }

   public ManagedSocket()
   {
      // No connection yet; connect starts monitoring later.
      super();
   }

   public ManagedSocket(SocketImpl impl) throws SocketException
   {
      super(impl);
   }

   public ManagedSocket(String host, int port) 
        throws UnknownHostException, IOException
   {
      super(host, port);
      try
      {
         com_dorratra_initialize(host, port);
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         // not our problem
      }
   }

   public ManagedSocket(InetAddress address, int port) throws IOException
   {
      super(address, port);
      try
      {
         com_dorratra_initialize(address, port);
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         // not our problem
      }
   }

   public ManagedSocket(
      String host,
      int port,
      InetAddress localAddr,
      int localPort)
      throws IOException
   {
      super(host, port, localAddr, localPort);
      try
      {
         com_dorratra_initialize(host, port);
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         // not our problem
      }
   }

   public ManagedSocket(
      InetAddress address,
      int port,
      InetAddress localAddr,
      int localPort)
      throws IOException
   {
      super(address, port, localAddr, localPort);
      try
      {
         com_dorratra_initialize(address, port);
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         // not our problem
      }
   }

   /**
    * @deprecated
    */
   public ManagedSocket(String host, int port, boolean stream) throws IOException
   {
      super(host, port, stream);
      try
      {
         com_dorratra_initialize(host, port);
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         // not our problem
      }
   }
   
   /** 
    * @deprecated
    */
   public ManagedSocket(InetAddress host, int port, boolean stream) throws IOException
   {
      super(host, port, stream);
      try
      {
         com_dorratra_initialize(host, port);
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         // not our problem
      }
   }

   public ManagedSocket(Proxy proxy) throws IOException {
        // Not monitored here; a later connect call starts monitoring.
        super(proxy);
   }

   /*
    * connect needs to be managed, since not all connects are made in the constructors
    */
   public void connect(SocketAddress endpoint) throws IOException {
         super.connect(endpoint);
         try
         {
            // getInetAddress and getPort are read after super.connect succeeded, so they describe
            // the remote end just connected.
            com_dorratra_initialize(this.getInetAddress(), this.getPort());
         }
         catch (ThreadDeath td)
         {
            throw td;
         }
         catch (Throwable t)
         {
            // not our problem
         }
   }
   
   /*
    * connect needs to be managed, since not all connects are made in the constructors
    */
   public void connect(SocketAddress endpoint, int timeout) throws IOException {
         super.connect(endpoint, timeout);
         try
         {
            com_dorratra_initialize(this.getInetAddress(), this.getPort());
         }
         catch (ThreadDeath td)
         {
            throw td;
         }
         catch (Throwable t)
         {
            // not our problem
         }
   }

   private final void com_dorratra_initialize(InetAddress addr, int port)
   {
      try
      {
        // The address is turned into a name first, so client monitors are always looked up by a
        // non-empty host string.
        com_dorratra_initialize(com_dorratra_safeGetNameFromInetAddress(addr), port);
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         try
         {
            AgentShim.handleError("Exception initializing ManagedSocket InetAddress = " + addr + "; Port = " + port, t);
         }
         catch (ThreadDeath td)
         {
            throw td;
         }
         catch (Throwable t2)
         {
            //not our problem
         }
      }
   }
   
   /**
    * Returns a host name for the given address. If the name is the wildcard
    * address "0.0.0.0" or "0.0.0.0.0.0", the local host name is used instead;
    * if no name is available, the IP address is used, and "Unknown Host" as
    * the last resort.
    */
   static final String com_dorratra_safeGetNameFromInetAddress(InetAddress addr)
   {
      String host = null;
      try
      {
         if (addr == null)
         {
            return "Unknown Host";
         }
         
         // getHostName may do a reverse lookup and can block.
         host = addr.getHostName();

         // use the local host name if the address is the wildcard address
         if (host != null && host.length() > 0 && (host.equals("0.0.0.0") || host.equals("0.0.0.0.0.0")))
         {
            // The wildcard address names no real host, so the local host name is used instead.
            InetAddress localhost = InetAddress.getLocalHost();

            // NPE check
            if (localhost != null)
            {
               host = localhost.getHostName();
            }
         }

         // Go through a missing host check again, but this time say its
         // okay and can set host = to an address, if available
         if (host == null || host.length() == 0)
         {
            // Call to get the IP address of this address
            String ipAddress = addr.getHostAddress();

            // NPE check
            if (ipAddress != null)
            {
               host = ipAddress;
            }
         }
      }
      catch(ThreadDeath td)
      {
         throw td;
      }
      catch(Throwable t)
      {
         try
         {
            AgentShim.handleDebug("ManagedSocket com_dorratra_safeGetNameFromInetAddress", t);
         } catch(ThreadDeath td)
         {
            throw td;
         } catch(Throwable t2)
         {
            // don't care
         }
      }
      
      if ( host == null || host.length() ==0)
      {
         // Any failure or empty result ends here, so the result is never null or empty.
         host = "Unknown Host";
      }
      
      return host;
   }

   private final void com_dorratra_initialize(String host, int port)
   {
      try
      {
         // Keeps the monitor already set, either from an earlier connect or from the server
         // socket.
         if (fMonitor == null)
         {

            SocketMonitor monitor =
               SocketMonitor.getClientSocketMonitor(
                  host,
                  port);
            if (monitor != null)
            {
               // eventOpen is sent before the monitor is stored; if it throws, the socket stays
               // unmonitored.
               monitor.eventOpen(null);
               fMonitor = monitor;
            }
         }
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         try
         {
            AgentShim.handleError("Exception initializing ManagedSocket host = " + host + "; Port = " + port, t);
         }
         catch (ThreadDeath td)
         {
            throw td;
         }
         catch (Throwable t2)
         {
            //not our problem
         }
      }
   }

   public void close() throws IOException
   {
      // The socket is closed first; if that throws, no close event is sent and fMonitor is kept.
      super.close();
      try
      {
         SocketMonitor monitor = fMonitor;
         if (monitor != null)
         {
            monitor.eventClose(null);
            fMonitor = null;
         }
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         try
         {
            AgentShim.handleError("Exception tracking a socket close", t);
         }
         catch (ThreadDeath td)
         {
            throw td;
         }
         catch (Throwable t2)
         {
            //not our problem
         }
      }
   }

   public InputStream getInputStream() throws IOException
   {
      InputStream in = super.getInputStream();
      try
      {
         SocketMonitor monitor = fMonitor;
         if (in != null && monitor != null)
         {
            // A new wrapper is returned on each call, all reporting to the same monitor.
            return new ManagedSocketInputStream(in, monitor);
         }
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         try
         {
            AgentShim.handleError("Exception creating socket input stream", t);
         }
         catch (ThreadDeath td)
         {
            throw td;
         }
         catch (Throwable t2)
         {
            //not our problem
         }
      }
      // With no monitor, or after a monitoring failure, the raw stream is returned unchanged.
      return in;
   }

   public OutputStream getOutputStream() throws IOException
   {
      OutputStream out = super.getOutputStream();
      try
      {
         SocketMonitor monitor = fMonitor;
         if (out != null && monitor != null)
         {
            return new ManagedSocketOutputStream(out, monitor);
         }
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         try
         {
            AgentShim.handleError("Exception creating socket output stream", t);
         }
         catch (ThreadDeath td)
         {
            throw td;
         }
         catch (Throwable t2)
         {
            //not our problem
         }
      }
      return out;
   }

}
