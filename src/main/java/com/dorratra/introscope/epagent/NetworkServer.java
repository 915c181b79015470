/*
 * Accepts TCP connections on a fixed port and, for each one, runs a pool task that reads
 * newline-terminated text and hands every non-blank trimmed line to the agent's result parser. The
 * constructor binds the socket and creates four metric recorders: total hits, hits per interval,
 * average connection duration, and a concurrency counter that rises on accept and falls when a
 * connection task ends. start() spawns one thread for the accept loop in run(). stop() clears the
 * flag and closes the server socket, and the closed socket is what actually ends a blocked accept.
 */
package com.dorratra.introscope.epagent;

import com.dorratra.introscope.epagent.api.DataRecorderFactory;
import com.dorratra.introscope.epagent.api.IllegalMetricNameException;
import com.dorratra.introscope.epagent.api.IntAverageDataRecorder;
import com.dorratra.introscope.epagent.api.IntCounterDataRecorder;
import com.dorratra.introscope.epagent.api.PerIntervalCounterDataRecorder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Implements a basic network socket server for "raw" connections. Rather than
 * implementing the full HTTP protocol, this will accept socket connections and
 * read lines of input as results.
 */
class NetworkServer implements Runnable
{
    private ServerSocket fServerSocket;
    private boolean fRunning = false;
    private IntCounterDataRecorder fHitsTotal;
    private PerIntervalCounterDataRecorder fHitsPerInterval;
    private IntAverageDataRecorder fResponseTime;
    private IntCounterDataRecorder fConcurrentConnections;
    
    NetworkServer(int port) throws IOException, IllegalConfigurationException
    {
        // Binding happens here, so a port already in use fails construction with an IOException
        // rather than failing later in start().
        fServerSocket = new ServerSocket(port);
        try
        {
            fHitsTotal = DataRecorderFactory.createIntCounterDataRecorder("EPAgent|Network Data:Hits Total");
            fHitsPerInterval = DataRecorderFactory.createPerIntervalCounterDataRecorder("EPAgent|Network Data:Hits Per Interval");
            fResponseTime = DataRecorderFactory.createIntAverageDataRecorder("EPAgent|Network Data:Average Response Time (ms)");
            fConcurrentConnections = DataRecorderFactory.createIntCounterDataRecorder("EPAgent|Network Data:Concurrency");
        }
        catch (IllegalMetricNameException ime)
        {
            throw new IllegalConfigurationException(ime);
        }
    }
    
    void start()
    {
        new Thread(this).start();
    }
    
    void stop()
    {
        fRunning = false;
        try
        {
            // Closing the socket makes a blocked accept() in run() throw. That exception is logged
            // by run()'s catch, and the loop then exits because isClosed() is true.
            fServerSocket.close();
        }
        catch (IOException ioe)
        {
            String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("error_closing_socket_1P",
                new String[] { "Network Server" });
            EPAgent.GetFeedback().error(EPAgent.kModule, s);
        }
    }
    
    public void run()
    {
        // Set here rather than in start(). A stop() that runs before this thread is scheduled is
        // overwritten, but the closed socket still ends the loop.
        fRunning = true;
        
        while (fRunning && !fServerSocket.isClosed())
        {
            try
            {
                // Blocks until a client connects or the server socket is closed.
                Socket s = fServerSocket.accept();
                EPAgent.GetFeedback().debug("Raw server got connection from : " + s.toString());
                fHitsTotal.add(1);
                fHitsPerInterval.recordIncident();
                // Pool threads decrement this counter concurrently, so both sides lock on the
                // recorder itself to keep the count consistent.
                synchronized (fConcurrentConnections)
                {
                    fConcurrentConnections.add(1);
                }
                // The task now owns the socket and closes it in its finally block; the accept
                // thread keeps no reference to it.
                EPAgent.GetInstance().executeInPool(new RawServerConnection(s));
            }
            catch (Throwable t)
            {
                // Catching Throwable keeps one failed accept or rejected pool submission from
                // ending the loop.
                String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("server_error_1P",
                    new String[] { "Network Server" });
                EPAgent.GetFeedback().error(EPAgent.kModule, s, t);
            }
        }
    }
    
    /**
     * Handles one client connection on a pool thread, reading it until end of stream or an I/O
     * error.
     */
    private class RawServerConnection implements Runnable
    {
        Socket fClient;
        
        RawServerConnection(Socket s)
        {
            fClient = s;
        }
        
        public void run()
        {
            String s = EPAgent.GetLocalizer().IStringLocalizer_getFormattedLocalizedString("processing_connection_2P",
                new String[] { "Network Server", fClient.toString() });
            EPAgent.GetFeedback().info(s);
            
            // The timer spans the whole connection, so "response time" is connection lifetime; a
            // client that stays open for 2.5 s records 2500.
            long startTime = System.currentTimeMillis();
            try
            {
                try
                {
                    BufferedReader inBuffer = new BufferedReader(new InputStreamReader(fClient.getInputStream()));

                    String inString;
                    // readLine() returns null once the client closes its side, which ends the loop
                    // normally.
                    while ((inString = inBuffer.readLine()) != null)
                    {
                        inString = inString.trim();
                        // Lines that are empty or only whitespace are skipped and never reach the
                        // parser.
                        if (inString.length() == 0)
                            continue;
                        EPAgent.GetFeedback().debug("Raw server parsing line: " + inString + " from: " + fClient.toString());
                        EPAgent.GetInstance().parseResults("Client at " + fClient.toString(), inString);
                    }
                    inBuffer.close();
                    fClient.close();
                    EPAgent.GetFeedback().debug("Raw server closed connection from: " + fClient.toString());
                }
                catch (IOException ioe)
                {
                    // On an I/O error the socket is closed in the finally block below.
                    EPAgent.GetFeedback().debug("Raw server got IO error from: " + fClient.toString());
                }
            }
            finally
            {
                // Recorded in finally so failed connections still count; the elapsed milliseconds
                // are narrowed to int.
                fResponseTime.recordDataPoint((int)(System.currentTimeMillis() - startTime));
                try
                {
                    // On the normal path the socket was already closed above; this close covers
                    // the I/O-error path.
                    fClient.close();
                }
                catch (IOException ioe)
                {
                    EPAgent.GetFeedback().debug("Raw server failed to close connection from: " + fClient.toString());
                }
                synchronized (fConcurrentConnections)
                {
                    // Pairs with the increment made in the accept loop, so each connection adds
                    // exactly one and removes exactly one.
                    fConcurrentConnections.subtract(1);
                }
            }
        }
    }
}
