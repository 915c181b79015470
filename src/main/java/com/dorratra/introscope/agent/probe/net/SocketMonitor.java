/*
 * Keeps one socket monitor per remote host and port, or per local port for server sockets, in a
 * static cache guarded by a shared lock, and turns instrumented socket events into agent metrics.
 * Instrumented code calls eventOpen and eventClose once each, and pairs every eventStartRead or
 * eventStartWrite with a matching stop call. The start call raises a per-monitor concurrency
 * counter and may add the endpoint to the app map. The stop call lowers the counter, undoes the
 * map entry and may record the bytes into a rate accumulator. A heartbeat behavior registered
 * during class initialization copies the live counters into fluctuating-counter accumulators every
 * 7500 ms. Each event also annotates the blame stack, using the old-mode path or the default
 * backend annotator.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.BlameStackAnnotationHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.IBlameStackAnnotator;
import com.dorratra.introscope.agent.LazyMetricNameProvider;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.stat.IIntegerRateDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.wilyassert.Assertion;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Also supplies its backend name lazily to the blame stack annotator, which is passed this monitor
 * as both key and name provider.
 */
public class SocketMonitor implements LazyMetricNameProvider {
   private static final int kDefaultFlagForAppMap = 0;
   private static final String kPollerBehaviorName = "SocketMonitor";
   /**
    * Guards sMonitorCache both when monitors are looked up or created and when the poller
    * snapshots them.
    */
   private static final SocketMonitorLock sLock = new SocketMonitorLock();
   /**
    * Handed to toArray so the result has the runtime type SocketMonitor[]; being empty, it makes
    * toArray allocate a new array of the exact size.
    */
   private static final SocketMonitor[] kEmptySocketMonitorArray = new SocketMonitor[0];
   /**
    * Null when the agent is unavailable; the code here checks for null before each use, so
    * monitors still get built, only without accumulators or a poller.
    */
   private static final IAgent sAgent = findAgent();
   private static final ComponentTracer sComponentTracer;
   /**
    * Raw map from SocketMonitorKey to a SocketMonitor or ServerSocketMonitor; this class only ever
    * adds entries.
    */
   private static final Map sMonitorCache;
   /**
    * Fixed at class load: it controls whether input and output rate accumulators are created at
    * all and whether stop events record bytes.
    */
   private static final boolean sReportRateMetrics;
   /**
    * Defaults to true when the property is absent and is false when there is no agent; both
    * annotateBlameStack paths require it.
    */
   private static boolean shouldAnnotateTT = sAgent == null?false:sAgent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.sockets.reportInTT", true);
   private static final IBlameStackAnnotator sDefaultBackendBlameStackAnnotator;
   /**
    * True only when a component tracer exists and reports old mode; it chooses the branch in
    * annotateBlameStack.
    */
   private static boolean runsOnOldConfig;
   private final String fResourceName;
   private final String fBackendResource;
   /**
    * Left null when shouldAddToMap is false, and a null value stops the start events from adding
    * to the app map.
    */
   private String fResourceMapFormat;
   private final IIntegerFluctuatingCounterDataAccumulator fConcurrentWriters;
   private final IIntegerFluctuatingCounterDataAccumulator fConcurrentReaders;
   private final ILongIntervalCounterDataAccumulator fOpensPerInterval;
   private final ILongIntervalCounterDataAccumulator fClosesPerInterval;
   private final IIntegerRateDataAccumulator fInputRate;
   private final IIntegerRateDataAccumulator fOutputRate;
   /**
    * Live counts of reads and writes in progress, changed under this monitor's own lock; the
    * poller publishes them.
    */
   private int fConcurrentReadersCounter;
   private int fConcurrentWritersCounter;
   private final String fHost;
   private final int fPort;
   private static final String kResourceHostPrefixForMap = "System ";
   private static final String kResourcePortPrefixForMap = " on port ";

