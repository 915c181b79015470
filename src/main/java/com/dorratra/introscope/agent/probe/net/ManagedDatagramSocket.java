/*
 * Meters UDP traffic by extending DatagramSocket. Each constructor lazily creates two integer-rate
 * accumulators shared by all instances, and send and receive add the packet's byte length to
 * output or input bandwidth once the underlying call returns. Each sample carries a blame stack
 * snapshot from the agent's component tracer. Metering is skipped while an accumulator is missing
 * or its metric is shut off. Errors in metering go to AgentShim.handleError rather than to the
 * socket's caller, with ThreadDeath rethrown so a stopping thread is not swallowed.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;

public class ManagedDatagramSocket extends DatagramSocket {
  static class ManagedDatagramSocketLock {
  }

  /**
   * Guards one-time creation of the two accumulators across all sockets.
   */
  private static final ManagedDatagramSocketLock sLock = new ManagedDatagramSocketLock();

  /**
   * Null until an initialization succeeds; once set they are never replaced.
   */
  private static IIntegerRateDataAccumulator sUDPInputBandwidth = null;
  private static IIntegerRateDataAccumulator sUDPOutputBandwidth = null;

  public ManagedDatagramSocket() throws SocketException {
    super();
    // Metering setup failures are swallowed so they never stop a socket from being built.
    try { com_dorratra_initialize(); } catch (ThreadDeath td) { throw td; } catch (Throwable t) { }
  }

  public ManagedDatagramSocket(int port) throws SocketException {
    super(port);
    try { com_dorratra_initialize(); } catch (ThreadDeath td) { throw td; } catch (Throwable t) { }
  }

  public ManagedDatagramSocket(int port, InetAddress laddr) throws SocketException {
    super(port, laddr);
    try { com_dorratra_initialize(); } catch (ThreadDeath td) { throw td; } catch (Throwable t) { }
  }

  protected ManagedDatagramSocket(DatagramSocketImpl impl) throws SocketException {
    super(impl);
    try { com_dorratra_initialize(); } catch (ThreadDeath td) { throw td; } catch (Throwable t) { }
  }

  public ManagedDatagramSocket(SocketAddress addr) throws SocketException {
    super(addr);
    try { com_dorratra_initialize(); } catch (ThreadDeath td) { throw td; } catch (Throwable t) { }
  }

  private final void com_dorratra_initialize() {
    try {
      // Checked before and after taking the lock: the outer test avoids locking once set, and the
      // inner one stops two threads from both creating it.
      if (sUDPInputBandwidth == null) {
        synchronized(com_dorratra_getManagedDatagramSocketLock()) {
          if (sUDPInputBandwidth == null) {
            DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
            sUDPInputBandwidth = factory.safeGetIntegerRateDataAccumulator("UDP:Input Bandwidth (Bytes Per Second)");
          }
        }
      }

      // A separate block, so if the factory throws for the input metric the output one is also
      // left null and a later socket retries both.
      if (sUDPOutputBandwidth == null) {
        synchronized(com_dorratra_getManagedDatagramSocketLock()) {
          if (sUDPOutputBandwidth == null) {
            DataAccumulatorFactory factory = AgentShim.getAgent().IAgent_getDataAccumulatorFactory();
            sUDPOutputBandwidth = factory.safeGetIntegerRateDataAccumulator("UDP:Output Bandwidth (Bytes Per Second)");
          }
        }
      }
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try { AgentShim.handleError("Exception initializing datagram socket", t); } catch (ThreadDeath td) { throw td; } catch (Throwable t2) { }
    }
  }

  private static final ManagedDatagramSocketLock com_dorratra_getManagedDatagramSocketLock() {
    return sLock;
  }

  public void send(DatagramPacket p) throws IOException {
    // Sent first, so a send that throws IOException records nothing.
    super.send(p);
    try {
      if ((p != null) && (sUDPOutputBandwidth != null)) {
        if (com_dorratra_shouldMeter(sUDPOutputBandwidth)) {
          // Example: a 512-byte packet adds 512 to the output rate.
          sUDPOutputBandwidth.IIntegerRateDataAccumulator_addBatchIncidents(p.getLength(), com_dorratra_getBlameStackSnapshot());
        }
      }
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try { AgentShim.handleError("Exception recording datagram send", t); } catch (ThreadDeath td) { throw td; } catch (Throwable t2) { }
    }
  }

  public void receive(DatagramPacket p) throws IOException {
    super.receive(p);
    try {
      if ((p != null) && (sUDPInputBandwidth != null)) {
        if (com_dorratra_shouldMeter(sUDPInputBandwidth)) {
          // After receive the packet length is the received size, so a 1024-byte buffer that got
          // 100 bytes adds 100.
          sUDPInputBandwidth.IIntegerRateDataAccumulator_addBatchIncidents(p.getLength(), com_dorratra_getBlameStackSnapshot());
        }
      }
    } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      try { AgentShim.handleError("Exception recording datagram receive", t); } catch (ThreadDeath td) { throw td; } catch (Throwable t2) { }
    }
  }

  private final BlameStackSnapshot com_dorratra_getBlameStackSnapshot() {
    // Only AgentNotAvailableException is handled here; other failures reach the caller's catch,
    // while a missing tracer or unavailable agent falls back to the empty snapshot.
    try {
      ComponentTracer componentTracer = AgentShim.getAgent().IAgent_getComponentTracer();
      if (componentTracer != null) {
        return componentTracer.getSnapshot(ComponentTracer.kNoComponent);
      }
    } catch (AgentNotAvailableException anae) {
      AgentShim.handleError("Unable to access component tracer", anae);
    }

    return BlameStackSnapshot.kEmptyBlameStackSnapshot;
  }

  private final boolean com_dorratra_shouldMeter(IDataAccumulator accumulator) {
    boolean shouldMeter = false;

    AgentMetric metric = accumulator.IDataAccumulator_getMetric();

    // Consulted per packet, so shutting a metric off stops metering without touching the socket.
    shouldMeter = !AgentShim.getAgentShim().IAgentShim_isMetricShutOff(metric);

    return shouldMeter;
  }
}
