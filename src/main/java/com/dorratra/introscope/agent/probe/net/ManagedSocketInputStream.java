package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link java.io.InputStream} wrapper that reports the read
 * operations on the underlying socket stream to a
 * {@link SocketMonitor}.
 */
public class ManagedSocketInputStream extends FilterInputStream {

   /**
    * Never null; the constructor rejects a null monitor.
    */
   private final SocketMonitor fMonitor;

   /**
    * Creates a ManagedSocketInputStream wrapping the
    * argument <code>in</code>.
    *
    * @param	in   the underlying input stream.
    * @param monitor Monitor details
    */
   public ManagedSocketInputStream(InputStream in,
      SocketMonitor monitor)
      throws IOException, ManagedStreamCreationException {
      super(in);

      if (monitor == null) {
         // Thrown after super(in) has run, so the wrapped stream is left open and the caller keeps
         // ownership of it.
         throw new ManagedStreamCreationException();
      }

      fMonitor = monitor;
   }

   /**
    * Overrides the {@link java.io.FilterInputStream#read()} method in
    * order to call the monitor events eventStartRead and eventStopRead.
    * It first calls eventStartRead and keeps its return value, then it calls
    * super.read() to read the data, then calls eventStopRead with that value.
    * If the read fails, eventStopReadWithException is called instead.
    * <br>
    * If it is unable to call eventStartRead for any reason, eventContext will remain 0 and
    * it will pass 0 to eventStopRead.
    *
    * @return     the next byte of data, or <code>-1</code> if the end of the
    *             stream is reached.
    * @exception  IOException  if an I/O error occurs.
    * @see        java.io.FilterInputStream#in
    */
   public int read() throws IOException {
      int eventContext = 0;
      try {
         // A failure here leaves eventContext at 0, which is still passed to the stop event so
         // every start attempt is paired with exactly one stop call.
         eventContext = fMonitor.eventStartRead(null);
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         try
         {
            AgentShim.handleError("Exception eventStartRead in read() from socket input stream", t);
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

      int position;
      try {
         position = super.read();
      } catch (java.io.IOException ioe) {
         try {
            // The stop event is reported before rethrowing so the monitor does not keep an open
            // read. The original exception is always rethrown, never one from the monitor.
            fMonitor.eventStopReadWithException(eventContext);
         }
         catch (ThreadDeath td)
         {
            throw td;
         }
         catch (Throwable t)
         {
            try
            {
               AgentShim.handleError("Exception eventStopReadWithException in read() from socket input stream", t);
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
         throw ioe;
      } catch (java.lang.RuntimeException rte) {
         try {
            fMonitor.eventStopReadWithException(eventContext);
         }
         catch (ThreadDeath td)
         {
            throw td;
         }
         catch (Throwable t)
         {
            try
            {
               AgentShim.handleError("Exception eventStopReadWithException in read() from socket input stream", t);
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
         throw rte;
      } catch (java.lang.Error err) {
         try {
            fMonitor.eventStopReadWithException(eventContext);
         }
         catch (ThreadDeath td)
         {
            throw td;
         }
         catch (Throwable t)
         {
            try
            {
               AgentShim.handleError("Exception eventStopReadWithException in read() from socket input stream", t);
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
         throw err;
      }

      try {
         // Reports 1 byte even when super.read returned -1 at end of stream.
         fMonitor.eventStopRead(eventContext, 1);
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         try
         {
            AgentShim.handleError("Exception eventStopRead in read() from socket input stream", t);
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
      // The read result is returned unchanged, -1 included.
      return position;
   }

   /**
    * Reads up to <code>length</code> bytes of data from this input
    * stream into an array of bytes, reporting the read to the monitor.
    * This method blocks until some input is available.
    *
    * @param      b   the buffer into which the data is read.
    * @param      offset the offset of the start of the buffer where the
    *        data will be placed
    * @param      length the maximum number of bytes to read.
    * @return     the total number of bytes read into the buffer, or
    *             <code>-1</code> if there is no more data because the end of
    *             the stream has been reached.
    * @exception  IOException  if an I/O error occurs.
    * @see        java.io.FilterInputStream#in
    */
   public int read(byte b[], int offset, int length) throws IOException {
      int eventContext = 0;
      try {
          eventContext = fMonitor.eventStartRead(null);
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         try
         {
            AgentShim.handleError("Exception eventStartRead in read(byte[],int,int) from socket input stream", t);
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
      
      int numberOfBytesRead;
      try {
         // Blocks until data arrives; the time between the start and stop events therefore
         // includes the wait for data.
         numberOfBytesRead = super.read(b, offset, length);
      } catch (java.io.IOException ioe) {
         try {
            fMonitor.eventStopReadWithException(eventContext);
         }
           catch (ThreadDeath td)
           {
              throw td;
           }
           catch (Throwable t)
           {
              try
              {
                 AgentShim.handleError("Exception eventStopReadWithException in read(byte[],int,int) from socket input stream", t);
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
         throw ioe;
      } catch (java.lang.RuntimeException rte) {
         try {
            fMonitor.eventStopReadWithException(eventContext);
         }
           catch (ThreadDeath td)
           {
              throw td;
           }
           catch (Throwable t)
           {
              try
              {
                 AgentShim.handleError("Exception eventStopReadWithException in read(byte[],int,int) from socket input stream", t);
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
         throw rte;
      } catch (java.lang.Error err) {
         try {
            fMonitor.eventStopReadWithException(eventContext);
         }
           catch (ThreadDeath td)
           {
              throw td;
           }
           catch (Throwable t)
           {
              try
              {
                 AgentShim.handleError("Exception eventStopReadWithException in read(byte[],int,int) from socket input stream", t);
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
         throw err;
      }

      try {
         // The count is passed as returned, so -1 at end of stream and 0 for a zero-length request
         // both reach the monitor unchanged.
         fMonitor.eventStopRead(eventContext, numberOfBytesRead);
      }
      catch (ThreadDeath td)
      {
         throw td;
      }
      catch (Throwable t)
      {
         try
         {
            AgentShim.handleError("Exception eventStopRead in read(byte[],int,int) from socket input stream", t);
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
      return numberOfBytesRead;
   }
}