   static {
      // Runs after the field initializers above, so sAgent is already resolved; the tracer, cache
      // and rate flag must exist before the poller is registered.
      sComponentTracer = sAgent == null?null:sAgent.IAgent_getComponentTracer();
      runsOnOldConfig = sComponentTracer == null?false:sComponentTracer.isAgentOldMode();
      sMonitorCache = new HashMap();
      sReportRateMetrics = calculateReportRateMetrics(sAgent);
      sDefaultBackendBlameStackAnnotator = BlameStackAnnotationHelper.getBlameStackAnnotator(BlameStackAnnotationHelper.kDefaultBackendBlameStackAnnotator);
      initializePoller(sAgent);
      ManagedSocketMapHelper.initializeIfNeccessary();
   }

   /**
    * Returns null instead of throwing when the agent is missing. Any failure while reporting that
    * error is swallowed, except ThreadDeath, so class initialization cannot fail on it.
    */
   private static final IAgent findAgent() {
      try {
         return AgentShim.getAgent();
      } catch (AgentNotAvailableException anae) {
         try {
            AgentShim.handleError("Unable to gather socket data because the Agent is not available", anae);
         } catch (ThreadDeath td) {
            throw td;
         } catch (Throwable t) {
         }

         return null;
      }
   }

   /**
    * Gives false when there is no agent or no properties. The chosen value is logged at debug
    * level only when an agent exists.
    */
   private static final boolean calculateReportRateMetrics(IAgent agent) {
      boolean result = false;
      if(agent != null) {
         IndexedProperties properties = agent.IAgent_getIndexedProperties();
         if(properties != null) {
            result = properties.safeGetBooleanProperty("introscope.agent.sockets.reportRateMetrics", agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
         }

         agent.IAgent_getModuleFeedback().debug((new StringBuffer()).append("Report rate metrics configured to ").append(result).toString());
      }

      return result;
   }

   private static final void initializePoller(IAgent agent) {
      if(agent != null) {
         // Registers the poller under the behavior name "SocketMonitor" with a 7500 ms period.
         agent.IAgent_getCommonHeartbeat().addBehavior(new SocketMonitor.ConcurrentMetricPoller(), "SocketMonitor", true, 7500L, false);
      }

   }

   private static final SocketMonitorLock getSocketMonitorLock() {
      return sLock;
   }

   private final synchronized void decrementConcurrentReadersCounter() {
      --this.fConcurrentReadersCounter;
   }

   private final synchronized void decrementConcurrentWritersCounter() {
      --this.fConcurrentWritersCounter;
   }

   /**
    * Null and empty hosts both become "Unknown Host", so ("", 80) and (null, 80) share the monitor
    * keyed ("Unknown Host", 80). Lookup and creation happen under one lock, so concurrent callers
    * for the same endpoint get the same instance.
    */
   static final SocketMonitor getClientSocketMonitor(String host, int port) {
      if(host == null || host.equals("")) {
         host = "Unknown Host";
      }

      SocketMonitor.SocketMonitorKey key = new SocketMonitor.SocketMonitorKey(host, port);
      SocketMonitor monitor = null;
      synchronized(getSocketMonitorLock()) {
         monitor = (SocketMonitor)sMonitorCache.get(key);
         if(monitor == null) {
            monitor = new SocketMonitor(host, port);
            sMonitorCache.put(key, monitor);
         }

         return monitor;
      }
   }

   /**
    * Server keys carry a null host, so their hash is just the port and they never match a client
    * key on the same port.
    */
   static final ServerSocketMonitor getServerSocketMonitor(int port) {
      SocketMonitor.SocketMonitorKey key = new SocketMonitor.SocketMonitorKey(port);
      ServerSocketMonitor monitor = null;
      synchronized(getSocketMonitorLock()) {
         monitor = (ServerSocketMonitor)sMonitorCache.get(key);
         if(monitor == null) {
            monitor = new ServerSocketMonitor(port);
            sMonitorCache.put(key, monitor);
         }

         return monitor;
      }
   }

   public SocketMonitor(String host, int port) {
      this.fResourceMapFormat = null;
      this.fConcurrentReadersCounter = 0;
      this.fConcurrentWritersCounter = 0;
      this.fHost = host;
      this.fPort = port;
      // The names must be set before the accumulators, because every create method builds its
      // metric name from getResourceName.
      this.fResourceName = this.calculateResourceName(host, port);
      this.fBackendResource = this.calculateBackendResource(host, port);
      DataAccumulatorFactory factory = this.getDataAccumulatorFactory();
      this.fConcurrentReaders = this.createConcurrentReadersAccumulator(factory);
      this.fConcurrentWriters = this.createConcurrentWritersAccumulator(factory);
      this.fOpensPerInterval = this.createOpensPerIntervalAccumulator(factory);
      this.fClosesPerInterval = this.createClosesPerIntervalAccumulator(factory);
      this.fInputRate = this.createInputRateAccumulator(factory);
      this.fOutputRate = this.createOutputRateAccumulator(factory);
      // shouldAddToMap can be overridden, and it is called here while the object is still being
      // constructed.
      if(this.shouldAddToMap()) {
         this.fResourceMapFormat = this.calculateResourceMapFormat(host, port);
         ManagedSocketMapHelper.reEvaluateLogLevel();
      }

   }

   protected final DataAccumulatorFactory getDataAccumulatorFactory() {
      return sAgent == null?null:sAgent.IAgent_getDataAccumulatorFactory();
   }

   protected final String getResourceName() {
      return this.fResourceName;
   }

   protected String getBackendResource() {
      return this.fBackendResource;
   }

   protected String getResourceMapFormat() {
      return this.fResourceMapFormat;
   }

   /**
    * For ("db1", 5432) this gives "System db1 on port 5432"; a null or empty host becomes
    * "localhost".
    */
   protected String calculateResourceMapFormat(String host, int port) {
      String hostName = host;
      if(host == null || host.equals("")) {
         hostName = "localhost";
      }

      return (new StringBuffer()).append("System ").append(hostName).append(" on port ").append(port).toString();
   }

   /**
    * For ("db1", 5432) this gives "Sockets|Client|db1|Port 5432". The host is used as given, with
    * no localhost default.
    */
   protected String calculateResourceName(String host, int port) {
      return (new StringBuffer()).append("Sockets|Client|").append(host).append("|").append("Port").append(" ").append(port).toString();
   }

   /**
    * For ("db1", 5432) this gives "Backends|System db1 on port 5432", which is also the name
    * getMetricName reports.
    */
   protected String calculateBackendResource(String host, int port) {
      String hostName = host;
      if(host == null || host.equals("")) {
         hostName = "localhost";
      }

      return (new StringBuffer()).append("Backends|System ").append(hostName).append(" on port ").append(port).toString();
   }

   /**
    * Metric name is the resource name, a colon and the metric label, e.g. "Sockets|Client|db1|Port
    * 5432:Concurrent Readers". Returns null when there is no factory, which shouldMeter later
    * treats as off.
    */
   private final IIntegerFluctuatingCounterDataAccumulator createConcurrentReadersAccumulator(DataAccumulatorFactory factory) {
      return factory != null?factory.safeGetIntegerFluctuatingCounterDataAccumulator((new StringBuffer()).append(this.getResourceName()).append(":").append("Concurrent Readers").toString()):null;
   }

   private final IIntegerFluctuatingCounterDataAccumulator createConcurrentWritersAccumulator(DataAccumulatorFactory factory) {
      return factory != null?factory.safeGetIntegerFluctuatingCounterDataAccumulator((new StringBuffer()).append(this.getResourceName()).append(":").append("Concurrent Writers").toString()):null;
   }

   private final ILongIntervalCounterDataAccumulator createOpensPerIntervalAccumulator(DataAccumulatorFactory factory) {
      return factory != null?factory.safeGetLongIntervalCounterDataAccumulator((new StringBuffer()).append(this.getResourceName()).append(":").append("Opens Per Interval").toString()):null;
   }

   private final ILongIntervalCounterDataAccumulator createClosesPerIntervalAccumulator(DataAccumulatorFactory factory) {
      return factory != null?factory.safeGetLongIntervalCounterDataAccumulator((new StringBuffer()).append(this.getResourceName()).append(":").append("Closes Per Interval").toString()):null;
   }

   /**
    * Also null when rate reporting is off, so the rate metrics are never registered in that case.
    */
   private final IIntegerRateDataAccumulator createInputRateAccumulator(DataAccumulatorFactory factory) {
      return factory != null && sReportRateMetrics?factory.safeGetIntegerRateDataAccumulator((new StringBuffer()).append(this.getResourceName()).append(":").append("Input Bandwidth (Bytes Per Second)").toString()):null;
   }

   private final IIntegerRateDataAccumulator createOutputRateAccumulator(DataAccumulatorFactory factory) {
      return factory != null && sReportRateMetrics?factory.safeGetIntegerRateDataAccumulator((new StringBuffer()).append(this.getResourceName()).append(":").append("Output Bandwidth (Bytes Per Second)").toString()):null;
   }

   /**
    * Counts one open when the accumulator exists and is not shut off; annotation happens either
    * way.
    */
   public final void eventOpen(InvocationData data) {
      this.annotateBlameStack("Socket open", data);
      if(this.shouldMeter(this.fOpensPerInterval)) {
         this.fOpensPerInterval.ILongIntervalCounterDataAccumulator_addSingleIncident();
      }

   }

   /**
    * Passing null data sends annotateBlameStack down the delegate path instead of using
    * InvocationData.
    */
   public final void eventOpen() {
      this.eventOpen((InvocationData)null);
   }

   public final void eventClose(InvocationData data) {
      this.annotateBlameStack("Socket close", data);
      if(this.shouldMeter(this.fClosesPerInterval)) {
         this.fClosesPerInterval.ILongIntervalCounterDataAccumulator_addSingleIncident();
      }

   }

   public final void eventClose() {
      this.eventClose((InvocationData)null);
   }

   /**
    * Returns the app-map token from addToAppMapIfEnabled, or 0 when nothing was added; the
    * matching stop call takes it back as addedComponentInfo.
    */
   public final int eventStartRead(InvocationData data) {
      int result = 0;
      this.annotateBlameStack("Socket read", data);
      String resourceName = this.getResourceMapFormat();
      if(resourceName != null && this.shouldAddToMap()) {
         result = ManagedSocketMapHelper.addToAppMapIfEnabled(resourceName);
      }

      // ++ on an int field is not atomic, so the increment is synchronized on this monitor, the
      // same lock the decrement methods use.
      synchronized(this) {
         ++this.fConcurrentReadersCounter;
      }

      return result;
   }

   public final int eventStartRead() {
      return this.eventStartRead((InvocationData)null);
   }

   // Old-mode agents record the socket as a trace parameter and default backend; otherwise the blame stack annotator is used.
   private void annotateBlameStack(String title, InvocationData data) {
      if(runsOnOldConfig) {
         // Old mode annotates only if the thread's most recent blame frame has not already touched
         // a backend. It then records the socket as an extra parameter and sets the default
         // backend to this host and port.
         if(shouldAnnotateTT && !DefaultBackendFeatureFactory.getFeatureForCurrentThread().backendWasTouchedInMostRecentBlameFrame()) {
            sComponentTracer.addExtraParameter(title, this.getResourceName());
            String backendResource = this.getBackendResource();
            if(backendResource != null) {
               DefaultBackendFeatureFactory.getFeatureForCurrentThread().setDefaultBackend(this.getBackendResource(), this.fHost, this.fPort);
            }
         }
      } else if(shouldAnnotateTT && sDefaultBackendBlameStackAnnotator != null) {
         if(data != null) {
            sDefaultBackendBlameStackAnnotator.annotateBlameStack(this, data);
         } else {
            // Without InvocationData, this monitor is used as the key and as the
            // LazyMetricNameProvider.
            this.delegateAnnotateBlameStack(this, this);
         }
      }

   }

   protected void delegateAnnotateBlameStack(Object key, LazyMetricNameProvider lazyMetricNameProvider) {
      // Annotates with this monitor as both key and name provider.
      sDefaultBackendBlameStackAnnotator.annotateBlameStack(this, this);
   }

   public final int eventStartWrite(InvocationData data) {
      int result = 0;
      this.annotateBlameStack("Socket write", data);
      String resourceName = this.getResourceMapFormat();
      if(resourceName != null && this.shouldAddToMap()) {
         result = ManagedSocketMapHelper.addToAppMapIfEnabled(resourceName);
      }

      synchronized(this) {
         ++this.fConcurrentWritersCounter;
      }

      return result;
   }

   public final int eventStartWrite() {
      return this.eventStartWrite((InvocationData)null);
   }

   /**
    * A token of 0 matches a start call that added nothing to the app map.
    */
   public final void eventStopReadWithException() {
      this.eventStopReadWithException(0);
   }

   /**
    * Decrements even on failure, so the concurrent count stays balanced with the earlier
    * eventStartRead.
    */
   public final void eventStopReadWithException(int addedComponentInfo) {
      String resourceName = this.getResourceMapFormat();
      ManagedSocketMapHelper.removeFromAppMapIfEnabled(addedComponentInfo, resourceName);
      this.decrementConcurrentReadersCounter();
   }

   public final void eventStopWriteWithException() {
      this.eventStopWriteWithException(0);
   }

   public final void eventStopWriteWithException(int addedComponentInfo) {
      String resourceName = this.getResourceMapFormat();
      ManagedSocketMapHelper.removeFromAppMapIfEnabled(addedComponentInfo, resourceName);
      this.decrementConcurrentWritersCounter();
   }

   public final void eventStopRead(int bytes) {
      this.eventStopRead(0, bytes);
   }

   /**
    * Bytes are rated only when positive. For example, bytes 0 or -1 change only the map and the
    * counter. The blame snapshot attributes the bytes to the current component stack and is empty
    * when there is no tracer.
    */
   public final void eventStopRead(int addedComponentInfo, int bytes) {
      String resourceName = this.getResourceMapFormat();
      ManagedSocketMapHelper.removeFromAppMapIfEnabled(addedComponentInfo, resourceName);
      this.decrementConcurrentReadersCounter();
      if(bytes > 0 && sReportRateMetrics && this.shouldMeter(this.fInputRate)) {
         BlameStackSnapshot blameStackSnapShot = BlameStackSnapshot.kEmptyBlameStackSnapshot;
         if(sComponentTracer != null) {
            blameStackSnapShot = sComponentTracer.getSnapshot(ComponentTracer.kNoComponent);
         }

         this.fInputRate.IIntegerRateDataAccumulator_addBatchIncidents(bytes, blameStackSnapShot);
      }

   }

   public final void eventStopWrite(int bytes) {
      this.eventStopWrite(0, bytes);
   }

   /**
    * Mirrors eventStopRead for the writer counter and the output rate.
    */
   public final void eventStopWrite(int addedComponentInfo, int bytes) {
      String resourceName = this.getResourceMapFormat();
      ManagedSocketMapHelper.removeFromAppMapIfEnabled(addedComponentInfo, resourceName);
      this.decrementConcurrentWritersCounter();
      if(bytes > 0 && sReportRateMetrics && this.shouldMeter(this.fOutputRate)) {
         BlameStackSnapshot blameStackSnapShot = BlameStackSnapshot.kEmptyBlameStackSnapshot;
         if(sComponentTracer != null) {
            blameStackSnapShot = sComponentTracer.getSnapshot(ComponentTracer.kNoComponent);
         }

         this.fOutputRate.IIntegerRateDataAccumulator_addBatchIncidents(bytes, blameStackSnapShot);
      }

   }

   /**
    * Called only by the poller. It copies the current counter values, without taking this
    * monitor's lock, into accumulators that are present and not shut off.
    */
   private final void pollConcurrentMetrics() {
      if(this.shouldMeter(this.fConcurrentReaders)) {
         this.fConcurrentReaders.IIntegerCounterDataAccumulator_setValue(this.fConcurrentReadersCounter);
      }

      if(this.shouldMeter(this.fConcurrentWriters)) {
         this.fConcurrentWriters.IIntegerCounterDataAccumulator_setValue(this.fConcurrentWritersCounter);
      }

   }

   /**
    * False for a null accumulator, for example when there is no agent or rate reporting is off,
    * and for one that is shut off.
    */
   protected final boolean shouldMeter(IDataAccumulator accumulator) {
      boolean result = false;
      if(accumulator != null) {
         result = !accumulator.IDataAccumulator_isShutOff();
      }

      return result;
   }

   /**
    * Client monitors always join the app map; subclasses may return false to skip it.
    */
   protected boolean shouldAddToMap() {
      return true;
   }

   /**
    * Ignores the stack element and always names the backend resource.
    */
   public String getMetricName(IStackElement data) {
      return this.getBackendResource();
   }

   /**
    * Heartbeat behavior that publishes the concurrency counters of every cached monitor. Any
    * failure other than ThreadDeath is reported to the agent and swallowed, so the heartbeat keeps
    * running.
    */
   private static final class ConcurrentMetricPoller implements ITimestampedRunnable {
      public void ITimestampedRunnable_execute(long nowInMillis) {
         SocketMonitor[] monitorSnapshot = null;

         try {
            int i;
            // Snapshot the monitors under the lock, then poll them outside it.
            synchronized(SocketMonitor.getSocketMonitorLock()) {
               Collection values = SocketMonitor.sMonitorCache.values();
               if(values != null) {
                  // The index starts at 0 only on this path; the other branch returns before the
                  // loop.
                  monitorSnapshot = (SocketMonitor[])values.toArray(SocketMonitor.kEmptySocketMonitorArray);
                  i = 0;
               } else {
                  if(SocketMonitor.sAgent != null) {
                     SocketMonitor.sAgent.IAgent_getModuleFeedback().debug("Unable to snapshot SocketMonitor list (values == null)");
                  }

                  // Returning inside the synchronized block still releases the lock.
                  return;
               }
            }

            while(i < monitorSnapshot.length) {
               SocketMonitor monitor = monitorSnapshot[i];
               if(monitor == null) {
                  if(SocketMonitor.sAgent != null) {
                     SocketMonitor.sAgent.IAgent_getModuleFeedback().debug("Unexpected null value in SocketMonitor list");
                  }
               } else {
                  monitor.pollConcurrentMetrics();
               }

               ++i;
            }

         } catch (ThreadDeath td) {
            // ThreadDeath is rethrown so thread stopping works. Every other Throwable is reported,
            // and errors from reporting itself are dropped.
            throw td;
         } catch (Throwable t) {
            try {
               if(SocketMonitor.sAgent != null) {
                  SocketMonitor.sAgent.IAgent_safeReportError("A problem occurred while reporting concurrent socket metrics", t);
               }
            } catch (ThreadDeath td2) {
               throw td2;
            } catch (Throwable t2) {
            }

         }
      }
   }

   /**
    * Cache key: client keys hold a host and port, server keys hold a null host and a port.
    */
   private static final class SocketMonitorKey {
      private final String fHost;
      private final int fPort;

      private SocketMonitorKey(int port) {
         this.fHost = null;
         this.fPort = port;
      }

      private SocketMonitorKey(String host, int port) {
         Assertion.wilyAssert(false);
         this.fHost = host;
         this.fPort = port;
      }

      public int hashCode() {
         // Sum of the host hash and the port, so a server key for port 80 hashes to 80.
         return (this.fHost == null?0:this.fHost.hashCode()) + this.fPort;
      }

      public boolean equals(Object o) {
         Assertion.wilyAssert(false);

         try {
            SocketMonitor.SocketMonitorKey key = (SocketMonitor.SocketMonitorKey)o;
            // A null-host key equals only another null-host key with the same port; otherwise both
            // the host and the port must match.
            return this.fHost == null?this.fPort == key.fPort && key.fHost == null:this.fPort == key.fPort && this.fHost.equals(key.fHost);
         } catch (ClassCastException cce) {
            // Objects of another type compare unequal through the caught cast failure.
            return false;
         }
      }
   }

   /**
    * An empty type used only as the monitor object returned by getSocketMonitorLock.
    */
   private static final class SocketMonitorLock {
   }
}
