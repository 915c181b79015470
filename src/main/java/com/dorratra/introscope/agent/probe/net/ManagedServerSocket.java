/*
 * Wraps a server socket so that its lifecycle is reported to a ServerSocketMonitor looked up by
 * local port: an open event once the socket is bound, an accept event per accepted connection and
 * a close event. The only shared state is fMonitor, which is set only while null and cleared on
 * close. Accepted connections become ManagedSockets that share the server's monitor; without a
 * monitor they are plain sockets from super.accept. Each monitoring failure is passed to AgentShim
 * or swallowed, while ThreadDeath is rethrown, so a monitoring fault never changes the socket's
 * own behaviour.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

public class ManagedServerSocket extends ServerSocket
{
   private static final String kIsClosedMethod = "isClosed";
   /**
    * Computed once when the class loads, so accept pays no reflection cost per call.
    */
   private static final boolean sIsJavaOneFourOrHigher = isJavaOneFourOrHigher();

   /**
    * isJavaOneFourOrHigher
    * 
    * Checks whether java.net.ServerSocket declares an isClosed method.
    * 
    * @returns true if JVM is 1.4 or higher, false otherwise
    */
   private synchronized static boolean isJavaOneFourOrHigher()
   {
      try
      {
         Class parent = Class.forName("java.net.ServerSocket");
         // getDeclaredMethod finds only methods declared on ServerSocket itself and throws
         // NoSuchMethodException if isClosed is absent.
         parent.getDeclaredMethod(kIsClosedMethod);
         return true;
      }
      catch (NoSuchMethodException nsme)
      {
         return false;
      }
      catch (ThreadDeath td)
      {
         // ThreadDeath is rethrown so that a thread being stopped is not silently kept alive by
         // the catch-all below.
         throw td;
      }
      catch (Throwable t)
      {
         // Any other reflection failure also selects the older accept path.
         return false;
      }
   }

   /**
    * Null until a monitor exists for the bound port; every reporting step checks it and skips
    * itself while it is null.
    */
   private ServerSocketMonitor fMonitor;

   public ManagedServerSocket(int port) throws IOException
   {
      super(port);
      try
      {
         // super(port) has already bound the socket, so getLocalPort inside initialize returns the
         // real port.
         com_dorratra_initialize();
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

   public ManagedServerSocket(int port, int backlog) throws IOException
   {
      super(port, backlog);
      try
      {
         com_dorratra_initialize();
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

   public ManagedServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException
   {
      super(port, backlog, bindAddr);
      try
      {
         com_dorratra_initialize();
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
    * This constructor is only for the 1.4 version of this method
    * @throws IOException
    */
   public ManagedServerSocket() throws IOException
   {
   }

   /**
    * This method is only for the 1.4 version of the Constructor
    * @param endpoint
    * @throws IOException
    */
   public void bind(SocketAddress endpoint) throws IOException
   {
      // The no-argument constructor leaves the socket unbound, so the monitor can only be attached
      // here, after the port is known.
      super.bind(endpoint);
      try
      {
         com_dorratra_initialize();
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
    * This method is only for the 1.4 version of the Constructor
    * @param endpoint
    * @throws IOException
    */
   public void bind(SocketAddress endpoint, int backlog) throws IOException
   {
      super.bind(endpoint, backlog);
      try
      {
         com_dorratra_initialize();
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

   private final void com_dorratra_initialize()
   {
      try
      {
         // The null check means a socket that already has a monitor never sends a second
         // eventOpen.
         if (fMonitor == null)
         {
            ServerSocketMonitor monitor =
               SocketMonitor.getServerSocketMonitor(getLocalPort());
            // A null monitor means this port is not tracked; fMonitor then stays null and the
            // socket behaves as a plain ServerSocket.
            if (monitor != null)
            {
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
            AgentShim.handleError("Exception initializing server socket", t);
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
   
   public void close() throws IOException {
      // The socket is closed first, so it closes even if reporting fails afterwards.
      super.close();
      
      try
      {
         ServerSocketMonitor monitor = fMonitor;
         if (monitor != null)
         {
            fMonitor.eventClose(null);
            // Clearing the field makes a repeated close report nothing more.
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
            AgentShim.handleError(
               "Exception tracking a server socket close",
               t);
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

   public Socket accept() throws IOException
   {
      if (sIsJavaOneFourOrHigher)
      {
         return com_dorratra_accept14();
      }
      else
      {
         return com_dorratra_accept12();
      }
   }

   private final Socket com_dorratra_accept12() throws IOException
   {
      Socket socket = null;
      try
      {
         ServerSocketMonitor monitor = fMonitor;
         if (monitor != null)
         {
            // The new socket gets the server's monitor before implAccept fills it, so its streams
            // report to the same monitor without a new eventOpen.
            socket = new ManagedSocket(monitor);
         }
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         // not our problem
      }

      if (socket != null)
      {
         // If implAccept throws, the exception propagates and eventAccept below is never sent.
         implAccept(socket);
      }
      else
      {
         // Used when there is no monitor or the ManagedSocket could not be built.
         socket = super.accept();
      }
      try
      {
         ServerSocketMonitor monitor = fMonitor;
         if (monitor != null)
         {
            // Reached only after a successful accept, so one event is sent per accepted
            // connection.
            monitor.eventAccept();
         }
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         // not our problem
      }
      return socket;
   }

   private final Socket com_dorratra_accept14() throws IOException
   {
      // Reject accepting on a closed or unbound socket, as ServerSocket.accept does
      if (isClosed())
      {
         throw new java.net.SocketException("Socket is closed");
      }
      if (!isBound())
      {
         throw new java.net.SocketException(
            "Socket is not bound yet");
      }
      Socket socket = null;
      try
      {
         ServerSocketMonitor monitor = fMonitor;
         if (monitor != null)
         {
            // The cast picks the package constructor that takes a monitor and a SocketImpl rather
            // than the one that takes only a monitor.
            socket =
               new ManagedSocket(monitor, (SocketImpl) null);
         }
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         // not our problem
      }

      if (socket != null)
      {
         implAccept(socket);
      }
      else
      {
         socket = super.accept();
      }
      try
      {
         ServerSocketMonitor monitor = fMonitor;
         if (monitor != null)
         {
            monitor.eventAccept();
         }
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         // not our problem
      }
      return socket;
   }
}
