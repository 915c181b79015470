/*
 * Wraps a socket's output stream so that every write is bracketed by SocketMonitor events:
 * eventStartWrite before the bytes go out, then either eventStopWrite with the byte count on
 * success or eventStopWriteWithException when the underlying write fails. The int returned by the
 * start event is carried to whichever stop event follows. Monitoring never changes a write's
 * outcome. Failures inside the monitor are reported through AgentShim.handleError and swallowed,
 * while the stream's own exceptions are rethrown unchanged once the stop event has run.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentShim;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ManagedSocketOutputStream extends FilterOutputStream
{
    /**
     * Never null, because the constructor rejects a null monitor, so the write methods need no
     * null check.
     */
    private final SocketMonitor fMonitor;

    public ManagedSocketOutputStream(final OutputStream out, final SocketMonitor monitor) throws IOException,
            ManagedStreamCreationException
    {
        super(out);
        // Throwing the checked ManagedStreamCreationException tells the creator that no monitored
        // stream was made.
        if (monitor == null)
            throw new ManagedStreamCreationException();
        fMonitor = monitor;
    }

    /**
     * Overrides the array form so the bytes reach the wrapped stream in one call.
     * FilterOutputStream's default would route each byte through write(int) and so fire one start
     * and stop pair per byte. The inherited single-argument write(byte[]) delegates here, so it
     * too is monitored once.
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
        // Stays 0 if eventStartWrite fails, and that 0 is still handed to the stop event.
        int addedComponentInfo = 0;
        try
        {
            addedComponentInfo = fMonitor.eventStartWrite(null);
        }
        catch (final ThreadDeath td)
        {
            // ThreadDeath is rethrown at every level so that stopping a thread is never swallowed
            // by the monitoring. Any other Throwable from the monitor or from the error handler is
            // dropped.
            throw td;
        }
        catch (final Throwable t)
        {
            try
            {
                AgentShim.handleError("Exception eventStartWrite in write(byte[],int,int) ", t);
            }
            catch (final ThreadDeath td)
            {
                throw td;
            }
            catch (final Throwable t1)
            {
                // something went hideously wrong. D:
            }
        }
        try
        {
            out.write(b, off, len);
        }
        catch (final IOException ioe)
        {
            // Each failure type from the real write has its own catch so it can be rethrown with
            // its exact type after the monitor is told of the failure. ThreadDeath, being an
            // Error, also passes through the Error branch.
            try
            {
                fMonitor.eventStopWriteWithException(addedComponentInfo);
            }
            catch (final ThreadDeath td)
            {
                throw td;
            }
            catch (final Throwable t)
            {
                try
                {
                    AgentShim.handleError("Exception eventStopWriteWithException in write(byte[],int,int) ", t);
                }
                catch (final ThreadDeath td)
                {
                    throw td;
                }
                catch (final Throwable t1)
                {
                    // something went hideously wrong. D:
                }
            }
            throw ioe;
        }
        catch (final RuntimeException rte)
        {
            try
            {
                fMonitor.eventStopWriteWithException(addedComponentInfo);
            }
            catch (final ThreadDeath td)
            {
                throw td;
            }
            catch (final Throwable t)
            {
                try
                {
                    AgentShim.handleError("Exception eventStopWriteWithException in write(byte[],int,int) ", t);
                }
                catch (final ThreadDeath td)
                {
                    throw td;
                }
                catch (final Throwable t1)
                {
                    // something went hideously wrong. D:
                }
            }
            throw rte;
        }
        catch (final Error e)
        {
            try
            {
                fMonitor.eventStopWriteWithException(addedComponentInfo);
            }
            catch (final ThreadDeath td)
            {
                throw td;
            }
            catch (final Throwable t)
            {
                try
                {
                    AgentShim.handleError("Exception eventStopWriteWithException in write(byte[],int,int) ", t);
                }
                catch (final ThreadDeath td)
                {
                    throw td;
                }
                catch (final Throwable t1)
                {
                    // something went hideously wrong. D:
                }
            }
            throw e;
        }

        try
        {
            // Reached only when the write returned normally. The full len is reported; for
            // example, write(buf, 10, 100) reports 100 bytes.
            fMonitor.eventStopWrite(addedComponentInfo, len);
        }
        catch (final ThreadDeath td)
        {
            throw td;
        }
        catch (final Throwable t)
        {
            try
            {
                AgentShim.handleError("Exception eventStopWrite in write(byte[],int,int) ", t);
            }
            catch (final ThreadDeath td)
            {
                throw td;
            }
            catch (final Throwable t1)
            {
                // something went hideously wrong. D:
            }
        }
    }

    /**
     * Same bracketing for a single byte: super.write passes it straight to the wrapped stream, and
     * the stop event reports a length of 1.
     */
    public void write(int b) throws IOException
    {
        int addedComponentInfo = 0;
        try
        {
            addedComponentInfo = fMonitor.eventStartWrite(null);
        }
        catch (final ThreadDeath td)
        {
            throw td;
        }
        catch (final Throwable t)
        {
            try
            {
                AgentShim.handleError("Exception eventStartWrite in write(int) ", t);
            }
            catch (final ThreadDeath td)
            {
                throw td;
            }
            catch (final Throwable t1)
            {
                // something went hideously wrong. D:
            }
        }
        try
        {
            super.write(b);
        }
        catch (final IOException ioe)
        {
            try
            {
                fMonitor.eventStopWriteWithException(addedComponentInfo);
            }
            catch (final ThreadDeath td)
            {
                throw td;
            }
            catch (final Throwable t)
            {
                try
                {
                    AgentShim.handleError("Exception eventStopWriteWithException in write(int) ", t);
                }
                catch (final ThreadDeath td)
                {
                    throw td;
                }
                catch (final Throwable t1)
                {
                    // something went hideously wrong. D:
                }
            }
            throw ioe;
        }
        catch (final RuntimeException rte)
        {
            try
            {
                fMonitor.eventStopWriteWithException(addedComponentInfo);
            }
            catch (final ThreadDeath td)
            {
                throw td;
            }
            catch (final Throwable t)
            {
                try
                {
                    AgentShim.handleError("Exception eventStopWriteWithException in write(int) ", t);
                }
                catch (final ThreadDeath td)
                {
                    throw td;
                }
                catch (final Throwable t1)
                {
                    // something went hideously wrong. D:
                }
            }
            throw rte;
        }
        catch (final Error e)
        {
            try
            {
                fMonitor.eventStopWriteWithException(addedComponentInfo);
            }
            catch (final ThreadDeath td)
            {
                throw td;
            }
            catch (final Throwable t)
            {
                try
                {
                    AgentShim.handleError("Exception eventStopWriteWithException in write(int) ", t);
                }
                catch (final ThreadDeath td)
                {
                    throw td;
                }
                catch (final Throwable t1)
                {
                    // something went hideously wrong. D:
                }
            }
            throw e;
        }
        try
        {
            fMonitor.eventStopWrite(addedComponentInfo, 1);
        }
        catch (final ThreadDeath td)
        {
            throw td;
        }
        catch (final Throwable t)
        {
            try
            {
                AgentShim.handleError("Exception eventStopWrite in write(int) ", t);
            }
            catch (final ThreadDeath td)
            {
                throw td;
            }
            catch (final Throwable t1)
            {
                // something went hideously wrong. D:
            }
        }
    }
}
